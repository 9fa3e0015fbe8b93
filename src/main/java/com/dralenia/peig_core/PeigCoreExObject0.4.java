package com.dralenia.peig_core;

import com.dralenia.env.PeigCoreEnv;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.env.PeigCoreSystemIO;
import com.dralenia.iface.LocalParameterType;
import com.dralenia.peig.communication.PeigSender;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigFinalActionType;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorIndex;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * PEIG management external object: local input enabling, the fix-code flow,
 * off-line login output generation and remote AIM removal.
 */
public class PeigCoreExObject0{
    
	
	/**
	 * Passed to updateLf in both the enable and the fix-code flows.
	 */
	protected PeigCoreExObject0LocalLink localLink = new PeigCoreExObject0LocalLink(this);

	/*
	 * Enable local access to certain external objects
	 * @param actIdRecord				identity record
	 * @param e							peig core engine object
	 * @throws 	Exception				thrown in case of an exception
	 */
	void enableLocalInput(final PeigCoreIdRecord actIdRecord, final PeigCoreEngine e) throws Exception {
		final EOPTypeName cMgmt = EOPTypeName.EOP_TYPE_0_PEIG_MGMT;
		final PeigObjectMethod cActionMgmt = PeigObjectMethod.POM_ENABLE_LOCAL_INPUT;
		char[] cActionParamLocalIndex = null;
		int lExObjectIndex = PeigCoreMath.findExtObject(null, cMgmt, cActionMgmt, actIdRecord);
		// findExtObject returns Integer.MAX_VALUE when no matching object exists; the record is
		// then added and looked up again to get its index.
		if (lExObjectIndex == Integer.MAX_VALUE) {
			/* create new ExternalObjectRecord - enableLocalInput */
			PeigCoreExtObjectRecord lExObject = new PeigCoreExtObjectRecord();
			PeigCoreExtObjectProfile lExT = new PeigCoreExtObjectProfile();
			lExT.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			actIdRecord.addExObjectRecord(lExObject, lExT);
			lExObjectIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_ENABLE_LOCAL_INPUT, actIdRecord);
		}
		/* check local factors - enableLocalInput */
		e.getLocalFactorMain().getUpdate().updateLf(actIdRecord, e, actIdRecord
				.getExtObjectRecord(lExObjectIndex),
				e.getAllActionInputRecords(), this.localLink);
		PeigObjectMethod lActionParam_InternalName = PeigObjectMethod.POM_UNKNOWN;
		if (e.getActionInputRecord()!=null){
			if (e.getActionInputRecord().isClearEmpty()){
				// An empty action input record is rejected at once; a null record falls through
				// and is rejected below because the method name stays unknown.
				throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
			}else{
				/* check action parameters */
				if (e.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_SIGNATURE_CODING_NAME)) { //parameter 1
					/* internal signature name*/
					actIdRecord.getExtObjectProfile(lExObjectIndex)
							.setSignatureCodingName(e.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_SIGNATURE_CODING_NAME));
				}/*end of if new signature name for remote object profile update*/
				if (e.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_LOCAL_INPUT_METOD_INTERNAL_NAME)) { //parameter 2
					lActionParam_InternalName = PeigCoreR5Convertor_ref
							.doPeigExMethod(e.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_LOCAL_INPUT_METOD_INTERNAL_NAME));
				}/*end of if method internal name */
				if (e.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_LOCAL_INPUT_INDEX_NAME)) {//parameter 3
					cActionParamLocalIndex = e.getActionInputRecord().getCharActionParameter(PeigObjectParameter.POMP_LOCAL_INPUT_INDEX_NAME);
				}/*end of local index */
			}/*end of if clear empty*/
		}/*end of if action record is not null*/
		// Both the method internal name and the local index are required before the execute right
		// is granted.
		if (lActionParam_InternalName == PeigObjectMethod.POM_UNKNOWN){
			throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");			
		}else if (cActionParamLocalIndex ==null) {
			throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");						
		}else{
			actIdRecord.getExtObjectProfile(lExObjectIndex)
			.setObjectLocalExecuteRight(cActionParamLocalIndex, lActionParam_InternalName);
			// The execute right is stored on the profile first, then the index is registered with
			// the local server for this identity.
			PeigCoreLocalServer.addMapIndex(cActionParamLocalIndex,lActionParam_InternalName,e.getExObjectIndex(),actIdRecord);
		}
		e.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
	}

	/*
	 * Use external QR save result 
	 * 	 
	 * param	input				PEI G core input object
	 * param	index				index of identity
	 * param 	envSecTemp			environment record
	 * param	sender				PEI G sender
	 * @throws Exception			thrown in case of an exception
	 */
	PeigCoreResult fixCodeQr( final PeigCoreInput input, final int index, final PeigCoreEnv envSecTemp, final PeigSender sender) throws Exception {
		return fixCode(input.getAimUrl(),index,envSecTemp,sender,input);
	}
	
	/*
	 * Use external QR save result 
	 * 	 
	 * param	cAimId				AIM URL
	 * param	index				index of identity
	 * param 	envSecTemp			environment record
	 * param	sender				PEI G sender
	 * param	input				PEI G core input object
	 * @throws Exception			thrown in case of an exception
	 */
	PeigCoreResult fixCode( final String cAimId, final int index, final PeigCoreEnv envSecTemp, final PeigSender sender, final PeigCoreInput input) throws Exception {
		// A separate core is built per call, so the fix-code exchange runs against the secondary
		// identity without changing the caller's engine state.
		final PeigCore pCoreTemp = new PeigCore(index, envSecTemp, sender);
		final PeigObjectMethod lMethod = PeigObjectMethod.POM_PEIG_FIX_CODE;
		final PeigObjectMethod lExlMethod = PeigObjectMethod.POM_PEIG_LOCAL_LINK;
		final List<PeigCoreActionRecord> lActionList = new ArrayList<PeigCoreActionRecord>();
		PeigCoreActionRecord lActionOutRec = new PeigCoreActionRecord();lActionOutRec.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
		lActionOutRec.setAction(lMethod);
		lActionList.add(lActionOutRec);
		try{
			// The password is passed as an empty char array.
			pCoreTemp.secondaryAimCommunication(pCoreTemp.getEngine(), cAimId, "".toCharArray(), lActionList, 0, true, false, true);
			// The secondary SPID is only added when the communication did not throw.
			pCoreTemp.getEngine().addSxSpid(pCoreTemp.getEngine().getSecSpid());
		}catch (Exception e){
			// Only this exact message, trailing space included, is turned into an NTE status; any
			// other exception propagates to the caller.
			if ("PEIG Core - secondary communication error ".equals(e.getMessage()))  {
				pCoreTemp.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_NTE);
			}else{
				throw e;
			}
		}	
		// Any status other than OK ends the flow with null, after the secondary SPID is copied
		// into the engine SPID and the GUI is signalled with that status.
		if (pCoreTemp.getEngine().getStatusPeig()!=PeigReturnCode.PEIG_RC_OK) {
			pCoreTemp.getEngine().setSpid(Arrays.clone(pCoreTemp.getEngine().getSecSpid()));
			pCoreTemp.getEngine().setFinalGuiSignals(pCoreTemp.getEngine().getStatusPeig());
			return null;
		}else {
			envSecTemp.getIO().showDisplay(pCoreTemp.getEngine().getSecSpid(), 
					pCoreTemp.getGuiControl(),pCoreTemp.getEngine().getIndex());
		}
		int lLocalIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, lExlMethod, pCoreTemp.getEngine().getActSecIdRecord());
		if (lLocalIndex == Integer.MAX_VALUE) {
			/* create new ExternalObjectRecord - fixcode local reference */
			PeigCoreExtObjectRecord lExObject = new PeigCoreExtObjectRecord();
			PeigCoreExtObjectProfile lExT = new PeigCoreExtObjectProfile();
			lExT.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			pCoreTemp.getEngine().getActSecIdRecord().addExObjectRecord(lExObject, lExT);
			lLocalIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_PEIG_LOCAL_LINK, pCoreTemp.getEngine().getActSecIdRecord());
		}
		/* check local factors - fixcode local reference */
		pCoreTemp.getEngine().getLocalFactorMain().getUpdate()
				.updateLf(pCoreTemp.getEngine().getActSecIdRecord(), pCoreTemp.getEngine(), pCoreTemp.getEngine().getActSecIdRecord()
				.getExtObjectRecord(lLocalIndex),
				pCoreTemp.getEngine().getAllActionInputRecords(), localLink);
		/* save local factor */
		lActionOutRec = new PeigCoreActionRecord();
		lActionOutRec.setAction(lMethod);
		lActionOutRec.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
		/*-----------------------------------------------------------------*/
		final LocalParameterType[] lLocalParameters = input.getLocalParameters();
		// Null or empty local parameters simply add nothing to the output record.
		if (lLocalParameters!=null && input.getLocalParameters().length>0) {
			for (int r=0; r<input.getLocalParameters().length; r++) {
				lActionOutRec.addActionParameter(PeigObjectParameter.PO_PAR_LOCAL_PARAMETER,
						PeigCoreR5Convertor_ref.doPeigLocalParameterName(input.getLocalParameters()[r]),
						PeigCoreR5Convertor_ref.doPeigLocalParameterValue(input.getLocalParameters()[r]));
			}			
		}
		/*-------------------------------------------------------------------*/
		pCoreTemp.getEngine().setActionOutputRecord(lActionOutRec);
		// The output record must be set on the engine before this call, since it is what the wait
		// reads back from the AIM.
		pCoreTemp.secondaryAimWaitServiceCall(cAimId);
		// check if is action parameter return code
		PeigReturnCode lReturnCode = PeigReturnCode.PEIG_RC_UNKNOWN;
		if (pCoreTemp.getEngine().getActionInputRecord() != null) {
			if (!pCoreTemp.getEngine().getActionInputRecord().isClearEmpty())		{
				if (pCoreTemp.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)) {
					lReturnCode = pCoreTemp.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
				}
			}
		}//end of return code test
		PeigCoreResult peigCoreResultObject = new PeigCoreResult();
		// lReturnCode can only be OK if the action input record was non-null and non-empty, so it
		// is not checked for null again here.
		if (PeigReturnCode.PEIG_RC_OK ==lReturnCode) { // return code is OK
			// check if action parameter return URI
			if (pCoreTemp.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_RETURN_URI)) { // return URI
				// add Local parameters to output object
				if (pCoreTemp.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PAR_LOCAL_PARAMETER)){
					// Local parameters are read by position j until a null name comes back; the
					// value is always read at the same position as its name.
					int j=0;
					char[] lLocalParameterName;
					char[] lLocalParameterValue;
					lLocalParameterName = pCoreTemp.getEngine().getActionInputRecord().getCharActionParameter(
							PeigObjectParameter.PO_PAR_LOCAL_PARAMETER,j);
					while (lLocalParameterName!=null) {
						lLocalParameterValue = pCoreTemp.getEngine().getActionInputRecord().getCharSecondaryActionParameter(
								PeigObjectParameter.PO_PAR_LOCAL_PARAMETER,j);
						peigCoreResultObject.addLocalParameters(PeigCoreR5Convertor_ref.doR5LocalParameter(lLocalParameterName, lLocalParameterValue)	);
						j++;
						lLocalParameterName = pCoreTemp.getEngine().getActionInputRecord().getCharActionParameter(
								PeigObjectParameter.PO_PAR_LOCAL_PARAMETER,j);
					}
				}
				peigCoreResultObject.setPeigReturnName(new String(
						pCoreTemp.getEngine().getActionInputRecord().getCharActionParameter(PeigObjectParameter.POMP_R_RETURN_URI)));
				peigCoreResultObject.setVersion(PeigCoreR5Convertor_ref
						.doR5LocalIntefaceVersion()	);
				peigCoreResultObject.setAuthId(pCoreTemp.getAuthId2());
				peigCoreResultObject.setAuthKey(pCoreTemp.getSecAuthKey());
				peigCoreResultObject.setPeigFinalAction(PeigFinalActionType.OPEN_URL);
			}else{
				// return code is OK, but return URI is missing!
				peigCoreResultObject.setPeigFinalAction(PeigFinalActionType.NOTHING_TO_DO);
			}
		}else{			
			peigCoreResultObject.setPeigFinalAction(PeigFinalActionType.NOTHING_TO_DO);
		}
		// NTD counts as success for the GUI even though the final action is NOTHING_TO_DO;
		// UNKNOWN, which covers a missing, empty or status-less input record, is signalled as ERR.
		if (PeigReturnCode.PEIG_RC_OK != lReturnCode
				&& PeigReturnCode.PEIG_RC_NTD != lReturnCode ) {
			pCoreTemp.getEngine().setSpid(Arrays.clone(pCoreTemp.getEngine().getSecSpid()));
			pCoreTemp.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);
		}else{
			pCoreTemp.getEngine().setSpid(Arrays.clone(pCoreTemp.getEngine().getSecSpid()));
			pCoreTemp.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_OK);
			pCoreTemp.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_OK);
		}
		return peigCoreResultObject;
	}
	
	/*
	 * Get GUI output of PEI G Core offline login
	 * @param	actIdRecord		identity object
	 * @param 	e				PEI G core engine object
	 * @param 	inputObject		PEI G core input object
	 * @throws 	Exception		thrown in case of an exception
	 */
	PeigCoreOffLineLoginData offLineLoginGuiOutput(final PeigCoreIdRecord actIdRecord, final PeigCoreEngine e, final PeigCoreInput inputObject) throws Exception{
		byte[] cBindingKey = null;
		PeigCoreOffLineLoginData lOfLOTPObject = new PeigCoreOffLineLoginData();
		// A null identity yields null instead of empty login data.
		if (actIdRecord != null){
			final int cExOffLine = 
					PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
							PeigObjectMethod.POM_VERIFY_LF,
							actIdRecord);
			final PeigCoreExtObjectProfile cExOffLineProfile = actIdRecord.getExtObjectProfile(cExOffLine);
			lOfLOTPObject.setSpid(actIdRecord.getSpid());
			lOfLOTPObject.setUserName(actIdRecord.getOffLineLoginName());
			lOfLOTPObject.setUserNumber(actIdRecord.getOffLineLoginNumber());
			/* binding key obtain */
			if (inputObject!=null  && inputObject.getBindingKey()!=null) {
				cBindingKey = Arrays.clone(inputObject.getBindingKey());
			}
			// An empty off-line parameter is treated the same as a missing one, and no
			// confirmation is asked.
			if (inputObject!=null && inputObject.getOffLineParameter()!=null && 
					!("".equals(inputObject.getOffLineParameter()))
					) {
				/* off-line transaction confirm */
				final boolean confirmTransaction = e.getPeigCore().getIO()
						.confirmGenericOffLineTransaction
						(e.getSpid(),inputObject.getOffLineParameter(),cExOffLineProfile.getOffLineTransactionTemplate());
				// When confirmed, the binding key becomes the off-line parameter bytes, then the
				// template bytes, then the previous binding key, all encoded with the profile's
				// reference coding name.
				if ( confirmTransaction ){
					/* combine off-line parameter, transaction template and binding key */
					cBindingKey = Arrays.clone(PeigCoreMath.concatOf(
							inputObject.getOffLineParameter()
							.getBytes(cExOffLineProfile.getOffLineReferenceCodingName()),
								cExOffLineProfile.getOffLineTransactionTemplate()
									.getBytes(cExOffLineProfile.getOffLineReferenceCodingName()),cBindingKey
								));
				}else{
					/* transaction was not confirmed */
					e.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NAU);
					// A declined transaction is reported only as NAU in the output record; the
					// engine status stays OK and no login data is returned.
					e.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
					return null;
				}
			}//end of off-line parameter, transaction template and binding key	
			/* test a personal factor */
			final byte[] cLocalPersonalFactor = e.getLocalFactorMain().getControl().getPersonalFactorSecret(actIdRecord, e);
			/* search object offLine auth Value*/
			byte[] lOfLAuth = null;
			// The first vector of the off-line auth type wins; later ones are ignored.
			final Iterator<PeigCoreAuthVector> lOfLIterator = actIdRecord.getOffLineBuffer().iterator();
			while (lOfLIterator.hasNext()) {
				final PeigCoreAuthVector tempOfLAuthVector = lOfLIterator.next();
				if (tempOfLAuthVector.getType() == AuthVectorType.AUTH_VECTOR_ITEM_CORE_OFF_LINE_AUTH){
					lOfLAuth = Arrays.clone(tempOfLAuthVector.getAuthValue());
					break;
				}
			}//end of search object offLine auth Value				
			// Without an off-line auth vector no OTP can be made; the warning depends on whether a
			// personal factor exists and is only a reference.
			if (lOfLAuth == null){
				/* search personal security factor */
				PeigLocalFactorIndex lLocalFactorIndexObject;
				// Search for Personal Factor
				lLocalFactorIndexObject = e.getLocalFactorMain().getLocalFactorIndexByAuthVector(AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR, actIdRecord.getSpid());
				/* personal factor exists and is a reference - the off-line reference is missing */
				if ((lLocalFactorIndexObject.getLocalFactorIndex() != Integer.MIN_VALUE)&&
						(e.getLocalFactorMain().isLfReference(lLocalFactorIndexObject))
						){
					e.getPeigCore().getIO().displayEmergencyWarning(PeigCoreMessageCode.MISSING_OFF_LINE_REFERENCE);
				}else{
					e.getPeigCore().getIO().displayEmergencyWarning(PeigCoreMessageCode.MISSING_PERSONAL_FACTOR);
				}
				return null;
			}
			byte[] localDecryptMessage;
			try{
				// Any failure in decryption falls back to a spare message of keyLength/8 bytes,
				// for example 256 bits giving 32 bytes, so an OTP is still produced instead of an
				// error.
				localDecryptMessage = PeigCoreMath.getLocalDecryptMessage(lOfLAuth,cLocalPersonalFactor,
						cExOffLineProfile.getOffLineReferenceHmacAlgorithmName(),
						cExOffLineProfile.getOffLineLocalEncryptionAlgorithm(),
						cExOffLineProfile.getOffLineLocalEncryptionKeyLength(),
						cExOffLineProfile.getOffLineReferenceCodingName(),
						PeigCoreEngine.OFFLINE_INIT);
			}catch (Exception exc){
				/* in case of an exception a spare message is used */
				localDecryptMessage = PeigCoreMath.getSpareLocalDecryptMessage(cExOffLineProfile.getOffLineLocalEncryptionKeyLength()/8);
			}
			PeigCoreOffLineLoginData lCoreOTP;
			// Without a binding key the counter is the time left to identity validity divided by
			// the time step; for example, 600000 ms left with a step of 30000 gives 20, and the
			// counter falls by one each step.
			if (cBindingKey == null){
				/* standard OTP */
				lCoreOTP = 
						PeigCoreMath.generateOTP(localDecryptMessage,
						(actIdRecord.getSecurityProfile().getValidityTime() - 
								PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis())/cExOffLineProfile.getOffLineOTPtimeStepLength(),
						cExOffLineProfile.getOffLineOTPdigitsNumber(),
						cExOffLineProfile.isOffLineOTPaddChecksum(),
						cExOffLineProfile.getOffLineOTPtruncationOffset(),
						cExOffLineProfile.getOffLineOTPcharNumber());
			}else{
				/* binding key OTP */
				lCoreOTP = PeigCoreMath.generateOTP(localDecryptMessage,
						cBindingKey,
							cExOffLineProfile.getOffLineOTPdigitsNumber(),
							cExOffLineProfile.isOffLineOTPaddChecksum(),
							cExOffLineProfile.getOffLineOTPtruncationOffset(),
							cExOffLineProfile.getOffLineOTPcharNumber()
						);
			}
			/* save output */
			lOfLOTPObject.setPassNumber(lCoreOTP.getPassNumber());
			lOfLOTPObject.setPassword(lCoreOTP.getPassword());
			// The login word is the off-line login name directly followed by the password.
			lOfLOTPObject.setLoginWord(actIdRecord.getOffLineLoginName()+lCoreOTP.getPassword());
			/* HW factor OTP generation */
			if (cExOffLineProfile.getOffLineHardwareCheckOTPcharNumber()>0
					||cExOffLineProfile.getOffLineHardwareCheckOTPdigitsNumber()>0){
				for (int i = 0; i < actIdRecord.getHwCheckBuffer().size(); i++) {
					
					// The hardware identification at index i is paired with the hardware check
					// buffer entry at the same index.
					final byte[] localHwIdentification = e.getPeigCore().getIO().getHwIdentification(i);
					/* generate OTP code */
					byte[] localDecryptMessageHwCheck;
					try{
						localDecryptMessageHwCheck = PeigCoreMath.getLocalDecryptMessage(
								actIdRecord.getHwCheckBuffer().get(i).getAuthValue(),localHwIdentification,
								cExOffLineProfile.getOffLineReferenceHmacAlgorithmName(),
								cExOffLineProfile.getOffLineLocalEncryptionAlgorithm(),
								cExOffLineProfile.getOffLineLocalEncryptionKeyLength(),
								cExOffLineProfile.getOffLineReferenceCodingName(),
								PeigCoreEngine.HWCHECK_INIT
								);
					} catch (Exception exc) {
						/* in case of an exception a spare message is used */
						localDecryptMessageHwCheck = PeigCoreMath.getSpareLocalDecryptMessage(cExOffLineProfile.getOffLineLocalEncryptionKeyLength()/8);
					}
					PeigCoreOffLineLoginData lCoreOffLineTOTP;
					// The counter or binding-key choice matches the one made for the base OTP.
					if (cBindingKey == null){
						lCoreOffLineTOTP = 
								PeigCoreMath.generateOTP(localDecryptMessageHwCheck,
									(actIdRecord.getSecurityProfile().getValidityTime() - 
									PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis())/cExOffLineProfile.getOffLineOTPtimeStepLength(),
									cExOffLineProfile.getOffLineHardwareCheckOTPdigitsNumber(),
									cExOffLineProfile.isOffLineHardwareCheckOTPaddChecksum(),
									cExOffLineProfile.getOffLineHardwareCheckOTPtruncationOffset(),
									cExOffLineProfile.getOffLineHardwareCheckOTPcharNumber());
					}else{
						lCoreOffLineTOTP = PeigCoreMath.generateOTP(localDecryptMessageHwCheck,
								cBindingKey,
								cExOffLineProfile.getOffLineHardwareCheckOTPdigitsNumber(),
								cExOffLineProfile.isOffLineHardwareCheckOTPaddChecksum(),
								cExOffLineProfile.getOffLineHardwareCheckOTPtruncationOffset(),
								cExOffLineProfile.getOffLineHardwareCheckOTPcharNumber()
								);	
					}
					// Output is rebuilt from the base OTP on each pass, so after the loop it holds
					// the base OTP joined with the code of the last hardware entry.
					lOfLOTPObject.setPassNumber(lCoreOTP.getPassNumber()+lCoreOffLineTOTP.getPassNumber());
					lOfLOTPObject.setPassword(lCoreOTP.getPassword()+lCoreOffLineTOTP.getPassword());
					lOfLOTPObject.setLoginWord(actIdRecord.getOffLineLoginName()+
							lCoreOTP.getPassword()+lCoreOffLineTOTP.getPassword());
				} //end of for
			}//end of if use HW check OTP
		}else{
			lOfLOTPObject = null;
		}
		return lOfLOTPObject;
	}

	
	
	/*
	 * Get GUI output of PEI G Core LegacyOTPOnly
	 * @param	actIdRecord		identity object
	 * @param 	e				PEI G core engine object
	 * @param 	input			PEI G core result object
	 * @throws 	Exception		thrown in case of an exception
	 */
	PeigCoreOffLineLoginData legacyOtpLoginGuiOutput(final PeigCoreIdRecord actIdRecord, final PeigCoreEngine e, final PeigCoreResult input) throws Exception{
		PeigCoreOffLineLoginData lOfLOTPObject = new PeigCoreOffLineLoginData();
		e.getActIdRecord();
		if (actIdRecord != null){
			final int cExOffLine = 
					PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
							PeigObjectMethod.POM_VERIFY_LF,
							actIdRecord);
			final PeigCoreExtObjectProfile cExOffLineProfile = e.getActIdRecord().getExtObjectProfile(cExOffLine);
			lOfLOTPObject.setSpid(actIdRecord.getSpid());
			lOfLOTPObject.setUserName(actIdRecord.getOffLineLoginName());
			lOfLOTPObject.setUserNumber(actIdRecord.getOffLineLoginNumber());
			/* derive OTP from the authentication key */
			final PeigCoreOffLineLoginData lCoreOTP = PeigCoreMath.convertToOTP(input.getAuthKey(), cExOffLineProfile);
			/* save output */
			lOfLOTPObject.setPassNumber(lCoreOTP.getPassNumber());
			lOfLOTPObject.setPassword(lCoreOTP.getPassword());
			lOfLOTPObject.setLoginWord(e.getActIdRecord().getOffLineLoginName()+lOfLOTPObject.getPassword());
		}else{
			lOfLOTPObject = null;
		}
		return lOfLOTPObject;
	}
	
	/**
	 * one aim remove object update. Check if remove was already processed
	 * @param e							PEI G engine object
	 * @param peigScriptIdRecord		identity record of the removed AIM
	 * @param removeTime				updated modification time stamp of deleted object
	 * @param removeAimId				removed object
	 * @param isReplicaDeleteObtained	true if a replica remove is requested
	 * @throws Exception 				thrown in case of some exception
	 */
	public void doOneAimRemove(
			final PeigCoreEngine e,
			final PeigCoreIdRecord peigScriptIdRecord,
			final long removeTime,
			final char[] removeAimId,
			final boolean isReplicaDeleteObtained
			) throws Exception{
		// A remove is processed once per AIM id, identity index, time stamp and SPID; a repeat
		// with all four equal does nothing, and a different time stamp or SPID creates a new
		// event.
		PeigCoreEventRecord eventR = e.getPeigCore().getMemory().findEvent
				(removeAimId,
						e.getIndex(),
						PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_AIM_DELETE);
		// check if event exist already!
		if (eventR != null 
				&& eventR.getTimeStamp()==removeTime
				&& Arrays.areEqual(peigScriptIdRecord.getSpid(),eventR.getSpid())){
			// event for this SPID and time stamp was already processed
		}else{ // if here - event does not exists...we have to create new
			eventR = 
					new PeigCoreEventRecord(
							removeAimId,
							removeTime, 
							PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_AIM_DELETE,e.getIndex());
			eventR.setSpid(peigScriptIdRecord.getSpid()  );
			// The event is stored before the remote call, so if secondaryAimCommunication throws,
			// a later call with the same time stamp and SPID is skipped and the remove is not sent
			// again.
			e.getPeigCore().getMemory().addEvent(eventR);
			final PeigCoreActionRecord actionDel = 
					new PeigCoreActionRecord();
			actionDel.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			// The replica flag selects the remove action and is also set on the temporary engine
			// below.
			if (isReplicaDeleteObtained) {
				actionDel.setAction(PeigObjectMethod.POM_EXECUTE_AIM_REPLICA_REMOVE);					
			}else {
				actionDel.setAction(PeigObjectMethod.POM_EXECUTE_AIM_REMOVE);	
			}

			actionDel.addActionParameter(
					PeigObjectParameter.POMP_SYNC_REMOVED_AIM_ID, 
					peigScriptIdRecord.getSpid(),
					(peigScriptIdRecord.getAimUrl()).toCharArray());
			/*start engine and communicate with remote aim*/
			PeigCore pCoreTemp = new PeigCore(e.getIndex(),e.getPeigCore().getPeigCoreEnv(),e.getPeigCore().getR5Sender());
			if (isReplicaDeleteObtained) {
				pCoreTemp.getEngine().setReplicaDelete(isReplicaDeleteObtained);
			}
			// The temporary core is linked to the calling core and takes over its asked state.
			pCoreTemp.getEngine().setPrimaryPeigCore(e.getPeigCore());
			if (e.isAsked()) {
				pCoreTemp.getEngine().setAsked();
			}
			final List<PeigCoreActionRecord> lActionList = new ArrayList<PeigCoreActionRecord>();
			lActionList.add(actionDel);
			// The revocation mark is set on the calling engine before the remote communication
			// starts.
			e.setMyRevocation(true );
			pCoreTemp.secondaryAimCommunication(null, 
					peigScriptIdRecord.getAimUrl(),
					peigScriptIdRecord.getSpid(), lActionList, 0, false, true, false);
			// Local factors of the removed SPID are dropped only after the remote communication
			// returns without an exception.
			e.getLocalFactorMain().getUtils().removeTheAimLfs(peigScriptIdRecord.getSpid());
		}//end of if event does not exist
	}
	
	
	
}
