/*
 * Collects static helpers for an Android app: API-level checks, package and version lookups,
 * bitmap decoding and JPEG encoding, device capability probes (camera, microphone, NFC, Bluetooth,
 * fingerprint, TLS protocols, WebView) and Chrome OS window handling. Most methods are independent
 * static calls, but they share static state: printInfoDisplay fills SCREEN_DENSITY and
 * SCREENLAYOUT_SIZE, and getWebViewVersion stores the WebView package it found so
 * getPackageInfoWebViewComponent can return it later. The WebView check chains getWebViewVersion,
 * getWebViewMajorVersion and checkWebViewComponent. printInfoDisplay calls several of the probes
 * to write one device report to the log.
 */
package com.dralenia.peig.utils;

import android.app.Activity;
import android.app.ActivityOptions;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.hardware.fingerprint.FingerprintManager;
import android.media.MediaRecorder;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dralenia.common.log.Log;

import io.soltenix.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class ApplicationUtils {

	private static final String LOG_TAG = "ApplicationUtils";

	/**
	 * Intent extra that checkAndResize puts on the relaunch intent; when it is present on the
	 * incoming intent, the activity has already been relaunched, so the relaunch happens only
	 * once.
	 */
	public static final String EXTRA_FLAG_ACTIVITY_LAUNCH_ADJACENT = "io.soltenix.app.FLAG_ACTIVITY_LAUNCH_ADJACENT";


	/**
	 * Formats used by getVersionName, whose first argument is versionName and second is
	 * versionCode; the release format ignores the code. Example: name 2.1 and code 57 give "2.1"
	 * here, or "2.1 (b57)" with the other format.
	 */
	private static final String VERSION_TOKEN_RELEASE = "%s";
	private static final String VERSION_TOKEN = "%s (b%s)";

	public static final String PACKAGE_WEBVIEW_ANDROID = "com.android.webview";
	public static final String PACKAGE_WEBVIEW_GOOGLE = "com.google.android.webview";

	/**
	 * Each flag is evaluated once, at class load, from the running platform's API level.
	 */
	public static final boolean IS_JELLY_BEAN_OR_NEWER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	public static final boolean IS_HONEYCOMB_MR2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
	public static final boolean IS_HONEYCOMB_MR1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	public static final boolean IS_HONEYCOMB_OR_NEWER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	public static final boolean IS_GINGERBREAD_OR_NEWER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	public static final boolean IS_FROYO_OR_NEWER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;

	/**
	 * Lowest accepted WebView major versions in checkWebViewComponent: one for plain Android and a
	 * higher one under ARC on Chrome OS.
	 */
	public static final int ANDROID_WEBVIEW_MIN_MAJOR = 61;
	public static final int CHROMEOS_WEBVIEW_MIN_MAJOR = 70;

	/**
	 * Only printInfoDisplay sets these, so both hold 0 until it has run.
	 */
	public static int SCREEN_DENSITY = 0;
	public static int SCREENLAYOUT_SIZE;

	/**
	 * Last WebView package found by getWebViewVersion; it is null if none was found or the lookup
	 * has not run yet.
	 */
	private static PackageInfo PackageInfoWebViewComponent = null;


	/**
	 * Each API-level check compares SDK_INT with a fixed level. It writes a debug line only when
	 * the level is met and returns false without logging otherwise.
	 */
	public static boolean isSdk8() {
		if (android.os.Build.VERSION.SDK_INT >= 8) {
			Log.d(LOG_TAG, "isSdk8");
			return true;
		}
		return false;
	}

	/**
	 * Same test for any level passed in. For example, isSdk(21) on an API 23 device logs "isSdk21"
	 * and returns true.
	 */
	public static boolean isSdk(int sdk) {
		if (android.os.Build.VERSION.SDK_INT >= sdk) {
			Log.d(LOG_TAG, "isSdk" + sdk);
			return true;
		}
		return false;
	}

	public static boolean isSdk11() {
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			Log.d(LOG_TAG, "isSdk11");
			return true;
		}
		return false;
	}

	public static boolean isSdk14() {
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			Log.d(LOG_TAG, "isSdk14");
			return true;
		}
		return false;
	}

	public static boolean isSdk17() {
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			Log.d(LOG_TAG, "isSdk17");
			return true;
		}
		return false;
	}

	public static boolean isAndroidM() {
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			Log.d(LOG_TAG, "isAndroidM(23)");
			return true;
		}
		return false;
	}

	public static boolean isAndroidN() {
		if (android.os.Build.VERSION.SDK_INT >= 24) {
			Log.d(LOG_TAG, "isAndroidN(24)");
			return true;
		}
		return false;
	}

	public static boolean isAndroidKitKat() {
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			Log.d(LOG_TAG, "isAndroidKitKat(19)");
			return true;
		}
		return false;
	}

	public static boolean isAndroidLollipop() {
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			Log.d(LOG_TAG, "isAndroidLollipop(21)");
			return true;
		}
		return false;
	}

	public static boolean isAndroidOreo() {
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			Log.d(LOG_TAG, "isAndroidOreo(26)");
			return true;
		}
		return false;
	}

	public static boolean isAndroidPie() {
		if (android.os.Build.VERSION.SDK_INT >= 28) {
			Log.d(LOG_TAG, "isAndroidPie(28)");
			return true;
		}
		return false;
	}

	/**
	 * Returns true when the package manager knows com.android.vending and false only on a
	 * not-found lookup.
	 */
	public static boolean hasMarket(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo("com.android.vending", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns -1 if the package info lookup throws for any reason.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Because isRelease returns true, the release format is chosen and the result is just
	 * versionName. Null is returned if the lookup throws.
	 */
	public static String getVersionName(Context context) {
		final String token;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (isRelease()) {
				token = VERSION_TOKEN_RELEASE;
			} else {
				token = VERSION_TOKEN;
			}
			return String.format(token, packageInfo.versionName, packageInfo.versionCode);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Fixed to true, which selects the release version format in getVersionName.
	 */
	public static boolean isRelease() {
		return true;
	}

	// Reads the value of a static field (e.g. an R.* resource id) by name
	public static int getResId(String resourceName, Context context, Class<?> c) {

		// Reads the named field as a static int; getInt ignores its argument for a static field.
		// Any failure, such as an unknown name or a field that is not an int, yields -1.
		try {
			Field idField = c.getDeclaredField(resourceName);
			return idField.getInt(idField);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static Bitmap getBitmapFromAssets(AssetManager assets, String fileName) {
		Bitmap bitmap = null;
		InputStream stream = null;
		try {
			// BitmapFactory gives null for data it cannot decode, and an IOException is logged and
			// also leaves the result null.
			stream = assets.open(fileName);
			bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (IOException e) {
			Log.e(LOG_TAG,"IOException on reading bitmap(" + fileName + ") from assets");
			e.printStackTrace();
		}
		return bitmap;
	}

	public static byte[] getByteStreamFromDrawable(Context context, int nRes) {
		byte[] byteStream = null;
		try {
			// Decodes the resource, wraps it in a BitmapDrawable and reads the bitmap back, then
			// encodes it as JPEG at quality 100. Any exception, including one from a null bitmap
			// when the resource cannot be decoded, is logged and gives null.
			Bitmap bmp = getBitmapFromDrawable(context, nRes);
			Bitmap icon = new BitmapDrawable(context.getResources(),bmp).getBitmap();
			ByteArrayOutputStream stream  = new ByteArrayOutputStream();
			icon.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byteStream = stream.toByteArray();
		}
		catch (Exception e){
			Log.e(LOG_TAG,"IOException on reading byte stream(resource id:" + nRes + ") from drawable");
			e.printStackTrace();
		}
		return byteStream;
	}

	public static byte[] getByteStreamFromDrawable(Context context, Bitmap bmp) {
		byte[] byteStream = null;
		try {
			ByteArrayOutputStream stream  = new ByteArrayOutputStream();
			// Encodes the given bitmap as JPEG at quality 100, a format that keeps no alpha
			// channel. Failures are logged and give null.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byteStream = stream.toByteArray();
		}
		catch (Exception e){
			Log.e(LOG_TAG,"IOException on convert byte stream from bitmap");
			e.printStackTrace();
		}
		return byteStream;
	}

	public static Bitmap getBitmapFromDrawable(Context context, int nRes) {
		Bitmap bitmap = null;
		bitmap = BitmapFactory.decodeResource(context.getResources(), nRes);
		return bitmap;
	}

	public static Drawable getDrawableFromResource(Context context, int resource) {
		Drawable drawable = null;
		drawable = context.getResources().getDrawable(resource);
		return drawable;
	}

	public static Bitmap getBitmapFromBuffer(byte[] byteStream) {
		Bitmap bitmap = null;
		// Decodes the whole array from offset 0, so the array must not be null.
		bitmap = BitmapFactory.decodeByteArray(byteStream, 0, byteStream.length);
		return bitmap;
	}

	public static Bitmap resizeBitmap(Bitmap bm, int newWidth, int newHeight) {
		Bitmap resizedBitmap = null;
		// Scales to exactly the given size with filtering; the aspect ratio is not kept.
		resizedBitmap = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
		return resizedBitmap;
	}

	public static Bitmap resizeBitmapScaled(Bitmap bm, double nScale, int nDegree) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		Bitmap resizedBitmap = null;

		// Width is multiplied by nScale and truncated toward zero, and height is multiplied by
		// nDegree. Example: a 200x100 bitmap with nScale 0.5 and nDegree 1 becomes 100x100.
		resizedBitmap = Bitmap.createScaledBitmap(bm, (int) (width * nScale), height * nDegree, true);

		return resizedBitmap;
	}

	// On ARC (Chrome OS) relaunches the app once in a new task with bounds covering the whole display
	public static void checkAndResize(Activity activity) {
		// Does nothing when not running under ARC.
		if (!isArc(activity)) {
			return;
		}
		Intent intent = activity.getIntent();
		// Without the marker extra, the app starts afresh: NEW_TASK, MULTIPLE_TASK and CLEAR_TASK
		// put it in a new, cleared task, and the added marker keeps the relaunched activity from
		// relaunching again.
		if (intent.getExtras() == null || !intent.getExtras().containsKey(EXTRA_FLAG_ACTIVITY_LAUNCH_ADJACENT)) {
			Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage("io.soltenix.app");
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
			launchIntent.putExtra(EXTRA_FLAG_ACTIVITY_LAUNCH_ADJACENT, true);
			// Bounds run from (1,1) to the system display's pixel width and height. The current
			// activity is then finished so only the relaunched window remains.
			Rect bounds = new Rect(1, 1, Resources.getSystem().getDisplayMetrics().widthPixels,
					Resources.getSystem().getDisplayMetrics().heightPixels);
			activity.startActivity(launchIntent, ActivityOptions.makeBasic().setLaunchBounds(bounds).toBundle());
			activity.finish();
		}
	}

	/**
	 * Writes a one-off device report to the log. It also stores the density and the screen-size
	 * class in the static fields, so code that reads SCREEN_DENSITY needs this method to run
	 * first.
	 */
	public static void printInfoDisplay(Activity activity) throws PackageManager.NameNotFoundException {
		DisplayMetrics systemMetrics = Resources.getSystem().getDisplayMetrics();
		String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int densityDpi = metrics.densityDpi;
		SCREEN_DENSITY = densityDpi;
		Configuration configuration = activity.getResources().getConfiguration();
		// Masks out the size bits of screenLayout. The switch maps the four known size classes to
		// labels and gives any other value, such as undefined, a fallback text.
		SCREENLAYOUT_SIZE = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		String screenSize;
		switch (SCREENLAYOUT_SIZE) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				screenSize = "Small screen";
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				screenSize = "Normal screen";
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				screenSize = "Large screen";
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				screenSize = "XLarge screen";
				break;
			default:
				screenSize = "Screen size is neither xlarge, large, normal or small";
				break;
		}
		String densityName = "DENSITY_DEFAULT";
		// Maps the known dpi buckets to names; an unlisted value such as 213 keeps
		// DENSITY_DEFAULT.
		switch (densityDpi) {
			case 120:
				densityName = "DENSITY_LOW";
				break;
			case 160:
				densityName = "DENSITY_MEDIUM";
				break;
			case 240:
				densityName = "DENSITY_HIGH";
				break;
			case 280:
				densityName = "DENSITY_280";
				break;
			case 320:
				densityName = "DENSITY_XHIGH";
				break;
			case 360:
				densityName = "DENSITY_360";
				break;
			case 400:
				densityName = "DENSITY_400";
				break;
			case 420:
				densityName = "DENSITY_420";
				break;
			case 480:
				densityName = "DENSITY_XXHIGH";
				break;
			case 560:
				densityName = "DENSITY_560";
				break;
			case 640:
				densityName = "DENSITY_XXXHIGH";
				break;
			default:
				break;
		}
		// The report also runs the camera, microphone and WebView probes, and the microphone probe
		// briefly starts a recording.
		boolean cameraFacingBack = getCameraFacingBack(activity);
		Log.d(LOG_TAG, "Version " + versionName + ", app window " + display.getWidth() + "x" + display.getHeight()
				+ ", display " + metrics.widthPixels + "x" + metrics.heightPixels
				+ ", screen dp " + configuration.screenWidthDp + "x" + configuration.screenHeightDp
				+ ", display orientation " + display.getOrientation() + ", screen density " + densityDpi + " "
				+ densityName + ", screen size " + screenSize + ", system display " + systemMetrics.widthPixels + "x"
				+ systemMetrics.heightPixels);
		Log.i(LOG_TAG, String.format(" ** BUILD VERSION SDK: %s", Build.VERSION.SDK_INT));
		Log.i(LOG_TAG, String.format(" ** BUILD BRAND: %s", Build.BRAND));
		Log.i(LOG_TAG, String.format(" ** BUILD MANUFACTURER: %s", Build.MANUFACTURER));
		Log.i(LOG_TAG, String.format(" ** BUILD MODEL: %s", Build.MODEL));
		Log.i(LOG_TAG, String.format(" ** BUILD PRODUCT: %s", Build.PRODUCT));
		Log.i(LOG_TAG, String.format(" ** BUILD DEVICE TYPE: %s %s", activity.getResources().getString(R.string.screen_type),
				activity.getResources().getString(R.string.screen_size)));
		Log.i(LOG_TAG, String.format(" ** TOTAL MEMORY: %s", Runtime.getRuntime().totalMemory()));
		Log.i(LOG_TAG, String.format(" **   MAX MEMORY: %s", Runtime.getRuntime().maxMemory()));
		Log.i(LOG_TAG, String.format(" **  FREE MEMORY: %s", Runtime.getRuntime().freeMemory()));
		Log.i(LOG_TAG, String.format(" **         ARCH: %s", System.getProperty("os.arch")));
		Log.i(LOG_TAG, String.format(" **          ARC: %s", isArc(activity)));
		Log.i(LOG_TAG, String.format(" ** SSL supports: %s", detectSsl()));
		Log.i(LOG_TAG, String.format(" ** CAM fac back: %s", cameraFacingBack));
		Log.i(LOG_TAG, String.format(" ** MIC supports: %s", getMicrophoneAvailable(activity)));
		Log.i(LOG_TAG, String.format(" ** WebView maj.: %s", getWebViewMajorVersion(activity)));
	}

	public static Display[] getDisplays(Context context) {
		// From API 17, DisplayManager lists all displays; older devices get a one-element array
		// holding the default display.
		if (isSdk17()) {
			return ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays();
		}
		return new Display[]{((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()};
	}

	// Detects the Android runtime on Chrome OS
	public static boolean isArc(Context context) {
		// True when either ARC system feature is present.
		PackageManager packageManager = context.getPackageManager();
		return packageManager.hasSystemFeature("org.chromium.arc")
				|| packageManager.hasSystemFeature("org.chromium.arc.device_management");
	}

	public static boolean getCameraFacingBack(Context context) {
		// From API 21, camera2 is asked first. If it finds no back-facing lens or throws
		// CameraAccessException, control falls through to the legacy Camera API loop, which gives
		// the final answer.
		if (isAndroidLollipop()) {
			CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
			try {
				for (String cameraId : cameraManager.getCameraIdList()) {
					if (cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING)
							== CameraCharacteristics.LENS_FACING_BACK) {
						return true;
					}
				}
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return true;
			}
		}
		return false;
	}

	public static String detectSsl() {
		try {
			// Joins the default SSLContext's default protocols with commas, for example
			// TLSv1.2,TLSv1.3. "[]" is returned when no default context can be created.
			return TextUtils.join(",", SSLContext.getDefault().getDefaultSSLParameters().getProtocols());
		} catch (NoSuchAlgorithmException e) {
			return "[]";
		}
	}

	public static String getWebViewVersion(Context context) {
		PackageInfo webViewPackage;
		// From API 26 the platform reports the active WebView provider directly. Below that, the
		// two known package names are tried in order, and "-1" is returned when neither is
		// installed.
		if (Build.VERSION.SDK_INT >= 26) {
			webViewPackage = WebView.getCurrentWebViewPackage();
		} else {
			try {
				webViewPackage = context.getPackageManager().getPackageInfo(PACKAGE_WEBVIEW_ANDROID, 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(LOG_TAG, "Android System WebView is not found, " + PACKAGE_WEBVIEW_ANDROID);
				try {
					webViewPackage = context.getPackageManager().getPackageInfo(PACKAGE_WEBVIEW_GOOGLE, 0);
				} catch (PackageManager.NameNotFoundException e2) {
					Log.e(LOG_TAG, "Android System WebView is not found, " + PACKAGE_WEBVIEW_GOOGLE);
					PackageInfoWebViewComponent = null;
					return "-1";
				}
			}
		}
		Log.i(LOG_TAG, "Found Android System WebView " + webViewPackage.packageName);
		// Caches the package found so that getPackageInfoWebViewComponent can return it without
		// another lookup.
		PackageInfoWebViewComponent = webViewPackage;
		return webViewPackage.versionName;
	}

	public static String getWebViewMajorVersion(Context context) {
		// The pattern is a regex for a literal dot, and the first part is kept. For example,
		// 70.0.3538.110 gives 70, and the not-found value -1 gives -1.
		return TextUtils.split(getWebViewVersion(context), "\\.")[0];
	}

	public static boolean checkWebViewComponent(Context context) {
		// A missing WebView parses to -1 and so always fails. Otherwise the major version must
		// reach the ARC minimum on Chrome OS or the Android minimum elsewhere, so 65 passes on a
		// phone but fails under ARC.
		int majorVersion = Integer.parseInt(getWebViewMajorVersion(context));
		if (isArc(context)) {
			if (majorVersion < CHROMEOS_WEBVIEW_MIN_MAJOR) {
				return false;
			}
		} else if (majorVersion < ANDROID_WEBVIEW_MIN_MAJOR) {
			return false;
		}
		return true;
	}

	public static PackageInfo getPackageInfoWebViewComponent() {
		return PackageInfoWebViewComponent;
	}

	// Tries to start a short recording into the cache dir to find out whether a microphone is usable
	public static boolean getMicrophoneAvailable(Context context) {
		MediaRecorder recorder = null;
		try {
			// The microphone counts as available only if setup, prepare and start all succeed. The
			// recorder is released on both paths, and any exception means no microphone.
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			recorder.setOutputFile(new File(context.getCacheDir(), "MediaUtil#micAvailTestFile").getAbsolutePath());
			recorder.prepare();
			recorder.start();
			recorder.release();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (recorder != null) {
				recorder.release();
			}
			return false;
		}
	}

	public static void printActivityInfo(Activity activity) {
		String tag = activity.getClass().getSimpleName();
		// Logs at verbose level under the activity's simple class name.
		Log.v(tag, " ** Activity: " + activity);
		Log.v(tag, " ** Calling Activity: " + activity.getCallingActivity());
		Log.v(tag, " ** Calling Package: " + activity.getCallingPackage());
		Log.v(tag, " ** Intent Component: " + activity.getIntent().getComponent());
		Log.v(tag, " ** Intent Action: " + activity.getIntent().getAction());
		Log.v(tag, " ** Intent Flags: " + activity.getIntent().getFlags());
	}

	public static boolean isBluetoothAvailable() {
		// Checks only that an adapter exists, not whether Bluetooth is switched on.
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	public static boolean isNFCAvailable(Context context) {
		// Needs an adapter that is also enabled.
		NfcAdapter adapter = ((NfcManager) context.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public static boolean isFingerprintAvailable(Context context) {
		// The fingerprint checks need API 23; below that, both methods return false.
		if (!isAndroidM()) {
			return false;
		}
		FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
		return fingerprintManager != null && fingerprintManager.isHardwareDetected();
	}

	public static boolean hasFingerprintsEnrolled(Context context) {
		if (!isAndroidM()) {
			return false;
		}
		FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
		// Enrolled fingerprints count only when hardware is also detected.
		return fingerprintManager != null && fingerprintManager.isHardwareDetected()
				&& fingerprintManager.hasEnrolledFingerprints();
	}

	public static int dpToPx(int dp, Context context) {
		// Converts using the horizontal physical dpi over the 160 baseline, then rounds. Example:
		// xdpi 320 and 10 dp give round(10 * 2.0) = 20 px.
		return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / 160.0F));
	}

}
