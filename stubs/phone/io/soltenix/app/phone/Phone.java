/*
 * Stand-in for the phone (a device). Robolectric is this app's host here; this is the shortest
 * driver that does a phone's part and no more. It boots the app as a launcher tap does
 * (PeigApplication, then HtmlActivity; with a VIEW intent when a URI is given), plays the control
 * WebView: asks the app's own WebViewClient for http://peigdirective and for each file that the page
 * links, and writes them to a folder that a browser opens; then hands each tap, given as the
 * http://peigdirective?... URL that the page's links and scripts send, to that client as the WebView
 * would, and writes the next screen, with the address that the app loaded into its content WebView
 * beside it (content.txt; a page on this machine also as content.html). A tap that is no
 * http://peigdirective URL is a link opened as the phone's browser opens it (see open). It plays the
 * content WebView too (play, link), the page scripts' requests (fetch), and the system's part in
 * downloads, file choosers, permission requests and the app's going away and back, a rooted
 * phone's su (root), a Bluetooth device that connects (bluetooth), an NFC tag held to it (nfc) and a
 * finger on its sensor (finger, with the keystore of AndroidKeyStore). Before it writes a screen it
 * waits until the app's own threads have finished or wait for the user or the server; the tap
 * wait:TEXT waits until the screen shows TEXT (for a second phone's part). README, "Start",
 * "Sign-in server" and "Browser", says how to run it.
 */
package io.soltenix.app.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dralenia.peig.ui.peig.activity.HtmlActivity;
import com.dralenia.peig.ui.peig.fragment.QRCodeFragment;
import com.dralenia.peig.utils.IdentityPreferences;
import com.google.firebase.FirebaseApp;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import io.soltenix.app.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class Phone {

    private static final String PAGE = "http://peigdirective";
    private static final Pattern LINK = Pattern.compile("(?:href|src)=[\"']([^\"'#?]+)|url\\(['\"]?([^'\")#?]+)");

    /**
     * What a phone has before the app starts: a process with no Firebase app yet, its own id (Settings.Secure.ANDROID_ID), its system
     * WebView, and its platform's BouncyCastle provider ahead of the host JVM's SunJCE (Android serves
     * PBE ciphers from it).
     */
    public static void boot() {
        for (FirebaseApp app : FirebaseApp.getApps(null)) {
            app.delete();
        }
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, System.getProperty("phone.id", "5a1e7e0d0e1ce0d1"));
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStore());
        }
        Security.removeProvider("BC");
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().equals("SunJCE")) {
                Security.insertProviderAt(new BouncyCastleProvider(), i + 1);
            }
        }
    }

    @Test
    public void run() throws Exception {
        boot();
        File out = new File(System.getProperty("phone.out", "target/phone"));
        root(Boolean.getBoolean("phone.root"));
        catalog(System.getProperty("phone.catalog", "https://127.0.0.1:8443/dralenia-catalog/workspace/find?name="));
        HtmlActivity activity = open(System.getProperty("phone.uri", ""));
        WebView control = activity.getControl();
        int screen = 0;
        settle();
        System.out.println("phone: screen " + screen + " -> " + show(activity, new File(out, "screen" + screen)));
        for (String tap : System.getProperty("phone.taps", "").trim().split("\\s+")) {
            if (tap.isEmpty()) {
                continue;
            }
            if (tap.startsWith(PAGE) || tap.startsWith("https://load/")) {
                tap(control, tap);
            } else if (tap.startsWith("link:")) {
                link(activity, tap.substring(5));
            } else if (tap.startsWith("fetch:")) {
                fetched = fetch(control, tap.substring(6));
            } else if (tap.equals("background") || tap.equals("foreground")) {
                away(activity, tap.equals("background"));
            } else if (tap.equals("restart")) {
                activity = restart();
                control = activity.getControl();
            } else if (tap.startsWith("download:")) {
                download(activity, tap.substring(9));
            } else if (tap.startsWith("upload:")) {
                upload(activity, new File(tap.substring(7)));
            } else if (tap.startsWith("media:")) {
                media(activity, tap.substring(6).split(","));
            } else if (tap.startsWith("qr:")) {
                scan(activity, tap.substring(3));
            } else if (tap.startsWith("bt:")) {
                bluetooth(tap.substring(3));
            } else if (tap.startsWith("finger:")) {
                finger(tap.substring(7));
            } else if (tap.startsWith("nfc:")) {
                nfc(activity, tap.substring(4));
            } else if (tap.startsWith("wait:")) {
                waitFor(control, java.net.URLDecoder.decode(tap.substring(5), "UTF-8"));
            } else if (tap.startsWith("press:")) {
                tap(control, press(control, java.net.URLDecoder.decode(tap.substring(6), "UTF-8")));
            } else if (tap.startsWith("permission:")) {
                answer(activity, tap.equals("permission:allow"));
            } else {
                activity = open(tap);
                control = activity.getControl();
            }
            settle();
            // an app screen that the tap started (a scanned link) comes to the front
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(HtmlActivity.class.getName())) {
                activity = Robolectric.buildActivity(HtmlActivity.class, started).setup().get();
                control = activity.getControl();
                settle();
            }
            screen++;
            System.out.println("phone: tap " + tap + "\nphone: screen " + screen + " -> " + show(activity, new File(out, "screen" + screen)));
        }
    }

    /** The user waits (five minutes at most) until the screen of control shows this text. */
    public static void waitFor(WebView control, String text) throws Exception {
        for (int i = 0; i < 100 && !page(control).contains(text); i++) {
            Thread.sleep(3000);
            settle();
        }
    }

    /**
     * The address that the screen's button or link with this text sends (its onclick's callPeig, or
     * its href), as the WebView hands it to the control client when the user presses it.
     */
    public static String press(WebView control, String text) throws Exception {
        Matcher button = Pattern.compile("(?:callPeig\\(\"|href=')(" + Pattern.quote(PAGE) + "[^\"']*)[^>]*>"
                + "(?:\\s*<(?![^>]*" + Pattern.quote(PAGE) + ")[^>]*>)*\\s*" + Pattern.quote(text)).matcher(page(control));
        if (!button.find()) {
            throw new IllegalArgumentException("no button " + text + " on the screen");
        }
        return button.group(1);
    }

    /** The text of the QR code that the screen (page) shows, the image of class qr, as another device's camera reads it. */
    public static String qrCode(String page) throws Exception {
        Matcher image = Pattern.compile("class='qr' src='data:image/png;base64,([^']*)'").matcher(page);
        if (!image.find()) {
            throw new IllegalArgumentException("no QR code on the screen");
        }
        BufferedImage code = javax.imageio.ImageIO.read(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(image.group(1))));
        int[] pixels = code.getRGB(0, 0, code.getWidth(), code.getHeight(), null, 0, code.getWidth());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
    }

    /**
     * Shows or hides root, as a rooted phone has it: an su in the first directory of the app's PATH
     * (the build sets it to a folder of its own, so the host's su stays out of sight), which gives
     * a shell that runs as root. This su is a stand-in for a rooted phone's (a device's part).
     */
    public static void root(boolean shown) throws Exception {
        File su = new File(System.getenv("PATH").split(":")[0], "su");
        if (!shown) {
            Files.deleteIfExists(su.toPath());
            return;
        }
        su.getParentFile().mkdirs();
        Files.write(su.toPath(), ("#!/bin/sh\n# stand-in for a rooted phone's su (stubs/phone, Phone.root): a shell that runs as root\n"
                + "id() { echo 'uid=0(root) gid=0(root)'; }\nwhile IFS= read -r line; do eval \"$line\"; done\n").getBytes(StandardCharsets.UTF_8));
        su.setExecutable(true);
    }

    /**
     * A Bluetooth device with this address connects to the phone (its adapter is on): the system
     * tells the receivers that listen for connections.
     */
    public static void bluetooth(String address) throws Exception {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address)));
        settle();
    }

    /**
     * The fingerprint sensor (Robolectric's FingerprintManager): "on" enrolls a finger; "touch" is that
     * finger on the sensor, any other text another one.
     */
    public static void finger(String what) throws Exception {
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        if (what.equals("on")) {
            sensor.setIsHardwareDetected(true);
            sensor.setDefaultFingerprints(1);
        } else if (what.equals("touch")) {
            sensor.authenticationSucceeds();
        } else {
            sensor.authenticationFails();
        }
        settle();
    }

    /**
     * NFC: "on" switches the phone's NFC on; any other text is the id (hex) of a tag that the user
     * holds to the phone, which hands it to the activity in front (ACTION_TECH_DISCOVERED), as the
     * system's foreground dispatch does.
     */
    public static void nfc(HtmlActivity activity, String id) throws Exception {
        if (id.equals("on")) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        } else {
            // a tag of one technology (NFC-A), as a card that is held to the phone
            Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                    ClassParameter.from(byte[].class, new java.math.BigInteger(id, 16).toByteArray()),
                    ClassParameter.from(int[].class, new int[] {1}),
                    ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle()}),
                    ClassParameter.from(long.class, 0L));
            Intent discovered = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
            ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ClassParameter.from(Intent.class, discovered));
        }
        settle();
    }

    /**
     * Opens a link as the phone's browser hands it to the app: a service's page on this machine
     * (http or https on 127.0.0.1) is fetched and the link that it answers is opened.
     */
    public static HtmlActivity open(String uri) throws Exception {
        return start(onThisMachine(uri) ? get(uri) : uri);
    }

    /** Whether url is a page on this machine (http or https on 127.0.0.1), which the phone may fetch. */
    private static boolean onThisMachine(String url) {
        return url.startsWith("https://127.0.0.1") || url.startsWith("http://127.0.0.1");
    }

    /** The body that a page on this machine answers. */
    public static String get(String url) throws Exception {
        try (InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /**
     * Plays the content WebView's load of the address that the app last gave it, once, as a
     * WebView does: page started, its title, page finished; a page on this machine is fetched.
     */
    public static void play(HtmlActivity activity) throws Exception {
        WebView content = activity.getContent();
        String url = shadowOf(content).getLastLoadedUrl();
        String load = url + "#" + shadowOf(content).getReloadInvocations();
        if (url == null || load.equals(played.get(content))) {
            return;
        }
        played.put(content, load);
        shadowOf(content).pushEntryToHistory(url);
        WebViewClient client = shadowOf(content).getWebViewClient();
        client.onPageStarted(content, url, null);
        String body = null;
        try {
            body = onThisMachine(url) ? get(url) : null;
        } catch (java.io.IOException e) {
            // a page that is not there: the WebView shows its error
            body = String.valueOf(e);
        }
        pages.put(content, body);
        Matcher title = Pattern.compile("<title>([^<]*)</title>").matcher(String.valueOf(body));
        if (title.find() && shadowOf(content).getWebChromeClient() != null) {
            shadowOf(content).getWebChromeClient().onReceivedTitle(content, title.group(1));
        }
        client.onPageFinished(content, url);
        settle();
    }

    private static final Map<WebView, String> played = new java.util.WeakHashMap<>();
    private static final Map<WebView, String> pages = new java.util.WeakHashMap<>();
    /** What the page's last script request (fetch:) was answered. */
    private static String fetched;

    /**
     * A tap on a link of the page in the content WebView (an address, or #id: the page's link with
     * that id): its client decides, as the WebView asks it, and the WebView loads what the client
     * leaves to it.
     */
    public static void link(HtmlActivity activity, String url) throws Exception {
        WebView content = activity.getContent();
        if (url.startsWith("#")) {
            // the link of the page that has this id
            Matcher link = Pattern.compile("id=\"" + url.substring(1) + "\" href=\"([^\"]*)\"").matcher(String.valueOf(content(activity)));
            url = link.find() ? link.group(1).replace("&amp;", "&") : url;
        }
        if (!shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, request(url))) {
            content.loadUrl(url);
        }
        settle();
        play(activity);
    }

    /**
     * A request of the control page's script (the catalog lookup, peig-search, peig-download):
     * asked of the control WebView's client as the WebView asks it; an address of the page's own
     * host is relative to it. Answers the body.
     */
    public static String fetch(WebView control, String url) throws Exception {
        String absolute = url.contains("://") ? url : PAGE + "/" + url;
        WebViewClient client = shadowOf(control).getWebViewClient();
        return new String(fetch(client, control, absolute), StandardCharsets.UTF_8);
    }

    /** The page that the content WebView shows (its body when it is on this machine). */
    public static String content(HtmlActivity activity) {
        return pages.get(activity.getContent());
    }

    /**
     * The user leaves the app for the launcher (background) or comes back to it (foreground): the
     * system names the task's top activity and pauses and stops, or restarts and resumes, the screen.
     */
    public static void away(HtmlActivity activity, boolean background) throws Exception {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = background ? new ComponentName("com.android.launcher", "com.android.launcher.Launcher")
                : new ComponentName(activity, HtmlActivity.class);
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(java.util.Collections.singletonList(task));
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        if (background) {
            system.callActivityOnPause(activity);
            system.callActivityOnStop(activity);
        } else {
            system.callActivityOnRestart(activity);
            system.callActivityOnStart(activity);
            system.callActivityOnResume(activity);
        }
        settle();
    }

    /**
     * A page's download of url: the WebView hands it to the app's download listener, and once the
     * app has queued it, the system downloads it and sends its completion.
     */
    public static void download(HtmlActivity activity, String url) throws Exception {
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        int queued = shadowOf(manager).getRequestCount();
        shadowOf(activity.getContent()).getDownloadListener().onDownloadStart(url, "Phone", "attachment", "text/plain", 0);
        settle();
        if (shadowOf(manager).getRequestCount() > queued) {
            // the id of the download just queued: the last one the download manager holds
            long id = 0;
            for (long known = 0; known < 1000; known++) {
                id = shadowOf(manager).getRequest(known) != null ? known : id;
            }
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            settle();
        }
    }

    /**
     * A page's file input: the WebView asks the chrome client for a file chooser, the user picks
     * file in the chooser that the app starts; answers (in its one item) what the page's input received.
     */
    public static String[] upload(HtmlActivity activity, File file) throws Exception {
        final String[] received = answer = new String[] {"nothing"};
        WebView content = activity.getContent();
        shadowOf(content).getWebChromeClient().onShowFileChooser(content, uris -> received[0] = Arrays.toString(uris),
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[] {"*/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
                });
        settle();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        if (chooser != null) {
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            settle();
        }
        return received;
    }

    /**
     * A page asks for the camera or microphone (resources, e.g. android.webkit.resource.VIDEO_CAPTURE):
     * the WebView hands the request to the chrome client; answers (in its one item, once the
     * app has decided) what the app granted or denied.
     */
    public static String[] media(HtmlActivity activity, final String[] resources) throws Exception {
        final String[] answer = Phone.answer = new String[] {"no answer"};
        WebView content = activity.getContent();
        shadowOf(content).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(String.valueOf(shadowOf(content).getLastLoadedUrl())); }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { answer[0] = "granted " + Arrays.toString(granted); }
            public void deny() { answer[0] = "denied"; }
        });
        settle();
        return answer;
    }

    /** What the page got for its last file input or permission request (a permission dialog may answer it later). */
    private static String[] answer;

    /** Points the app's catalog setting at address (the workspace catalog's lookup, which the name ends). */
    public static void catalog(String address) {
        RuntimeEnvironment.getApplication().getSharedPreferences(IdentityPreferences.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(IdentityPreferences.PREF_CATALOG_ADDRESS, address).commit();
    }

    /** Opens the app as a launcher tap does, or as a link to uri does when uri is not empty. */
    public static HtmlActivity start(String uri) {
        Intent intent = uri == null || uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
    }

    /** Stops the app's process and opens it again: the app starts anew over the files it left. */
    public static HtmlActivity restart() {
        FirebaseApp.getInstance().delete();
        RuntimeEnvironment.getApplication().onCreate();
        return start(null);
    }

    /** Hands a tap on a link of the control page to its client, as the WebView does. */
    public static void tap(WebView control, String url) {
        shadowOf(control).getWebViewClient().shouldOverrideUrlLoading(control, request(url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits (two minutes at most) until no thread of the app is at work: each has ended, polls for
     * the user's tap in the GUI (WebGuiPrototype), reads a binding poll that the server holds or
     * pauses between two wait polls, as a person waits for the next screen.
     */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        long idleSince = -1;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // idle for longer than the GUI's longest poll (1 s): a thread that has taken a tap
            // shows its next screen or is seen at work within that time
            if (!busy()) {
                if (idleSince < 0) {
                    idleSince = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - idleSince > 1200) {
                    return;
                }
            } else {
                idleSince = -1;
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
    }

    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // a thread that waits for work (a queue's take) is idle
            if (thread.getKey() == Thread.currentThread() || thread.getKey().getState() == Thread.State.WAITING) {
                continue;
            }
            if (pollsTheServer(thread.getValue()) || pausesBetweenPolls(thread.getValue())) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.dralenia.")) {
                    // the GUI's polls for a tap, the fingerprint check's for a finger, and the root
                    // check's shell that stays open, wait
                    if (!frame.getClassName().startsWith("com.dralenia.env.WebGuiPrototype")
                            && !frame.getClassName().startsWith("com.dralenia.peig.ui.common.FingerprintHelper")
                            && !frame.getClassName().startsWith("com.dralenia.peig.root.")) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    /** The user answers the app's last permission request (allow or deny), as the system's dialog passes it on. */
    public static void answer(HtmlActivity activity, boolean allow) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // the system's dialog, which the answer closes
        Intent dialog = shadowOf(activity).peekNextStartedActivity();
        if (dialog != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.getAction())) {
            shadowOf(activity).getNextStartedActivity();
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // the request is over (the system's dispatch clears this before it hands on the result)
        ReflectionHelpers.setField(android.app.Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /**
     * Plays the back camera once the app scans (SCAN): the preview surface appears, and each frame
     * that the app asks for (10 at most) shows a QR code of text, until the app has what it needs.
     */
    public static void scan(HtmlActivity activity, String text) throws Exception {
        SurfaceView surface = activity.findViewById(R.id.previewSurface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        settle();
        Camera camera = null;
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof QRCodeFragment) {
                camera = ((QRCodeFragment) fragment).getCameraManager().getCamera();
            }
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = frame(text, size.width, size.height);
        for (int i = 0; i < 10 && shadowOf(camera).isPreviewing() && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
    }

    /** A preview frame (NV21, luminance first) with the QR code of text in its middle. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        int side = Math.min(width, height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                frame[(y + (height - side) / 2) * width + x + (width - side) / 2] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    /** The engine between two of its wait polls (xuw), while the server has nothing new for it. */
    private static boolean pausesBetweenPolls(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            if (frame.getClassName().equals("com.dralenia.peig_core.PeigCoreMath")) {
                return frame.getMethodName().equals("getWaitDelay");
            }
        }
        return false;
    }

    /** A binding that reads the server's answer to its wait poll: the server holds it until it has news. */
    private static boolean pollsTheServer(StackTraceElement[] stack) {
        boolean reads = false;
        for (StackTraceElement frame : stack) {
            String name = frame.getClassName();
            if (name.startsWith("com.dralenia.") && !reads) {
                return false;
            }
            reads |= frame.getMethodName().startsWith("read") && (name.startsWith("java.net.")
                    || name.startsWith("sun.nio.ch.") || name.startsWith("sun.security.ssl."));
            if (name.equals("com.dralenia.binding.PeigProxyBindingControl")) {
                return reads;
            }
        }
        return false;
    }

    /** Writes the screen as show(control, dir) does, and the content WebView's address beside it. */
    public static File show(HtmlActivity activity, File dir) throws Exception {
        File page = show(activity.getControl(), dir);
        // a page that the app loaded while it drew its screen
        play(activity);
        String url = shadowOf(activity.getContent()).getLastLoadedUrl();
        Files.write(new File(dir, "content.txt").toPath(), String.valueOf(url).getBytes(StandardCharsets.UTF_8));
        System.out.println("phone: content " + url);
        if (content(activity) != null) {
            Files.write(new File(dir, "content.html").toPath(), content(activity).getBytes(StandardCharsets.UTF_8));
        }
        if (shadowOf(activity.getContent()).getLastEvaluatedJavascript() != null) {
            Files.write(new File(dir, "script.js").toPath(), shadowOf(activity.getContent()).getLastEvaluatedJavascript().getBytes(StandardCharsets.UTF_8));
        }
        if (answer != null) {
            Files.write(new File(dir, "answer.txt").toPath(), answer[0].getBytes(StandardCharsets.UTF_8));
        }
        if (fetched != null) {
            Files.write(new File(dir, "fetch.txt").toPath(), fetched.getBytes(StandardCharsets.UTF_8));
            fetched = null;
        }
        return page;
    }

    /** Loads the control page and each file it links into dir; returns the page. */
    public static File show(WebView control, File dir) throws Exception {
        WebViewClient client = shadowOf(control).getWebViewClient();
        dir.mkdirs();
        String html = new String(fetch(client, control, PAGE), StandardCharsets.UTF_8);
        List<String> files = new ArrayList<>();
        collect(html, files);
        for (int i = 0; i < files.size(); i++) {
            String name = files.get(i);
            byte[] body = fetch(client, control, PAGE + "/" + name);
            Files.write(new File(dir, name).toPath(), body);
            if (name.endsWith(".css")) {
                collect(new String(body, StandardCharsets.UTF_8), files);
            }
        }
        File page = new File(dir, "index.html");
        Files.write(page.toPath(), html.getBytes(StandardCharsets.UTF_8));
        return page;
    }

    /** The page as the control WebView gets it from its client. */
    public static String page(WebView control) throws Exception {
        return new String(fetch(shadowOf(control).getWebViewClient(), control, PAGE), StandardCharsets.UTF_8);
    }

    private static void collect(String text, List<String> files) {
        Matcher m = LINK.matcher(text);
        while (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            if (!name.contains(":") && !name.startsWith("/") && !name.isEmpty() && !files.contains(name)) {
                files.add(name);
            }
        }
    }

    private static byte[] fetch(WebViewClient client, WebView view, String url) throws Exception {
        WebResourceResponse response = client.shouldInterceptRequest(view, request(url));
        if (response == null || response.getData() == null) {
            return new byte[0];
        }
        try (InputStream in = response.getData()) {
            return in.readAllBytes();
        }
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }
}
