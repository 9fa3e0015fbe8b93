/*
 * Connects the core's callbacks to a user interface. Core events such as authentication results,
 * action checks, replica confirmation and local-factor requests arrive through the overridden
 * methods, become localized text from peigRes and display states, and go on to the abstract gui*
 * methods that a platform subclass implements. Picture-keyboard factors are created, loaded,
 * checked and deleted through PictureBoardModel instances backed by peigDisc. Biometric, Bluetooth
 * and NFC comfort factors go through overridable reader hooks and fall back to the picture
 * keyboard when a reader gives no result. The recallConfirmReplica flag is shared between core
 * calls and GUI cancel callbacks through synchronized accessors, and finishAuthnectication reads
 * the approval state that verifyAction leaves behind.
 */
package com.dralenia.env;

import com.dralenia.common.log.Log;
import com.dralenia.contansts.PeigTechnology;
import com.dralenia.peig.communication.R2StringUtil;
import com.dralenia.peig.persistence.PeigPersistenceFile;
import com.dralenia.peig.persistence.ProviderVO;
import com.dralenia.peig.pictureBoard.ImageProcessor;
import com.dralenia.peig.pictureBoard.PictureBoardModel;
import com.dralenia.peig.pictureBoard.PictureBoardUtils;
import com.dralenia.peig_core.PeigCoreExtObjectProfile;
import com.dralenia.peig_core.PeigCoreInput;
import com.dralenia.peig_core.PeigCoreLocalCheckResult;
import com.dralenia.peig_core.PeigCoreMath;
import com.dralenia.peig_core.PeigCoreMemory;
import com.dralenia.peig_core.PeigCoreOffLineLoginData;
import com.dralenia.peig_core.PeigCoreSecurityProfile;
import com.dralenia.peig_core.enums.AOType;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorBackupData;
import com.dralenia.peig_core.local_factor.PeigLocalFactorBaseRecord;
import com.dralenia.peig_core.local_factor.PeigLocalFactorExchange;
import com.dralenia.peig_core.local_factor.PeigLocalSecurityProfile;
import com.dralenia.security.provider.crypto.EntropySeed;
import com.dralenia.tools.Arrays;
import com.dralenia.util.encoding.Base64;
import com.dralenia.util.encoding.MessageFormat;
import com.dralenia.util.encoding.UTFEncoding;
import com.dralenia.util.res.PeigRes;

import java.io.IOException;
import java.util.List;

/**
 * Implements User functions and Peig core usage.
 */
public abstract class PeigUserWorkflow<I> extends PeigCoreIOEnv {

    /**
     * TAG - Log feature.
     */
    protected static final String TAG = "PeigUserWorkflow";

    /**
     * Core environment set through setPeigCoreEnv after construction; it can still be null, which
     * finishAuthnectication checks before it opens a memory view of its store.
     */
    protected PeigCoreEnv peigCoreEnv;

    /**
     * Image processor handed to every PictureBoardModel and PictureBoardUtils call here, so
     * picture keyboards are created, loaded, backed up and restored with the same processor.
     */
    protected final ImageProcessor<I> imageProcessor;

    /**
     * Storage layer.
     */
    protected PeigStoreDisc peigDisc;

    /**
     * Persistence layer.
     */
    protected PeigPersistenceFile persistence;

    /**
     * Flag: replica sharing allowed, revocation of allowance.
     */
    protected boolean recallConfirmReplica = false;

    /**
     * Localized texts for every message, title and label shown to the user; PeigCoreOffLineData
     * also gets it, through getPeigRes, for its labels.
     */
    protected PeigRes peigRes;

    public PeigRes getPeigRes() {
        return peigRes;
    }

    /**
     * Keeps the image processor, storage, persistence and resources for later calls, then
     * initializes the shared EntropySeed, so addEntropySeed and getEntropySeed work on an
     * initialized seed from the first core call.
     */
    public PeigUserWorkflow(ImageProcessor<I> imageProcessor,
            PeigStoreDisc peigDisc,
            PeigPersistenceFile persistence,
            PeigRes peigRes) {
        super();
        this.imageProcessor = imageProcessor;
        this.peigDisc = peigDisc;
        this.persistence = persistence;
        this.peigRes = peigRes;
        EntropySeed.initialize();
    }

    /**
     * @return the peigCoreEnv
     */
    public PeigCoreEnv getPeigCoreEnv() {
        return peigCoreEnv;
    }

    /**
     * @param peigCoreEnv the peigCoreEnv to set
     */
    public void setPeigCoreEnv(PeigCoreEnv peigCoreEnv) {
        this.peigCoreEnv = peigCoreEnv;
    }

    public PeigPersistenceFile getPeigPersistence() {
        return persistence;
    }

    /**
     *
     * Creates a Base64 string of the hash of the packed byte field. Uses the
     * Bluetooth helper hash method of the given profile.
     *
     * @param btDevicePacked Text as byte field.
     * @param peigLocalSecurityProfile Profile defining the hash method.
     * @return Base64 code of the hash, or null on failure.
     */
    public static String doBase64Digest(byte[] btDevicePacked, PeigLocalSecurityProfile peigLocalSecurityProfile) {
        // The hash algorithm comes from the profile's Bluetooth helper hash method; any exception
        // from hashing or encoding is caught and turned into a null result instead of reaching the
        // caller.
        try {
            final byte[] hash = PeigCoreMath.getHash(btDevicePacked, peigLocalSecurityProfile.getLocalFactorBluetoothHelperHashMethod());
            return Base64.encode(hash);
        } catch (Exception e) {
            return null;
        }
    }

    public PeigStoreDisc getPeigDisc() {
        return peigDisc;
    }

    /**
     * @return Localized message for the code returned by the Peig core.
     *
     * @param code Code returned by Peig core method.
     */
    public String getPeigCoreMesageCode(PeigCoreMessageCode code) {
        // Maps each core message code to one localized string. FINISH_CONFIRMATION,
        // RECALL_CONFIRMATION and RECALL_LOCAL_LINK share the not-found text, and both
        // duplicit-identity codes share one message. A null code makes the enum switch throw
        // NullPointerException.
        switch (code) {
            case OK:
                return peigRes.get_message_ok();
            case KO:
                return peigRes.get_reason_failure_general_error();
            case NOT_ACCPTED_BY_USER:
                return peigRes.get_reason_failure_not_accept_user();
            case ATTACK_WARNING:
                return peigRes.get_message_aw();
            case UCOMPATIBLE_PEIG_STORE_VERSION:
                return peigRes.get_message_umv();
            case READ_DATA_FAILURE:
                return peigRes.get_message_rdf();
            case PEIG_STORE_READ_ERROR:
                return peigRes.get_message_mre();
            case PEIG_STORE_WRITE_ERROR:
                return peigRes.get_message_mwe();
            case PEIG_STORE_INITIALIZATION:
                return peigRes.get_message_mi();
            case FAKED_SERVICE_PROVIDER:
                return peigRes.get_message_fsp();
            case UNKNOWN_SERVICE_PROVIDER:
                return peigRes.get_message_usp();
            case POSSIBLY_FAKED_SERVICE_PROVIDER:
                return peigRes.get_message_pfsp();
            case START_SECONDARY_PEIG:
                return peigRes.get_message_umsg_ssp();
            case PREPARE_CONFIRMATION:
                return peigRes.get_message_umsg_pc();
            case FINISH_CONFIRMATION:
                return peigRes.get_not_found();
            case CONFIRM_REPLICA:
                return peigRes.get_message_umsg_cr();
            case MEETING_ROOM_ENTER_TIMEOUT:
                return peigRes.get_message_met();
            case MEETING_ROOM_CONFIRM_TIMEOUT:
                return peigRes.get_message_mct();
            case RECALL_CONFIRMATION:
                return peigRes.get_not_found();
            case RECALL_LOCAL_LINK:
                return peigRes.get_not_found();
            case REPLICA_IMPOSSIBLE:
                return peigRes.get_message_replica_impossible();
            case NETWORK_ERROR:
                return peigRes.get_reason_failure_comm_error();
            case SECONDARY_PEIG_ERROR:
                return peigRes.get_reason_failure_secondary_peig_error();
            case DUPLICATE_REPLICA:
                return peigRes.get_reason_failure_duplicate_replica();
            case PROCESS_TIMEOUT:
                return peigRes.get_reason_failure_timeout_expires();
            case MISSING_PERSONAL_FACTOR:
                return peigRes.get_reason_failure_missing_personal_factor();
            case UNSUPPORTED_REPLICA_MODE:
                return peigRes.get_message_replica_urm();
            case REPLICA_UNSUPPORTED_TOPOLOGY:
                return peigRes.get_message_replica_rut();
            case UNTRUSTED_REPLICA:
                return peigRes.get_message_replica_utr();
            case REPLICA_VERIFICATION:
                return peigRes.get_message_replica_verification();
            case GLOBAL_REPLICA_REQUIRED:
                return peigRes.get_message_global_replica_required();
            case UNVALID_ID:
                return peigRes.get_message_unvalid_id();
            case LOCKED_ID:
                return peigRes.get_message_locked_id();
            case DUPLICIT_IDENTITY_GLOBAL_REPLICA_REQUIRED:
                return peigRes.get_message_duplicit_identity();
            case MISSING_OFF_LINE_REFERENCE:
                return peigRes.get_message_missing_off_line_reference();
            case SECONDARY_COMMUNICATION_ERROR:
                return peigRes.get_message_seconary_communication_error();
            case UNKNOWN_SECONDARY_SERVICE_PROVIDER:
                return peigRes.get_message_unknown_secondary_service_provider();
            case UNFINISHED_OPERATION:
                return peigRes.get_message_ufo();
            case UNKNOWN_MEETING_ROOM:
                return peigRes.get_message_unknown_meeting_room();
            case CLOSED_MEETING_ROOM:
                return peigRes.get_message_closed_meeting_room();
            case DUPLICIT_MEETING_ROOM:
                return peigRes.get_message_duplicit_meeting_room();
            case COMMUNICATION_TIME_OUT:
                return peigRes.get_message_communication_time_out();
            case UNKNOWN_USER:
                return peigRes.get_message_unknown_user();
            case MISSING_IDENTITY:
                return peigRes.get_message_missing_identity();
            case DUPLICIT_IDENTITY:
                return peigRes.get_message_duplicit_identity();
            // The two obsolete-version codes are also written to the info log under the PEIG-GUI
            // tag before their text is returned.
            case OBSOLETE_THIS_PEIG:
                Log.i("PEIG-GUI", "PEIG maitanance error: tento Peig je zastaraly ");
                return peigRes.get_message_obsolete_this_peig();
            case OBSOLETE_OTHER_PEIG:
                Log.i("PEIG-GUI", "PEIG maitanance warning: replika Peigu muze byt zastarala ");
                return peigRes.get_message_obsolete_other_peig();
            case REPLICA_HOMEAIM_ERROR:
                return peigRes.get_message_homeaim_error();
            
            // A code without a case here ends in an UnsupportedOperationException, so a new core
            // code needs its own case before displayEmergencyWarning, finishAuthnectication or
            // confirmReplica can show it.
            default:
                // should never happen
                throw new com.dralenia.exception.UnsupportedOperationException("displayMessage " + code);
        }
    }

    public abstract void guiSetupDisplayGeneralError(String title);

    public abstract void guiSetupDisplayNetworkError(String title);

    /**
     * Puts the display into the Working state with the generic working text and no provider image,
     * names or level; the title goes into the user-info slot of guiSetupDisplay.
     */
    @Override
    public void startDisplayActivity(String title) {
        Log.d(TAG, "startDisplayActivity");
        guiSetupDisplay(peigRes.get_working(), PeigProcessStatus.Working, null, null, null, -1, title);
    }

    /**
     * Last code passed to finishAuthnectication, returned by getPeigCoreMessageCode; it stays null
     * until the first authentication finishes.
     */
    private PeigCoreMessageCode peigCoreMessageCode;

    @Override
    public final void displayEmergencyWarning(PeigCoreMessageCode peigCoreMessageCode) {

        Log.d(TAG, "displayEmergencyWarning, " + peigCoreMessageCode.getValue());

        // UNKNOWN_SERVICE_PROVIDER gets its own screen through guiDisplayUSP and skips the text
        // lookup; every other code goes through getPeigCoreMesageCode, which throws for codes it
        // has no case for.
        if (peigCoreMessageCode == PeigCoreMessageCode.UNKNOWN_SERVICE_PROVIDER) {
            guiDisplayUSP();
            return;
        }
        String message = getPeigCoreMesageCode(peigCoreMessageCode);
        guiDisplayEmergencyWarning(message);
    }

    /**
     * Previous code checked by finishAuthnectication so that a repeated user-rejection message is
     * not shown twice; it is cleared after every finish with a code other than OK or KO.
     */
    protected PeigCoreMessageCode prevPeigCoreMessageCode = null;
    protected String errorMessage = null;

    @Override
    public void finishAuthnectication(
            PeigCoreMessageCode peigCoreMessageCode,
            boolean identityTypeFinished,
            char[] spid,
            String userInfo,
            int userProfile) {

        Log.d(TAG, "finishAuthnectication, " + peigCoreMessageCode.getValue());
        // Kept so the outcome can be read later through getPeigCoreMessageCode.
        this.peigCoreMessageCode = peigCoreMessageCode;

        // guiAuthenticationFinished runs before any other display step, with only the success flag
        // and the user info.
        boolean wasSuccesful = peigCoreMessageCode == PeigCoreMessageCode.OK;
        guiAuthenticationFinished(wasSuccesful, userInfo);
        PeigProcessStatus status;
        String message;
        if (!wasSuccesful) {
            message = getPeigCoreMesageCode(peigCoreMessageCode);
        } else {
            message = peigRes.get_success();
        }
        // Status colour: any code other than OK gives Red; OK with identityTypeFinished gives
        // Orange, and plain OK gives Green.
        if (!wasSuccesful) {
            status = PeigProcessStatus.Red;
        } else {
            if (identityTypeFinished) {
                status = PeigProcessStatus.Orange;
            } else {
                status = PeigProcessStatus.Green;
            }
        }

        // A timeout code closes the dialog that was waiting: an enter timeout closes the
        // cancel-replica dialog, a confirm timeout closes the confirmation dialog.
        if (peigCoreMessageCode == PeigCoreMessageCode.MEETING_ROOM_ENTER_TIMEOUT) {
            guiHideCancelReplicaDialog();
        } else if (peigCoreMessageCode == PeigCoreMessageCode.MEETING_ROOM_CONFIRM_TIMEOUT) {
            guiHideConfirmation();
        }

        String providerMessage = message;
        // For UNKNOWN_SERVICE_PROVIDER neither the display nor the static message gets text,
        // because displayEmergencyWarning shows its own screen for that code.
        if (peigCoreMessageCode == PeigCoreMessageCode.UNKNOWN_SERVICE_PROVIDER) {
            providerMessage = null;
        }
        // getProvider returns null only for a null spid, so the provider branch runs whenever the
        // core supplied an id.
        ProviderVO provider = getProvider(spid);

        if (provider != null) {
            // The call is left unguarded only when the last verified action is AO_INIT and was not
            // approved; in all other cases an exception from guiSetupDisplay is logged under the
            // HISTORY tag and swallowed, so the remaining finish steps still run.
            if(lastVerifyAction == AOType.AO_INIT && !lastActionApproved){
                guiSetupDisplay(providerMessage, status, provider.getImage(), provider.getProviderName(), provider.getName(), provider.getSecurityLevel(), userInfo);
            } else {
                try {
                    guiSetupDisplay(providerMessage, status, provider.getImage(), provider.getProviderName(), provider.getName(), provider.getSecurityLevel(), userInfo);
                } catch (Exception ex) {
                    Log.e("HISTORY", "guiSetupDisplay", ex);
                }
            }
            
            if(peigCoreEnv != null){
                PeigCoreMemory store = new PeigCoreMemory(peigCoreEnv.getStore());
                store.isSpidUniqueAllPeigs(spid);
            }
        } else {
            guiSetupDisplay(providerMessage, status, null, null, null, -1, userInfo);
        }

        // Codes other than OK and KO also get a static message. The inner test is false only when
        // both the previous and the current code are NOT_ACCPTED_BY_USER, so only a repeated user
        // rejection is not shown again. The previous code is cleared either way.
        if (!(peigCoreMessageCode == PeigCoreMessageCode.OK
                || peigCoreMessageCode == PeigCoreMessageCode.KO)) {
            if (prevPeigCoreMessageCode == null
                    || prevPeigCoreMessageCode != PeigCoreMessageCode.NOT_ACCPTED_BY_USER
                    || prevPeigCoreMessageCode != peigCoreMessageCode) {
                guiDisplayStaticMessage(providerMessage, userInfo);                
            }
            prevPeigCoreMessageCode = null;
        }

        // A code other than OK cancels replica use and OK signals that the replica finished; in
        // both cases the confirmation dialog is hidden as the last step.
        if (!(peigCoreMessageCode == PeigCoreMessageCode.OK)) {
            guiCancelReplicaUse();
        } else {
            guiSignalReplicaFinish();
        }

        guiHideConfirmation();
    }

    public abstract void guiDisplayStaticMessage(String providerMessage, String userId);

    public abstract void guiDisplayError(String peigCoreMessage);

    public abstract void guiDisplayEmergencyWarning(String message);

    public abstract void guiDisplayMessage(String title, String message);

    public abstract void guiDisplayMessage(String title, String message, String detail);

    public abstract void guiDisplayQRCode(String qrData, String message, Runnable onCancel);

    public abstract void guiDisplayUSP();
    
    /**
     * Does nothing here; a subclass can override it to show a success notice.
     */
    public void guiDisplaySuccess(String message){
        
    }

    /**
     * Central display hook taking message, process status, provider image path, provider and
     * service names, security level and user info; callers in this class pass -1 or 0 as the level
     * when they have no provider data.
     */
    @Deprecated
    public abstract void guiSetupDisplay(String message, PeigProcessStatus status, String imagePath,
            String providerName, String spName, int securityLevel, String userInfo);

    /**
     * Called by changeDisplaySP with the updated provider and its raw icon bytes before the
     * display is refreshed.
     */
    protected abstract void guiStoreProvider(ProviderVO provider, byte[] iconData);

    @Override
    public void showDisplay(char[] spid, String message, int userProfile) {
        ProviderVO provider = getProvider(spid);
        if (provider != null) {
            guiSetupDisplay(peigRes.get_working(), PeigProcessStatus.Working, provider.getImage(), provider.getProviderName(), provider.getName(), provider.getSecurityLevel(), message);
        } else {
            guiSetupDisplay(null, null, null, null, null, -1, message);
        }
    }

    @Override
    public void displayUidWait() {
        guiSetupDisplay(peigRes.get_working(), PeigProcessStatus.Working, null, null, null, -1, null);
    }

    /**
     * Returns null for a null spid and otherwise a new ProviderVO named Provider; the spid
     * contents are not looked up, so every non-null id gets the same placeholder, with the fields
     * that ProviderVO sets by default.
     */
    protected ProviderVO getProvider(char[] spid) {
        if (spid == null) {
            return null;
        } else {
            ProviderVO provider = new ProviderVO();
            provider.setName("Provider");
            return provider;
        }
    }

    /**
     * Shows the Working state with security level 0 and no provider data, whatever
     * service-provider data is passed.
     */
    @Override
    public void newDisplaySP(byte[] bytes, char[] providerName, char[] spName, char[] url, int securityLevel) {
        guiSetupDisplay(null, PeigProcessStatus.Working, null, null, null, 0, null);
    }

    @Override
    public void changeDisplaySP(byte[] iconData, char[] providerName, char[] spName, char[] spUrl, int securityLevel) {
        ProviderVO provider = getProvider(spName);
        if (provider == null) {
            newDisplaySP(iconData, providerName, spName, spUrl, securityLevel);
        } else {
            provider.setName(UTFEncoding.decodeChars(spName));
            provider.setProviderName(UTFEncoding.decodeChars(providerName));
            provider.setProviderUrl(UTFEncoding.decodeChars(spUrl));
            guiStoreProvider(provider, iconData);
            guiSetupDisplay(null, PeigProcessStatus.Working, provider.getImage(), provider.getProviderName(), provider.getName(), provider.getSecurityLevel(), null);
        }
    }
    
    /**
     * Returns the subclass's default security level for every spid, so verifyAction judges all
     * providers by one level.
     */
    private int getProviderSecurityIndex(char[] spid){
        return getDefaultSecurity();
    }

    private AOType lastVerifyAction = AOType.AO_UNKNOWN;
    /**
     * Set by verifyAction to whether the last action passed, automatically or by the user;
     * finishAuthnectication reads it to choose its display path.
     */
    private boolean lastActionApproved = false;
    
    @Override
    public final int verifyAction(AOType action, PeigObjectMethod objectMethod, char[] spid, int userProfile) {
        
        // Reset first, so if the dialog below throws, the action stays marked as not approved.
        lastActionApproved = false;

        // AO_DELETE always reaches the user dialog. Other actions return 1 without asking for
        // AO_XUSE with message verification, or, with a non-null spid, by security level L from
        // getDefaultSecurity. With L = 0 every non-delete action passes (AO_INIT by the first
        // level test, AO_REINIT by the last); with L = 1 all but AO_INIT pass; with L = 2 only the
        // message verification case passes and everything else reaches the dialog.
        if (action != AOType.AO_DELETE) {
            if (action == AOType.AO_XUSE && objectMethod == PeigObjectMethod.POM_VERIFY_MESSAGE) {
                lastActionApproved = true;
                return 1;
            }
            if(spid != null && getDefaultSecurity() == 0 && action == AOType.AO_INIT){
                getProviderSecurityIndex(spid);
                lastActionApproved = true;
                return 1;
            }
            if (spid != null && getProviderSecurityIndex(spid) == 0 && action != AOType.AO_REINIT) {
                lastActionApproved = true;
                return 1;
            }
            if (spid != null && getProviderSecurityIndex(spid) <= 1 && action != AOType.AO_INIT) {
                lastActionApproved = true;
                return 1;
            }
        }
        int result;
        String displayName;
        // Picks the localized action name shown in the dialog; an AOType without a case throws
        // UnsupportedOperationException.
        switch (action) {
            case AO_INIT:
                displayName = peigRes.get_id_new();
                break;
            case AO_REINIT:
                displayName = peigRes.get_id_reinit();
                break;
            case AO_OPEN:
                displayName = peigRes.get_id_use();
                break;
            case AO_CHANGE:
                displayName = peigRes.get_id_change();
                break;
            case AO_RECHANGE:
                displayName = peigRes.get_id_rechange();
                break;
            case AO_DELETE:
                displayName = peigRes.get_id_delete();
                break;
            case AO_XUSE:
                displayName = peigRes.get_id_xuse();
                break;
            case AO_UNKNOWN:
                displayName = peigRes.get_unknown_operation();
                break;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        // With a null spid there is no provider, and the dialog shows the unknown-service-provider
        // text as provider name and no icon.
        ProviderVO provider = getProvider(spid);
        String providerName = peigRes.get_message_usp();
        String iconFilePath = null;
        if (provider != null) {
            providerName = provider.getProviderName();
            iconFilePath = provider.getImage();
        }

        result = guiVerifyAction(displayName, providerName, iconFilePath);
        
        
        // Only a dialog result of exactly 1 counts as approval; the raw result still goes back to
        // the core.
        lastActionApproved = result == 1;

        return result;
    }

    /**
     * Abstract method to display dialog with action accept.
     *
     * @param action User action requiring verification.
     * @param providerMessage Message from Security Portal.
     * @param imagePath Image of the Service Provider.
     * @return 1 if the action was accepted.
     */
    public abstract int guiVerifyAction(String action, String providerMessage, String imagePath);

    public abstract int guiVerifyAction(String action, String providerMessage, String imagePath, String detail);

    /**
     * Yes/no form used by displayLfDeleteConfirmation and displayLfMergeConfirmation, which pass
     * an empty detail.
     */
    public abstract boolean guiVerifyAction(String message, String detail);

    /**
     * Abstract method authentication finished.
     *
     * @param success True if successful.
     * @param message Message from PEIG to display.
     */
    public abstract void guiAuthenticationFinished(boolean success, String message);

    /**
     *
     * Abstract method signaling beginning of users with replica communication.
     *
     * @param action Replica action in progress.
     */
    protected abstract void guiSignalReplicaUse(PeigCoreMessageCode action);

    /**
     *
     * Abstract method signaling finish of users with replica communication.
     */
    protected abstract void guiSignalReplicaFinish();

    /**
     * getRecallConfirmReplica() and setRecallConfirmReplica()
     * Access control to synchronize asynchronous application of replica for
     * data decryption.
     */
    @Override
    public final synchronized void setRecallConfirmReplica(boolean confirmed) {
        // True means the replica confirmation has been called off. The QR cancel callback, the
        // cancel-replica dialog and getFamiliarizationStory set it, and confirmReplica reads it
        // back for the recall codes. Both accessors lock this instance, so GUI and core threads
        // see the latest value.
        recallConfirmReplica = confirmed;
    }

    /**
     * getRecallConfirmReplica() and setRecallConfirmReplica()
     * Access control to synchronize asynchronous application of replica for
     * data decryption.
     */
    public final synchronized boolean getRecallConfirmReplica() {
        return recallConfirmReplica;
    }

    /**
     *
     * Abstract method getting the replica story.
     *
     * @param rowsNum Number of rows.
     * @param columnsNum Number of columns.
     * @param replicaData Replica data.
     * @return Return list of replicas.
     */
    public abstract List<byte[]> guiGetReplicaStory(int rowsNum, int columnsNum, byte[][] replicaData);

    @Override
    public List<byte[]> getFamiliarizationStory(int rowsNum, int columnsNum, byte[][] replicaData) {
        // The GUI is asked only when the grid size matches the number of replica entries: 3 rows
        // by 4 columns needs replicaData.length of 12, and any other length leaves the story null.
        int replicaSize = rowsNum * columnsNum;
        try {
            List<byte[]> replicaStory = null;
            if (replicaSize == replicaData.length) {
                replicaStory = guiGetReplicaStory(rowsNum, columnsNum, replicaData);
            }
            // A null story, or one with at most one entry, counts as no usable story: the recall
            // flag is set and null is returned. A longer story clears the flag. An exception, such
            // as one from a null replicaData, returns null and leaves the flag unchanged.
            if (replicaStory == null || replicaStory.size() <= 1) {
                setRecallConfirmReplica(true);
                return null;
            } else {
                setRecallConfirmReplica(false);
                return replicaStory;
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean confirmReplica(PeigCoreMessageCode code, byte[] replica, int userProfile, List<byte[]> imagesData) {
        switch (code) {
            // If the recall flag is already set, the cancel-replica dialog is skipped; otherwise
            // the dialog is shown and a result of 0 sets the flag. This case always returns false.
            case START_SECONDARY_PEIG: {
                guiSignalReplicaUse(code);
                String message = getPeigCoreMesageCode(code);
                if (getRecallConfirmReplica()) {
                    break;
                }
                setRecallConfirmReplica(guiShowCancelReplicaDialog(message, imagesData) == 0);
                break;
            }
            case PREPARE_CONFIRMATION: {
                guiSignalReplicaUse(code);
                String message = getPeigCoreMesageCode(code);
                // With a replica, both waiting dialogs are closed before the new confirmation
                // opens; a null replica only shows the code's text as an error.
                if (replica != null) {
                    guiHideCancelReplicaDialog();
                    guiHideConfirmation();
                    // The cut-off is four bytes: a 5-byte replica goes to the byte overload, while
                    // a 4-byte one is turned into a String with the platform default charset and
                    // goes to the String overload.
                    if (replica.length > 4) {
                        guiPrepareConfirmation(message, replica);
                        break;
                    }
                    // short replica codes are shown as characters
                    String charsMessage = peigRes.get_message_umsg_pc_chars();
                    guiPrepareConfirmation(new String(replica), charsMessage);
                    break;
                }
                guiDisplayError(message);
                break;
            }
            case FINISH_CONFIRMATION:
                guiHideConfirmation();
                break;
            // The only case whose answer comes from the user. A non-null replica of at most four
            // bytes is confirmed through the three-argument guiVerifyAction; anything else,
            // including null, goes through guiVerifyDialog. Only a result of 1 confirms.
            case CONFIRM_REPLICA: {
                guiSignalReplicaUse(code);
                String message = getPeigCoreMesageCode(code);
                guiHideCancelReplicaDialog();
                if (replica != null && replica.length <= 4) {
                    return 1 == guiVerifyAction(peigRes.get_message_umsg_cr_chars(), new String(replica), null);
                }
                return 1 == guiVerifyDialog(message, replica);
            }
            // Both recall codes only report the shared flag, so the core can poll whether the user
            // called the replica off.
            case RECALL_CONFIRMATION:
                return getRecallConfirmReplica();
            case RECALL_LOCAL_LINK:
                return getRecallConfirmReplica();
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        // The display-only cases fall through to false.
        return false;
    }

    @Override
    public void startLocalCommunication(PeigCoreInput input) {
        // The flag is cleared before the QR code appears, so a recall left from an earlier
        // exchange cannot cancel this one; the cancel callback sets it again from the GUI side.
        setRecallConfirmReplica(false);
        Runnable onCancel = new Runnable() {
            @Override
            public void run() {
                PeigUserWorkflow.this.setRecallConfirmReplica(true);
            }
        };
        // The QR payload is the core input as serialized by R2StringUtil with &type=qr appended;
        // the same text also goes to the verbose log.
        String qrData = R2StringUtil.inputToString(input) + "&type=qr";
        Log.v(TAG, "Show QR: " + qrData);
        guiDisplayQRCode(qrData, peigRes.get_scan_qr_code(), onCancel);
    }

    @Override
    public void finishLocalCommunication() {
        guiHideQRCode();
    }

    /**
     *
     * Abstract method preparing displaying confirmation with dialog prepare
     * confirmation.
     *
     * @param message Message about need for dialog confirmation.
     * @param replica Replica value.
     */
    public abstract void guiPrepareConfirmation(String message, byte[] replica);

    public abstract void guiPrepareConfirmation(String message, String replica);

    public abstract byte[] getWarningIcon();

    /**
     * Abstract method displaying confirmation with dialog confirm confirmation.
     *
     * @param message Message about need for dialog confirmation.
     * @param replica Replica value.
     * @return 1 if the replica was confirmed.
     */
    public abstract int guiVerifyDialog(String message, byte[] replica);

    /**
     * Abstract method for hiding dialog confirmation.
     *
     */
    public abstract void guiHideConfirmation();

    /**
     * Abstract method for hiding the QR code.
     *
     */
    public abstract void guiHideQRCode();

    /**
     * Abstract metod displaying dialog of replica antagonization.
     *
     * @param message Message about need for dialog confirmation.
     * @param imagesData List of image data source data of replica.
     * @return 0 recalls the replica confirmation.
     */
    public abstract int guiShowCancelReplicaDialog(String message, List<byte[]> imagesData);

    /**
     * Abstract metod hiding dialog antogonizing replica.
     *
     */
    public abstract void guiHideCancelReplicaDialog();

    /**
     * Signals that replica use was cancelled.
     */
    protected abstract void guiCancelReplicaUse();

    /**
     * Abstract method to let the user select a local factor.
     */
    @Deprecated
    public abstract PeigLocalFactorExchange guiLocalFactorSelector(String spName,
            String orgName, String address, List<PeigLocalFactorBaseRecord> lfList);

    /**
     * Used by getNewComfortFactor when more than one technology is offered; a null result there
     * means nothing was chosen.
     */
    public abstract PeigLocalFactorExchange guiLocalFactorTechnologySelector(String title,
            String orgName, String address, List<LocalFactorTechnology> technologies);

    @Override
    public final int getCurrentUserProfile(char[] spid) {
        // Every spid maps to user profile 0.
        return 0;
    }

    @Override
    public List<PeigCoreLocalCheckResult> doLocalCheck() {
        // stub
        return null;
    }

    @Override
    public void displayLocalLoginMessage(String title, String body) {
        // stub
    }

    @Override
    public void deleteDisplaySP(char[] spid, int userProfileId) {
        // stub
    }

    @Override
    @Deprecated
    public byte[] createFamiliarizationStory(int rowsNumber, int columnsNumber, byte[][] replicaData) {
        // not used in this implementation
        return null;
    }

    @Override
    public Process exec(String[] command) throws IOException {
        // Returns null for every command; no process is started here.
        return null;
    }

    /**
     * @return Secret read from the Bluetooth device, or null.
     */
    public byte[] getLocalFactorBt(String btHashHelp, String title, String header, String footer) {
        // Returns null here, so unless a subclass overrides it, Bluetooth verification in
        // getComfortFactor falls back to the picture keyboard and Bluetooth enrolment in
        // getNewComfortFactor ends with NAU.
        return null;
    }

    /**
     * Callers read 1 as verified and -1 as answered but refused; getComfortFactor treats any other
     * value as unavailable and getNewComfortFactor as failed. The value 0 returned here therefore
     * always falls back or fails.
     */
    public int getLocalFactorFingerprintTouchId(String title, String content, String header) {
        return 0;
    }

    public abstract PeigTechnology getPeigTechnology();

    public byte[] getLocalFactorNfc(String title, String description, String header) {
        // Returns null here, so NFC needs a subclass override before it can give a secret.
        return null;
    }

    /**
     * Shows the picture keyboard for the model and returns the entered secret; callers treat null
     * as no entry. firstEnter is true only for the first entry of a new factor.
     */
    public abstract byte[] getLocalFactorKeyboard(PictureBoardModel<I> model, String headerText, String descriptionText,
            String imageDescription, boolean firstEnter);

    @Override
    public final boolean isPeigOnLine() {
        // The environment always reports itself as online.
        return true;
    }

    protected void setBtHashHelp(String value) {
        // Writes the same value into two files under the data path, bt-help.dat and bt-help.sec;
        // getBtHashHelp needs both files to return it.
        peigDisc.secureWriteTxtFile(peigDisc.getPeigParams().getDataPath() + "bt-help.dat", value);
        peigDisc.secureWriteTxtFile(peigDisc.getPeigParams().getDataPath() + "bt-help.sec", value);
    }

    protected String getBtHashHelp() {

        // The .dat file serves as a presence check: if it reads as null, null is returned;
        // otherwise the value comes from the .sec file.
        final String hash = peigDisc.readTxtFile(peigDisc.getPeigParams().getDataPath() + "bt-help.dat");
        if (hash == null) {
            return hash;
        } else {
            return peigDisc.readTxtFile(peigDisc.getPeigParams().getDataPath() + "bt-help.sec");
        }
    }

    @Override
    public PeigLocalFactorExchange getPersonalFactor(PeigLocalFactorBaseRecord lfRecord, int unblock) {
        PeigLocalFactorExchange peigLocalFactorExchange = new PeigLocalFactorExchange();
        // Checking always uses the picture keyboard, whatever factor the record describes, which
        // is why getComfortFactor can use this method as its fallback.
        peigLocalFactorExchange.setLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD);

        PictureBoardModel pb = new PictureBoardModel<I>(imageProcessor, 16, peigDisc);
        // The stored board is loaded by the record's internal id, so the same images are shown as
        // when the factor was created.
        pb.load(lfRecord.getLfInternalId());
        PeigLocalSecurityProfile peigLocalSecurityProfile = new PeigLocalSecurityProfile();
        // Length and repeat rules are set to zero here, as in the confirmation entry of
        // getNewPersonalFactor; only the first entry of a new secret uses the caller's profile.
        peigLocalSecurityProfile.setLocalFactorMinPwdLength(0);
        peigLocalSecurityProfile.setLocalFactorPwdRepeatDisabled(0);
        pb.setSecurityProfile(peigLocalSecurityProfile);

        byte[] replica = getLocalFactorKeyboard(pb, peigRes.get_lf_keyboard_verify_title(),
                peigRes.get_lf_keyboard_verify(),
                lfRecord.getLfDisplayName(),
                false);
        peigLocalFactorExchange.setLocalFactorSecret(replica);
        // A null entry becomes PEIG_RC_NAU and any secret PEIG_RC_OK; the secret goes back
        // unchecked for the caller to verify.
        if (peigLocalFactorExchange.getLocalFactorSecret() != null) {
            peigLocalFactorExchange.setReturnCode(PeigReturnCode.PEIG_RC_OK);
        } else {
            peigLocalFactorExchange.setReturnCode(PeigReturnCode.PEIG_RC_NAU);
        }
        return peigLocalFactorExchange;
    }

    public boolean isTechAllowed(LocalFactorTechnology tech) {
        // A technology is allowed only if it appears in the list that
        // getAvailableComfortFactorTechnology returns for profile 0; enum constants are compared
        // by identity.
        List<LocalFactorTechnology> technologies = this.getAvailableComfortFactorTechnology(0);
        for (LocalFactorTechnology list : technologies) {
            if (list == tech) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public PeigLocalFactorExchange getComfortFactor(PeigLocalFactorBaseRecord selectedLocalFactor,
            PeigLocalFactorBaseRecord selectedPersonalFactor,
            int unblock) {

        LocalFactorTechnology localFactorTechIndex = selectedLocalFactor.getLocalFactorTechnologyIndex();
        // A technology not offered for profile 0 goes straight to the picture keyboard.
        if(!isTechAllowed(localFactorTechIndex)){
            return getPersonalFactor(selectedPersonalFactor, unblock);
        }
        PeigLocalFactorExchange peigLocalFactorExchange = new PeigLocalFactorExchange();
        // Starts as PEIG_RC_NAU; only a successful branch raises it to OK, and any branch that
        // leaves NAU ends in the picture-keyboard fallback after the switch.
        peigLocalFactorExchange.setReturnCode(PeigReturnCode.PEIG_RC_NAU);
        peigLocalFactorExchange.setLocalFactorTechnologyIndex(localFactorTechIndex);
        switch (localFactorTechIndex) {
            case LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID:
                int res = getLocalFactorFingerprintTouchId(
                        peigRes.get_lf_touchid_title(), 
                        peigRes.get_lf_touchid_text(), 
                        selectedLocalFactor.getLfDisplayName());
                // For biometrics the secret stays null and the result goes in the bio flag: 1
                // gives OK with bioVerificationOk true, -1 gives OK with bioVerificationOk false,
                // and any other value, such as 0, falls back to the picture keyboard.
                if (res == 1) {
                    peigLocalFactorExchange.setBioVerificationOk(true);
                    peigLocalFactorExchange.setLocalFactorSecret(null);
                    peigLocalFactorExchange.setReturnCode(PeigReturnCode.PEIG_RC_OK);
                    peigLocalFactorExchange.setLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID);
                    return peigLocalFactorExchange;
                } else if (res == -1) {
                    peigLocalFactorExchange.setBioVerificationOk(false);
                    peigLocalFactorExchange.setLocalFactorSecret(null);
                    peigLocalFactorExchange.setReturnCode(PeigReturnCode.PEIG_RC_OK);
                    peigLocalFactorExchange.setLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID);
                    return peigLocalFactorExchange;
                } else {
                    return getPersonalFactor(selectedPersonalFactor, unblock);
                }
            case LOCAL_FACTOR_TECHNOLOGY_FACE_ID:
                // Face ID uses the same reader hook and result rules as the fingerprint, only with
                // face texts; its third text is the create hint, not the factor's display name.
                int resface = getLocalFactorFingerprintTouchId(
                        peigRes.get_lf_faceid_title(), 
                        peigRes.get_lf_select_faceid(), 
                        peigRes.get_cf_create_faceid_hint());
                if (resface == 1) {
                    peigLocalFactorExchange.setBioVerificationOk(true);
                    peigLocalFactorExchange.setLocalFactorSecret(null);
                    peigLocalFactorExchange.setReturnCode(PeigReturnCode.PEIG_RC_OK);
                    peigLocalFactorExchange.setLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID);
                    return peigLocalFactorExchange;
                } else if (resface == -1) {
                    peigLocalFactorExchange.setBioVerificationOk(false);
                    peigLocalFactorExchange.setLocalFactorSecret(null);
                    peigLocalFactorExchange.setReturnCode(PeigReturnCode.PEIG_RC_OK);
                    peigLocalFactorExchange.setLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID);
                    return peigLocalFactorExchange;
                } else {
                    return getPersonalFactor(selectedPersonalFactor, unblock);
                }
            case LOCAL_FACTOR_TECHNOLOGY_BT_DEVICE:
                byte[] btDevice = null;
                // The helper value saved by setBtHashHelp at enrolment goes to the reader with the
                // prompt texts; it is null when the helper files cannot be read.
                String btHash = getBtHashHelp();
                btDevice = getLocalFactorBt(btHash, 
                        peigRes.get_lf_bluetooth_verify_title(), 
                        peigRes.get_lf_bt_verify_device(), 
                        selectedLocalFactor.getLfDisplayName());
                peigLocalFactorExchange.setLocalFactorSecret(btDevice);
                if (peigLocalFactorExchange.getLocalFactorSecret() != null) {
                    peigLocalFactorExchange.setReturnCode(PeigReturnCode.PEIG_RC_OK);
                    break;
                }
                break;
            case LOCAL_FACTOR_TECHNOLOGY_NFC_TAG:
                byte[] nfcTag = null;
                nfcTag = getLocalFactorNfc(
                        peigRes.get_lf_nfc_verify_title(), 
                        peigRes.get_lf_nfc_verify_device(), 
                        selectedLocalFactor.getLfDisplayName());
                peigLocalFactorExchange.setLocalFactorSecret(nfcTag);
                if (peigLocalFactorExchange.getLocalFactorSecret() != null) {
                    peigLocalFactorExchange.setReturnCode(PeigReturnCode.PEIG_RC_OK);
                }
                break;
            default:
                return getPersonalFactor(selectedPersonalFactor, unblock);
        }
        // A Bluetooth or NFC read without a secret gets here still at NAU and falls back to the
        // picture keyboard.
        if (peigLocalFactorExchange.getReturnCode() == PeigReturnCode.PEIG_RC_NAU) {
            return getPersonalFactor(selectedPersonalFactor, unblock);
        }
        return peigLocalFactorExchange;
    }

    @Override
    public PeigLocalFactorExchange getNewPersonalFactor(PeigLocalSecurityProfile peigLocalSecurityProfile, int userProfileId) {
        PeigLocalFactorExchange peigLocalFactorExchange = new PeigLocalFactorExchange();
        peigLocalFactorExchange.setReturnCode(PeigReturnCode.PEIG_RC_NAU);
        peigLocalFactorExchange.setLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD);
        // A new, empty board is created; its id becomes the factor's internal id once the secret
        // is confirmed.
        PictureBoardModel pb = new PictureBoardModel<I>(imageProcessor, 16, peigDisc);
        pb.create(null);

        // The caller's minimum length is formatted into the create hint with MessageFormat, so the
        // user sees the rule for this first entry.
        final int requiredLength = peigLocalSecurityProfile.getLocalFactorMinPwdLength();

        // The caller's profile governs only this first entry, which is marked with firstEnter
        // true.
        pb.setSecurityProfile(peigLocalSecurityProfile);
        byte[] firstReply = getLocalFactorKeyboard(pb, peigRes.get_lf_keyboard_create(),
                MessageFormat.format(peigRes.get_lf_keyboard_create_hint(), requiredLength),
                null, true
        );
        peigLocalFactorExchange.setLocalFactorSecret(firstReply);
        // A cancelled first entry returns NAU at once.
        if (firstReply == null) {
            return peigLocalFactorExchange;
        }
        String userDescriptiveName
                = guiGetLocaFactorHint(peigRes.get_lf_keyboard_help(),
                        peigRes.get_lf_keyboard_help2(),
                        peigRes.get_lf_default_help());
        // A null hint counts as cancellation. The result keeps NAU even though the first entry is
        // already set as its secret, so callers must go by the return code.
        if (userDescriptiveName == null) {
            return peigLocalFactorExchange;
        }
        peigLocalFactorExchange.setLfDisplayName(userDescriptiveName);

        peigLocalFactorExchange.setLfInternalId(pb.getId());
        // Confirmation loop: each round uses relaxed rules and a reshuffled keyboard, and it
        // repeats until the user enters the same secret as the first time or cancels; there is no
        // retry limit.
        do {
            peigLocalSecurityProfile = new PeigLocalSecurityProfile();
            peigLocalSecurityProfile.setLocalFactorMinPwdLength(0);
            peigLocalSecurityProfile.setLocalFactorPwdRepeatDisabled(0);
            pb.setSecurityProfile(peigLocalSecurityProfile);

            pb.shuffle();
            byte[] secondReply = getLocalFactorKeyboard(pb, peigRes.get_lf_keyboard_create(),
                    peigRes.get_lf_keyboard_confirm(),
                    peigLocalFactorExchange.getLfDisplayName(),
                    false);
            // Cancelling confirmation returns NAU, again with the first entry still set as secret.
            if (secondReply == null) {
                return peigLocalFactorExchange;
            }
            // On a match the board is stored first; if storing throws, null is returned instead of
            // an exchange, so no factor is reported as created without a stored board.
            if (Arrays.areEqual(firstReply, secondReply)) {
                try {
                    pb.store();
                } catch (Exception exc) {
                    return null;
                }
                peigLocalFactorExchange.setLocalFactorSecret(firstReply);
                peigLocalFactorExchange.setReturnCode(PeigReturnCode.PEIG_RC_OK);
                peigLocalFactorExchange.setIsNew(true);
                return peigLocalFactorExchange;
            } else {
                // A mismatch shows an error and starts another round with a freshly shuffled
                // board.
                String message = peigRes.get_lf_keyboard_second_enter_failed();
                guiDisplayError(message);
            }
        } while (1 == 1);
    }

    public String guiGetComfortFactorHint(String info, String title, String message) {
        // Delegates to the local-factor hint prompt, so overriding guiGetLocaFactorHint changes
        // both prompts.
        return guiGetLocaFactorHint(info, title, message);
    }

    public String guiGetLocaFactorHint(String info, String title, String message) {
        // Returns an empty string here, which callers accept as a valid, empty display name; only
        // null counts as cancellation.
        return "";
    }

    @Override
    public PeigLocalFactorExchange getNewComfortFactor(List<LocalFactorTechnology> availableFactorTechnology,
            PeigLocalSecurityProfile peigLocalSecurityProfile, int userProfileId) {

        PeigLocalFactorExchange selected;
        // Choosing the technology: a null list offers nothing, a single entry is taken without
        // asking, and several go to the selector dialog; every chosen exchange is marked as new.
        if (availableFactorTechnology == null) {
            selected = null;
        } else if (availableFactorTechnology.size() == 1) {
            selected = new PeigLocalFactorExchange();
            selected.setLocalFactorTechnologyIndex(availableFactorTechnology.get(0));
            selected.setIsNew(true);
        } else {
            selected = guiLocalFactorTechnologySelector(peigRes.get_cf_create(),
                    peigRes.get_lf_technology_select(),
                    "", 
                    availableFactorTechnology);
            if (selected != null) {
                selected.setIsNew(true);
            }
        }
        // No choice gives a new NAU result, and a selector that itself returned NAU is passed back
        // unchanged.
        if (selected == null) {
            PeigLocalFactorExchange peigLocalFactorExchange = new PeigLocalFactorExchange();
            peigLocalFactorExchange.setReturnCode(PeigReturnCode.PEIG_RC_NAU);
            return peigLocalFactorExchange;
        }
        if (selected.getReturnCode() == PeigReturnCode.PEIG_RC_NAU) {
            return selected;
        }
        byte[] localFactorSecret;
        // Each branch either returns its own result or leaves a secret in selected for the final
        // check; a technology without a case, such as the picture keyboard, throws
        // UnsupportedOperationException.
        switch (selected.getLocalFactorTechnologyIndex()) {
            case LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID:
                int res = getLocalFactorFingerprintTouchId(peigRes.get_cf_create_fingerprint(), peigRes.get_cf_create_fingerprint_text(), peigRes.get_cf_create_fingerprint_hint());
                // Biometric enrolment stores the bytes of the text true as secret and the
                // technology title as display name; any result other than 1 gives a new NAU
                // exchange with bioVerificationOk false.
                if (res == 1) {
                    selected.setLfDisplayName(peigRes.get_lf_touchid_title());
                    selected.setBioVerificationOk(true);
                    selected.setLocalFactorSecret("true".getBytes());
                    selected.setReturnCode(PeigReturnCode.PEIG_RC_OK);
                    return selected;
                } else {
                    PeigLocalFactorExchange peigLocalFactorExchange = new PeigLocalFactorExchange();
                    peigLocalFactorExchange.setReturnCode(PeigReturnCode.PEIG_RC_NAU);
                    peigLocalFactorExchange.setBioVerificationOk(false);
                    return peigLocalFactorExchange;
                }

            case LOCAL_FACTOR_TECHNOLOGY_FACE_ID:
                int res2 = getLocalFactorFingerprintTouchId(peigRes.get_cf_create_faceid(), peigRes.get_cf_create_faceid_text(), peigRes.get_cf_create_faceid_hint());
                if (res2 == 1) {
                    selected.setLfDisplayName(peigRes.get_lf_faceid_title());
                    selected.setBioVerificationOk(true);
                    selected.setLocalFactorSecret("true".getBytes());
                    selected.setReturnCode(PeigReturnCode.PEIG_RC_OK);
                    return selected;
                } else {
                    PeigLocalFactorExchange peigLocalFactorExchange = new PeigLocalFactorExchange();
                    peigLocalFactorExchange.setReturnCode(PeigReturnCode.PEIG_RC_NAU);
                    peigLocalFactorExchange.setBioVerificationOk(false);
                    return peigLocalFactorExchange;
                }

            case LOCAL_FACTOR_TECHNOLOGY_NFC_TAG:

                byte[] nfcTag = getLocalFactorNfc(peigRes.get_cf_create(), peigRes.get_lf_nfc_select_device(), peigRes.get_lf_nfc_select_device_desc());
                selected.setLocalFactorSecret(nfcTag);
                // No tag read means NAU. After a read the user is asked for a hint, and a null
                // answer clears the secret and returns NAU.
                if (selected.getLocalFactorSecret() == null) {
                    selected.setReturnCode(PeigReturnCode.PEIG_RC_NAU);
                    return selected;
                }
                
                String message = guiGetComfortFactorHint(
                        peigRes.get_lf_nfc_help2(),
                        peigRes.get_cf_default_help_nfc(),
                        peigRes.get_lf_nfc_help());
                if (message != null) {
                    selected.setLfDisplayName(message);
                } else {
                    selected.setLocalFactorSecret(null);
                    selected.setReturnCode(PeigReturnCode.PEIG_RC_NAU);
                    return selected;
                }
                break;
            case LOCAL_FACTOR_TECHNOLOGY_BT_DEVICE:
                localFactorSecret = getLocalFactorBt(null, peigRes.get_cf_create(), peigRes.get_lf_bt_select_device(), peigRes.get_lf_bt_select_device_desc());
                selected.setLocalFactorSecret(localFactorSecret);
                if (selected.getLocalFactorSecret() == null) {
                    selected.setReturnCode(PeigReturnCode.PEIG_RC_NAU);
                    return selected;
                }
                // The device secret is hashed with the profile's Bluetooth helper hash method and
                // the Base64 value is saved, so getComfortFactor can pass it to the reader when it
                // checks the device later.
                String hash = doBase64Digest(selected.getLocalFactorSecret(), peigLocalSecurityProfile);
                setBtHashHelp(hash);

                message = guiGetComfortFactorHint(
                        peigRes.get_lf_bt_help2(),
                        peigRes.get_cf_default_help_bt(),
                        peigRes.get_lf_bt_help());
                if (message != null) {
                    selected.setLfDisplayName(message);
                } else {
                    selected.setLocalFactorSecret(null);
                    selected.setReturnCode(PeigReturnCode.PEIG_RC_NAU);
                    return selected;
                }
                break;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        // Only NFC and Bluetooth reach this point, and both leave a non-null secret, so the result
        // becomes OK.
        if (selected == null || selected.getLocalFactorSecret() == null) {
            selected = new PeigLocalFactorExchange();
            selected.setReturnCode(PeigReturnCode.PEIG_RC_NAU);
        } else {
            selected.setReturnCode(PeigReturnCode.PEIG_RC_OK);
        }
        return selected;
    }

    @Override
    public final boolean displayLfDeleteConfirmation(String lfName) {
        // The factor name is formatted into the localized removal question, and the yes/no
        // dialog's answer is returned as is.
        return guiVerifyAction(MessageFormat.format(peigRes.get_lf_allow_remove(),
                lfName), "");
    }

    @Override
    public final boolean displayLfMergeConfirmation(String lfFrom, String lfTo, int unblock) {
        // Both factor names are formatted into the merge question in the order from, to.
        return guiVerifyAction(MessageFormat.format(peigRes.get_lf_allow_merge(),
                lfFrom, lfTo), "");
    }

    @Override
    public void displayLfCommunicationProblem(List<String> lfIds) {
    }

    @Override
    public void displayLfMissingReplica(List<String> lfIds) {
    }

    @Override
    public PeigLocalFactorBackupData getLocalFactorBackupData(String lfRecord) {
        // The backup is built by PictureBoardUtils from the stored board with this workflow's
        // image processor and storage.
        return PictureBoardUtils.createBackupData(imageProcessor, lfRecord, peigDisc);
    }

    @Override
    public boolean setLocalFactorBackupData(PeigLocalFactorBackupData peigLocalFactorBackupDataVO) {
        // Success depends only on PictureBoardUtils rebuilding and storing the board from the
        // backup data.
        if (PictureBoardUtils.createAndStoreFrom(peigLocalFactorBackupDataVO, 
                imageProcessor, 
                peigDisc)) {
            return true;
        } else {
            return false;
        }
    }

    public void wipe() {

    }
    
    public boolean isUSBPeig(){
        return false;
    }
    
    @Override
    public void addEntropySeed(long seed) {
        // Seed values from the core go to the shared EntropySeed that the constructor initialized.
        EntropySeed.addLong(seed);
    }

    @Override
    public void addEntropySeed(byte[] seed) {
        EntropySeed.addBytes(seed);
    }

    @Override
    public byte[] getEntropySeed() {
        return EntropySeed.getSeed();
    }

    @Override
    public boolean localFactorDeleted(String lfId) {
        // A null id is refused without touching storage.
        if (lfId == null) {
            return false;
        }
        PictureBoardModel<I> pb = new PictureBoardModel<I>(imageProcessor, 16, peigDisc);
        // A board that loads is deleted through PictureBoardModel.delete and that result is
        // returned; an IOException is logged and ends in false.
        if (pb.load(lfId)) {
            try {
                return PictureBoardModel.delete(pb, peigDisc);
            } catch (IOException ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        } else {
            // If the board cannot be loaded, its ids are still removed through deleteIds on a new
            // model, but the method then reports false.
            new PictureBoardModel<I>(imageProcessor, 16, peigDisc).deleteIds(lfId, peigDisc);
        }
        // Reached both after a logged IOException and after the ids-only removal.
        Log.d(TAG, "Model with id: " + lfId + " does not exist or delete failed!");
        return false;
    }

    protected final PeigCoreOffLineData preparePeigCoreOfflineLoginData(PeigCoreOffLineLoginData pcoll) {
        // Wraps the core's offline login data in an inner PeigCoreOffLineData that uses this
        // workflow's resources for its labels.
        return this.new PeigCoreOffLineData(pcoll, getPeigRes());
    }

    /**
     * Puts localized labels on offline login values: each getter returns its label, a space and
     * the wrapped value, so label L and user number 1234 give L followed by a space and 1234. A
     * null value stays null, so a bare label is never shown.
     */
    public final class PeigCoreOffLineData extends PeigCoreOffLineLoginData {

        private PeigCoreOffLineLoginData pcoll;
        private PeigRes res;

        public PeigCoreOffLineData(PeigCoreOffLineLoginData pcoll, PeigRes res) {
            this.pcoll = pcoll;
            this.res = res;
        }

        @Override
        public final String getUserNumber() {
            if (pcoll.getUserNumber() == null) {
                return null;
            }
            return res.get_offline_label_login() + " " + pcoll.getUserNumber();
        }

        @Override
        public final String getPassNumber() {
            if (pcoll.getPassNumber() == null) {
                return null;
            }
            return res.get_offline_label_password() + " " + pcoll.getPassNumber();
        }

        @Override
        public final String getLoginWord() {
            if (pcoll.getLoginWord() == null) {
                return null;
            }
            return res.get_offline_label_loginword() + " " + pcoll.getLoginWord();
        }
    }

    @Override
    public PeigReturnCode sendSms(String phoneNumber, String body, int userProfileId) {
        // No SMS is sent; AIM_RC_STN is returned for every request.
        return PeigReturnCode.AIM_RC_STN;
    }

    @Override
    public PeigCoreExtObjectProfile getExtObjectParameters(EOPTypeName methodIndex, int userProfileId) {
        // Returns a default-constructed profile for every method index.
        return new PeigCoreExtObjectProfile();
    }

    /**
     * Security level that the subclass applies to all providers; verifyAction compares it with 0
     * and 1 to decide which actions skip the user's confirmation.
     */
    public abstract int getDefaultSecurity();

    @Override
    public PeigCoreSecurityProfile getSecurityParameters(APTypeName methodIndex, int userProfileId) {
        // Builds a new profile on each call from the current storage parameters, copying validity
        // and orange-state times and counts, key and secret lengths, asymmetric key size and
        // random-string length next to the method index.
        PeigCoreSecurityProfile peigCoreSecurityParameters = new PeigCoreSecurityProfile();
        peigCoreSecurityParameters.setMethodIndex(methodIndex);
        final long validityTime = peigDisc.getPeigParams().getPeigSpValidityTime();
        peigCoreSecurityParameters.setValidityTime(validityTime);
        final long orangeTime = peigDisc.getPeigParams().getPeigSpOrangeTime();
        peigCoreSecurityParameters.setOrangeTime(orangeTime);
        final int validityCount = peigDisc.getPeigParams().getPeigSpValidityCount();
        peigCoreSecurityParameters.setValidityCount(validityCount);
        final int orangeCount = peigDisc.getPeigParams().getPeigSpOrangeCount();
        peigCoreSecurityParameters.setOrangeCount(orangeCount);
        final int authKeyLength = peigDisc.getPeigParams().getPeigSpAuthKeyLength();
        peigCoreSecurityParameters.setAuthKeyLength(authKeyLength);
        final int secretInfoLength = peigDisc.getPeigParams().getPeigSpSharedSecretLength();
        peigCoreSecurityParameters.setSecretInfoLength(secretInfoLength);
        final int asymetricKeySize = peigDisc.getPeigParams().getPeigSpAsymetricKeySize();
        peigCoreSecurityParameters.setAsymetricKeySize(asymetricKeySize);
        final int randomStringLength = peigDisc.getPeigParams().getPeigSpRandomStringLength();
        peigCoreSecurityParameters.setRandomStringLength(randomStringLength);
        return peigCoreSecurityParameters;
    }

    public PeigCoreMessageCode getPeigCoreMessageCode() {
        return peigCoreMessageCode;
    }
}
