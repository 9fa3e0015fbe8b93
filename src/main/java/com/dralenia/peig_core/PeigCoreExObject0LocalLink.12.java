/*
 * Runs the local-link exchange of EOP type 0 PEIG management objects with a secondary AIM. It
 * reads the reply status from the engine's input records and writes the answering status and
 * action into its output record. Shared fields carry the exchange across calls: internalStatus,
 * the one-shot isRfAck and isRfSyncReceived flags, the replica action, and a lazily created
 * PeigCore. The order of calls is fixed. secondaryLocalLink2Sec accepts only the
 * wait-for-synchronization-result state, and secondaryLocalLinkEnd accepts only the do-finish
 * state; any other state throws UnsupportedOperationException. changedSecondaryLocalLink sends a
 * moved-local-link request and then loops while the engine still waits for a request.
 */
package com.dralenia.peig_core;

import com.dralenia.env.PeigCoreEnv;
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.peig.communication.PeigSender;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigObjectInternalStatus;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorIndex;
import com.dralenia.tools.Arrays;
import java.util.ArrayList;
import java.util.List;

public class PeigCoreExObject0LocalLink {

	/**
	 * Replica action for this link. It is sent as the parameter of the moved request and passed to
	 * createLocalFactor. It also decides whether a missing RF ack is fatal in the success branch
	 * of secondaryLocalLink2Sec.
	 */
	private PeigObjectParameter action = PeigObjectParameter.POMP_UNKNOWN;
	/**
	 * Passed unchanged to confirmReplica when the secondary communication error is turned into a
	 * finish confirmation.
	 */
	private byte[] confirmationIcon;
	/**
	 * Steps from the wait-for-synchronization-result state to OIS_DO_FINISH, and then to
	 * OIS_FINISHED in secondaryLocalLinkEnd; each step method checks it before acting.
	 */
	private PeigObjectInternalStatus internalStatus = PeigObjectInternalStatus.OIS_UNKNOWN;

	private boolean isPrimaryLocalFactorInit = false;
	private boolean isSecondaryPeig = false;
	/**
	 * Once set, later replies no longer add the OK ack to the output record, so the ack goes out
	 * only once per exchange.
	 */
	private boolean isRfAck = false;
	private boolean isRfSyncReceived = false;
	
	private PeigReturnCode tmpResult = PeigReturnCode.PEIG_RC_UNKNOWN;
	
	/**
	 * Created on the first call to changedSecondaryLocalLink and then reused; later calls keep the
	 * first idr, env and sender.
	 */
	PeigCore peig = null;

	/**
	 * Checks the shared secret carried in the input records and returns true when every record
	 * passes. It returns false on an error status, or after queuing a URM link-end reply when the
	 * secret or its refresh id differs from the stored one.
	 */
	private boolean secondaryLocalLinkSharedSecret(final PeigCore peig) throws Exception {

		PeigReturnCode status = PeigReturnCode.PEIG_RC_UNKNOWN;
		if (peig.getEngine().getActionInputRecord() != null &&  peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS) ) {
			status = peig.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
		}


		// Unknown, OK, MRR and KO let the check go on; any other reply status is copied into the
		// engine status and stops the check at once.
		if ( (status != PeigReturnCode.PEIG_RC_UNKNOWN)  && (status != PeigReturnCode.PEIG_RC_OK) && (status != PeigReturnCode.AIM_RC_MRR) &&  (status != PeigReturnCode.PEIG_RC_KO)  ) {
			peig.getEngine().setStatusPeig(status);

			return false;
		}


		// The version check runs once over the whole record list, before any record's secret is
		// looked at.
		if (  peig.getEngine().getAllActionInputRecords().isEmpty() != true )  {
			peig.getEngine().getLocalFactorMain().getUpdate().verifyPeigVersion(peig.getEngine().getAllActionInputRecords());

		}


		// A record is tested for both parameters independently, so one record can both mark a
		// missing secret and carry a key.
		for (int i = 0; i < peig.getEngine().getAllActionInputRecords().size(); i++) {

			if (peig.getEngine().getAllActionInputRecords().get(i).isActionParameter(PeigObjectParameter.PO_PAR_PEIG_NO_SECRET))
			{

				// Encryption is initialized only when no current secret exists, so an existing
				// secret is never replaced here; the replica sync flag is set either way.
				if (peig.getEngine().localFactorMain.isCurrentPeigSharedSecretEmpty() == true )  {
					peig.getEngine().localFactorMain.getSynchro().initPeigEncryption();  

				}

				peig.getEngine().localFactorMain.setReplicaSharedSecretSync(true);

			}


			if (peig.getEngine().getAllActionInputRecords().get(i).isActionParameter(PeigObjectParameter.POMP_SYNC_LF_INTERNAL_KEY))
			{

				byte[] localInternalKey = null;
				long rSecretRefId = 0;

				// The received key is decrypted first so that it can be compared with the stored
				// plain secret.
				localInternalKey = peig.getEngine().localFactorMain.getUpdate().doPeigPrimaryDecryption(peig.getEngine().getAllActionInputRecords().get(i).getByteActionParameter(PeigObjectParameter.POMP_SYNC_LF_INTERNAL_KEY), this);

				String strParameter = peig.getEngine().getAllActionInputRecords().get(i).getStringActionParameter(PeigObjectParameter.PO_PAR_PEIG_SECRET_REFRESH_ID);
				// The refresh id arrives as a string; a null or non-numeric value makes
				// Long.parseLong throw.
				rSecretRefId = Long.parseLong(strParameter);

				// The first key seen is adopted together with its id; every later key must match
				// both.
				if (peig.getEngine().localFactorMain.isCurrentPeigSharedSecretEmpty() == true )  {
					peig.getEngine().localFactorMain.setCurrentPeigSharedSecret(localInternalKey);
					peig.getEngine().localFactorMain.setCurrentPeigSharedSecretId(rSecretRefId);

				}
				else {
					// A different key ends the link with URM. Setting the waiting request keeps
					// the end reply going out, and OIS_DO_FINISH lets secondaryLocalLinkEnd accept
					// the next step. The loop stops at the first mismatch.
					if (Arrays.areEqual(localInternalKey, peig.getEngine().localFactorMain.getCurrentPeigSharedSecret()) != true)  {


						peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
						peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK_END);
						peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_URM);
						peig.getEngine().getWaitingControl().setWaitingRequest(true);

						peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_URM);
						internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;


						return false;
					}
					else  {					
						// An equal key with a different id is also rejected. For example, a stored
						// id of 5 and a received id of 6 gives URM.
						if (rSecretRefId != peig.getEngine().localFactorMain.getCurrentPeigSharedSecretId()) {
							peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
							peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK_END);
							peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_URM);
							peig.getEngine().getWaitingControl().setWaitingRequest(true);

							peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_URM);
							internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;


							return false;
						}

					}
				}
			}
		}


		return true;
	}


	/**
	 * Dispatches on the reply status and returns false only for the failure cases; every other
	 * handled case returns true, and any unlisted ordinal throws.
	 */
	private boolean secondaryLocalLink2Sec(final PeigCore peig) throws Exception {
		PeigLocalFactorIndex localFactorIndex = null;

		PeigReturnCode status = PeigReturnCode.PEIG_RC_UNKNOWN;

		boolean toReturn = true;

		if ( internalStatus != PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT) {
			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		}


		// With no input record, or no status in it, status stays PEIG_RC_UNKNOWN, and that ordinal
		// selects the case.
		if (peig.getEngine().getActionInputRecord() != null &&  peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS) ) {
			status = peig.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
		}


		// the case labels are ordinals of PeigReturnCode
		switch (status.ordinal()) {

		// Failure: the engine status becomes KO and internalStatus is left unchanged.
		case 23:
			peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_KO);
			toReturn = false;
			break;

		// Success confirms the local factor verification and moves to OIS_DO_FINISH, adding an OK
		// ack if none has been sent yet.
		case 24:
			peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_OK);
			peig.getEngine().localFactorMain.getReplica().confirmLfVerificationSuccess();
			if (isRfAck == false && peig.getEngine().localFactorMain.getUtils().checkRfAck(peig.getEngine()) == true){
				isRfAck = true;

				peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_OK);
				peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);

			}

			if (isRfSyncReceived == false && peig.getEngine().localFactorMain.getUtils().checkRfSync(peig.getEngine()) == true){
				isRfSyncReceived = true;
			}


			// For primary or secondary replica actions, an RF ack must have been seen by this
			// point, otherwise the exchange throws.
			if (isRfAck == false && (action == PeigObjectParameter.POMP_PRIMARY_REPLICA || action == PeigObjectParameter.POMP_SECONDARY_REPLICA)) {
				throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
			}

			internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
			break;

		// Only sends the ack if one is still due. The engine status and internalStatus stay
		// unchanged, so the exchange waits for another reply.
		case 124:

			if (isRfAck == false && peig.getEngine().localFactorMain.getUtils().checkRfAck(peig.getEngine()) == true){
				isRfAck = true;

				peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_OK);
				peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
			}
			break;

		// Unlike the branch above, the first ack also finishes the exchange. Without a new ack,
		// WFC is answered and the state keeps waiting.
		case 1:
			if (isRfAck == false && peig.getEngine().localFactorMain.getUtils().checkRfAck(peig.getEngine()) == true){
				isRfAck = true;

				peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_OK);
				peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
				internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
			}
			else {
				peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_WFC);
				peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
			}

			break;

		// These statuses are copied to the engine as they are and end the step with false, with no
		// output record written.
		case 15:
		case 22:
		case 51:
		case 52:
		case 76:
		case 77:
		case 94:
		case 95:
		case 120:
			peig.getEngine().setStatusPeig(status);
			toReturn = false;
			break;

		// Answers WFC both in the output record and in the engine status, without changing
		// internalStatus.
		case 0:
		case 25:
		case 50:
			peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_WFC);
			peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);

			peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_WFC);
			break;

		case 103:
			
			// The flag is set before the lookup, so it is true even when no verify-LF record is
			// found.
			isPrimaryLocalFactorInit = true;

			int lfIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, peig.getEngine().getActSecIdRecord());
			// When findExtObject returns Integer.MAX_VALUE, nothing is written and internalStatus
			// is unchanged.
			if (lfIndex != Integer.MAX_VALUE)
			{    				
				localFactorIndex = peig.getEngine().localFactorMain.getControl().createLocalFactor(peig.getEngine().getActSecIdRecord(), peig.getEngine(), (int)lfIndex, PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR, action);
				// An OK local factor prepares the sync data and replies FLS while the state still
				// waits for the next result. Any other status replies BLR together with the
				// factor's status and finishes.
				if (localFactorIndex.getStatus() == PeigReturnCode.PEIG_RC_OK){
					peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, localFactorIndex.getStatus());
					peig.getEngine().localFactorMain.getSynchro().prepareSyncLfData(peig.getEngine(), this);	

					peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
					peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_FLS);
					peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);


				}
				else
				{
					peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_BLR);
					peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, localFactorIndex.getStatus());
					peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
					peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);

					peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
					internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
				}

			}


			break;

		// Unlisted ordinals are rejected rather than ignored.
		default:
			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");


		}

		return toReturn;
	}



	/**
	 * Sends a moved local link request to the secondary AIM and processes its
	 * replies while a request is awaited.
	 * 
	 * @throws Exception
	 */

	private boolean changedSecondaryLocalLink(final String sourceAimHost, final int idr, final PeigCoreEnv env, final PeigSender sender) throws Exception {


		// Result and secondary flag are reset on every call, while peig is kept.
		tmpResult = PeigReturnCode.PEIG_RC_OK;
		isSecondaryPeig = false;

		if (peig == null) {
			peig = new PeigCore(idr, env, sender);
		}

		final String targetHost = "";
		final char[] targetIp = targetHost.toCharArray();

		PeigCoreActionRecord tmpRecord;
		PeigObjectMethod toSend = PeigObjectMethod.POM_PEIG_MOVED_LOCAL_LINK;			

		List <PeigCoreActionRecord> actOutputRecords = new ArrayList<>();

		// The request is a single record: the moved-local-link method with the replica action as
		// its only parameter.
		tmpRecord = new PeigCoreActionRecord();
		tmpRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
		tmpRecord.setAction(toSend);
		tmpRecord.addActionParameter(action);
		actOutputRecords.add( tmpRecord);


		try {
			peig.secondaryAimCommunication(peig.getEngine(), sourceAimHost, targetIp, actOutputRecords, 1, true, false, true);
		} catch (Exception e) {
			// Only an exception with exactly this message becomes a handled outcome. It sets SCE,
			// confirms the finish, sets the final GUI signals and returns true; every other
			// exception is rethrown.
			if (("PEIG Core - secondary communication error ".equals(e.getMessage()) ) == true) 
			{
				peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_SCE);
				env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, idr, null);
				peig.getEngine().setFinalGuiSignals(peig.getEngine().getStatusPeig());

				return true;
			}
			else {
				throw e;
			}
		}

		
		// The first reply is processed before the loop, so the loop only runs when that processing
		// leaves a request waiting.
		primaryLocalLink1(peig.getEngine().getActSecIdRecord(), peig.getEngine(), true);

		while (peig.getEngine().getWaitingControl().isWaitingRequest() == true)
		{
			// After an RF ack, a new record is appended so the ack stays in the output and the
			// moved-local-link record follows it; otherwise the current output record is turned
			// into the moved request.
			if (peig.getEngine().getActionOutputRecord().getObjectMethod() == PeigObjectMethod.POM_SYNCHRONIZE_RF_ACK) {
				tmpRecord = new PeigCoreActionRecord();
				tmpRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				tmpRecord.setAction(toSend);			
				peig.getEngine().addActionOutputRecord(tmpRecord);
			}

			else {
				peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				peig.getEngine().getActionOutputRecord().setAction(toSend);
			}

			peig.secondaryAimWaitServiceCall(sourceAimHost);

			automaticDirection(peig.getEngine());

			// The method is set to local link before the wait handler runs, so each reply is
			// handled as a local-link step.
			peig.getEngine().setoMethod(PeigObjectMethod.POM_PEIG_LOCAL_LINK);

			primaryLocalLinkWait(peig.getEngine().getActSecIdRecord(), peig.getEngine(), true);

			PeigReturnCode endPeigResult = peig.getEngine().getStatusPeig();

			// A status outside this accepted set ends the exchange. It makes one more wait call
			// and returns false, without running replicaEnd.
			if (
					(endPeigResult != PeigReturnCode.PEIG_RC_OK)
					&& (endPeigResult != PeigReturnCode.PEIG_RC_AU)
					&& (endPeigResult != PeigReturnCode.PEIG_RC_NAU)
					&& (endPeigResult != PeigReturnCode.AIM_RC_MET)
					&& (endPeigResult != PeigReturnCode.AIM_RC_MCT)
					&& (endPeigResult != PeigReturnCode.PEIG_RC_KO)
					&& (endPeigResult != PeigReturnCode.PEIG_RC_BLR)
					&& (endPeigResult != PeigReturnCode.PEIG_RC_COR)
					&& (endPeigResult != PeigReturnCode.PEIG_RC_ULF)
					&& (endPeigResult != PeigReturnCode.PEIG_RC_LLF)
					&& (endPeigResult != PeigReturnCode.PEIG_RC_DLV)
					&& (endPeigResult != PeigReturnCode.PEIG_RC_WFC)
					&& (endPeigResult != PeigReturnCode.PEIG_RC_URM)
					&& (endPeigResult != PeigReturnCode.PEIG_RC_ICF)
					&& (endPeigResult != PeigReturnCode.AIM_RC_ADM)
					&& (endPeigResult != PeigReturnCode.AIM_RC_MAD)
					&& (endPeigResult != PeigReturnCode.PEIG_RC_UTR)
					&& (endPeigResult != PeigReturnCode.PEIG_RC_GRR)
					&& (endPeigResult != PeigReturnCode.PEIG_RC_DGR)  
					&& (endPeigResult != PeigReturnCode.PEIG_RC_FLS)
					&& (endPeigResult != PeigReturnCode.PEIG_RC_DSV)
					&& (endPeigResult != PeigReturnCode.PEIG_RC_RHE)
					&& (endPeigResult != PeigReturnCode.PEIG_RC_ERR))
			{

				peig.secondaryAimWaitServiceCall(sourceAimHost);
				return false;
			}

		}

		// replicaEnd runs only after the waiting request has been cleared and the loop has left
		// normally.
		replicaEnd(peig.getEngine().getActSecIdRecord().getSpid(), peig.getEngine());

		return true;
	}


	/**
	 * Final step: it checks OIS_DO_FINISH, copies the reply status if there is one, clears the
	 * engine's waiting request that the wait loops test, and always returns false.
	 */
	private boolean secondaryLocalLinkEnd(final PeigCore peig) {
		PeigReturnCode status;

		if ( internalStatus != PeigObjectInternalStatus.OIS_DO_FINISH ) {
			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		}

		if ( peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS))
		{
			status = peig.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
			peig.getEngine().setStatusPeig(status);
		}



		peig.getEngine().getWaitingControl().setWaitingRequest(false);
		// OIS_FINISHED is accepted by neither step method, so a repeated call throws.
		internalStatus = PeigObjectInternalStatus.OIS_FINISHED;

		return false;
	}


}
