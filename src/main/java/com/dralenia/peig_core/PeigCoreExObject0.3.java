package com.dralenia.peig_core;

import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorIndex;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

/**
 * Executes PEIG management object methods.
 *
 */

public class PeigCoreExObject0 {

    /* Link used for local factor updates */
    protected PeigCoreExObject0LocalLink localLink = new PeigCoreExObject0LocalLink(this);
    private boolean isIlinkInitLF = false;
    /** Identity record of the secondary AIM, if it is found in local memory */
    private PeigCoreIdRecord remoteIdRecord;

    /**
     * Replica identity link with action from input record
     * @param pCI - identity of active AIM
     * @param engine - PEIG core engine
     * @param initTime - clean input auth vector and output action record first
     * @throws Exception
     */
    boolean replicaIdentityLink(PeigCoreIdRecord pCI, PeigCoreEngine engine, boolean initTime)
            throws Exception {

        // Do not replica identity link if secondary AIM is replica identity link
        if ((engine.getPeigCore() != null) &&
                (engine.getPeigCore().isSecondaryAimCommunication())) {
            // Returns false without touching any state, so a replica link is not started from
            // inside another secondary AIM exchange.
            return false;
        }
        if ((engine.getSecondaryPeigCore() != null) &&
                (engine.getSecondaryPeigCore().isSecondaryAimCommunication())) {
            return false;
        }

        if (initTime) { // initTime test

            engine.cleanInputAuthVector();
            engine.cleanOutputActionRecord();

        } // initTime test

        List<PeigCoreAimIdRecord> rIdList = new ArrayList<>();

        // Create list of remote AIM
        if ((engine.getActionInputRecord() != null) && (!engine.getActionInputRecord().isClearEmpty()) &&
                engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_REPLICA_REMOTE_AIM)) {

            // Get list of REMOTE AIM
            List<PeigCoreActionParameter> parameters = engine.getActionInputRecord().getParameters(PeigObjectParameter.POMP_REPLICA_REMOTE_AIM);
            // Loop over input parameter list
            for (PeigCoreActionParameter actionParameter : parameters) {
                // Make new target Aim
                PeigCoreAimIdRecord targetAim = new PeigCoreAimIdRecord();

                targetAim.setSpid(actionParameter.getCharParameterValue());
                // Does AIM exists on this server?
                if (engine.getPeigCore().getMemory().findRecord(targetAim.getSpid(), engine.getIndex()) !=null) {
                    // Only the SPID is needed here; the URL is taken from the local record when
                    // the session is opened.
                    rIdList.add(targetAim);
                    continue;
                }

                // Does request contains targetAimUrl
                for (PeigCoreActionParameter aP : parameters) {
                    // The current parameter always matches itself, so at least one entry carrying
                    // its secondary value as AIM URL is added; every other parameter with the same
                    // SPID adds its own entry too.
                    PeigCoreAimIdRecord targetId = new PeigCoreAimIdRecord();
                    targetId.setSpid(aP.getCharParameterValue());
                    targetId.setAimUrl(new String(aP.getCharParameterSecondaryValue()));
                    if (Arrays.areEqual(targetAim.getSpid(), targetId.getSpid())) {
                        rIdList.add(targetId);
                    }
                }
            }
        }

        // if AIM localization is missing throw unsupported exception
        if (rIdList.isEmpty()) {
            // Also reached when the input record is missing, clear-empty or has no
            // POMP_REPLICA_REMOTE_AIM parameter.
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Initialize PEIG core for secondary AIM process
        PeigCore peigCorePom = new PeigCore(engine.getIndex(), engine.getPeigCore().getPeigCoreEnv(),
                                            engine.getPeigCore().getR5Sender());
        // Create common parameters for target AIM
        PeigCoreActionRecord actionRecord = new PeigCoreActionRecord();
        actionRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
        actionRecord.setAction(PeigObjectMethod.POM_REPLICA_IDENTITY_LINK);
        // Every remote AIM receives the active AIM SPID as the target AIM ID.
        actionRecord.addActionParameter(
                PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID,
                pCI.getSpid());

        // This list is reused for every remote AIM, so peigMap records appended for one remote AIM
        // stay in the list sent to each following one.
        List<PeigCoreActionRecord> arIn = new ArrayList<>();
        arIn.add(actionRecord);

        // Prepare secondary AIM process
        peigCorePom.getEngine().setoType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
        peigCorePom.getEngine().setoMethod( PeigObjectMethod.POM_REPLICA_IDENTITY_LINK);

        // Open secondary AIMs
        for (PeigCoreAimIdRecord idRecord : rIdList) {

            // Kept in a field because identityLinkEnd passes it on later; after the loop it holds
            // the record of the last remote AIM, or null when that AIM is not in local memory.
            remoteIdRecord = engine.getPeigCore().getMemory().findRecord(idRecord.getSpid(),engine.getIndex());

            // Set transitive AIM SPIDs
            for (char[] sxSpid: engine.getSxSpid()) {
                // Runs once per remote AIM, so the secondary core receives the transitive SPIDs
                // again on each pass.
                peigCorePom.getEngine().addSxSpid(sxSpid);
            }

            try {
                if (remoteIdRecord == null) {

                    // Init remote AIM by peigMap - for universal remote AIM

                    List<PeigCoreActionRecord> peigARList;

                    // Init remote AIM by peigMap
                    try {
                        peigARList = getHomePeigMap(idRecord.getSpid(), idRecord.getAimUrl(), pCI, engine, true);
                        // On failure the caller's status is taken from the secondary core and
                        // false is returned before any session is opened.
                        if (engine.getStatusPeig() != PeigReturnCode.PEIG_RC_OK) {
                            engine.setStatusPeig(peigCorePom.getEngine().getStatusPeig());
                            return false;
                        }
                    } catch (Exception e) {
                        // Matched on the exact message text, trailing space included, so a change
                        // to the thrown message stops the mapping to PEIG_RC_SCE; any other
                        // exception propagates unchanged.
                        if ("PEIG Core - secondary communication error ".equals(e.getMessage())) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_SCE);
                            return false;
                        } else {
                            throw e;
                        }
                    }

                    // Append peigMap records to secondary AIM common parameters
                    for (PeigCoreActionRecord ar: peigARList) {
                        arIn.add(ar);
                    }

                    // setup PEIG secondary core to replica identity link init state
                    peigCorePom.getEngine().setReplicaIdentityLinkInit(true);

                    // Open and AIM session for remote AIM
                    peigCorePom.secondaryAimCommunication(peigCorePom.getEngine(), idRecord.getAimUrl(),idRecord.getSpid(),
                            arIn, 2, true, false, false);

                } else {

                    // Open and AIM session for local AIM
                    peigCorePom.secondaryAimCommunication(peigCorePom.getEngine(), remoteIdRecord.getAimUrl(),remoteIdRecord.getSpid(),
                            arIn, 0, true, false, false);
                }

            } catch (Exception e) {
                // Same exact-message match as for the peigMap fetch: only a secondary
                // communication error becomes PEIG_RC_SCE and a false return, everything else is
                // rethrown.
                if ("PEIG Core - secondary communication error ".equals(e.getMessage())) {
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_SCE);
                    return false;
                } else {
                    throw e;
                }
            }

            // Store secondary SPID to list - only for output to AIM
            engine.addSxSpid(peigCorePom.getEngine().getSecSpid());

            // Test return code
            if (peigCorePom.getEngine().getStatusPeig() != PeigReturnCode.PEIG_RC_OK) {
                // The first failing remote AIM ends the whole call; output records from earlier
                // AIMs remain, and the secondary core is never set on the engine.
                engine.setStatusPeig(peigCorePom.getEngine().getStatusPeig());
                return false;
            }

            // get useful action record

            PeigCoreActionRecord tmpRecord = new PeigCoreActionRecord();

            // Only POM_SYNCHRONIZE_UPDATE_PEIG_MAP records are used; parameters from several such
            // records merge into one output record, and with none the record is still added empty.
            for (PeigCoreActionRecord action : peigCorePom.getEngine().getAllActionInputRecords()) {
                // store record with synchronized peigMap to output action record
                if (action.getAction() == PeigObjectMethod.POM_SYNCHRONIZE_UPDATE_PEIG_MAP) {
                    tmpRecord.setAction(PeigObjectMethod.POM_SYNCHRONIZE_UPDATE_PEIG_MAP);
                    List<PeigCoreActionParameter> pList =  action.getParameters();
                    for (int i = 0; i < pList.size() ; i++) {
                        if (pList.get(i).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_REFERENCE_AIM_SPID ||
                                pList.get(i).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_IL_PID ||
                                pList.get(i).getParameterName() == PeigObjectParameter.POMP_SYNC_USER_REFERENCE_ID ||
                                pList.get(i).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_SIGNATURE ) {
                            // A fresh parameter with the same five values keeps the output
                            // independent of the secondary core's parameter objects.
                            PeigCoreActionParameter tmpPar = new PeigCoreActionParameter();
                            tmpPar.setParameterName(pList.get(i).getParameterName());
                            tmpPar.setByteParameterValue(pList.get(i).getByteParameterValue());
                            tmpPar.setByteParameterSecondaryValue(pList.get(i).getByteParameterSecondaryValue());
                            tmpPar.setCharParameterValue(pList.get(i).getCharParameterValue());
                            tmpPar.setCharParameterSecondaryValue(pList.get(i).getCharParameterSecondaryValue());
                            tmpRecord.addParameter(tmpPar);
                        }
                    }
                }
            }

            // set synchronized peigMap to output action record
            engine.addActionOutputRecord(tmpRecord);
        }

        // set peigCore for secondary AIM access to engine
        engine.setSecondaryPeigCore(peigCorePom);
        return true;
    }

    /**
     * Update local factor on secondary remote AIM and optionally verify it.
     *
     * @param engine - PEIG core engine
     * @param isLoginSequence - verify local factor by secondary remote AIM
     **/
    void secondaryLink(PeigCoreEngine engine,
                       boolean isLoginSequence
    ) throws Exception {

        // findExtObject returns Integer.MAX_VALUE when no matching object exists.
        int pom;

        // search static index for secondary remote AIM
        pom = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, engine.getActSecIdRecord());

        // test if secondary remote AIM has IL-link static object
        if (pom == Integer.MAX_VALUE) {
            // make new index for IL-link remote AIM
            PeigCoreExtObjectRecord oR = new PeigCoreExtObjectRecord();
            PeigCoreExtObjectProfile oP = new PeigCoreExtObjectProfile();

            // set external object type to IL-link static object
            oP.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            // The new empty record must make the POM_INIT search below succeed; its index is then
            // handed to updateLf.
            engine.getActSecIdRecord().addExObjectRecord(oR, oP);

            // search static index for secondary remote AIM IL-link object
            pom = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, engine.getActSecIdRecord());
        }

        // update LF on secondary remote AIM
        engine.getLocalFactorMain().getUpdate().updateLf(engine.getActSecIdRecord(), engine, engine.getActSecIdRecord().getExtObjectRecord(pom), engine.getAllActionInputRecords(), localLink);
        if (isLoginSequence) {
            // verify LF by secondary remote AIM
            engine.getLocalFactorMain().cleanLocalFactorBufferMultiuse();
            // When both flags are set, the comfort result overwrites the personal one;
            // verifyIdentityLinkLocalFactor confirms success on the secondary core only when this
            // ends as PEIG_RC_OK.
            secondaryLfStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
            if (isPersonalFactor) {
                secondaryLfStatus = engine.getLocalFactorMain().getControl().verifyLocalFactor(engine.getActSecIdRecord(), engine,
                        PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, true,false);
                PeigLocalFactorIndex lfIndex = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR,
                        engine.getActSecIdRecord().getSpid());
                // Integer.MIN_VALUE means no local factor index exists for this method and SPID,
                // so the buffer is left unmarked.
                if (lfIndex.getLocalFactorIndex() != Integer.MIN_VALUE) {
                    engine.getLocalFactorMain().setLocalFactorBufferMultiuse(lfIndex.getLocalFactorIndex());
                }
                // append to list of verified PEIG
                engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR);
            }
            if (isComfortFactor) {
                secondaryLfStatus = engine.getLocalFactorMain().getControl().verifyLocalFactor(engine.getActSecIdRecord(), engine,
                        PeigObjectParameter.POMP_USE_COMFORT_FACTOR, true, false);
                PeigLocalFactorIndex lfIndex = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_COMFORT_FACTOR,
                        engine.getActSecIdRecord().getSpid());
                if (lfIndex.getLocalFactorIndex() != Integer.MIN_VALUE) {
                    // When the personal factor stands in for the comfort factor, the personal
                    // index is the one marked for multiuse.
                    if (engine.getLocalFactorMain().getUtils().isPersonalFactorSubstitutesComfortFactor()) {
                        engine.getLocalFactorMain().setLocalFactorBufferMultiuse(engine.getLocalFactorMain().getPersonalFactorIndex());
                    } else {
                        engine.getLocalFactorMain().setLocalFactorBufferMultiuse(engine.getLocalFactorMain().getComfortFactorIndex());
                    }
                }
                // append to list of verified PEIG
                engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_USE_COMFORT_FACTOR);
            }
        }
    }

    // status of LF verification
    protected boolean isPersonalFactor = false;
    protected boolean isComfortFactor = false;
    private PeigReturnCode secondaryLfStatus = PeigReturnCode.PEIG_RC_UNKNOWN;

    /**
     * Finish identity link process
     * @param pCI - PEIG core id record
     * @param engine - PEIG core engine
     * @param idRsp - DRALENIA response
     * @throws Exception
     */
    void identityLinkEnd(PeigCoreIdRecord pCI, PeigCoreEngine engine, ADUCIDresponse idRsp) throws Exception {

        // continue to finish PEIG verification
        PeigObjectParameter verification = PeigObjectParameter.POMP_NONE;

        // call finish verify LF sequences
        finishVerifyLocalFactor(pCI, engine, remoteIdRecord, null, verification);

        // test if identity link is OK - request to stop waiting - no process on error
        if (idRsp.getAok() != null) {

            // Waiting control is optional; without it only the status changes.
            if (engine.getWaitingControl() != null) {
                engine.getWaitingControl().setWaitingRequest(false);
            }

            // Without an AOK the status is left as the verification sequence set it.
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        }
    }

    /**
     * Verify local factor for identity link
     *
     * @param engine - PEIG core engine
     * @param forVerification - if set, only NTD status is reported instead of verifying LF
     * @throws Exception
     */
    private void verifyIdentityLinkLocalFactor(PeigCoreEngine engine, boolean forVerification) throws Exception {

        // if local factor are initiated escape this method
        if (isIlinkInitLF()) {
            // Returns before the VERIFY_LF check, so an initiated local factor never causes the
            // unsupported exception.
            return;
        }

        // Is object method PEIG_IDENTITY_LINK class POM_VERIFY_LF?
        if (PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF,
                engine.getActIdRecord()) == Integer.MAX_VALUE) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // verify LF and prepare end of identity link sequence
        if (!forVerification) {

            PeigReturnCode returnCode = PeigReturnCode.PEIG_RC_UNKNOWN;

            // verify LF preference by POMP parameters
            if (isPersonalFactor) {
                returnCode = engine.getLocalFactorMain().getControl().verifyLocalFactor(engine.getActIdRecord(), engine,
                        PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, true, false);
            }

            // With both flags set, only the comfort result is reported.
            if (isComfortFactor) {
                returnCode = engine.getLocalFactorMain().getControl().verifyLocalFactor(engine.getActIdRecord(), engine,
                        PeigObjectParameter.POMP_USE_COMFORT_FACTOR, true, false);
            }

            // PEIG_RC_UNKNOWN means no verification ran, so no LF status parameter is added.
            if (returnCode != PeigReturnCode.PEIG_RC_UNKNOWN) {
                // report LF verification status
                engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, returnCode);
            }

            // set object type and method for positive end of sequence
            engine.setoType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            engine.setoMethod(PeigObjectMethod.POM_PEIG_IDENTITY_LINK_END);

            // set future flow for positive end
            engine.setAokPosponedExtObject(EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                    PeigObjectMethod.POM_PEIG_IDENTITY_LINK_END);

            // Requires the secondary core set by replicaIdentityLink; without it the dereference
            // fails.
            if (secondaryLfStatus == PeigReturnCode.PEIG_RC_OK) {
                if (isPersonalFactor) {
                    engine.getSecondaryPeigCore().getEngine().getLocalFactorMain().getUtils()
                            .confirmPersonalFactorSuccess(
                                    engine.getSecondaryPeigCore().getEngine().getActSecIdRecord(),
                                    engine.getSecondaryPeigCore().getEngine(),
                                    engine.getSecondaryPeigCore().getEngine().getLocalFactorMain()
                                            .getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR,
                                                    engine.getSecondaryPeigCore().getEngine().getActSecIdRecord().getSpid()),
                                    PeigObjectParameter.POMP_NONE);
                }
                if (isComfortFactor) {
                    engine.getSecondaryPeigCore().getEngine().getLocalFactorMain().getUtils()
                            .confirmComfortFactorSuccess(
                                    engine.getSecondaryPeigCore().getEngine().getActSecIdRecord(),
                                    engine.getSecondaryPeigCore().getEngine(),
                                    PeigObjectParameter.POMP_NONE);
                }
            }
        } else {
            // set NTD as LF status
            engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS,
                    PeigReturnCode.PEIG_RC_NTD);
        }

        // reset LF multiuse buffer flags
        PeigLocalFactorIndex pI;
        // The active AIM's index is tried first, then the secondary AIM's; the fallback also
        // requires the secondary core to be set.
        if (isPersonalFactor) {
            pI = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR,
                    engine.getActIdRecord().getSpid());
            if (pI.getLocalFactorIndex() != Integer.MIN_VALUE) {
                engine.getLocalFactorMain().resetLocalFactorBufferMultiuse(pI.getLocalFactorIndex());
            } else {
                // delete remote LF for secondary remote AIM
                pI = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR,
                        engine.getSecondaryPeigCore().getEngine().getActSecIdRecord().getSpid());
                if (pI.getLocalFactorIndex() != Integer.MIN_VALUE) {
                    engine.getLocalFactorMain().resetLocalFactorBufferMultiuse(pI.getLocalFactorIndex());
                }
            }
        }
        if (isComfortFactor) {
            pI = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_COMFORT_FACTOR,
                    engine.getActIdRecord().getSpid());
            if (pI.getLocalFactorIndex() != Integer.MIN_VALUE) {
                engine.getLocalFactorMain().resetLocalFactorBufferMultiuse(pI.getLocalFactorIndex());
                // The shared comfort factor index is cleared as well, matching the marking done
                // when the personal factor substitutes it.
                engine.getLocalFactorMain().resetLocalFactorBufferMultiuse(engine.getLocalFactorMain().getComfortFactorIndex());
            } else {
                // delete remote LF for secondary remote AIM
                pI = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_COMFORT_FACTOR,
                        engine.getSecondaryPeigCore().getEngine().getActSecIdRecord().getSpid());
                if (pI.getLocalFactorIndex() != Integer.MIN_VALUE) {
                    engine.getLocalFactorMain().resetLocalFactorBufferMultiuse(pI.getLocalFactorIndex());
                    engine.getLocalFactorMain().resetLocalFactorBufferMultiuse(engine.getLocalFactorMain().getComfortFactorIndex());
                }
            }
        }
    }

    /**
     * PEIG Core read method
     *
     * @param activeIdentityRecord - active AIM identity record
     * @param engine - PEIG Core engine
     * @throws Exception
     */
    void read(PeigCoreIdRecord activeIdentityRecord, PeigCoreEngine engine) throws Exception {

        // get index of object method READ
        int pom = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                PeigObjectMethod.POM_READ, activeIdentityRecord);
        // test if AIM has object method READ
        if (pom == Integer.MAX_VALUE) {

            // make dynamic index for object
            PeigCoreExtObjectRecord oR = new PeigCoreExtObjectRecord();
            PeigCoreExtObjectProfile oP = new PeigCoreExtObjectProfile();

            // set object type
            oP.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            // Adds an empty dynamic object so the search below can find an index for updateLf.
            activeIdentityRecord.addExObjectRecord(oR, oP);

            // get index of object method ENTER_MEETING_ROOM_BY_STORY
            pom = PeigCoreMath.findExtObject(
                    null,
                    EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                    PeigObjectMethod.POM_ENTER_MEETING_ROOM_BY_STORY,
                    activeIdentityRecord);
        }

        // update LF
        engine.getLocalFactorMain().getUpdate().updateLf(activeIdentityRecord, engine,
                activeIdentityRecord.getExtObjectRecord(pom), engine.getAllActionInputRecords(), localLink);

        // Still not found after the dynamic record was added, so the request is reported as non
        // target domain.
        if (pom != Integer.MAX_VALUE) {

            // set object name for object in record
            if ((activeIdentityRecord.getExtObjectRecord(pom)).getObjectName() != null) {
                // The name is copied only when present; otherwise the output record keeps its
                // current name.
                engine.getActionOutputRecord().setObjectName(
                        (activeIdentityRecord.getExtObjectRecord(pom)).getObjectName());
            }
            // set object type for object in record
            engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);

            // Get access rights on object
            if (activeIdentityRecord.getExtObjectProfile(pom).getSpidOfObjectExecuteRight(0) != null) {
                // Index 0 was checked above, so the loop always copies at least one right and
                // stops at the first null SPID.
                int oPom = 0;
                do {
                    engine.getActionOutputRecord().addObjectAccessRight(
                            activeIdentityRecord.getExtObjectProfile(pom).getSpidOfObjectExecuteRight(oPom),
                            activeIdentityRecord.getExtObjectProfile(pom).getMethodOfObjectExecuteRight(oPom));
                    oPom = oPom + 1;
                } while (activeIdentityRecord.getExtObjectProfile(pom).getSpidOfObjectExecuteRight(oPom) != null);
            }
        } else { // Else set non target domain error code
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_NTD);
        }
    }

    /**
     * PEIG Core list object for active AIM
     *
     * @param activeIdentityRecord - active AIM identity record
     * @param engine - PEIG Core engine
     * @throws Exception
     */
    void list(PeigCoreIdRecord activeIdentityRecord, PeigCoreEngine engine) throws Exception {

        // get index of object method LIST
        int pom = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_LIST, activeIdentityRecord);
        // create dynamic record if LIST not found
        if (pom == Integer.MAX_VALUE) {

            // make dynamic index for object method
            PeigCoreExtObjectRecord oR = new PeigCoreExtObjectRecord();
            PeigCoreExtObjectProfile oP = new PeigCoreExtObjectProfile();

            // set object type
            oP.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            // Adds an empty dynamic object so the POM_INIT search below yields an index for
            // updateLf.
            activeIdentityRecord.addExObjectRecord(oR, oP);

            // get index of object
            pom = PeigCoreMath.findExtObject(
                    null,
                    EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                    PeigObjectMethod.POM_INIT,
                    activeIdentityRecord);
        }

        // update LF
        engine.getLocalFactorMain().getUpdate().updateLf(activeIdentityRecord, engine,
                activeIdentityRecord.getExtObjectRecord(pom), engine.getAllActionInputRecords(), localLink);

        // list object in active identity record
        for (int i = 0; i <= engine.getActIdRecord().getLastExtObjectIndex(); i++) {
            // get object type
            EOPTypeName object = engine.getActIdRecord().getExtObjectProfile(i).getExtObjectType();
            // Static objects have no stored name, so the type's value string is listed in its
            // place.
            if (PeigCoreMath.isStaticType(object)) { // test static type EXT_OBJECT

                // add object name to output action record
                engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.PO_PAR_OBJECT_NAME, object.getValue().toCharArray());
            } else {
                // add object name to output action record
                engine.getActionOutputRecord().addActionParameter(
                        PeigObjectParameter.PO_PAR_OBJECT_NAME,
                        engine.getActIdRecord().getExtObjectRecord(i).getObjectName());
            }
        }
    }
}
