package com.dralenia.peig_core;

import com.dralenia.exception.NetworkOperationException;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReplicaSynchronization;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

public class PeigCoreExObject0 {
    
    protected boolean isLfSyncComfirmed = false;
    private boolean isLfTimeLockActive = false;
    protected boolean isAutoVerifyLocalFactorInit = false;
   
    
    void setOffLineSupport(final PeigCoreIdRecord idRecord, final PeigCoreEngine engine) throws Exception {
                     
        int profileIndex =0;
        // Peers below version 6 return before any management object is created, so their id record
        // stays untouched.
        if (engine.getPeigCore().getOutVersion() < 6) return;   // communication with version less than 6                    
        profileIndex = PeigCoreMath.findExtObject( null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);
        // findExtObject signals "not found" with Integer.MAX_VALUE. A fresh management object is
        // then added and the lookup is repeated to get its index.
        if (profileIndex == Integer.MAX_VALUE) {
             PeigCoreExtObjectRecord objectRecord = new PeigCoreExtObjectRecord();
             PeigCoreExtObjectProfile objectProfile = new PeigCoreExtObjectProfile();                      
             objectProfile.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);  
             idRecord.addExObjectRecord(objectRecord, objectProfile);  
             profileIndex = PeigCoreMath.findExtObject( null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);    
        }
        
       
        // Security -----
              
        
        // PO_PROF_OTP_DIGIT_NUMBER
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_DIGIT_NUMBER)) {             
                idRecord.getExtObjectProfile(profileIndex).setOffLineOTPdigitsNumber(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_OTP_DIGIT_NUMBER));

        } 
        
        // PO_PROF_OTP_TRUNCATION_OFFSET        
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_TRUNCATION_OFFSET)) {             
                idRecord.getExtObjectProfile(profileIndex).setOffLineOTPtruncationOffset(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_OTP_TRUNCATION_OFFSET));

        } 
        
        // PO_PROF_OTP_TIME_STEP_LENGTH         
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_TIME_STEP_LENGTH)) {    
                idRecord.getExtObjectProfile(profileIndex).setOffLineOTPtimeStepLength(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_OTP_TIME_STEP_LENGTH));

        } 
        
        // PO_PROF_OTP_ADD_CHECKSUM        
       
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_ADD_CHECKSUM)) {     
                idRecord.getExtObjectProfile(profileIndex).setOffLineOTPaddChecksum(engine.getActionInputRecord().getBooleanActionParameter(PeigObjectParameter.PO_PROF_OTP_ADD_CHECKSUM));

        } 
        
        // PO_PROF_OTP_CHALLENGE_ENABLED
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_CHALLENGE_ENABLED)) {     
                idRecord.getExtObjectProfile(profileIndex).setOffLineChallengeOtpEnabled(engine.getActionInputRecord().getBooleanActionParameter(PeigObjectParameter.PO_PROF_OTP_CHALLENGE_ENABLED));

        } 
        
         // PO_PROF_OTP_GUI_ENABLED
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_GUI_ENABLED)) {    
                idRecord.getExtObjectProfile(profileIndex).setOffLineGuiOtpEnabled(engine.getActionInputRecord().getBooleanActionParameter(PeigObjectParameter.PO_PROF_OTP_GUI_ENABLED));

        }                    

        // PO_PROF_OTP_REFERENCE_HMAC_ALGORITHM_NAME        
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_REFERENCE_HMAC_ALGORITHM_NAME)) {
                idRecord.getExtObjectProfile(profileIndex).setOffLineReferenceHmacAlgorithmName(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_OTP_REFERENCE_HMAC_ALGORITHM_NAME));
        }
        

        // PO_PROF_OTP_REFERENCE_CODING_NAME
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_REFERENCE_CODING_NAME)) {
                idRecord.getExtObjectProfile(profileIndex).setOffLineReferenceCodingName(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_OTP_REFERENCE_CODING_NAME));
        }

        // PO_PROF_OFFLINE_ENCRYPTION_ALGORITHM_NAME        
        if ( engine.getActionInputRecord().isActionParameter( PeigObjectParameter.PO_PROF_OFFLINE_ENCRYPTION_ALGORITHM_NAME)) {    
                idRecord.getExtObjectProfile(profileIndex).setOffLineLocalEncryptionAlgorithm( engine.getActionInputRecord().getStringActionParameter( PeigObjectParameter.PO_PROF_OFFLINE_ENCRYPTION_ALGORITHM_NAME ));                
        }

        // PO_PROF_OFFLINE_ENCRYPTION_ALGORITHM_KEY_LENGTH 
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OFFLINE_ENCRYPTION_ALGORITHM_KEY_LENGTH)) {    
                idRecord.getExtObjectProfile(profileIndex).setOffLineLocalEncryptionKeyLength(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_OFFLINE_ENCRYPTION_ALGORITHM_KEY_LENGTH ));                                
        }        
        
        // PO_PAR_OFFLINE_LOGIN_NAME         
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PAR_OFFLINE_LOGIN_NAME)) {
            idRecord.setOffLineLoginName(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PAR_OFFLINE_LOGIN_NAME));                        
        }                                 

        // PO_PAR_OFFLINE_LOGIN_NUMBER
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PAR_OFFLINE_LOGIN_NUMBER)) {
            idRecord.setOffLineLoginNumber(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PAR_OFFLINE_LOGIN_NUMBER));                        
        }  
        
        // PO_PROF_OTP_CHAR_NUMBER
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_CHAR_NUMBER)) {
            idRecord.getExtObjectProfile(profileIndex).setOffLineOTPcharNumber(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_OTP_CHAR_NUMBER ));
        }
        

        // PO_PROF_HC_OTP_DIGIT_NUMBER
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_HC_OTP_DIGIT_NUMBER)) {             
            idRecord.getExtObjectProfile(profileIndex).setOffLineHardwareCheckOTPdigitsNumber(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_HC_OTP_DIGIT_NUMBER ));

        } 
        
        // PO_PROF_HC_OTP_TRUNCATION_OFFSET        
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_HC_OTP_TRUNCATION_OFFSET)) {             
            idRecord.getExtObjectProfile(profileIndex).setOffLineHardwareCheckOTPtruncationOffset(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_HC_OTP_TRUNCATION_OFFSET ));

        } 
        
        // PO_PROF_HC_OTP_ADD_CHECKSUM        
       
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_HC_OTP_ADD_CHECKSUM)) {     
            idRecord.getExtObjectProfile(profileIndex).setOffLineHardwareCheckOTPaddChecksum(engine.getActionInputRecord().getBooleanActionParameter(PeigObjectParameter.PO_PROF_HC_OTP_ADD_CHECKSUM ));

        } 
        
        // PO_PROF_HC_OTP_CHAR_NUMBER
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_HC_OTP_CHAR_NUMBER)) {
            idRecord.getExtObjectProfile(profileIndex).setOffLineHardwareCheckOTPcharNumber(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_HC_OTP_CHAR_NUMBER ));
        }                                           
                  

        // PO_PROF_OFFLINE_TRANSACTION_TEMPLATE         
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OFFLINE_TRANSACTION_TEMPLATE)) {
                idRecord.getExtObjectProfile(profileIndex).setOffLineTransactionTemplate(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_OFFLINE_TRANSACTION_TEMPLATE ));                 
        }                         
    }



   /**
    * True if any input action record carries POMP_SYNC_REMOVED_AIM_ID. An empty list gives false.
    */
   public boolean isAimRemove(final PeigCoreEngine engine) throws Exception { 
       final List<PeigCoreActionRecord> inputActionRecords = engine.getAllActionInputRecords();
       for (final PeigCoreActionRecord inputActionRecord: inputActionRecords) {
           if (inputActionRecord.isActionParameter(PeigObjectParameter.POMP_SYNC_REMOVED_AIM_ID)) {
               return true;
           }
       }
       return false;
   }
   
      
   /**
    * Whitelist of methods: any method not listed here, including newer enum values, reports as
    * unsupported.
    */
   static boolean isMethodSupported(final PeigObjectMethod method) {
       switch(method) {
            case POM_DELETE_IDENTITY_LINK :
            case POM_IDENTITY_LINK : 
            case POM_IDENTITY_LINK_WITH_INIT : 
            case POM_ONE_TIME_LINK :
            case POM_ONE_TIME_LINK_WITH_INIT : 
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_DAILY :
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_WEEKLY :
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_BIWEEKLY :
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_MONTHLY :
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_TEST : 
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_NONE :                
            case POM_INIT :
            case POM_CHANGE :
            case POM_READ :
            case POM_DELETE :
            case POM_LIST : 
            case POM_CREATE_MEETING_ROOM_BY_STORY : 
            case POM_ENTER_MEETING_ROOM_BY_STORY :                
            case POM_VERIFY_LF :
            case POM_ENABLE_LOCAL_INPUT :
            case POM_DISABLE_LOCAL_INPUT : 
            case POM_LOCAL_DUAL_USE :    
            case POM_PEIG_LOCAL_LINK :
            case POM_VERIFY_MESSAGE :
            case POM_REPLICA_IDENTITY_LINK :
            case POM_RECOVER_PERSONAL_FACTOR :   
            case POM_SMS_PROOFING :
                return(true);
            default : 
                return(false);
       } 
       
   }
    
    
   public boolean isLfSyncComfirmed(){
       return(isLfSyncComfirmed);
   }
   
   /**
    * The flag stays set until resetLfSyncIsComfirmed is called.
    */
   public void setLfSyncIsComfirmed(){
       this.isLfSyncComfirmed = true;
   }
    
    
   public void resetLfSyncIsComfirmed(){
       this.isLfSyncComfirmed = false;       
   }
    
   private boolean isLfTimeLockActive(){
       return(isLfTimeLockActive);
   }
   
   public void setAutoVerifyLocalFactorInit(final boolean autoVeriifyLocalFactorInit){
       this.isAutoVerifyLocalFactorInit = autoVeriifyLocalFactorInit;
   }
   
   public boolean isAutoVerifyLocalFactorInit(){
       return this.isAutoVerifyLocalFactorInit;
   }
   
   
   void setHomeAim(final PeigCoreIdRecord idRecord, final PeigCoreEngine engine) throws Exception {
       // Version 10 or later on either the primary or the secondary side uses the engine-aware
       // setter. The older path below decides by SPID comparison.
       if ((engine.getPeigCore().getOutVersion() >= 10) || (engine.getPeigCore().getSecondaryOutVersion()>=10) ) {
           engine.getLocalFactorMain().setMyHomeAim(idRecord, engine);           
       } else {
           if (engine.getActionInputRecord() == null) return;
           // PEIG Map
           boolean createNewHome = false;               
           if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_HOME_AIM_SPID)) {
                final char[] homeAimSpid = engine.getActionInputRecord().getCharActionParameter( PeigObjectParameter.POMP_SYNC_PEIG_MAP_HOME_AIM_SPID);
                // A new home is set only when the requested home aim SPID equals this record's
                // SPID.
                if (Arrays.areEqual(homeAimSpid, idRecord.getSpid())){
                    createNewHome = true;
                }                                        
           } 
           if (!createNewHome){
               return;
           }
           // look for other home aim
           final boolean isHomeAim = engine.getLocalFactorMain().isHomeAim();
           // do not overwrite other Home aim
           if (isHomeAim) {
               return;
           }
           // home aim
           engine.getLocalFactorMain().setMyHomeAim(idRecord.getSpid(), idRecord.getAimUrl());           
       }        
   }
   
      
   // set reaplica Home aim
   void setReplicaHomeAim(final PeigCoreIdRecord idRecord, final PeigCoreEngine engine ) throws Exception {
       // On version 10 or later, the replica home aim is set only when the engine status is
       // PEIG_RC_OK. The older path depends only on whether a home aim replica exists.
       if ((engine.getPeigCore().getOutVersion() >= 10) || (engine.getPeigCore().getSecondaryOutVersion()>=10) ) {
           if (engine.getStatusPeig() == PeigReturnCode.PEIG_RC_OK) {
               engine.getLocalFactorMain().setReplicaHomeAim(idRecord, engine);
           }
       } else {        
           if (engine.getLocalFactorMain().isHomeAimReplica()) {
               engine.getLocalFactorMain().setMyHomeAim(idRecord.getSpid(), idRecord.getAimUrl());
           }       
       }
   }
   
  


    // rhba: also refresh the redundant home aim
    List<PeigCoreActionRecord> getHomePeigMap(final char[] spidHomeAim, final String aimUrlHomeAim,  final PeigCoreIdRecord idRecord, final PeigCoreEngine engine, boolean rhba) throws Exception {
        // look for other home aim
        final List<PeigCoreActionRecord> exOutputRecords = new ArrayList<>();
        final boolean isHomeAim = engine.getLocalFactorMain().isHomeAim();
        if (!isHomeAim) {
            return(null);
        }
        // if is home aim
        final boolean isMyHomeAim = engine.getLocalFactorMain().isMyHomeAim(spidHomeAim);
        
        if (isMyHomeAim) {
            return (null);
        }
        final PeigCore peigPrimary = new PeigCore(engine.getIndex(), engine.getPeigCore().getPeigCoreEnv(), engine.getPeigCore().getR5Sender());
        // create peig map record
        final PeigCoreActionRecord actionOutputRecord = new PeigCoreActionRecord();
        actionOutputRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
        actionOutputRecord.setAction(PeigObjectMethod.POM_SYNCHRONIZE_GET_PEIG_MAP);
        actionOutputRecord.addActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID, spidHomeAim, aimUrlHomeAim.toCharArray());                
        // PSA
        byte[] psaSuccessorK = null;
        byte[] psaValueK = null;
        String psaHashAlgorithm = null;
        if ((engine.getActionInputRecord() !=null) && (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PSA_SECRET_ID))) {
            actionOutputRecord.addActionParameter(PeigObjectParameter.POMP_PSA_SECRET_ID, engine.getActionInputRecord().getCharActionParameter(PeigObjectParameter.POMP_PSA_SECRET_ID));
            psaValueK = engine.getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_PSA_VALUE_K); 
            psaHashAlgorithm = engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_PSA_HASH_ALGORITHM);                        

            // A PSA secret without a hash algorithm is rejected, because the successor K below and
            // the PK check later both need the algorithm.
            if (psaHashAlgorithm == null) {
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            // The successor K goes to the replica, and the current K stays on the secondary engine
            // for the later integrity check.
            psaSuccessorK = PeigCoreMath.getValueK(psaValueK, psaHashAlgorithm);
            actionOutputRecord.addActionParameter(PeigObjectParameter.POMP_PSA_SUCCESSOR_K, psaSuccessorK);
            peigPrimary.getEngine().setValueK(psaValueK);
        }
        final List<PeigCoreActionRecord> actionOutputRecordsPeigMap = new ArrayList<>();
        actionOutputRecordsPeigMap.add(actionOutputRecord);      
        // copy successor ids to the alternative PEIG Core engine
        for (char[] sxSpid : engine.getSxSpid()) {
            peigPrimary.getEngine().addSxSpid(sxSpid);
        }

        // loop over replica managed        
        final List<char[]> replicaIdsList = engine.getLocalFactorMain().getUtils().getReplicaSyncSpList( engine, PeigReplicaSynchronization.HOME_PEIG_MAP);    
        // Nothing has been sent yet at this point, so with no replicas the prepared map request is
        // simply dropped.
        if (replicaIdsList.isEmpty()) return(null);
        char[] successSpidReplicaIds = null;
        boolean accesVio = false;
       
        // The loop does not stop after a successful replica: every reachable replica appends its
        // own record, and the home aim, value PK and secondary core left on the engine belong to
        // the last one processed. All replicas share the single peigPrimary engine, so its status
        // and input records are overwritten on each pass.
        for (char[] replicaIds: replicaIdsList) {
            boolean finish;
            //secondary communication                    
            try {
                final PeigCoreIdRecord replicaIdRecord = engine.getLocalFactorMain().findRecord(replicaIds);
                if (replicaIdRecord == null) {
                    finish = true;
                } else {
                    final String aimUrlReplicaAim = replicaIdRecord.getAimUrl();
                    //communication
                    final PeigCoreEngine peigSecondaryEngine = peigPrimary.getEngine();    
                    final char[] replicaSpid = replicaIds;
                    
                    peigPrimary.secondaryAimCommunication(peigSecondaryEngine, aimUrlReplicaAim, replicaSpid, actionOutputRecordsPeigMap, 1  , true, false, false);        
                    successSpidReplicaIds = Arrays.clone(replicaSpid);
                    // The home aim SPID and URL are stored as soon as the call returns, before its
                    // status is checked, so they change even when this replica then answers with
                    // PEIG_RC_ERR.
                    engine.setHomeAimSpid(replicaSpid);
                    engine.setHomeAimUrl(aimUrlReplicaAim);
                    // service provider SID
                    engine.addSxSpid(peigPrimary.getEngine().getSecSpid());
                    // Only PEIG_RC_ERR, a missing local record or a NetworkOperationException sets
                    // finish and moves on to the next replica; any other status is handled below.
                    finish = peigPrimary.getEngine().getStatusPeig() == PeigReturnCode.PEIG_RC_ERR;
                }
            } catch(NetworkOperationException networkOperationException) {
                    finish = true;
            }
            if (!finish) {
                if (peigPrimary.getEngine().getStatusPeig() == PeigReturnCode.AIM_RC_UU) {
                    accesVio = true;
                } else {
                    accesVio = false;
                }
                // PEIG_RC_UI and AIM_RC_LI are passed up to the calling engine and end the search
                // with null, so later replicas are not tried.
                if (peigPrimary.getEngine().getStatusPeig() == PeigReturnCode.PEIG_RC_UI ) {
                    engine.setStatusPeig(peigPrimary.getEngine().getStatusPeig());
                    return(null);
                }
                if (peigPrimary.getEngine().getStatusPeig() == PeigReturnCode.AIM_RC_LI ) {
                    engine.setStatusPeig(peigPrimary.getEngine().getStatusPeig());
                    return(null);
                }
                if (!accesVio) {                            
                    final PeigCoreActionRecord replicaAimActionOutputRecord = new PeigCoreActionRecord();
                    final List<PeigCoreActionRecord> secondaryCommResponse = peigPrimary.getEngine().getAllActionInputRecords();
                  
                    boolean isRet = false;
                    byte[] valuePk = null;
                    for (PeigCoreActionRecord response: secondaryCommResponse) {
                        // Only PEIG_ID, REPLICA_PID and SIGNATURE are carried over, and only from
                        // responses that contain a PEIG_ID. Each one is rebuilt as a new parameter
                        // with both primary and secondary values, in byte and char form.
                        if (response.isActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_PEIG_ID)){
                            List<PeigCoreActionParameter> parameters = response.getParameters();
                            for (int jx=0; jx < parameters.size(); jx++) {
                                if ((parameters.get(jx).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_PEIG_ID) || 
                                    (parameters.get(jx).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_REPLICA_PID) ||
                                    (parameters.get(jx).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_SIGNATURE) ) {
                                    PeigCoreActionParameter parExOutput = new PeigCoreActionParameter();                     
                                    parExOutput.setParameterName(parameters.get(jx).getParameterName());
                                    parExOutput.setByteParameterValue(parameters.get(jx).getByteParameterValue());
                                    parExOutput.setByteParameterSecondaryValue(parameters.get(jx).getByteParameterSecondaryValue());
                                    parExOutput.setCharParameterValue(parameters.get(jx).getCharParameterValue());
                                    parExOutput.setCharParameterSecondaryValue(parameters.get(jx).getCharParameterSecondaryValue());   
                                    replicaAimActionOutputRecord.addParameter(parExOutput);
                                    isRet = true;
                                }
                            } 
                        } 
                        // PK
                        if (response.isActionParameter(PeigObjectParameter.POMP_PSA_VALUE_PK)){ 
                            valuePk = response.getByteActionParameter(PeigObjectParameter.POMP_PSA_VALUE_PK);                    
                        }

                        // The first non-OK R status from a replica returns a list holding only
                        // that status record and drops any records collected from earlier
                        // replicas.
                        if (response.isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
                            final PeigReturnCode statusR = response.getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
                            if (statusR != PeigReturnCode.PEIG_RC_OK) {
                               replicaAimActionOutputRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);                               
                               replicaAimActionOutputRecord.addStatusParameter(PeigObjectParameter.POMP_R_STATUS,  statusR);
                               exOutputRecords.add(replicaAimActionOutputRecord);
                               return(exOutputRecords);
                            }                    
                        }
                    }                    
                    
                    // This throw sits outside the per-replica try, so a reply without any PEIG map
                    // identifiers ends the whole call instead of falling through to the next
                    // replica.
                    if (!isRet)throw new NetworkOperationException("PEIG Core - secondary communication error "); 
                    replicaAimActionOutputRecord.addActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_HOME_AIM_SPID, successSpidReplicaIds );
                    // check integrity of encrypted data                                                                                                                                 
                    if (valuePk != null) {
                            // The replica's PK must hash forward to the K sent out earlier:
                            // getValueK(PK, alg) has to equal psaValueK. A mismatch returns a
                            // single PEIG_RC_ICF status record, and the engine's value PK is left
                            // unchanged.
                            final byte[] computedPsaPk = PeigCoreMath.getValueK(valuePk, psaHashAlgorithm );
                            if (!PeigCoreMath.areEqual(psaValueK, computedPsaPk )) {
                                replicaAimActionOutputRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);                        
                                replicaAimActionOutputRecord.addStatusParameter(PeigObjectParameter.POMP_R_STATUS,  PeigReturnCode.PEIG_RC_ICF);
                                exOutputRecords.add(replicaAimActionOutputRecord);
                                return(exOutputRecords);
                            }                    
                    } 
                    // When the reply carries no POMP_PSA_VALUE_PK, valuePk is null and this clears
                    // the engine's value PK.
                    engine.setValuePK(valuePk);                                           
                    if (rhba) {
                       doRedundantHomeAimRefresh( spidHomeAim, peigPrimary);               
                    }  
                    engine.setSecondaryPeigCore(peigPrimary);                        
                    exOutputRecords.add(replicaAimActionOutputRecord);                                                     
                }
            } else {
                accesVio = false;
            }
        }                    
        // accesVio reflects only the last replica that was reached. Null is returned only when
        // that replica refused access (AIM_RC_UU) and no record was collected from any replica.
        if (accesVio && exOutputRecords.isEmpty()) {
            return(null);
        }  
        return(exOutputRecords); 
    }

  
}
