package com.dralenia.peig_core;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.iface.Xu2RType;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain;

import java.util.ArrayList;
import java.util.List;

public class PeigCoreEngine {

    private PeigCoreIdRecord actIdRecord = new PeigCoreIdRecord();
    private char[] exoName;
    private PeigReturnCode statusPeig;
    private char[] spid;
    private PeigObjectMethod oMethod = PeigObjectMethod.POM_UNKNOWN;
    private EOPTypeName oType = EOPTypeName.EOP_TYPE_UNKNOWN;
    private APTypeName methodIndex = APTypeName.AP_UNKNOWN;
    private List<PeigCoreActionRecord> actionInputRecord = new ArrayList<>();
    boolean resetMultiUse = true;

    private final PeigCoreExObject0 extObject0;
    private final PeigCoreExObject1 extObject1;
    private final PeigCoreExObject2Example extObjectExample;
    private final PeigCoreExObject3 extObject3;
    private final PeigCore peigCore;
    private int index;
    PeigLocalFactorMain localFactorMain;

    //xu2
    ADUCIDrequest xu2(ADUCIDresponse response , boolean bind) throws Exception {
        // The status starts at OK because every later early exit is decided by comparing against
        // OK or NEO.
        this.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        ADUCIDrequest clientRequest = new ADUCIDrequest();
        Xu2RType xu2r = new Xu2RType();
        cleanActionParameters();
        PeigCoreIdRecord peigIdentityRecord;
        // The spid from the response is converted once. It is used both to find the identity
        // record and to search object records in the loop.
        char[] receivedSpidChar = PeigCoreR5Convertor_ref.doPeigSpId(response.getXu2().getSpId());
        peigIdentityRecord = this.peigCore.getMemory().findRecord(receivedSpidChar, index);
        this.setActIdRecord(peigIdentityRecord);

        // A missing identity record, or one in the empty-CYID state, is answered with USP in the
        // else branch at the end of the method.
        if (!(actIdRecord == null)&& !(actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID)){
            // A record that exists but is not ON gets a status-only AIM_RC_LI answer, before any
            // binding or authentication work is done.
            if (!(actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_ON)){
                this.setStatusPeig(PeigReturnCode.AIM_RC_LI);
                xu2r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(this.statusPeig));
                clientRequest.setXu2R(xu2r);
                return clientRequest;
            }
            // The engine's own spid must match the spid stored in the found record. A mismatch is
            // rejected outright rather than answered with a status.
            if (!(PeigCoreMath.isSpidEqual(this.spid, actIdRecord.getSpid()))){
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            // Binding is prepared before the auth method checks the response, so that check sees
            // the binding state.
            if(bind)this.prepareBinding(actIdRecord);
            // Only the AP_4, AP_5 and AP_6 methods are handled. Any other method index throws.
            switch(this.methodIndex){
                case AP_4_UKP: //AP_4
                case AP_5_UKP2: //AP_5
                case AP_6_UKP3: //AP_6_UKP3
                    PeigCoreAuthMethod4 authMethod4 = this.getAuthMethod4();
                    authMethod4.xu2check(actIdRecord , response , bind);
                    //GET ALL OBJECT
                    doUpdateAllObjects(actIdRecord, null, true, true , true);
                    readAimSwVersionName();
                    // VERIFY SCHEDULED LF //
                    ADUCIDrequest xu2r_tmp = new ADUCIDrequest();
                    PeigReturnCode verification_status_peig;
                    verification_status_peig = extObject0.doSheduledLfVerification(actIdRecord, this);
                    // A failed scheduled local factor check ends the exchange only when the
                    // requested method is itself POM_VERIFY_LF. An ALF result counts as success.
                    // For any other method the result is not used.
                    if (verification_status_peig != PeigReturnCode.PEIG_RC_OK && verification_status_peig != PeigReturnCode.PEIG_RC_ALF && this.oMethod == PeigObjectMethod.POM_VERIFY_LF){
                        this.setStatusPeig(verification_status_peig);
                        switch(this.methodIndex){
                            case AP_4_UKP: //AP_4
                            case AP_5_UKP2: //AP_5
                            case AP_6_UKP3: 
                                PeigCoreAuthMethod4 authMethod4a = this.getAuthMethod4();
                                
                                // Even on a failed check, the full xu2 answer is still built by
                                // the auth method, and only its status is replaced with the
                                // failure code.
                                Xu2RType xu2r_tmp_r = authMethod4a.xu2(actIdRecord, response, this.oMethod);
                                xu2r_tmp_r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(this.statusPeig));
                                xu2r_tmp.setXu2R(xu2r_tmp_r);
                                return xu2r_tmp;
                            default:
                                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                        }
                    }
                    
                    
                    // This starts as an empty record rather than null, so the SMS proofing step
                    // after the loop always has a descriptor, even when no action records are
                    // processed.
                    PeigCoreIdRecord tmp_id_descriptor = new PeigCoreIdRecord();
                    EOPTypeName objectTypeName;
                    PeigObjectMethod peigObject_method;
                    if(getActionInputRecord()!=null){
                        objectTypeName = EOPTypeName.EOP_TYPE_UNKNOWN;
                        peigObject_method = PeigObjectMethod.POM_UNKNOWN;
                        for (int i = 0; i < this.getAllActionInputRecords().size(); i++){
                            if (this.getAllActionInputRecords().get(i).isActionParameter(PeigObjectParameter.PO_PAR_OBJECT_NAME)){
                                char[] conveney_ex_name;
                                conveney_ex_name = this.getAllActionInputRecords().get(i).getObjectName();
                                // Every record that names an object must name the same object as
                                // this engine (exoName). A mismatch throws rather than skipping
                                // the record.
                                if (!(PeigCoreMath.isExObjectNameEqual(exoName, conveney_ex_name))){
                                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                                }
                            }

                            // A record without a type resets the type to unknown, so a type never
                            // carries over from the previous record.
                            if(this.getAllActionInputRecords().get(i).isActionParameter(PeigObjectParameter.PO_PAR_OBJECT_TYPE)){
                                objectTypeName = this.getAllActionInputRecords().get(i).getObjectType();
                                // Only the first record's type is kept in oType, which is used
                                // again after the loop to pick the SMS proofing second step. If
                                // the first record has no type, oType keeps whatever value it
                                // already held.
                                if(i==0) this.oType = objectTypeName;
                            }
                            else{
                                objectTypeName = EOPTypeName.EOP_TYPE_UNKNOWN;
                            }
                            // The first record always runs the engine's own method (oMethod), not
                            // the action stored in that record. Later records run their own
                            // action.
                            if(i == 0){
                                peigObject_method = this.oMethod;
                            }
                            else{
                                peigObject_method = this.getAllActionInputRecords().get(i).getAction();
                            }
                            char[] object_owner_name;
                            // An owner name in the record selects the identity record by owner.
                            // Without one, the record is searched by object name, type, method and
                            // the received spid.
                            if(this.getAllActionInputRecords().get(i).isActionParameter(PeigObjectParameter.PO_PAR_OBJECT_OWNER_NAME)){
                                object_owner_name = this.getAllActionInputRecords().get(i).getObjectOwnerName();
                                tmp_id_descriptor = this.peigCore.getMemory().findRecord(object_owner_name, index);
                            }
                            else{
                                tmp_id_descriptor = findExtObjectRecord(exoName, objectTypeName, peigObject_method, receivedSpidChar);
                            }
                            // The index must be computed before the type is inferred below,
                            // because inference reads it. An index of Integer.MAX_VALUE is taken
                            // to mean the PEIG management object rather than a slot in the profile
                            // list.
                            setExObjectIndex(PeigCoreMath.findExtObject(exoName, objectTypeName, peigObject_method, tmp_id_descriptor));
                            
                            // The type is inferred only when the record gave none and an identity
                            // record was found. If the record gave a type, it stands even when it
                            // differs from the stored profile.
                            if(objectTypeName == EOPTypeName.EOP_TYPE_UNKNOWN && tmp_id_descriptor != null){
                                if(this.getExObjectIndex() == Integer.MAX_VALUE) objectTypeName = EOPTypeName.EOP_TYPE_0_PEIG_MGMT;
                                else objectTypeName = PeigCoreMath.getExtObjectType(tmp_id_descriptor.getExtObjectProfile(getExObjectIndex()));
                            }
                            // This is reset for every record, so the "new object" flag from one
                            // record does not leak into the next.
                            setNewExtObject(false);
                           boolean goto_skip_object_finding_block = false; 
                            // There is no identity record for this object, so the decision depends
                            // on the type. Synchronisation-style types and methods skip the lookup
                            // entirely. POM_INIT on a typed object falls back to the active
                            // identity record. Anything else is marked not existing (NEO).
                            if(tmp_id_descriptor == null){
                                switch(objectTypeName){
                                        
                                    case IDO_TYPE_LOCAL_FACTOR_SYNCHRO:
                                    case IDO_TYPE_LOCAL_FACTOR_LINK:
                                    case IDO_TYPE_XOBJECT_PARAMS:
                                        goto_skip_object_finding_block = true; 
                                        break;
                                    case EOP_TYPE_UNKNOWN:
                                        switch(peigObject_method){
                                            case POM_SYNCHRONIZE_CHANGED_LF: //synchronization methods
                                            case POM_SYNCHRONIZE_NEW_LF:
                                            case EOM_SYNCHRONIZE_MERGED_LF:
                                            case EOM_SYNCHRONIZE_DELETED_LF:
                                            case EOM_SYNCHRONIZE_DELETED_LF_SP_ITEM:
                                            case POM_CONFIRM_LF_SYNCHRONIZATION:
                                            case POM_SYNCHRONIZE_CHANGED_LF_REFERENCE:
                                            case POM_SYNCHRONIZE_REPLICA_SECRET_REFRESH:
                                            case POM_SYNCHRONIZE_GET_PEIG_MAP:
                                            case POM_SYNCHRONIZE_UPDATE_PEIG_MAP:
                                            case POM_SYNCHRONIZE_AIM_LIST:
                                            case POM_SYNCHRONIZE_REVOKED_PEIG:
                                            case POM_SYNCHRONIZE_ACTIVATED_PEIG:
                                            case POM_SYNCHRONIZE_DEACTIVATED_PEIG:
                                            case POM_SYNCHRONIZE_MY_REVOCATION:
                                            case POM_SYNCHRONIZE_REVOKED_LINKED_PEIG:
                                            case POM_SYNCHRONIZE_ACTIVATED_LINKED_PEIG:
                                            case POM_SYNCHRONIZE_DEACTIVATED_LINKED_PEIG:
                                            case POM_SYNCHRONIZE_IDENTITY_LINKED_USER_DATA:
                                            case POM_SYNCHRONIZE_ONE_TIME_LINKED_USER_DATA:
                                            case POM_SYNCHRONIZE_REMOTE_AIM_LIST:
                                            case POM_SYNCHRONIZE_REMOVED_AIM:
                                            case POM_SYNCHRONIZE_PERSONAL_FACTOR_REVOCATION:

                                            
                                            case EOM_SYNCHRONIZE_XOBJECT: //eXternal objects synchronization methods
                                            case EOM_SYNCHRONIZE_SHADOW_XOBJECT:

                                            case POM_SYNCHRONIZE_PING:
                                            case POM_SYNCHRONIZE_BROWSER_CONTROL:
                                                goto_skip_object_finding_block = true; 
                                                break;
                                            default:
                                                // A missing object is reported as NEO only for
                                                // secondary records. For the first record the status
                                                // stays unchanged, and with a null descriptor
                                                // nothing is dispatched for it.
                                                if (i>0) {
                                                    this.setStatusPeig(PeigReturnCode.PEIG_RC_NEO);    
                                                }
                                                break;
                                        }//switch
                                        break;
                                        
                                    case EOP_TYPE_0_PEIG_MGMT:
                                    case EOP_TYPE_1_CRYPTO:
                                    case EOP_TYPE_2_TEMPLATE:
                                    case EOP_TYPE_3_BROWSER_CONTROL:
                                        switch(peigObject_method){
                                            case POM_INIT:
                                                tmp_id_descriptor = this.actIdRecord;
                                                break;
                                            // This list is not the same as the one for unknown
                                            // types above. It adds POM_SYNCHRONIZE_REVOKED_LF and
                                            // POM_SYNCHRONIZE_NEW_REDUNDANT_HOME_AIM and lacks
                                            // EOM_SYNCHRONIZE_DELETED_LF. That last method
                                            // therefore gets NEO here when the object is typed.
                                            case POM_SYNCHRONIZE_CHANGED_LF: //synchronization methods
                                            case POM_SYNCHRONIZE_NEW_LF:
                                            case EOM_SYNCHRONIZE_MERGED_LF:
                                            case EOM_SYNCHRONIZE_DELETED_LF_SP_ITEM:
                                            case POM_CONFIRM_LF_SYNCHRONIZATION:
                                            case POM_SYNCHRONIZE_CHANGED_LF_REFERENCE: 
                                            case POM_SYNCHRONIZE_REPLICA_SECRET_REFRESH:
                                            case POM_SYNCHRONIZE_GET_PEIG_MAP: 
                                            case POM_SYNCHRONIZE_UPDATE_PEIG_MAP:
                                            case POM_SYNCHRONIZE_AIM_LIST:
                                            case POM_SYNCHRONIZE_REVOKED_PEIG:
                                            case POM_SYNCHRONIZE_ACTIVATED_PEIG:
                                            case POM_SYNCHRONIZE_DEACTIVATED_PEIG:
                                            case POM_SYNCHRONIZE_MY_REVOCATION:
                                            case POM_SYNCHRONIZE_REVOKED_LINKED_PEIG:
                                            case POM_SYNCHRONIZE_ACTIVATED_LINKED_PEIG:
                                            case POM_SYNCHRONIZE_DEACTIVATED_LINKED_PEIG:
                                            case POM_SYNCHRONIZE_IDENTITY_LINKED_USER_DATA:
                                            case POM_SYNCHRONIZE_ONE_TIME_LINKED_USER_DATA:
                                            case POM_SYNCHRONIZE_REMOTE_AIM_LIST:
                                            case POM_SYNCHRONIZE_REMOVED_AIM:
                                            case POM_SYNCHRONIZE_PERSONAL_FACTOR_REVOCATION:
                                            
                                            case EOM_SYNCHRONIZE_XOBJECT: //eXternal objects synchronization methods
                                            case EOM_SYNCHRONIZE_SHADOW_XOBJECT:

                                            case POM_SYNCHRONIZE_PING:
                                            case POM_SYNCHRONIZE_BROWSER_CONTROL:
                                                
                                            case POM_SYNCHRONIZE_REVOKED_LF:
                                            
                                            case POM_SYNCHRONIZE_NEW_REDUNDANT_HOME_AIM:
                                            
                                                goto_skip_object_finding_block = true; 
                                                break;
                                            
                                            default:
                                                this.setStatusPeig(PeigReturnCode.PEIG_RC_NEO);
                                                break;
                                        }//switch
                                        break;
                                        
                                    default: 
                                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                                }//switch
                                
                            }//not found
                            // The status is engine-wide, not per record. Once a record sets NEO,
                            // it and every later record are passed over, because nothing is
                            // dispatched that could change it. A NER, by contrast, does not stop
                            // the later records.
                            if(this.statusPeig!=PeigReturnCode.PEIG_RC_NEO){
                                if(!goto_skip_object_finding_block && tmp_id_descriptor!=null){
                                    if(PeigCoreMath.canMethodBeExecuted(spid, peigObject_method, tmp_id_descriptor, this.getExObjectIndex())){
                                        // object types and methods are dispatched by their enum ordinals
                                        switch(objectTypeName.ordinal()){
                                            case 0:
                                                break;
                                            case 1:
                                                // The numeric labels in this file are enum ordinals,
                                                // so they depend on the declaration order of
                                                // EOPTypeName and PeigObjectMethod. Inserting or
                                                // reordering a constant in either enum silently
                                                // sends records to different handlers without any
                                                // compile error.
                                                switch(peigObject_method.ordinal()){
                                                    case 1: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                      break;
                                                    case 11: extObject0.getLocalLink().createMeetingRoomByStory1(tmp_id_descriptor, this);
                                                                      break;
                                                    case 12: extObject0.getLocalLink().enterMeetingRoomByStory1(tmp_id_descriptor, this);
                                                                      break;
                                                    case 3: extObject0.read(tmp_id_descriptor, this);
                                                                      break;
                                                    case 5: extObject0.list(tmp_id_descriptor, this);
                                                                      break;
                                                    case 13:
                                                    case 107:
                                                        // From output version 8 on, these methods use the
                                                        // verify-with-init path and the resetMultiUse flag.
                                                        // Older versions use the plain verify path, fixed to
                                                        // POM_VERIFY_LF.
                                                        if (this.getPeigCore().getOutVersion() >= 8) {
                                                            extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                        }
                                                        else {
                                                            extObject0.verifyLocalFactor1(tmp_id_descriptor, this, PeigObjectMethod.POM_VERIFY_LF);
                                                        }
                                                        break;
                                                    case 25: extObject0.enableLocalInput(tmp_id_descriptor, this);
                                                                      break;
                                                    case 26: extObject0.enableLocalInput(tmp_id_descriptor, this);
                                                                      break;
                                                    case 28: extObject0.getLocalLink().primaryLocalLink1(tmp_id_descriptor, this, false); 
                                                                      break;
                                                    case 131:
                                                    case 132: 
                                                    case 133: extObject0.identityLink(tmp_id_descriptor, this);
                                                                      break;
                                                    case 139:
                                                    case 140: extObject0.identityLink(tmp_id_descriptor, this);
                                                                      break;
                                                    case 134: break;
                                                    case 22: extObject0.recoverLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                      break;
                                                    case 177: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse); 
                                                                        // Only the first SMS proofing step runs here, after
                                                                        // local factor verification. The second step runs
                                                                        // after the xu2 answer is built, when oMethod is
                                                                        // POM_SMS_PROOFING.
                                                                        extObject0.doSmsProofing1(tmp_id_descriptor, this); 
                                                                        break;
                                                    
                                                    case 187:
                                                    case 188:
                                                    case 189:
                                                    case 190:
                                                    case 191:
                                                    case 192:
                                                        extObject0.setSheduledLfVerification(tmp_id_descriptor, this, peigObject_method);
                                                        break;

                                                    default: 
                                                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                                                }//internal switch
                                                break;
                                                
                                            case 2:
                                                switch(peigObject_method.ordinal()){
                                                    case 1:   extObject1.init(tmp_id_descriptor, this, false);          
                                                                          break;
                                                    case 3:   extObject1.read(tmp_id_descriptor, this);        
                                                                          break;
                                                    case 4:   extObject1.delete(tmp_id_descriptor, this);     
                                                                          break;
                                                    case 150: extObject1.refreshEncryptionKeys(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 151: extObject1.encrypt(tmp_id_descriptor, this);      
                                                                          break;
                                                    case 152: extObject1.decrypt(tmp_id_descriptor, this);      
                                                                          break;
                                                    case 153: extObject1.readKey(tmp_id_descriptor, this);      
                                                                          break;
                                                    case 154: extObject1.decrypt(tmp_id_descriptor, this);
                                                                          extObject1.readKey(tmp_id_descriptor, this);
                                                                          break;
                                                    case 159: extObject1.initSshKey(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 161: extObject1.readSshKey(tmp_id_descriptor, this); 
                                                                          break;
                                                    // In these combined methods, local factor
                                                    // verification runs first, then the crypto operation
                                                    // on the same descriptor, within one action record.
                                                    case 155: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                          extObject1.encrypt(tmp_id_descriptor, this);
                                                                          break;
                                                    case 156: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                          extObject1.decrypt(tmp_id_descriptor, this);     
                                                                          break;
                                                    case 157: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                          extObject1.readKey(tmp_id_descriptor, this);
                                                                          break;
                                                    case 158: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                          extObject1.decrypt(tmp_id_descriptor, this);
                                                                          extObject1.readKey(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 160: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                          extObject1.initSshKey(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 162: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                          extObject1.readSshKey(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 163: extObject1.getAotp(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 164: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                          extObject1.getAotp(tmp_id_descriptor, this); 
                                                                          break;
                                                    default: 
                                                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                                                }//internal switch
                                                break;
                                                
                                            case 3:
                                                switch(peigObject_method.ordinal()){
                                                    case 1:   extObjectExample.init1(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 3:   extObjectExample.read(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 4:   extObjectExample.delete(tmp_id_descriptor, this);    
                                                                          break;
                                                    case 6:   extObjectExample.setExecuteRight(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 7:   extObjectExample.clearExecuteRight(tmp_id_descriptor, this);
                                                                          break;
                                                    case 165: 
                                                    case 166: extObjectExample.templateA(tmp_id_descriptor, this); 
                                                                          break;
                                                    default: 
                                                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                                                }//internal switch
                                                break;
                                                
                                            // Unlike the other types, this one is dispatched by
                                            // constant name, so it keeps working if
                                            // PeigObjectMethod is reordered.
                                            case 4:
                                                switch(peigObject_method){
                                                    case POM_INIT: extObject3.init(tmp_id_descriptor, this, false);
                                                                      break;
                                                    case POM_READ: extObject3.read(tmp_id_descriptor, this);
                                                                      break;
                                                    case POM_DELETE: extObject3.delete(tmp_id_descriptor, this);
                                                                      break;
                                                    default: 
                                                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                                                }//internal switch
                                                break;
                                            
                                            default: 
                                                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                                        }
                                    }//canMethodBeExecuted 
                                    else {
                                        // The method is not permitted on this object. NER is
                                        // recorded and the loop continues, and the non-OK status
                                        // then stops the normal response after the loop.
                                        this.setStatusPeig(PeigReturnCode.PEIG_RC_NER);
                                    }
                                }
                            }//is PEIG_RC_NEO
                        }//for
                    }//getActionInputRecord()!=null
                    // Any error from the loop returns a bare answer that holds only the status.
                    // The local factor confirmation, version fields and auth method output are not
                    // added.
                    if ( this.statusPeig!= PeigReturnCode.PEIG_RC_OK){
                        xu2r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(this.statusPeig));
                        xu2r_tmp.setXu2R(xu2r);
                        return xu2r_tmp;
                    }
                    
                    // The replica identity link runs on the active identity record after the loop.
                    // It is decided by the action record alone, so it is not affected by how that
                    // record was dispatched.
                    if(!actionInputRecord.isEmpty() && getActionInputRecord().getAction()==PeigObjectMethod.POM_REPLICA_IDENTITY_LINK){
                        extObject0.replicaIdentityLink(actIdRecord, this, false);
                    }
                        
                    // A pending local factor confirmation, if any, is passed back to the caller as
                    // an extra output action record.
                    PeigCoreActionRecord tmp_p_new_action = localFactorMain.getLfConfirmation();
                    if(tmp_p_new_action != null){
                        addActionOutputRecord(tmp_p_new_action);
                    }
                    // Output version 6 and later also carry the local check result, the push
                    // notification token and the PEIG software version name.
                    if (this.getPeigCore().getOutVersion() >= 6){
                        prepareLocalCheckResult();
                        preparePushNotificationToken();
                        addPeigSwVersionName();
                    }
                    switch(methodIndex){
                        case AP_4_UKP: //AP_4
                        case AP_5_UKP2: //AP_5
                        case AP_6_UKP3: 
                            PeigCoreAuthMethod4 authMethod42 = this.getAuthMethod4();
                            Xu2RType xu2r_tmp_1 = authMethod42.xu2(actIdRecord, response, this.oMethod);
                            // Only the SMS proofing second step depends on oType. Types 0, 2, 3
                            // and 4 need nothing more, and any other type ordinal throws.
                            switch(oType.ordinal()){
                                case 0:
                                    break;
                                case 1:
                                    switch(oMethod){
                                        case POM_SMS_PROOFING:
                                            // tmp_id_descriptor is whatever the last loop pass
                                            // left. That may be null or another object's record.
                                            // If no action records were looped over, it is the
                                            // empty record created before the loop.
                                            extObject0.doSmsProofing2(tmp_id_descriptor, this,
                                                    getAuthMethod4().getAuthVectorResult(AuthVectorType.AUTH_VECTOR_ITEM_SMS_BINDING));
                                            break;
                                        default: break;
                                    }
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    break;
                                default: 
                                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                            }//switch(oType)
                            // This is checked after the second SMS step, so a failure there still
                            // returns the auth method's answer, but carrying the failure status.
                            if( this.statusPeig!=PeigReturnCode.PEIG_RC_OK){
                                xu2r_tmp_1.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(this.statusPeig));
                                xu2r_tmp.setXu2R(xu2r_tmp_1);
                                return xu2r_tmp;
                            }
                            xu2r_tmp.setXu2R(xu2r_tmp_1);
                            return xu2r_tmp;
                        default: 
                            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }//xu2
                    
                default: 
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
        else{
            // No usable identity record: a status-only USP answer is returned, without calling any
            // auth method.
            this.setStatusPeig(PeigReturnCode.PEIG_RC_USP);
            xu2r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(this.statusPeig));
            clientRequest.setXu2R(xu2r);
            return clientRequest;
        }
    }
}
