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

    /** Taps the directive (or a link of the screen) on the current screen and waits for the next one and its page. */
    private void tap(String directive) throws Exception {
        screen();
        Phone.tap(activity.getControl(), directive.startsWith("https:") ? directive : "http://peigdirective?" + directive);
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
        String home = join();
        assertTrue(home, home.contains("id='peig-main'"));
        assertTrue(home.contains("https://load?127.0.0.1:" + aim.getAddress().replaceFirst(".*:", "") + "/page/shop"));
        assertTrue(home.contains("/page/mail"));
        // each service's icon, which its set hands the app
        assertTrue(home, !home.contains("base64,'"));
    }

    @Test
    public void serviceOfTheWorkspaceGetsItsLoginScript() throws Exception {
        join();
        // the service's icon opens its page, and the app fills its login form once the user agrees
        tap("https://load/?" + aim.getAddress().substring("https://".length()) + "/page/shop");
        assertTrue(screen().contains("shop"));
        tap("button=1");
        String script = shadowOf(activity.getContent()).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("f.login.value='member-") && script.contains("f.submit()"));
    }

    @Test
    public void workspaceIsTheHomeServerThatShowsTheDevicesAndBackupPages() throws Exception {
        join();
        tap("command=SETTINGS");
        tap("command=MYPEIG");
        assertEquals(aim.getAddress() + "/acme/mypeig/peigsPage", content());
        assertTrue(Phone.content(activity), Phone.content(activity).contains("<li>unnamed</li>"));
        tap("command=BACKUP");
        assertEquals(aim.getAddress() + "/acme/mypeig/backupPage", content());
    }

    /** Joins the workspace acme as job 1 does, from the welcome screen to the home screen; returns it. */
    private String join() throws Exception {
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

        // back past the tab's pages, the workspace (WORKSPACE) sends the app to its proofing page,
        // which approves the user
        tap("command=BROWSER_BACK");
        assertEquals(join, content());
        tap("command=BROWSER_BACK");
        assertEquals(aim.getAddress() + "/acme/proof", content());
        Phone.link(activity, "#sign-in");
        enterCode();
        // with PROOFING the home screen follows, listing the workspace's services
        for (int back = 0; back < 5 && !screen().contains("id='peig-main'"); back++) {
            tap("command=BROWSER_BACK");
        }
        return screen();
    }

    /** The home screen by the app's developer switch (no workspace), and page name opened from the address box. */
    private String open(String name) throws Exception {
        tap("command=PROOF_DEV");
        tap("command=MAIN");
        String page = aim.getAddress() + "/page/" + name;
        tap("search=" + page.substring("https://".length()));
        return page;
    }

    @Test
    public void addressBoxOpensPagesAndBackForwardAndReloadMoveThroughThem() throws Exception {
        String one = open("one");
        assertEquals(one, content());
        Phone.link(activity, "#next");
        assertEquals(one + "-next", content());
        tap("command=BROWSER_BACK");
        assertEquals(one, content());
        tap("command=BROWSER_FORWARD");
        assertEquals(one + "-next", content());
        tap("command=BROWSER_RELOAD");
        assertEquals(1, shadowOf(activity.getContent()).getReloadInvocations());
        // an empty search leaves the page as it is
        tap("search=");
        assertEquals(one + "-next", content());
        assertTrue(screen().contains("id='peig-browser'"));
        // the page script's suggestions list the pages visited
        assertTrue(Phone.fetch(activity.getControl(), "peig-search?q=one").contains(one + "-next"));
    }

    @Test
    public void tabsAreAddedActivatedClosedAndRestoredAfterTheBackground() throws Exception {
        String one = open("one");
        tap("command=ADD_BROWSER_TAB");
        String two = aim.getAddress() + "/page/two";
        tap("search=" + two.substring("https://".length()));
        assertEquals(two, content());
        tap("command=ACTIVATE_BROWSER_TAB&VALUE=" + tab("/page/one"));
        assertEquals(one, content());

        // the tabs' pages are kept while the app is away, and come back with it
        Phone.away(activity, true);
        Phone.away(activity, false);
        tap("command=CLOSE_BROWSER_TAB&VALUE=" + tab("/page/two"));
        assertEquals(-1, screen().indexOf("/page/two"));
    }

    /** The index of the tab that shows page, from the tab list (TABS_MOBILE). */
    private String tab(String page) throws Exception {
        tap("command=TABS_MOBILE");
        String list = screen();
        assertTrue(list, list.contains(page));
        int at = list.lastIndexOf("_BROWSER_TAB&VALUE=", list.indexOf(page));
        return list.substring(at).replaceFirst("_BROWSER_TAB&VALUE=(\\d+)(?s).*", "$1");
    }

    @Test
    public void bookmarkAndHistoryAreKeptAcrossARestart() throws Exception {
        String one = open("one");
        tap("command=BROWSER_BOOKMARK");
        activity = Phone.restart();
        Phone.settle();
        tap("command=PROOF_DEV");
        tap("command=MAIN");
        assertTrue(screen().contains("https://load?" + one));
        assertTrue(Phone.fetch(activity.getControl(), "peig-search?q=one").contains(one));
        String id = screen().replaceFirst("(?s).*REMOVE_STAR&VALUE=([^\"&']*).*", "$1");
        tap("command=REMOVE_STAR&VALUE=" + id);
        assertTrue(!screen().contains("REMOVE_STAR"));
    }

    @Test
    public void downloadIsListedFinishedAndRemoved() throws Exception {
        open("one");
        Phone.download(activity, aim.getAddress() + "/file/one.txt");
        // the app asks for the storage first, and the page's link is tapped again
        Phone.answer(activity, true);
        Phone.download(activity, aim.getAddress() + "/file/one.txt");
        tap("command=DOWNLOADS");
        String list = Phone.fetch(activity.getControl(), "peig-download");
        assertTrue(list, list.contains("Download History") && list.contains("one.txt"));
        assertTrue(list, !list.contains("0%"));
        Phone.tap(activity.getControl(), Phone.press(activity.getControl(), "remove"));
        Phone.settle();
        assertTrue(!Phone.fetch(activity.getControl(), "peig-download").contains("one.txt"));
    }

    @Test
    public void pageGetsAChosenFileAndTheCameraOnceAllowed() throws Exception {
        open("one");
        java.io.File file = new java.io.File("target/upload.txt");
        java.nio.file.Files.write(file.toPath(), "upload".getBytes());
        assertEquals("[" + android.net.Uri.fromFile(file) + "]", Phone.upload(activity, file)[0]);

        String[] camera = Phone.media(activity, new String[] {android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        Phone.answer(activity, false);
        assertEquals("denied", camera[0]);
        camera = Phone.media(activity, new String[] {android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        Phone.answer(activity, true);
        assertEquals("granted [" + android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]", camera[0]);
        // the camera, allowed before, stays granted beside the microphone
        camera = Phone.media(activity, new String[] {android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        Phone.answer(activity, true);
        assertEquals("granted [" + android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE + ", "
                + android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE + "]", camera[0]);
    }
}
