/*
 * Answers a request intent on a background thread by sending back an ApiResponse whose data is the
 * url, or Boolean false when url is null. The reply is a RESPONSE_RECEIVE Message sent to the
 * Messenger from the request's messenger extra and tagged with its message_id. A static list of
 * package.messageId.timestamp keys, shared by every task, stops a second reply to the same
 * request.
 */
package com.dralenia.peig.ui.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dralenia.common.log.Log;
import com.dralenia.peig.utils.Intents;

import java.util.ArrayList;
import java.util.List;

/**
 * API reponse async task
 *
 */
public final class ApiResponseAsyncTask extends AsyncTask<String, Integer, String> {

    private static final String LOG_TAG = "ApiResponseAsyncTask";
    /**
     * Shared by all instances and never cleared here; a key is added only after a successful send,
     * so a failed send can be tried again later.
     */
    private static List<String> sentMessages = new ArrayList<String>();
    private Intent intent;
    private Context context;
    private String url;

    public ApiResponseAsyncTask(Context context, Intent intent, String url) {
        Log.v(LOG_TAG, "New ApiResponseAsyncTask, Intent Extras=" + intent.getExtras());
        this.context = context;
        this.intent = intent;
        this.url = url;
    }

    @Override
    protected String doInBackground(String... params) {
        // create response
        Intent _intent = new Intent();
        ApiResponse _sendObj = new ApiResponse();
        // The receiver gets either the url string or false as its payload.
        _sendObj.setData(url == null ? new Boolean(false) : url);
        _intent.putExtra("api_response", _sendObj);

        int messageId = intent.getIntExtra("message_id", -1);
        String packageName = intent.getStringExtra("package");
        String timestamp = intent.getStringExtra("timestamp");
        // Example: package p, id 7, timestamp 123 give key p.7.123; missing extras appear as null
        // or -1 inside the key.
        String key = packageName + "." + messageId + "." + timestamp;

        Log.v(LOG_TAG, "Create response message " + messageId + "." + timestamp + " [" + packageName + "].");

        _intent.putExtra("message_id", messageId);

        // Checked before any IPC, so a duplicate request costs no send.
        if (sentMessages.contains(key)) {
            Log.v(LOG_TAG, "Repeatedly sending, cancel ... ");
            return null;
        }

        // reply via the Messenger passed in the intent
        Message msg = Message.obtain();
        msg.what = Intents.RESPONSE_RECEIVE;
        msg.setData(_intent.getExtras());
        // The reply goes back through the Messenger that the requester put in the intent.
        Messenger messenger = (Messenger) intent.getExtras().getParcelable("messenger");
        try {
            messenger.send(msg);
            sentMessages.add(key);
            Log.v(LOG_TAG, "Send message " + msg.what + "/" + messageId + " via Messenger success.");
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Send message " + msg.what + "/" + messageId + " via Messenger failed.", e);
        }

        return null;
    }
}
