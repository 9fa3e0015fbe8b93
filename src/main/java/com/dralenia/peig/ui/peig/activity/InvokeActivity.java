/*
 * Runs one request described by its launch intent's "action" extra and reports the outcome back
 * through the base activity's message channel. For a send-message action it first makes sure the
 * SMS and phone-state permissions are held, asking for them one at a time, and the permission
 * callbacks either re-enter startTask or answer with sendEmptyMessage on denial. Once permissions
 * allow, an InvokeTask runs in the background over the intent's extras; the log-view action
 * forwards those extras to LogViewActivity and finishes this activity. Answers are attached to the
 * launch intent as an ApiResponse, and only the first one is sent.
 */
package com.dralenia.peig.ui.peig.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.dralenia.common.log.Log;
import com.dralenia.peig.ui.common.BaseHelperActivity;
import com.dralenia.peig.ui.service.ApiResponse;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig.utils.Intents;

import java.util.concurrent.atomic.AtomicBoolean;

public class InvokeActivity extends BaseHelperActivity {

    private static final String LOG_TAG = InvokeActivity.class.getSimpleName();
    private static final String EXTRA_TASK_RUNNING = "extra_task_running";

    /**
     * Set when a task is launched and cleared only in makeToastAndFinish; it stops each later
     * onStart from launching a second task.
     */
    private boolean taskRunning = false;
    private InvokeTask task;
    /**
     * A no-argument Handler binds to the Looper of the thread that runs this static initializer,
     * so runnables posted from the background task run on that thread.
     */
    private final static Handler handler;
    static {
        handler = new Handler();
    }
    private Activity activity;
    /**
     * Makes sendResponse deliver only the first response of this activity instance.
     */
    private AtomicBoolean responseMessageSent = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, ".onCreate");
        super.onCreate(savedInstanceState);
        // Kept so the inner task and the posted Runnable can reach the activity.
        this.activity = this;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs again whenever the activity comes back to the foreground, for example after
        // a permission dialog closes, so startTask must be safe to call repeatedly.
        startTask();
    }

    private void startTask() {

        // A missing "action" extra reads as 0.
        int action = getIntent().getIntExtra("action", 0);

        // SMS permission is checked before phone state; each request returns at once and the
        // matching permission callback decides whether to call startTask again.
        if ((action == Intents.REQUEST_SEND_MESSAGE) && !checkPermissionSendSMS()) {

            requestPermissionSendSMS();
            return;
        } else if ((action == Intents.REQUEST_SEND_MESSAGE) && !checkPermissionPhoneState()) {

            requestPermissionPhoneState();
            return;
        }

        // Without extras no task is started and the activity stays open.
        if (!taskRunning && getIntent().getExtras() != null) {
            taskRunning = true;
            task = new InvokeTask();
            task.context = this;
            task.bundle = getIntent().getExtras();
            // From Honeycomb on, AsyncTask.execute uses a serial executor, so the thread pool lets
            // this task run alongside others.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                task.execute((Void[]) null);
            }
        }
    }

    /**
     * context and bundle must be set before execution; doInBackground reads bundle without a null
     * check.
     */
    class InvokeTask extends AsyncTask<Void, Void, Void> {

        Context context;
        Bundle bundle;
        boolean running = true;

        @Override
        protected Void doInBackground(Void... args) {

            if (bundle.containsKey("action")) {

                int action = bundle.getInt("action", 0);

                switch (action) {
                    case Intents.REQUEST_SEND_MESSAGE: {
                        String destinationAddress = bundle.getString("phone_number");
                        String text = bundle.getString("message");
                        break;
                    }
                    // The new activity gets a copy of this request's extras, so the log fields and
                    // messaging data reach LogViewActivity; this activity then finishes itself.
                    case Intents.REQUEST_CODE_VIEW_LOG: {
                        Intent intent = new Intent(activity, LogViewActivity.class);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                        finish();
                        break;
                    }
                    case Intents.REQUEST_CODE_VERIFY_DIALOG_MESSAGE: {
                        break;
                    }
                }
            }

            running = false;
            return null;
        }

    }

    @Override
    public void onPause() {
        // A receiver is unregistered only when one has been assigned.
        if (deliveredBC != null) {
            unregisterReceiver(deliveredBC);
        }
        if (sentBC != null) {
            unregisterReceiver(sentBC);
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is saved only once a task object exists.
        if (task != null) {
            outState.putBoolean(EXTRA_TASK_RUNNING, taskRunning);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(EXTRA_TASK_RUNNING)) {
            taskRunning = savedInstanceState.getBoolean(EXTRA_TASK_RUNNING);
            // The key is removed after reading so the saved bundle does not carry it further.
            savedInstanceState.remove(EXTRA_TASK_RUNNING);
        }
    }

    @Override
    protected void onRequestPermissionResultPhoneState(int code) {

        if (code == PackageManager.PERMISSION_DENIED) {
            // A denied permission ends the request with sendEmptyMessage instead of running the
            // task.
            sendEmptyMessage();
        } else {
            // startTask re-checks both permissions, so the grant path needs no extra checks here.
            startTask();
        }
    }

    @Override
    protected void onRequestPermissionResultSendSMS(int code) {

        if (code == PackageManager.PERMISSION_DENIED) {
            sendEmptyMessage();
        } else {
            // With SMS granted, phone state is still needed; requesting it leads on to
            // onRequestPermissionResultPhoneState.
            if (checkPermissionPhoneState()) {

                startTask();
            } else {

                requestPermissionPhoneState();
            }
        }
    }

    BroadcastReceiver deliveredBC = null;
    BroadcastReceiver sentBC = null;

    private void makeToastAndFinish(final int id) {
        // The toast and finish run through the static handler's thread even when this is called
        // from the background task.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                taskRunning = false;
                Toast.makeText(activity, id, Toast.LENGTH_LONG).show();
                finish();
            }
        };

        handler.post(r);
    }

    private void sendResponse(String data) {
        // A second call only logs a warning; the first response stays the one delivered.
        if (responseMessageSent.get()) {
            Log.w(LOG_TAG, "Repeated sending a message. Is wrong. Data " + data);
            return;
        }
        responseMessageSent.set(true);
        Log.d(LOG_TAG, "send response, data: " + data);
        ApiResponse response = new ApiResponse();
        response.setData(data);
        // The response travels on the launch intent, which is then handed to obtainAndSendMessage
        // with RESPONSE_RECEIVE.
        getIntent().putExtra("api_response", response);
        obtainAndSendMessage(getIntent(), Intents.RESPONSE_RECEIVE);
        finish();
    }


    private void sendSMS(Context context, String SENT, String DELIVERED) {
        // Ignores its arguments and answers with the return code's value through sendResponse.
        this.sendResponse(PeigReturnCode.AIM_RC_STN.getValue());
    }
}
