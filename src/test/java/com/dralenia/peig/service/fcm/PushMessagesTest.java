package com.dralenia.peig.service.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.ui.peig.activity.HtmlActivity;
import com.dralenia.peig_core.AimServer;
import com.google.firebase.messaging.RemoteMessage;

import io.soltenix.app.phone.Phone;

import java.net.URLDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Push messages as Firebase hands them to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PushMessagesTest {

    @Test
    public void aSignInLinkStartsTheSignInANotificationIsShownAndATokenIsKept() throws Exception {
        Phone.boot();
        Context context = RuntimeEnvironment.getApplication();
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        AimServer aim = new AimServer(0, "target/aim/aim.jks", "changeit");
        try {
            String link = Phone.get(aim.getAddress() + "/service?name=shop");
            service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("url-payload", link).build());
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(HtmlActivity.class.getName(), started.getComponent().getClassName());
            HtmlActivity activity = Robolectric.buildActivity(HtmlActivity.class, started).setup().get();
            Phone.settle();
            // the sign-in has run up to the personal code that the first sign-in sets
            assertEquals("aok", aim.step(URLDecoder.decode(link.replaceFirst(".*authId=([^&]*).*", "$1"), "UTF-8")));
            assertTrue(Phone.page(activity.getControl()).contains("Create your personal code"));
        } finally {
            aim.stop();
        }

        Bundle notification = new Bundle();
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.body", "Sign-in request from the portal");
        service.onMessageReceived(new RemoteMessage(notification));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Sign-in request from the portal", shown.extras.getString(Notification.EXTRA_TEXT));

        service.onNewToken("token-1");
        assertEquals("token-1", PeigApplication.getPrefs().getPushToken());
    }
}
