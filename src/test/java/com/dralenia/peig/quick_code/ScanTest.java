package com.dralenia.peig.quick_code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.dralenia.peig.quick_code.camera.AmbientLightManager;
import com.dralenia.peig.ui.peig.activity.HtmlActivity;
import com.dralenia.peig_core.AimServer;

import io.soltenix.app.phone.Phone;

import java.net.URLDecoder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowSensor;

/** Scanning a QR code with the phone's camera (SCAN). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ScanTest {

    private static HtmlActivity scanning() throws Exception {
        HtmlActivity activity = Phone.start(null);
        Phone.settle();
        Phone.page(activity.getControl());
        Phone.tap(activity.getControl(), "http://peigdirective?command=SCAN");
        Phone.settle();
        return activity;
    }

    @Test
    public void scannedSignInLinkStartsTheSignInWithQrInput() throws Exception {
        Phone.boot();
        AimServer aim = new AimServer(0, "target/aim/aim.jks", "changeit");
        try {
            HtmlActivity activity = scanning();
            Phone.answer(activity, true);
            String link = Phone.get(aim.getAddress() + "/service?name=shop");
            Phone.scan(activity, link);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link + "&qr=1", started.getDataString());

            HtmlActivity signIn = Robolectric.buildActivity(HtmlActivity.class, started).setup().get();
            Phone.settle();
            assertEquals("aok", aim.step(URLDecoder.decode(link.replaceFirst(".*authId=([^&]*).*", "$1"), "UTF-8")));
            assertTrue(Phone.page(signIn.getControl()).contains("Create your personal code"));
        } finally {
            aim.stop();
        }
    }

    @Test
    public void scanLetsGoOfTheLightSensorWhenTheScreenIsLeftAndTakesItAgainOnTheNextScan() throws Exception {
        Phone.boot();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        HtmlActivity activity = scanning();
        Phone.answer(activity, true);
        assertEquals(1, torchListeners(sensors));

        Phone.away(activity, true);
        assertEquals(0, torchListeners(sensors));

        Phone.away(activity, false);
        Phone.tap(activity.getControl(), "http://peigdirective?command=SCAN");
        Phone.settle();
        assertEquals(1, torchListeners(sensors));
    }

    private static long torchListeners(SensorManager sensors) {
        return shadowOf(sensors).getListeners().stream().filter(l -> l instanceof AmbientLightManager).count();
    }

    @Test
    public void deniedCameraShowsTheSettingsAndACodeThatIsNoSignInLinkStartsNothing() throws Exception {
        Phone.boot();
        HtmlActivity activity = scanning();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
        Phone.answer(activity, false);
        assertTrue(Phone.page(activity.getControl()).contains("peig-settings"));

        activity = scanning();
        Phone.answer(activity, true);
        Phone.scan(activity, "just some text");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
