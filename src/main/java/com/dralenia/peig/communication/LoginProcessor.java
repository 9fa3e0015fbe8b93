package com.dralenia.peig.communication;

import com.dralenia.R2.LocalRequestType;
import com.dralenia.R2.LocalResponseType;
import com.dralenia.binding.BindingConvertor_ref;
import com.dralenia.binding.BindingCore;
import com.dralenia.binding.BindingCoreIOEnv;
import com.dralenia.common.log.Log;
import com.dralenia.env.PeigCoreEnv;
import com.dralenia.env.PeigCorePublic;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.env.PeigCoreStore;
import com.dralenia.env.PeigProcessStatus;
import com.dralenia.env.PeigSystemIO;
import com.dralenia.env.PeigUserWorkflow;
import com.dralenia.exception.NetworkOperationException;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.ModuleInfoType;
import com.dralenia.peig_core.PeigCoreBrowserVariable;
import com.dralenia.peig_core.PeigCoreIdRecord;
import com.dralenia.peig_core.PeigCoreInput;
import com.dralenia.peig_core.PeigCoreResult;
import com.dralenia.peig_core.enums.PeigFinalActionType;
import com.dralenia.peig_core.enums.PeigInputType;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorProviderRecord;
import com.dralenia.tools.Arrays;
import com.dralenia.util.CoreUtils;
import com.dralenia.util.UriHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class provides the required business logic of the PEIG-Core
 *
 */
public abstract class LoginProcessor extends BindingCoreIOEnv {

    /**
     * Hashtable including the requested url/time of request start; This array
     * holds running requests; This array has to be synchronized which is done
     * using the _LOCK object
     */
    private static HashMap<String, Long> r3Requests = new HashMap<>();
    private static final Object _LOCK = new Object();
    /**
     * The last requested url; Modified in the same synchronized block as the
     * r3Requests
     */
    protected static String lastUrl;
    private static boolean isPeigOn = true;
    /**
     * PEIG URL to cancel request text field name
     */
    public static final String BINDING_TO_CANCEL_KEY = "qr_binding";
    /**
     * logging tag
     */
    protected static final String LOG_TAG = "LoginProcessor";

    /** Entry Point class instance */
    protected PeigCoreEnv coreEnv;
    /** the decoded R3 URL of user request */
    protected String requestedUrl, r3Url;
    /** Request arguments */
    protected HashMap<String, String> paramMap = null;
    /** input type from request */
    protected PeigInputType inputType = null;
    /** last peig core input */
    protected PeigCoreInput lastInputRequest = null;
    /** redirect destination If any */
    protected String returnUrl = null;
    /** End result of whole process */
    protected PeigCoreResult result = null;
    /** Reference to User workflow */
    private PeigUserWorkflow peigUserWorkflow;
    /** Core Public interface outside of authentication/requests */
    private PeigCorePublic corePublic;
    /** binding core of the running request */
    protected BindingCore bindingCore;

    /**
     * Class constructor
     *
     * @param env PEIG Core environment
     */
    public LoginProcessor(PeigCoreEnv env) {
        coreEnv = env;
        // The environment's IO object must be a PeigUserWorkflow, or construction fails with a
        // ClassCastException; every GUI call in this class goes through it.
        peigUserWorkflow = (PeigUserWorkflow) coreEnv.getIO();

        corePublic = new PeigCorePublic(0, env);
    }

    /**
     * get redirect url from AIM
     *
     * @return redirect if available AIM link
     */
    public String getReturnUrl() {
        return returnUrl;
    }

    /**
     * get global result
     *
     * @return core result
     */
    public PeigCoreResult getResult() {
        return result;
    }

    /**
     * get parameters of incoming requests
     *
     * @return request parameters
     */
    public HashMap<String, String> getParamMap() {
        return paramMap;
    }

    /**
     * UI to PEIG-Core entrance point
     *
     * @param draleniaUrl the AIM DraleniaUrl with authentication parameters
     * @param inType algorithm triggering parameters
     * @return true if authentication is successful, otherwise false
     */
    public boolean startAuthentication(String draleniaUrl, PeigInputType inType) {
        return startAuthentication(draleniaUrl, inType, null, null);
    }

    @Deprecated
    public boolean startAuthentication(String draleniaUrl, PeigInputType inType, byte[] tlsCer) {
        return startAuthentication(draleniaUrl, inType, tlsCer, null);
    }

    /**
     * function to build authentication protocol
     *
     * @param draleniaUrl incoming request
     * @param inType input type
     * @param tlsCer AIM new TLS certificate binding value
     * @param tlsCers AIM new TLS certificate binding value
     * @return true if authentication was successful
     */
    public boolean startAuthentication(String draleniaUrl, PeigInputType inType, byte[] tlsCer, ArrayList<byte[]> tlsCers) {
        try {
            inputType = inType;
            // Only "%25" is turned back into "%", so a doubly encoded value such as "%252F"
            // becomes "%2F". The scheme check and the parameter parsing both see this decoded
            // string.
            String decodedDraleniaUrl = CoreUtils.replaceAll(draleniaUrl, "%25", "%");
            HashMap<String, String> requestArguments = CoreUtils.retrieveURLParams(decodedDraleniaUrl);

            if (checkUrl(decodedDraleniaUrl)) {
                return startAuthentication(decodedDraleniaUrl, requestArguments, tlsCer, tlsCers);
            } else if (hasBeenRequested(decodedDraleniaUrl)) {
                doApplyResult(null, null);
            }
        } catch (Exception e) {
            peigUserWorkflow.guiSetupDisplayGeneralError(peigUserWorkflow.getPeigRes().get_qr_error());
        }
        return false;
    }

    /**
     * function to verify authentication process
     *
     * @param draleniaUrl AIM redirected link
     * @param paramMap redirect link arguments
     * @param tlsCer AIM new TLS certificate binding value
     * @param tlsCers AIM new TLS certificate binding value
     * @return true if authentication is successful, otherwise false
     */
    private boolean startAuthentication(String draleniaUrl, HashMap<String, String> paramMap, byte[] tlsCer, ArrayList<byte[]> tlsCers) {
        this.requestedUrl = draleniaUrl;
        this.paramMap = paramMap;

        PeigCoreInput coreInput = R2StringUtil.prepareRequest(draleniaUrl, paramMap);
        // The certificate setters run only for non-null arguments, so a null argument leaves
        // coreInput as prepareRequest built it.
        if (tlsCer != null) {
            coreInput.setTlsBindingCert(tlsCer);
        }
        if (tlsCers != null) {
            coreInput.setTlsBindingCerts(tlsCers);
        }

        // The AIM URL taken from the prepared input, not the requested URL, is the key for the
        // connection check and for lockAim/releaseAim.
        r3Url = coreInput.getAimUrl();

        // This check runs before the URL is recorded in r3Requests, so a failed check leaves no
        // trace and hasBeenRequested stays false for that URL.
        if (!hasAimConnection(r3Url)) {
            peigUserWorkflow.guiSetupDisplayNetworkError(peigUserWorkflow.getPeigRes().get_connection_error());
            return false;
        }

        // Only the three QR input types are refused while PEIG is switched off; other input types
        // go ahead whatever isPeigOn is.
        if ((inputType == PeigInputType.PEIG_INP_TYPE_ANDROID_QR_CODE || inputType == PeigInputType.PEIG_INP_TYPE_IOS_QR_CODE || inputType == PeigInputType.PEIG_INP_TYPE_QR_CODE) && !isPeigOn) {
            peigUserWorkflow.guiSetupDisplayGeneralError(peigUserWorkflow.getPeigRes().get_reason_failure_peig_off());
            return false;
        }

        // In this class isLockedAim always returns false, so the loop only waits when a subclass
        // overrides it. It polls every 100 ms and has no upper bound.
        while (isLockedAim(r3Url)) {
            Log.d(LOG_TAG, "Another authentication is running, waiting 100 ms");
            CoreUtils.ThreadSleep(100L);
        }

        // lastUrl and r3Requests are updated together under _LOCK. The value stored is the start
        // time in UTC milliseconds. Entries are removed only by unlockRequest.
        synchronized (_LOCK) {
            // Set the current request time to avoid doubling in the r3Requests
            lastUrl = draleniaUrl;
            r3Requests.put(draleniaUrl, PeigSystemIO.getInstance().getUtcCurrentTimeMillis());
        }

        // The lock is taken only after all early returns above, and the finally block below
        // releases it on both success and exception.
        lockAim(r3Url);

        startAuthenticationPrep(draleniaUrl, paramMap);

        try {
            // Stored before the binding core runs so that sendErrorMessage can reach the AIM of
            // the request that is running.
            lastInputRequest = coreInput;
            startBindingCore(coreInput, inputType);
            Log.d(LOG_TAG, "Finish binding core");
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
            return false;
        } finally {
            releaseAim(r3Url);
        }
        // True only means the binding core ended without an exception. The outcome arrives through
        // doApplyResult in result and returnUrl.
        return true;
    }

    /**
     * Checking function for request uniqueness
     *
     * @param url request URl
     * @return boolean value True if the current request is in the hashset;
     * otherwise false
     */
    public boolean hasBeenRequested(String url) {
        boolean ret = false;
        synchronized (_LOCK) {
            if (r3Requests.containsKey(url)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Routine for unlocking the running process
     */
    public void unlockRequest() {
        // Removes only the entry for the most recent URL. After a communication error
        // doDisplayMessage has set lastUrl to null, so this removes nothing and that URL still
        // counts as requested.
        synchronized (_LOCK) {
            r3Requests.remove(lastUrl);
        }
    }

    /**
     * Function to terminate authentication process in safe way.
     *
     * The AIM is informed that there is no intention to continue with process
     */
    public void sendErrorMessage() {
        ADUCIDrequest request = PeigCoreR5Convertor_ref.doErrorMessage(PeigReturnCode.PEIG_RC_ERR);
        // Without an authId parameter nothing is sent to the AIM.
        String authId = paramMap.get("authId");
        if (authId == null) {
            return;
        }
        //attach authId
        request.setAuthId(authId.getBytes());

        // The message goes to the AIM of the last input request, which is not necessarily the URL
        // in lastUrl.
        doRequest(request, lastInputRequest.getAimUrl());
    }

    /**
     * send request to AIM
     *
     * @param request API request
     * @param aimurl AIM binding
     */
    protected void doRequest(ADUCIDrequest request, String aimurl) {
        PeigSender sender = getPeigSender(aimurl);

        try {
            // Network failures are ignored, so this notification is best effort and never reports
            // an error to the caller.
            sender.transportXML(request);
        } catch (NetworkOperationException ignored) {
        }

    }

    /**
     * PEIG-Core owned BindingCore execution
     *
     * @param coreInput input request
     * @param type invocation type
     */
    public void startBindingCore(PeigCoreInput coreInput, PeigInputType type) {
        String aimUrl = coreInput.getAimUrl();
        // A new binding core is created for each run and replaces the field, so
        // cancelBindingRequest always acts on the most recent run.
        bindingCore = new BindingCore(getPeigSender(aimUrl), this, aimUrl);
        bindingCore.addModulesInfo(this.modules.values());
        bindingCore.doRequest(coreInput, type);
    }

    /**
     * Function to cancel execution in Core binding
     *
     * @param bindingId binding identifier
     */
    public void cancelBindingRequest(byte[] bindingId) {
        /*
         * Use binding and cancel the request
         */
        bindingCore.cancelRequest(bindingId);
    }

    /**
     * core execution
     *
     * @param request core input request
     * @param inType function call type
     * @return PeigCoreResult
     */
    public final PeigCoreResult startPeigCore(PeigCoreInput request, PeigInputType inType) {
        Log.d(LOG_TAG, "Before core start");

        PeigSender sender = getPeigSender(request.getAimUrl());

        PeigCoreResult ret = corePublic.start(sender, request, inType);
        // The store is synced after every core run, whatever the result.
        this.coreEnv.getStore().syncStore();

        return ret;
    }

    /**
     * Methods which allow the display feedback to the user
     */
    @Override
    public final void doDisplayMessage(PeigReturnCode messageCode) {
        Log.d(LOG_TAG, "doDisplayMessage " + messageCode);

        // NTD shows the no-activity message. SCE, NTE and NER show a network error and clear
        // lastUrl. Every other code shows the general error.
        if (messageCode == PeigReturnCode.PEIG_RC_NTD) {
            peigUserWorkflow.guiSetupDisplayGeneralError(peigUserWorkflow.getPeigRes().get_no_activity());
        } else if (messageCode == PeigReturnCode.PEIG_RC_SCE || messageCode == PeigReturnCode.PEIG_RC_NTE || messageCode == PeigReturnCode.PEIG_RC_NER) {
            // communication error
            peigUserWorkflow.guiSetupDisplayNetworkError(peigUserWorkflow.getPeigRes().get_reason_failure_comm_error());
            synchronized (_LOCK) {
                lastUrl = null;
            }
        } else {
            peigUserWorkflow.guiSetupDisplayGeneralError(peigUserWorkflow.getPeigRes().get_reason_failure_general_error());
        }

    }

    /**
     * AIM 2nd protocol running
     *
     * @param method peig core algorithm
     * @param aimName aim url
     * @return peig response
     */
    public LocalResponseType startSecondaryPeigCore(LocalRequestType method, String aimName) {
        // In this class the secondary protocol does nothing and always returns null.
        return null;
    }

    /**
     * AIM 2nd protocol running async
     *
     * @param method peig core algorithm
     * @param aimName aim url
     */
    public void startSecondaryPeigCoreAsync(LocalRequestType method, String aimName) {

    }

    /**
     * Check that the request url has a supported scheme
     *
     * @param url request url
     * @return true if the url starts with dralenia://, http:// or https://, otherwise false
     */
    public boolean checkUrl(String url) {

        if (url == null) {
            return false;
        }

        if (url.startsWith("dralenia://") || url.startsWith("http://") || url.startsWith("https://")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Methods which allow the display feedback to the user
     *
     * @param result the final result of the PEIG multi process
     * @param retUrl AIM URL to redirect the browser back
     */
    public void finishAuthentication(PeigCoreResult result, String retUrl) {
        Log.d(LOG_TAG, "Finish authentication, result=" + result.getPeigFinalAction() + ". url=" + retUrl + " retUrl=" + result.getPeigReturnName());
        Log.d(LOG_TAG, "    --> input type=" + inputType);

        // A non-null retUrl overrides both the result's return name and returnUrl. Otherwise
        // returnUrl takes the result's own return name, which may be null.
        if (retUrl != null) {
            result.setPeigReturnName(retUrl);
            returnUrl = retUrl;
        } else {
            returnUrl = result.getPeigReturnName();
        }
        this.result = result;
    }

    /**
     * Methods which allow the display feedback to the user
     *
     * @param result the final result of the PEIG multi process
     * @param inType algorithm trigger type
     */
    @Override
    public final void doApplyResult(PeigCoreResult result, PeigInputType inType) {
        String url = null;

        if (result == null) {
            Log.d(LOG_TAG, "Finish authentication without result");
            returnUrl = null;
            this.result = null;
            return;
        }
        // CLOSE INTENT
        if (result.getPeigFinalAction() == PeigFinalActionType.BACK_TO_READER) {
            finishAuthentication(result, null);
            return;
        }

        // The redirect URL is built only when the result carries a return name. Otherwise url
        // stays null and finishAuthentication falls back to that same null name.
        if (result.getPeigReturnName() != null) {
            url = R2StringUtil.buildUrl(result, new String(result.getPeigReturnName()));
        }

        Log.d(LOG_TAG, "retUrl=" + url);
        finishAuthentication(result, url);
    }

    /**
     * Methods which allow the display feedback to the user
     *
     * @param request request Object
     * @param type request type
     * @return PeigCoreResult the response
     */
    @Override
    public final PeigCoreResult doRequestLocalPeig(PeigCoreInput request, PeigInputType type) {
        return startPeigCore(request, type);
    }

    /**
     * Methods which allow the display feedback to the user [show QR]
     *
     * @param coreInput API request data
     * @param tlsBindingCert TLS certificate
     * @param type algorithm
     */
    @Override
    public final void doRequestLocalQrDisplay(PeigCoreInput coreInput, byte[] tlsBindingCert, PeigInputType type) {
        Log.d(LOG_TAG, "DoRequestLocalQrDisplay with r2request=" + coreInput);

        // The GUI is given this runnable as its cancel action. It cancels the binding by the id of
        // this QR's input.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                cancelBindingRequest(coreInput.getBindingId());
            }
        };

        // The type marker is appended as another query parameter, so the QR text always ends with
        // "&type=qr".
        String qrcode = R2StringUtil.createQRString(coreInput, tlsBindingCert) + "&type=" + "qr";

        Log.v(LOG_TAG, "Show QR: " + qrcode);
        peigUserWorkflow.guiDisplayQRCode(qrcode, peigUserWorkflow.getPeigRes().get_scan_qr_code(), r);
    }

    /**
     * Methods wich allow the display feedback to the user [hide QR]
     */
    @Override
    public final void doClearLocalQrDisplay() {
        peigUserWorkflow.guiHideQRCode();
        // Hiding the QR releases the AIM lock before startBindingCore returns. startAuthentication
        // releases it again in its finally block, so releaseAim must tolerate a second call.
        releaseAim(r3Url);
    }

    /**
     * allow AIM 2nd protocol run (LF)
     *
     * @return false if protocol can't be proccessed
     */
    public boolean changeLf() {
        peigUserWorkflow.startDisplayActivity(null);

        if (coreEnv.getStore().getLf().isEmpty()) {
            peigUserWorkflow.guiSetupDisplayGeneralError(peigUserWorkflow.getPeigRes().get_reason_failure_general_error());
            peigUserWorkflow.guiSetupDisplay(peigUserWorkflow.getPeigRes().get_reason_failure_general_error(), PeigProcessStatus.Red, null, null, null, -1, null);
            return false;
        }

        boolean connectionFailed = true;
        try {
            String homeAimUrl = coreEnv.getStore().getLf().get(0).getHomeAimR3Url();
            for (PeigLocalFactorProviderRecord record : coreEnv.getStore().getLf().get(0).getLFRecord().get(0).getSpRecordList()) {
                char[] spidChar = record.getSpid();
                for (PeigCoreIdRecord r : coreEnv.getStore().getMemory()) {
                    if (Arrays.areEqual(r.getSpid(), spidChar)) {
                        connectionFailed = !hasAimConnection(r.getAimUrl());
                        if (!connectionFailed) {
                            break;
                        }
                    }
                }
            }
            if (homeAimUrl != null && hasAimConnection(homeAimUrl)) {
                connectionFailed = false;
            }
        } catch (Exception e) {
        }

        if (connectionFailed) {
            peigUserWorkflow.guiSetupDisplayNetworkError(peigUserWorkflow.getPeigRes().get_reason_failure_comm_error());
            peigUserWorkflow.guiSetupDisplay(peigUserWorkflow.getPeigRes().get_reason_failure_comm_error(), PeigProcessStatus.Red, null, null, null, -1, null);
            return false;
        }
        // set once showing a failure message has started; returned if that display fails
        boolean failureShown = false;
        try {
            PeigSender sender = getPeigSender("");

            // The return value is true only for NAU, WLF and SCE. A successful change and any
            // other code both return false.
            PeigReturnCode returnCode = corePublic.changePersonalFactor(sender);
            if (returnCode == PeigReturnCode.PEIG_RC_OK) {
                String successKey = peigUserWorkflow.getPeigRes().get_lf_change_success();
                peigUserWorkflow.guiDisplaySuccess(successKey);
                peigUserWorkflow.guiSetupDisplay(successKey, PeigProcessStatus.Green, null, null, null, -1, null);

                return false;
            } else if (returnCode == PeigReturnCode.PEIG_RC_NAU) {
                String notAcceptKey = peigUserWorkflow.getPeigRes().get_reason_failure_not_accept_user();
                failureShown = true;
                peigUserWorkflow.guiDisplayError(notAcceptKey);
                peigUserWorkflow.guiSetupDisplay(notAcceptKey, PeigProcessStatus.Red, null, null, null, -1, null);
                return true;
            } else if (returnCode == PeigReturnCode.PEIG_RC_WLF) {
                String wrongPersonalFactorKey = peigUserWorkflow.getPeigRes().get_reason_failure_wrong_personal_factor();
                peigUserWorkflow.guiDisplayError(wrongPersonalFactorKey);
                failureShown = true;
                peigUserWorkflow.guiSetupDisplay(wrongPersonalFactorKey, PeigProcessStatus.Red, null, null, null, -1, null);
                return true;
            } else if (returnCode == PeigReturnCode.PEIG_RC_SCE) {
                String secondarySynchKey = peigUserWorkflow.getPeigRes().get_message_secondary_synchronization_failed();
                failureShown = true;
                peigUserWorkflow.guiDisplayError(secondarySynchKey);
                peigUserWorkflow.guiSetupDisplay(secondarySynchKey, PeigProcessStatus.Red, null, null, null, -1, null);
                return true;
            } else {
                String failKey = peigUserWorkflow.getPeigRes().get_lf_change_failed();
                peigUserWorkflow.guiDisplayError(failKey);
                peigUserWorkflow.guiSetupDisplay(failKey, PeigProcessStatus.Red, null, null, null, -1, null);
                return false;
            }

        } catch (Exception e) {
            String errorKey = "";
            // The message is matched exactly, including the trailing space. Any change to the
            // thrower's text sends this case to the generic failure message.
            if ((e.getMessage() != null) && (e.getMessage().equals("PEIG Core - secondary communication error "))) {
                errorKey = peigUserWorkflow.getPeigRes().get_message_seconary_communication_error();
            } else {
                errorKey = peigUserWorkflow.getPeigRes().get_lf_change_failed();
            }
            peigUserWorkflow.guiSetupDisplayGeneralError(errorKey);
            peigUserWorkflow.guiSetupDisplay(errorKey, PeigProcessStatus.Red, null, null, null, -1, null);
            return failureShown;
        }

    }

    /**
     * recover LF
     *
     * @return statement if recovery was successful
     */
    public boolean recoverPersonalFactor() {
        String title = peigUserWorkflow.getPeigRes().get_lf_recovery_title_1();
        String text = peigUserWorkflow.getPeigRes().get_lf_recovery_text_1();

        String left_btn_text = peigUserWorkflow.getPeigRes().get_reset().toUpperCase();
        String right_btn_text = peigUserWorkflow.getPeigRes().get_cancel().toUpperCase();

        String title2 = "", text2 = "";
        String left_btn_text2 = "", right_btn_text2 = "";

        // Both dialogs must return 1 to go ahead. Cancelling at either one shows the
        // not-accept-user error and returns false.
        if (peigUserWorkflow.guiVerifyAction(text, title, left_btn_text, right_btn_text) == 1) {
            title2 = peigUserWorkflow.getPeigRes().get_lf_recovery_title_2();
            text2 = peigUserWorkflow.getPeigRes().get_lf_recovery_text_2();
            left_btn_text2 = peigUserWorkflow.getPeigRes().get_yes().toUpperCase();
            right_btn_text2 = peigUserWorkflow.getPeigRes().get_no().toUpperCase();;

            if (peigUserWorkflow.guiVerifyAction(text2, title2, left_btn_text2, right_btn_text2) == 1) {
                // recovery factor
                PeigCoreStore store = (PeigCoreStore) coreEnv.getStore();

                PeigSender sender = getPeigSender("");

                // The PEIG memory is erased after this call whatever it returns. Only an
                // exception, which propagates to the caller, stops the erase.
                corePublic.recoverPersonalFactor(sender);
                store.erasePeigMemory();
                coreEnv.getStore().syncStore();
                peigUserWorkflow.wipe();

                return true;
            }
        }

        String errorKey = peigUserWorkflow.getPeigRes().get_reason_failure_not_accept_user();
        peigUserWorkflow.guiSetupDisplay(errorKey, PeigProcessStatus.Red, null, null, null, -1, null);

        return false;
    }

    /**
     * Procces of PEIG recovery
     *
     * @return statement if recovery was successful
     */
    public boolean recoveryPeig() {
        String title = peigUserWorkflow.getPeigRes().get_peig_recovery_title_1();
        String text = peigUserWorkflow.getPeigRes().get_peig_recovery_text_1();

        String left_btn_text = peigUserWorkflow.getPeigRes().get_reset().toUpperCase();
        String right_btn_text = peigUserWorkflow.getPeigRes().get_cancel().toUpperCase();

        String title2 = "", text2 = "";
        String left_btn_text2 = "", right_btn_text2 = "";

        if (peigUserWorkflow.guiVerifyAction(text, title, left_btn_text, right_btn_text) == 1) {
            // next dialog
            title2 = peigUserWorkflow.getPeigRes().get_peig_recovery_title_2();
            text2 = peigUserWorkflow.getPeigRes().get_peig_recovery_text_2();
            left_btn_text2 = peigUserWorkflow.getPeigRes().get_yes().toUpperCase();
            right_btn_text2 = peigUserWorkflow.getPeigRes().get_no().toUpperCase();;

            if (peigUserWorkflow.guiVerifyAction(text2, title2, left_btn_text2, right_btn_text2) == 1) {
                // recovery peig
                PeigCoreStore peigCoreStore = (PeigCoreStore) coreEnv.getStore();
                // The order is erase memory, switch off, wipe the GUI, delete the store, then
                // switch on. Switch off/on failures are only logged, while a deleteStore failure
                // propagates and skips switchOn.
                peigCoreStore.erasePeigMemory();
                try {
                    peigCoreStore.switchOff();
                } catch (Exception ex) {
                    Log.e(LOG_TAG, ex);
                }

                peigUserWorkflow.wipe();

                peigCoreStore.deleteStore();
                try {
                    peigCoreStore.switchOn();
                } catch (Exception ex) {
                    Log.e(LOG_TAG, ex);
                }

                return true;
            }
        }

        String errorKey = peigUserWorkflow.getPeigRes().get_reason_failure_not_accept_user();
        peigUserWorkflow.guiSetupDisplay(errorKey, PeigProcessStatus.Red, null, null, null, -1, null);

        return false;
    }

    /**
     * check LF avaibility
     *
     * @return status
     */
    public boolean isLfAvaible() {
        return corePublic.isLfAvaible(getPeigSender(""));
    }

    /**
     * allow CF activation
     *
     * @return CF activation prompt if avaible
     */
    public boolean addComfortFactor() {
        PeigReturnCode ret = PeigReturnCode.PEIG_RC_UNKNOWN;

        try {
            PeigSender sender = getPeigSender("");
            // An exception is treated like an unknown return code and shows the generic failure
            // message.
            ret = corePublic.addComfortFactor(sender);
        } catch (Exception e) {
            ret = PeigReturnCode.PEIG_RC_UNKNOWN;
        }

        switch (ret) {
            case PEIG_RC_OK:
                peigUserWorkflow.guiSetupDisplay(peigUserWorkflow.getPeigRes().get_cf_add_comfort_factor_success(), PeigProcessStatus.Green, null, null, null, -1, null);
                return true;
            case PEIG_RC_NAU:
                peigUserWorkflow.guiSetupDisplay(peigUserWorkflow.getPeigRes().get_reason_failure_not_accept_user(), PeigProcessStatus.Red, null, null, null, -1, null);
                return false;
            default:
                peigUserWorkflow.guiSetupDisplay(peigUserWorkflow.getPeigRes().get_cf_add_comfort_factor_failure(), PeigProcessStatus.Red, null, null, null, -1, null);
        }

        return false;
    }

    /**
     * removal CF prompt
     *
     * @return statement if CF removal was successful
     */
    public boolean removeComfortFactor() {
        peigUserWorkflow.startDisplayActivity(null);

        String title = peigUserWorkflow.getPeigRes().get_cf_remove_comfort_factor() + "?";
        String text = peigUserWorkflow.getPeigRes().get_cf_remove_comfort_factor_question();

        // This two-argument overload returns a boolean, unlike the four-argument one that returns
        // a button index.
        boolean isHit = peigUserWorkflow.guiVerifyAction(text, title);

        String failKey, successKey;

        if (isHit) {
            boolean ret;
            try {
                PeigSender sender = getPeigSender("");

                ret = corePublic.removeComfortFactor(sender) == PeigReturnCode.PEIG_RC_OK;
            } catch (Exception e) {
                ret = false;
            }

            if (ret) {
                successKey = peigUserWorkflow.getPeigRes().get_cf_remove_comfort_factor_success();
                peigUserWorkflow.guiSetupDisplay(successKey, PeigProcessStatus.Green, null, null, null, -1, null);
            } else {
                failKey = peigUserWorkflow.getPeigRes().get_cf_remove_comfort_factor_failure();
                peigUserWorkflow.guiSetupDisplay(failKey, PeigProcessStatus.Red, null, null, null, -1, null);
            }
            return ret;

        }

        failKey = peigUserWorkflow.getPeigRes().get_reason_failure_not_accept_user();
        peigUserWorkflow.guiSetupDisplay(failKey, PeigProcessStatus.Red, null, null, null, -1, null);
        return false;
    }

    /**
     * check avaibility of CF activation
     *
     * @return status
     */
    public boolean allowAddComfortFactor() {
        // The core query runs first and is evaluated even while PEIG is switched off.
        return corePublic.allowAddComfortFactor(getPeigSender("")) && isPeigOn;
    }

    /**
     * check avaibility of CF removal
     *
     * @return status
     */
    public boolean allowRemoveComfortFactor() {
        return (corePublic.isCfAvaible(getPeigSender(""))) && isPeigOn;
    }

    /**
     * check status of PEIG
     *
     * @return status
     */
    public boolean isPeigEmpty() {
        return corePublic.isEmpty(getPeigSender(""));
    }

    /**
     * legacy OTP procedure run
     *
     * @param aimR2url redirected AIMurl
     * @return CoreResult
     */
    public PeigCoreResult legacyOTP(String aimR2url) {
        peigUserWorkflow.startDisplayActivity(null);

        PeigCoreInput coreInput = new PeigCoreInput();

        // The same R3 URL is derived from the R2 URL for the input, for the sender lookup and for
        // the sender itself.
        coreInput.setAimUrl(UriHelper.constructAimR3Url(aimR2url));

        PeigSender sender = getPeigSender(UriHelper.constructAimR3Url(aimR2url));
        sender.setAIMUrl(UriHelper.constructAimR3Url(aimR2url));

        return corePublic.legacyOtpStart(sender, coreInput);
    }

    /**
     * identify authentication identifier on PEIG-Core
     *
     * @param obfSpid service provider identifier
     * @return status
     */
    public boolean isMyHomeAim(char[] obfSpid) {
        return corePublic.isMyHomeAim(obfSpid, getPeigSender(""));
    }

    /**
     * read value of AIM browser variable request
     *
     * @param aimR3Url request url
     * @param param request param
     * @return variable value
     */
    public List<PeigCoreBrowserVariable> readBrowserVariables(String aimR3Url, List<String> param) {
        // aimR3Url must be non-null, because it is converted to a char array here.
        return corePublic.readBrowserVariables(getPeigSender(""), aimR3Url.toCharArray(), param);
    }

    /**
     * change value of AIM browser variable request
     *
     * @param obj request object
     * @return status
     */
    public PeigReturnCode writeBrowserVariableValue(List<PeigCoreBrowserVariable> obj) {
        return corePublic.writeBrowserVariableValue(getPeigSender(""), obj);
    }

    /**
     * set PEIG on/off status
     *
     * @param status status
     */
    public static void setPeigStatus(boolean status) {
        // This flag is static, so it affects all instances: QR-started authentication, the comfort
        // factor checks and the reported module status.
        isPeigOn = status;
    }

    /**
     * get PEIG on/off status
     *
     * @return status
     */
    public static boolean getPeigStatus() {
        return isPeigOn;
    }

    @Override
    public ModuleInfoType getPeigModuleInfo() {
        ModuleInfoType module = new ModuleInfoType();
        module.setTechnologyName(BindingConvertor_ref.doR3Name("DRALENIA"));
        module.setModuleName(BindingConvertor_ref.doR3Name("PEIG"));
        module.setModuleVersion(BindingConvertor_ref.doR3Version("V2.5"));

        // The reported module status follows isPeigOn: "active" when it is on, "deactivated" when
        // it is off.
        if (getPeigStatus()) {
            module.setModuleStatus(BindingConvertor_ref.doR3Status("active"));
        } else {
            module.setModuleStatus(BindingConvertor_ref.doR3Status("deactivated"));
        }
        return module;
    }

    /**
     * GLOBAL LOCK MECHANISM
     */
    public void LockObj() {
        PeigCorePublic.lockAuth(this);
    }

    /**
     * GLOBAL UNLOCK MECHANISM
     */
    public void UnlockObj() {
        // The entry for lastUrl is removed from r3Requests before the global authentication lock
        // is released.
        unlockRequest();
        PeigCorePublic.unlockAuth();
    }

    /**
     * check if flow is available
     *
     * @return status
     */
    public boolean IsLocked() {
        return PeigCorePublic.isAuthLocked();
    }

    /**
     * Called before any lock is taken or any request is recorded.
     */
    public abstract boolean hasAimConnection(String aimUrl);

    /**
     * IF CoRe run using web client emulation
     */
    protected boolean isCN1Emulator() {
        return false;
    }

    /**
     * check if AIM is available for request
     *
     * @param aimUrl AIM url
     * @return status
     */
    public boolean isLockedAim(String aimUrl) {
        // In this class no AIM is ever reported as locked.
        return false;
    }

    /**
     * AIM transaction locker
     *
     * @param aimUrl AIM binding
     */
    public void lockAim(String aimUrl) {
    }

    /**
     * AIM transaction unlocker
     *
     * @param aimUrl AIM binding
     */
    public void releaseAim(String aimUrl) {
    }

    /**
     * runner for additional tasks
     *
     * @param draleniaUrl request
     * @param paramMap request param
     */
    protected void startAuthenticationPrep(String draleniaUrl, HashMap<String, String> paramMap) {
    }

    /**
     * Operations that are not tied to a specific AIM pass an empty location.
     */
    public abstract PeigSender getPeigSender(String location);
}
