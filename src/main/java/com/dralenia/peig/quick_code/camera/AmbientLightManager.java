package com.dralenia.peig.quick_code.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns the camera's torch on in the dark and off again in good light, read from the light
 * sensor. It lets go of the sensor once the camera it serves is closed.
 */
public class AmbientLightManager implements SensorEventListener {

	private static final float TOO_DARK_LUX = 45.0f;
	private static final float BRIGHT_ENOUGH_LUX = 450.0f;

	private final Context mContext;
	private CameraManager mCameraManager;
	private Sensor mLightSensor;
	/** Whether the camera of the current start was seen open. */
	private boolean mCameraSeen;

	public AmbientLightManager(Context context) {
		mContext = context;
	}

	public void start(CameraManager cameraManager) {
		mCameraManager = cameraManager;
		mCameraSeen = false;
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

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		CameraManager cameraManager = mCameraManager;
		if (cameraManager == null || cameraManager.getCamera() == null) {
			// The camera opens a little after start; once it was open and is closed again, the
			// sensor is no longer needed.
			if (!mCameraSeen) {
				return;
			}
			SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(this);
			mLightSensor = null;
			return;
		}
		mCameraSeen = true;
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
