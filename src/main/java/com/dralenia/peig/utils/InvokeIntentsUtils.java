package com.dralenia.peig.utils;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.dralenia.common.log.Log;
import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.ui.peig.activity.InvokeActivity;
import com.dralenia.peig.ui.service.ApiResponse;
import com.dralenia.peig.ui.service.ApiResponseAsyncTask;
import com.dralenia.peig_core.enums.PeigReturnCode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Place for invoking different application Activities
 *
 */
public final class InvokeIntentsUtils {
    private static final String LOG_TAG = "InvokeIntentsUtils";

    /**
     * Holds a reference to every task started through executeTask or executeVoidTask; addTask only
     * ever adds entries.
     */
    private static List<AsyncTask> TASK_POOL = new ArrayList<AsyncTask>();

    /**
     * Ids start at 0 and go up by one per call, so each intent carries its own message_id for
     * matching the reply.
     */
    private static final AtomicInteger sMessageIdGenerator = new AtomicInteger();

    private InvokeIntentsUtils() {
    }

    /**
     * Starts the activity, then calls waitForResponse with the same message id. Any exception is
     * logged and swallowed, so the caller gets no failure signal.
     */
    public static void invokeActivity(Application app, Class _class) {
        Log.d(LOG_TAG, ".invokeActivity, _class: " + _class);

        // The id is taken before the intent is built so that the extra and the later
        // waitForResponse call use the same value.
        final int messageId = sMessageIdGenerator.getAndIncrement();

        PeigApplication application = (PeigApplication) app;

        try {
            Intent intent = new Intent(application, _class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from an Application
            // context, not from an Activity.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
                    Intent.FLAG_ACTIVITY_NO_ANIMATION);

            intent.putExtra("io.soltenix.app", _class.getClass().getName());

            intent.putExtra("message_id", messageId);
            intent.putExtra("messenger", application.getMessengerHandler().getMessenger());
            try {
                application.startActivity(intent);
            } catch (Exception ex) {
                // retry with the NEW_TASK flag added
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                application.startActivity(intent);
            }

            // Uses the id put in the intent, so the reply is matched to this request.
            application.getMessengerHandler().waitForResponse(messageId);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Exception during starting activity.", ex);
        }
    }

    /**
     * Returns the reply data as a String. Any failure, including a reply whose data is not a
     * String, yields the AIM_RC_SPE value instead.
     */
    public static String invokeSendMessageActivity(Application app, String phoneNumber, String message) {
        final int messageId = sMessageIdGenerator.getAndIncrement();

        final PeigApplication application = (PeigApplication) app;

        Log.d(LOG_TAG, ".invokeSendMessageActivity, messageId=" + messageId);

        new ApiResponse();
        try {
            Intent intent = new Intent(application, InvokeActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
                    Intent.FLAG_ACTIVITY_NO_ANIMATION);

            intent.putExtra("io.soltenix.app", InvokeActivity.class.getClass().getName());

            intent.putExtra("action", Intents.REQUEST_SEND_MESSAGE);
            intent.putExtra("message_id", messageId);
            intent.putExtra("messenger", application.getMessengerHandler().getMessenger());
            intent.putExtra("message", message);
            intent.putExtra("phone_number", phoneNumber);

            try {
                application.startActivity(intent);
            } catch (Exception ex) {
                // retry with the NEW_TASK flag added
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                application.startActivity(intent);
            }

            return (String) application.getMessengerHandler().waitForResponse(messageId).getData();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Exception during starting activity.", ex);
            return PeigReturnCode.AIM_RC_SPE.getValue();
        }
    }

    /**
     * Only builds the intent and does not start it; it still uses up a message id. No category or
     * flags are set, so the caller adds what the start context needs.
     */
    public static Intent getIntent(Application app, Class _class) {
        Log.d(LOG_TAG, ".getIntent, _class: " + _class);

        final int messageId = sMessageIdGenerator.getAndIncrement();

        PeigApplication application = (PeigApplication) app;

        Intent intent = new Intent(application, _class);
        intent.putExtra("io.soltenix.app", _class.getClass().getName());

        intent.putExtra("message_id", messageId);
        intent.putExtra("messenger", application.getMessengerHandler().getMessenger());

        return intent;
    }

    // ------------------------------------------------------------------------------
    // Executing Tasks
    // ------------------------------------------------------------------------------

	public static void executeTask(AsyncTask<String, Integer, String> task) {
		addTask(task);

		// From API 11, plain execute() runs tasks one after another; the thread pool executor lets
		// them run in parallel.
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else {
			task.execute(new String[0]);
		}
	}

	public static void executeVoidTask(AsyncTask<Void, Void, Void> task) {
		addTask(task);

		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[0]);
		}
	}

    /**
     * Every task is logged and kept in TASK_POOL before it is started.
     */
    private static void addTask(AsyncTask task) {
        Log.v("InvokeIntentsUtils", "Execute task " + task);
        TASK_POOL.add(task);
        boolean isApiResponseTask = task instanceof ApiResponseAsyncTask;
    }
}
