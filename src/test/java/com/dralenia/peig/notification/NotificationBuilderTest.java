package com.dralenia.peig.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotificationBuilderTest {

    @Test
    public void aPushMessageIsShownOnTheMessageChannel() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle args = new Bundle();
        args.putString("dialog_title", "Message");
        args.putString("dialog_message", "Sign-in request from the portal");

        NotificationBuilder.sendMessageNotification(context, args);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("peig_messages", shown.getChannelId());
        assertEquals("Message", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sign-in request from the portal", shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
