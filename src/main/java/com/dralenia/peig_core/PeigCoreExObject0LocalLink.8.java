/*
 * Drives one step of the PEIG management local-link exchange while it waits for object
 * synchronization. It first reads the primary R_STATUS, where a terminal code ends the exchange at
 * once. Otherwise it updates the local factor, pauses for the engine delay, and then branches on
 * the secondary status: it verifies the replica's local factors, queues replica-factor
 * synchronization records, recalls the replica or finishes. The state it keeps across calls
 * (internalStatus, lfResult, lfList and the confirmation flags) lets later polls continue the
 * earlier ones. Results go back through the engine's status, its waiting control and its action
 * output records.
 */
package com.dralenia.peig_core;

import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigObjectInternalStatus;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the per-exchange state of one local link; the same instance is expected to be called
 * repeatedly while the engine keeps waitingRequest set.
 */
public class PeigCoreExObject0LocalLink {
	/**
	 * Replica or verification mode. The RHM branch sets it, and the AU and RLI/COR branches and
	 * finishVerifyLocalFactor read it.
	 */
	private PeigObjectParameter action = PeigObjectParameter.POMP_UNKNOWN;
	/**
	 * Only OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION is handled here. Outcomes move it to OIS_FINISHED,
	 * OIS_DO_FINISH or OIS_WAIT_FOR_REPLICA_FACTOR_ACK.
	 */
	private PeigObjectInternalStatus internalStatus = PeigObjectInternalStatus.OIS_UNKNOWN;
	/**
	 * Last local-factor outcome kept between polls; the WFC branch maps it into the final engine
	 * status.
	 */
	private PeigReturnCode lfResult = PeigReturnCode.PEIG_RC_UNKNOWN;
	/**
	 * Together with eo0Main.isAutoVerifyLocalFactorInit, decides whether finishVerifyLocalFactor
	 * runs before the secondary status is read.
	 */
	private boolean isPrimaryLocalFactor = false;
	private boolean isSecondaryLocalFactor = false;
	/**
	 * Replica local-factor list; it stays null until the AU branch or the backward-sync branch
	 * fills it, and later polls (DLV, recall) reuse it.
	 */
	private List<String> lfList = null;
	/**
	 * Set only by the backward local-factor sync branch of the RLI/COR path.
	 */
	private boolean isBacwardLfSync = false;
	/**
	 * Captured from the secondary SPID parameter in the RHM branch just before changeMyHomeAim is
	 * called.
	 */
	private String newR3homeAimUrl = null;
	/**
	 * Records RHM when the primary status asks for a home-AIM change.
	 */
	private PeigReturnCode tmpResult = PeigReturnCode.PEIG_RC_UNKNOWN;

	/**
	 * Owning management object, used for local-factor verification, the LF-sync confirmation flag
	 * and setting the replica home AIM.
	 */
	private PeigCoreExObject0 eo0Main;

	/**
	 * Icon bytes from the input. They are passed to every confirmReplica call except the recall,
	 * and remain null if the input never carried one.
	 */
	private byte[] confirmationIcon = null;
	/**
	 * Ensures PREPARE_CONFIRMATION is sent at most once per instance, however many NTD polls
	 * arrive.
	 */
	private boolean isConfirmationPrepared = false;
	/**
	 * Sticky flag: once checkRfSync reports true it is never re-checked or cleared here.
	 */
	private boolean isRfSyncReceived = false;
	/**
	 * Passed unchanged as the target flag to every doPrepareSynchronizeRf call in this method.
	 */
	private boolean isTargetPeigRf = false;
	
	/*
	 * Handles the local link while waiting for object synchronization: reads the returned
	 * status codes and moves on to verification, recall, synchronization or finish.
	 */
	private void primaryLocalLinkWait6Sec(PeigCoreIdRecord myIdRecord, PeigCoreEngine engine) throws Exception {
		// Resets the outgoing action first, so any path that returns without setting one sends a
		// dummy action.
		engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_DUMMY);
		// Locates the management local-link external object; its index selects the record handed
		// to updateLf below.
		int eoIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_PEIG_LOCAL_LINK, myIdRecord);
		PeigReturnCode peigReturnCode = PeigReturnCode.PEIG_RC_UNKNOWN;
		// Defaults to PEIG_RC_UNKNOWN when there is no input record or no R_STATUS, so none of the
		// terminal branches below match.
		if (engine.getActionInputRecord()!=null && engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)) {
			peigReturnCode = engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
		}

		// Every path inside this block returns or throws; reaching the final throw therefore means
		// the object is in some other internal state.
		if (internalStatus == PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION) {
			// Keeps the latest icon; a later input without the parameter leaves the earlier icon
			// in place.
			if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON)) {
				confirmationIcon = engine.getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON);
			}
			
			if (!isRfSyncReceived && engine.localFactorMain.getUtils().checkRfSync(engine)) {
				isRfSyncReceived = true;
			}

			// RHM does not change waitingRequest or internalStatus, so the exchange keeps waiting
			// after the home AIM is switched.
			if (peigReturnCode == PeigReturnCode.PEIG_RC_RHM) {
				engine.setStatusPeig(PeigReturnCode.PEIG_RC_RHM);
				tmpResult = PeigReturnCode.PEIG_RC_RHM;
				// Without the SPID parameter, the RHM branch only records the status and returns.
				if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID)) {
					newR3homeAimUrl = engine.getActionInputRecord().getStringSecondaryActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
					if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)) {
						action = PeigObjectParameter.POMP_PRIMARY_REPLICA;
					}
					// Checked after the primary flag, so when both parameters are present,
					// secondary replica wins.
					if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)) {
						action = PeigObjectParameter.POMP_SECONDARY_REPLICA;
					}
					changeMyHomeAim(engine);
				}
				return;
			} else if (peigReturnCode == PeigReturnCode.PEIG_RC_NAP) {
				engine.getWaitingControl().setWaitingRequest(false);
				internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
				return;
			} else if (peigReturnCode == PeigReturnCode.AIM_RC_MET) {
				engine.getWaitingControl().setWaitingRequest(false);
				engine.setStatusPeig(PeigReturnCode.AIM_RC_MET);
				internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
				return;
			} else if (peigReturnCode == PeigReturnCode.AIM_RC_MCT) {
				engine.getWaitingControl().setWaitingRequest(false);
				engine.setStatusPeig(PeigReturnCode.AIM_RC_MCT);
				internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
				return;		
			} else if (peigReturnCode == PeigReturnCode.PEIG_RC_DR) {
				engine.getWaitingControl().setWaitingRequest(false);
				engine.setStatusPeig(PeigReturnCode.PEIG_RC_DR);
				internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
				return;
			} else if (peigReturnCode == PeigReturnCode.AIM_RC_MAD) {
				engine.getWaitingControl().setWaitingRequest(false);
				engine.setStatusPeig(PeigReturnCode.AIM_RC_MAD);
				internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
				return;
			} else if (peigReturnCode == PeigReturnCode.PEIG_RC_OPV) {
				engine.getWaitingControl().setWaitingRequest(false);
				engine.setStatusPeig(PeigReturnCode.PEIG_RC_OPV);
				internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
				return;
			} else if (peigReturnCode == PeigReturnCode.PEIG_RC_GRR) {
				engine.getWaitingControl().setWaitingRequest(false);
				engine.setStatusPeig(PeigReturnCode.PEIG_RC_GRR);
				internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
				return;		
			} else if (peigReturnCode == PeigReturnCode.PEIG_RC_DGR) {
				engine.getWaitingControl().setWaitingRequest(false);
				engine.setStatusPeig(PeigReturnCode.PEIG_RC_DGR);
				internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
				return;						
			} else if (peigReturnCode == PeigReturnCode.PEIG_RC_RHE) {
				engine.getWaitingControl().setWaitingRequest(false);
				engine.setStatusPeig(PeigReturnCode.PEIG_RC_RHE);
				internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
				return;		
			} else if (peigReturnCode == PeigReturnCode.PEIG_RC_URM) {
				engine.getWaitingControl().setWaitingRequest(false);
				engine.setStatusPeig(PeigReturnCode.PEIG_RC_URM);
				internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
				return;
			} else if (peigReturnCode == PeigReturnCode.PEIG_RC_EOP) {
				engine.getWaitingControl().setWaitingRequest(false);
				engine.setStatusPeig(PeigReturnCode.PEIG_RC_EOP);
				internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
				return;		
			} else if (peigReturnCode == PeigReturnCode.PEIG_RC_BLR) {
				engine.getWaitingControl().setWaitingRequest(false);
				engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
				internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
				return;		
			}
			
			// NTD only triggers the one-time prepare message; processing then continues with the
			// local-factor update.
			if (peigReturnCode == PeigReturnCode.PEIG_RC_NTD) {
				if (!isConfirmationPrepared) {
					engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.PREPARE_CONFIRMATION, confirmationIcon, engine.getIndex(), null);
					isConfirmationPrepared = true;
				}
			}
			
			// Runs on every poll that reaches here, before any secondary status is known, passing
			// the record found by findExtObject and all input records.
			engine.localFactorMain.getUpdate().updateLf(myIdRecord, engine, myIdRecord.getExtObjectRecord(eoIndex), engine.getAllActionInputRecords(), this);
			// When both the primary and secondary out versions are below 7, the delay is scaled by
			// 1000 before waiting. A delay of 2 becomes getWaitDelay(2000), while newer peers pass
			// 2 as is. A delay of zero or less skips the wait.
			if  (engine.getPeigCore().getOutVersion() < 7 && engine.getPeigCore().getSecondaryOutVersion() < 7) {
				if (engine.getWaitingControl().getDelay()>0) {					
					PeigCoreMath.getWaitDelay((engine.getWaitingControl().getDelay() * 1000));
				}
			} else {
				if (engine.getWaitingControl().getDelay()>0) {					
					PeigCoreMath.getWaitDelay(engine.getWaitingControl().getDelay());
				}
			}
			
			// No secondary status yet: reply on the local link with WFC and return, staying in the
			// waiting state for the next poll.
			if (!engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_SECONDARY_STATUS)) {					
				engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
				engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_WFC);
				return;
			}

			// Runs before the secondary status switch, so it is called on every poll that carries
			// a secondary status.
			if (isPrimaryLocalFactor || eo0Main.isAutoVerifyLocalFactorInit) {
				eo0Main.finishVerifyLocalFactor(myIdRecord, engine, null, null, action);
			}
			
			// The switch below decides the outcome from this secondary status; the primary status
			// read earlier is reused only in the ALF branch.
			PeigReturnCode status = engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_SECONDARY_STATUS);
			switch (status) {
				// AU shortcut: secondary verification with a secondary local factor, or any
				// secondary recovery, succeeds at once without running verification.
				case PEIG_RC_AU:
					if ((action == PeigObjectParameter.POMP_SECONDARY_VERIFICATION && isSecondaryLocalFactor) || action == PeigObjectParameter.POMP_SECONDARY_RECOVERY) {
						engine.getWaitingControl().setWaitingRequest(false);
						engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
						lfResult = PeigReturnCode.PEIG_RC_OK;
						ArrayList<PeigCoreActionRecord> removeList1 = new ArrayList<PeigCoreActionRecord>();
						// A fresh remove list is used for each call. When synchronization records
						// are returned, each is appended to the output and the object waits for
						// the replica-factor acknowledgement. An empty result leaves
						// internalStatus unchanged. The same pattern repeats in the branches
						// below.
						List<PeigCoreActionRecord> actionRecords1 = engine.localFactorMain.getSynchro().doPrepareSynchronizeRf(removeList1, myIdRecord.getSpid(), engine, (PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF), isTargetPeigRf);							
						if (!actionRecords1.isEmpty()) {
							for (PeigCoreActionRecord actionRecord : actionRecords1) { 
								engine.addActionOutputRecord(actionRecord);
							}							
							internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_REPLICA_FACTOR_ACK;
						}
						return;							
					}
					// Stores the list in the field so that a later DLV poll runs its second
					// verification round on the same list.
					lfList = getReplicaLfList(engine);
					secondaryLfVerification1(myIdRecord, engine, true, null, lfList);
					lfResult = engine.getStatusPeig();
					// Replica-factor synchronization is queued only after OK or COR verification;
					// any other outcome returns with the status set by the verification.
					if (lfResult == PeigReturnCode.PEIG_RC_OK || lfResult == PeigReturnCode.PEIG_RC_COR) {
						ArrayList<PeigCoreActionRecord> removeList1 = new ArrayList<PeigCoreActionRecord>();
						List<PeigCoreActionRecord> actionRecords1 = engine.localFactorMain.getSynchro().doPrepareSynchronizeRf(removeList1, myIdRecord.getSpid(), engine, (PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF), isTargetPeigRf);							
						if (!actionRecords1.isEmpty()) {
							for (PeigCoreActionRecord actionRecord : actionRecords1) { 
								engine.addActionOutputRecord(actionRecord);
							}							
							internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_REPLICA_FACTOR_ACK;
						}
					}
					return;
				case PEIG_RC_DLV:
					// Second verification round; only COR leads to synchronization.
					secondaryLfVerification2(myIdRecord, engine, true, null, lfList);
					lfResult = engine.getStatusPeig();
					if (lfResult == PeigReturnCode.PEIG_RC_COR) {
						ArrayList<PeigCoreActionRecord> removeList1 = new ArrayList<PeigCoreActionRecord>();
						List<PeigCoreActionRecord> actionRecords1 = engine.localFactorMain.getSynchro().doPrepareSynchronizeRf(removeList1, myIdRecord.getSpid(), engine, (PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF), isTargetPeigRf);							
						if (!actionRecords1.isEmpty()) {
							for (PeigCoreActionRecord actionRecord : actionRecords1) { 
								engine.addActionOutputRecord(actionRecord);
							}							
							internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_REPLICA_FACTOR_ACK;
						}
					}
					return;
				case PEIG_RC_NAU:
					// NAU closes the confirmation dialog before finishing with NAU.
					engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, engine.getIndex(), null);
					engine.getWaitingControl().setWaitingRequest(false);
					engine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
					internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
					return;
				case PEIG_RC_RLI:
				case PEIG_RC_COR:
						// The cleanup and the local-factor sync check apply only to the
						// secondary-replica mode; other modes go straight to the COR reply below.
						if (action == PeigObjectParameter.POMP_SECONDARY_REPLICA) {
							myIdRecord.deleteAllExtObjectRecords(engine);
							refreshOffLineSupport(myIdRecord);
							engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, engine.getIndex(), null);
							// Stays in the waiting state, so later polls are again handled by this
							// method.
							internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;

							// The sync status is read from the outgoing record, not the input
							// record.
							if (engine.getActionOutputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_STATUS)) {
								PeigReturnCode lfSyncResult = engine.getActionOutputRecord().getExObjectStatus(PeigObjectParameter.POMP_SYNC_LF_STATUS);
								// SLS falls through to the normal COR reply. Any other sync result
								// replaces lfResult and selects a branch by its ordinal, and an
								// ordinal not listed throws.
								if (lfSyncResult != PeigReturnCode.PEIG_RC_SLS) {
									lfResult = lfSyncResult;
									// case labels are ordinals of PeigReturnCode
									switch(lfSyncResult.ordinal()) {
										// Rolls back all records and reports RHE with a
										// break-replica request, but does not set OIS_DO_FINISH,
										// so all objects are still updated below.
										case 120:
											myIdRecord.rollBackAllExtObjectRecords();
											engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
											engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_RHE);
											engine.setStatusPeig(PeigReturnCode.PEIG_RC_RHE);
											break;
										// Backward sync clears the owner's LF-sync confirmation,
										// rolls back only the management records, and reruns the
										// first verification on a freshly read list.
										case 92:
											isBacwardLfSync = true;
											eo0Main.isLfSyncComfirmed = false;
											myIdRecord.rollBackMgmtExtObjectRecords();
											lfList = getReplicaLfList(engine);
											secondaryLfVerification1(myIdRecord, engine, true, null, lfList);
											lfResult = engine.getStatusPeig();
											break;
										// The branches from here on roll back all records, request
										// a break of the replica, report their own status code,
										// and mark the object OIS_DO_FINISH. Branches that also
										// echo the raw sync result add it as PO_PROF_LF_STATUS.
										case 28:
											myIdRecord.rollBackAllExtObjectRecords();
											engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
											engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_BLR);
											engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, lfSyncResult);
											engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
											internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
											break;
										case 76:
											myIdRecord.rollBackAllExtObjectRecords();
											engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
											engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_LLF);
											engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, lfSyncResult);
											engine.setStatusPeig(PeigReturnCode.PEIG_RC_LLF);
											internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
											break;
										case 77:
											myIdRecord.rollBackAllExtObjectRecords();
											engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
											engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_ULF);
											engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, lfSyncResult);
											engine.setStatusPeig(PeigReturnCode.PEIG_RC_ULF);
											internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
											break;
										case 15:
											myIdRecord.rollBackAllExtObjectRecords();
											engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
											engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NAU);
											engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, lfSyncResult);
											engine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
											internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
											break;
										// Unlike the branches above, this one and the next do not
										// echo PO_PROF_LF_STATUS.
										case 22:
											myIdRecord.rollBackAllExtObjectRecords();
											engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
											engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_URM);
											engine.setStatusPeig(PeigReturnCode.PEIG_RC_URM);
											internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
											break;
										case 94:
											myIdRecord.rollBackAllExtObjectRecords();
											engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
											engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_GRR);
											engine.setStatusPeig(PeigReturnCode.PEIG_RC_GRR);
											internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
											break;
										default:
											throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
									}
									
									// The object update is skipped when the branch chose
									// OIS_DO_FINISH, so rolled-back records are not pushed again.
									if (internalStatus != PeigObjectInternalStatus.OIS_DO_FINISH) {
										engine.doUpdateAllObjects(myIdRecord, this, false, true, true);
									}
									// Waiting stays on even after a break, so the engine polls
									// again and the finish state is handled there.
									engine.getWaitingControl().setWaitingRequest(true);
									return;
								}
							}
						}

						// Reached with a non-secondary-replica action, with no sync status, or
						// with SLS: it queues replica-factor sync and reports COR.
						ArrayList<PeigCoreActionRecord> removeList = new ArrayList<PeigCoreActionRecord>();
						List<PeigCoreActionRecord> actionRecords = engine.localFactorMain.getSynchro().doPrepareSynchronizeRf(removeList, myIdRecord.getSpid(), engine, (PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF), isTargetPeigRf);							
						if (!actionRecords.isEmpty()) {
							for (PeigCoreActionRecord actionRecord : actionRecords) { 
								engine.addActionOutputRecord(actionRecord);
							}							
							internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_REPLICA_FACTOR_ACK;
						}
						// COR is both sent to the peer and kept in lfResult, which a later WFC
						// poll turns into OK.
						engine.getWaitingControl().setWaitingRequest(true);
						engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_COR);
						engine.setStatusPeig(PeigReturnCode.PEIG_RC_COR);
						lfResult = PeigReturnCode.PEIG_RC_COR;
						return;
				// Hard local-factor failures close the confirmation dialog, recall the replica
				// with the stored lfList, and finish with the secondary code itself.
				case PEIG_RC_BLR:
				case PEIG_RC_URM:
				case PEIG_RC_LLF:
				case PEIG_RC_ULF:
					engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, engine.getIndex(), null);
					recallReplica(engine, lfList);
					engine.getWaitingControl().setWaitingRequest(false);
					engine.setStatusPeig(status);
					internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
					return;
				case PEIG_RC_ALF:
					// ALF is handled only for out versions below 8; from version 8 on it throws.
					if (engine.getPeigCore().getOutVersion() < 8) {
						engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, engine.getIndex(), null);
						engine.getWaitingControl().setWaitingRequest(false);
						// The result comes from the primary R_STATUS read at the start: AU gives
						// OK and anything else gives KO.
						if (peigReturnCode == PeigReturnCode.PEIG_RC_AU) {
							engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
						} else {
							engine.setStatusPeig(PeigReturnCode.PEIG_RC_KO);
						}
						ArrayList<PeigCoreActionRecord> removeList1 = new ArrayList<PeigCoreActionRecord>();
						List<PeigCoreActionRecord> actionRecords1 = engine.localFactorMain.getSynchro().doPrepareSynchronizeRf(removeList1, myIdRecord.getSpid(), engine, (PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF), isTargetPeigRf);							
						if (!actionRecords1.isEmpty()) {
							for (PeigCoreActionRecord actionRecord : actionRecords1) { 
								engine.addActionOutputRecord(actionRecord);
							}							
							internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_REPLICA_FACTOR_ACK;
						}
						return;		
					}
					throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
				// A secondary EOP finishes with KO, whereas a primary EOP earlier finishes with
				// EOP itself.
				case PEIG_RC_EOP:
					engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, engine.getIndex(), null);
					engine.getWaitingControl().setWaitingRequest(false);
					engine.setStatusPeig(PeigReturnCode.PEIG_RC_KO);
					internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
					return;
				// MET and MCT from the secondary side close the confirmation dialog and finish
				// with the same code.
				case AIM_RC_MET:
					engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, engine.getIndex(), null);
					engine.getWaitingControl().setWaitingRequest(false);
					engine.setStatusPeig(status);
					internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
					return;
				case AIM_RC_MCT:
					engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, engine.getIndex(), null);
					engine.getWaitingControl().setWaitingRequest(false);
					engine.setStatusPeig(status);
					internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
					return;
				case PEIG_RC_WFC:
					engine.getWaitingControl().setWaitingRequest(false);
					// lfResult mapping: COR becomes OK, OK leaves the engine status as it is, and
					// any other value is copied. For example, an untouched PEIG_RC_UNKNOWN becomes
					// the status, so no home AIM is set.
					if (lfResult == PeigReturnCode.PEIG_RC_COR) {
						engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);						
					} else if (lfResult != PeigReturnCode.PEIG_RC_OK) {
						engine.setStatusPeig(lfResult);
					}
					// The replica home AIM is set only when the resulting status is OK.
					if (engine.getStatusPeig() == PeigReturnCode.PEIG_RC_OK) {
						eo0Main.setReplicaHomeAim(myIdRecord, engine);
					}
					ArrayList<PeigCoreActionRecord> removeList = new ArrayList<PeigCoreActionRecord>();
					List<PeigCoreActionRecord> actionRecords = engine.localFactorMain.getSynchro().doPrepareSynchronizeRf(removeList, myIdRecord.getSpid(), engine, (PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF), isTargetPeigRf);							
					if (!actionRecords.isEmpty()) {
						for (PeigCoreActionRecord actionRecord : actionRecords) { 
							engine.addActionOutputRecord(actionRecord);
						}							
						internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_REPLICA_FACTOR_ACK;
					}
					return;		
				case PEIG_RC_FLS:
					// The first input record of the local-factor synchro type completes the
					// exchange; later matches are never reached because the branch returns.
					for (PeigCoreActionRecord actionRecord : engine.getAllActionInputRecords()) {
						if (actionRecord.getObjectType() == EOPTypeName.IDO_TYPE_LOCAL_FACTOR_SYNCHRO) {
							engine.doUpdateAllObjects(myIdRecord, this, false, true, true);
							engine.getWaitingControl().setWaitingRequest(false);
							engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
							
							// Re-checked after the object update, since that update may change
							// what checkRfSync reports.
							if (!isRfSyncReceived && engine.localFactorMain.getUtils().checkRfSync(engine)) {
								isRfSyncReceived = true;
							}
							
							ArrayList<PeigCoreActionRecord> removeList1 = new ArrayList<PeigCoreActionRecord>();
							List<PeigCoreActionRecord> actionRecords1 = engine.localFactorMain.getSynchro().doPrepareSynchronizeRf(removeList1, myIdRecord.getSpid(), engine, (PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF), isTargetPeigRf);							
							if (!actionRecords1.isEmpty()) {
								for (PeigCoreActionRecord actionRecord1 : actionRecords1) { 
									engine.addActionOutputRecord(actionRecord1);
								}							
								internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_REPLICA_FACTOR_ACK;
							}
							return;							
						}
					}
					// Without a synchro record, the branch replies FLS on the local link and keeps
					// waiting for one.
					engine.getWaitingControl().setWaitingRequest(true);
					internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
					engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_FLS);
					engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
					engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
					lfResult = PeigReturnCode.PEIG_RC_FLS;
					return;		
				// Any other secondary status asks the user to recall the local link. Both answers
				// keep waiting; only a true answer sends NAU.
				default:
					engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
					engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
					if (engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.RECALL_LOCAL_LINK, null, engine.getIndex(), null)) {
						engine.getWaitingControl().setWaitingRequest(true);
						engine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
						engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
						engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NAU);
						lfResult = PeigReturnCode.PEIG_RC_NAU;
					} else {
						// A false answer sends no status parameter and only sets OK on the engine.
						engine.getWaitingControl().setWaitingRequest(true);
						engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
					}										
				return;	
			}
		}
		// Thrown for every internal state other than waiting for object synchronization.
		throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
	}

}
