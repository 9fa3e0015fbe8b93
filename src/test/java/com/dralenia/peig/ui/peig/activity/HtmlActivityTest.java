package com.dralenia.peig.ui.peig.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.webkit.WebView;

import com.dralenia.env.BrowserControlSet;
import com.dralenia.env.ControlType;
import com.dralenia.env.PeigCoreStore;
import com.dralenia.env.ServerCommand;
import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.service.InvokeIntentService;
import com.dralenia.peig.ui.service.ApiRequest;
import com.dralenia.util.serial.Serializer;

import io.soltenix.app.R;
import io.soltenix.app.phone.Phone;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The app as a person uses it: started from the launcher, driven through its control page. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class HtmlActivityTest {

    @Before
    public void boot() {
        Phone.boot();
    }

    private static WebView control(HtmlActivity activity) {
        return activity.findViewById(R.id.webview_control);
    }

    @Test
    public void firstRunShowsWelcomeAndHomeFollowsOnceProofed() throws Exception {
        WebView control = control(Phone.start(null));
        String page = Phone.page(control);
        assertTrue(page, page.contains("<h1>Hello</h1>"));
        assertFalse(page.contains("class='app-container'"));

        // what the engine keeps when a workspace's proofing has been done with its server
        ServerCommand proofing = new ServerCommand();
        proofing.setType(ControlType.PROOFING);
        BrowserControlSet set = new BrowserControlSet(Serializer.serialize(proofing), "proofing", "https://localhost/");
        set.setBcSpid("spid".toCharArray());
        PeigCoreStore store = PeigApplication.getInstance().getPeigStore();
        store.getBrowserControl().add(set);
        store.syncStore();

        page = Phone.page(control(Phone.restart()));
        assertTrue(page, page.contains("class='app-container'"));
        assertFalse(page.contains("<h1>Hello</h1>"));
    }

    @Test
    public void settingsChangeNameColourAndLanguageAndSurviveRestart() throws Exception {
        WebView control = control(Phone.start(null));
        assertTrue(Phone.page(control).contains(">Continue<"));

        Phone.tap(control, "http://peigdirective?command=SETTINGS");
        Phone.page(control);
        Phone.tap(control, "http://peigdirective?textresult=Jana%2527s%2520phone");
        Phone.tap(control, "http://peigdirective?command=SET_LANGUAGE&VALUE=cz");

        // another app sets the colour through the app's service
        ApiRequest colour = new ApiRequest();
        colour.setData(2);
        Intent intent = new Intent().putExtra("permission_response", "io.soltenix.app.lib.permission.SECURE")
                .putExtra("action", "extra_action_set_color").putExtra("api_request", colour)
                .putExtra("messenger", new Messenger(new Handler(Looper.getMainLooper())));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildIntentService(InvokeIntentService.class, intent).create().handleIntent();

        String page = Phone.page(control(Phone.restart()));
        assertTrue(page, page.contains(">Pokračovat<"));
        assertEquals("Jana's phone", PeigApplication.getPrefs().getAppName());
        assertEquals(2, PeigApplication.getPrefs().getAppColor());
    }

    @Test
    public void controlPageLinksOnlyFilesTheAppServes() throws Exception {
        File dir = Files.createTempDirectory("screen").toFile();
        String page = new String(Files.readAllBytes(Phone.show(control(Phone.start(null)), dir).toPath()), StandardCharsets.UTF_8);
        Matcher resource = Pattern.compile("<(?:link|script|img)[^>]*(?:href|src)=['\"]([^'\"]*)").matcher(page);
        int linked = 0;
        while (resource.find()) {
            assertFalse(resource.group(1), resource.group(1).contains(":"));
            linked++;
        }
        assertTrue(linked >= 2);
        for (File file : dir.listFiles()) {
            assertTrue(file.getName(), file.length() > 0);
        }
        assertTrue(new File(dir, "poppins_medium.ttf").exists() && new File(dir, "sprite.svg").exists());
    }
}
