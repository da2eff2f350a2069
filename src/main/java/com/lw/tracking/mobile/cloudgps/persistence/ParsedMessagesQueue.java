package com.lw.tracking.mobile.cloudgps.persistence;

import com.google.gson.Gson;
import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;
import com.lw.tracking.mobile.cloudgps.parsing.core.MessageTypes;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.results.GTHBMResult;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.annotations.RealmModule;

public class ParsedMessagesQueue {
	
	private static ParsedMessagesQueue instance;
	/**
	 * The queue may hold exactly this many messages. One more triggers a trim back down to this
	 * count.
	 */
	private int MaximumQueueLength = 1000;
	private ParsedMessagesQueue() { }
	

	// util functions to make this class singleton
	public static ParsedMessagesQueue getInstance() {
		// If this class has not been instantiated, create new class
		if (instance == null) {
			instance = new ParsedMessagesQueue();
		}
		return instance;
	}
	
	// configuration of the Realm file backing this queue
	private RealmConfiguration getConfig() {
		// Any schema change to QueueMessage deletes this file and every message still queued in
		// it. The UI-thread flags let these calls run on the main thread.
		return new RealmConfiguration.Builder()
				.name("parserMessagesQueue.realm")
				.modules(new QueuingSystemModuleParsed())
				.deleteRealmIfMigrationNeeded()
				.allowWritesOnUiThread(true)
				.allowQueriesOnUiThread(true)
				.build();
	}
	
	// separate module so that the different Core Queues keep their own Realm files
	@RealmModule(classes = { QueueMessage.class })
	public class QueuingSystemModuleParsed {} 
	
	// puts a message into the queue
	public void enqueue(final QueueMessage message) {		
		// No Realm stays open between calls; each method opens and closes its own instance.
		Realm queue = Realm.getInstance(getConfig());
		queue.executeTransaction(new Realm.Transaction() {
		    @Override
		    public void execute(Realm realm) {
		        realm.insert(message);
		    }
		});
		queue.close();
		// Trimming runs after the insert. With 1000 stored, a new message makes 1001, and one
		// newest entry is deleted, usually the message just added.
		if (hasReachedBufferLimit()) {
			removeOldestMessage();
		}
		
	}
	
	// returns true if the queue holds no messages
	public boolean isEmpty() {
		Realm queue = Realm.getInstance(getConfig());
		
		RealmResults<QueueMessage> realmResults = queue.where(QueueMessage.class).findAll();
		int res = realmResults.size();
		boolean ret = res == 0;
		queue.close();
		return ret;		
	}
	
	// pulls a message from the queue and returns it and returns null if the queue if empty
	public ParsedMessage receive() {
		ParsedMessage m = peek();

		// A null payload means nothing is removed, whether the queue is empty or the oldest
		// message's jsonString is null.
		if (m == null) {
			return null;
		} else {
			delete();
		}

		return m;		
	}
		
	// returns the oldest message without removing it, or null if the queue is empty
	public ParsedMessage peek() {
		Realm queue = Realm.getInstance(getConfig());
		ParsedMessage m;
		// The ascending sort on entryTimeAsEpoch puts the oldest message at index 0.
		RealmResults<QueueMessage> realmResults = queue.where(QueueMessage.class).sort("entryTimeAsEpoch").findAll();
		
		if (realmResults.size() == 0) {
			queue.close();
			return null;
		}

		QueueMessage msg = realmResults.get(0);
		// jsonString is read before close(), since a managed object cannot be accessed once its
		// Realm is closed.
		m = new Gson().fromJson(msg.jsonString, ParsedMessage.class);
		// A harsh behavior report keeps its GTHBM flags, which the publisher reads for the alert type.
		if (m != null && m.messageType == MessageTypes.HarshBehavior)
			m = new Gson().fromJson(msg.jsonString, GTHBMResult.class);
		queue.close();
		
		return m;		
	}	
	
	// deletes the oldest entry from the queue
	private void delete() {
		Realm queue = Realm.getInstance(getConfig());
		RealmResults<QueueMessage> realmResults = queue.where(QueueMessage.class).sort("entryTimeAsEpoch").findAll();
		
		queue.beginTransaction();
		// first() throws on empty results, so this is only reached after peek found an entry.
		realmResults.first().deleteFromRealm();
		queue.commitTransaction();
		queue.close();
		// Compaction needs the file closed, so it follows close(). The default Realm file is
		// compacted as well.
		Realm.compactRealm(getConfig());
		Realm.compactRealm(Realm.getDefaultConfiguration());
	}
	
	// deletes the newest entry from the queue
	private void deleteLast() {
		Realm queue = Realm.getInstance(getConfig());
		RealmResults<QueueMessage> realmResults = queue.where(QueueMessage.class).sort("entryTimeAsEpoch").findAll();

		queue.beginTransaction();
		realmResults.last().deleteFromRealm();
		queue.commitTransaction();
		queue.close();
		Realm.compactRealm(getConfig());
		Realm.compactRealm(Realm.getDefaultConfiguration());
	}
	
	// checks whether the queue holds more than the maximum number of messages
	private boolean hasReachedBufferLimit() {

		boolean ret;
		Realm queue = Realm.getInstance(getConfig());
		RealmResults<QueueMessage> realmResults = queue.where(QueueMessage.class).findAll();
		int res = realmResults.size();
		ret = res > this.MaximumQueueLength;
		queue.close();
		return ret;
		
	}
	
	// trims the queue back to its maximum length by deleting the newest entries
	private void removeOldestMessage() {
		Realm queue = Realm.getInstance(getConfig());
		RealmResults<QueueMessage> realmResults = queue.where(QueueMessage.class).findAll();
		int res = realmResults.size();
		
		// The count is read once and decremented locally. Each deleteLast opens its own instance
		// and compacts.
		while (res > this.MaximumQueueLength) {
			deleteLast();
			res--;
		}
		
		queue.close();
		
	}

	
}
