package com.dralenia.peig_core;

import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.iface.Sx2Type;
import com.dralenia.iface.Sx3Type;
import com.dralenia.iface.XuwType;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.enums.WaitMessage;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain;

import java.util.ArrayList;
import java.util.List;

// Request and response handling for the authentication steps (XUW, SX1 to SX3, SXW and AOK)
// and the state those steps share.
public class PeigCoreEngine {
    /**
     * The primary identity record, used by xuw, xuwr and aok.
     */
    private PeigCoreIdRecord actIdRecord = new PeigCoreIdRecord();
    /**
     * The secondary identity record, set by sx1r from secSpid and index and used by the SX and SXW
     * steps.
     */
    private PeigCoreIdRecord actSecIdRecord = new PeigCoreIdRecord();
    private char[] secSpid;
    private boolean peigCommunication = false;
    
    private PeigReturnCode statusPeig;
    private PeigObjectMethod oMethod = PeigObjectMethod.POM_UNKNOWN;
    private EOPTypeName oType = EOPTypeName.EOP_TYPE_UNKNOWN;
    private boolean isNewExtObject = false;
    /**
     * aok reads aokPosponedExtObjectType and aokPosponedExtObjectMethod at the same index, so the
     * two lists must always grow together and stay the same length.
     */
    private boolean aokPosponedExtObject = false;
    /**
     * Entry i of this list pairs with entry i of aokPosponedExtObjectMethod; aok replays the pairs
     * in insertion order.
     */
    private List<EOPTypeName> aokPosponedExtObjectType = new ArrayList<EOPTypeName>();
    private List<PeigObjectMethod> aokPosponedExtObjectMethod = new ArrayList<PeigObjectMethod>();
    private APTypeName methodIndex = APTypeName.AP_UNKNOWN;
    private List<PeigCoreAuthVector> inputAuthVector = new ArrayList<PeigCoreAuthVector>();
    private List<PeigCoreActionRecord> actionInputRecord = new ArrayList<PeigCoreActionRecord>();
    /**
     * Passed to doUpdateAllObjects in sx2r; it starts as true.
     */
    private boolean isSecondaryUpdate = true;
    
    
    private final PeigCoreExObject0 extObject0;
    private final PeigCoreExObject2Example extObjectExample;
    private final PeigCore peigCore;
    private int index;

    PeigLocalFactorMain localFactorMain;
    
    ADUCIDrequest xuw(final ADUCIDresponse response) throws Exception {
        ADUCIDrequest request = new ADUCIDrequest();
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
            	XuwType info = getAuthMethod4().xuw(actIdRecord, response);
                // The external object is attached only when a new one is pending.
                if (isNewExtObject()) {
                    info.setExtObject(getExObject());
                }
                // An UNKNOWN status is replaced by OK, so XUW never reports UNKNOWN.
                if (statusPeig == PeigReturnCode.PEIG_RC_UNKNOWN) {
                	setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                }
                info.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                request.setXuw(info);
                // The XUW info is already built, but the request is dropped by an exception if no
                // auth id is set.
                if (getPeigCore().getAuthId() == null) {
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                } else {
                    request.setAuthId(PeigCoreR5Convertor_ref.doR5Authid(getPeigCore().getAuthId()));
                }
                break;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return request;
    }

    ADUCIDrequest xuwr(final ADUCIDresponse response) throws Exception {

        ADUCIDrequest request = new ADUCIDrequest();
        XuwType info = new XuwType();
        // Action parameters and input auth vectors are reset before the XUW response is checked.
        cleanActionParameters();
        inputAuthVector = new ArrayList<PeigCoreAuthVector>();
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
            	
                getAuthMethod4().xuwrCheck(actIdRecord, response);
                if (getWaitingControl() != null) {
                    switch (getWaitingControl().getPersonalObjectType()) {
                        case EOP_TYPE_0_PEIG_MGMT:
                            // dispatch on the ordinal of the waiting PeigObjectMethod
                            switch (getWaitingControl().getPersonalObjectMethod().ordinal()) {
                                // These cases test the ordinal of PeigObjectMethod, not a named
                                // constant, so reordering or inserting enum constants silently
                                // changes which finish step runs here.
                                case 1:
                                    extObject0.finishInitLf(actIdRecord, this, response);
                                    break;
                                case 13:
                                case 107:
                                    extObject0.finishVerifyLocalFactor(actIdRecord, this, null, response, PeigObjectParameter.POMP_NONE);
                                    break;
                                case 177:
                                    extObject0.finishSmsProofing(actIdRecord, this);
                                    break;
                                case 10:
                                case 28:
                                case 29:
                                case 30:
                                    extObject0.getLocalLink().primaryLocalLinkWait(actIdRecord, this, false);
                                    break;
                                default:
                                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                            }
                            break;
                        case EOP_TYPE_1_CRYPTO:
                           // A waiting crypto object needs no finish step at this point.
                           break;
                        case EOP_TYPE_2_TEMPLATE:
                            switch (getWaitingControl().getPersonalObjectMethod()) {
                                case POM_INIT:
                                    extObjectExample.finishCommunication(this, response);
                                    break;
                                default:
                                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                            }
                            break;
                        default:
                            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                }
                // any status outside this list is reported back in the XUW request
                if ((statusPeig != PeigReturnCode.PEIG_RC_OK)
                        && (statusPeig != PeigReturnCode.PEIG_RC_AU)
                        && (statusPeig != PeigReturnCode.PEIG_RC_NAU)
                   		&& (statusPeig != PeigReturnCode.AIM_RC_MET)
                		&& (statusPeig != PeigReturnCode.AIM_RC_MCT)
                        && (statusPeig != PeigReturnCode.PEIG_RC_KO)
                        && (statusPeig != PeigReturnCode.PEIG_RC_BLR)
                        && (statusPeig != PeigReturnCode.PEIG_RC_COR)
                        && (statusPeig != PeigReturnCode.PEIG_RC_ULF)
                        && (statusPeig != PeigReturnCode.PEIG_RC_LLF)
                        && (statusPeig != PeigReturnCode.PEIG_RC_DLV)
                        && (statusPeig != PeigReturnCode.PEIG_RC_WFC)
      					&& (statusPeig != PeigReturnCode.PEIG_RC_URM)
      					&& (statusPeig != PeigReturnCode.PEIG_RC_ICF)
                		&& (statusPeig != PeigReturnCode.AIM_RC_ADM)
                		&& (statusPeig != PeigReturnCode.AIM_RC_MAD)
                		&& (statusPeig != PeigReturnCode.PEIG_RC_UTR)
                		&& (statusPeig != PeigReturnCode.PEIG_RC_UNKNOWN)
                		&& (statusPeig != PeigReturnCode.PEIG_RC_GRR)
                		&& (statusPeig != PeigReturnCode.PEIG_RC_DGR)
                		&& (statusPeig != PeigReturnCode.PEIG_RC_FLS)
                		&& (statusPeig != PeigReturnCode.PEIG_RC_DSV)
                		&& (statusPeig != PeigReturnCode.PEIG_RC_RHE)
                        && (statusPeig != PeigReturnCode.PEIG_RC_ERR)) {
                	info.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    request.setXuw(info);
                    return request;
                }
				confirmSwUpgrade(actSecIdRecord);
				return null;
            }
        // This is reached only when methodIndex is not one of the three UKP methods, because every
        // UKP path above returns.
        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
    }

    ADUCIDrequest sx1r(final ADUCIDresponse response) throws Exception {
        // The status is reset first so a failure left from an earlier step does not leak into this
        // SX1 reply.
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        // A response with an unsupported interface version is answered with UV and stops the step.
        if (!PeigCoreMath.isR3InterfaceVersionValid(PeigCoreR5Convertor_ref.doPeigVersion(response.getVersion()))) {
            setStatusPeig(PeigReturnCode.PEIG_RC_UV);
            return PeigCoreR5Convertor_ref.doErrorMessage(statusPeig);
        }
        secSpid = PeigCoreR5Convertor_ref.doPeigSpId(response.getSx1R().getSpId());
        boolean aoLink = peigCommunication;
			actSecIdRecord = peigCore.getMemory().findRecord(secSpid, index);
			if (actSecIdRecord == null) {
		        // With no stored record for this SPID, the buffered identity is used only while
		        // the RF init is active and a buffer exists.
		        if (localFactorMain.getUtils().isRfInit() && localFactorMain.getUtils().getIdBuffer() != null) {
	                // fall back to the buffered identity record
	                actSecIdRecord = localFactorMain.getUtils().getIdBuffer();
		        } else {
		            // An unknown SPID is reported as USSP inside an SX2 request rather than
		            // through doErrorMessage, so the exchange continues with that status.
		            setStatusPeig(PeigReturnCode.PEIG_RC_USSP);
		            ADUCIDrequest request = new ADUCIDrequest();
		            Sx2Type sx2 = new Sx2Type();
		            sx2.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
		            request.setSx2(sx2);
		            return request;
				} 
			}
			// An invalid UID is rejected only when the primary out version is below 6 or the
			// secondary out version is 6 or higher; otherwise the record is used anyway.
			if (!PeigCoreMath.isUidValid(actSecIdRecord.getSecurityProfile()) && (getPeigCore().getOutVersion() < 6 || getPeigCore().getSecondaryOutVersion() >= 6) ) {
				setStatusPeig(PeigReturnCode.PEIG_RC_UI);
				return PeigCoreR5Convertor_ref.doErrorMessage(statusPeig);
			}
			// Every later step (SX2, SX3, SXW and the AOK check) switches on this value, so it
			// must come from the secondary record found here.
			methodIndex = actSecIdRecord.getSecurityProfile().getMethodIndex();
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
                ADUCIDrequest request = getAuthMethod4().sx1r(actSecIdRecord);
        		// A UKP SX1 result without an SX2 part is treated as unsupported.
        		if (request.getSx2() == null) {
        			throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        		}
                    return request;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    ADUCIDrequest sx2r(final ADUCIDresponse response, boolean isFirstRequest) throws Exception {
        ADUCIDrequest request = new ADUCIDrequest();
		// eval sx2 response
        if (PeigCoreMath.isSpidEqual(secSpid, PeigCoreR5Convertor_ref.doPeigSpId(response.getSx2R().getSpId()))) {
            // A secondary record that exists but is not ON is refused with USSP in an SX3 request
            // and no further processing.
            if (actSecIdRecord.getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_ON) {
                setStatusPeig(PeigReturnCode.PEIG_RC_USSP);
                Sx3Type sx3 = new Sx3Type();
                sx3.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                request.setSx3(sx3);
                return request;
            }
            setStatusPeig(PeigReturnCode.PEIG_RC_OK);
            // The input auth vector is emptied before sx2rCheck, so vectors from an earlier step
            // cannot be mixed into this check.
            getInputAuthVector().clear();
            switch (methodIndex) {
                case AP_4_UKP:
                case AP_5_UKP2:
                case AP_6_UKP3:
                    getAuthMethod4().sx2rCheck(actSecIdRecord, response, "SX");
					doUpdateAllObjects(actSecIdRecord, null, false, isSecondaryUpdate, false);
		    		switch (oType) {
		    			case EOP_TYPE_0_PEIG_MGMT:
		    					switch (oMethod) {
		    						case POM_IDENTITY_LINK:
		    							// Identity link and one-time link pass true here; the
		    							// replica identity link below passes false.
		    							extObject0.secondaryLink(this, true);
		    							break;
		    						case POM_ONE_TIME_LINK:
		    							extObject0.secondaryLink(this, true);
		    							break;
		    						case POM_REPLICA_IDENTITY_LINK:
		    							extObject0.secondaryLink(this, false);
		    							break;
		    						default:
		    					}
		    					break;
		                case EOP_TYPE_1_CRYPTO:   
		                	break;
		                default:
		    			}
					
					// These three items are added only when the secondary side speaks version 6 or
					// higher.
					if (getPeigCore().getSecondaryOutVersion() >= 6) {
						prepareLocalCheckResult();
						preparePushNotificationToken();
                        addPeigSwVersionName();
					}
                    if (!actionInputRecord.isEmpty() && getActionInputRecord().getAction() == PeigObjectMethod.POM_REPLICA_IDENTITY_LINK) {
                    	extObject0.replicaIdentityLink(actSecIdRecord, this, false);
                    }
                    switch (methodIndex) {
                        case AP_4_UKP:
                        case AP_5_UKP2:
                        case AP_6_UKP3:
                            request = getAuthMethod4().sx2r(actSecIdRecord, response, "SX", isFirstRequest);
                            // A central replica is detected when R_STATUS is REP and the synced
                            // local factor status is OK; the local factor init is then started on
                            // the primary record and completed in AOK or SX3.
                            if (getActionInputRecord() != null && ! getActionInputRecord().isClearEmpty()
            								&& getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)
            								&& getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS) == PeigReturnCode.PEIG_RC_REP
                            		) {
                            	if (getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_STATUS)
                            		&& getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_SYNC_LF_STATUS) == PeigReturnCode.PEIG_RC_OK
                            		) {
                            		// central replica: start the local factor init and finish it in AOK
                            		getActionInputRecord().addActionParameter(PeigObjectParameter.PO_PAR_WAITING_MESSAGE, WaitMessage.WAIT_MESSAGE_XW.getValue());
                            		getExtObject0().verifyLocalFactorWithInit1(actIdRecord, this, false);
                            		extObject0.setCentralReplica(true);
                            		// This queues POM_INIT under EOP_TYPE_0 so aok runs
                            		// verifyLocalFactorWithInit2 for it.
                            		setAokPosponedExtObject(EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT);
                            	}
                            }
                            break;
                        default:
                            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                    break;
                default:
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
		} else {
    		throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return request;
    }

    void sx3r(final ADUCIDresponse response) throws Exception {
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        cleanActionParameters();
        inputAuthVector = new ArrayList<PeigCoreAuthVector>();
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
                // The order matters: the version name is read and the upgrade confirmed on the
                // secondary record before its return name is read.
                getAuthMethod4().sx3r(actSecIdRecord, peigCore, response);
                readAimSwVersionName();
                confirmSwUpgrade(actSecIdRecord);
                readSecondaryPeigReturnName();
                // A postponed init is completed here on the primary record as well, so the
                // secondary flow does not wait for AOK.
                if (aokPosponedExtObject) {
                	extObject0.verifyLocalFactorWithInit2(actIdRecord, this);
                }
                // Temporary object flags are cleared last, after every step above has had a chance
                // to read them.
                clearExObjectTemporaryFlags();
        		break;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }
    
	//////////////////
	// SXW
	//////////////////

    ADUCIDrequest sxw(final ADUCIDresponse response) throws Exception {
    	// A missing response yields an ERR error message instead of an exception.
    	if (response == null) {
    		return PeigCoreR5Convertor_ref.doErrorMessage(PeigReturnCode.PEIG_RC_ERR);
    	}
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
                ADUCIDrequest request = getAuthMethod4().sxw(actSecIdRecord, response);
                // SXW uses the second auth id, unlike xuw, which uses getAuthId.
                request.setAuthId(PeigCoreR5Convertor_ref.doR5Authid(getPeigCore().getAuthId2()));
                return request;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    void sxwr(final ADUCIDresponse response) throws Exception {
        cleanActionParameters();
        inputAuthVector = new ArrayList<PeigCoreAuthVector>();
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
                getAuthMethod4().sxwrCheck(actSecIdRecord, response);
                readSecondaryPeigReturnName();
                break;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    //////////////////
	// AOK
	//////////////////

    void aok(final ADUCIDresponse response) throws Exception {
        cleanActionParameters();
        // AOK is accepted only when the method chosen in sx1r from the secondary record matches
        // the primary record's method.
        if (methodIndex != actIdRecord.getSecurityProfile().getMethodIndex()) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
                int oldValct = getAuthMethod4().aok(actIdRecord, peigCore, response);
                actIdRecord.updateAimUrl(getPeigCore().getAimUrl());
                // The validity count is raised only when aok returns 1, and the input auth vector
                // is reset with it.
                if (oldValct == 1) {
                    peigCore.getMemory().incrementValidityCount(actIdRecord);
					inputAuthVector = new ArrayList<PeigCoreAuthVector>();
                }
				localFactorMain.getUtils().confirmRfChangeSuccess(actIdRecord, this);
                // From here the engine's SPID is the one of the primary record, replacing the SPID
                // from the secondary step.
                setSpid(actIdRecord.getSpid());
                doUpdateAllObjects(actIdRecord, null, true, true, false);
                readAimSwVersionName();
                confirmSwUpgrade(actIdRecord);
                // finish the external object operations postponed until AOK
                if (aokPosponedExtObject) {
                	for (int i = 0; i < aokPosponedExtObjectType.size(); i++) {
                		switch (aokPosponedExtObjectType.get(i)) {
                			case EOP_TYPE_0_PEIG_MGMT:
                				switch (aokPosponedExtObjectMethod.get(i)) {
                					case POM_INIT:
                					case POM_IDENTITY_LINK_WITH_INIT:
                					case POM_ONE_TIME_LINK_WITH_INIT:
                			        	extObject0.verifyLocalFactorWithInit2(actIdRecord, this);
                			        	break;
                					case POM_PEIG_LOCAL_LINK:
                			        	extObject0.getLocalLink().primaryLocalLink2(actIdRecord, this, false);
                						break;
                			        case POM_CREATE_MEETING_ROOM_BY_STORY:
                			        	extObject0.getLocalLink().createMeetingRoomByStory2(this);
                			            break;
                			        case POM_ENTER_MEETING_ROOM_BY_STORY:
                			        	extObject0.getLocalLink().enterMeetingRoomByStory2(this);
                			            break;
                					case POM_VERIFY_LF:
                					case POM_VERIFY_MESSAGE:
                					case POM_SMS_PROOFING:
                						// For VERIFY_LF, VERIFY_MESSAGE and SMS_PROOFING, out
                						// version 8 or higher uses the init variant; older
                						// versions use verifyLocalFactor2.
                						if (getPeigCore().getOutVersion() >= 8) {
                							extObject0.verifyLocalFactorWithInit2(actIdRecord, this);
                						} else {
                							extObject0.verifyLocalFactor2(actIdRecord, this);
                						}
                						break;
                					case POM_PEIG_IDENTITY_LINK_END:
                			        	extObject0.identityLinkEnd(actIdRecord, this, response);
                			            break;
                		        	default:
                		    			// An unknown postponed pair throws, which leaves the
                		    			// remaining entries unprocessed and skips
                		    			// clearExObjectTemporaryFlags.
                		    			throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                				}
                				break;
                			case EOP_TYPE_1_CRYPTO:
                				switch (aokPosponedExtObjectMethod.get(i)) {
			                		case POM_AUTHENTICATED_ENCRYPT_WITH_LF:
			                		case POM_AUTHENTICATED_DECRYPT_WITH_LF:
			                		case POM_AUTHENTICATED_READ_KEY_WITH_LF:
			                		case POM_AUTHENTICATED_DECRYPT_WITH_READ_KEY_WITH_LF:
			                	        extObject0.verifyLocalFactorWithInit2(actIdRecord, this);
			            	        	break;
		                			default:
		                				throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                				}
                				break;
                			case EOP_TYPE_2_TEMPLATE:
                				switch (aokPosponedExtObjectMethod.get(i)) {
                					case POM_INIT:
                						extObjectExample.init2(actIdRecord, this);
                						break;
                					default:
                						throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                				}
                				break;
                			default:
                				throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                		}
                	}
                }
                clearExObjectTemporaryFlags();
                break;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }
}
