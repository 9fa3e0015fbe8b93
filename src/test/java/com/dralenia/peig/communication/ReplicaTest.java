package com.dralenia.peig.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralenia.peig.ui.peig.activity.HtmlActivity;
import com.dralenia.peig_core.AimServer;

import io.soltenix.app.phone.Phone;

import java.io.File;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** A second phone becomes a replica of the first through a meeting room by story or a QR code, at the sign-in server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ReplicaTest {

    private static final String D = "http://peigdirective?";
    /** What the screen shows when it asks its user to confirm the replica: its Yes button. */
    private static final String YES = "button=1'>Yes<";
    private static final String CODE = D + "pin=1 " + D + "pin=2 " + D + "pin=3 " + D + "pin=4 " + D + "button=1";

    private AimServer aim;
    private HtmlActivity activity;
    /** The link at which the first phone shows the QR code of its local link. */
    private String shown;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        aim = new AimServer(0, "target/aim/aim.jks", "changeit");
    }

    @After
    public void tearDown() {
        aim.stop();
    }

    private void tap(String directive) throws Exception {
        Phone.tap(activity.getControl(), D + directive);
        Phone.settle();
    }

    /** Signs in at the shop for the first time, which creates the identity and the personal code 1 2 3 4. */
    private void signInWithNewCode() throws Exception {
        activity = Phone.start(link(""));
        Phone.settle();
        tap("button=0");
        for (int i = 0; i < 2; i++) {
            enter("1 2 3 4");
        }
    }

    /** Taps these pictures on the board that the screen shows (the page draws its buttons), and Continue. */
    private void enter(String pictures) throws Exception {
        Phone.page(activity.getControl());
        for (String pin : pictures.split(" ")) {
            Phone.tap(activity.getControl(), D + "pin=" + pin);
        }
        tap("button=1");
    }

    /** After the first sign-in, opens the shop's link for a meeting room (query: its action); answers the link. */
    private String meetingRoom(String query) throws Exception {
        signInWithNewCode();
        String link = link(query);
        activity = Phone.start(link);
        Phone.settle();
        return link;
    }

    private String link(String query) throws Exception {
        return Phone.get(aim.getAddress() + "/service?name=shop" + query);
    }

    private static String authId(String link) throws Exception {
        return URLDecoder.decode(link.replaceFirst(".*authId=([^&]*).*", "$1"), "UTF-8");
    }

    /** The taps on the story keyboard's pictures that the screen shows as the meeting room's story, in its order. */
    private static String story(String page) throws Exception {
        StringBuilder taps = new StringBuilder();
        Matcher picture = Pattern.compile("class='code-item me-1' src='data:image/png;base64,([^']*)'").matcher(page);
        while (picture.find()) {
            for (int i = 0; ; i++) {
                if (Arrays.equals(AimServer.picture(i), Base64.getDecoder().decode(picture.group(1)))) {
                    taps.append(D).append("pin=").append(i).append(' ');
                    break;
                }
            }
        }
        return taps.toString();
    }

    /** A second phone: the phone stand-in in a JVM of its own (with its own app and data) that runs these taps. */
    private static Process secondPhone(String taps) throws Exception {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Drobolectric.usePreinstrumentedJars=false",
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=changeit", "-Djavax.net.ssl.trustStoreType=JKS",
                "-Dphone.id=5a1e7e0d0e1ce0d2", "-Dphone.out=target/second-phone", "-Dphone.taps=" + taps,
                "org.junit.runner.JUnitCore", Phone.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/second-phone.log")).start();
    }

    @Test
    public void secondPhoneEntersTheStoryThatTheFirstShowsAndBecomesItsReplica() throws Exception {
        String create = meetingRoom("&action=replica");
        String story = story(Phone.page(activity.getControl()));
        assertEquals(4, story.split(" ").length);

        // the second phone has an identity at the shop of its own, and enters the story there
        String enter = link("&action=enter");
        Process second = secondPhone(link("") + " " + D + "button=0 " + CODE + " " + CODE + " "
                + enter + " " + story + D + "button=1 wait:peig-browser");
        // the first phone asks its user to confirm the replica once the second has entered the story
        confirm(second);
        assertEquals("replica made", aim.step(authId(create)));
        assertEquals("replica made", aim.step(authId(enter)));
    }

    /** The first phone's user confirms the replica with the personal code, and the second phone ends its part. */
    private void confirm(Process second) throws Exception {
        Phone.waitFor(activity.getControl(), YES);
        tap("button=1");
        enter("1 2 3 4");
        assertTrue(second.waitFor(5, TimeUnit.MINUTES));
        assertEquals(0, second.exitValue());
    }

    /**
     * After the first sign-in, has the first phone show the QR code of its local link; answers the
     * second phone's taps that scan it in the app, after its own first sign-in at the shop.
     */
    private String scanning() throws Exception {
        shown = meetingRoom("&action=link");
        return link("") + " " + D + "button=0 " + CODE + " " + CODE + " restart "
                + D + "command=SCAN permission:allow qr:" + Phone.qrCode(Phone.page(activity.getControl()));
    }

    @Test
    public void secondPhoneScansTheQrCodeThatTheFirstShowsAndBecomesItsReplica() throws Exception {
        Process second = secondPhone(scanning() + " wait:" + YES + " " + D + "button=1 " + CODE + " wait:peig-browser");
        confirm(second);
        assertEquals("replica made", aim.step(authId(shown)));
    }

    @Test
    public void replicaThatTheFirstPhoneRefusesIsRefused() throws Exception {
        // the second phone, told so, goes back to its home screen
        Process second = secondPhone(scanning() + " wait:id='peig-main'");
        // the first phone asks its user to confirm the replica once the second phone has joined
        Phone.waitFor(activity.getControl(), YES);
        tap("button=0");
        assertTrue(second.waitFor(5, TimeUnit.MINUTES));
        assertEquals("replica refused", aim.step(authId(shown)));
    }

    @Test
    public void storyThatMatchesNoMeetingRoomIsRefused() throws Exception {
        String enter = meetingRoom("&action=enter");
        enter("5 2 7 1");
        assertEquals("unknown meeting room", aim.step(authId(enter)));
    }
}
