package com.dralenia.peig.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Display and camera orientation helpers used by the scanner.
 */
public class ScannerUtils {

	/**
	 * Returns the display size in camera orientation: width and height are swapped when the camera
	 * display orientation is 90 or 270. For example, a 1080x1920 display at 90 becomes 1920x1080.
	 */
	public static Point getDisplaySize(Context context) {
		Point dimensions = new Point();

		WindowManager manager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		Display display = manager.getDefaultDisplay();

		boolean reverse = (getDisplayOrientation(manager) % 180 != 0);

		if (ApplicationUtils.IS_HONEYCOMB_MR2) {
			display.getSize(dimensions);
			if (reverse) {
				int swap = dimensions.x;
				dimensions.x = dimensions.y;
				dimensions.y = swap;
			}
		} else {
			int width = display.getWidth();
			int height = display.getHeight();

			dimensions.set(reverse ? height : width, reverse ? width : height);
		}

		return dimensions;
	}

	@SuppressLint("InlinedApi")
	public static int getRequestedOrientation(Configuration config, WindowManager manager) {
		int orientation;

		int requestedOrientation = config.orientation;
		int displayRotation = manager.getDefaultDisplay().getRotation();

		switch (requestedOrientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				if (ApplicationUtils.IS_GINGERBREAD_OR_NEWER) {
					orientation = (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_90) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				} else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}

				break;
			case Configuration.ORIENTATION_PORTRAIT:
				if (ApplicationUtils.IS_GINGERBREAD_OR_NEWER) {
					orientation = (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_270) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				} else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}

				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}

		return orientation;
	}


	/**
	 * Computes the camera display orientation in degrees from the current display rotation
	 * and the orientation of the first camera. Returns 0 if the camera info cannot be read.
	 */
	public static int getDisplayOrientation(WindowManager manager) {
		int rotation = 0;
		int degrees = 0;

		Display display = manager.getDefaultDisplay();
		rotation = display.getRotation();
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}

		int result = 0;
		// Used only before Gingerbread and not reduced modulo 360; e.g. rotation 270 gives 360.
		int defaultResult = 90 + degrees;

		try {
			if (ApplicationUtils.IS_GINGERBREAD_OR_NEWER) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				// The back-facing constant is passed as the camera id, so the first camera is
				// read; its actual facing comes from info.
				Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					result = (info.orientation + degrees) % 360;
					result = (360 - result) % 360;  // compensate the mirror
				} else {  // back-facing
					// Example: a back camera at 90 with display rotation 90 gives (90 - 90 + 360)
					// % 360 = 0. A front camera at 270 with rotation 0 gives (360 - 270) % 360 =
					// 90.
					result = (info.orientation - degrees + 360) % 360;
				}
			} else {
				result = defaultResult;
			}
		} catch (Exception e) {
			// camera info not available, result stays 0
		}


		return result;
	}

}
