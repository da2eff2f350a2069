/*
 * Replays GPS unit sentences read from an asset file, one at a time: 500 ms apart, or 5 s after an
 * ignition report. Each sentence goes to the parser whose evaluator accepts it, and parsed
 * messages with accuracy up to 5 are buffered. A separate collector runs every 5 s, or every 60 s
 * when the last buffered message has speed 0. It snapshots the buffer, enqueues one chosen message
 * as JSON on ParsedMessagesQueue, then empties the buffer. Both handlers are created on the thread
 * that builds the service, so the buffer is read and written from that one looper.
 */
package com.lw.tracking.mobile.cloudgps.background;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lw.plsapidal.core.Mapper;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.Log.LoggingSystemRepository;
import com.lw.tracking.mobile.cloudgps.parsing.core.IEvaluator;
import com.lw.tracking.mobile.cloudgps.parsing.core.IParser;
import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.UnitTypes;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.gv300wins.Evaluator;
import com.lw.tracking.mobile.cloudgps.parsing.queclink.gv300wins.Parser;
import com.lw.tracking.mobile.cloudgps.persistence.ParsedMessagesQueue;
import com.lw.tracking.mobile.cloudgps.persistence.QueueMessage;
import com.lw.tracking.mobile.cloudgps.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BackgroundParsingService extends Service {

    /**
     * Evaluators and parsers share UnitTypes keys; the evaluator that accepts a message picks the
     * parser under the same key.
     */
    HashMap<UnitTypes, IEvaluator> evaluators;
    HashMap<UnitTypes, IParser> parsers;
    /**
     * Static flag set in onCreate and cleared in onDestroy, readable by other classes without
     * binding.
     */
    public static boolean IS_RUNNING = false;
    private ArrayList<ParsedMessage> currentGpsBuffer = new ArrayList<>();
    private Handler handler;
    private Runnable runnable;

    private ArrayList<String> sentences = new ArrayList<>();


    private Binder binder;

    public BackgroundParsingService() {
        handler = null;
        runnable = null;
        binder = new BackgroundParsingBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        evaluators = new HashMap<>();
        evaluators.put(UnitTypes.GV300Wins, new Evaluator());

        parsers = new HashMap<>();
        parsers.put(UnitTypes.GV300Wins, new Parser());

        IS_RUNNING = true;

        handler = new Handler();

        runnable = new Runnable() {
            @Override
            public void run() {
                // A shallow copy, so the snapshot stays intact when resumeCollector clears the
                // live buffer.
                ArrayList<ParsedMessage> clone = (ArrayList<ParsedMessage>) currentGpsBuffer.clone();
                collectLocation(clone);
            }
        };


    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command reloads the file; a null or empty result skips the replay, but
        // collection and the foreground notification still start.
        sentences = Utility.readAssetFile("gps_unit_driving_section.txt", this);

        if(sentences != null && !sentences.isEmpty())
        {
          processSentences(sentences);
        }

        // The first collection runs 5 s after start.
        resumeCollector(5);

        startForeground(ForegroundServicesNotification.getInstance().getNotificationId(), ForegroundServicesNotification.getInstance().getNotification(getApplicationContext()));

        return START_STICKY;
    }

    Handler testSentencesHandler = new Handler();

    /**
     * Consumes the passed list from the head and reschedules itself until the list is empty. At
     * that point it shows a toast and clears the driving mode instead of posting again. The
     * caller's list is shrunk in place.
     */
    public void processSentences(ArrayList<String> sentences) {
        if(sentences.size() == 0) {
            Toast.makeText(this, "ACABO EL TRAMO", Toast.LENGTH_LONG).show();
            AppStateManager.setDrivingModuloMode("");
            return;
        }

        String sentence = sentences.get(0);
        parseMessage(sentence);
        sentences.remove(0);

        // ignition reports get a longer pause before the next sentence
        int delayInMs = 500;
        if(sentence.startsWith("+RESP:GTIGN"))
        {
            delayInMs = 5000;
        }

        // This handler is separate from the collector's; onDestroy removes the callbacks of both.
        testSentencesHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                processSentences(sentences);
            }
        }, delayInMs);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        handler.removeCallbacks(runnable);
        testSentencesHandler.removeCallbacksAndMessages(null);
        IS_RUNNING = false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        stopSelf();
    }

    /**
     * Unmatched messages are dropped silently. An evaluator that throws is skipped and the next
     * one is tried.
     */
    private void parseMessage(String message) {

        IParser parser = null;

        for (Map.Entry<UnitTypes, IEvaluator> item : evaluators.entrySet()) {
            try {
                if (item.getValue().evaluate(message)) {
                    parser = parsers.get(item.getKey());
                    break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (parser == null) {

            return;
        }

        try {
            ParsedMessage parsedMessage = parser.tryParse(message);

            // A null parse result is logged as Unparsed; a successful one records the unit's IMEI
            // in app state.
            if (parsedMessage == null) {

                LoggingSystemRepository logger = new LoggingSystemRepository();
                logger.log("Unparsed", message);
                return;
            } else {
                AppStateManager.storeImei(parsedMessage.imei);
            }

            LoggingSystemRepository logger = new LoggingSystemRepository();
            logger.log("Parsed", Mapper.Serialize(parsedMessage));

            Log.i("parsing" ,"accurrancy ** " + parsedMessage.gpsAccuracy);

            // Messages with accuracy above 5 never reach the buffer, so the collector only ever
            // sees values up to 5.
            if (parsedMessage.gpsAccuracy > 5){
                return;
            }

            currentGpsBuffer.add(parsedMessage);



            Log.i("parsing" ,"lat ** " + parsedMessage.latitude);

        } catch (Exception ex) {
            LoggingSystemRepository logger = new LoggingSystemRepository();
            logger.log("Parsing Error", message);
        }
    }

    private void collectLocation(ArrayList<ParsedMessage> clone) {

        // Cancels any other pending run, so only one collection is ever scheduled.
        handler.removeCallbacks(runnable);

        // collect less often while the unit is stopped
        int delta = clone.size() > 0 && clone.get(clone.size() - 1).speed == 0 ? 60 : 5;

        if (clone.isEmpty()) {
            resumeCollector(delta);
            return;
        }

        ArrayList<ParsedMessage> collected = new ArrayList<>();


        for (ParsedMessage message : clone){
            if (message.gpsAccuracy == 1){
                collected.add(message);
            }
        }

        // Prefers the latest message with accuracy exactly 1. For accuracies [1, 3, 1, 2] the
        // third message is chosen; for [3, 2] it falls back to the last one.
        ParsedMessage selectedMessage = collected.size() > 0 ? collected.get(collected.size() - 1) : clone.get(clone.size() - 1);

        QueueMessage queueMessage = new QueueMessage();

        queueMessage.realmSet$jsonString(new Gson().toJson(selectedMessage));

        ParsedMessagesQueue.getInstance().enqueue(queueMessage);
        resumeCollector(delta);
    }

    /**
     * Delay is in seconds. The buffer is emptied here, so each collection covers only messages
     * parsed since the previous one.
     */
    private void resumeCollector(int delay){
        currentGpsBuffer.clear();
        currentGpsBuffer = new ArrayList<>();

        handler.postDelayed(runnable, delay * 1000);
    }

    /**
     * Gives clients bound in the same process direct access to the running service instance.
     */
    public class BackgroundParsingBinder extends Binder
    {
        public BackgroundParsingService service;

        public BackgroundParsingBinder()
        {
            service = BackgroundParsingService.this;
        }
    }

}
