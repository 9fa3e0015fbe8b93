package com.dralenia.peig.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dralenia.peig.ui.peig.activity.HtmlActivity;
import com.dralenia.peig_core.AimServer;

import io.soltenix.app.phone.Phone;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The built-in browser from the app's start, with the web and sign-in stand-ins on the loopback. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BrowserTest {

    private AimServer aim;
    private HtmlActivity activity;
    private String catalog;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        aim = new AimServer(0, "target/aim/aim.jks", "changeit");
        catalog = aim.getAddress() + "/dralenia-catalog/workspace/find?name=";
        Phone.catalog(catalog);
        activity = Phone.start(null);
        Phone.settle();
    }

    @After
    public void tearDown() {
        aim.stop();
    }

    /** Taps the directive on the current screen and waits for the next one and its page. */
    private void tap(String directive) throws Exception {
        screen();
        Phone.tap(activity.getControl(), "http://peigdirective?" + directive);
        Phone.settle();
        // the screen as the WebView draws it, and a page that the app loads meanwhile
        screen();
        Phone.play(activity);
    }

    private String screen() throws Exception {
        return Phone.page(activity.getControl());
    }

    private String content() {
        return shadowOf(activity.getContent()).getLastLoadedUrl();
    }

    /** Enters the personal code 1 2 3 4 on the picture board and Continue. */
    private void enterCode() throws Exception {
        screen();
        for (String pin : "1 2 3 4".split(" ")) {
            Phone.tap(activity.getControl(), "http://peigdirective?pin=" + pin);
        }
        tap("button=1");
    }

    @Test
    public void joinedWorkspaceApprovesTheUserAndTheHomeScreenListsItsServices() throws Exception {
        tap("button=1");
        assertTrue(screen().contains("checkWorkspace()"));
        // the page's script looks the name up at the catalog: an unknown one finds nothing
        assertEquals("[]", Phone.fetch(activity.getControl(), catalog + "zz"));
        String found = Phone.fetch(activity.getControl(), catalog + "ac");
        String join = found.replaceFirst(".*\"url\":\"([^\"]*)\".*", "$1");
        assertEquals(aim.getAddress() + "/acme/dralenia-join", join);

        // Proceed opens the join page, whose sign-in link signs in from the built-in browser
        tap("textresult=" + URLEncoder.encode(URLEncoder.encode(join, "UTF-8"), "UTF-8"));
        assertEquals(join, content());
        Phone.link(activity, "#sign-in");
        tap("button=0");
        enterCode();
        enterCode();
        assertTrue(content(), content().startsWith(aim.getAddress() + "/return?"));
        assertTrue(Phone.content(activity).contains("accepted: signed in at acme"));
        assertTrue(screen().contains("BROWSER_BACK"));

        // the workspace (WORKSPACE) sends the app to its proofing page, which approves the user
        tap("command=BROWSER_BACK");
        assertEquals(aim.getAddress() + "/acme/proof", content());
        Phone.link(activity, "#sign-in");
        enterCode();
        // with PROOFING the home screen follows, listing the workspace's services
        tap("command=BROWSER_BACK");
        String home = screen();
        assertTrue(home, home.contains("id='peig-main'"));
        assertTrue(home.contains("https://load?127.0.0.1:" + aim.getAddress().replaceFirst(".*:", "") + "/page/shop"));
        assertTrue(home.contains("/page/mail"));
    }
}
