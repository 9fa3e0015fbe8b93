package com.dralenia.peig.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dralenia.security.provider.crypto.EntropySeed;

/**
 * Keeps the last 20 accelerometer readings and hands them to EntropySeed as seed bytes.
 */
public class MotionManager implements EntropySeed.OnUpdateSeedListener, SensorEventListener {

    private static volatile MotionManager instance;

    private static int SIZE = 20;

    private float[] buffer;
    private int pos = 0;

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private MotionManager(Context context) {

        EntropySeed.getInstance().addUpdateSeedListener(this);

        this.buffer = new float[SIZE];

        // Prefilled with the current time so onUpdate returns 20 values even before any sensor
        // event.
        for(int i=0; i<buffer.length; i++) {
            buffer[i] = System.currentTimeMillis();
        }

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public byte[] onUpdate() {
        final StringBuilder sb = new StringBuilder();

        for(float value : buffer) {
            sb.append(value).append("|");
        }
        return sb.toString().getBytes();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // squared acceleration magnitude relative to gravity
        buffer[pos++] = (x*x+y*y+z*z) / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);

        // Ring buffer: after index 19 writing wraps to 0, overwriting the oldest reading.
        if(pos >= SIZE) {
            pos = 0;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // nothing for now
    }

    /**
     * Only the first call creates the instance; the context passed to later calls is ignored.
     */
    public static void initialize(Context context) {
        if(instance == null) {
            synchronized (MotionManager.class) {
                if(instance == null) {
                    instance = new MotionManager(context);
                }
            }
        }
    }
}
