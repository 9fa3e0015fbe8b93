/*
 * Adapts the shared web GUI prototype to Android. The constructor loads bundled stylesheets,
 * scripts, jQuery, an SVG sprite, fonts and images from raw resources and hands them to the base
 * class. Most platform operations go through the HtmlActivity given to setActivity: page loading,
 * script execution, scanning, Bluetooth, sound, vibration, bookmarks and cache clearing. Only
 * loadMyPeig, loadPage, refreshResources and wipe check for a missing activity, so setActivity
 * must run before the other activity-backed calls. On ARC devices, pages with a browser extension
 * open in the external browser instead of the WebView.
 */
package com.dralenia.peig.env;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import com.dralenia.common.log.Log;
import com.dralenia.env.DeviceInfo;
import com.dralenia.env.DisplayMode;
import com.dralenia.env.HtmlButton;
import com.dralenia.env.PeigCommand;
import com.dralenia.env.PeigUserWorkflow;
import com.dralenia.env.Prefs;
import com.dralenia.env.WebGuiPrototype;
import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.common.encoding.QRGenerator;
import com.dralenia.peig.communication.HttpComm;
import com.dralenia.peig.communication.LoginProcessor;
import com.dralenia.peig.communication.LoginProcessorHtml;
import com.dralenia.peig.ui.common.FingerprintHelper;
import com.dralenia.peig.ui.common.NfcHelper;
import com.dralenia.peig.ui.peig.activity.HtmlActivity;
import com.dralenia.peig.utils.ApplicationUtils;
import com.dralenia.peig.utils.BtUtils;
import com.dralenia.peig.utils.IdentityPreferences;
import com.dralenia.peig.utils.Intents;
import com.dralenia.peig.utils.MediaHelper;
import com.dralenia.util.encoding.Base64;
import com.google.android.gms.common.util.IOUtils;

import io.soltenix.app.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebGuiAndroid extends WebGuiPrototype {

    public static final String TAG = "WebGuiAndroid";

    /**
     * Host of the WebView. It stays null until setActivity is called.
     */
    private HtmlActivity htmlActivity;

    /**
     * Read once in the constructor, so a camera change after construction is not seen. hasCamera
     * also reports false on ARC whatever this holds.
     */
    private boolean hasFacingBackCamera = false;

    /**
     * Assigned only in initBtListening. It stays null if that never ran or the device has no
     * adapter, and destroyBtListening then skips cancelling discovery.
     */
    private BluetoothAdapter myBluetoothAdapter;

    public WebGuiAndroid() {
        super();

        // The application context is used because no activity exists yet during construction.
        hasFacingBackCamera = ApplicationUtils.getCameraFacingBack(PeigApplication.getContext());

        tabControl = new TabControlAndroid(this);

        // CSS - read from raw resources
        StringBuilder cssBuilder = new StringBuilder();
        // The three stylesheets are concatenated in the order style, style2, style_android, with
        // '\n' after each line. The Android sheet therefore comes last in the combined text.
        InputStream is = PeigApplication.getContext().getResources().openRawResource(R.raw.style);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        // A read error is swallowed, and whatever lines were read before it stay in the builder.
        try {
            while ((line = br.readLine()) != null) {
               cssBuilder.append(line).append('\n');
            }
        } catch (Exception e) {
        }

        // Closing the reader also closes the underlying resource stream; closeQuietly ignores any
        // error from the close.
        IOUtils.closeQuietly(br);
        InputStream is2 = PeigApplication.getContext().getResources().openRawResource(R.raw.style2);
        BufferedReader br2 = new BufferedReader(new InputStreamReader(is2));
        try {
            while ((line = br2.readLine()) != null) {
                cssBuilder.append(line).append('\n');
            }
        } catch (Exception e) {
        }

        IOUtils.closeQuietly(br2);
        InputStream is3 = PeigApplication.getContext().getResources().openRawResource(R.raw.style_android);
        BufferedReader br3 = new BufferedReader(new InputStreamReader(is3));
        try {
            while ((line = br3.readLine()) != null) {
                cssBuilder.append(line).append('\n');
            }
        } catch (Exception e) {
        }
        IOUtils.closeQuietly(br3);
        // If every stylesheet read fails, the base class receives an empty string.
        setFileCss(cssBuilder.toString());

        // JS - read from raw resources
        StringBuilder jsBuilder = new StringBuilder();
        // The shared script is followed by the Android-specific script in one combined text passed
        // to setFileJs.
        InputStream js = PeigApplication.getContext().getResources().openRawResource(R.raw.peig);
        BufferedReader brjs = new BufferedReader(new InputStreamReader(js));
        String linejs;
        try {
            while ((linejs = brjs.readLine()) != null) {
                jsBuilder.append(linejs).append('\n');
            }
        } catch (Exception e) {
        }

        IOUtils.closeQuietly(brjs);
        InputStream jsandroid = PeigApplication.getContext().getResources().openRawResource(R.raw.peig_android);
        BufferedReader brjsandroid = new BufferedReader(new InputStreamReader(jsandroid));

        String linejsandroid;
        try {
            while ((linejsandroid = brjsandroid.readLine()) != null) {
                jsBuilder.append(linejsandroid).append('\n');
            }
        } catch (Exception e) {
        }
        IOUtils.closeQuietly(brjsandroid);
        setFileJs(jsBuilder.toString());

        // jQuery - read from raw resources
        StringBuilder jqueryBuilder = new StringBuilder();
        InputStream jquery = PeigApplication.getContext().getResources().openRawResource(R.raw.jquery);
        BufferedReader brjquery = new BufferedReader(new InputStreamReader(jquery));
        String linejquery;
        try {
            while ((linejquery = brjquery.readLine()) != null) {
                jqueryBuilder.append(linejquery).append('\n');
            }
        } catch (Exception e) {
        }
        IOUtils.closeQuietly(brjquery);
        setFilejQuery(jqueryBuilder.toString());

        // Sprite - read from raw resources
        StringBuilder svgBuilder = new StringBuilder();
        InputStream svg = PeigApplication.getContext().getResources().openRawResource(R.raw.sprite);
        BufferedReader br4 = new BufferedReader(new InputStreamReader(svg));
        String line4;
        try {
            while ((line4 = br4.readLine()) != null) {
                svgBuilder.append(line4).append('\n');
            }
        } catch (Exception e) {
            // Among the text resources, only a sprite read failure is logged; the CSS, JS and
            // jQuery loops discard errors silently.
            Log.e(TAG, e);
        }
        IOUtils.closeQuietly(br4);
        setFileSprite(svgBuilder.toString());

        // Fonts
        InputStream is5 = PeigApplication.getContext().getResources().openRawResource(R.raw.poppins_medium);
        try {
            // Fonts are passed as raw bytes in the order medium, semibold, bold, italic. An
            // IOException is logged, and that font is not added.
            addFileFont(IOUtils.toByteArray(is5));
        } catch (IOException e) {
            Log.e(TAG, e);
        }
        IOUtils.closeQuietly(is5);
        InputStream is6 = PeigApplication.getContext().getResources().openRawResource(R.raw.poppins_semibold);
        try {
            addFileFont(IOUtils.toByteArray(is6));
        } catch (IOException e) {
            Log.e(TAG, e);
        }
        IOUtils.closeQuietly(is6);
        InputStream is7 = PeigApplication.getContext().getResources().openRawResource(R.raw.poppins_bold);
        try {
            addFileFont(IOUtils.toByteArray(is7));
        } catch (IOException e) {
            Log.e(TAG, e);
        }
        IOUtils.closeQuietly(is7);
        InputStream is8 = PeigApplication.getContext().getResources().openRawResource(R.raw.poppins_italic);
        try {
            addFileFont(IOUtils.toByteArray(is8));
        } catch (IOException e) {
            Log.e(TAG, e);
        }

        IOUtils.closeQuietly(is8);

        // Images
        InputStream is10 = PeigApplication.getContext().getResources().openRawResource(R.raw.bcg_home_0);
        try {
            // Background images are added as raw bytes in the same way as the fonts. A failed read
            // is logged and skipped.
            addFileImg(IOUtils.toByteArray(is10));
        } catch (IOException e) {
            Log.e(TAG, e);
        }
        IOUtils.closeQuietly(is10);
        InputStream is11 = PeigApplication.getContext().getResources().openRawResource(R.raw.bcg_home_in);
        try {
            addFileImg(IOUtils.toByteArray(is11));
        } catch (IOException e) {
            Log.e(TAG, e);
        }
        IOUtils.closeQuietly(is11);
        InputStream is12 = PeigApplication.getContext().getResources().openRawResource(R.raw.bcg_home_2);
        try {
            addFileImg(IOUtils.toByteArray(is12));
        } catch (IOException e) {
            Log.e(TAG, e);
        }
        try {
            // This is a direct close with an empty catch, which has the same effect as the
            // closeQuietly calls above.
            is12.close();
        } catch (IOException e) {
        }

        // The application resources are handed over only after every file has been registered.
        setPeigRes(PeigApplication.getInstance().getPeigRes());

    }


    @Override
    public void setDisplayMode(DisplayMode displayMode) {
        // The base class is updated first, then the activity. An activity must already be set.
        super.setDisplayMode(displayMode);
        htmlActivity.setDisplayMode(displayMode);
    }

    public void loadMyPeig(String argument) {
        if (htmlActivity != null) {
            // The argument is appended directly to the link, with no separator added here.
            htmlActivity.setContentUrl(getMyPeigAddressLink() + argument);
        }

        // This runs even without an activity, where refreshResources does nothing.
        refreshResources();
    }

    public void loadPage(String url) {
        // On ARC, a URL for which getBrowserExt returns non-null skips the base loadPage entirely
        // and goes to the external browser.
        if (ApplicationUtils.isArc(PeigApplication.getContext()) && getBrowserExt(url) != null) {
            loadPageExternal(url);
        } else {
            super.loadPage(url);

            // For a null or empty URL, the base loadPage has still run, but the activity's content
            // and controls are left unchanged.
            if (url != null && !url.equals("")) {
                if (htmlActivity != null) {
                    htmlActivity.setContentUrl(url);
                }

                refreshResources();
            } else {
                return;
            }
        }
    }

    @Override
    public boolean loadPageExternal(String url) {
        // Outside ARC this returns false and opens nothing, leaving the caller to load the page
        // itself.
        if (!ApplicationUtils.isArc(PeigApplication.getContext())) return false;

        Intents.startBrowser(PeigApplication.getContext(), url);

        return true;
    }

    public void onPageFinished(WebView view, String url) {
    }

    @Override
    public void refreshResources() {
        if (htmlActivity != null) {
            // Refreshes the activity's controls and does nothing when no activity is set.
            htmlActivity.refreshControl();
        }
    }


    public HtmlActivity getActivity() {
        return htmlActivity;
    }

    /**
     * Set HtmlActivity for current HtmlActivity
     */
    public void setActivity(HtmlActivity htmlActivity) {
        this.htmlActivity = htmlActivity;
    }

    public void startScan() {
        // Scanning starts in the base class before the activity. stopScan reverses the order,
        // stopping the activity first.
        super.startScan();
        htmlActivity.startScan();
    }

    public void stopScan() {
        htmlActivity.stopScan();
        super.stopScan();
    }

    public byte[] generateQRCode(String base64) {
        try {
            // The payload is rendered at size 400. PNG compression is lossless, so Android ignores
            // the quality value 90. Any failure returns null rather than throwing.
            Bitmap qrBitmap = QRGenerator.generate(base64, 400);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            qrBitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
            return baos.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public PeigUserWorkflow getWorkflow() {
        // The workflow is fetched from the application on every call, not cached here.
        return PeigApplication.getInstance().getUserWorkflow();
    }

    public boolean hasCamera() {
        // Reports true only on a non-ARC device whose back-facing camera was detected at
        // construction.
        return !ApplicationUtils.isArc(htmlActivity) && hasFacingBackCamera;
    }

    public boolean isLandscape() {
        // Landscape is equated with running on ARC; the actual screen orientation is not
        // consulted.
        return ApplicationUtils.isArc(htmlActivity);
    }

    @Override
    protected LoginProcessor getLoginProcessor() {
        // A new LoginProcessorHtml over the application's core environment is built on each call.
        return new LoginProcessorHtml(PeigApplication.getInstance().getPeigCoreEnv());
    }

    @Override
    public Prefs getPrefs() {
        return PeigApplication.getPrefs();
    }

    @Override
    public void executeSrcipt(String script) {
        // Runs the script in the activity's WebView. An activity must be set.
        htmlActivity.executeScript(script);
    }

    public void saveSettings() {
        // The base settings are saved first, then the application preferences are persisted.
        super.saveSettings();

        PeigApplication.getPrefs().saveSettings();
    }

    @Override
    public String getVersion() {
        return ApplicationUtils.getVersionName(PeigApplication.getInstance());
    }


    @Override
    protected ArrayList<DeviceInfo> getBtList() {
        // Each known Bluetooth device becomes one DeviceInfo. A null device list gives an empty
        // list rather than null.
        ArrayList<DeviceInfo> dc = new ArrayList<>();

        List<BluetoothDevice> listDevices = BtUtils.getDevices();
        if (listDevices != null) {
            for (BluetoothDevice device : listDevices) {
                // The address is used twice: as bytes, encoded with the platform default charset,
                // for the identifier field, and as a string.
                dc.add(new DeviceInfo(device.getName(), device.getAddress().getBytes(), device.getAddress(), device.getType()));
            }
        }

        return dc;
    }

    @Override
    public byte[] htmlBluetoothConfirm(String id, String name, String model, String imageUrl) {
        // A certificate already known to BtUtils for this id is returned directly. Only unknown
        // devices reach the base confirmation flow.
        byte[] certificate = BtUtils.checkDevice(id);
        if (certificate != null) {
            return certificate;
        }

        return super.htmlBluetoothConfirm(id, name, model, imageUrl);
    }

    @Override
    public void initBtListening() {
        myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // When an adapter exists but is off, the user is asked to enable it, and the answer
        // arrives in the activity's result callback under REQUEST_ENABLE_BT. Receiver registration
        // below happens in every case, even with no adapter.
        if (myBluetoothAdapter != null && !myBluetoothAdapter.isEnabled()) {
            Intent enableBluetooth=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            htmlActivity.startActivityForResult(enableBluetooth, Intents.REQUEST_ENABLE_BT);
        }
        // the devices that getBtList lists come to BtUtils's receiver
        BtUtils.register(htmlActivity);
    }

    @Override
    public void destroyBtListening() {
        // Discovery is cancelled only if it is running, and the receiver is unregistered
        // afterwards in every case.
        if (myBluetoothAdapter != null && myBluetoothAdapter.isDiscovering()) {
            myBluetoothAdapter.cancelDiscovery();
        }
        BtUtils.unregister(htmlActivity);
    }

    @Override
    protected int verifyFingerprintTouchId() {
        // The result is the first byte of the user handle, widened with its sign, so a first byte
        // of 0x80 gives -128. A null result gives 0.
        FingerprintHelper fh = new FingerprintHelper(PeigApplication.getContext());
        fh.authenticate();
        byte[] userHandle = fh.getResult();
        return userHandle != null ? (int) userHandle[0] : 0;

    }

    @Override
    protected byte[] verifyNfc() {
        // The shared NfcHelper runs discovery with the current activity, and its stored result is
        // then returned.
        NfcHelper nfcHelper = NfcHelper.getInstance();
        nfcHelper.startDiscoveryAndWait(getActivity());
        return nfcHelper.getResult();
    }

    @Override
    protected void cancelVerifyNfc() {
        NfcHelper nfcHelper = NfcHelper.getInstance();
        // Cancels on the same singleton that verifyNfc waits on.
        nfcHelper.cancelDiscover();
    }

    @Override
    public void clearContentCache() {
        // HttpComm's cache is cleared first, so it is cleared even if the activity call throws,
        // which includes a missing activity.
        try {
            HttpComm.clearCache();
            htmlActivity.clearContentCache();
        } catch (Exception e) {
            //Ignore
        }
    }

    @Override
    public byte[] getBrowserCertificate() {
        try {
            // Returns the encoded certificate of the page currently shown. Any exception,
            // including a missing certificate or activity, is logged and yields null.
            return htmlActivity.getContentCertificate().getEncoded();
        } catch (Exception e) {
            Log.e(TAG,e);
        }
        return null;
    }

    @Override
    public void initSoundPlay() {
        // Starts the bundled beep sound through the activity; cancelSoundPlay stops it the same
        // way.
        MediaHelper.playSound(htmlActivity, R.raw.beep);
    }

    @Override
    public void cancelSoundPlay() {
        MediaHelper.stopSound(htmlActivity);

    }

    @Override
    public void initVibration() {
        // Vibration starts with the activity, but cancelVibration stops it without one.
        MediaHelper.vibrateStart(htmlActivity);
    }

    @Override
    public void cancelVibration() {
        MediaHelper.vibrateStop();
    }

    @Override
    public void displayLoading() {
    }

    @Override
    public void browserReload() {
        // Reloads the page in the activity's WebView.
        htmlActivity.getContent().reload();
    }

    @Override
    protected void browserBookmark() {
        // URL and title come from the live WebView. The favicon is PNG-encoded and Base64-text, or
        // null when the page has none.
        String url = htmlActivity.getContent().getUrl();
        String title = htmlActivity.getContent().getTitle();

        String favicon = null;
        Bitmap iconBitmap = htmlActivity.getContent().getFavicon();
        if (iconBitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            iconBitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
            byte[] byteArray = baos.toByteArray();
            favicon = Base64.encode(byteArray);
        }

        super.addBookmark(url, title, favicon);
    }

    @Override
    public String getCatalogAddress() {
        // a setting (IdentityPreferences.PREF_CATALOG_ADDRESS) points the lookup at the install's catalog
        return PeigApplication.getInstance().getSharedPreferences(IdentityPreferences.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(IdentityPreferences.PREF_CATALOG_ADDRESS, "https://app.example/workspace/find?name=");
    }

    @Override
    public String getMyPeigDefaultAddress() {
        return "mypeig.example";
    }

    @Override
    public String getGovServerPrefix() {

        return "";
    }

    @Override
    public boolean checkRegex(String regex, String text) {
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);

        // find() matches anywhere in the text, case-insensitively. For example, "abc" against
        // "xxABCxx" returns true. The pattern is compiled on each call, and an invalid pattern
        // throws.
        return m.find();
    }

    @Override
    public void wipe() {
        // After the base wipe, a present activity is reset to DEFAULT display mode and its
        // controls are refreshed.
        super.wipe();

        if(null != htmlActivity) {
            htmlActivity.setDisplayMode(DisplayMode.DEFAULT);
            refreshResources();
        }
    }

    @Override
    protected void checkSystem() {
        // In case of Android WebView is not compatible with Peig
        // Display current state
        if(!ApplicationUtils.checkWebViewComponent(htmlActivity)) {
            // screenType changes only when the WebView check fails; otherwise it keeps its current
            // value.
            screenType = PeigCommand.ANDROID_UPDATE;
        }
    }

    @Override
    protected String htmlAndroidUpdate() {
        // When the WebView package is known, the dialog offers a button for that package's store
        // page. Otherwise it shows install text with no button.
        if(ApplicationUtils.getPackageInfoWebViewComponent() != null) {
            final String pkg = ApplicationUtils.getPackageInfoWebViewComponent().packageName;


            HtmlButton btn = addButton("Open Google Play", 0, new Runnable() {
                @Override
                public void run() {
                    try {
                        // The store app's URI is tried first. If no activity can handle it, the
                        // exception path opens the web store page instead. FLAG_ACTIVITY_NEW_TASK
                        // is required because the intent starts from the application context
                        // rather than an activity.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PeigApplication.getContext().startActivity(i);
                    } catch (Exception e) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PeigApplication.getContext().startActivity(i);
                    }
                }
            }, "btn btn-gradient  btn-2  ");

            return htmlDialog("Android WebView update required!",
                    "Please update Android WebView component in Google Play",
                    "https://play.google.com/store/apps/details?id=" + pkg,
                    btn, null, null);
        } else {
            return htmlDialog("Android System WebView required!",
                    "Please install Android System WebView component from Google Play",
                    "",
                    null, null, null);
        }
    }
}
