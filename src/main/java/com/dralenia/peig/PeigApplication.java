/*
 * Android Application subclass that builds the app's shared objects when the process starts:
 * logging, Firebase, security providers, storage, persistence, web GUI, user workflow and the core
 * store and environment. onCreate records the static instance and context and calls appInitialize.
 * appInitialize builds the disc store, persistence, prefs, web GUI and workflow, then calls
 * appInitialize2, which builds the core store and environment from them and switches the store on,
 * before the environment is handed back to the workflow. The static getters return null until
 * onCreate has run. The instance also tracks background state, top activity classes, URIs already
 * seen, and listeners for authentication results and QR code display.
 */
package com.dralenia.peig;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.dralenia.binding.BindingConvertor_ref;
import com.dralenia.binding.BindingCore;
import com.dralenia.common.log.ExceptionListener;
import com.dralenia.common.log.Log;
import com.dralenia.env.BindingConvertorCN1;
import com.dralenia.env.DeviceIdentification;
import com.dralenia.env.PEIG_buildParams;
import com.dralenia.env.PEIG_buildParams_impl_00;
import com.dralenia.env.PeigCoreEnv;
import com.dralenia.env.PeigCorePublic;
import com.dralenia.env.PeigCoreR5ConvertorCN1;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.env.PeigCoreStore;
import com.dralenia.env.PeigCoreSystemIO;
import com.dralenia.env.PeigCryptoServices;
import com.dralenia.env.PeigSystemIO;
import com.dralenia.peig.common.log.ExceptionListenerImpl;
import com.dralenia.peig.common.log.LogImpl;
import com.dralenia.peig.communication.LoginProcessorHtml;
import com.dralenia.peig.communication.PeigSenderAndroid;
import com.dralenia.peig.env.PeigStoreDiscAndroid;
import com.dralenia.peig.env.PeigUserWorkflowHtmlAndroid;
import com.dralenia.peig.env.RecordStoreFileHandler;
import com.dralenia.peig.env.RecordStoreFileHandlerImpl;
import com.dralenia.peig.env.WebGuiAndroid;
import com.dralenia.peig.persistence.PeigPersistenceFile;
import com.dralenia.peig.persistence.PeigPersistenceFileAndroid;
import com.dralenia.peig.root.RootDetectTests;
import com.dralenia.peig.security.provider.crypto.util.ObscuredSharedPreferences;
import com.dralenia.peig.service.fcm.FirebaseHelper;
import com.dralenia.peig.ui.common.ActivityHelper;
import com.dralenia.peig.ui.peig.activity.ImageProcessorHtml;
import com.dralenia.peig.ui.service.MessengerHandler;
import com.dralenia.peig.utils.ApplicationUtils;
import com.dralenia.peig.utils.MotionManager;
import com.dralenia.peig.utils.PrefsAndroid;
import com.dralenia.peig.utils.TouchManager;
import com.dralenia.peig_core.PeigCore;
import com.dralenia.peig_core.PeigCoreResult;
import com.dralenia.security.provider.crypto.CryptoProvider;
import com.dralenia.security.provider.crypto.EntropySeed;
import com.dralenia.util.res.LangTablesImpl;
import com.dralenia.util.res.PeigRes;
import com.google.firebase.FirebaseApp;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashSet;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.conscrypt.Conscrypt;

public class PeigApplication extends Application {

    private static final String LOG_TAG = "PeigApplication";
    /**
     * Loaded in appInitialize; it is null before that, which is why onCreate sets the language
     * only after initialisation.
     */
    private static PrefsAndroid prefs;

    /**
     * Both restore flags are set only by checkRestoredTabs.
     */
    public static boolean showRestoreDialog = false;

    public static boolean restoredFromSessions = false;


    public static String buildVariant = "release";

    /**
     * Assigned in onCreate just before appInitialize.
     */
    private static PeigApplication instance;
    protected RecordStoreFileHandler mFileHandler;
    protected PeigStoreDiscAndroid mDisc;
    protected PeigPersistenceFile mPersistence;
    protected PeigCoreStore mPeigCoreStore;
    protected PeigCoreEnv mPeigCoreEnv;
    protected PeigCallback mPeigCallback;
    protected UICallback mUICallback;
    protected PeigRes mPeigRes;
    protected PeigUserWorkflowHtmlAndroid mUserWorkflow;
    protected LoginProcessorHtml mLoginProcessor;
    /**
     * Result of getPeigStore().switchOn(). A value of 0 triggers a store sync, -8 marks a native
     * link failure and -9 marks any other failure during switch-on.
     */
    protected int mPeigStoreStatus;
    private FinishAuthenticationListener finishAuthenticationListener;
    private DisplayCodeListener displayCodeListener;
    protected static WebGuiAndroid webGui;
    /**
     * Holds the ANDROID_ID text, or "androidId" when reading it throws.
     */
    protected static String deviceId;
    private static Context mContext;
    private static Provider SslProvider;
    private static Provider SecureRandomProvider;
    private static Provider SecurityProvider;
    private MessengerHandler mMessengerHandler;
    private boolean isApplicationInBackground;
    private ActivityHelper helper;
    //flag indicating that some important process is in progress - e.g. updating keys
    protected boolean unfinishedOperation = false;
    /**
     * id of the extra dialog which is displayed
     */
    private String extraDialogId;
    /**
     * stores classes of activities which are currently(or were lastly) on top
     */
    private ArrayList<String> topActivitiesClasses;

    /**
     * The single build-parameter object passed to both the disc store and the core store.
     */
    private PEIG_buildParams impl;

    /**
     * Raw set of URIs seen by checkAllowUri. Nothing in this class removes entries, so each URI is
     * allowed once per process.
     */
    private HashSet requestedUri;

    /**
     * The three listener types below are only stored and returned by this class; it never calls
     * them itself.
     */
    public interface FinishAuthenticationListener {
        /**
         * @param result:       PeigCoreResult
         * @param resStr:        String - response of HTML forms or AppURI.
         */
        void onFinishAuthentication(PeigCoreResult result, String resStr);
    }

    public interface DisplayCodeListener {
        /**
         * @param qrCode: QR code to display
         */
        void onDisplayQRCode(String qrCode);
    }

    public interface PeigCallback {
        void onInitialized(Object caller);
    }

    /**
     * Logging is wired in the constructor so that it works before onCreate. Debug output stays on
     * until onCreate reads the debuggable flag.
     */
    public PeigApplication() {
        Log.setImpl(new LogImpl());
        Log.setDebug(true);
        ExceptionListener.setImpl(new ExceptionListenerImpl(this));
    }

    public static PeigApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        Log.d("PeigApplication", ".onCreate");
        super.onCreate();
        // All five log levels follow FLAG_DEBUGGABLE, so a non-debuggable build switches each of
        // them off.
        Log.setDebug((0 != (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)));
        Log.setInfo((0 != (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)));
        Log.setVerbose((0 != (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)));
        Log.setError((0 != (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)));
        Log.setWarning((0 != (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)));

        //register activities listener
        mMessengerHandler = new MessengerHandler(this);

        // Created before anything can call addTopActivityClass or clearTopActivities, which would
        // otherwise hit a null list.
        topActivitiesClasses = new ArrayList<String>();

        mPeigRes = new PeigRes(new LangTablesImpl(getApplicationContext()));

        // Must exist before checkAllowUri is first called.
        requestedUri = new HashSet();

        // initialize Firebase Helper
        FirebaseApp.initializeApp(getApplicationContext(), FirebaseHelper.getOptions(getApplicationContext()));

        // getInstance and getContext return null until these two assignments.
        instance = this;
        mContext = instance;
        // Must run before the language lines below, because it loads the prefs that they read.
        appInitialize();
        //set default language as given in the application
        ActivityHelper.switchLanguage(getApplicationContext(), getPrefs().getLanguage());
        mPeigRes.setLang(getPrefs().getLanguage());
    }

    public PeigCoreEnv getPeigCoreEnv() {
        return mPeigCoreEnv;
    }

    public PeigCoreStore getPeigStore() {
        return mPeigCoreStore;
    }

    public PeigStoreDiscAndroid getPeigDisc() {
        return mDisc;
    }

    public PeigRes getPeigRes() {
        return mPeigRes;
    }

    public PeigPersistenceFile getPeigPersistence() {
        return mPersistence;
    }

    public void appInitialize() {
        // The background flag is cleared and the root tests and auth unlock run at startup, just
        // as they do on each return from the background.
        sentApplicationBroughtFromBackground();

        SecurityProvider = new BouncyCastleProvider();
        SecureRandomProvider = new CryptoProvider();
        SslProvider = Conscrypt.newProvider();

        //initialize entropy seed provider (as fist!)
        EntropySeed.initialize(ObscuredSharedPreferences.newInstance(this));

        //initialize motion
        MotionManager.initialize(this);
        //initialize touch
        TouchManager.initialize(this);

        // Version name and code are passed to DeviceIdentification. A lookup failure is ignored
        // and startup continues.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            DeviceIdentification.setBuildVersion(pInfo.versionName);
            DeviceIdentification.setBuildNumber(String.valueOf(pInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
        }

        DeviceIdentification.setAndroid();

        // These global implementations are installed before any core object below is built.
        PeigCoreSystemIO.setInstance(new PeigSystemIO());
        PeigCoreR5Convertor_ref.instance = new PeigCoreR5ConvertorCN1();
        BindingConvertor_ref.instance = new BindingConvertorCN1();

        impl = new PEIG_buildParams_impl_00();
        impl.setDataPath("");


        mFileHandler = new RecordStoreFileHandlerImpl(this);
        mDisc = new PeigStoreDiscAndroid(this, impl);
        String defValue = "androidId";
        String deviceId;
        try {
            // The empty-string prefix turns a null ANDROID_ID into the text "null" instead of
            // leaving deviceId null.
            deviceId = "" + Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            deviceId = defValue;
        }
        PeigApplication.deviceId = deviceId;
        try {
            // The token identification is the device id's bytes in the platform default charset. A
            // failure is logged and startup continues.
            mDisc.setTokenIdentification(PeigApplication.deviceId.getBytes());
        } catch (Exception e) {
            Log.e("PeigApplication", "ID read failed. " + e.getMessage());
        }

        // Persistence wraps mDisc, so the disc store must be built first.
        mPersistence = new PeigPersistenceFileAndroid(mDisc);

        prefs = PrefsAndroid.load();
        webGui = new WebGuiAndroid();
        webGui.setPersistence(mPersistence);
        // The workflow takes the web GUI, disc, persistence and resources, so all of them must
        // already be set.
        mUserWorkflow = new PeigUserWorkflowHtmlAndroid(webGui, new ImageProcessorHtml(this), getPeigDisc(), getPeigPersistence(), getPeigRes());


        // appInitialize2 needs mDisc, impl and mUserWorkflow from the steps above. It produces the
        // environment that the next line hands to the workflow.
        appInitialize2();

        mUserWorkflow.setPeigCoreEnv(getPeigCoreEnv());

        if (!ApplicationUtils.isAndroidPie()) {
            Security.addProvider(SecurityProvider);
        }
        Security.addProvider(SecureRandomProvider);
        if (SecureRandomProvider != null) {
            Security.addProvider(SecureRandomProvider);
        }

        // Removing first and then inserting at position 1 makes BouncyCastle the most-preferred
        // JCA provider. insertProviderAt does nothing for a provider that is already installed.
        if (!ApplicationUtils.isAndroidPie()) {
            Security.removeProvider(SecurityProvider.getName());
            Security.insertProviderAt(SecurityProvider, 1);
        }
        if (!ApplicationUtils.isAndroidPie()) {
            PeigCryptoServices.securityProvider = SecurityProvider;
        }
        PeigCryptoServices.secureRandomProvider = SecureRandomProvider;

        // A power-on failure is logged and startup continues.
        try {
            BindingCore.powerOn();
        } catch (Exception e) {
            Log.e(LOG_TAG, "BindingCore powerOn failed. " + e.getMessage(), e);
        }
    }

    private void appInitialize2() {
        // Builds the core store, environment and login processor from the current workflow and
        // disc, then switches the store on.
        mPeigCoreStore = new PeigCoreStore(mDisc, mUserWorkflow, impl);
        mPeigCoreEnv = new PeigCoreEnv(mPeigCoreStore, mUserWorkflow);
        mLoginProcessor = new LoginProcessorHtml(getPeigCoreEnv());

        new PeigCore(0, getPeigCoreEnv(), new PeigSenderAndroid(""));

        mPeigStoreStatus = -2;
        try {
            // Only a status of exactly 0 leads to syncStore. Positive or negative results are kept
            // without further work. A sync failure is logged and the status stays 0.
            mPeigStoreStatus = getPeigStore().switchOn();
            Log.d(LOG_TAG, "PeigStoreStatus = " + mPeigStoreStatus);
            if (mPeigStoreStatus >= 0) {
                if (mPeigStoreStatus == 0) {
                    try {
                        getPeigStore().syncStore();
                    } catch (Exception iox) {
                        Log.e(LOG_TAG, "Sync PeigCoreStore failed [E]. " + iox.getMessage());
                        iox.printStackTrace();
                    }
                }
            }
        } catch (UnsatisfiedLinkError ulx) {
            // UnsatisfiedLinkError is caught ahead of Throwable so that a native-library failure
            // gets its own status, -8.
            Log.e(LOG_TAG, "SwitchOn failed. " + ulx.getMessage(), ulx);
            mPeigStoreStatus = -8;
        } catch (Throwable x) {
            Log.e(LOG_TAG, "SwitchOn failed. " + x.getMessage(), x);
            mPeigStoreStatus = -9;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Asks the runtime for a garbage collection after the framework's own low-memory handling.
        Runtime.getRuntime().gc();
    }

    public PeigUserWorkflowHtmlAndroid getUserWorkflow() {
        return mUserWorkflow;
    }

    /**
     * Swapping the workflow rebuilds the core store, environment and login processor and switches
     * the store on again. The new workflow then gets the environment and any UI callback already
     * registered.
     */
    public void setUserWorkflow(PeigUserWorkflowHtmlAndroid mUserWorkflow) {
        this.mUserWorkflow = mUserWorkflow;
        appInitialize2();
        this.mUserWorkflow.setPeigCoreEnv(getPeigCoreEnv());
        if (mUICallback != null) {
            this.mUserWorkflow.setUICallback(mUICallback);
        }
    }

    public LoginProcessorHtml getLoginProcessor() {
        return mLoginProcessor;
    }

    public int getPeigStoreStatus() {
        return mPeigStoreStatus;

    }

    public PeigCallback getPeigCallback() {
        return mPeigCallback;
    }

    public void setPeigCallback(PeigCallback mPeigCallback) {
        this.mPeigCallback = mPeigCallback;
    }

    public void setLoginProcessor(LoginProcessorHtml mLoginProcessor) {
        this.mLoginProcessor = mLoginProcessor;
    }

    public FinishAuthenticationListener getFinishAuthenticationListener() {
        return finishAuthenticationListener;
    }

    public void setFinishAuthenticationListener(FinishAuthenticationListener finishAuthenticationListener) {
        this.finishAuthenticationListener = finishAuthenticationListener;
    }

    public DisplayCodeListener getDisplayCodeListener() {
        return displayCodeListener;
    }

    public void setDisplayCodeListener(DisplayCodeListener displayCodeListener) {
        this.displayCodeListener = displayCodeListener;
    }

    /**
     * Returns the id stored in appInitialize; it is null before onCreate.
     */
    public static String getDevideId() {
        return deviceId;
    }

    /**
     * Returns the UI callback
     */
    public UICallback getUICallback() {
        return mUICallback;
    }

    /**
     * Sets the UI callback and passes it to the user workflow
     */
    public void setUICallback(UICallback mUICallback) {
        this.mUICallback = mUICallback;
        // Needs mUserWorkflow, so it must only be called after onCreate has finished.
        mUserWorkflow.setUICallback(mUICallback);
    }

    /**
     * Remembers the given URI.
     * Returns true for first time app call of given URI (and for null)
     */
    public boolean checkAllowUri(String uri) {
        if (uri == null) return true;
        // For example, the first call with "a" adds it and returns true, and every later call with
        // "a" returns false.
        if (requestedUri.contains(uri)) return false;
        requestedUri.add(uri);
        return true;
    }

    public MessengerHandler getMessengerHandler() {
        return mMessengerHandler;

    }

    public void sentApplicationBroughtToBackground() {
        isApplicationInBackground = true;
    }

    public void sentApplicationBroughtFromBackground() {
        // Runs the root tests and unlocks auth each time the app returns to the foreground, and
        // once at startup from appInitialize.
        isApplicationInBackground = false;
        RootDetectTests.makeTests();
        // Unlock auth by PEIG
        PeigCorePublic.unlockAuth();
    }

    public boolean isApplicationInBackground() {
        return isApplicationInBackground;
    }

    public boolean isUnfinishedOperation() {
        return unfinishedOperation;
    }

    public void setUnfinishedOperation(boolean unfinishedOperation) {
        this.unfinishedOperation = unfinishedOperation;
    }

    public void setExtraDialogId(String extraDialogsId) {
        this.extraDialogId = extraDialogsId;
    }

    public String getExtraDialogId() {
        return extraDialogId;
    }

    public ArrayList<String> getTopActivitiesClasses() {
        // Returns the live list, so callers' changes affect this instance.
        return topActivitiesClasses;
    }

    public void addTopActivityClass(String activityClass) {
        // Each class name is kept only once, in the order it was first added.
        if (!topActivitiesClasses.contains(activityClass)) {
            topActivitiesClasses.add(activityClass);
        }
    }

    public void clearTopActivities() {
        topActivitiesClasses.clear();
    }

    public static WebGuiAndroid getWebGui() {
        return webGui;
    }

    public static Context getContext() {
        return mContext;
    }

    public static PrefsAndroid getPrefs() {
        return prefs;
    }

    public static Provider getSslProvider() {
        return SslProvider;
    }

    public static void checkRestoredTabs() {
        // Needs webGui, which is set in appInitialize. Any stored session marks the app as
        // restored. Both branches leave showRestoreDialog false.
        if (webGui.getPersistence1().getSessions().size() > 0) {
            restoredFromSessions = true;
            showRestoreDialog = false;
        } else {
            restoredFromSessions = false;
            showRestoreDialog = false;
        }
    }

    /**
     * UICallback.setOnWindowChangeListener takes this type.
     */
    public interface WindowChangeListener{
        void closeWindow();
    }

}
