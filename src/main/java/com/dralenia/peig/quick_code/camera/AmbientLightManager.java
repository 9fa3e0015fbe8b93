package com.dralenia.peig.quick_code.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns the camera's torch on in the dark and off again in good light, read from the light
 * sensor. It lets go of the sensor on stop, when the camera it serves is closed.
 */
public class AmbientLightManager implements SensorEventListener {

	private static final float TOO_DARK_LUX = 45.0f;
	private static final float BRIGHT_ENOUGH_LUX = 450.0f;

	private final Context mContext;
	private CameraManager mCameraManager;
	private Sensor mLightSensor;

	public AmbientLightManager(Context context) {
		mContext = context;
	}

	public void start(CameraManager cameraManager) {
		mCameraManager = cameraManager;
		if (mLightSensor != null) {
			return;
		}
		SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager == null) {
			return;
		}
		mLightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		if (mLightSensor != null) {
			sensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void stop() {
		if (mLightSensor != null) {
			((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
			mLightSensor = null;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		CameraManager cameraManager = mCameraManager;
		// The camera opens a little after start.
		if (cameraManager == null || cameraManager.getCamera() == null) {
			return;
		}
		float lux = sensorEvent.values[0];
		if (lux <= TOO_DARK_LUX) {
			cameraManager.setTorch(true);
		} else if (lux >= BRIGHT_ENOUGH_LUX) {
			cameraManager.setTorch(false);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
