/*
 * On each broadcast, sends a reply from a background task to the Messenger found in the intent's
 * messenger extra. The reply is a RESPONSE_RECEIVE Message whose data copies every incoming extra,
 * message_id among them, and adds this app's package name and an ApiResponse holding true.
 */
package com.dralenia.peig.ui.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dralenia.common.log.Log;
import com.dralenia.peig.utils.Intents;

public class SelfInvokeReceiver extends BroadcastReceiver {

    public static final String LOG_TAG = SelfInvokeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "receive broadcast: " + intent + ", extra: " + intent.getExtras());

        // Fields are set before execute, so doInBackground sees them; onReceive returns without
        // waiting for the reply.
        ReceiverAsyncTask task = new ReceiverAsyncTask();
        task.context = context;
        task.intent = intent;
        task.execute();
    }

    private class ReceiverAsyncTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private Intent intent;

        @Override
        protected String doInBackground(String... params) {
            Intent _intent = new Intent();
            String action = intent.getStringExtra("action_response");
            String permission = intent.getStringExtra("permission_response");

            // The action is set on the copy, but only its extras travel, as the Message's data.
            _intent.setAction(action);
            _intent.putExtras(intent.getExtras());
            _intent.putExtra("package", context.getPackageName());

            ApiResponse _sendObj = new ApiResponse();
            _sendObj.setData(new Boolean(true));
            _intent.putExtra("api_response", _sendObj);

            // reply via the Messenger passed in the intent
            Message msg = Message.obtain();
            msg.what = Intents.RESPONSE_RECEIVE;
            msg.setData(_intent.getExtras());
            Messenger messenger = (Messenger) intent.getExtras().getParcelable("messenger");
            // A RemoteException is dropped without logging.
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
            }

            return null;
        }
    }
}
