/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. A data message carrying a
 * url-payload key opens HtmlActivity on that URL in a fresh task, and handling ends there. Any
 * other message that has a notification part becomes a local notification through
 * NotificationBuilder. New tokens are stored in the application's preferences through
 * PeigApplication.
 */
package com.dralenia.peig.service.fcm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.notification.NotificationBuilder;
import com.dralenia.peig.ui.peig.activity.HtmlActivity;
import com.google.firebase.messaging.RemoteMessage;

import io.soltenix.app.R;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

    public FirebaseMessagingService() {
        Log.d(TAG, "Create service.");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // The url-payload branch returns early, so a message with both a URL and a
            // notification part never produces a notification.
            if (remoteMessage.getData().containsKey("url-payload")) {
                startPayloadUrl(remoteMessage.getData().get("url-payload"));
                return;
            } else {
                scheduleJob();
            }
        }

        // Reached for notification-only messages and for data messages without url-payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * The token goes to the application preferences as the push token, so other code can read the
     * latest value from there.
     */
    private void sendRegistrationToServer(String token) {
        PeigApplication.getPrefs().setPushToken(token);
    }

    private void sendNotification(String messageBody) {
        Log.d(TAG, "Send Notification, message = " + messageBody);

        getString(R.string.default_notification_channel_id);
        // The keys dialog_title and dialog_message carry the fixed fcm_message title and the
        // received body to NotificationBuilder.
        Bundle args = new Bundle();
        args.putString("dialog_title", getString(R.string.fcm_message));
        args.putString("dialog_message", messageBody);
        NotificationBuilder.sendMessageNotification(getApplicationContext(), args);
    }

    private void startPayloadUrl(String paloadUrl) {
        PeigApplication app = (PeigApplication) getApplication();
        // While the application reports an unfinished operation, the URL is dropped rather than
        // queued, so it does not interrupt that operation.
        if (app.isUnfinishedOperation()) {
            Log.d(TAG, "Is Unfinished operation. Return.");
            return;
        }
        Uri data = Uri.parse(paloadUrl);
        Intent intent = new Intent(getApplicationContext(), HtmlActivity.class);
        intent.setData(data);
        intent.setAction("io.soltenix.app.action.push");
        // NEW_TASK is needed because the start comes from a service context rather than an
        // activity; CLEAR_TASK removes the activities already in that task, so HtmlActivity
        // becomes its only entry.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getApplicationContext().startActivity(intent);
    }
}
