/*
 * Gathers shared constants for starting activities and passing data between them: request codes
 * for results, extra keys, and action and permission names. Helpers build start intents, open a
 * URL in a browser and hand SMS sending to InvokeIntentsUtils.
 */
package com.dralenia.peig.utils;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class Intents {

	private Intents() {
	}

	/** "Activity - Start"-Code */
	public static final int REQUEST_CODE_DISCOVER_BT_DEVICE = 1002;
	/**
	 * onActivityResult tells results apart by these codes, so each must stay distinct. The request
	 * codes here run from 1001 to 1027 with no repeats, and RESPONSE_RECEIVE stands apart at 1099.
	 */
	public static final int REQUEST_CODE_DISCOVER_NFC_DEVICE = 1003;
	public static final int REQUEST_CODE_KEYBOARD = 1004;

	public static final int REQUEST_CODE_SELECT_LOCAL_FACTOR_TECHNOLOGY = 1010;
	public static final int REQUEST_CODE_SELECT_LOCAL_FACTOR = 1011;

	public static final int REQUEST_CODE_VERIFY_LOCAL_FACTOR = 1012;

	public static final int REQUEST_CODE_VIEW_LOG = 1015;
	public static final int REQUEST_CODE_DELETE_SP = 1016;
	public static final int REQUEST_CODE_PEIG_RECOVERY = 1017;

	public static final int REQUEST_CODE_ADD_COMFORT_FACTOR = 1022;
	public static final int REQUEST_CODE_REMOVE_COMFORT_FACTOR = 1023;

	public static final int REQUEST_CODE_FINISH = 1024;

	public static final int REQUEST_CODE_OTP = 1025;

	/** start activity for verify dialog message */
	public static final int REQUEST_CODE_VERIFY_DIALOG_MESSAGE = 1020;

	public static final int REQUEST_CODE_START_AUTH_FROM_QRCODE = 1021;

	/** request Bluetooth enabled. */
	public static final int REQUEST_ENABLE_BT = 1001;

	/** request sending a message. */
	public final static int REQUEST_SEND_MESSAGE = 1026;

	/** request file browser / sd-card selecting */
	public static final int REQUEST_FILECHOOSER = 1027;


	public static final int RESPONSE_RECEIVE = 1099;

	/**
	 * Sender and receiver must use the same key text, so changing any of these values breaks
	 * intents built with the old text.
	 */
	public static final String EXTRA_ACTION_SET_COLOR = "extra_action_set_color";
	public static final String EXTRA_ACTION_SET_SECURITY_LEVEL = "extra_action_set_security_level";

	public static final String EXTRA_ACTION_SET_LANGUAGE = "extra_action_set_language";
	public static final String EXTRA_ACTION_SET_NAME = "extra_action_set_name";
	public static final String EXTRA_ACTION_SET_SIGN_IN = "extra_action_set_sign_in";

	public static final String EXTRA_ACTION_GET_COLOR = "extra_action_get_color";
	public static final String EXTRA_ACTION_GET_SECURITY_LEVEL = "extra_action_get_security_level";

	public static final String EXTRA_ACTION_GET_LANGUAGE = "extra_action_get_language";
	public static final String EXTRA_ACTION_GET_NAME = "extra_action_get_name";
	public static final String EXTRA_ACTION_GET_SIGN_IN = "extra_action_get_sign_in";

	public static final String EXTRA_ACTION_RESPONSE = "action_response";

	public static final String EXTRA_ACTION = "action";

	public static final String EXTRA_MESSAGE = "message";

	public static final String EXTRA_THROWABLE = "throwable";

	public static final String EXTRA_DIALOG_TITLE = "dialog_title";

	public static final String EXTRA_DIALOG_MESSAGE = "dialog_message";

	public static final String EXTRA_DIALOG_DEFAULT_INPUT = "dialog_default";

	/**
	 * Receivers match on this exact text, so it has to stay as written.
	 */
	public static final String EXTRA_DIALOG_ID = "dailog_id";

	public static final String EXTRA_API_REQUEST = "api_request";
	public static final String EXTRA_API_RESPONSE = "api_response";

	public static final String EXTRA_MESSAGE_ID = "message_id";

	public static final String EXTRA_MESSENGER = "messenger";

	public static final String EXTRA_BT_DEVICE_NAME = "bluetooth_device_name";
	public static final String EXTRA_BT_DEVICE_ADDRESS = "bluetooth_device_address";

	public static final String EXTRA_NFC_DEVICE_NAME = "nfc_device_name";
	public static final String EXTRA_NFC_DEVICE_ADDRESS = "nfc_device_address";

	public static final String EXTRA_TECHNOLOGY_LIST = "technology_list";

	public static final String EXTRA_LF_TECHNOLOGY = "local_factor_technology";
	public static final String EXTRA_LF_LIST = "local_factor_list";
	public static final String EXTRA_LF_ALLOW_CREATE = "local_factor_allow_create";

	public static final String EXTRA_PHONE_NUMBER = "phone_number";

	public static final String EXTRA_KEYBOARD_NAME = "keyboard_name";
	public static final String EXTRA_KEYBOARD_VALUE = "keyboard_value";

	public static final String EXTRA_TIME_LOCK = "time_lock";

	public static final String EXTRA_PICMODEL_ID = "picmodel_id";

	public static final String EXTRA_PROVIDER_ID = "extra_provider_id";

	public static final String EXTRA_PACKAGE = "package";
	public static final String EXTRA_CLAZZ = "clazz";

	public static final String EXTRA_TIMESTAMP = "timestamp";

	/**
	 * Base from which the push action and both permission names are built.
	 */
	public static final String APP_PREFIX_PACKAGENAME = "io.soltenix.app";

	public static final String ACTION_PUSH = APP_PREFIX_PACKAGENAME + ".action.push";

	public static final String PERMISSION_API = APP_PREFIX_PACKAGENAME + ".api";
	public static final String PERMISSION_LIB = APP_PREFIX_PACKAGENAME + ".lib.permission.SECURE";

	public static final String EXTRA_PERMISSION_RESPONSE = "permission_response";

	/** start an activity */
	public static void start(final Context start_from, final Class<?> act_class) {
		// No flags are set, so start_from should be an Activity; starting from another context
		// type needs FLAG_ACTIVITY_NEW_TASK.
		Intent start_intent = getStandAloneStartIntent(start_from, act_class);
		start_from.startActivity(start_intent);
	}

	/**
	 * get the plain start-Intent for the activity class
	 */
	public static Intent getStandAloneStartIntent(final Context start_from,
			final Class<?> act_class) {
		return new Intent(start_from, act_class);
	}

	public static Intent getClearTopActivity(final Context start_from,
			final Class<?> act_class) {
		// Sets NEW_TASK with CLEAR_TASK, not CLEAR_TOP: the existing task is finished and the
		// activity becomes the root of a new task, with no transition animation. The intent is
		// only returned, and the caller starts it.
		Intent start_intent = new Intent(start_from, act_class);
		start_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		return start_intent;
	}

	@SuppressLint("InlinedApi")
	public static void startBrowser(final Context context, String url) {
		if (url == null)
			return;
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a non-Activity context start the browser.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Passes this app's package name as the browser application id, so the stock browser can
		// reuse one window for links opened from this app.
		intent.putExtra("com.android.browser.application_id",
				context.getPackageName());
		// Throws ActivityNotFoundException if no installed app handles the URL; nothing here
		// catches it.
		context.startActivity(intent);
	}

	public static String sendSMS(Application app, String phoneNumber,
			String message) {
		// Hands the work to InvokeIntentsUtils and returns its string unchanged.
		return InvokeIntentsUtils.invokeSendMessageActivity(app, phoneNumber,
				message);
	}

}
