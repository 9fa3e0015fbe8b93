package com.dralenia.peig.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dralenia.peig.ui.peig.activity.HtmlActivity;
import com.dralenia.peig_core.AimServer;

import io.soltenix.app.phone.Phone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Signing in at a service from its link, against the sign-in server stand-in on the loopback. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SignInTest {

    private AimServer aim;
    /** Where the test's output goes while the stand-in's is read (printed). */
    private final PrintStream out = System.out;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        aim = new AimServer(0, "target/aim/aim.jks", "changeit");
    }

    @After
    public void tearDown() {
        aim.stop();
        System.setOut(out);
    }

    /** From now on, what the stand-in prints (each step of each service) goes here. */
    private ByteArrayOutputStream printed() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        return printed;
    }

    private static final String CODE = "1 2 3 4";

    /** The activity of the last sign-in. */
    private HtmlActivity activity;

    /** Opens the service's sign-in link as a browser does and returns the page the app opens. */
    private String signIn(String link) throws Exception {
        activity = Phone.start(link);
        Phone.settle();
        return shadowOf(activity.getContent()).getLastLoadedUrl();
    }

    /** The first sign-in: the personal code is made on the picture board and entered again. */
    private String signInWithNewCode(String link) throws Exception {
        activity = Phone.start(link);
        Phone.settle();
        tap("button=0");
        enter(CODE);
        return enter(CODE);
    }

    /** A later sign-in with the personal code entered on the picture board. */
    private String signIn(String link, String code) throws Exception {
        activity = Phone.start(link);
        Phone.settle();
        return enter(code);
    }

    /** Taps the code's pictures on the board that the WebView shows, and Continue; returns the page the app opens. */
    private String enter(String code) throws Exception {
        Phone.page(activity.getControl());
        for (String pin : code.split(" ")) {
            Phone.tap(activity.getControl(), "http://peigdirective?pin=" + pin);
        }
        tap("button=1");
        return shadowOf(activity.getContent()).getLastLoadedUrl();
    }

    private static String authId(String link) throws Exception {
        return URLDecoder.decode(link.replaceFirst(".*authId=([^&]*).*", "$1"), "UTF-8");
    }

    /** Taps the directive on the current screen and waits for the next one. */
    private void tap(String directive) throws Exception {
        Phone.tap(activity.getControl(), "http://peigdirective?" + directive);
        Phone.settle();
    }

    private String link() throws Exception {
        return link("");
    }

    /** A new link from the service's page; query asks the service for more (for example "&action=delete"). */
    private String link(String query) throws Exception {
        return Phone.get(aim.getAddress() + "/service?name=shop" + query);
    }

    @Test
    public void firstSignInCreatesAnIdentityAndPersonalCodeThatTheServiceAccepts() throws Exception {
        String page = signInWithNewCode(link());
        assertTrue(page, page.startsWith(aim.getAddress() + "/return?authId="));
        assertTrue(Phone.get(page).contains("accepted"));
        assertEquals(1, aim.identities("shop"));
    }

    @Test
    public void nextSignInLogsInWithThatIdentityAndRefusesAWrongCode() throws Exception {
        signInWithNewCode(link());
        String page = signIn(link(), CODE);
        assertTrue(Phone.get(page).contains("accepted"));
        assertEquals(1, aim.identities("shop"));
        // a key is good for its own sign-in only
        String other = page.replaceFirst("authKey=[^&]*", "authKey=AAAAAAAAAAAAAAAAAAAAAA%3D%3D");
        assertTrue(Phone.get(other).contains("refused"));

        String wrong = signIn(link(), "1 2 5 4");
        assertTrue(Phone.get(wrong).contains("refused: the personal code was not confirmed"));
    }

    @Test
    public void changedPersonalCodeIsTakenAtTheNextSignInAndTheOldOneRefused() throws Exception {
        signInWithNewCode(link());
        // a second service, whose identity the phone makes with the code that shop confirms
        signIn(Phone.get(aim.getAddress() + "/service?name=mail"), CODE);
        ByteArrayOutputStream printed = printed();
        assertTrue(changeCode(CODE).contains("The personal code was changed"));
        // each service confirms the old code, mail after shop
        assertTrue(printed.toString(), printed.toString().contains("mail: personal code confirmed"));
        assertFalse(printed.toString(), printed.toString().contains("refused"));

        assertTrue(Phone.get(signIn(link(), "5 6 7 8")).contains("accepted"));
        assertTrue(Phone.get(signIn(link(), CODE)).contains("refused: the personal code was not confirmed"));
    }

    @Test
    public void changeWithAWrongOldCodeIsRefused() throws Exception {
        signInWithNewCode(link());
        // the service's server does not confirm it; after a failure the code stays locked a while
        assertTrue(changeCode("4 3 2 1").contains("Wrong personal code"));
        tap("button=0");
        tap("command=CHANGE_PF");
        assertTrue(Phone.page(activity.getControl()).contains("The personal code is locked"));
    }

    /** Changes the personal code from the settings to 5 6 7 8; returns the screen that ends it. */
    private String changeCode(String old) throws Exception {
        tap("command=CHANGE_PF");
        enter(old);
        if (Phone.page(activity.getControl()).contains("Create personal code")) {
            enter("5 6 7 8");
            enter("5 6 7 8");
        }
        return Phone.page(activity.getControl());
    }

    @Test
    public void recoveredPersonalCodeRevokesTheIdentitiesAndTheNextSignInSetsANewOne() throws Exception {
        signInWithNewCode(link());
        tap("command=RECOVER_PF");
        tap("button=1");
        tap("button=1");
        assertEquals(0, aim.identities("shop"));

        assertTrue(Phone.get(signInWithNewCode(link())).contains("accepted"));
        assertEquals(1, aim.identities("shop"));
    }

    @Test
    public void serviceDeletesTheIdentityAndTheNextSignInCreatesANewOne() throws Exception {
        signInWithNewCode(link());
        activity = Phone.start(link("&action=delete"));
        Phone.settle();
        assertTrue(Phone.page(activity.getControl()).contains("Deletion of identity"));
        tap("button=1");
        assertEquals(0, aim.identities("shop"));

        assertTrue(Phone.get(signInWithNewCode(link())).contains("accepted"));
        assertEquals(1, aim.identities("shop"));
    }

    @Test
    public void serviceChangesTheIdentityAndTheNextSignInUsesTheChangedOne() throws Exception {
        signInWithNewCode(link());
        String change = link("&action=change");
        signIn(change);
        assertEquals("identity changed", aim.step(authId(change)));

        assertTrue(Phone.get(signIn(link(), CODE)).contains("accepted"));
        assertEquals(1, aim.identities("shop"));

        // a re-change is taken up only for an identity whose uid is no longer valid
        String rechange = link("&action=rechange");
        signIn(rechange);
        assertEquals("refused VI", aim.step(authId(rechange)));
    }

    @Test
    public void serviceRecreatesTheIdentityAndAPeigRecoveredOnAResetPhoneSignsInAnew() throws Exception {
        signInWithNewCode(link());
        String reinit = link("&action=reinit");
        signIn(reinit);
        // the phone warns that the service may be faked, and goes on
        tap("button=1");
        assertEquals("identity re-created", aim.step(authId(reinit)));
        // the service's only reference of the code went with the old identity: the code is made anew
        assertTrue(Phone.get(signInWithNewCode(link())).contains("accepted"));
        assertEquals(1, aim.identities("shop"));

        // the settings' recovery resets the PEIG; the service's old identity is unknown to it
        tap("command=RECOVER_PEIG");
        tap("button=1");
        tap("button=1");
        assertTrue(Phone.get(signInWithNewCode(link())).contains("accepted"));
        assertEquals(2, aim.identities("shop"));
    }

    @Test
    public void serverMessageWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        signInWithNewCode(link());
        aim.renewKey("shop");
        String link = link();
        assertNull(signIn(link));
        // the phone refuses xu2 (CRYPTO_ERR) and reports an error to the server
        assertEquals("error", aim.step(authId(link)));
    }

    @Test
    public void rootThatThePhoneShowsIsFoundOnReturnToTheForegroundAndReportedAtTheNextSignIn() throws Exception {
        // the checks ran when the app started: no su, so none found root
        signInWithNewCode(link());
        assertEquals("{PEIG_CHECKER_TYPE_ANDROID_ROOT_ACCESS_GIVEN=KO, PEIG_CHECKER_TYPE_ANDROID_ROOT_AVAILABLE=KO, "
                + "PEIG_CHECKER_TYPE_ANDROID_START_ROOT_SHELL=KO}", aim.checks("shop").toString());
        Phone.root(true);
        try {
            Phone.away(activity, true);
            Phone.away(activity, false);
            signIn(link(), CODE);
            assertEquals("{PEIG_CHECKER_TYPE_ANDROID_ROOT_ACCESS_GIVEN=OK, PEIG_CHECKER_TYPE_ANDROID_ROOT_AVAILABLE=OK, "
                    + "PEIG_CHECKER_TYPE_ANDROID_START_ROOT_SHELL=OK}", aim.checks("shop").toString());
        } finally {
            Phone.root(false);
        }
    }

    @Test
    public void bluetoothDeviceAddedAsComfortFactorSignsInInPlaceOfTheCodeUntilItIsRemoved() throws Exception {
        signInWithNewCode(link());
        signIn(Phone.get(aim.getAddress() + "/service?name=mail"), CODE);
        tap("command=ADD_CF");
        enter(CODE);
        // the selector listens for devices: none yet, then the one that connects
        assertFalse(Phone.page(activity.getControl()).contains("selection=0"));
        Phone.bluetooth("00:11:22:33:44:55");
        assertTrue(Phone.page(activity.getControl()).contains("selection=0"));
        tap("selection=0");

        // the device stands in for the code: the sign-in asks for nothing, and the other service confirms it too
        ByteArrayOutputStream printed = printed();
        String page = signIn(link());
        assertEquals("comfort factor confirmed", aim.step(authId(page)));
        assertTrue(Phone.get(page).contains("accepted"));
        assertTrue(printed.toString(), printed.toString().contains("mail: comfort factor confirmed"));

        tap("command=REMOVE_CF");
        tap("button=1");
        assertTrue(Phone.get(signIn(link(), CODE)).contains("accepted"));
    }

    @Test
    public void nfcTagAddedAsComfortFactorSignsInAndAnotherTagIsRefused() throws Exception {
        signInWithNewCode(link());
        Phone.nfc(activity, "on");
        tap("command=ADD_CF");
        enter(CODE);
        // the phone offers Bluetooth and NFC: NFC, and the tag held to it
        tap("button=1");
        Phone.nfc(activity, "04a1b2c3");
        // held a moment too long, the tag is read again after the answer
        Phone.nfc(activity, "04a1b2c3");

        assertTrue(Phone.get(signInWithTag(link(), "04a1b2c3")).contains("accepted"));
        assertTrue(Phone.get(signInWithTag(link(), "0badbadbad")).contains("refused"));
    }

    /** A sign-in that asks for the NFC tag, which the user holds to the phone; returns the page the app opens. */
    private String signInWithTag(String link, String tag) throws Exception {
        signIn(link);
        Phone.nfc(activity, tag);
        return shadowOf(activity.getContent()).getLastLoadedUrl();
    }

    @Test
    public void fingerprintAddedAsComfortFactorSignsInUntilItIsRemovedAndAnotherFingerIsAskedForTheCode() throws Exception {
        signInWithNewCode(link());
        Phone.finger("on");
        tap("command=ADD_CF");
        enter(CODE);
        // the phone offers the fingerprint and Bluetooth: the fingerprint, confirmed on the sensor
        tap("button=0");
        Phone.finger("touch");

        // a service that asks for the comfort factor: another finger, and the app asks for the code
        signIn(link("&action=comfort"));
        Phone.finger("other");
        assertTrue(Phone.get(enter(CODE)).contains("accepted"));

        // the enrolled finger: the service gets the phone's own check of it
        signIn(link("&action=comfort"));
        Phone.finger("touch");
        String page = shadowOf(activity.getContent()).getLastLoadedUrl();
        assertEquals("comfort factor confirmed", aim.step(authId(page)));
        assertTrue(Phone.get(page).contains("accepted"));

        // once removed, the phone answers the service's ask with the personal code at once
        tap("command=REMOVE_CF");
        tap("button=1");
        assertTrue(Phone.get(signIn(link("&action=comfort"), CODE)).contains("accepted"));
    }

    @Test
    public void nameGivenInTheSettingsIsKeptAndSentToTheService() throws Exception {
        activity = Phone.start(null);
        tap("command=SETTINGS");
        // the settings page as the WebView shows it; its name field is sent with Confirm
        Phone.page(activity.getControl());
        tap("textresult=Work%2520phone");
        activity = Phone.restart();
        tap("command=SETTINGS");
        assertTrue(Phone.page(activity.getControl()).contains("value='Work phone'"));

        String page = Phone.get(signInWithNewCode(link()));
        assertTrue(page, page.contains("accepted: signed in at shop from Work phone"));
    }

    @Test
    public void qrCodeForAnotherDeviceIsShownUntilCancel() throws Exception {
        String link = link("&action=qr");
        activity = Phone.start(link);
        Phone.settle();
        String page = Phone.page(activity.getControl());
        assertTrue(page.contains("Scan this QR code"));
        String shown = Phone.qrCode(page);
        // the same sign-in, for the other device to scan
        assertTrue(shown, shown.startsWith("dralenia://callback?") && shown.endsWith("&type=qr"));
        assertEquals(authId(link), authId(shown));
        assertEquals("binding wait", aim.step(authId(link)));

        tap("button=0");
        assertEquals("binding stopped", aim.step(authId(link)));
        assertNull(shadowOf(activity.getContent()).getLastLoadedUrl());
    }

    @Test
    public void withConfirmationOnTheUserIsAskedAndCanRefuse() throws Exception {
        Phone.tap(Phone.start(null).getControl(), "http://peigdirective?command=CONFIRMATION&VALUE=2");
        activity = Phone.start(link());
        Phone.settle();
        String page = Phone.page(activity.getControl());
        assertTrue(page, page.contains("New identity") && page.contains("peigdirective?button=0"));

        tap("button=0");
        assertNull(shadowOf(activity.getContent()).getLastLoadedUrl());
        assertEquals(0, aim.identities("shop"));
    }

    @Test
    public void invokeLinkAnswersTheCallerWithoutSigningIn() throws Exception {
        HtmlActivity activity = Phone.start(link() + "&invoke=1");
        Phone.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("io.soltenix.app", shadowOf(activity).getResultIntent().getStringExtra("package_name"));
        assertTrue(activity.isFinishing());
        assertEquals(0, aim.identities("shop"));
    }

    @Test
    public void signInFailsWhenTheServerAnswersAnErrorOrCannotBeReached() throws Exception {
        // an authId that the server did not give: it answers with an errorMessage
        String unknown = link().replaceFirst("authId=[^&]*", "authId=AAAAAAAAAAAAAAAAAAAAAA%3D%3D");
        assertNull(signIn(unknown));
        assertEquals(0, aim.identities("shop"));

        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // the link's r3Url (URL-encoded) points at a port where nothing listens
        String address = aim.getAddress();
        String unreachable = link().replace("%3A" + address.substring(address.lastIndexOf(':') + 1) + "%2F",
                "%3A" + port + "%2F");
        HtmlActivity activity = Phone.start(unreachable);
        Phone.settle();
        assertNull(shadowOf(activity.getContent()).getLastLoadedUrl());
        assertFalse(Phone.page(activity.getControl()).isEmpty());
    }
}
