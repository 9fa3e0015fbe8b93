package com.dralenia.peig.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import io.soltenix.app.R;

/**
 * Shows messages as notifications on the app's message channel.
 */
public final class NotificationBuilder {

	/** The keys of Intents.EXTRA_DIALOG_TITLE and EXTRA_DIALOG_MESSAGE. */
	private static final String TITLE = "dialog_title";
	private static final String MESSAGE = "dialog_message";

	private NotificationBuilder() {
	}

	/**
	 * Posts a notification with the title and text given under "dialog_title" and
	 * "dialog_message"; a tap on it opens the app. Each message gets its own notification.
	 */
	public static void sendMessageNotification(Context context, Bundle args) {
		String title = args.getString(TITLE);
		String message = args.getString(MESSAGE);
		String channelId = context.getString(R.string.default_notification_channel_id);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(channelId,
					context.getString(R.string.fcm_message), NotificationManager.IMPORTANCE_DEFAULT));
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true);

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		}

		manager.notify((int) System.currentTimeMillis(), builder.build());
	}
}
