package com.dralenia.peig.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.ui.peig.activity.InvokeActivity;
import com.dralenia.peig.ui.peig.activity.LogViewActivity;
import com.dralenia.peig.ui.service.ApiRequest;
import com.dralenia.peig.ui.service.ApiResponse;

import io.soltenix.app.R;
import io.soltenix.app.phone.Phone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Other apps calling the app: the settings service and the log view. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class OtherAppsTest {

    private final List<Bundle> answers = new ArrayList<>();

    /** Calls InvokeIntentService as another app does; returns the data of its answer, or null. */
    private Object call(String permission, String action, Serializable value) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvokeIntentService.class);
        intent.putExtra("permission_response", permission);
        intent.putExtra("action", action);
        ApiRequest request = new ApiRequest();
        request.setData(value);
        intent.putExtra("api_request", request);
        intent.putExtra("messenger", new Messenger(new Handler(Looper.getMainLooper(), (Message m) -> answers.add(m.getData()))));
        answers.clear();
        InvokeIntentService service = Robolectric.buildService(InvokeIntentService.class, intent).create().get();
        service.onHandleIntent(intent);
        for (int i = 0; i < 50 && answers.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (answers.isEmpty()) {
            return null;
        }
        answers.get(0).setClassLoader(ApiResponse.class.getClassLoader());
        return ((ApiResponse) answers.get(0).getParcelable("api_response")).getData();
    }

    @Test
    public void callerWithThePermissionSetsAndReadsTheSettingsAndOthersAreRefused() throws Exception {
        Phone.boot();
        String secure = "io.soltenix.app.lib.permission.SECURE";
        assertEquals(Boolean.TRUE, call(secure, "extra_action_set_name", "Work phone"));
        assertEquals("Work phone", call(secure, "extra_action_get_name", null));
        assertEquals(Boolean.TRUE, call(secure, "extra_action_set_security_level", 2));
        assertEquals(2, call(secure, "extra_action_get_security_level", null));
        assertEquals(Boolean.FALSE, call(secure, "extra_action_unknown", null));

        assertNull(call("other.permission", "extra_action_set_name", "Stolen"));
        assertEquals("Work phone", PeigApplication.getPrefs().getAppName());
    }

    @Test
    public void logViewShowsTheReportAndAnswersItsCallerOnBack() throws Exception {
        Phone.boot();
        Intent call = new Intent(RuntimeEnvironment.getApplication(), InvokeActivity.class);
        call.putExtra("action", 1015);
        call.putExtra("clazz", "com.example.Caller");
        call.putExtra("message", "it failed");
        call.putExtra("throwable", new IllegalStateException("broken state"));
        call.putExtra("message_id", 7);
        InvokeActivity invoke = Robolectric.buildActivity(InvokeActivity.class, call).setup().get();
        Intent started = null;
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(invoke).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(LogViewActivity.class.getName(), started.getComponent().getClassName());

        LogViewActivity log = Robolectric.buildActivity(LogViewActivity.class, started).setup().get();
        assertEquals("com.example.Caller", ((TextView) log.findViewById(R.id.log_clazz)).getText().toString());
        assertEquals("it failed", ((TextView) log.findViewById(R.id.log_message)).getText().toString());
        String trace = ((TextView) log.findViewById(R.id.log_throwable)).getText().toString();
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: broken state"));

        log.onBackPressed();
        ApiResponse answer = ((PeigApplication) RuntimeEnvironment.getApplication()).getMessengerHandler().waitForResponse(7);
        assertEquals(Boolean.TRUE, answer.getData());
        assertTrue(log.isFinishing());
    }
}
