package com.dralenia.peig.quick_code.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.View;

import com.dralenia.common.log.Log;
import com.dralenia.peig.utils.ScannerUtils;

import java.util.List;

/**
 * Reads the sizes that the scanner works with and sets the camera up for it. Both sizes are kept
 * in the camera's landscape orientation, long side first: the camera delivers its frames so, and
 * ResultPointView rotates the framing rectangle to the display.
 */
public class CameraConfigurationManager {

	private static final String TAG = "CameraConfiguration";
	/** Larger preview frames only slow the decoder down. */
	private static final int MAX_PREVIEW_PIXELS = 1920 * 1088;

	private final Context mContext;
	private Point mScreenResolution;
	private Point mCameraResolution;
	private boolean mAutoFocus;

	CameraConfigurationManager(Context context) {
		mContext = context;
	}

	/**
	 * The screen is the scanner's view once it is laid out, else the display.
	 */
	void initFromCameraParameters(Camera camera, View view) {
		Point screen;
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
			screen = new Point(view.getWidth(), view.getHeight());
		} else {
			screen = ScannerUtils.getDisplaySize(mContext);
		}
		if (screen.x < screen.y) {
			screen = new Point(screen.y, screen.x);
		}
		mScreenResolution = screen;
		mCameraResolution = findPreviewSize(camera.getParameters(), screen);
		Log.d(TAG, "Screen " + mScreenResolution + ", camera " + mCameraResolution);
	}

	void setDesiredCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		if (mCameraResolution != null) {
			parameters.setPreviewSize(mCameraResolution.x, mCameraResolution.y);
		}
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		} else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		camera.setParameters(parameters);

		// The camera may round the request, so the frames are read with the size it took.
		Camera.Parameters applied = camera.getParameters();
		Camera.Size size = applied.getPreviewSize();
		if (size != null) {
			mCameraResolution = new Point(size.width, size.height);
		}
		String focusMode = applied.getFocusMode();
		mAutoFocus = Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)
				|| Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
	}

	/**
	 * The supported size whose shape is closest to the screen's, the largest one on a tie.
	 */
	private static Point findPreviewSize(Camera.Parameters parameters, Point screen) {
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		Camera.Size best = null;
		double screenRatio = (double) screen.x / screen.y;
		double bestDistortion = Double.MAX_VALUE;
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				if (size.width * size.height > MAX_PREVIEW_PIXELS) {
					continue;
				}
				int longSide = Math.max(size.width, size.height);
				int shortSide = Math.min(size.width, size.height);
				double distortion = Math.abs((double) longSide / shortSide - screenRatio);
				if (best == null || distortion < bestDistortion - 0.01
						|| (Math.abs(distortion - bestDistortion) <= 0.01 && size.width * size.height > best.width * best.height)) {
					best = size;
					bestDistortion = distortion;
				}
			}
		}
		if (best == null) {
			best = parameters.getPreviewSize();
		}
		return best == null ? null : new Point(best.width, best.height);
	}

	public Point getScreenResolution() {
		return mScreenResolution;
	}

	Point getCameraResolution() {
		return mCameraResolution;
	}

	boolean isAutoFocus() {
		return mAutoFocus;
	}
}
