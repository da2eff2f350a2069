/*
 * Persisted queue entry holding a JSON payload and its creation time in epoch milliseconds, which
 * the queues sort by to find the oldest and newest entries.
 */
package com.lw.tracking.mobile.cloudgps.persistence;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.io.Serializable;
import java.util.Date;

@RealmClass
public class QueueMessage extends RealmObject implements Serializable {

	public long entryTimeAsEpoch;
	public String jsonString;

	public QueueMessage() {
		// Stamped when constructed, so queue order follows creation time rather than enqueue time.
		this.entryTimeAsEpoch = new Date().getTime();
		this.jsonString = null;
	}

	public void setJsonString(String jsonString) {
		realmSet$jsonString(jsonString);
	}

	public void realmSet$jsonString(String jsonString) {
		this.jsonString = jsonString;
	}
		
}
