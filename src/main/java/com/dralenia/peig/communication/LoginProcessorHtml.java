package com.dralenia.peig.communication;

import android.net.Uri;

import com.dralenia.common.log.Log;
import com.dralenia.env.PeigCoreEnv;
import com.dralenia.peig.PeigApplication;
import com.dralenia.peig_core.PeigCoreResult;

public class LoginProcessorHtml extends LoginProcessor {
    protected static final String LOG_TAG = "LoginProcessorHtml";

    public LoginProcessorHtml(PeigCoreEnv env) {
        super(env);
    }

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
    public boolean hasAimConnection(String aim) {
        if (!CommunicationTests.testBaseConnectivity(PeigApplication
                .getContext())) {
            return false;
        }

        if (!CommunicationTests.testCommunication(aim)) {
            return false;
        }

        return true;
    }

    /**
     * Returns implementation of PeigSender belongs to this environment
     */
    public PeigSender getPeigSender(String aim) {
        return new PeigSenderAndroid(aim);
    }

    /**
     * Stores the result and return url and notifies the finish authentication listener.
     */
    public void finishAuthentication(PeigCoreResult coreResult, String returnUrl) {
        this.result = coreResult;
        this.returnUrl = returnUrl;
        coreResult.setPeigReturnName(returnUrl);
        Log.d(LOG_TAG, "Finish authentication, result="
                + coreResult.getPeigFinalAction() + ". retUrl=" + returnUrl);
        Log.d(LOG_TAG, "    --> input type=" + inputType);
        Uri.parse(requestedUrl);
        PeigApplication.getInstance().setUnfinishedOperation(false);

        if (PeigApplication.getInstance().getFinishAuthenticationListener() != null) {
            PeigApplication.getInstance().getFinishAuthenticationListener().onFinishAuthentication(coreResult, inputType != null ? inputType.getValue() : null);
        }

    }

}
