/*
 * Runs a two-step local link in which two PEIG instances meet in a "meeting room" identified by a
 * story the user enters on a keyboard grid. enterMeetingRoomByStory1 finds or creates the extended
 * object record, copies local-factor settings from the action input, and sets up waiting. It then
 * reads the story, signs it into localLinkSecret, publishes the meeting room id, the replica AIM
 * list and value K, and marks the OK as postponed. enterMeetingRoomByStory2 must come next and is
 * accepted only while internalStatus is OIS_INIT. It reads the peer's answer and settles the
 * replica role and next state. The fields carry state between the two calls and the replica
 * checks.
 */
package com.dralenia.peig_core;

import com.dralenia.exception.NetworkOperationException;
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.HomeAimMode;
import com.dralenia.peig_core.enums.PeigObjectInternalStatus;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.tools.Arrays;
import com.dralenia.util.encoding.Base64;

import java.io.ByteArrayOutputStream;
import java.util.List;

import static com.dralenia.peig_core.enums.AuthVectorType.*;
import static com.dralenia.peig_core.enums.EOPTypeName.*;
import static com.dralenia.peig_core.enums.PeigObjectMethod.*;
import static com.dralenia.peig_core.enums.PeigObjectParameter.*;

public class PeigCoreExObject0LocalLink {

    private byte[] confirmationIcon;
    private byte[] valueK;
    private String valueKHashAlgorithm;
    private byte[] valuePK;
    /**
     * Starts as POMP_UNKNOWN; both steps overwrite it from the action input, and the replica
     * checks act only on the primary, secondary and implicit home replica roles.
     */
    private PeigObjectParameter action = PeigObjectParameter.POMP_UNKNOWN;
    /**
     * Step one sets OIS_INIT. Step two requires it and then moves to OIS_FINISHED,
     * OIS_CONFIRM_MEETING_ROOM or OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION.
     */
    private PeigObjectInternalStatus internalStatus = PeigObjectInternalStatus.OIS_UNKNOWN;
    /**
     * Stays null until step one signs the story, so getLinkSecondarySecret returns null before
     * then.
     */
    private byte[] localLinkSecret = null;
    /**
     * Set once isReplicaImpossible has refreshed the other local replica, so
     * isBlockingLocalReplica does not refresh it a second time.
     */
    private boolean isLocalReplicaStatusUpdated = false;
    /**
     * When non-null, addReplicaAimList sends it as POMP_SYNC_OLD_HOME_AIM_SPID.
     */
    private char[] oldHomeAimSpid = null;
    private boolean isNoReplica = false;
    /**
     * Replaced on every addReplicaAimList call with the SPIDs stored under the engine's index.
     */
    private List<PeigCoreAimIdRecord> aimIds = null;
    private boolean isSecondaryPeig = false;
    /**
     * Story rows in entry order; a null or empty story ends step one with PEIG_RC_NAU.
     */
    private List<byte[]> meetingRoomStory = null;

    void enterMeetingRoomByStory1(PeigCoreIdRecord aidr, PeigCoreEngine e) throws Exception {
        // Set before any check, so the status is OIS_INIT even when this method returns early with
        // NAU or throws.
        internalStatus = PeigObjectInternalStatus.OIS_INIT;

        byte[] mrsKey = null;
        // Integer.MAX_VALUE means no matching record. A new record and profile are then added and
        // the search is repeated, so index points at the new entry.
        int index = PeigCoreMath.findExtObject(null, EOP_TYPE_0_PEIG_MGMT, POM_ENTER_MEETING_ROOM_BY_STORY, aidr);
        if (index == Integer.MAX_VALUE) {
            PeigCoreExtObjectRecord er = new PeigCoreExtObjectRecord();
            PeigCoreExtObjectProfile ep = new PeigCoreExtObjectProfile();
            ep.setExtObjectType(EOP_TYPE_0_PEIG_MGMT);
            aidr.addExObjectRecord(er, ep);
            index = PeigCoreMath.findExtObject(null, EOP_TYPE_0_PEIG_MGMT, POM_ENTER_MEETING_ROOM_BY_STORY, aidr);
        }
        // Secondary role is the default. Input parameters below can change action, but
        // isSecondaryPeig stays true in this method.
        action = POMP_SECONDARY_REPLICA;
        isSecondaryPeig = true;
        // Without a non-empty input record the profile keeps its values and mrsKey stays null.
        if (e.getActionInputRecord() != null && !e.getActionInputRecord().isClearEmpty()) {
            if (e.getActionInputRecord().isActionParameter(PO_PROF_LF_LOCK_DELAY)) {
                e.getActIdRecord().getExtObjectProfile(index).setLfLockDelay(e.getActionInputRecord().getIntegerActionParameter(PO_PROF_LF_LOCK_DELAY));
            }
            if (e.getActionInputRecord().isActionParameter(PO_PROF_LF_LOCK_BUNDLE_COUNT)) {
                e.getActIdRecord().getExtObjectProfile(index).setLfLockBundleCount(e.getActionInputRecord().getIntegerActionParameter(PO_PROF_LF_LOCK_BUNDLE_COUNT));
            }
            if (e.getActionInputRecord().isActionParameter(PO_PROF_LF_BUFFER_TIME)) {
                e.getActIdRecord().getExtObjectProfile(index).setLfBufferTime(e.getActionInputRecord().getIntegerActionParameter(PO_PROF_LF_BUFFER_TIME));
            }
            if (e.getActionInputRecord().isActionParameter(PO_PROF_LF_BUFFER_REFRESH_ENABLED)) {
                e.getActIdRecord().getExtObjectProfile(index).setLocalFactorBufferRefreshEnabled(e.getActionInputRecord().getBooleanActionParameter(PO_PROF_LF_BUFFER_REFRESH_ENABLED));
            }
            // The reference id list goes to the personal or comfort factor according to the parsed
            // vector type; any other type is ignored.
            if (e.getActionInputRecord().isActionParameter(POMP_SYNC_LF_INIT_REFERENCE_ID)) {
                List<Integer> referenceId = null;
                AuthVectorType type = AuthVectorType.create(e.getActionInputRecord().getStringActionParameter(POMP_SYNC_LF_INIT_REFERENCE_ID));
                referenceId = e.getActionInputRecord().getIntListActionSecondaryParameters(POMP_SYNC_LF_INIT_REFERENCE_ID);
                if (type == AUTH_VECTOR_ITEM_PERSONAL_FACTOR) {
                    e.localFactorMain.getControl().setInitPersonalFactorReferenceId(referenceId);
                }
                if (type == AUTH_VECTOR_ITEM_COMFORT_FACTOR) {
                    e.localFactorMain.getControl().setInitComfortFactorReferenceId(referenceId);
                }

            }
            PeigReturnCode ehf_status = PeigReturnCode.PEIG_RC_UNKNOWN;
            // Falls back to PEIG_RC_UNKNOWN when PO_PROF_LF_STATUS is absent.
            e.setLfReferenceStatus(e.getActionInputRecord().isActionParameter(PO_PROF_LF_STATUS)
                    ? e.getActionInputRecord().getExObjectStatus(PO_PROF_LF_STATUS) : ehf_status);
            if(e.getActionInputRecord().isActionParameter(POMP_SYNC_LF_HMAC_ALGORITHM)) {
                aidr.getExtObjectProfile(index).setLocalFactorHmacAlgorithm(e.getActionInputRecord().getStringActionParameter(POMP_SYNC_LF_HMAC_ALGORITHM));
            }
            if(e.getActionInputRecord().isActionParameter(POMP_SYNC_LF_LOCAL_FACTOR_CODING)) {
                aidr.getExtObjectProfile(index).setLocalFactorCoding(e.getActionInputRecord().getStringActionParameter(POMP_SYNC_LF_LOCAL_FACTOR_CODING));
            }
            if(e.getActionInputRecord().isActionParameter(POMP_SYNC_LF_ENCRYPTION_ALGORITHM)) {
                aidr.getExtObjectProfile(index).setLocalFactorEncryptionAlgorithm(e.getActionInputRecord().getStringActionParameter(POMP_SYNC_LF_ENCRYPTION_ALGORITHM));
            }
            if(e.getActionInputRecord().isActionParameter(POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH)) {
                aidr.getExtObjectProfile(index).setLocalFactorEncryptionKeyLength(e.getActionInputRecord().getIntegerActionParameter(POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH));
            }
            if (e.getActionInputRecord().isActionParameter(POMP_PRIMARY_REPLICA)) {
                action = POMP_PRIMARY_REPLICA;
            }
            // This check runs after the primary one, so when both parameters are present action
            // ends as POMP_SECONDARY_REPLICA.
            if (e.getActionInputRecord().isActionParameter(POMP_SECONDARY_REPLICA)) {
                action = POMP_SECONDARY_REPLICA;
            }
            if (e.getActionInputRecord().isActionParameter(POMP_SYNC_MRS_KEY)) {
                // The key that signs the story below.
                mrsKey = e.getActionInputRecord().getByteActionParameter(POMP_SYNC_MRS_KEY);
            }
        }

        // Replica recall confirmation is switched off before the local factor update runs. The
        // update receives all action input records and this object.
        e.getPeigCore().getIO().setRecallConfirmReplica(false);
        e.localFactorMain.getUpdate().updateLf(aidr, e, aidr.getExtObjectRecord(index), e.getAllActionInputRecords(),
                this);

        // The engine waits for the local link method with display on, using the waiting command
        // and PO_PAR_WAITING_DELAY from the input.
        PeigCoreWaitControlRecord wcr = new PeigCoreWaitControlRecord();
        wcr.setCommand(e.getActionInputRecord().getActionWaitingCommand());
        wcr.setDelay(e.getActionInputRecord().getIntegerActionParameter(PO_PAR_WAITING_DELAY));
        wcr.setWaitingRequest(true);
        wcr.setPersonalObjectType(EOP_TYPE_0_PEIG_MGMT);
        wcr.setPersonalObjectMethod(POM_PEIG_LOCAL_LINK);
        wcr.setDisplayRequest(true);
        e.setWaitingControl(wcr);

        byte[][] keyboard = e.getActionInputRecord().getStoryKeyboard();
        // A story keyboard is required; without one the method throws after the local factor
        // update and waiting setup.
        if(keyboard == null) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        
        // Get familiarization story. 
        meetingRoomStory = e.getPeigCore().getIO().getFamiliarizationStory(e.getActionInputRecord().
                getIntegerActionParameter(PO_PAR_STORY_KEYBOARD_SIZE_X),
                e.getActionInputRecord().getIntegerActionParameter(PO_PAR_STORY_KEYBOARD_SIZE_Y),
                keyboard);
        // On NAU nothing is signed, so no meeting room id, value K or postponed OK is produced.
        if(meetingRoomStory == null || meetingRoomStory.isEmpty()) {
            e.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
            return;
        }
        
        // Sign the story with the meeting room story key. 
        ByteArrayOutputStream storyStream = new ByteArrayOutputStream();
        // Rows are concatenated in order, so rows of 3 and 2 bytes give one 5-byte input. Changing
        // the row order changes the signature.
        for(byte[] row: meetingRoomStory) {
            storyStream.write(row);
        }
        localLinkSecret = PeigCoreMath.doSessionUkpSign(storyStream.toByteArray(), mrsKey, aidr.getSecurityProfile());
        
        // Both the keyboard HMAC name and the signature coding name are needed. The resulting id
        // is sent Base64-encoded and also kept in the local factor utilities.
        if (e.getActionInputRecord().isActionParameter(PO_PAR_STORY_KEYBOARD_HMAC)) {
            if (e.getActionInputRecord().isActionParameter(PO_PROF_SIGNATURE_CODING_NAME)) {
                byte[] meetingRoomId = PeigCoreMath.getMeetingRoomId(localLinkSecret,
                        e.getActionInputRecord().getStringActionParameter(PO_PAR_STORY_KEYBOARD_HMAC),
                        e.getActionInputRecord().getStringActionParameter(PO_PROF_SIGNATURE_CODING_NAME));
                e.getActionOutputRecord().setObjectType(EOP_TYPE_0_PEIG_MGMT);
                e.getActionOutputRecord().addActionParameter(POMP_MEETING_ROOM_ID, Base64.encode(meetingRoomId));
                e.localFactorMain.getUtils().setMeetingRoomId(meetingRoomId);
            } else {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            
        } else {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        // Runs only after the meeting room id is in the output record, so the replica parameters
        // follow it.
        addReplicaAimList(e, aidr);
        PeigReturnCode ehf_status = PeigReturnCode.PEIG_RC_UNKNOWN;
        e.setLfReferenceStatus(e.getActionInputRecord().isActionParameter(PO_PROF_LF_STATUS)
                ? e.getActionInputRecord().getExObjectStatus(PO_PROF_LF_STATUS) : ehf_status);
        // Prepare values PK and K.
        valueKHashAlgorithm = e.getActionInputRecord().getStringActionParameter(PO_PROF_HASH_ALGORITHM);
        // The hash algorithm is required because the two values below are derived with it.
        if (valueKHashAlgorithm == null) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        // PK is the hash of localLinkSecret and K is the hash of PK. Only K is sent out; PK feeds
        // both local-link anti-attack preparations.
        valuePK = PeigCoreMath.getValueK(localLinkSecret, valueKHashAlgorithm);
        if (valuePK == null) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        } else {
            valueK = PeigCoreMath.getValueK(valuePK, valueKHashAlgorithm);
            if (valueK == null) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            } else {
                e.getActionOutputRecord().addActionParameter(POMP_PSP_VALUE_K, valueK);
                e.prepareLocalLinkAntiAttack(aidr, valuePK, AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_PK, e.getPeigCore().getOutVersion());
                e.prepareLocalLinkAntiAttackReference(aidr, valuePK, AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_PK, e.getPeigCore().getOutVersion());
            }
        }
        // Marks the OK for this object and method as postponed.
        e.setAokPosponedExtObject(EOP_TYPE_0_PEIG_MGMT, POM_ENTER_MEETING_ROOM_BY_STORY);
    }

    /**
     * Processes the answer to the meeting room entry.
     */
    void enterMeetingRoomByStory2(PeigCoreEngine e) throws Exception {
        // Guards against a second call or a call before step one.
        if (internalStatus != PeigObjectInternalStatus.OIS_INIT) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        // Runs before the answer status is inspected.
        automaticDirection(e);

        // A non-OK status stops waiting, passes the code to the engine, finishes the object and
        // ends local communication. An absent status counts as success.
        if (e.getActionInputRecord().isActionParameter(POMP_R_STATUS)) {
            PeigReturnCode r = e.getActionInputRecord().getExObjectStatus(POMP_R_STATUS);
            if (r != PeigReturnCode.PEIG_RC_OK) {
                e.getWaitingControl().setWaitingRequest(false);
                e.setStatusPeig(r);
                internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                e.getPeigCore().getIO().finishLocalCommunication();
                return;
            }
        }
        if (e.getActionInputRecord().isActionParameter(POMP_PRIMARY_REPLICA)) {
            action = POMP_PRIMARY_REPLICA;
        }
        if (e.getActionInputRecord().isActionParameter(POMP_SECONDARY_REPLICA)) {
            action = POMP_SECONDARY_REPLICA;
        }

        if (e.getActionInputRecord().isActionParameter(POMP_R_CONFIRMATION_ICON)) {
            confirmationIcon = e.getActionInputRecord().getByteActionParameter(POMP_R_CONFIRMATION_ICON);
        }
        // A secondary answer triggers the backward shared-secret sync into the output record for
        // the engine's SPID.
        if (e.getActionInputRecord().isActionParameter(POMP_SECONDARY_REPLICA)) {
            e.localFactorMain.getSynchro().doBackwardPeigSharedSecretSync(e.getActionOutputRecord(), this, e.getSpid());
        }
        // The next state depends only on whether POMP_PRIMARY_REPLICA is in this answer, not on
        // action.
        if (e.getActionInputRecord().isActionParameter(POMP_PRIMARY_REPLICA)) {
            internalStatus = PeigObjectInternalStatus.OIS_CONFIRM_MEETING_ROOM;
        } else {
            internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
        }
    }

    /**
     * Applies to primary and secondary roles only. A PEIG_RC_RHM status that carries a replica
     * home AIM SPID first switches the home AIM. Returns false when spid is my home AIM or any
     * home AIM exists. Returns true only when spid is still another replica's AIM after
     * updateOtherLocalReplica refreshes it.
     */
    private boolean isReplicaImpossible(char[] spid, PeigCoreEngine e) throws Exception {
        if (action == POMP_PRIMARY_REPLICA || action == POMP_SECONDARY_REPLICA) {
            if(e.getActionInputRecord().isActionParameter(POMP_R_STATUS)) {
                PeigReturnCode s = e.getActionInputRecord().getExObjectStatus(POMP_R_STATUS);
                if(s == PeigReturnCode.PEIG_RC_RHM) {
                    if(e.getActionInputRecord().isActionParameter(POMP_SYNC_REPLICA_HOME_AIM_SPID)) {
                        changeMyHomeAim(e);
                    }
                }
            }
            
            if(e.localFactorMain.isMyHomeAim(spid)) {
                return false;
            }
            if(e.localFactorMain.isHomeAim()) {
                return false;
            }
            if(e.localFactorMain.isOtherReplicaAimSpid(spid)) {
                updateOtherLocalReplica(spid, e);
                isLocalReplicaStatusUpdated = true;
                if(e.localFactorMain.isOtherReplicaAimSpid(spid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Derives the value from localLinkSecret with the given algorithms, so it is available only
     * after step one has signed the story.
     */
    public byte[] getLinkSecondarySecret(String hashAlgorithm, String signatureAlgorithm) throws Exception {
        if(localLinkSecret == null) {
            return null;
        } else {
            return PeigCoreMath.getLinkSecondarySecret(localLinkSecret, hashAlgorithm, signatureAlgorithm);
        }
    }

    /**
     * Also covers the implicit home replica roles and returns false unless spid is my home AIM.
     * The other replica is refreshed only if isReplicaImpossible has not already done so. The
     * result is true when spid is still another replica's AIM afterwards.
     */
    private boolean isBlockingLocalReplica(char[] spid, PeigCoreEngine e) throws NetworkOperationException {
        if (action == POMP_PRIMARY_REPLICA
                || action == POMP_SECONDARY_REPLICA
                || action == POMP_HOME_IMPLICIT_PRIMARY_REPLICA
                || action == POMP_HOME_IMPLICIT_SECONDARY_REPLICA) {
            if(!e.localFactorMain.isMyHomeAim(spid)) {
                return false;
            }
            if(e.localFactorMain.isOtherReplicaAimSpid(spid)) {
                if(!isLocalReplicaStatusUpdated) {
                    updateOtherLocalReplica(spid, e);
                }
                if(e.localFactorMain.isOtherReplicaAimSpid(spid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void addReplicaAimList(PeigCoreEngine e, PeigCoreIdRecord aidr) {
        // Every SPID under the engine's index except the current record's is sent as a replica AIM
        // id.
        aimIds = e.getPeigCore().getMemory().findSpids(e.getIndex());
        for(PeigCoreAimIdRecord r: aimIds) {
            if(!Arrays.areEqual(r.getSpid(), aidr.getSpid())) {
                // Either output version at 10 or more is enough; for example, outVersion 9 with
                // secondaryOutVersion 10 still sends it.
                if(e.getPeigCore().getOutVersion() >= 10 || e.getPeigCore().getSecondaryOutVersion() >= 10) {
                    e.getActionOutputRecord().addActionParameter(POMP_SYNC_PEIG_REPLICA_AIM_ID, r.getSpid());
                }
            }
        }
        if (e.getPeigCore().getOutVersion() >= 10 || e.getPeigCore().getSecondaryOutVersion() >= 10) {
            // A local home AIM sends its SPID as the map value and, with its R3 URL, as the
            // replica value, plus its GUI URL. Its home AIM parameters are then initialized.
            if (e.localFactorMain.isHomeAim()) {
                e.getActionOutputRecord().addActionParameter(POMP_SYNC_PEIG_MAP_HOME_AIM_SPID, e.localFactorMain.getMyHomeAimSpid());
                e.getActionOutputRecord().addActionParameter(POMP_SYNC_REPLICA_HOME_AIM_SPID, 
                        e.localFactorMain.getMyHomeAimSpid(), e.localFactorMain.getMyHomeAimR3Url().toCharArray());
                e.getActionOutputRecord().addActionParameter(POMP_SYNC_REPLICA_HOME_AIM_GUI_URL, e.localFactorMain.getMyHomeAimGuiUrl());
                e.localFactorMain.initHomeAimParams();

            } else {
                // Without a local home AIM, the security profile's home AIM is used unless its
                // mode is HOME_AIM_MODE_NONE. Its SPID is passed as both arguments of the replica
                // parameter.
                if(aidr.getSecurityProfile().getHomeAimMode() != HomeAimMode.HOME_AIM_MODE_NONE) {
                    e.getActionOutputRecord().addActionParameter(POMP_SYNC_PEIG_MAP_HOME_AIM_SPID, aidr.getSecurityProfile().getHomeAimSpid());
                    e.getActionOutputRecord().addActionParameter(POMP_SYNC_REPLICA_HOME_AIM_SPID, 
                            aidr.getSecurityProfile().getHomeAimSpid().toCharArray(), aidr.getSecurityProfile().getHomeAimSpid().toCharArray());
                    e.getActionOutputRecord().addActionParameter(POMP_SYNC_REPLICA_HOME_AIM_GUI_URL, aidr.getSecurityProfile().getHomeAimGuiUrl());
                    e.localFactorMain.initHomeAimParams(aidr);
                }
            }
            if (oldHomeAimSpid != null) {
                e.getActionOutputRecord().addActionParameter(POMP_SYNC_OLD_HOME_AIM_SPID,
                        oldHomeAimSpid);
            }
            // An empty current shared secret sends POMP_SYNC_NO_REPLICA and records isNoReplica.
            if(e.localFactorMain.isCurrentPeigSharedSecretEmpty()) {
                isNoReplica = true;
                e.getActionOutputRecord().addActionParameter(POMP_SYNC_NO_REPLICA);
            }
        }
    }
}
