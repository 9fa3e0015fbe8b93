/*
 * Hosts the app's screen as two stacked WebViews: a "control" view that loads the web GUI's
 * directive URL and a per-tab "content" view placed inside a container layout. onCreate configures
 * the control view, creates or reuses the content view of the current tab and registers with the
 * shared web GUI. onResume may offer to restore saved tab sessions; postOnResume then reloads the
 * control view and, when the activity was started with a data URI, runs startAuth on a background
 * thread. setDisplayMode, startScan and stopScan divide the screen height between control, content
 * and the QR setup view. The tab methods swap WebViews in the container, so the content and
 * contentHelper fields follow the tab created or selected most recently.
 */
package com.dralenia.peig.ui.peig.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.dralenia.common.log.Log;
import com.dralenia.env.DisplayMode;
import com.dralenia.env.PeigCommand;
import com.dralenia.env.PeigCorePublic;
import com.dralenia.env.Tab;
import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.communication.LoginProcessorAndroid;
import com.dralenia.peig.communication.LoginProcessorHtml;
import com.dralenia.peig.env.WebChromeClientOne;
import com.dralenia.peig.env.WebGuiAndroid;
import com.dralenia.peig.env.WebViewClientContent;
import com.dralenia.peig.env.WebViewClientControl;
import com.dralenia.peig.persistence.DownloadHistory;
import com.dralenia.peig.ui.common.BaseHelperActivity;
import com.dralenia.peig.ui.common.CustomWebView;
import com.dralenia.peig.ui.common.NfcDiscoverActivity;
import com.dralenia.peig.ui.common.WebViewHelper;
import com.dralenia.peig.ui.peig.fragment.QRCodeFragment;
import com.dralenia.peig.utils.ApplicationUtils;
import com.dralenia.peig_core.enums.PeigFinalActionType;
import com.dralenia.peig_core.enums.PeigInputType;

import io.soltenix.app.R;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

public class HtmlActivity extends NfcDiscoverActivity
{
    public static final String EXTRA_CAMERA_SWITCHED_ON = "extra_camera_switched_on";
    public static final String EXTRA_CAMERA_STARTABLE = "extra_camera_startable";
    public static final String EXTRA_RELOAD = "extra_reload";

    private static final String LOG_TAG = "HtmlActivity";
    /**
     * Heights in raw pixels, not dp, given to the control view when it shares the screen;
     * setDisplayMode and startScan write them straight into LayoutParams.height.
     */
    private static final int H_CONTROL_SMALL_WO_TABS = 150;
    private static final int H_CONTROL_SMALL_W_TABS = 240;
    private static final int H_CONTROL_SMALL_WO_TABS_ARC = 100;

    private WebGuiAndroid webGui;
    private WebViewHelper contentHelper;
    private DisplayMode displayMode;
    private Uri uri;
    private KeyEvent keyEvent;
    private LinearLayout contentContainer;
    private QRCodeFragment mAttachedQRCodeFragment;
    /**
     * Last content URL read on the UI thread; getContentUrl hands it to callers on other threads.
     */
    private String cachedUrl = "";
    /**
     * Written by the restore dialog's buttons and read in onResume after the dialog has been
     * shown.
     */
    private boolean agreeRestore = false;

    /**
     * Static, so it is shared by every instance; onCreate picks the ARC or non-ARC value before
     * setDisplayMode uses it.
     */
    private static int H_CONTROL_SMALL = H_CONTROL_SMALL_WO_TABS;

    /**
     * Points at the most recently created instance, set in onCreate.
     */
    public static Activity activity;

    public WebView getControl() { return control; }
    public WebView getContent() { return content; }

    private WebView control;
    private WebView content;

    public HtmlActivity()
    {
        Log.d(LOG_TAG, "Create activity");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(LOG_TAG, ".onCreate");

        super.onCreate(savedInstanceState);

        // A NameNotFoundException from printing display info is swallowed so creation carries on.
        try {
            ApplicationUtils.printInfoDisplay(this);
        } catch (PackageManager.NameNotFoundException e) {
        }

        Log.d(LOG_TAG, "Control " + control);
        Log.d(LOG_TAG, "Content " + content);

        activity = this;

        // Must run before setDisplayMode(DEFAULT) below, because the layout code reads
        // H_CONTROL_SMALL.
        H_CONTROL_SMALL = ApplicationUtils.isArc(this) ? H_CONTROL_SMALL_WO_TABS_ARC : H_CONTROL_SMALL_WO_TABS;

        setContentView(R.layout.activity_html);

        webGui = PeigApplication.getWebGui();

        // Registers this activity with the application-wide web GUI before any tab or view work
        // that goes through it.
        webGui.setActivity(this);

        // WebView remote debugging is switched on only for debuggable builds on KitKat or newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        control = (WebView) findViewById(R.id.webview_control);

        WebSettings control_settings = control.getSettings();
        control_settings.setDefaultTextEncodingName("utf-8");
        control_settings.setSupportZoom(true);
        control_settings.setDisplayZoomControls(false);
        control_settings.setBuiltInZoomControls(false);
        control_settings.setJavaScriptEnabled(true);
        control_settings.setAllowContentAccess(true);
        control_settings.setDomStorageEnabled(true);
        control_settings.setLoadWithOverviewMode(true);
        // No caching for the control view, so every loadUrl of the directive fetches fresh markup;
        // JavaScript and DOM storage are on so that page can run.
        control_settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        control_settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        control.setVerticalScrollBarEnabled(false);
        control.setScrollbarFadingEnabled(false);
        control.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Hardware layer when isAndroidKitKat reports true, software layer otherwise;
        // createContent makes the same choice for content views.
        if (ApplicationUtils.isAndroidKitKat())
        {
            control.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else
        {
            control.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        control.setBackgroundColor(Color.BLACK);

        WebChromeClientOne control_chrome = new WebChromeClientOne();
        control_chrome.setActivity(this);

        control.setWebChromeClient(control_chrome);
        control.setSelected(false);
        control.setFocusable(true);
        control.setFocusableInTouchMode(true);
        control.setBackgroundResource(R.drawable.webview_custom);

        contentContainer = (LinearLayout) findViewById(R.id.content_container);
        // Three cases. With no current tab a new tab gets a fresh WebView. On ARC the current
        // tab's existing WebView is reused and first detached from its old parent, since addView
        // throws for a child that already has one. Otherwise the current tab gets a fresh WebView
        // that replaces its old browser.
        Tab tabCurr = webGui.getTabControl().getCurrent();
        if (tabCurr == null) {
            Tab tabNew = webGui.addTab();
            contentHelper = createContent(tabNew);
            tabNew.setBrowser(contentHelper);
            content = contentHelper.getWebView();
            // Already on the UI thread here, so runOnUiThread inside clearContentCache runs at
            // once, after content has been assigned.
            clearContentCache();
        } else if (ApplicationUtils.isArc(HtmlActivity.this)) {
            contentHelper = (WebViewHelper) tabCurr.getBrowser();
            content = contentHelper.getWebView();
            ((ViewGroup)content.getParent()).removeView(content);
        } else {
            contentHelper = createContent(tabCurr);
            tabCurr.setBrowser(contentHelper);
            content = contentHelper.getWebView();
            clearContentCache();
        }

        // The container holds exactly one content view: the one for the tab being shown.
        contentContainer.removeAllViews();
        contentContainer.addView(content);

        // The control client is attached only after content exists, so callbacks reaching this
        // activity find both views set.
        WebViewClientControl control_client = new WebViewClientControl(this, control);
        control.setWebViewClient(control_client);

        if (getActionBar() != null)
        {
            getActionBar().hide();
        }

        // DEFAULT mode gives the control view the whole display height and hides content.
        setDisplayMode(DisplayMode.DEFAULT);

        // web GUI initialisation comes last, after both WebViews and the display mode are ready.
        PeigApplication.getWebGui().init();
    }

    @Override
    public void onResume()
    {
        Log.d(LOG_TAG, ".onResume");

        super.onResume();

        Log.d(LOG_TAG, "restored " + PeigApplication.restoredFromSessions);
        int tabSessionCount = webGui.getPersistence1().getSessions().size();
        // The restore path needs three things: the app came back from saved sessions, at least one
        // session is stored, and the prefs setup value equals 2.
        boolean isPinSetup = webGui.getPrefs().getSetup() == 2;
        if (PeigApplication.restoredFromSessions && tabSessionCount > 0 && isPinSetup) {
            agreeRestore = false;
            boolean showDialog = PeigApplication.showRestoreDialog;
            // The dialog is shown at most once, because the flag is cleared before it is built.
            if (showDialog) {
                PeigApplication.showRestoreDialog = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String title = tabSessionCount == 1 ? webGui.getPeigRes().get_restore_tab() : webGui.getPeigRes().get_restore_tabs();
                builder.setTitle(title);
                builder.setPositiveButton(webGui.getPeigRes().get_yes(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Restoring happens here, not at the check below, because show() returns
                        // before the user answers.
                        agreeRestore = true;
                        webGui.restoreTabSessions();
                        postOnResume();
                    }
                });
                builder.setNegativeButton(webGui.getPeigRes().get_no(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        agreeRestore = false;
                        // Declining empties the tab list, stores that empty list, and starts over
                        // with one new tab on the main screen.
                        webGui.getTabControl().getTabs().clear();
                        webGui.storeTabSessions();
                        webGui.addTab();
                        webGui.setScreen(PeigCommand.MAIN);
                        webGui.refreshResources();
                        PeigApplication.restoredFromSessions = false;
                        postOnResume();
                    }
                });
                builder.create().show();
            }

            // The dialog is asynchronous, so agreeRestore is still false from above when it has
            // just been shown. With showDialog true the test is !true || (false && true) = false,
            // and nothing is restored yet. With showDialog false it is true, and sessions are
            // restored right away.
            if (!showDialog || agreeRestore && showDialog) {
                webGui.restoreTabSessions();
            }

            // Both flags are reset so the next resume takes the else branch.
            PeigApplication.showRestoreDialog = false;
            PeigApplication.restoredFromSessions = false;
        } else {
            PeigApplication.restoredFromSessions = false;
            postOnResume();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.d(LOG_TAG, ".onDestroy");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ke)
    {
        // Keyboard shortcuts apply only on ARC; each event is kept so isCtrlPressed can inspect
        // it.
        if (ApplicationUtils.isArc(this)) {
            keyEvent = ke;

            if (ke.getAction() == KeyEvent.ACTION_DOWN)
            {
                if (ke.isCtrlPressed())
                {
                    int keycode = ke.getKeyCode();

                    // Ctrl+W closes the current tab, or finishes the app when it is the last tab.
                    if (keycode == KeyEvent.KEYCODE_W) {
                        if (webGui.getTabControl().count() > 1) {
                            webGui.closeTab(webGui.getTabControl().getCurrentTab());
                            webGui.refreshResources();
                        } else finishApplication();
                        return true;
                    }
                    // Ctrl+T and Ctrl+N do the same thing: add a tab and show the main screen.
                    if (keycode == KeyEvent.KEYCODE_T) {
                        webGui.addTab();
                        webGui.setScreen(PeigCommand.MAIN);
                        webGui.refreshResources();
                        return true;
                    }
                    if (keycode == KeyEvent.KEYCODE_R) {
                        webGui.browserReload();
                        webGui.refreshResources();
                        return true;
                    }
                    if (keycode == KeyEvent.KEYCODE_N) {
                        webGui.addTab();
                        webGui.setScreen(PeigCommand.MAIN);
                        webGui.refreshResources();
                        return true;
                    }
                    // Ctrl+Tab moves to the next tab and Ctrl+Shift+Tab to the previous one; the
                    // event is consumed even when only one tab exists.
                    if (keycode == KeyEvent.KEYCODE_TAB) {
                        if (webGui.getTabControl().count() > 1) {
                            if (ke.isShiftPressed()) {
                                webGui.previousTab();
                            } else webGui.nextTab();
                            webGui.refreshResources();
                        }
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(ke);
    }

    /**
     * True only when the last stored event is a key-down of a Ctrl key itself with the Ctrl meta
     * state set. keyEvent is stored only on ARC, so on other devices it stays null and this
     * returns false.
     */
    public boolean isCtrlPressed()
    {
        return keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                && keyEvent.isCtrlPressed() && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT || keyEvent.getKeyCode() == KeyEvent.KEYCODE_CTRL_RIGHT);
    }

    private void postOnResume()
    {
        // The control view is reloaded with the directive on every pass through here, whether or
        // not the dialog was shown.
        control.loadUrl(PeigApplication.getWebGui().getPeigDirective());

        setPageTitle("Peig");
        setActionBarBackgroundColor(getCurrentColor());

        // A negative store status skips keep-screen-on and all URI handling.
        if (application.getPeigStoreStatus() >= 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (getIntent().getData() != null) {

                uri = getIntent().getData();

                // The data is cleared from the intent so a later resume does not process the same
                // URI again.
                getIntent().setData(null);

                // A URI with an "invoke" parameter returns RESULT_OK with this package name to the
                // caller and finishes without authenticating.
                if (uri.getQueryParameter("invoke") != null) {
                    Intent data = new Intent();
                    data.putExtra("package_name", getApplication().getPackageName());

                    setResult(Activity.RESULT_OK, data);

                    finish();
                }
                else {

                    String topActivityClass = BaseHelperActivity.detectTopActivityClass(this);
                    if (topActivityClass != null) {
                        application.addTopActivityClass(topActivityClass);
                    }

                    Log.d(LOG_TAG, "Uri " + uri);

                    LoginProcessorAndroid.setPeigStatus(PeigApplication.getPrefs().isOn());

                    // startAuth runs on a new thread, so it must not touch views directly.
                    new Thread(new Runnable() {
                        public void run() {
                            startAuth();
                        }
                    }).start();
                }
            }
        }

        // On ARC, a current tab that already has a non-empty URL switches the screen to browser
        // mode.
        if (ApplicationUtils.isArc(this) && webGui.getTabControl().getCurrent().getUrl() != null
            && !webGui.getTabControl().getCurrent().getUrl().isEmpty()) {
            setDisplayMode(DisplayMode.BROWSER);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 1027 is forwarded, and only to the chrome client of the current
        // content view; other results are dropped.
        if (requestCode == 1027) {
            contentHelper.getWebChromeClientOne().onActivityResult(requestCode, resultCode, data);
        }
    }

    private void startAuth()
    {
        Log.d(LOG_TAG, ".startAuth with uri " + uri);

        if (uri == null) return;

        String query = uri.getQuery();
        // No authentication happens when the URI has no query or when the query contains page=qr,
        // page=history, page=directory or page=settings.
        if (query != null && !query.contains("page=qr") && !query.contains("page=history")
                && !query.contains("page=directory") && !query.contains("page=settings")) {

            if (uri == null) {
                return;
            }

            Log.d(LOG_TAG, ".doInBackground, uri = " + uri);

            LoginProcessorHtml loginProcessor = new LoginProcessorHtml(PeigApplication.getInstance().getPeigCoreEnv());

            PeigInputType inputType = null;
            // An explicit "type" parameter wins: web, qr and app map to URI schema, QR code and
            // native. Any other value falls through to the flags below.
            String parType = uri.getQueryParameter("type");
            if (parType != null) {
                if (parType.equals("web")) {
                    inputType = PeigInputType.PEIG_INP_TYPE_ANDROID_URI_SCHEMA;
                } else if (parType.equals("qr")) {
                    inputType = PeigInputType.PEIG_INP_TYPE_ANDROID_QR_CODE;
                } else if (parType.equals("app")) {
                    inputType = PeigInputType.PEIG_INP_TYPE_ANDROID_NATIVE;
                }
            }

            boolean parQr = (uri.getQueryParameter("qr") != null && uri.getQueryParameter("qr").equals("1"));

            boolean parEqr = uri.getQueryParameter("eqr") != null
                    && uri.getQueryParameter("eqr").equals("1");

            boolean parCommandLine = uri.getQueryParameter("eqr") != null
                    && uri.getQueryParameter("eqr").equals("2");

            boolean parEqr3 = uri.getQueryParameter("eqr") != null
                    && uri.getQueryParameter("eqr").equals("3");

            // Fallback when no type was given: qr=1 or eqr=1 gives QR code, eqr=2 gives command
            // line, and anything else gives URI schema. For example "?eqr=2" gives COMMAND_LINE,
            // while "?type=web&qr=1" gives URI schema because type is checked first.
            if (inputType == null) {
                if (parQr) {
                    inputType = PeigInputType.PEIG_INP_TYPE_ANDROID_QR_CODE;
                } else if (parEqr) {
                    inputType = PeigInputType.PEIG_INP_TYPE_ANDROID_QR_CODE;
                }
                else if (parCommandLine) {
                    inputType = PeigInputType.PEIG_INP_TYPE_COMMAND_LINE;
                } else {
                    inputType = PeigInputType.PEIG_INP_TYPE_ANDROID_URI_SCHEMA;
                }
            }

            Log.d(LOG_TAG, "Start auth task, InputType=" + inputType);

            // startAuthentication fills the processor's result and return URL, which the lines
            // below read.
            loginProcessor.startAuthentication(uri.toString(), inputType);

            // CLOSE_PEIG only refreshes. BACK_TO_READER returns without even refreshing. Any other
            // action loads the return URL and then refreshes.
            if (loginProcessor.getResult().getPeigFinalAction() == PeigFinalActionType.CLOSE_PEIG) {
                // no page to load, only refresh
            } else if (loginProcessor.getResult().getPeigFinalAction() == PeigFinalActionType.BACK_TO_READER) {
                return;
            } else {
                PeigApplication.getWebGui().loadPage(loginProcessor.getReturnUrl());
            }

            PeigApplication.getWebGui().refreshResources();
        }
    }

    @Deprecated
    public void setControlHtml(final String html)
    {
        Log.d(LOG_TAG, ".setControlHtml");
    }

    public void setContentUrl(final String url)
    {
        Log.d(LOG_TAG, ".setContentUrl, url=" + url);

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Made visible first because DEFAULT mode leaves content GONE with zero height.
                content.setVisibility(View.VISIBLE);

                content.loadUrl(url);

                content.refreshDrawableState();
                content.requestLayout();
                content.getParent().requestLayout();
            }
        });
    }

    public void setContentHtml(final String html)
    {
        Log.d(LOG_TAG, ".setContentHtml");

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Base64 lets loadData take the markup as-is, without percent-escaping characters
                // such as '#' or '%'. getBytes uses the platform charset, which is UTF-8 on
                // Android and matches the declared charset.
                String encoded = Base64.encodeToString(html.getBytes(), Base64.DEFAULT);

                content.loadData(encoded, "text/html; charset=UTF-8", "base64");

                content.refreshDrawableState();
                content.requestLayout();
                content.getParent().requestLayout();
            }
        });
    }

    public void clearContentCache()
    {
        Log.d(LOG_TAG, ".clearContentCache");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cookies live in the process-wide CookieManager, so this also clears cookies seen
                // by the control view and every other tab. Any exception is swallowed so the
                // remaining steps are simply skipped.
                try {
                    content.clearCache(true);
                    content.clearSslPreferences();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.d(LOG_TAG, "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP));
                        CookieManager.getInstance().removeAllCookies(null);
                        CookieManager.getInstance().flush();
                    } else {
                        Log.d(LOG_TAG, "Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP));

                        // Before Lollipop, cookie removal goes through CookieSyncManager, which
                        // must be created and started before the removal and synced afterwards to
                        // persist it.
                        CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(mContext);
                        cookieSyncMngr.startSync();
                        CookieManager cookieManager=CookieManager.getInstance();
                        cookieManager.removeAllCookie();
                        cookieManager.removeSessionCookie();
                        cookieSyncMngr.stopSync();
                        cookieSyncMngr.sync();
                    }

                    // Also clears the content client's own cache for the current tab.
                    contentHelper.getWebViewClientContent().clearCache();
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    protected void finishApplication()
    {
        // The unfinished-operation flag is cleared before restartAndFinish.
        application.setUnfinishedOperation(false);

        if (ApplicationUtils.IS_JELLY_BEAN_OR_NEWER)
        {
            helper.restartAndFinish();
        }
        else
        {
            helper.restartAndFinish();
        }
    }

    public void setDisplayMode(final DisplayMode displayMode)
    {
        // The mode is stored at once, while the layout change runs on the UI thread.
        this.displayMode = displayMode;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int controlHeight = 0;
                int contentHeight = 0;
                int heightDisplay = metrics.heightPixels;

                // The QR setup view is collapsed on every mode change, so a running scan layout is
                // always undone here.
                View serverItemSetup = findViewById(R.id.fgServerItemSetup);
                ViewGroup.LayoutParams paramsServerItemSetup = serverItemSetup.getLayoutParams();
                paramsServerItemSetup.height = 0;
                serverItemSetup.setVisibility(View.GONE);
                control.getParent().requestLayout();

                getWindow().getDecorView().findViewById(android.R.id.content).invalidate();

                // outside the browser modes the control view fills the whole display
                if (displayMode == DisplayMode.BROWSER || displayMode == DisplayMode.MYPEIG) {
                    controlHeight = H_CONTROL_SMALL;
                    contentHeight = heightDisplay - controlHeight;
                }
                else if (displayMode == DisplayMode.DEFAULT) {
                    controlHeight = heightDisplay;
                    contentHeight = 0;
                } else if (displayMode == DisplayMode.AUTH) {
                    controlHeight = heightDisplay;
                    contentHeight = 0;
                } else {
                    controlHeight = heightDisplay;
                    contentHeight = 0;
                }

                ViewGroup.LayoutParams params = control.getLayoutParams();
                params.height = controlHeight;
                control.setLayoutParams(params);

                // Visibility follows height: a zero-height view is set GONE so it takes no space
                // in the layout.
                if (controlHeight != 0) {
                    control.setVisibility(View.VISIBLE);
                } else control.setVisibility(View.GONE);

                params = content.getLayoutParams();
                params.height = contentHeight;
                content.setLayoutParams(params);

                if (contentHeight != 0) {
                    content.setVisibility(View.VISIBLE);
                } else content.setVisibility(View.GONE);

                content.requestLayout();
                control.requestLayout();

                control.refreshDrawableState();
                control.getParent().requestLayout();
                getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
            }
        });
    }

    public void startScan()
    {
        Log.d(LOG_TAG, "startScan");

        // Nothing happens unless checkPermission() passes.
        if (checkPermission())
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Content is hidden, control shrinks to H_CONTROL_SMALL, and the setup view
                    // fills the rest. With a 1920 px display on non-ARC the setup view gets 1920 -
                    // 150 = 1770.
                    content.setVisibility(View.GONE);
                    content.requestLayout();

                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    int heightDisplay = metrics.heightPixels;

                    ViewGroup.LayoutParams params = control.getLayoutParams();
                    params.height = H_CONTROL_SMALL;

                    control.setLayoutParams(params);
                    control.setVisibility(View.VISIBLE);
                    control.requestLayout();

                    View serverItemSetup = findViewById(R.id.fgServerItemSetup);
                    ViewGroup.LayoutParams paramsServerItemSetup = serverItemSetup.getLayoutParams();
                    paramsServerItemSetup.height = heightDisplay - H_CONTROL_SMALL;

                    serverItemSetup.setBackgroundColor(Color.TRANSPARENT);
                    serverItemSetup.setVisibility(View.VISIBLE);
                    serverItemSetup.setLayoutParams(paramsServerItemSetup);
                    serverItemSetup.refreshDrawableState();
                    serverItemSetup.requestLayout();

                    control.getParent().requestLayout();
                    // mAttachedQRCodeFragment must already be set through setInstance, or this
                    // call fails.
                    mAttachedQRCodeFragment.handleResume();
                }
            });
        }
    }

    @Override
    protected void onRequestPermissionsResultCamera(int result)
    {
        Log.d(LOG_TAG, ".onRequestPermissionsResultCamera");

        // A refused permission sends the user to the settings screen instead of scanning.
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    PeigApplication.getWebGui().setScreen(PeigCommand.SETTINGS);
                    PeigApplication.getWebGui().refreshResources();
                }
            });
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // On the UI thread, runOnUiThread runs at once, so stopScan (and its
                    // setDisplayMode DEFAULT) finishes before startScan rebuilds the scan layout.
                    stopScan();
                    startScan();
                    mAttachedQRCodeFragment.handlePostDialog();
                }
            });
        }
    }

    @Override
    protected void onRequestPermissionResultWriteStorage(int grantResult) {
        Log.d(LOG_TAG, ".onRequestPermissionResultWriteStorage");

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });
    }

    public void stopScan()
    {
        Log.d(LOG_TAG, "stopScan");


        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                View serverItemSetup = findViewById(R.id.fgServerItemSetup);
                // Set INVISIBLE here, but setDisplayMode just after turns it GONE with zero
                // height.
                serverItemSetup.setVisibility(View.INVISIBLE);

                mAttachedQRCodeFragment.unhandleResume();

                setDisplayMode(DisplayMode.DEFAULT);
            }
        });
    }

    public void executeScript(final String script)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs in the current tab's content view; the script's result is discarded.
                content.evaluateJavascript(script, null);
            }
        });
    }

    public void setInstance(QRCodeFragment mAttachedQRCodeFragment)
    {
        this.mAttachedQRCodeFragment = mAttachedQRCodeFragment;
    }

    public X509Certificate getContentCertificate() {
        X509Certificate x509Certificate = null;

        SslCertificate sslCertificate = content.getCertificate();
        if (sslCertificate == null) {
            return x509Certificate;
        }

        // SslCertificate exposes its encoded X.509 form through the saved Bundle; those bytes are
        // parsed back into an X509Certificate.
        Bundle bundle = SslCertificate.saveState(sslCertificate);
        byte[] bytes = bundle.getByteArray("x509-certificate");

        // Returns null when there is no certificate, no encoded bytes, or a parsing error, which
        // is swallowed.
        if (bytes != null) {
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(bytes));
                x509Certificate = (X509Certificate) cert;
            } catch (Exception e) {}
        }

        return x509Certificate;
    }

    @Override
    protected void onApplicationSentToBackground()
    {
        // Going to background releases the auth lock, stops any scan and persists the tabs for a
        // later restore.
        PeigCorePublic.unlockAuth();
        PeigApplication.getWebGui().stopScan();
        PeigApplication.getWebGui().storeTabSessions();
    }

    @Override
    protected void onApplicationBroughtFromBackground()
    {
        PeigApplication.checkRestoredTabs();
    }

    /**
     * Selecting the index saved before addTab keeps the earlier tab selected, so the new page
     * opens in the background.
     */
    private Tab onNewPage(String url) {
        Tab selectedTab = webGui.getTabControl().getCurrent();

        Tab newTab = webGui.addTab(url);
        webGui.getTabControl().selectTab(selectedTab.getIndex());

        return newTab;
    }

    /**
     * Like onNewPage, but ends with the new tab selected.
     */
    public void onNewPageAndSelect(String url) {
        Tab newTab = onNewPage(url);
        webGui.getTabControl().selectTab(newTab.getIndex());
    }

    private WebViewHelper createContent(Tab tab)
    {
        Log.d(LOG_TAG, "createContent");

        WebView web;

        // Only ARC uses CustomWebView, whose new-page callback opens pages as background tabs
        // through onNewPage.
        if (ApplicationUtils.isArc(this)) {
            web = new CustomWebView(this, new CustomWebView.OnPageListener() {
                @Override
                public void onNewPage(String url) {
                    HtmlActivity.this.onNewPage(url);
                }
            });
        } else {
            web = new WebView(this);
        }

        WebSettings content_settings = web.getSettings();

        content_settings.setDefaultTextEncodingName("utf-8");
        content_settings.setSupportZoom(true);
        content_settings.setBuiltInZoomControls(false);
        content_settings.setDisplayZoomControls(false);

        String userAgent = content_settings.getUserAgentString();

        Log.v(LOG_TAG, userAgent);

        // On ARC the default user agent is replaced by a desktop Chrome-style string with the
        // installed WebView version; every build then appends a fixed marker and the app version
        // name.
        if (ApplicationUtils.isArc(this)) {
            userAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/"
                    + ApplicationUtils.getWebViewVersion(this) + " Safari/537.36";
        }
        userAgent += " DRALENIA " + ApplicationUtils.getVersionName(PeigApplication.getInstance());
        content_settings.setUserAgentString(userAgent);

        content_settings.setJavaScriptEnabled(true);
        content_settings.setAllowContentAccess(true);
        content_settings.setDomStorageEnabled(true);

        content_settings.setBlockNetworkLoads(false);
        content_settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        content_settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        content_settings.setMediaPlaybackRequiresUserGesture(false);

        // Multiple-window support, media playback without a gesture, third-party cookies and file
        // access are enabled only for content views.
        content_settings.setSupportMultipleWindows(true);

        web.setVerticalScrollBarEnabled(false);
        web.setScrollbarFadingEnabled(false);
        web.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);

        if (ApplicationUtils.isAndroidKitKat())
        {
            web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else
        {
            web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        web.clearHistory();
        web.setBackgroundResource(R.drawable.webview_custom);

        final WebViewClientContent webViewClientContent = new WebViewClientContent(this, web);
        web.setWebViewClient(webViewClientContent);
        // The client and chrome client are bound to this tab; callers still attach the returned
        // helper with tab.setBrowser.
        webViewClientContent.setTab(tab);

        WebChromeClientOne webChromeClientOne = new WebChromeClientOne(tab);
        webChromeClientOne.setActivity(this);

        web.setWebChromeClient(webChromeClientOne);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(web, true);

        web.getSettings().setAllowFileAccess(true);
        // Downloads from this view go to onDownloadStart together with this tab's client, so
        // progress shows on the tab that started them.
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                HtmlActivity.this.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength, webViewClientContent);
            }
        });

        WebViewHelper contentHelper = new WebViewHelper();
        contentHelper.setWebView(web);
        contentHelper.setWebViewClientContent(webViewClientContent);
        contentHelper.setWebChromeClientOne(webChromeClientOne);

        return contentHelper;
    }

    private void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength, final WebViewClientContent webViewClientContent) {

        // Without write-storage permission this requests it and returns without queueing the
        // download.
        if (!checkPermissionWriteStorage()) {
            requestPermissionWriteStorage();
            return;
        }

        Log.d(LOG_TAG, ".onDownloadStart, url=" + url + ", mimeType=" + mimetype);

        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);

        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));

        // The WebView's cookies for the URL are forwarded so DownloadManager fetches with the same
        // session.
        String cookies = CookieManager.getInstance().getCookie(url);
        request.addRequestHeader("cookie", cookies);

        request.setMimeType(mimetype);
        request.addRequestHeader("User-Agent", userAgent);
        request.setDescription("Downloading file...");
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file lands in the public Downloads directory under the name guessed from URL,
        // Content-Disposition and MIME type.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        final long id = dm.enqueue(request);

        // The history entry is added as unfinished; the receiver below marks it finished when this
        // download's id completes.
        final DownloadHistory downloadHistory = new DownloadHistory();
        downloadHistory.setFileName(fileName);
        downloadHistory.setUrl(url);
        String dt = LocalDate.now().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG));
        downloadHistory.setDate(dt);
        downloadHistory.setFinished(false);
        downloadHistory.setShowCancel(false);

        webGui.getPersistence1().addDownload(downloadHistory);

        webViewClientContent.hideProgress();
        webViewClientContent.showDownloadProgress();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(LOG_TAG, ".onReceive, intent=" + intent);

                // the completion of another download is not this one's
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) {
                    return;
                }
                webViewClientContent.hideDownloadProgress();

                unregisterReceiver(webViewClientContent, this);

                downloadHistory.setFinished(true);
            }
        };

        // The client keeps the receiver so it can be unregistered from elsewhere.
        webViewClientContent.setReceiver(receiver);

        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Clears the client's reference only if it still points to this receiver, since a later
     * download on the same tab may have replaced it.
     */
    private void unregisterReceiver(WebViewClientContent webViewClientContent, BroadcastReceiver receiver) {
        unregisterReceiver(receiver);
        if (webViewClientContent.getreceiver() == receiver) {
            webViewClientContent.setReceiver(null);
        }
    }

    public void addTab(final Tab tab) {
        // Builds a fresh WebView for the tab on the UI thread, makes it the shown content and
        // loads the tab's URL when it has one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contentHelper = createContent(tab);

                content = contentHelper.getWebView();

                contentContainer.removeAllViews();
                contentContainer.addView(content);

                tab.setBrowser(contentHelper);

                if (tab.getUrl() != null) {
                    content.loadUrl(tab.getUrl());
                }
            }
        });
    }

    /**
     * Reuses the WebView already stored in the tab, so the page is not reloaded. The container is
     * changed on the calling thread, which therefore has to be the UI thread.
     */
    public boolean selectTab(Tab tab) {
        contentHelper = (WebViewHelper) tab.getBrowser();

        content = contentHelper.getWebView();

        contentContainer.removeAllViews();
        contentContainer.addView(content);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

        return true;
    }

    /**
     * Destroys the tab's client and WebView on the UI thread; it does not touch the container or
     * the content field, and it returns false.
     */
    public boolean closeTab(final Tab tab) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebViewHelper contentHelper = (WebViewHelper) tab.getBrowser();
                contentHelper.getWebViewClientContent().destroy();
                contentHelper.getWebView().destroy();
            }
        });
        return false;
    }

    public String getContentUrl() {
        // Off the UI thread the URL cannot be read, so this schedules a refresh of cachedUrl and
        // returns the previous value at once. The very first such call returns the initial empty
        // string.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getContentUrl();
                }
            });
            return cachedUrl;
        } else {
            cachedUrl = getContent().getUrl();
        }

        return cachedUrl;
    }

    /**
     * Reloads the control view with the current directive; safe to call from any thread because it
     * goes through runOnUiThread.
     */
    public void refreshControl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getControl().loadUrl(PeigApplication.getWebGui().getPeigDirective());
            }
        });
    }
}
