/*
 * Hosts a fragment-based screen and gathers the behaviour its subclasses share: window and theme
 * setup, runtime permission requests, menu handling, fragment transactions, and
 * background/foreground tracking. onCreate builds the ActivityHelper, registers with the shared
 * BroadcastReceiverHandler singleton and caches the fragment manager. The later lifecycle
 * callbacks depend on those fields being set first. Permission requests and their results meet in
 * onRequestPermissionsResult, which routes each request code to an overridable hook. onResume and
 * onPause ask ActivityHelper and the PeigApplication whether the app has gone to or come back from
 * the background, and either may redirect to HtmlActivity or finish the application.
 */
package com.dralenia.peig.ui.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.dralenia.common.log.Log;
import com.dralenia.peig.Config;
import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.ui.peig.activity.HtmlActivity;
import com.dralenia.peig.ui.service.ApiResponse;
import com.dralenia.peig.ui.service.PermissionRequestHandler;
import com.dralenia.peig.ui.service.UncaughtExceptionHandlerImpl;
import com.dralenia.peig.utils.ApplicationUtils;
import com.dralenia.peig.utils.Intents;
import com.dralenia.peig.utils.TouchManager;
import com.dralenia.peig_core.enums.PeigReturnCode;

import io.soltenix.app.R;

/**
 * Base activity whose overridable hooks (permission results, menu presses, background transitions,
 * orientation) default to doing nothing, so subclasses override only the ones they need.
 */
public abstract class BaseHelperActivity extends FragmentActivity implements DialogInterface.OnDismissListener {
	private static final String LOG_TAG = "BaseHelperActivity";
	private static final String TAG = "BaseHelperActivity";
	/**
	 * The request codes tell the permission results apart in onRequestPermissionsResult; each
	 * single-permission request method uses its own code.
	 */
	public static final int MY_CAMERA_REQUEST_CODE = 100;
	public static final int MY_PHONE_STATE_REQUEST_CODE = 101;
	public static final int SEND_SMS_REQUEST_CODE = 102;
	public static final int WRITE_STORAGE_REQUEST_CODE = 103;
	public static final int MICROPHONE_REQUEST_CODE = 104;
	public static final int MULTI_PERMISSION_REQUEST_CODE = 105;

	/**
	 * Static, so once any camera request result has arrived it stays true for every later instance
	 * in the same process.
	 */
	private static boolean MY_CAMERA_REQUEST_DONE = false;

	/**
	 * Fragment lookups such as getTopFragment and isTopFragmentInstanceOf search this framework
	 * content container, so "top fragment" means whatever sits directly in the activity's content
	 * view.
	 */
	protected static final int DRAWER_CONTAINER = android.R.id.content;
	protected static final Handler mHandler = new Handler();

	protected Context mContext;

	/**
	 * A common activity helper for the purpose of making activities smaller and
	 * more readable.
	 */
	protected ActivityHelper helper;

	/**
	 * Reference to the application that holds the shared services.
	 */
	protected PeigApplication application;
	private BroadcastReceiverHandler mBroadcastReceiverHandler;

	protected ActionBar actionBar;

	/**
	 * Loaded from a string resource in onCreate, so it is null until onCreate has run.
	 */
	private String homeAimUrl = null;

	public ActivityHelper getHelper() {
		return helper;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content view is set, and setTheme before
		// super.onCreate, so that both apply to the views created later; moving these below
		// super.onCreate would leave the title bar and default theme in place.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setTheme(R.style.Theme_Peig_Blue);
		super.onCreate(savedInstanceState);
		ViewConfiguration viewConfigurationCompat = ViewConfiguration.get(this);
		mHasPermanentMenuKey = viewConfigurationCompat.hasPermanentMenuKey();
		mContext = this;
		helper = new ActivityHelper(this);
		helper.onCreate(savedInstanceState);

		UncaughtExceptionHandlerImpl
				.register(this);

		mCurrentConfig = getResources().getConfiguration();
		mCurrentConfigOrientation = mCurrentConfig.orientation;

		application = (PeigApplication) getApplication();

		// The handler is a process-wide singleton built from the application context, so each
		// activity that is created re-registers itself as the current one in it.
		mBroadcastReceiverHandler = BroadcastReceiverHandler
				.getInstance(getApplicationContext());
		mBroadcastReceiverHandler.onActivityCreated(this, savedInstanceState);

		homeAimUrl = getString(R.string.production_home_aim_url);

		// Cached here because onResume and getTopFragment read mFragmentManager, and they would
		// throw if it were still null.
		mFragmentManager = getManager();
		disableSensorOrientationChange();

		// Forces landscape when ApplicationUtils.isArc reports true and portrait otherwise; any
		// exception from setRequestedOrientation is swallowed so that onCreate still completes.
		try {
		    setRequestedOrientation(ApplicationUtils.isArc(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {

        }
	}

	protected final boolean checkPermission() {
		Log.d(LOG_TAG, ".checkPermission");
		// Under the UI test suite the method reports success at once, so tests never see a
		// permission prompt.
		if (detectInstrumentation()) {
			return true;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Only the camera is checked (see checkAllPermission). When it is missing, the request
			// starts on a separate thread and the method returns false; the outcome arrives later
			// through onRequestPermissionsResult with MY_CAMERA_REQUEST_CODE.
			if (!checkAllPermission()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						requestPermission();
					}
				}).start();

				return false;
			}
		}

		ApplicationUtils.isAndroidOreo();

		return true;
	}

	/**
	 * The "all" check currently covers only the camera permission, so a true result says nothing
	 * about storage, phone state or microphone.
	 */
	public final boolean checkAllPermission() {
		Log.d(LOG_TAG, "checkAllPermission");
		return checkPermissionCamera();
	}

	public final boolean checkPermissionCamera() {
		Log.d(LOG_TAG, "checkPermissionCamera");
		return ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	public final boolean checkPermissionWriteStorage() {
		Log.d(LOG_TAG, "checkPermissionWriteStorage");
		return ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public final boolean checkPermissionPhoneState() {
		Log.d(LOG_TAG, "checkPermissionPhoneState");
		return ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
	}

	public final boolean checkPermissionMic() {
		Log.d(LOG_TAG, "checkPermissionMic");
		return ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Does not check the send SMS permission.
	 */
	public final boolean checkPermissionSendSMS() {
		Log.d(LOG_TAG, "checkPermissionSendSMS off");
		return true;
	}

	/**
	 * Every request method ends here. The system answers asynchronously through
	 * onRequestPermissionsResult with the same requestCode.
	 */
	private void requestSelfPermission(String[] permissions, int requestCode) {
		Log.d(LOG_TAG, "requestPermission " + TextUtils.join(",", permissions));
		ActivityCompat.requestPermissions(this, permissions, requestCode);
	}

	/**
	 * Holds one callback at a time: a second multi-permission request made before the first
	 * answers replaces it, so only the latest caller is notified.
	 */
	private PermissionRequestHandler.OnRequestPermission onRequestPermission;

	/**
	 * Pass a callback to receive the raw permissions and grantResults arrays rather than a single
	 * code; both are delivered unchanged under MULTI_PERMISSION_REQUEST_CODE.
	 */
	public void requestPermission(String[] permissions, PermissionRequestHandler.OnRequestPermission onRequestPermission) {
		this.onRequestPermission = onRequestPermission;
		requestSelfPermission(permissions, MULTI_PERMISSION_REQUEST_CODE);
	}

	protected void requestPermission() {
		requestSelfPermission(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
	}

	public void requestPermissionCamera() {
		requestSelfPermission(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
	}

	public void requestPermissionSendSMS() {
	}

	public void requestPermissionWriteStorage() {
		requestSelfPermission(new String[]{
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		}, WRITE_STORAGE_REQUEST_CODE);
	}

	public void requestPermissionPhoneState() {
		requestSelfPermission(new String[]{
				Manifest.permission.READ_PHONE_STATE
		}, MY_PHONE_STATE_REQUEST_CODE);
	}

	public void requestPermissionAudio() {
		requestSelfPermission(new String[]{
				Manifest.permission.RECORD_AUDIO
		}, MICROPHONE_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		Log.d(LOG_TAG, ".onRequestPermissionsResult, requestCode=" + requestCode);
		// Each single-permission case passes only grantResults[0], because each of those requests
		// asks for one permission. A cancelled request (empty array) is reported as
		// PERMISSION_DENIED, except for the camera case, which then calls no hook at all.
		switch (requestCode) {
			case MY_CAMERA_REQUEST_CODE:
				MY_CAMERA_REQUEST_DONE = true;
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0) {
					onRequestPermissionsResultCamera(grantResults[0]);
				}
				break;
			case MY_PHONE_STATE_REQUEST_CODE:
				if (grantResults.length > 0) {
					onRequestPermissionResultPhoneState(grantResults[0]);
				} else {
					onRequestPermissionResultPhoneState(PackageManager.PERMISSION_DENIED);
				}
				break;
			case SEND_SMS_REQUEST_CODE:
				if (grantResults.length > 0) {
					onRequestPermissionResultSendSMS(grantResults[0]);
				} else {
					onRequestPermissionResultSendSMS(PackageManager.PERMISSION_DENIED);
				}
				break;
			case WRITE_STORAGE_REQUEST_CODE:
				if (grantResults.length > 0) {
					onRequestPermissionResultWriteStorage(grantResults[0]);
				} else {
					onRequestPermissionResultWriteStorage(PackageManager.PERMISSION_DENIED);
				}
				break;
			case MICROPHONE_REQUEST_CODE:
				if (grantResults.length > 0) {
					onRequestPermissionResultMicrophone(grantResults[0]);
				} else {
					onRequestPermissionResultMicrophone(PackageManager.PERMISSION_DENIED);
				}
				break;
			// If no callback is set, the result is dropped silently.
			case MULTI_PERMISSION_REQUEST_CODE:
				if (onRequestPermission != null)
					onRequestPermission.onRequestPermissionsResult(permissions, grantResults);
				break;
			// Unknown codes go to FragmentActivity so that fragments which requested permissions
			// still receive their results.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	protected boolean needActivityRestart = false;

	protected void onRequestPermissionsResultCamera(int grantResult) {

	}

	protected void onRequestPermissionResultPhoneState(int grantResult) {

	}

	protected void onRequestPermissionResultSendSMS(int grantResult) {

	}

	protected void onRequestPermissionResultWriteStorage(int grantResult) {
	}

	protected void onRequestPermissionResultMicrophone(int grantResult) {
	}

	protected void setPageTitle(int stringResId) {
		setPageTitle(getStringResource(stringResId));
	}

	protected void setPageTitle(String title) {
		if (actionBar == null)
			return;

		// The title view is found by its framework resource name at runtime. Null checks are
		// needed because devices and themes may not provide that view, in which case nothing
		// changes.
		TextView textView = (TextView) findViewById(getResources().getIdentifier(
				"action_bar_title", "id", "android"));
		if (textView != null) {
			textView.setTextColor(getResources().getColor(R.color.white));
		}

	}

	/**
	 * Returns null when there is no actionBar or no framework title view, so callers must handle
	 * null.
	 */
	protected String getPageTitle() {
		if (actionBar == null)
			return null;
		TextView titleView = (TextView) findViewById(getResources().getIdentifier(
				"action_bar_title", "id", "android"));

		if (titleView != null) {
			return titleView.getText().toString();
		}
		return null;
	}

	protected void showGradient() {
	}

	protected void hideGradient() {
	}

	/**
	 * Checks whether a test-suite class can be loaded; the class is present only when that suite
	 * is on the classpath, and loading it is the signal.
	 */
	protected boolean detectInstrumentation() {
		try {
			Class.forName("com.dralenia.base.AbstractActivityUiTestCase");
			// The UI test suite is running.
			return true;
		} catch (ClassNotFoundException e) {
		}
		return false;
	}

	/**
	 * Returns null in each of three cases (no intent, no extras, key absent) and otherwise the
	 * string extra, which may itself be null if the key holds a non-string value.
	 */
	protected String hasStringExtra(String key) {
		if (getIntent() == null)
			return null;

		if (getIntent().getExtras() == null)
			return null;

		if (!getIntent().hasExtra(key))
			return null;

		return getIntent().getStringExtra(key);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ViewGroup contentLayout = (ViewGroup) findViewById(android.R.id.content);
		contentLayout.getChildAt(0);
	}

	public void onViewCreated(View v) {

	}

	protected String getPageName() {
		return null;

	}

	public final String getHomeAimUrl() {
		return homeAimUrl;
	}

	/**
	 * ViewPager instances are skipped so their own swipe handling keeps working; every other view
	 * reports touches to the shared TouchManager.
	 */
	protected void setTouchable(View view) {
		if (view == null)
			return;

		if (view instanceof ViewPager) {
			return;
		}

		view.setOnTouchListener(TouchManager.getInstance());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch event in the window is sent to TouchManager before normal dispatch, whether
		// or not a child view consumes it.
		TouchManager.getInstance().onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	protected void setActionBarBackgroundColor(int color) {
	}

	@Override
	public void onResume() {
		super.onResume();

		// The colour comes from Config on every resume, so a colour change made on another screen
		// shows here once this screen returns.
		int currentColor = getCurrentColor();
		setActionBarBackgroundColor(currentColor);

		helper.onResume(getPageName());

		// Both flags are read before sentApplicationBroughtFromBackground runs, so the checks
		// below see the state from before this resume.
		boolean isApplicationInBackground = application.isApplicationInBackground();
		boolean isUnfinishedOperation = application.isUnfinishedOperation();
		if (isApplicationInBackground) {
			application.sentApplicationBroughtFromBackground();
			onApplicationBroughtFromBackground();
		} else {
			// When the app was not in the background, a launching intent whose "action" extra asks
			// for finish closes the application here.
			if (detectFinishAppFromIntent(getIntent())) {
				finishApplication();
			}
		}

		// After a return from the background with an unfinished operation, HtmlActivity is started
		// 50 ms later with the PEIG_RC_UFO dialog id. HtmlActivity is excluded so that it does not
		// relaunch itself. The flag is cleared inside the runnable so that the redirect fires only
		// once.
		if (isApplicationInBackground && isUnfinishedOperation
				&& !(this instanceof HtmlActivity)) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					application.setUnfinishedOperation(false);

					Intent intent = Intents.getClearTopActivity(application,
							HtmlActivity.class);

					application.setExtraDialogId(PeigReturnCode.PEIG_RC_UFO
							.getValue());
					application.startActivity(intent);
				}
			}, 50L);
		}

		// The cast is safe because of the type check; it refreshes the visible PeigFragment each
		// time the activity resumes.
		if (isTopFragmentInstanceOf(mFragmentManager, PeigFragment.class)) {
			PeigFragment top = (PeigFragment) getTopFragment();
			top.triggerUpdate();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Both checks run on every pause. The first notifies the application, the second calls the
		// overridable hook; either, both or neither may apply.
		boolean broughtToBackground = isApplicationBroughtToBackground(this);
		boolean sentToBackground = isApplicationSentToBackground(this);
		Log.d(LOG_TAG, "isApplicationBroughtToBackground=" + broughtToBackground);
		Log.d(LOG_TAG, "isApplicationSentToBackground=" + sentToBackground);

		if (broughtToBackground) {
			application.sentApplicationBroughtToBackground();
		}

		if (sentToBackground) {
			onApplicationSentToBackground();
		}
	}

	/**
	 * Called when the application returns from the background.
	 */
	protected void onApplicationBroughtFromBackground() {
	}

	/**
	 * Called when the application is sent to the background.
	 */
	protected void onApplicationSentToBackground() {
	}

	/**
	 * Process-wide singleton that tracks whether receivers are registered. On pause, a delayed
	 * runnable clears the flag after RUNNABLE_DELAY; a create or resume within that window cancels
	 * it, so a quick switch between activities does not register again.
	 */
	public static class BroadcastReceiverHandler {
		private static BroadcastReceiverHandler mBroadcastReceiverHandler;
		private Handler mHandler;
		private final Context mContext;
		private Activity mActivity;
		private boolean mReceiversRegistered;
		private final Runnable mActivityStateRunnable = new Runnable() {
			@Override
			public void run() {
				mReceiversRegistered = false;
			}
		};

		/**
		 * Lazy singleton with no synchronization, so it is meant to be called from the main
		 * thread; only the first caller's context is kept.
		 */
		public static BroadcastReceiverHandler getInstance(Context pContext) {
			if (mBroadcastReceiverHandler == null) {
				mBroadcastReceiverHandler = new BroadcastReceiverHandler(pContext);
			}
			return mBroadcastReceiverHandler;
		}

		/**
		 * Milliseconds of grace after a pause before the receivers are treated as unregistered.
		 */
		private static final int RUNNABLE_DELAY = 1000;

		public BroadcastReceiverHandler(Context pContext) {
			mContext = pContext;
			mHandler = new Handler();
			mReceiversRegistered = false;
		}

		public void onActivityCreated(Activity activity, Bundle bundle) {
			doRegisterReceiver(activity);
		}

		public void onActivityResumed(Activity activity) {
			doRegisterReceiver(activity);
		}

		public void onActivityPaused(Activity activity) {
			mActivity = null;
			mHandler.removeCallbacks(mActivityStateRunnable);
			mHandler.postDelayed(mActivityStateRunnable, RUNNABLE_DELAY);
		}

		/**
		 * Cancelling the pending reset before the flag check is what lets an activity that resumes
		 * within one second reuse the existing registration.
		 */
		private void doRegisterReceiver(Activity activity) {
			mActivity = activity;
			mHandler.removeCallbacks(mActivityStateRunnable);
			if (!mReceiversRegistered) {
				registerReceiver(mContext);
				mReceiversRegistered = true;
			}
		}

		private void registerReceiver(Context context) {
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(LOG_TAG, "onOptionsItemSelected, title=" + item.getTitle());
		int itemId = item.getItemId();
		// The same three ids are handled in onMenuItemSelected. Here unknown items return false,
		// while onMenuItemSelected passes them to super.
		switch (itemId) {
			case R.id.menu_cancel_scanner:
				onMenuCancelPressed();
				return true;
			case R.id.menu_done:
				onMenuDonePressed();
				return true;
			case android.R.id.home:
				// called on Back pressed on Toolbar
				this.onBackPressed();
				return true;
		}
		return false;
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Log.d(LOG_TAG, "onMenuItemSelected, title=" + item.getTitle());
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.menu_cancel_scanner:
				onMenuCancelPressed();
				return true;
			case R.id.menu_done:
				onMenuDonePressed();
				return true;
			case android.R.id.home:
				// called on Back pressed on ActionBar
				this.onBackPressed();
				return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Called when the cancel menu item is pressed
	 */
	protected void onMenuCancelPressed() {

	}

	/**
	 * Called when done icon in MenuItem is pressed
	 */
	protected void onMenuDonePressed() {

	}

	/**
	 * Read from ViewConfiguration in onCreate; true when the device has a hardware menu key.
	 */
	protected boolean mHasPermanentMenuKey;
	/**
	 * The show/hide methods below set these flags and call invalidateOptionsMenu, so the options
	 * menu is rebuilt after each change.
	 */
	protected boolean menuCancelVisible = false;
	protected boolean menuDoneVisible = false;

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	protected Configuration mCurrentConfig;
	private int mCurrentConfigOrientation;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(LOG_TAG, ".onConfigurationChanged");

		super.onConfigurationChanged(newConfig);
		// The stored configuration is updated only when the new orientation equals the one already
		// stored; a change of orientation returns early and leaves both fields as they were.
		if (mCurrentConfigOrientation != newConfig.orientation)
			return;

		mCurrentConfig = newConfig;
		mCurrentConfigOrientation = mCurrentConfig.orientation;
	}

	protected void onOrientationChanged(Configuration configuration) {

	}

	protected void disableSensorOrientationChange() {

	}

	protected void enableSensorOrientationChange() {

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
	}

	public void showMenuCancel() {
		menuCancelVisible = true;
		invalidateOptionsMenu();
	}

	public void hideMenuCancel() {
		menuCancelVisible = false;
		invalidateOptionsMenu();
	}

	public void showMenuDone() {
		menuDoneVisible = true;
		invalidateOptionsMenu();
	}

	public void hideMenuDone() {
		menuDoneVisible = false;
		invalidateOptionsMenu();
	}

	protected BottomContextMenu mBottomMenu;

	/**
	 * Does nothing until a subclass assigns mBottomMenu.
	 */
	public void openContextBottomMenu() {
		if (mBottomMenu != null)
			mBottomMenu.setVisible(true);
	}

	public void hideContextBottomMenu() {
		if (mBottomMenu != null)
			mBottomMenu.setVisible(false);
	}

	protected Object waitNotifyObject = new Object();

	private Message obtainMsg;

	/**
	 * Copies the intent's extras into a message obtained with MSG_ID from the application's
	 * messenger handler, then passes it directly to that handler's handleMessage. The message is
	 * kept in obtainMsg, which sendEmptyMessage checks.
	 */
	protected void obtainAndSendMessage(Intent intent, final int MSG_ID) {
	    Bundle bundle = intent.getExtras();

		obtainMsg = application.getMessengerHandler().getHandler().obtainMessage(MSG_ID);
		obtainMsg.setData(bundle);
		application.getMessengerHandler().handleMessage(obtainMsg);
	}

	/**
	 * Sends at most one response per activity instance: if obtainAndSendMessage has already run,
	 * this returns at once. Otherwise it attaches an ApiResponse with null data under
	 * "api_response", sends it as RESPONSE_RECEIVE, and finishes the activity.
	 */
	protected void sendEmptyMessage() {
		if (obtainMsg != null)
            return;

        ApiResponse response = new ApiResponse();
		response.setData(null);
		getIntent().putExtra("api_response", response);
		obtainAndSendMessage(getIntent(), Intents.RESPONSE_RECEIVE);
		finish();
	}

	public int getCurrentColor() {
		return Config.getCurrentColor(this);
	}

	protected boolean isApplicationSentToBackground(final Context context) {
		return ActivityHelper.isApplicationSentToBackground(context);
	}

	public boolean isApplicationBroughtToBackground(Activity activity) {
		return ActivityHelper.isApplicationBroughtToBackground(activity,
				application);
	}

	public static String detectTopActivityClass(Context context) {
		return ActivityHelper.detectTopActivityClass(context);
	}

	/**
	 * Clears the unfinished-operation flag first, so the onResume redirect to HtmlActivity cannot
	 * fire during the restart.
	 */
	protected void finishApplication() {
		application.setUnfinishedOperation(false);

		if (ApplicationUtils.IS_JELLY_BEAN_OR_NEWER) {
			helper.restartAndFinish();
		} else {
			helper.restartAndFinish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result intent carrying the finish action closes the whole application, not only this
		// screen.
		if (detectFinishAppFromIntent(data)) {
			finishApplication();
		}
	}

	/**
	 * Returns true only when the intent is non-null and its int "action" extra equals
	 * Intents.REQUEST_CODE_FINISH. A missing extra or a non-int value reads as -1 and gives false.
	 */
	private boolean detectFinishAppFromIntent(Intent data) {
		boolean hasFinishAppExtra = false;
		if (data != null) {
			if (data.hasExtra("action")) {
				int action = data.getIntExtra("action", -1);
				hasFinishAppExtra = action == Intents.REQUEST_CODE_FINISH;
			}
		}
		return hasFinishAppExtra;
	}

	/**
	 * Maps the resource id to its entry name and looks that name up in the application's PeigRes
	 * store rather than in Android resources. For example, a string declared as "title_home" is
	 * found under "title_home", and the store decides the result for a missing key.
	 */
	public String getStringResource(int resId) {
		String resourceEntryName = getResources().getResourceEntryName(resId);
		return application.getPeigRes().get(resourceEntryName);
	}

	protected FragmentManager mFragmentManager;

	protected Fragment getTopFragment() {
		return mFragmentManager.findFragmentById(DRAWER_CONTAINER);
	}

	/**
	 * Uses the manager passed in rather than mFragmentManager, but always searches
	 * DRAWER_CONTAINER; it returns false when that container is empty.
	 */
	protected boolean isTopFragmentInstanceOf(FragmentManager fragmentManager,
										   Class<? extends Fragment> clazz) {
		Fragment fragment = fragmentManager.findFragmentById(DRAWER_CONTAINER);
		if (fragment != null) {
			return isFragmentInstanceOf(fragmentManager, fragment, clazz);
		}
		return false;
	}

	protected static boolean isFragmentInstanceOf(FragmentManager fragmentManager,
												  Fragment fragment, Class<? extends Fragment> clazz) {
		// A null fragment gives false. Otherwise the check also accepts subclasses of clazz,
		// because it uses isInstance.
		return fragment == null ? false : clazz.isInstance(fragment);
	}

	protected FragmentManager getManager() {
		return getSupportFragmentManager();
	}

	public void addFragment(int containerViewId, Fragment fragment) {
		addFragment(containerViewId, fragment, true);
	}

	/**
	 * With backStackOperation true, the transaction is pushed under the fragment's simple class
	 * name, so Back removes the fragment again. The commit is asynchronous, so the fragment is not
	 * attached when this method returns.
	 */
	protected void addFragment(int containerViewId, Fragment fragment,
							   boolean backStackOperation) {

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		fragmentTransaction.add(containerViewId, fragment);
		if (backStackOperation)
			fragmentTransaction.addToBackStack(fragment.getClass()
					.getSimpleName());

		// commit
		fragmentTransaction.commit();
	}

	/**
	 * Hides whatever fragment sits in the activity's content container, and commits only when one
	 * is found.
	 */
	protected void hideFragment(int containerViewId) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTrans = fragmentManager.beginTransaction();
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				android.R.id.content);
		if (fragment != null) {
			fragmentTrans.hide(fragment);
			fragmentTrans.commit();
		}
	}

	public void replaceFragment(int containerViewId, Fragment fragment) {
		replaceFragment(containerViewId, fragment, true);
	}

	/**
	 * Same back-stack naming as addFragment. Without the back stack, the replaced fragment cannot
	 * be restored by pressing Back.
	 */
	protected void replaceFragment(int containerViewId, Fragment fragment,
								   boolean backStackOperation) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		ft.replace(containerViewId, fragment);
		if (backStackOperation)
			ft.addToBackStack(fragment.getClass().getSimpleName());

		ft.commit();
	}

	/**
	 * Removing an earlier dialog with the same tag in the same transaction means that showing a
	 * dialog twice leaves a single instance. DialogFragment.show commits the transaction.
	 */
	public void showFragment(DialogFragment fragment, String dialogName) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		Fragment previous = getSupportFragmentManager().findFragmentByTag(
				dialogName);
		if (previous != null) {
			fragmentTransaction.remove(previous);
		}
		fragment.show(fragmentTransaction, dialogName);
	}

	/**
	 * Uses the fully qualified class name as the tag, so a new dialog of the same class replaces
	 * the one already shown.
	 */
	public void showFragment(DialogFragment fragment) {
		showFragment(fragment, fragment.getClass().getName());
	}

	/**
	 * The four values pair add or replace with or without the back stack, matching the
	 * backStackOperation flag on addFragment and replaceFragment.
	 */
	public enum FragmentOperation {
		Replace, Add, ReplaceNoBackStack, AddNoBackStack,
	}

}
