/*
 * Runs the primary side of a two-round local link between two PEIG instances. primaryLocalLink1
 * copies settings from the incoming action record into the ext object profile and local-factor
 * control, picks the replica action and checks replica preconditions. It then generates a random
 * secret, derives PK, K and a meeting room id, and emits the room id. primaryLocalLink2 must
 * follow it: it regenerates on AIM_RC_DMR, forwards an error status, or sends the secret over the
 * local or PEIG2 channel. The fields carry the secret, algorithms and derived values from the
 * first call to the second. updateOtherLocalReplica asks the replica AIM for its peig map and
 * resets the local replica when too few replicas remain.
 */
package com.dralenia.peig_core;

import com.dralenia.R2.LocalRequestType;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.exception.NetworkOperationException;
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.LCParamName;
import com.dralenia.peig_core.enums.PeigObjectInternalStatus;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.tools.Arrays;
import com.dralenia.util.encoding.Base64;
import java.util.ArrayList;
import java.util.List;

public class PeigCoreExObject0LocalLink {

  /**
   * Stays -1 until primaryLocalLink1 sets it to 0, or to 1 for a USB connection. primaryLocalLink2
   * uses 0 for local communication and 1 for the PEIG2 path; any other value makes it do nothing
   * after the status checks.
   */
  private int localLinkCommunication = -1;

  /**
   * Only POMP_SECONDARY_REPLICA changes behaviour in the shown code, by triggering the backward
   * shared secret sync.
   */
  private PeigObjectParameter action = PeigObjectParameter.POMP_UNKNOWN;
  /**
   * Random secret that every derived value starts from. When localLinkKnown is true,
   * primaryLocalLink1 does not generate it and uses whatever this instance already holds.
   */
  private byte[] localLinkSecret = null;
  private String valueKHashAlgorithm;
  /**
   * Kept so that a DMR retry in primaryLocalLink2 creates a secret of the same size. It is only
   * set when localLinkKnown is false.
   */
  private int randomStringLength;
  /**
   * First hash of the secret; valueK is this hashed again with the same algorithm, giving the
   * chain secret -> PK -> K.
   */
  private byte[] valuePK;
  private String meetingRoomNameAlgorithm;
  private String signatureCodingName;
  private byte[] valueK;
  /**
   * Gates the two rounds: OIS_INIT after round one, and OIS_WAIT_FOR_SECONDARY_PEIG_START once the
   * secret has been sent.
   */
  private PeigObjectInternalStatus internalStatus = PeigObjectInternalStatus.OIS_UNKNOWN;

  /**
   * Sends one POM_SYNCHRONIZE_GET_PEIG_MAP action for primarySpid to the replica AIM. It resets
   * the local replica when no record exists for the replica AIM spid or the reported replica count
   * is below two.
   */
  private void updateOtherLocalReplica(char[] primarySpid, PeigCoreEngine pcem)
    throws NetworkOperationException {
    // The peig map sync needs out version 6 on at least one side; otherwise the method returns
    // without changing anything.
    if (pcem.getPeigCore().getOutVersion() < 6 && pcem.getPeigCore().getSecondaryOutVersion() < 6) return;
    // A separate PeigCore with the same index, env and sender, so that the secondary exchange runs
    // in its own engine and not in pcem.
    PeigCore peigCore = new PeigCore(pcem.getIndex(), pcem.getPeigCore().getPeigCoreEnv(), pcem.getPeigCore().getR5Sender());
    PeigCoreActionRecord peigCoreActionRecord = new PeigCoreActionRecord();
    peigCoreActionRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
    peigCoreActionRecord.setAction(PeigObjectMethod.POM_SYNCHRONIZE_GET_PEIG_MAP);
    peigCoreActionRecord.addActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID, primarySpid, "".toCharArray());
    List<PeigCoreActionRecord> actionsList = new ArrayList<PeigCoreActionRecord>();
    actionsList.add(peigCoreActionRecord);

    // Copies the known secondary spids into the new engine before the exchange; the spid it ends
    // with is added back to pcem afterwards.
    for (char[] spid: pcem.getSxSpid()) {
      peigCore.getEngine().addSxSpid(spid);
    }

    PeigCoreIdRecord peigCoreIdRecord = pcem.getPeigCore().getMemory().findRecord(pcem.localFactorMain.getReplicaAimSpid(),
            pcem.getIndex());
    // With no stored record there is no AIM url to contact, so the replica is reset instead.
    if (peigCoreIdRecord == null) {
        pcem.localFactorMain.getUtils().resetLocalReplica();
        return;
    }

    // The reply lands in the new engine's action input record, which is read below for the replica
    // count.
    peigCore.secondaryAimCommunication(peigCore.getEngine(), peigCoreIdRecord.getAimUrl(),
            pcem.localFactorMain.getReplicaAimSpid(), actionsList, 1, true, false, false);
    pcem.addSxSpid(peigCore.getEngine().getSecSpid());

    // Fewer than two replicas left means the local replica link is gone
    if (peigCore.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_REPLICA_COUNT)) {
        if (peigCore.getEngine().getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_REPLICA_COUNT) < 2) {
            pcem.localFactorMain.getUtils().resetLocalReplica();
        }
    } else {
        // A reply without the replica count is rejected as unsupported.
        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
    }

  }

  void primaryLocalLink1(PeigCoreIdRecord currentId, PeigCoreEngine pcem, boolean localLinkKnown)
    throws Exception {
    // Set first, so the early returns below (GRR, LRD, SCE) still leave the object in OIS_INIT for
    // primaryLocalLink2.
    this.internalStatus = PeigObjectInternalStatus.OIS_INIT;
    int indexExObject = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
      PeigObjectMethod.POM_PEIG_LOCAL_LINK, currentId);
    // Integer.MAX_VALUE means not found. A new record with an EOP_TYPE_0_PEIG_MGMT profile is
    // added and the search repeated, so indexExObject then points at the new entry.
    if (indexExObject == Integer.MAX_VALUE) {
      PeigCoreExtObjectRecord peigCoreExtObjectRecord = new PeigCoreExtObjectRecord();
      PeigCoreExtObjectProfile peigCoreExtObjectProfile = new PeigCoreExtObjectProfile();
      peigCoreExtObjectProfile.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
      currentId.addExObjectRecord(peigCoreExtObjectRecord, peigCoreExtObjectProfile);
      indexExObject = PeigCoreMath.findExtObject(null,
        EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_PEIG_LOCAL_LINK, currentId);
    }

    // Settings from the input are applied only when a non-empty input record is present; otherwise
    // the profile stays unchanged.
    if (pcem.getActionInputRecord() != null && ! pcem.getActionInputRecord().isClearEmpty()) {
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)) {
          // A status in the input needs out version 6 on at least one side, and it must be one of
          // the listed codes; any other code throws.
          if (pcem.getPeigCore().getOutVersion() < 6 && pcem.getPeigCore().getSecondaryOutVersion() < 6)
              throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
          PeigReturnCode returnCode = pcem.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
          if (returnCode != PeigReturnCode.PEIG_RC_IDP && returnCode != PeigReturnCode.PEIG_RC_REP
                  && returnCode != PeigReturnCode.PEIG_RC_URM && returnCode != PeigReturnCode.PEIG_RC_UTR
                  && returnCode != PeigReturnCode.PEIG_RC_PIR && returnCode != PeigReturnCode.PEIG_RC_GRR
                  && returnCode != PeigReturnCode.PEIG_RC_DGR
                  && returnCode != PeigReturnCode.PEIG_RC_RHE && returnCode != PeigReturnCode.PEIG_RC_REV)
              throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
      }
      // Lock and buffer settings go to the profile of pcem's active id record at indexExObject,
      // while the algorithm settings further down go to currentId's profile.
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY))
        pcem.getActIdRecord().getExtObjectProfile(indexExObject).setLfLockDelay(
          pcem.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY));
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT))
        pcem.getActIdRecord().getExtObjectProfile(indexExObject).setLfLockBundleCount(
          pcem.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT));
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME))
        pcem.getActIdRecord().getExtObjectProfile(indexExObject).setLfBufferTime(
          pcem.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME));
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED))
        pcem.getActIdRecord().getExtObjectProfile(indexExObject).setLocalFactorBufferRefreshEnabled(
          pcem.getActionInputRecord().getBooleanActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED));
      // The reference type string decides which control setter receives the id list. A type that
      // is neither personal nor comfort factor drops the list.
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID)) {
        AuthVectorType actionParameterByteType = AuthVectorType.create(
          pcem.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID));
        List<Integer> personalFactorMeCryptId = pcem.getActionInputRecord().getIntListActionSecondaryParameters(
          PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID);
        if (actionParameterByteType == AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR)
            pcem.localFactorMain.getControl().setInitPersonalFactorReferenceId(personalFactorMeCryptId);
        if (actionParameterByteType == AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR)
            pcem.localFactorMain.getControl().setInitComfortFactorReferenceId(personalFactorMeCryptId);
      }
      // Defaults to PEIG_RC_UNKNOWN, so an input without an LF status still overwrites the
      // reference status with UNKNOWN.
      PeigReturnCode returnCode = PeigReturnCode.PEIG_RC_UNKNOWN;
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_STATUS))
        returnCode = pcem.getActionInputRecord().getExObjectStatus(PeigObjectParameter.PO_PROF_LF_STATUS);
      pcem.setLfReferenceStatus(returnCode);

      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM))
        currentId.getExtObjectProfile(indexExObject).setLocalFactorHmacAlgorithm(
          pcem.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM));
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING))
        currentId.getExtObjectProfile(indexExObject).setLocalFactorCoding(
          pcem.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING));
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_ALGORITHM))
        currentId.getExtObjectProfile(indexExObject).setLocalFactorEncryptionAlgorithm(
          pcem.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_ALGORITHM));
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH))
        currentId.getExtObjectProfile(indexExObject).setLocalFactorEncryptionKeyLength(
          pcem.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH));

      // The checks run in a fixed order and the last present flag wins. With both PRIMARY_REPLICA
      // and SECONDARY_VERIFICATION present, action ends as SECONDARY_VERIFICATION.
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA))
        action = PeigObjectParameter.POMP_PRIMARY_REPLICA;
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA))
        action = PeigObjectParameter.POMP_SECONDARY_REPLICA;
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_HOME_IMPLICIT_PRIMARY_REPLICA))
        action = PeigObjectParameter.POMP_HOME_IMPLICIT_PRIMARY_REPLICA;
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_HOME_IMPLICIT_SECONDARY_REPLICA))
        action = PeigObjectParameter.POMP_HOME_IMPLICIT_SECONDARY_REPLICA;
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_RECOVERY))
        action = PeigObjectParameter.POMP_PRIMARY_RECOVERY;
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_RECOVERY))
        action = PeigObjectParameter.POMP_SECONDARY_RECOVERY;
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_VERIFICATION))
        action = PeigObjectParameter.POMP_PRIMARY_VERIFICATION;
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_VERIFICATION))
        action = PeigObjectParameter.POMP_SECONDARY_VERIFICATION;
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR))
        pcem.getLocalFactorMain().setForcedReplicaLf(true);
    }

    try{
        // Replica preconditions are checked before anything is generated: GRR when a replica is
        // impossible, LRD when the local replica is blocked.
        if (isReplicaImpossible(pcem.getSpid(), pcem)) {
            pcem.setStatusPeig(PeigReturnCode.PEIG_RC_GRR);
            return;
        }
        if (isBlockingLocalReplica(pcem.getSpid(), pcem)) {
            pcem.setStatusPeig(PeigReturnCode.PEIG_RC_LRD);
            return;
        }
    }catch (Exception e){
        // Only the secondary communication error, matched by its exact message text, becomes SCE;
        // every other exception propagates. Changing that message text would turn SCE into a
        // thrown exception.
        if ("PEIG Core - secondary communication error ".equals(e.getMessage())){
            pcem.setStatusPeig(PeigReturnCode.PEIG_RC_SCE);
            return;
        }else{
            throw e;
        }
    }

      // The default channel is 0; only an explicit POMP_CONNECTION of USB, in any case, selects 1.
      this.localLinkCommunication = 0;
    if (pcem.getActionInputRecord() != null && ! pcem.getActionInputRecord().isClearEmpty()) {
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_CONNECTION)) {
        if ("USB".equalsIgnoreCase(pcem.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_CONNECTION)))
          this.localLinkCommunication = 1;
      }
    }
    // updateLf receives this object, so it can act on this instance's state.
    pcem.localFactorMain.getUpdate().updateLf(currentId, pcem,
      currentId.getExtObjectRecord(indexExObject),
      pcem.getAllActionInputRecords(), this);

    // From here on the action input record is used without a null check, so callers must supply
    // one.
    PeigCoreWaitControlRecord peigCoreWaitControl = new PeigCoreWaitControlRecord();
    peigCoreWaitControl.setCommand(
      pcem.getActionInputRecord().getActionWaitingCommand());
    peigCoreWaitControl.setDelay(
      pcem.getActionInputRecord().getIntegerActionParameter(
        PeigObjectParameter.PO_PAR_WAITING_DELAY));
    peigCoreWaitControl.setWaitingRequest(true);
    peigCoreWaitControl.setPersonalObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
    peigCoreWaitControl.setPersonalObjectMethod(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
    pcem.setWaitingControl(peigCoreWaitControl);

      this.valueKHashAlgorithm = pcem.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_HASH_ALGORITHM);

      // When localLinkKnown is true, randomStringLength and the secret are not refreshed; only the
      // algorithms and derived values are recomputed.
      if (! localLinkKnown) {
      this.randomStringLength = pcem.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LOCAL_KEY_SIZE);
      PeigCoreSecurityProfile peigCoreSecurityProfile = new PeigCoreSecurityProfile();
      peigCoreSecurityProfile.setRandomStringLength(this.randomStringLength);
      // A null result from the generator is rejected before anything is derived from it.
      this.localLinkSecret = Arrays.clone(PeigCoreMath.getNewRs(peigCoreSecurityProfile));
      if (this.localLinkSecret == null)
        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
    }

      this.valuePK = PeigCoreMath.getValueK(this.localLinkSecret, this.valueKHashAlgorithm);
    if (this.valuePK == null)
      throw new UnsupportedOperationException("PEIG Core - unsupported feature ");

    // The name algorithm and the signature coding are required; a missing one throws before any
    // output is written.
    if (! pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_NAME_ALGORITHM))
      throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
      this.meetingRoomNameAlgorithm =
              pcem.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_NAME_ALGORITHM);

    if (! pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_SIGNATURE_CODING_NAME))
      throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
      this.signatureCodingName =
              pcem.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_SIGNATURE_CODING_NAME);

      // The room id comes from the raw secret, not from PK or K, using the name algorithm and the
      // signature coding.
      byte[] meetingRoomId = PeigCoreMath.getMeetingRoomId(this.localLinkSecret, this.meetingRoomNameAlgorithm,
        this.signatureCodingName);
    this.valueK = PeigCoreMath.getValueK(this.valuePK, this.valueKHashAlgorithm);
    if (this.valueK == null)
      throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
    // K is registered with pcem twice, as a value and as a reference, under
    // AUTH_VECTOR_ITEM_LOCAL_LINK_K for the current out version.
    pcem.prepareLocalLinkAntiAttack(currentId, this.valueK, AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_K, pcem.getPeigCore().getOutVersion());
    pcem.prepareLocalLinkAntiAttackReference(currentId, this.valueK, AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_K, pcem.getPeigCore().getOutVersion());

    pcem.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
    // The room id goes to the output Base64-encoded, and the raw bytes are kept in the local
    // factor utils.
    pcem.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_MEETING_ROOM_ID,
      Base64.encode(meetingRoomId));
    pcem.localFactorMain.getUtils().setMeetingRoomId(meetingRoomId);

    addReplicaAimList(pcem, currentId);
    // Only a secondary replica action triggers the backward shared secret sync, which writes into
    // the same output record.
    if (this.action == PeigObjectParameter.POMP_SECONDARY_REPLICA)
      pcem.localFactorMain.getSynchro().doBackwardPeigSharedSecretSync(pcem.getActionOutputRecord(), this,
        pcem.getSpid());
    pcem.setAokPosponedExtObject(EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_PEIG_LOCAL_LINK);
  }

  void primaryLocalLink2(PeigCoreIdRecord currentId, PeigCoreEngine pcem, boolean localLinkKnown)
    throws Exception {
    // Requires primaryLocalLink1 to run first. After the secret has been sent the status has moved
    // on, so calling again throws.
    if (this.internalStatus != PeigObjectInternalStatus.OIS_INIT)
      throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
    // Stays PEIG_RC_UNKNOWN when the input has no status, and that is handled the same as
    // PEIG_RC_OK below.
    PeigReturnCode responseStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
    if (! pcem.getActionInputRecord().isClearEmpty()) {
      if (pcem.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS))
        responseStatus = pcem.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
    }
    // The server rejected the meeting room: generate a new secret and offer a new room
    if (responseStatus == PeigReturnCode.AIM_RC_DMR) {
        // Reuses the stored length and algorithms, so the retry keeps the profile from round one.
        // internalStatus stays OIS_INIT, so another DMR can be handled the same way.
        PeigCoreSecurityProfile peigCoreSecurityProfile = new PeigCoreSecurityProfile();
        peigCoreSecurityProfile.setRandomStringLength(this.randomStringLength);
        this.localLinkSecret = Arrays.clone(PeigCoreMath.getNewRs(peigCoreSecurityProfile));
        if (this.localLinkSecret == null)
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        this.valuePK = PeigCoreMath.getValueK(this.localLinkSecret, this.valueKHashAlgorithm);
        if (this.valuePK == null)
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        byte[] meetingRoomId = PeigCoreMath.getMeetingRoomId(this.localLinkSecret, this.meetingRoomNameAlgorithm,
                this.signatureCodingName);
        this.valueK = PeigCoreMath.getValueK(this.valuePK, this.valueKHashAlgorithm);
        if (this.valueK == null)
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        // The previous K reference is removed before the new K is registered.
        pcem.removeLocalLinkAntiAttackReference(AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_K, pcem.getPeigCore().getOutVersion());
        pcem.prepareLocalLinkAntiAttack(currentId, this.valueK, AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_K, pcem.getPeigCore().getOutVersion());
        pcem.prepareLocalLinkAntiAttackReference(currentId, this.valueK, AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_K, pcem.getPeigCore().getOutVersion());

        pcem.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
        pcem.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_MEETING_ROOM_ID,
                Base64.encode(meetingRoomId));
        // Echoing AIM_RC_DMR in the output marks the new room id as a retry.
        pcem.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_DMR);
        pcem.localFactorMain.getUtils().setMeetingRoomId(meetingRoomId);
        addReplicaAimList(pcem, currentId);
        return;
    }

    // Any other status is copied to the PEIG status and stops the link. Nothing is sent and
    // internalStatus stays OIS_INIT.
    if (responseStatus != PeigReturnCode.PEIG_RC_UNKNOWN && responseStatus != PeigReturnCode.PEIG_RC_OK) {
      pcem.setStatusPeig(responseStatus);
      return;
    }
    // Channel 0 sends a PeigCoreInput with the fixed local index, the AIM url and the Base64
    // secret as LC_LOCAL_LINK_SECRET.
    if (this.localLinkCommunication == 0) {
      PeigCoreInput peigCoreInput = new PeigCoreInput();
      peigCoreInput.setVersion(PeigCoreR5Convertor_ref.doR5R2IntefaceVersion());
      peigCoreInput.setLocalIndex("DRALENIA###PEIG-MGMT/localLink");
      peigCoreInput.setAimUrl(new String(pcem.getPeigCore().getAimUrl()));
      peigCoreInput.addLocalParameters(PeigCoreR5Convertor_ref.doR5LocalParameter(LCParamName.LC_LOCAL_LINK_SECRET,
          Base64.encode(this.localLinkSecret)));
      // The recall confirm replica flag is cleared before sending, on both channels.
      pcem.getPeigCore().getIO().setRecallConfirmReplica(false);
      // Local communication starts only for a new link, but the status advances either way.
      if (! localLinkKnown)
        pcem.getPeigCore().getIO().startLocalCommunication(peigCoreInput);
      this.internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_SECONDARY_PEIG_START;
    } else if (this.localLinkCommunication == 1) {
      // The USB path needs PEIG2 to be ready. Otherwise it marks a waiting request and reports
      // SPE, leaving OIS_INIT so that a later call can try again.
      if (pcem.getPeigCore().isPEIG2Ready()) {
        pcem.getPeigCore().getIO().setRecallConfirmReplica(false);
        LocalRequestType peigCoreInput = new LocalRequestType();
        peigCoreInput.setVersion(PeigCoreR5Convertor_ref.doR5R2IntefaceVersion());
        peigCoreInput.setLocalIndex("DRALENIA###PEIG-MGMT/localLink");
        peigCoreInput.setAimUrl(pcem.getPeigCore().getAimUrl());
        peigCoreInput.addLocalParameters(PeigCoreR5Convertor_ref.doR5LocalParameter(LCParamName.LC_LOCAL_LINK_SECRET,
            Base64.encode(this.localLinkSecret)));
        pcem.getPeigCore().doRequestPEIG2Async(peigCoreInput);
        this.internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_SECONDARY_PEIG_START;
      } else {
        pcem.getWaitingControl().setWaitingRequest(true);
        pcem.setStatusPeig(PeigReturnCode.PEIG_RC_SPE);
      }
    }
  }
}
