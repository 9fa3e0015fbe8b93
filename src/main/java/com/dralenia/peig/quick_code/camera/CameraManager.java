package com.dralenia.peig.quick_code.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;

import com.dralenia.common.log.Log;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera while the scanner runs: opens and configures it, runs the preview, hands
 * single preview frames and auto focus ends to handlers, and keeps the framing rectangle.
 */
public class CameraManager {

	private static final String TAG = "CameraManager";
	/** Pause between two auto focus passes. */
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private final View mView;
	private final CameraConfigurationManager mConfigManager;
	private Camera mCamera;
	private boolean mPreviewing;
	private int mRequestedFramingWidth;
	private int mRequestedFramingHeight;
	private Rect mFramingRect;
	private Rect mFramingRectInPreview;

	/**
	 * @param view the scanner's view; its size is the screen that the framing rectangle is
	 *             centred on
	 */
	public CameraManager(Context context, View view) {
		mView = view;
		mConfigManager = new CameraConfigurationManager(context);
	}

	public CameraConfigurationManager getConfigurationManager() {
		return mConfigManager;
	}

	public synchronized Camera getCamera() {
		return mCamera;
	}

	/**
	 * Size of the framing rectangle in screen pixels. It is centred once the screen is known.
	 */
	public synchronized void setManualFramingRect(int width, int height) {
		mRequestedFramingWidth = width;
		mRequestedFramingHeight = height;
		mFramingRect = null;
		mFramingRectInPreview = null;
	}

	/**
	 * Opens the back camera (the first camera if there is none) and shows its preview on the
	 * surface.
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		Camera camera = mCamera;
		if (camera == null) {
			camera = openBackCamera();
			if (camera == null) {
				throw new IOException("No camera to open");
			}
			mCamera = camera;
		}
		camera.setPreviewDisplay(holder);
		mConfigManager.initFromCameraParameters(camera, mView);
		try {
			mConfigManager.setDesiredCameraParameters(camera);
		} catch (RuntimeException e) {
			Log.w(TAG, "Camera rejected the parameters", e);
		}
		mFramingRect = null;
		mFramingRectInPreview = null;
	}

	private static Camera openBackCamera() {
		int count = Camera.getNumberOfCameras();
		if (count == 0) {
			return null;
		}
		int id = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				id = i;
				break;
			}
		}
		return Camera.open(id);
	}

	public synchronized void closeDriver() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
			mPreviewing = false;
			mFramingRect = null;
			mFramingRectInPreview = null;
		}
	}

	public synchronized void startPreview() {
		if (mCamera != null && !mPreviewing) {
			mCamera.startPreview();
			mPreviewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (mCamera != null && mPreviewing) {
			mCamera.setOneShotPreviewCallback(null);
			if (mConfigManager.isAutoFocus()) {
				try {
					mCamera.cancelAutoFocus();
				} catch (RuntimeException e) {
					Log.w(TAG, "cancelAutoFocus failed", e);
				}
			}
			mCamera.stopPreview();
			mPreviewing = false;
		}
	}

	/**
	 * The next preview frame goes to the handler as message what, with the frame as obj and its
	 * width and height as arg1 and arg2.
	 */
	public synchronized void requestPreviewFrame(final Handler handler, final int what) {
		if (mCamera == null || !mPreviewing || handler == null) {
			return;
		}
		mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				Point resolution = mConfigManager.getCameraResolution();
				if (resolution != null) {
					handler.obtainMessage(what, resolution.x, resolution.y, data).sendToTarget();
				}
			}
		});
	}

	/**
	 * Focuses once, then sends message what to the handler after a pause, so that the handler can
	 * focus again. Cameras with a fixed or continuous focus are left alone.
	 */
	public synchronized void requestAutoFocus(final Handler handler, final int what) {
		if (mCamera == null || !mPreviewing || handler == null || !mConfigManager.isAutoFocus()) {
			return;
		}
		try {
			mCamera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					handler.sendMessageDelayed(handler.obtainMessage(what, success), AUTO_FOCUS_INTERVAL_MS);
				}
			});
		} catch (RuntimeException e) {
			Log.w(TAG, "autoFocus failed", e);
		}
	}

	/**
	 * Turns the torch on or off where the camera has one.
	 */
	public synchronized void setTorch(boolean on) {
		if (mCamera == null) {
			return;
		}
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			List<String> flashModes = parameters.getSupportedFlashModes();
			String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
			if (flashModes != null && flashModes.contains(mode) && !mode.equals(parameters.getFlashMode())) {
				parameters.setFlashMode(mode);
				mCamera.setParameters(parameters);
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "Torch could not be set", e);
		}
	}

	/**
	 * The framing rectangle in screen pixels, centred on the screen; null before openDriver.
	 */
	public synchronized Rect getFramingRect() {
		if (mFramingRect == null) {
			Point screen = mConfigManager.getScreenResolution();
			if (screen == null) {
				return null;
			}
			int width = mRequestedFramingWidth > 0 ? Math.min(mRequestedFramingWidth, screen.x) : screen.y * 7 / 10;
			int height = mRequestedFramingHeight > 0 ? Math.min(mRequestedFramingHeight, screen.y) : screen.y * 7 / 10;
			int left = (screen.x - width) / 2;
			int top = (screen.y - height) / 2;
			mFramingRect = new Rect(left, top, left + width, top + height);
		}
		return mFramingRect;
	}

	/**
	 * The framing rectangle in the pixels of a preview frame; null before openDriver.
	 */
	public synchronized Rect getFramingRectInPreview() {
		if (mFramingRectInPreview == null) {
			Rect framingRect = getFramingRect();
			Point camera = mConfigManager.getCameraResolution();
			Point screen = mConfigManager.getScreenResolution();
			if (framingRect == null || camera == null || screen == null) {
				return null;
			}
			mFramingRectInPreview = new Rect(
					framingRect.left * camera.x / screen.x,
					framingRect.top * camera.y / screen.y,
					framingRect.right * camera.x / screen.x,
					framingRect.bottom * camera.y / screen.y);
		}
		return mFramingRectInPreview;
	}
}
