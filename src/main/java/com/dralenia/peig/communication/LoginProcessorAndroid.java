/*
 * Completes Android logins by turning the core result's final action, together with the input type
 * held by the base class, into navigation calls on a LoginProcessorCallback. The flag for an
 * unfinished operation is cleared and the application's finish listener is notified before any
 * navigation happens. AIM connectivity is checked on the device first and then against the AIM
 * endpoint, and transport goes through a new PeigSenderAndroid. When the window closes, the UI
 * callback's window listener is detached and the last binding request is cancelled on a background
 * thread. setCallbackHandler must be called before finishAuthentication for every action that
 * navigates.
 */
package com.dralenia.peig.communication;

import android.app.Application;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.dralenia.common.log.Log;
import com.dralenia.env.PeigCoreEnv;
import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.UICallback;
import com.dralenia.peig_core.PeigCoreResult;
import com.dralenia.peig_core.enums.PeigFinalActionType;
import com.dralenia.peig_core.enums.PeigInputType;
import com.dralenia.util.encoding.URLEncoder;

/**
 * Any manipulation with low level communication to DRALENIA AIM.
 *
 */
@Deprecated
public class LoginProcessorAndroid extends LoginProcessor implements PeigApplication.WindowChangeListener {
    private static final String LOG_TAG = "LoginProcessor";

    private PeigApplication peigApplication;
    /**
     * Package-visible static, so it is shared by all instances.
     */
    static String lastUrl = null;
    private LoginProcessorCallback callbackHandler;

    public interface LoginProcessorCallback {
        void close();

        void waitAndHome();

        void setAutoHome(boolean autoHome);

        void goToMainScreen(boolean animation);

        void notifyCloseHandler();

        void closeAndFinish();

        void finishHandler();

        void openLink(String str);

        boolean getAutoHome();
    }

    public LoginProcessorAndroid(PeigCoreEnv env, PeigApplication context,
                                 UICallback callback) {
        super(env);
        this.mContext = context;
        this.uiCallback = callback;
        peigApplication = context;
    }

    public void finishAuthentication(PeigCoreResult coreResult, String returnUrl) {

        Log.d(LOG_TAG, "Finish authentication, result=" + coreResult.getPeigFinalAction() + ". retUrl=" + returnUrl);
        Log.d(LOG_TAG, "    --> input type=" + inputType);
        // Parsed before the branches, but only the BACK_TO_READER branch reads its query.
        Uri u = Uri.parse(requestedUrl);
        peigApplication.setUnfinishedOperation(false);
        if (peigApplication.getFinishAuthenticationListener() != null) {
            // The listener gets the raw value of the input type, or null when no input type was
            // recorded.
            peigApplication.getFinishAuthenticationListener().onFinishAuthentication(coreResult, inputType != null ? inputType.getValue() : null);
        }
        // The final actions are checked in order. If none matches, only the listener above has run
        // and no navigation takes place.
        if (coreResult.getPeigFinalAction() == PeigFinalActionType.OPEN_URL) {
            //open this url in a web activity
            callbackHandler.openLink(returnUrl);

        } else if (coreResult.getPeigFinalAction() == PeigFinalActionType.BACK_TO_CALLER) {
            // A native caller goes home first and then has the return URL opened.
            if (inputType == PeigInputType.PEIG_INP_TYPE_ANDROID_NATIVE) {
                //home and open the url
                callbackHandler.waitAndHome();
                callbackHandler.openLink(returnUrl);
            } else {
                //go back to main screen and home
                callbackHandler.setAutoHome(false);
                // Auto-home is turned off before waitAndHome, so this path returns to the main
                // screen without going home again.
                callbackHandler.waitAndHome();
            }

        } else if (coreResult.getPeigFinalAction() == PeigFinalActionType.CLOSE_PEIG) {
            //close peig and go back
            callbackHandler.closeAndFinish();

        } else if (coreResult.getPeigFinalAction() == PeigFinalActionType.BACK_TO_READER) {
            // this is EQR3
            if (u.getQueryParameter("eqr") != null && u.getQueryParameter("eqr").equals("3")) {
                //send the correct url for eqr
                String url = "authId=" + URLEncoder.encode(u.getQueryParameter("authId"));
                // In EQR3 mode only a query fragment is opened, not the return URL. For example, a
                // request with eqr=3 and authId=X opens "authId=" followed by X encoded.
                callbackHandler.openLink(url);
            } else {

                // In non-EQR3 reader mode, auto-home is set before the animated return to the main
                // screen.
                callbackHandler.setAutoHome(true);
                callbackHandler.goToMainScreen(true);
            }
            //Finish the URI request and return to the QR code reader

        } else if (coreResult.getPeigFinalAction() == PeigFinalActionType.NOTHING_TO_DO) {
            //just home and nothing else
            if (inputType == PeigInputType.PEIG_INP_TYPE_ANDROID_PUSH_NOTIFICATION) {
                // Push-notification and QR-code inputs take the same path. Any other input type
                // causes no navigation for NOTHING_TO_DO.
                callbackHandler.setAutoHome(true);
                callbackHandler.goToMainScreen(true);
            } else if (inputType == PeigInputType.PEIG_INP_TYPE_ANDROID_QR_CODE) {
                callbackHandler.setAutoHome(true);
                callbackHandler.goToMainScreen(true);
            }

        } else if (coreResult.getPeigFinalAction() == PeigFinalActionType.VERSION_3_1_COMPATIBILITY) {
            //this is V 3.1 - compatibility mode
            if (inputType == PeigInputType.PEIG_INP_TYPE_ANDROID_QR_CODE) {
                //automatically go back to the reader
                callbackHandler.setAutoHome(true);
                // In 3.1 compatibility mode, QR input goes back with auto-home on. Every other
                // input type opens the return URL.
                callbackHandler.waitAndHome();
            } else {
                //this is URL - open url
                callbackHandler.openLink(returnUrl);
            }

        } else if (coreResult.getPeigFinalAction() == PeigFinalActionType.ERROR_PROCESSOR_CONTROL) {
            //probably error, what to do? do the best
            if (inputType == PeigInputType.PEIG_INP_TYPE_ANDROID_URI_SCHEMA) {
                // URI-schema, native and QR inputs all turn auto-home off and wait. Any other
                // input type only returns to the main screen and leaves auto-home as it is.
                callbackHandler.setAutoHome(false);
                callbackHandler.waitAndHome();

            } else if (inputType == PeigInputType.PEIG_INP_TYPE_ANDROID_NATIVE) {
                callbackHandler.setAutoHome(false);
                callbackHandler.waitAndHome();

            } else if (inputType == PeigInputType.PEIG_INP_TYPE_ANDROID_QR_CODE) {
                callbackHandler.setAutoHome(false);
                callbackHandler.waitAndHome();

            } else {
                callbackHandler.goToMainScreen(true);

            }
        }


    }

    /**
     * Set by the constructor or by setUiCallback. closeWindow reads it to detach the window
     * listener.
     */
    private UICallback uiCallback;

    /**
     * The application context passed to the base connectivity test.
     */
    private Application mContext;

    /**
     * Checks whether there is communication to AIM.
     *
     * Generally in Android check the internet connection and the connection
     * to AIM.
     *
     * @param aim
     *            - aim url ("http://aim-server/AIM/services/R3").
     * @return true for OK.
     */

    @Override
    public boolean hasAimConnection(String aim) {
        // The device-level check runs first, so the AIM endpoint is contacted only when base
        // connectivity passes.
        if (!CommunicationTests.testBaseConnectivity(mContext)) {
            return false;
        }

        if (!CommunicationTests.testCommunication(aim)) {
            return false;
        }

        return true;
    }

    @Override
    public PeigSender getPeigSender(String aim) {
        // Each call returns a fresh sender, so the certificates it caches are not shared with
        // senders from earlier calls.
        return new PeigSenderAndroid(aim);
    }

    public void setCallbackHandler(LoginProcessorCallback callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    public LoginProcessorCallback getCallbackHandler() {
        return callbackHandler;
    }




    public void setUiCallback(UICallback callback) {
        this.uiCallback = callback;
    }

    /**
     * Runs cancelBindingRequest for the binding ID of the last input request off the UI thread.
     * lastInputRequest must be non-null by the time it executes.
     */
    private class Connection extends  AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(LOG_TAG, ".doInBackground");
            cancelBindingRequest(lastInputRequest.getBindingId());
            return null;
        }
    }

    private Connection connection;
    @Override
    public void closeWindow() {
        // Detaching the listener first stops further window-change events from reaching this
        // processor.
        uiCallback.setOnWindowChangeListener(null);

        //cancel the binding request in a different thread
        connection = new Connection();

        // From API 11, plain execute() runs tasks one after another on a serial executor. The
        // thread pool lets the cancellation run without waiting for other queued tasks.
        if (Build.VERSION.SDK_INT >= 11){
            connection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            connection.execute((Void[]) null);
        }
    }
}
