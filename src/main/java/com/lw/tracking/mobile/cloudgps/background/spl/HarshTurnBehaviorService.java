/*
 * Watches the rotation-vector sensor while the service is started, and raises a harsh-turn alert
 * as a toast plus an ALERT broadcast. Each accepted sample goes through getMotionTurn, which
 * low-pass filters the values, subtracts the filtered part and scores the change from the previous
 * sample. The score lands in a five-slot ring buffer, the mean of that buffer becomes turn, and
 * determinateHarshBehavior tests turn against the thresholds. onCreate must run before
 * onStartCommand, because it fetches the SensorManager and sensor that registration uses.
 * onDestroy unregisters the same listener, and all filter and buffer state lives in fields shared
 * across sensor callbacks.
 */
package com.lw.tracking.mobile.cloudgps.background.spl;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.lw.tracking.mobile.cloudgps.parsing.model.enums.AlertType;

/**
 * Listens to the rotation-vector sensor and shows a toast and broadcasts the harsh-turn alert
 * when the mean of the last five per-sample changes, together with the position checks below,
 * passes the thresholds.
 */
public class HarshTurnBehaviorService extends Service {

    /**
     * Size of the ring buffer in turnsSet; the mean is always taken over this many slots.
     */
    private static final int LIMIT_SET_VALUE    = 5;
    /**
     * A mean score must be strictly above this for an alert: slot scores 3, 3, 3, 2, 2 give 2.6
     * and fire, while a mean of exactly 2.5 does not.
     */
    private static final double  TURN_SENSOR    = 2.5;

    private static final double  MIN_X_DEGREES  = -0.25 ;
    private static final double  MAX_X_DEGREES  =  0.25 ;
    private static final double  MIN_Y_DEGREES  =  0.25 ;
    private static final double  MAX_Y_DEGREES  =  0.75 ;
    private static final double  Z_DEGREES      =  0.0 ;
    /**
     * Minimum milliseconds between processed samples; a sample arriving in the same millisecond as
     * the last accepted one is dropped.
     */
    private static final int SENSOR_TIME_INTERVAL  = 1;

    /**
     * Returned from onBind so a bound client can reach this service instance through the service
     * field.
     */
    public class BackgroundHarshBehaviorBinder extends Binder {
        public HarshTurnBehaviorService service = HarshTurnBehaviorService.this;
    }

    /**
     * Filtered vector of the previous sample; getMotionTurn compares each new vector against it
     * and then makes the new array the reference.
     */
    private float[] lastLinearTurn  = new float [3];
    /**
     * Weight kept from the old gravity estimate; each new sample contributes 1 - 0.8 = 0.2.
     */
    private static final float ALPHA_VALUE = 0.8f;
    private long lastSensorUpdateTrn;
    /**
     * Counts accepted samples up to LIMIT_SET_VALUE and then stays there.
     */
    private int mathMeanIndexTrn    = 0;
    private float[] turnsSet        = new float[LIMIT_SET_VALUE];
    private int turnIndex           = 0;
    /**
     * Low-pass estimate per axis, starting at zero and drifting toward steady sensor values.
     */
    private float[] gravityTrn      = new float[3];

    private Binder binder = new BackgroundHarshBehaviorBinder();
    private SensorManager sensorManager;
    private Sensor rotationSensor;

    private float positionX;
    private float positionY;
    private float positionZ;
    private float turn;


    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Only rotation-vector events are handled; any other sensor type passes through
            // without effect.
            switch (sensorEvent.sensor.getType()){
                case Sensor.TYPE_ROTATION_VECTOR:
                    long currentTime = System.currentTimeMillis();
                    // lastSensorUpdateTrn starts at 0, so the first sample always passes this
                    // check.
                    if ((currentTime - lastSensorUpdateTrn) < SENSOR_TIME_INTERVAL) {
                        return;
                    }
                    lastSensorUpdateTrn = currentTime;
                    turnsSet[turnIndex] = getMotionTurn(sensorEvent, currentTime);
                    // Wraps the write position so the sixth sample overwrites slot 0, keeping only
                    // the last five scores.
                    turnIndex = (turnIndex + 1) % LIMIT_SET_VALUE;
                    if (mathMeanIndexTrn < LIMIT_SET_VALUE) {
                        mathMeanIndexTrn++;
                    }
                    // Averages all five slots, so before five samples arrive the unwritten slots
                    // count as zero: a single score of 10 gives a mean of 2.0, below the 2.5
                    // threshold.
                    turn = HarshTurnBehaviorService.getArithmeticMean(turnsSet);
                    determinateHarshBehavior();
                    break;
            }
        }
    };

    public HarshTurnBehaviorService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initSensors();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent,flags,startId);
        // Registration repeats on every start command; the listener stays registered until
        // onDestroy.
        sensorManager.registerListener(sensorEventListener, this.rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(sensorEventListener);
    }

    private void initSensors (){
        this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        this.rotationSensor            = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        this.turn = 0;
        this.positionX = 0;
        this.positionY = 0;
        this.positionZ = 0;
    }

    private void determinateHarshBehavior() {
        // An alert needs turn above TURN_SENSOR together with the position tests; each passing
        // sample shows its own toast and sends its own broadcast, so consecutive high samples
        // alert repeatedly.
        if  ((positionX >= MIN_X_DEGREES || positionX <= MAX_X_DEGREES)
                && (positionY >= MIN_Y_DEGREES || positionX <= MAX_Y_DEGREES)
                && (positionZ >= Z_DEGREES)  && (turn > TURN_SENSOR)){
            Toast.makeText(getApplicationContext(),"Giro brusco" + " :::-- " +
                                        AlertType.HarshBehaviorTurn.getInt(), Toast.LENGTH_LONG).show();
            sendBroadcast(alertIntent(AlertType.HarshBehaviorTurn.getInt()));
        }
    }

    private Intent alertIntent(int alertType) {
        Intent intent = new Intent();
        // Uses the same ALERT action and alertId, lat and lng keys as MainPublisher's alert
        // intents, with both coordinates set to 0.
        intent.setAction("com.lw.tracking.mobile.cloudgps.background.parsingservice.ALERT");
        intent.putExtra("alertId", alertType);
        intent.putExtra("lat", 0);
        intent.putExtra("lng", 0);
        return intent;
    }

    private float getMotionTurn(SensorEvent sensorEvent, long timeSample) {
        float[] linearTurn = new float[3];

        // Exponential smoothing per axis: with an estimate of 0 and a value of 1, the estimate
        // becomes 0.8 * 0 + 0.2 * 1 = 0.2.
        gravityTrn[0] = ALPHA_VALUE * gravityTrn[0] + (1 - ALPHA_VALUE) * sensorEvent.values[0];
        gravityTrn[1] = ALPHA_VALUE * gravityTrn[1] + (1 - ALPHA_VALUE) * sensorEvent.values[1];
        gravityTrn[2] = ALPHA_VALUE * gravityTrn[2] + (1 - ALPHA_VALUE) * sensorEvent.values[2];

        // Wi lin = Wi - g
        linearTurn[0] = sensorEvent.values[0] - gravityTrn[0];
        linearTurn[1] = sensorEvent.values[1] - gravityTrn[1];
        linearTurn[2] = sensorEvent.values[2] - gravityTrn[2];

        // Score is the mean absolute per-axis change from the previous filtered vector; a change
        // of (0.3, 0.6, 0.0) gives 0.9 / 3 = 0.3.
        float turn = (Math.abs(lastLinearTurn[0] - linearTurn[0]) + Math.abs(lastLinearTurn[1] - linearTurn[1]) + Math
                .abs(lastLinearTurn[2] - linearTurn[2])) / 3;
        // A fresh array is allocated on every call, so keeping the reference needs no copy.
        lastLinearTurn = linearTurn;

        return turn;
    }

    private static float getArithmeticMean(float[] array) {
        double sum = 0;
        for (float value : array) {
            sum += value;
        }
        // Sums in double and divides by the full array length, whether or not every slot has been
        // written.
        return (float) sum / array.length;
    }

}
