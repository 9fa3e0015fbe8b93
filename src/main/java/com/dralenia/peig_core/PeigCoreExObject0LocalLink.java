package com.dralenia.peig_core;
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigObjectInternalStatus;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.util.encoding.Base64;
import java.io.ByteArrayOutputStream;
import java.util.List;
import com.dralenia.exception.NetworkOperationException;
import com.dralenia.peig_core.enums.HomeAimMode;
import com.dralenia.tools.Arrays;
import static com.dralenia.peig_core.enums.AuthVectorType.*;
import static com.dralenia.peig_core.enums.EOPTypeName.*;
import static com.dralenia.peig_core.enums.PeigObjectMethod.*;
import static com.dralenia.peig_core.enums.PeigObjectParameter.*;
import com.dralenia.R2.LocalRequestType;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.peig_core.enums.LCParamName;
import java.util.ArrayList;
import com.dralenia.peig_core.local_factor.PeigLocalFactorIndex;
import com.dralenia.env.PeigCoreEnv;
import com.dralenia.peig.communication.PeigSender;
import com.dralenia.peig_core.enums.ReplicaType;
import java.nio.ByteBuffer;


/**
 * Local link (meeting room) handling of the PEIG management extension object.
 */
public class PeigCoreExObject0LocalLink {

	/**
	 * Replica role chosen in createMeetingRoomByStory1; displayMeetingRoomUserMessage uses it to
	 * pick which confirmation to show.
	 */
	private PeigObjectParameter action = PeigObjectParameter.POMP_UNKNOWN;
	/**
	 * Step guard: createMeetingRoomByStory1 sets OIS_INIT, and createMeetingRoomByStory2 accepts
	 * only that value before advancing it.
	 */
	private PeigObjectInternalStatus internalStatus = PeigObjectInternalStatus.OIS_UNKNOWN;
	PeigCore peig = null;
	/**
	 * Signature over the concatenated meeting room story; it is the input for both the meeting
	 * room id and valuePK.
	 */
	private byte[] localLinkSecret = null;
	/**
	 * Filled only by createMeetingRoomByStory2 when the input carries POMP_R_CONFIRMATION_ICON;
	 * stays null otherwise.
	 */
	private byte[] confirmationIcon;
	private boolean isLocalReplicaStatusUpdated = false;
	private int localLinkCommunication = -1;
	private PeigReturnCode lfResult = PeigReturnCode.PEIG_RC_UNKNOWN;
	private boolean isPrimaryLocalFactor = false;
	private boolean isSecondaryLocalFactor = false;
	private boolean isPrimaryLocalFactorInit = false;
	private boolean isSecondaryLocalFactorInit = false;
	private List<String> lfList = null;
	private boolean isBacwardLfSync = false;
	private String newR3homeAimUrl = null;
	private PeigReturnCode tmpResult = PeigReturnCode.PEIG_RC_UNKNOWN;
	private char[] oldHomeAimSpid = null;
	private boolean isConfirmationPrepared = false;
	private boolean isNoReplica = false;
	private List<PeigCoreAimIdRecord> aimIds = null;
	private boolean isSecondaryPeig = false;
	private boolean isRfAck = false;
	private boolean isRfSyncReceived = false;
	private boolean isTargetPeigRf = false;
	private boolean isReplicaConfirmed = false;
	/**
	 * Story pieces built from the story keyboard; their order fixes the signed bytes and is passed
	 * unchanged to the primary confirmation.
	 */
	private List<byte[]> meetingRoomStory = null;

	private PeigCoreExObject0 eo0Main;

	private String meetingRoomNameAlgorithm;
	/**
	 * Hash algorithm name from PO_PROF_HASH_ALGORITHM; the same name is used for both hash rounds.
	 */
	private String valueKHashAlgorithm;
	/**
	 * First hash round: getValueK applied to localLinkSecret.
	 */
	private byte[] valuePK;
	/**
	 * Second hash round: getValueK applied to valuePK, so valueK = H(H(localLinkSecret)).
	 */
	private byte[] valueK;
	private String signatureCodingName;
	private int randomStringLength;
	
	public int MAX_SECONDARY_LINK_CALLS = 10;

	public PeigCoreExObject0LocalLink(PeigCoreExObject0 eo0Main) 
	{
		this.eo0Main = eo0Main;
	}


	void displayMeetingRoomUserMessage(PeigCoreEngine engine) throws Exception {                 
		// For the secondary role a confirmation is shown only once an icon has arrived; with a
		// null icon nothing is displayed.
		if(action == PeigObjectParameter.POMP_SECONDARY_REPLICA) {
			if(confirmationIcon != null) {
				engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.PREPARE_CONFIRMATION, confirmationIcon, engine.getIndex(), null);
			}
		}
		if(action == PeigObjectParameter.POMP_PRIMARY_REPLICA) {
			// For the primary role the story is shown with no icon. The two checks are
			// independent, but action holds one value, so at most one confirmation is shown.
			engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.START_SECONDARY_PEIG, null, engine.getIndex(), meetingRoomStory);
		}
	}


	void createMeetingRoomByStory1(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception 
	{
		internalStatus = PeigObjectInternalStatus.OIS_INIT;
		
		byte[] mrsKey = null;
		// Integer.MAX_VALUE means no matching record exists; an empty record with a type-0 profile
		// is added and the search repeated, so index points at the new record.
		int index = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_CREATE_MEETING_ROOM_BY_STORY, idRecord);
		if(index == Integer.MAX_VALUE) {
			PeigCoreExtObjectRecord extObjectRecord = new PeigCoreExtObjectRecord();
			PeigCoreExtObjectProfile profile = new PeigCoreExtObjectProfile();
			profile.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			idRecord.addExObjectRecord(extObjectRecord, profile);
			index = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_CREATE_MEETING_ROOM_BY_STORY, idRecord);
		}
		
		if(engine.getActionInputRecord() != null && !engine.getActionInputRecord().isClearEmpty())
		{
			if(engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS))
			{
				PeigReturnCode replicaAimTmpStatus = engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
				// Only OK or IDP is accepted as replica status; any other value aborts with an
				// exception.
				if( (replicaAimTmpStatus != PeigReturnCode.PEIG_RC_OK) && (replicaAimTmpStatus != PeigReturnCode.PEIG_RC_IDP) ) {
					throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
				}
			}
			
			PeigReturnCode lfReferenceStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
			// Status defaults to UNKNOWN when the parameter is absent. The same assignment is
			// repeated in the second pass with the same input record, so both passes give the same
			// value.
			lfReferenceStatus = engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_STATUS) == true ? engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.PO_PROF_LF_STATUS) : lfReferenceStatus;
			engine.setLfReferenceStatus(lfReferenceStatus);
		}

		// Primary is the default. If the input has both replica parameters, the secondary check
		// runs later and wins.
		action = PeigObjectParameter.POMP_PRIMARY_REPLICA;
		
		if(engine.getActionInputRecord() != null && !engine.getActionInputRecord().isClearEmpty())
		{
			// Lock and buffer settings go to the profile at index in the engine's active id
			// record, while the sync settings below go to idRecord at the same index.
			if(engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY)) {
				engine.getActIdRecord().getExtObjectProfile(index).setLfLockDelay(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY));
			}
			
			if(engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT)) {
				engine.getActIdRecord().getExtObjectProfile(index).setLfLockBundleCount(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT));
			}
			
			if(engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME)) {
				engine.getActIdRecord().getExtObjectProfile(index).setLfBufferTime(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME));
			}
			
			if(engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED)) {
				engine.getActIdRecord().getExtObjectProfile(index).setLocalFactorBufferRefreshEnabled(engine.getActionInputRecord().getBooleanActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED));
			}
			

			if(engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID)) {
				
				// The string parameter gives the vector type and its secondary list gives the
				// reference ids; types other than personal or comfort factor are ignored.
				AuthVectorType authVector = AuthVectorType.create(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID));
				List<Integer> initReferences = engine.getActionInputRecord().getIntListActionSecondaryParameters(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID);
				if(authVector == AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR) {
					engine.localFactorMain.getControl().setInitPersonalFactorReferenceId(initReferences);
				}
				if(authVector == AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR) {
					engine.localFactorMain.getControl().setInitComfortFactorReferenceId(initReferences);
				}
			}

			PeigReturnCode lfReferenceStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
			lfReferenceStatus = engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_STATUS) == true ? engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.PO_PROF_LF_STATUS) : lfReferenceStatus;
			engine.setLfReferenceStatus(lfReferenceStatus);
			
			if(engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM))
			{
				String lfSyncHmacAlgorithm = engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM);
				idRecord.getExtObjectProfile(index).setLocalFactorHmacAlgorithm(lfSyncHmacAlgorithm);
			}
			if(engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING))
			{
				String lfSyncVectorCoding = engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING);
				idRecord.getExtObjectProfile(index).setLocalFactorCoding(lfSyncVectorCoding);
			}
			if(engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_ALGORITHM))
			{
				String lfSyncEncryptionAlgorithm = engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_ALGORITHM);
				idRecord.getExtObjectProfile(index).setLocalFactorEncryptionAlgorithm(lfSyncEncryptionAlgorithm);
			}
			if(engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH))
			{
				int lfSyncEncryptionKeyLength = engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH);
				idRecord.getExtObjectProfile(index).setLocalFactorEncryptionKeyLength(lfSyncEncryptionKeyLength);
			}
			if(engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)) {
				action = PeigObjectParameter.POMP_PRIMARY_REPLICA;
			}
			if(engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)) {
				action = PeigObjectParameter.POMP_SECONDARY_REPLICA;
			}
			
			if(engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_MRS_LENGTH)) {
				idRecord.getExtObjectProfile(index).setMrsLength(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.POMP_SYNC_MRS_LENGTH));
			}

			if(engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_MRS_KEY)) {
				// mrsKey stays null when this parameter is absent and is passed to
				// doSessionUkpSign as is.
				mrsKey = engine.getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_SYNC_MRS_KEY);
			}
		}
		
		// The recall flag is cleared before updateLf, which receives this object and the full list
		// of action input records.
		engine.getPeigCore().getIO().setRecallConfirmReplica(false);
		engine.localFactorMain.getUpdate().updateLf(idRecord, engine, idRecord.getExtObjectRecord(index), engine.getAllActionInputRecords(), this);
	
		PeigCoreWaitControlRecord waitCtrl = new PeigCoreWaitControlRecord();
		// From here on the input record is dereferenced without a null check, so this method needs
		// one to be present.
		waitCtrl.setCommand(engine.getActionInputRecord().getActionWaitingCommand());
		waitCtrl.setDelay(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PAR_WAITING_DELAY));
		waitCtrl.setWaitingRequest(true);
		waitCtrl.setPersonalObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
		waitCtrl.setPersonalObjectMethod(PeigObjectMethod.POM_PEIG_LOCAL_LINK);

		try {
			// GRR means a replica is impossible and LRD means a local replica is blocked. Either
			// early return leaves the waiting control uninstalled and no meeting room created.
			if(isReplicaImpossible(engine.getSpid(), engine)) {
				engine.setStatusPeig(PeigReturnCode.PEIG_RC_GRR);
				return;
			}
			if(isBlockingLocalReplica(engine.getSpid(), engine)) {
				engine.setStatusPeig(PeigReturnCode.PEIG_RC_LRD);
				return;
			}
		} catch(Exception e) {
			// Only an exception with exactly this message becomes SCE; any other exception is
			// rethrown unchanged.
			if("PEIG Core - secondary communication error ".equals(e.getMessage())) {
				engine.setStatusPeig(PeigReturnCode.PEIG_RC_SCE);
				return;
			}
			else throw e;
		}

		// The display request and waiting control are set only after both replica checks pass.
		waitCtrl.setDisplayRequest(true);
		engine.setWaitingControl(waitCtrl);
		
		byte[][] storyKeyboard = engine.getActionInputRecord().getStoryKeyboard();
		if(storyKeyboard == null) throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		
		meetingRoomStory = createFamiliarizationStory(idRecord, index, storyKeyboard);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Pieces are joined in list order, e.g. {1,2} and {3} give {1,2,3}; reordering the story
        // changes the signature and so the meeting room id.
        for(byte[] s: meetingRoomStory){
        	baos.write(s);
        }
		localLinkSecret = PeigCoreMath.doSessionUkpSign(baos.toByteArray(), mrsKey, idRecord.getSecurityProfile());
        
		// The HMAC name and signature coding name are both required to derive the meeting room id;
		// if either is missing the method throws.
		if(!engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PAR_STORY_KEYBOARD_HMAC)) throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		if(!engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_SIGNATURE_CODING_NAME)) throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		byte[] meetingRoomId = PeigCoreMath.getMeetingRoomId(
				localLinkSecret, 
				engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PAR_STORY_KEYBOARD_HMAC), 
				engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_SIGNATURE_CODING_NAME));

		engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
		// The id is sent Base64-encoded in the output record, and the raw bytes are kept in the
		// local-factor utils.
		engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_MEETING_ROOM_ID, Base64.encode(meetingRoomId));
		engine.localFactorMain.getUtils().setMeetingRoomId(meetingRoomId);
		
		addReplicaAimList(engine, idRecord);
		
		valueKHashAlgorithm = engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_HASH_ALGORITHM);
		// A missing algorithm or a null result from either hash round aborts the method.
		if(valueKHashAlgorithm == null) throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		valuePK = PeigCoreMath.getValueK(localLinkSecret, valueKHashAlgorithm);
		if(valuePK == null) throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		valueK = PeigCoreMath.getValueK(valuePK, valueKHashAlgorithm);	
		if(valueK == null) throw new UnsupportedOperationException("PEIG Core - unsupported feature ");

		// The anti-attack item and its reference are both built from valueK with the LOCAL_LINK_K
		// vector type and the core's output version; the AOK for this method is then postponed.
		engine.prepareLocalLinkAntiAttack(idRecord, valueK, AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_K, engine.getPeigCore().getOutVersion());
		engine.prepareLocalLinkAntiAttackReference(idRecord, valueK, AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_K, engine.getPeigCore().getOutVersion());
		engine.setAokPosponedExtObject(EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_CREATE_MEETING_ROOM_BY_STORY);
	}


	void createMeetingRoomByStory2(PeigCoreEngine engine) 
	{
		// Valid only directly after createMeetingRoomByStory1; a second call, or a call without
		// step one, finds another status and throws.
		if(internalStatus == PeigObjectInternalStatus.OIS_INIT) {
			// The icon is optional; without it confirmationIcon keeps its previous value, which
			// may be null.
			if(engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON))
			{
				confirmationIcon = engine.getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON);
			}
			internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_SECONDARY_PEIG_START;
		}
		else throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
	}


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
                if(e.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R5_0 || e.getPeigCore().getSecondaryOutVersion() >= 10) {
                    e.getActionOutputRecord().addActionParameter(POMP_SYNC_PEIG_REPLICA_AIM_ID, r.getSpid());
                }
            }
        }
        if (e.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R5_0 || e.getPeigCore().getSecondaryOutVersion() >= 10) {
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


  /**
   * Sends one POM_SYNCHRONIZE_GET_PEIG_MAP action for primarySpid to the replica AIM. It resets
   * the local replica when no record exists for the replica AIM spid or the reported replica count
   * is below two.
   */
  private void updateOtherLocalReplica(char[] primarySpid, PeigCoreEngine pcem)
    throws NetworkOperationException {
    // The peig map sync needs out version 6 on at least one side; otherwise the method returns
    // without changing anything.
    if (pcem.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_0 && pcem.getPeigCore().getSecondaryOutVersion() < 6) return;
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
          if (pcem.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_0 && pcem.getPeigCore().getSecondaryOutVersion() < 6)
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


    /**
     * Runs the step for the current internalStatus and then handles a pending PEIG_RC_RHM result.
     * localFinished is passed to the handlers that may end local communication, and rec to the
     * handlers that write the AIM map or the replica home AIM. Any exception from a handler
     * propagates and leaves internalStatus where the handler left it.
     */
    void primaryLocalLinkWait(PeigCoreIdRecord rec, PeigCoreEngine peigEngine, boolean localFinished) throws Exception
    {      
        // Both versions below 5 means the call returns at once, with no state change and no output
        // written.
        if(peigEngine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R3_1 || peigEngine.getPeigCore().getSecondaryOutVersion() >= 5){
            
            // V6+
            if(peigEngine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0 ||
                peigEngine.getPeigCore().getSecondaryOutVersion() >= 6) {
                // Version 6 or higher on either side syncs the maps first, before the direction is
                // set and before the step runs.
                eo0Main.syncPeigMaps(peigEngine);
            }            
            
            // V5+
            automaticDirection(peigEngine);

            // OIS_FINISHED has no case, so a call after the link has ended reaches the default
            // branch and throws.
            switch(internalStatus)
            {
                case OIS_INIT:
                {
                    // Only the initial state looks at the engine method, so the same object serves
                    // the two meeting room variants and the plain local link.
                    switch(peigEngine.getoMethod()) 
                    {
                        case POM_CREATE_MEETING_ROOM_BY_STORY: 
                            createMeetingRoomByStory2(peigEngine);
                            break;
                        case POM_ENTER_MEETING_ROOM_BY_STORY:
                            enterMeetingRoomByStory2(peigEngine);
                            break;
                        case POM_PEIG_LOCAL_LINK:
                            primaryLocalLink2(rec, peigEngine, localFinished);
                            break;
                        default:    
                            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                    break;                             
                }
                case OIS_WAIT_FOR_SECONDARY_PEIG_START:
                {
                    // Evaluates the partner's answer to the start request; see
                    // primaryLocalLinkWait1.
                    primaryLocalLinkWait1(peigEngine, localFinished); 
                    break;                             
                }
                case OIS_DO_SHARED_SECRET_SYNC:
                {
                    // If the shared secret step moves the state on to OIS_CONFIRM_MEETING_ROOM,
                    // the confirmation and the AIM map write run in this same call instead of
                    // waiting for the next one.
                    primaryLocalLinkSharedSecret(peigEngine); 
                    if(internalStatus == PeigObjectInternalStatus.OIS_CONFIRM_MEETING_ROOM )
                    {
                        primaryLocalLink3(rec, peigEngine); 
                        eo0Main.writeAimMap(rec, peigEngine);
                        if(internalStatus == PeigObjectInternalStatus.OIS_CONFIRM_MEETING_ROOM )
                        {
                            // PRIMARY
                            if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA || action==PeigObjectParameter.POMP_PRIMARY_VERIFICATION || 
                               action==PeigObjectParameter.POMP_PRIMARY_RECOVERY) 
                            {
                                if(internalStatus == PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION)
                                    primaryLocalLinkWait2Prim(rec, peigEngine); 
                            }  
                            // SECONDARY
                            else if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA || action==PeigObjectParameter.POMP_SECONDARY_VERIFICATION || 
                                    action==PeigObjectParameter.POMP_SECONDARY_RECOVERY) 
                            {                                    
                                // SECONDARY
                                
                            }
                            else throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");                            
                        }
                    }
                    break;                             
                }
                case OIS_CONFIRM_MEETING_ROOM:
                {
                    // The AIM map is written after primaryLocalLink3 so that it reflects what that
                    // step produced.
                    primaryLocalLink3(rec, peigEngine); 
                    eo0Main.writeAimMap(rec, peigEngine);
                    if(internalStatus == PeigObjectInternalStatus.OIS_CONFIRM_MEETING_ROOM )
                    {
                        // PRIMARY
                        if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA || action==PeigObjectParameter.POMP_PRIMARY_VERIFICATION || 
                           action==PeigObjectParameter.POMP_PRIMARY_RECOVERY) 
                        {
                            if(internalStatus == PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION)
                                primaryLocalLinkWait2Prim(rec, peigEngine); 
                        }  
                        // SECONDARY
                        else if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA || action==PeigObjectParameter.POMP_SECONDARY_VERIFICATION || 
                                action==PeigObjectParameter.POMP_SECONDARY_RECOVERY) 
                        {                                    
                            // SECONDARY

                        }
                        else throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");                            
                    }
                    break;                             
                }
                // The primary roles wait for the confirmation, the secondary roles do nothing
                // here, and any other action throws.
                case OIS_DO_MEETING_ROOM_COMFIRMATION:
                {
                    // PRIMARY
                    if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA || action==PeigObjectParameter.POMP_PRIMARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_PRIMARY_RECOVERY) 
                    {
                        primaryLocalLinkWait2Prim(rec, peigEngine); 
                    }  
                    // SECONDARY
                    else if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA || action==PeigObjectParameter.POMP_SECONDARY_VERIFICATION || 
                            action==PeigObjectParameter.POMP_SECONDARY_RECOVERY) 
                    {                                    
                        // SECONDARY

                    }
                    else throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");

                    break;                             
                }
                // The two role checks here are separate ifs, not an else chain, so an action
                // outside both groups passes through silently instead of throwing as it does in
                // the earlier states.
                case OIS_MEETING_ROOM_COMFIRMED:
                {
                    // PRIMARY
                    if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA || action==PeigObjectParameter.POMP_PRIMARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_PRIMARY_RECOVERY) 
                    {
                        // Only primary roles advance from the confirmed room; a secondary role in
                        // this state throws.
                        primaryLocalLinkWait3Prim(rec, peigEngine);
                    }  
                    // SECONDARY
                    if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA || action==PeigObjectParameter.POMP_SECONDARY_VERIFICATION || 
                            action==PeigObjectParameter.POMP_SECONDARY_RECOVERY) 
                    {                                    
                        // SECONDARY
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");                            
                    }
                    break;                             
                }
                case OIS_VERIFY_LOCAL_FACTOR:
                {
                    // PRIMARY
                    if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA || action==PeigObjectParameter.POMP_PRIMARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_PRIMARY_RECOVERY) 
                    {
                        // Local factor verification is done only by the primary; a secondary role
                        // here throws.
                        primaryLocalLinkWait4Prim(rec, peigEngine); 
                    }  
                    // SECONDARY
                    if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA || action==PeigObjectParameter.POMP_SECONDARY_VERIFICATION || 
                            action==PeigObjectParameter.POMP_SECONDARY_RECOVERY) 
                    {                                    
                        // SECONDARY
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");                            
                    }
                    break;                             
                }
                case OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT:
                {
                    // PRIMARY
                    if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA || action==PeigObjectParameter.POMP_PRIMARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_PRIMARY_RECOVERY) 
                    {
                        // Only the replica variant of the primary flags replica RF sync before
                        // waiting for the synchronization result; verification and recovery leave
                        // the flag as it was.
                        if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA) peigEngine.setReplicaRfSync(true);
                        primaryLocalLinkWait5Prim(rec, peigEngine); 
                    }  
                    // SECONDARY
                    if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA || action==PeigObjectParameter.POMP_SECONDARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_SECONDARY_RECOVERY) 
                    {                                    
                        // SECONDARY
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");                            
                    }
                    break;                             
                }
                case OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION:
                {
                    // PRIMARY
                    if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA || action==PeigObjectParameter.POMP_PRIMARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_PRIMARY_RECOVERY) 
                    {
                        // This state belongs to the secondary side, so a primary role throws.
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");                            
                    }  
                    // SECONDARY
                    if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA || action==PeigObjectParameter.POMP_SECONDARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_SECONDARY_RECOVERY) 
                    {                                    
                        // SECONDARY
                        if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA) peigEngine.setReplicaRfSync(true);
                        primaryLocalLinkWait6Sec(rec, peigEngine); 
                    }
                    break;                             
                }
                case OIS_WAIT_FOR_REPLICA_FACTOR_ACK:
                {
                    // PRIMARY
                    if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA || action==PeigObjectParameter.POMP_PRIMARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_PRIMARY_RECOVERY) 
                    {
                        // Waiting for the replica factor ack is also secondary-only; a primary
                        // role throws.
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");                            
                    }  
                    // SECONDARY
                    if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA || action==PeigObjectParameter.POMP_SECONDARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_SECONDARY_RECOVERY) 
                    {                                    
                        // SECONDARY
                        primaryLocalLinkWait7Sec(peigEngine); 
                    }
                    break;                             
                }
                case OIS_DO_FINISH:
                {
                    // The replica home AIM is set from rec before the link is ended, so
                    // primaryLocalLinkEnd runs with it already in place.
                    eo0Main.setReplicaHomeAim(rec, peigEngine);
                    primaryLocalLinkEnd(peigEngine); 
                    break;                             
                }
                default: 
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
             
        }
        else
        {
            // Reached only when both versions are below 5.
            return;
        }
        
        // Runs after whichever state branch ran, so any step that leaves PEIG_RC_RHM in tmpResult
        // triggers the secondary calls in the same invocation.
        if(tmpResult == PeigReturnCode.PEIG_RC_RHM)
        {
            // wait for secondary AIM
            try {
                    // Pause of about one second before the first call; an interrupt triggers one
                    // more second of sleep, and the interrupt flag is restored only if that second
                    // sleep is interrupted too.
                    Thread.sleep(1000);
                } catch(InterruptedException ex) {
                    try {
                            Thread.sleep(1000);
                        } catch(InterruptedException ex2) { Thread.currentThread().interrupt();}
                }
            // call secondary
            secondaryLocalLink(newR3homeAimUrl, peigEngine.getIndex(),
                                peigEngine.getPeigCore().getPeigCoreEnv(), 
                                peigEngine.getPeigCore().getR5Sender(), 
                                true, true, peigEngine);
            
            // Example: if every answer is AIM_RC_UMR, the repeat loop runs until cnt reaches 10
            // and tmpResult is then replaced by AIM_RC_MET.
            int cnt=0;
            // Repeats only when the first answer is AIM_RC_UMR or AIM_RC_CMR; any other answer
            // goes straight to the reporting step.
            if(tmpResult == PeigReturnCode.AIM_RC_UMR || tmpResult == PeigReturnCode.AIM_RC_CMR)
            {
                do
                {
                    try {                
                            Thread.sleep(1000);
                        } catch(InterruptedException ex) {
                            try {
                                    Thread.sleep(1000);
                                } catch(InterruptedException ex2) { Thread.currentThread().interrupt();}
                        }            
                    // Repeat calls pass false where the first call passed true, and keep the same
                    // URL, index, environment and sender.
                    secondaryLocalLink(newR3homeAimUrl, peigEngine.getIndex(),
                                        peigEngine.getPeigCore().getPeigCoreEnv(), 
                                        peigEngine.getPeigCore().getR5Sender(), 
                                        false, true, peigEngine);
                    cnt++;
                } while((tmpResult == PeigReturnCode.AIM_RC_UMR || tmpResult == PeigReturnCode.AIM_RC_CMR) && cnt<MAX_SECONDARY_LINK_CALLS);
                // reached max amount of iterations
                if(cnt>=MAX_SECONDARY_LINK_CALLS && (tmpResult == PeigReturnCode.AIM_RC_UMR || tmpResult == PeigReturnCode.AIM_RC_CMR)) tmpResult = PeigReturnCode.AIM_RC_MET;
            }
            peigEngine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            // PEIG_RC_COR and PEIG_RC_RLI are both reported as PEIG_RC_OK; every other code,
            // including AIM_RC_MET after the cap, is reported unchanged.
            if(tmpResult == PeigReturnCode.PEIG_RC_COR || tmpResult == PeigReturnCode.PEIG_RC_RLI)
            {
                peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                peigEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,PeigReturnCode.PEIG_RC_OK); 
            }
            else
            {
                peigEngine.setStatusPeig(tmpResult);
                peigEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,tmpResult); 
            }

            // A further request is awaited, and OIS_DO_FINISH makes the next call run the finish
            // branch, which overrides whatever state the step left.
            peigEngine.getWaitingControl().setWaitingRequest(true);
            internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
            
        }
    }
    
    /**
     * Handles the partner's reply while waiting for the secondary device to start, and either
     * moves on to the shared secret sync, ends the link with a status, or asks for a recall.
     * Callers must be in OIS_WAIT_FOR_SECONDARY_PEIG_START. A reply without a status leaves
     * retCode at PEIG_RC_UNKNOWN, so it lands in the recall branch at the end.
     */
    private void primaryLocalLinkWait1(PeigCoreEngine peigEngine, boolean localFinished) throws Exception
    {
        if(internalStatus != PeigObjectInternalStatus.OIS_WAIT_FOR_SECONDARY_PEIG_START)
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");

        // The replica home AIM parameters are set before the delay and before the reply is read.
        peigEngine.localFactorMain.setReplicaHomeAimParams(peigEngine);
        // The value passed on depends on the version: 7 or higher passes the delay as it is, older
        // versions multiply it by 1000, so a delay of 3 becomes 3000. A delay of zero or less
        // skips the call.
        if(peigEngine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_1 || peigEngine.getPeigCore().getSecondaryOutVersion() >= 7){
            if(peigEngine.getWaitingControl().getDelay() > 0) PeigCoreMath.getWaitDelay(peigEngine.getWaitingControl().getDelay());
        }else{
            if(peigEngine.getWaitingControl().getDelay() > 0) PeigCoreMath.getWaitDelay(peigEngine.getWaitingControl().getDelay()*1000);
        }
        
        PeigReturnCode retCode = PeigReturnCode.PEIG_RC_UNKNOWN;
        // An absent, clear-empty or parameterless input record skips all reply handling, so
        // retCode stays PEIG_RC_UNKNOWN.
        if(peigEngine.getActionInputRecord() != null && !peigEngine.getActionInputRecord().isClearEmpty() && !peigEngine.getActionInputRecord().getParameters().isEmpty())
        {
            if(peigEngine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS))
            {
                retCode = peigEngine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
                // Local communication is closed only when the caller reports it is still open, and
                // only once a status has arrived.
                if(!localFinished) peigEngine.getPeigCore().getIO().finishLocalCommunication();
            }
            
            // Only PEIG_RC_OK and AIM_RC_MRC are taken as acceptance; every branch inside returns
            // or throws, so the code chain below sees only other codes.
            if(retCode == PeigReturnCode.PEIG_RC_OK || retCode == PeigReturnCode.AIM_RC_MRC)
            {
                byte[] tmpK= peigEngine.getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_PSP_SUCCESSOR_K);
                // A reply without a successor K skips the comparison and the auth vector checks
                // that follow it.
                if(tmpK != null)
                {
                    // The check recomputes K from valueK and its hash algorithm and compares it
                    // byte for byte with the value the partner sent.
                    if(!PeigCoreMath.areEqual(tmpK, PeigCoreMath.getValueK(valueK, valueKHashAlgorithm)))
                    {
                        peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_ICF);
                        peigEngine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        peigEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_ICF);
                        peigEngine.getWaitingControl().setWaitingRequest(true);
                        internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                        return;
                    }
                    else
                    {
                        // A matching K without a local-link auth vector item ends with AIM_RC_ADM,
                        // and an item that failed ends with AIM_RC_MAD; both report the code and
                        // go to OIS_DO_FINISH.
                        if(peigEngine.getAuthVectorResultItem(AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_K)==null)
                        {
                            peigEngine.setStatusPeig(PeigReturnCode.AIM_RC_ADM);
                            peigEngine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                            peigEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_ADM);
                            peigEngine.getWaitingControl().setWaitingRequest(true);
                            internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                            return;
                        }
                        else if(!peigEngine.getAuthVectorResultItem(AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_K).isSuccess())
                        {
                            peigEngine.setStatusPeig(PeigReturnCode.AIM_RC_MAD);
                            peigEngine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                            peigEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_MAD);
                            peigEngine.getWaitingControl().setWaitingRequest(true);
                            internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                            return;
                        }
                    }
                }

                if(peigEngine.getAuthVectorResultItem(AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_K)==null)
                {
                    peigEngine.setStatusPeig(PeigReturnCode.AIM_RC_ADM);
                    peigEngine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    peigEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_ADM);
                    peigEngine.getWaitingControl().setWaitingRequest(true);
                    internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                    return;
                }

                // On a successful local-link auth item, PK and the partner's status go out with
                // POM_PEIG_LOCAL_LINK as the next action, and the state moves to the shared secret
                // sync.
                if(peigEngine.getAuthVectorResultItem(AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_K).isSuccess())
                {
                    if(valuePK != null)
                    {
                        peigEngine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        peigEngine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_PSP_VALUE_PK, valuePK);
                        peigEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, retCode); 

                        PeigObjectMethod nextMethod = PeigObjectMethod.POM_PEIG_LOCAL_LINK;
                        internalStatus = PeigObjectInternalStatus.OIS_DO_SHARED_SECRET_SYNC;
                        peigEngine.getActionOutputRecord().setAction(nextMethod);
                        peigEngine.getWaitingControl().setWaitingRequest(true);
                        peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                        return;
                    }
                    else
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                else
                {   
                    // A failed auth item ends the link at once with the partner's code, without
                    // awaiting a further request and without writing the output record.
                    peigEngine.getWaitingControl().setWaitingRequest(false);
                    peigEngine.setStatusPeig(retCode);
                    internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                    return;
                }
            }
        }       

        // Each of the following codes ends the link: no further request is awaited, the state
        // becomes OIS_FINISHED, and the code becomes the engine status. PEIG_RC_NAP is the
        // exception, leaving the previous status in place.
        if(retCode == PeigReturnCode.PEIG_RC_NAP)
        {   
            peigEngine.getWaitingControl().setWaitingRequest(false);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }
        else if(retCode == PeigReturnCode.AIM_RC_MET)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.AIM_RC_MET);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        } 
        else if(retCode == PeigReturnCode.AIM_RC_MCT)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.AIM_RC_MCT);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        } 
        else if(retCode == PeigReturnCode.PEIG_RC_DR)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_DR);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }
        else if(retCode == PeigReturnCode.AIM_RC_MAD)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.AIM_RC_MAD);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }
        else if(retCode == PeigReturnCode.PEIG_RC_OPV)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_OPV);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }
        else if(retCode == PeigReturnCode.PEIG_RC_GRR)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_GRR);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }
        else if(retCode == PeigReturnCode.PEIG_RC_DGR)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_DGR);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }     
        else if(retCode == PeigReturnCode.PEIG_RC_RHE)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_RHE);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }          
        else if(retCode == PeigReturnCode.PEIG_RC_URM)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_URM);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }
        else
        {
            // Any other code, including PEIG_RC_UNKNOWN, asks the user through the IO layer to
            // recall the local link. On confirmation PEIG_RC_NAU is reported and the state goes to
            // OIS_DO_FINISH. Otherwise the state stays unchanged, so the next call handles this
            // wait again.
            if(peigEngine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.RECALL_LOCAL_LINK, 
                                 null, peigEngine.getIndex(), null))
            {
                peigEngine.getWaitingControl().setWaitingRequest(true);
                peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
                peigEngine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                peigEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NAU);
                lfResult=PeigReturnCode.PEIG_RC_NAU;
                internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
            }
        }
    }


    /*
     * Object 0 - PEIG mgmt
     * Local link between PEIG Objects: shared secret synchronization and meeting room confirmation.
     *
     * When the PEIG shared secrets are not the same on both links, or their secretRefreshID differs, the procedure ends with PEIG_RC_URM.
     */

    /**
     * It is used to verify and adjust result from SharedSecretSync.
     */
    private void primaryLocalLinkSharedSecret(PeigCoreEngine eaInters) throws Exception{
        // Any call made outside the shared-secret sync state is rejected with an exception instead
        // of being ignored.
        if(internalStatus != PeigObjectInternalStatus.OIS_DO_SHARED_SECRET_SYNC){
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        // Starts as UNKNOWN, so a missing record or a record without POMP_R_STATUS counts as "no
        // reported status" and falls through to the secret checks below.
        PeigReturnCode tmpResult = PeigReturnCode.PEIG_RC_UNKNOWN;
        if(eaInters.getActionInputRecord()!=null && eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
            tmpResult = eaInters.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
        }

        // On RHM the home aim changes; internalStatus is left alone, so the object stays in the
        // sync state. When both replica parameters are present, SECONDARY is tested last and wins.
        if(tmpResult==PeigReturnCode.PEIG_RC_RHM){
            eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_RHM);
            this.tmpResult = PeigReturnCode.PEIG_RC_RHM;
            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID)){
                newR3homeAimUrl = eaInters.getActionInputRecord().getStringSecondaryActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
                if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)){
                    action = PeigObjectParameter.POMP_PRIMARY_REPLICA;
                }
                if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)){
                    action = PeigObjectParameter.POMP_SECONDARY_REPLICA;
                }
                changeMyHomeAim(eaInters);
            }
            return;
        }

	    // Any reported status other than UNKNOWN or OK is a failure from the other side. The
	    // confirmation display is finished, waiting stops and that status is passed on; for
	    // example a returned URM ends with status URM and state OIS_FINISHED.
	    if(tmpResult!= PeigReturnCode.PEIG_RC_UNKNOWN && tmpResult != PeigReturnCode.PEIG_RC_OK){
	        eaInters.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, eaInters.getIndex(), null);
	        eaInters.getWaitingControl().setWaitingRequest(false);
	        eaInters.setStatusPeig(tmpResult);
	        internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
	        return;
	    }

        // These actions skip the secret comparison and go straight to meeting room confirmation.
        // POMP_PRIMARY_REPLICA and a still-UNKNOWN action are not listed, so they continue to the
        // checks below.
        if(action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION || action == PeigObjectParameter.POMP_PRIMARY_RECOVERY ||  action == PeigObjectParameter.POMP_SECONDARY_REPLICA || action == PeigObjectParameter.POMP_SECONDARY_VERIFICATION || action == PeigObjectParameter.POMP_SECONDARY_RECOVERY){
            internalStatus = PeigObjectInternalStatus.OIS_CONFIRM_MEETING_ROOM;
            eaInters.getWaitingControl().setWaitingRequest(true);
            eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
            return;
        }

        // With no record there is nothing to compare, so the state stays as it is and the engine
        // waits for the next request.
        if(eaInters.getActionInputRecord()==null){
            eaInters.getWaitingControl().setWaitingRequest(true);
            eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
            return;
        }
        // The other side reports no secret, so the local encryption is initialised first if this
        // side has none either. The step does not return, so a POMP_SYNC_LF_INTERNAL_KEY in the
        // same record is still checked below.
        if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PAR_PEIG_NO_SECRET)){
            if(eaInters.localFactorMain.isCurrentPeigSharedSecretEmpty()) {
            	eaInters.localFactorMain.getSynchro().initPeigEncryption();
            }
            eaInters.localFactorMain.setReplicaSharedSecretSync(true);
            internalStatus = PeigObjectInternalStatus.OIS_CONFIRM_MEETING_ROOM;

        }

        //Check if LF is ok
        if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_INTERNAL_KEY)){

            // The version is checked over all input records before any key is decrypted.
            eaInters.getLocalFactorMain().getUpdate().verifyPeigVersion(eaInters.getAllActionInputRecords());
            //update Local Factor
            for(int index = 0; index< eaInters.getAllActionInputRecords().size(); index++){
                if(!eaInters.getAllActionInputRecords().get(index).isActionParameter(PeigObjectParameter.POMP_SYNC_LF_INTERNAL_KEY)) continue;
                // The first record fills an empty secret slot, so later records are compared
                // against it. With two records, the first stores its secret and ID and the second
                // must match both. A refresh ID that is not numeric makes Long.parseLong throw
                // NumberFormatException out of this method.
                byte[] main = eaInters.localFactorMain.getUpdate().doPeigPrimaryDecryption(eaInters.getAllActionInputRecords().get(index).getByteActionParameter(PeigObjectParameter.POMP_SYNC_LF_INTERNAL_KEY), this);
                //update shared secret ID
                long sharedSecretID = Long.parseLong(eaInters.getAllActionInputRecords().get(index).getStringActionParameter(PeigObjectParameter.PO_PAR_PEIG_SECRET_REFRESH_ID));

                //Check if we have a shared secret
                if(eaInters.localFactorMain.isCurrentPeigSharedSecretEmpty()){
                    //create shared secret
                    eaInters.localFactorMain.setCurrentPeigSharedSecret(main);
                    eaInters.localFactorMain.setCurrentPeigSharedSecretId(sharedSecretID);
                }else{
                    //verify shared secret
                    if(Arrays.areEqual(main, eaInters.localFactorMain.getCurrentPeigSharedSecret())==false){
                        //ERROR: encryption keys are not the same on the links
			            eaInters.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			            // The URM status goes into the output record so that the other link learns
			            // of the mismatch. The state becomes OIS_DO_FINISH rather than FINISHED,
			            // and waiting stays on so that one more exchange can carry it.
			            eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_URM);
			            eaInters.getWaitingControl().setWaitingRequest(true);
			            eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_URM);
			            internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                        return;
                    }else{
                        // Equal secret bytes with a different refresh ID is treated as the same
                        // URM failure.
                        if(sharedSecretID != eaInters.localFactorMain.getCurrentPeigSharedSecretId()){
                            //ERROR: encryption key ID does not match
    			            eaInters.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
    			            eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_URM);
    			            eaInters.getWaitingControl().setWaitingRequest(true);
    			            eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_URM);
    			            internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                            return;
                        }
                    }
                }
            }

            // Reached only when every record matched, or when the first record supplied the
            // secret.
            internalStatus = PeigObjectInternalStatus.OIS_CONFIRM_MEETING_ROOM;

        }

        // Shared exit for the non-failing paths: status OK and keep waiting. internalStatus has
        // changed only if one of the branches above set it.
        eaInters.getWaitingControl().setWaitingRequest(true);
        eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        return;
    }


    /**
     * This method verify incoming request and allow to continue.
     */
    private void primaryLocalLink3(PeigCoreIdRecord currentLocalLink,PeigCoreEngine eaInters) throws Exception{
        // This step accepts only the meeting room state, so primaryLocalLinkSharedSecret must
        // already have moved the object forward.
        if(internalStatus != PeigObjectInternalStatus.OIS_CONFIRM_MEETING_ROOM){
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // The icon is taken whenever it is present, before any branching, so a later request can
        // use an icon that arrived earlier.
        if(eaInters.getActionInputRecord()!=null && !eaInters.getActionInputRecord().isClearEmpty() && eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON)){
            this.confirmationIcon = eaInters.getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON);
        }

        // A null or empty record leads straight to the shared wait at the end.
        if(eaInters.getActionInputRecord()==null || eaInters.getActionInputRecord().isClearEmpty()){
            //Wait for other action
        }else{

            //Here actionInputRecord is filled so this point is runned by other PEIG
            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)){
                // The secondary replica shows the UID wait screen while the decision is pending.
                action = PeigObjectParameter.POMP_SECONDARY_REPLICA;
                //Wait for decision

                eaInters.getPeigCore().getIO().startDisplayActivity(eaInters.getPeigCore().getGuiControl());
                eaInters.getPeigCore().getIO().displayUidWait();

                // Without an icon no confirmation can be prepared. Only an RHM home-aim change is
                // handled, and the method returns without touching the waiting flag or the state.
                if(confirmationIcon==null){
                    if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
                        PeigReturnCode status = eaInters.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
                        if(status== PeigReturnCode.PEIG_RC_RHM){
                            eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_RHM);
                            this.tmpResult = PeigReturnCode.PEIG_RC_RHM;
                            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID)){
                                newR3homeAimUrl = eaInters.getActionInputRecord().getStringSecondaryActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
                                if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)){
                                	action = PeigObjectParameter.POMP_PRIMARY_REPLICA;
                                }
                                if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)){
                                	action = PeigObjectParameter.POMP_SECONDARY_REPLICA;
                                }
                                changeMyHomeAim(eaInters);
                            }
                        }
                    }
                    return; //default message
                }

                if(!isConfirmationPrepared){
                    eaInters.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.PREPARE_CONFIRMATION, confirmationIcon, eaInters.getIndex(), null);
                    isConfirmationPrepared = true;
                }

                // Answers AIM_RC_MRR and waits for object synchronization. Execution still goes on
                // through the checks below for the same record.
                eaInters.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_MRR);
                internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
            }
            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)){
                action = PeigObjectParameter.POMP_PRIMARY_REPLICA;
                // The primary replica moves directly to meeting room confirmation, with no display
                // and no icon.
                internalStatus = PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION;

            }
            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_VERIFICATION)){
                action = PeigObjectParameter.POMP_SECONDARY_VERIFICATION;
            }
            // Tests the field rather than the parameter, so once a secondary verification has
            // started this branch runs again on later records even if the flag is absent.
            if(action == PeigObjectParameter.POMP_SECONDARY_VERIFICATION) {
                if (eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_PRIMARY_PERSONAL_FACTOR)) {
                    isPrimaryLocalFactor = true;
                    eo0Main.isPersonalFactor = true;
                    // A result of Integer.MAX_VALUE means no POM_VERIFY_LF object was found on
                    // this link, so verification is skipped.
                    int number = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, currentLocalLink);
                    if (number != Integer.MAX_VALUE) {
                        //there is a request for verification of LF
                        PeigReturnCode verify = eaInters.localFactorMain.getControl().verifyLocalFactor(currentLocalLink, eaInters, PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, false, false);
                        // UNKNOWN and OK both let the flow continue. Any other result is reported
                        // in both R_STATUS and PO_PROF_LF_STATUS, while the engine status stays OK
                        // and the state moves to OIS_DO_FINISH.
                        if (verify != PeigReturnCode.PEIG_RC_UNKNOWN && verify != PeigReturnCode.PEIG_RC_OK) {
                            eaInters.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                            eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, verify);
                            eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, verify);
                            eaInters.getWaitingControl().setWaitingRequest(true);
                            eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                            internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                            return;
                        }
                    }
                }
                if (eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_INIT_PRIMARY_PERSONAL_FACTOR)) {
                    isPrimaryLocalFactorInit = true;
                    eo0Main.isPersonalFactor = true;
                    int number = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, currentLocalLink);
                    if (number != Integer.MAX_VALUE) {
                        //there is a request for creation of LF
                        PeigLocalFactorIndex createInfo = eaInters.localFactorMain.getControl().createLocalFactor(currentLocalLink, eaInters, number, PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR, action);
                        // Creation has to return exactly OK; unlike verification, an UNKNOWN
                        // result also ends the procedure.
                        if (createInfo.getStatus() != PeigReturnCode.PEIG_RC_OK) {
                            eaInters.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                            eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, createInfo.getStatus());
                            eaInters.getWaitingControl().setWaitingRequest(true);
                            eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                            internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                            return;
                        }
                    }
                }
                if (eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_SECONDARY_PERSONAL_FACTOR)) {
                    isSecondaryLocalFactor = true;
                }

                // No icon yet: keep waiting in the same state until a request carries one.
                if (confirmationIcon == null) {
                    eaInters.getWaitingControl().setWaitingRequest(true);
                    eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                    return;
                }

                eaInters.getPeigCore().getIO().startDisplayActivity(eaInters.getPeigCore().getGuiControl());
                eaInters.getPeigCore().getIO().displayUidWait();

                if (!isConfirmationPrepared) {
                    eaInters.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.PREPARE_CONFIRMATION, confirmationIcon, eaInters.getIndex(), null);
                    isConfirmationPrepared = true;
                }

                eaInters.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_MRR);
                internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
            }

            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_VERIFICATION)){
                action = PeigObjectParameter.POMP_PRIMARY_VERIFICATION;
            }
            // The primary verification moves to meeting room confirmation before its factor flags
            // are recorded.
            if(action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION) {

                internalStatus = PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION;

                if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_PRIMARY_PERSONAL_FACTOR)){
                    isPrimaryLocalFactor = true;
                    eo0Main.isPersonalFactor = true;
                }
                if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_INIT_SECONDARY_PERSONAL_FACTOR)){
                    isSecondaryLocalFactorInit = true;
                }
            }
            // Checked for every action, not only for verification.
            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_SECONDARY_PERSONAL_FACTOR)){
                isSecondaryLocalFactor = true;
            }

            //Primary replica recovery request.
            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_RECOVERY)){
                // Primary recovery always counts as using the primary factor and moves to meeting
                // room confirmation.
                action = PeigObjectParameter.POMP_PRIMARY_RECOVERY;
                isPrimaryLocalFactor = true;
                internalStatus = PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION;
            }
            //Secondary replica recovery request.
            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_RECOVERY)){
                action = PeigObjectParameter.POMP_SECONDARY_RECOVERY;

                // As with secondary verification, a failed factor verification is reported back
                // and finishes the procedure before any confirmation is prepared.
                int number = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT,PeigObjectMethod.POM_VERIFY_LF, currentLocalLink);
                if(number!=Integer.MAX_VALUE) {
                    //there is a request for verification of LF
                    PeigReturnCode verify = eaInters.localFactorMain.getControl().verifyLocalFactor(currentLocalLink, eaInters, PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, false, false);
                    if(verify!=PeigReturnCode.PEIG_RC_UNKNOWN && verify!=PeigReturnCode.PEIG_RC_OK){
                        eaInters.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, verify);
                        eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, verify);
                        eaInters.getWaitingControl().setWaitingRequest(true);
                        eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                        internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                        return;
                    }
                }

                eaInters.getPeigCore().getIO().startDisplayActivity(eaInters.getPeigCore().getGuiControl());
                eaInters.getPeigCore().getIO().displayUidWait();

                if(!isConfirmationPrepared){
                    eaInters.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.PREPARE_CONFIRMATION, confirmationIcon, eaInters.getIndex(), null);
                    isConfirmationPrepared = true;
                }

                eaInters.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_MRR);
                internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
            }

            // Runs after the action branches, so it can override the state they set. For the
            // listed codes the state depends on action: PRIMARY_REPLICA goes to
            // DO_MEETING_ROOM_COMFIRMATION and SECONDARY_REPLICA to
            // WAIT_FOR_OBJECT_SYNCHRONIZATION. Any other action, such as SECONDARY_VERIFICATION
            // with NAU, keeps the state it already had.
            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
				PeigReturnCode status = eaInters.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
				if(status==PeigReturnCode.AIM_RC_MRR || status==PeigReturnCode.PEIG_RC_NAU || status==PeigReturnCode.PEIG_RC_ALF ||
						status==PeigReturnCode.PEIG_RC_LLF || status==PeigReturnCode.PEIG_RC_DGR ||
						status==PeigReturnCode.PEIG_RC_URM || status==PeigReturnCode.PEIG_RC_RHE || status==PeigReturnCode.PEIG_RC_DR){
					if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA) {
						internalStatus = PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION;
					}
					if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA) {
						internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
					}
				}else if(status==PeigReturnCode.PEIG_RC_RHM){

					// Same home-aim handling as in primaryLocalLinkSharedSecret; the return skips
					// the shared wait below.
					eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_RHM);
					this.tmpResult = PeigReturnCode.PEIG_RC_RHM;
					if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID)){
						newR3homeAimUrl = eaInters.getActionInputRecord().getStringSecondaryActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
						if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)){
							action = PeigObjectParameter.POMP_PRIMARY_REPLICA;
						}
						if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)){
							action = PeigObjectParameter.POMP_SECONDARY_REPLICA;
						}
						changeMyHomeAim(eaInters);
					}
					return;
				}else if(status==PeigReturnCode.PEIG_RC_NTD){
					// NTD is answered by adding WFC to the output while the state stays the same.
					eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_WFC);
				}
			}
        }

        // Shared exit: every path that has not returned ends with status OK and waits for the next
        // request.
        eaInters.getWaitingControl().setWaitingRequest(true);
        eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        return;

    }


    /**
     * Handles replies during meeting-room confirmation. DR and ERR both confirm the replica with
     * FINISH_CONFIRMATION and then finish. NAU and RHE finish without confirming. RHM keeps the
     * phase and may redirect the home AIM. Any other code, including a missing status, runs
     * primaryLfVerification1 and may queue synchronization records.
     */
    private void primaryLocalLinkWait2Prim(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {
        if (this.internalStatus != PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        } else {
            // The icon is read before the status dispatch so the DR and ERR confirmations can pass
            // it. A null or clear-empty record leaves any icon kept from an earlier call, which
            // may still be null.
            if ((engine.getActionInputRecord() != null) && (!engine.getActionInputRecord().isClearEmpty())
                    && (engine.getActionInputRecord()
                            .isActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON))) {
                this.confirmationIcon = engine.getActionInputRecord()
                        .getByteActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON);
            }

            // Defaults to UNKNOWN when the record or its status parameter is absent, which routes
            // the reply to the final else branch.
            PeigReturnCode tmpObjectStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
            if ((engine.getActionInputRecord() != null)
                    && (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS))) {
                tmpObjectStatus = engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
            }

            if (tmpObjectStatus == PeigReturnCode.PEIG_RC_DR) {
                engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION,
                        this.confirmationIcon, engine.getIndex(), null);
                engine.getWaitingControl().setWaitingRequest(false);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_DR);
                this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_ERR) {
                engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION,
                        this.confirmationIcon, engine.getIndex(), null);
                engine.getWaitingControl().setWaitingRequest(false);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_ERR);
                this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_NAU) {
                // NAU finishes without calling confirmReplica, unlike DR and ERR.
                engine.getWaitingControl().setWaitingRequest(false);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
                this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_RHM) {
                // RHM leaves the waiting request and internal status untouched, so the next reply
                // is again handled in this same phase.
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_RHM);
                this.tmpResult = PeigReturnCode.PEIG_RC_RHM;
                // The record is known to be non-null here, because the RHM status was just read
                // from it.
                if (engine.getActionInputRecord()
                        .isActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID)) {
                    this.newR3homeAimUrl = engine.getActionInputRecord().getStringSecondaryActionParameter(
                            PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
                    // If both the primary and secondary markers are present, the later check wins
                    // and action becomes POMP_SECONDARY_REPLICA. If neither is present, action
                    // keeps its previous value.
                    if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)) {
                        this.action = PeigObjectParameter.POMP_PRIMARY_REPLICA;
                    }
                    if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)) {
                        this.action = PeigObjectParameter.POMP_SECONDARY_REPLICA;
                    }
                    changeMyHomeAim(engine);
                }
            } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_RHE) {
                engine.getWaitingControl().setWaitingRequest(false);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_RHE);
                this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            } else {
                // primaryLfVerification1 may change internalStatus and action, so the condition
                // below tests the state it leaves behind.
                primaryLfVerification1(idRecord, engine, true);
                if ((((this.internalStatus == PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT)
                        || (this.internalStatus == PeigObjectInternalStatus.OIS_MEETING_ROOM_COMFIRMED))
                        && ((this.action == PeigObjectParameter.POMP_PRIMARY_REPLICA)
                                || (this.action == PeigObjectParameter.POMP_SECONDARY_REPLICA)
                                || (this.action == PeigObjectParameter.POMP_HOME_IMPLICIT_PRIMARY_REPLICA)
                                || (this.action == PeigObjectParameter.POMP_HOME_IMPLICIT_SECONDARY_REPLICA)))) {
                    // Starts from a fresh empty list; any returned records are appended to the
                    // engine's output records in the order returned.
                    List<PeigCoreActionRecord> tmpActionRecords = engine.localFactorMain.getSynchro()
                            .doPrepareSynchronizeRf(new ArrayList<PeigCoreActionRecord>(), idRecord.getSpid(), engine,
                                    PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, this.isTargetPeigRf);
                    if (!tmpActionRecords.isEmpty()) {
                        for (PeigCoreActionRecord tmpActionRecord : tmpActionRecords) {
                            engine.addActionOutputRecord(tmpActionRecord);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies once the meeting room is confirmed. Every reply first sets the output action
     * to POM_DUMMY and runs updateLf on the ext object found for type-0 PEIG management with
     * POM_VERIFY_LF, passing all input records and this object. The status dispatch follows: MRC
     * and COR lead toward RF synchronization, and DLV and WFC keep waiting. NTD keeps waiting only
     * if the engine already reports WFC or OK, and the remaining codes finish the object.
     */
    private void primaryLocalLinkWait3Prim(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {
        if (this.internalStatus != PeigObjectInternalStatus.OIS_MEETING_ROOM_COMFIRMED) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_DUMMY);
        int tmpIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                PeigObjectMethod.POM_VERIFY_LF, idRecord);
        engine.localFactorMain.getUpdate().updateLf(idRecord, engine, idRecord.getExtObjectRecord(tmpIndex),
                engine.getAllActionInputRecords(), this);

        PeigReturnCode tmpObjectStatus = PeigReturnCode.PEIG_RC_UNKNOWN;

        if ((engine.getActionInputRecord() != null)
                && (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS))) {
            tmpObjectStatus = engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
        }

        // After primaryLfVerification1, sync records are prepared only if the state is now
        // OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT. In that state a missing RF acknowledgement
        // throws; in any other state nothing more happens.
        if (tmpObjectStatus == PeigReturnCode.AIM_RC_MRC) {
            primaryLfVerification1(idRecord, engine, true);
            if (this.internalStatus == PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT) {
                if (!this.isRfAck) {
                    this.isRfAck = engine.localFactorMain.getUtils().checkRfAck(engine);
                }
                if (this.isRfAck) {
                    if ((this.action == PeigObjectParameter.POMP_PRIMARY_REPLICA)
                            || (this.action == PeigObjectParameter.POMP_SECONDARY_REPLICA)
                            || (this.action == PeigObjectParameter.POMP_HOME_IMPLICIT_PRIMARY_REPLICA)
                            || (this.action == PeigObjectParameter.POMP_HOME_IMPLICIT_SECONDARY_REPLICA)) {
                        List<PeigCoreActionRecord> tmpActionRecords = engine.localFactorMain.getSynchro()
                                .doPrepareSynchronizeRf(new ArrayList<PeigCoreActionRecord>(), idRecord.getSpid(),
                                        engine, PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, this.isTargetPeigRf);
                        if (!tmpActionRecords.isEmpty()) {
                            for (PeigCoreActionRecord tmpActionRecord : tmpActionRecords) {
                                engine.addActionOutputRecord(tmpActionRecord);
                            }
                        }
                    }
                } else {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_DLV) {
            // DLV is accepted only for primary verification with a primary local factor, or for
            // primary recovery. Internal status is left unchanged, so the next reply is handled
            // here again.
            if (((this.action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION) && (this.isPrimaryLocalFactor))
                    || (this.action == PeigObjectParameter.POMP_PRIMARY_RECOVERY)) {
                this.eo0Main.finishVerifyLocalFactor(idRecord, engine, null, null, this.action);
                engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                        PeigReturnCode.PEIG_RC_WFC);
                engine.getWaitingControl().setWaitingRequest(true);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_WFC);
            } else {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_COR) {
            // COR confirms verification success, reports OK, stops waiting and moves to the
            // sync-result state. An RF acknowledgement is then required, or the call throws.
            // Non-empty sync records turn waiting back on, add an OK status parameter and move to
            // OIS_DO_FINISH; an empty result leaves waiting off in the sync-result state.
            engine.localFactorMain.getReplica().confirmLfVerificationSuccess();
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
            this.internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT;
            if (!this.isRfAck) {
                this.isRfAck = engine.localFactorMain.getUtils().checkRfAck(engine);
            }
            if (this.isRfAck) {
                List<PeigCoreActionRecord> tmpActionRecords = engine.localFactorMain.getSynchro()
                        .doPrepareSynchronizeRf(new ArrayList<PeigCoreActionRecord>(), idRecord.getSpid(), engine,
                                PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, this.isTargetPeigRf);
                if (!tmpActionRecords.isEmpty()) {
                    engine.getWaitingControl().setWaitingRequest(true);
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                            PeigReturnCode.PEIG_RC_OK);
                    this.internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                    for (PeigCoreActionRecord tmpActionRecord : tmpActionRecords) {
                        engine.addActionOutputRecord(tmpActionRecord);
                    }
                }
            } else {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_BLR) {
            // BLR and ULF report KO to the engine, whereas LLF, URM, GRR, DGR, RHE and NAU pass
            // their own code through as the engine status.
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_KO);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_LLF) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_LLF);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_ULF) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_KO);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_URM) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_URM);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_GRR) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_GRR);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_DGR) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_DGR);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_RHE) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_RHE);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_WFC) {
            // WFC echoes a WFC status parameter and keeps waiting without touching the internal
            // status.
            engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                    PeigReturnCode.PEIG_RC_WFC);
            engine.getWaitingControl().setWaitingRequest(true);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_WFC);
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_NAU) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_NTD) {
            // With an engine status of WFC or OK, the reply is answered with WFC and waiting stays
            // on. Unlike the WFC branch, the engine status is left as it was. Any other engine
            // status throws. Codes matched by no branch change nothing beyond the update and the
            // POM_DUMMY action set above.
            if ((engine.getStatusPeig() == PeigReturnCode.PEIG_RC_WFC)
                    || (engine.getStatusPeig() == PeigReturnCode.PEIG_RC_OK)) {
                engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                        PeigReturnCode.PEIG_RC_WFC);
                engine.getWaitingControl().setWaitingRequest(true);
            } else {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
    }

    /**
     * Handles the reply while a local factor is being verified. Only DLV advances: it always moves
     * the object to OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT and prepares sync records, without
     * the RF acknowledgement check that Wait3 applies.
     */
    private void primaryLocalLinkWait4Prim(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {
        if (this.internalStatus != PeigObjectInternalStatus.OIS_VERIFY_LOCAL_FACTOR) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        PeigReturnCode tmpObjectStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
        if ((engine.getActionInputRecord() != null)
                && (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS))) {
            tmpObjectStatus = engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
        }

        switch (tmpObjectStatus) {
        case PEIG_RC_DLV:
            // Same eligibility test as Wait3's DLV branch, but here an ineligible action runs
            // primaryLfVerification2 instead of throwing. Both paths leave waiting on.
            if (((this.action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION) && (this.isPrimaryLocalFactor))
                    || (this.action == PeigObjectParameter.POMP_PRIMARY_RECOVERY)) {
                this.eo0Main.finishVerifyLocalFactor(idRecord, engine, null, null, this.action);
                engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                        PeigReturnCode.PEIG_RC_WFC);
                engine.getWaitingControl().setWaitingRequest(true);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_WFC);
            } else {
                primaryLfVerification2(idRecord, engine, true);
                engine.getWaitingControl().setWaitingRequest(true);
            }
            // Assigned after either path, so this is the state left behind whatever those calls
            // set.
            this.internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT;
            List<PeigCoreActionRecord> tmpActionRecords = engine.localFactorMain.getSynchro()
                    .doPrepareSynchronizeRf(new ArrayList<PeigCoreActionRecord>(), idRecord.getSpid(), engine,
                            PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, this.isTargetPeigRf);
            if (!tmpActionRecords.isEmpty()) {
                for (PeigCoreActionRecord tmpActionRecord : tmpActionRecords) {
                    engine.addActionOutputRecord(tmpActionRecord);
                }
            }
            break;

        // Every listed code, DR included, collapses to KO here, unlike Wait3, which passes several
        // of them through as the engine status.
        case PEIG_RC_BLR:
        case PEIG_RC_DR:
        case PEIG_RC_URM:
        case PEIG_RC_LLF:
        case PEIG_RC_ULF:
        case PEIG_RC_NAU:
        case PEIG_RC_GRR:
        case PEIG_RC_DGR:
        case PEIG_RC_RHE:
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_KO);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            break;

        // Unlisted codes, including a missing status read as UNKNOWN, are ignored, and the object
        // stays in OIS_VERIFY_LOCAL_FACTOR.
        default:
            break;
        }
    }


    /*
     * The fields keep the link's progress between repeated calls of the wait step, so an instance must
     * stay alive for the whole exchange rather than be rebuilt on each poll.
     */

    /*
     * Primary side of the local link while waiting for the object synchronization
     * result: polls the replica and verification state, picks the next status and
     * output, and either finishes or keeps waiting.
     */
    private void primaryLocalLinkWait5Prim(PeigCoreIdRecord myRecord,
            PeigCoreEngine engine) throws Exception {
        // Any other internal status, including OIS_DO_FINISH or OIS_FINISHED set by an earlier
        // call, is rejected with an exception.
        if (internalStatus != PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        // Refreshed on every poll, before anything below reads the local factor state.
        engine.localFactorMain.setReplicaHomeAimParams(engine);
        // Older protocol versions give the delay in seconds, newer ones in milliseconds
        if (engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_1
                || engine.getPeigCore().getSecondaryOutVersion() >= 7) {
            // Either the primary or the secondary out version at 7 or above selects milliseconds;
            // a delay of 0 or less skips the wait in both branches.
            if (engine.getWaitingControl().getDelay() > 0) {
                PeigCoreMath.getWaitDelay(engine.getWaitingControl().getDelay());
            }
        } else {
            if (engine.getWaitingControl().getDelay() > 0) {
                // Example: a delay of 2 under version 6 waits getWaitDelay(2000), while under
                // version 7 the same 2 is passed unchanged.
                PeigCoreMath.getWaitDelay(engine.getWaitingControl().getDelay() * 1000);
            }
        }
        // The check is only made until it first succeeds; after that the flag stays set for the
        // rest of the exchange.
        if (isRfAck == false && engine.localFactorMain.getUtils().checkRfAck(engine) == true) {
            isRfAck = true;
        }
        if (isRfSyncReceived == false && engine.localFactorMain.getUtils().checkRfSync(engine) == true) {
            isRfSyncReceived = true;
        }
        // The PEIG_RC_DSV case treats an index of Integer.MAX_VALUE as no matching object and then
        // skips creating the factor.
        int index = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                PeigObjectMethod.POM_VERIFY_LF, myRecord);
        engine.localFactorMain.getUpdate().updateLf(myRecord, engine, myRecord.getExtObjectRecord(index),
                engine.getAllActionInputRecords(), this);
        // With no input record or no R_STATUS parameter, status stays PEIG_RC_UNKNOWN and falls
        // into the waiting case, so a poll without news keeps waiting.
        PeigReturnCode status = PeigReturnCode.PEIG_RC_UNKNOWN;
        if (engine.getActionInputRecord() != null
                && engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)) {
            status = engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
        }
        // Every branch sets the waiting request, the engine status and usually the output
        // R_STATUS; any code not listed reaches default and throws.
        switch (status) {

            // Both codes are reported to the engine as PEIG_RC_KO rather than as themselves, and
            // the link ends without further waiting.
            case PEIG_RC_BLR:
            case PEIG_RC_ULF: {
                //break error
                engine.getWaitingControl().setWaitingRequest(false);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_KO);
                internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                break;
            }
            // These codes are passed to the engine unchanged and end the link at once.
            case PEIG_RC_DR:
            case PEIG_RC_URM:
            case PEIG_RC_NAU:
            case PEIG_RC_GRR:
            case PEIG_RC_DGR:
            case PEIG_RC_RHE:
            case PEIG_RC_NAP:
            case AIM_RC_MET:
            case AIM_RC_MCT:
            case PEIG_RC_KO:
            case PEIG_RC_UTR: {
                engine.getWaitingControl().setWaitingRequest(false);
                engine.setStatusPeig(status);
                internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                break;
            }
            //break error
            case PEIG_RC_LLF: {
                engine.getWaitingControl().setWaitingRequest(false);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_LLF);
                internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                break;
            }
            //Authenticated - finish for verification with secondary factor or recovery, otherwise keep waiting
            case PEIG_RC_AU: {
                // Example: action POMP_PRIMARY_VERIFICATION with both secondary flags false takes
                // the else branch, sends PEIG_RC_WFC and keeps waiting with engine status
                // PEIG_RC_AU; POMP_PRIMARY_RECOVERY always finishes with PEIG_RC_OK.
                if ((action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION
                        && (isSecondaryLocalFactor == true || isSecondaryLocalFactorInit == true))
                        || action == PeigObjectParameter.POMP_PRIMARY_RECOVERY) {
                    engine.getWaitingControl().setWaitingRequest(false);
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                    internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                } else {
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                            PeigReturnCode.PEIG_RC_WFC);
                    engine.getWaitingControl().setWaitingRequest(true);
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_AU);
                }
                break;
            }
            //Error - confirm finish and end with error status
            case PEIG_RC_ERR: {
                // The finish confirmation is shown before the waiting request is cleared, so it
                // happens while the link is still active.
                engine.getPeigCore().getIO().confirmReplica(
                        PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon,
                        engine.getIndex(), null);
                engine.getWaitingControl().setWaitingRequest(false);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_ERR);
                internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                break;
            }
            case PEIG_RC_COR: {

                // Only the explicit replica actions update all objects; the home-implicit replica
                // actions go straight to the confirmation check below.
                if (action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                        || action == PeigObjectParameter.POMP_SECONDARY_REPLICA) {
                    engine.doUpdateAllObjects(myRecord, this, false, true, true);
                }
                //Check current action and decide what to do
                if (action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                        || action == PeigObjectParameter.POMP_SECONDARY_REPLICA
                        || action == PeigObjectParameter.POMP_HOME_IMPLICIT_PRIMARY_REPLICA
                        || action == PeigObjectParameter.POMP_HOME_IMPLICIT_SECONDARY_REPLICA) {
                    // Remembered so that a later PEIG_RC_WFC or PEIG_RC_UNKNOWN poll can finish
                    // once both RF flags arrive, even if COR is not sent again.
                    isReplicaConfirmed = true;
                    // Both the RF acknowledgement and the RF sync must have been seen;
                    // OIS_DO_FINISH moves the internal status away from waiting, so the next call
                    // would throw at the guard.
                    if (isRfAck == true && isRfSyncReceived == true) {
                        //Confirm link between object
                        engine.localFactorMain.getReplica().confirmLfVerificationSuccess();
                        engine.getWaitingControl().setWaitingRequest(true);
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                                PeigReturnCode.PEIG_RC_OK);
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                        internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                    } else {
                        // Without both RF flags, AIM_RC_RFC is sent under POM_PEIG_LOCAL_LINK and
                        // neither the internal status nor the waiting request is changed, so
                        // polling goes on.
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                                PeigReturnCode.AIM_RC_RFC);
                    }
                } else {
                    //Confirm link between object
                    engine.localFactorMain.getReplica().confirmLfVerificationSuccess();
                    engine.getWaitingControl().setWaitingRequest(true);
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                            PeigReturnCode.PEIG_RC_OK);
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                    internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                }
                break;
            }
            //Still waiting - finish once the replica is confirmed and acknowledged, otherwise wait
            case PEIG_RC_WFC:
            case PEIG_RC_UNKNOWN: {
                // Example: PEIG_RC_WFC before any COR answers with WFC; the same WFC after a COR,
                // with both RF flags set, confirms the link and moves to OIS_DO_FINISH.
                if (isReplicaConfirmed == false) {
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                            PeigReturnCode.PEIG_RC_WFC);
                    engine.getWaitingControl().setWaitingRequest(true);
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_WFC);
                } else {
                    if (isRfAck == true && isRfSyncReceived == true) {
                        //Confirm link between object
                        engine.localFactorMain.getReplica().confirmLfVerificationSuccess();
                        engine.getWaitingControl().setWaitingRequest(true);
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                                PeigReturnCode.PEIG_RC_OK);
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                        internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                    } else {
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                                PeigReturnCode.AIM_RC_RFC);
                    }
                }
                break;
            }
            //Create the personal factor and prepare its synchronization data
            case PEIG_RC_DSV: {
                // Set before the index check, so it is true even when no POM_VERIFY_LF object was
                // found.
                isPrimaryLocalFactorInit = true;
                if (index != Integer.MAX_VALUE) {
                    PeigLocalFactorIndex result = engine.localFactorMain.getControl().createLocalFactor(
                            myRecord, engine, index, PeigObjectParameter.POMP_USE_PERSONAL_FACTOR,
                            AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR, action);
                    // On success the factor status and synchronization data are added and
                    // PEIG_RC_FLS is reported, while the internal status stays waiting for the
                    // next poll.
                    if (result.getStatus() == PeigReturnCode.PEIG_RC_OK) {
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS,
                                result.getStatus());
                        engine.localFactorMain.getSynchro().prepareSyncLfData(engine, this);
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                                PeigReturnCode.PEIG_RC_FLS);
                        engine.getWaitingControl().setWaitingRequest(true);
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_FLS);
                    } else {
                        // On failure the link is marked PEIG_RC_BLR with the factor's own status
                        // attached and goes to OIS_DO_FINISH, though the waiting request is still
                        // set true.
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                                PeigReturnCode.PEIG_RC_BLR);
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS,
                                result.getStatus());
                        engine.getWaitingControl().setWaitingRequest(true);
                        internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                        break;
                    }
                }
                break;
            }
            //REPLICA HOME AIM -> change status, check action replica home aim url and continue
            case PEIG_RC_RHM: {
                // The internal status is left waiting; without the SPID parameter only the two
                // statuses change.
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_RHM);
                tmpResult = PeigReturnCode.PEIG_RC_RHM;
                // The input record exists here, because PEIG_RC_RHM can only come from reading it
                // above.
                if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID)) {
                    newR3homeAimUrl = engine.getActionInputRecord().getStringSecondaryActionParameter(
                            PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
                    if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)) {
                        action = PeigObjectParameter.POMP_PRIMARY_REPLICA;
                    }
                    // When both replica parameters are present, the secondary one wins because it
                    // is checked last.
                    if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)) {
                        action = PeigObjectParameter.POMP_SECONDARY_REPLICA;
                    }
                    // Called only after the new home AIM URL and the action have been set.
                    changeMyHomeAim(engine);
                }
                break;
            }
            case AIM_RC_RFC: {
                // The RF flags are checked again here in the same way as at the top of the call.
                if (isRfAck == false && engine.localFactorMain.getUtils().checkRfAck(engine) == true) {
                    isRfAck = true;
                }
                if (isRfSyncReceived == false && engine.localFactorMain.getUtils().checkRfSync(engine) == true) {
                    isRfSyncReceived = true;
                }
                // Only with both flags set does the link finish with PEIG_RC_OK; otherwise
                // AIM_RC_RFC is sent back and the internal status stays waiting.
                if (isRfAck == true && isRfSyncReceived == true) {
                    internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                            PeigReturnCode.PEIG_RC_OK);
                } else {
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                            PeigReturnCode.AIM_RC_RFC);
                }
                break;
            }

            default: {
                // The same exception as the guard at the top is thrown, so an unexpected status
                // stops the step without changing any engine state set here.
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }

    }

	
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
			if  (engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_1 && engine.getPeigCore().getSecondaryOutVersion() < 7) {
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
				case PEIG_RC_COR: {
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
				}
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
					if (engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_2) {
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
				case PEIG_RC_WFC: {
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
				}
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



    private void primaryLocalLinkWait7Sec(PeigCoreEngine engine) throws Exception {
        if(internalStatus != PeigObjectInternalStatus.OIS_WAIT_FOR_REPLICA_FACTOR_ACK) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        engine.localFactorMain.setReplicaHomeAimParams(engine);

        PeigReturnCode aimStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
        // With no input record or no status parameter, aimStatus stays PEIG_RC_UNKNOWN and control
        // falls through to the ack and sync checks.
        if((engine.getActionInputRecord() != null) && (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS))) {
            aimStatus = engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
        }

        // MET and MCT both end the exchange at once: waiting stops, the code becomes the PEIG
        // status, the state is OIS_FINISHED and no output record is filled.
        if(aimStatus == PeigReturnCode.AIM_RC_MET) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.AIM_RC_MET);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }
        else if(aimStatus == PeigReturnCode.AIM_RC_MCT) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.AIM_RC_MCT);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }

        if(!isRfAck) {
            if(engine.localFactorMain.getUtils().checkRfAck(engine)) {
                isRfAck = true;
            }
        }
        if(!isRfSyncReceived) {
            if(engine.localFactorMain.getUtils().checkRfSync(engine)) {
                isRfSyncReceived = true;
            }
        }
        // Only with both flags set does the state move to OIS_DO_FINISH, which primaryLocalLinkEnd
        // requires; otherwise the reply is AIM_RC_RFC and the state stays the same, so the next
        // poll re-enters this method.
        if(isRfAck && isRfSyncReceived) {
            internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;

            engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);

            engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
            engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_OK);
        }
        else {
            engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
            engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_RFC);
        }
    }


    private void primaryLocalLinkEnd(PeigCoreEngine engine) {
        if(internalStatus != PeigObjectInternalStatus.OIS_DO_FINISH) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Clearing the waiting request is what lets the engine stop polling once both ack and sync
        // have been handled.
        engine.getWaitingControl().setWaitingRequest(false);
        internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
    }

    //PEIG - local pairing - secondary
    boolean secondaryLocalLinkQr(PeigCoreInput peigCoreInput, int index, PeigCoreEnv env, PeigSender peigSender) throws Exception {
        String aimUrl = peigCoreInput.getAimUrl();
        String localLinkSecretText = PeigCoreMath.getLocalLinkSecretText(peigCoreInput.getLocalParameters());
        // A missing secret text sets localLinkSecret to null, so no secret from an earlier pairing
        // is carried over.
        if(localLinkSecretText == null) {
            localLinkSecret = null;
        }
        else {
            localLinkSecret = Base64.decode(localLinkSecretText);
        }

        boolean result = secondaryLocalLink(aimUrl, index, env, peigSender, true, false, null);

        if(tmpResult == PeigReturnCode.PEIG_RC_RHM) {
            result = changedSecondaryLocalLink(newR3homeAimUrl, index, env, peigSender);
        }

        // Runs whether or not the link was redone and whatever the result was.
        peig.getEngine().getLocalFactorMain().finalLfUpdate(peig.getEngine().getActSecIdRecord());

        return result;
    }

    //PEIG - local pairing - secondary
    boolean secondaryLocalLinkUsb(LocalRequestType localRequest, int index, PeigCoreEnv env, PeigSender peigSender) throws Exception {
        String aimUrl = localRequest.getAimUrl();
        String localLinkSecretText = PeigCoreMath.getLocalLinkSecretText(localRequest.getLocalParameters());
        if(localLinkSecretText == null) {
            localLinkSecret = null;
        }
        else {
            localLinkSecret = Base64.decode(localLinkSecretText);
        }

        // Unlike the QR path, this path neither redoes the link on PEIG_RC_RHM nor calls
        // finalLfUpdate.
        return secondaryLocalLink(aimUrl, index, env, peigSender, true, false, null);
    }

	
	/*
	 * Secondary side of the local link procedure: sets up the secondary session,
	 * applies the local factor profile settings, derives the keys and the meeting
	 * room id, runs the replica and verification steps and finishes the exchange
	 * with the matching confirmation.
	 */
	private boolean secondaryLocalLink(String ms, int CodeType, PeigCoreEnv env,
			PeigSender pcd, boolean isFirstStart, boolean needSecRecord,
			PeigCoreEngine secondaryEngine) throws Exception {
				
		PeigReturnCode resultCode=PeigReturnCode.PEIG_RC_UNKNOWN;
		// Clears the previous run's result so an early exit does not report a stale code.
		tmpResult=PeigReturnCode.PEIG_RC_UNKNOWN;
		isSecondaryPeig=true;
		// With isFirstStart false the engine must already exist from an earlier run, and its
		// state, including collected SxSpid entries, carries over.
		if(isFirstStart){
			
			peig = new PeigCore(CodeType, env, pcd);
			
		}
		
		PeigObjectMethod tmpPeigFunction = PeigObjectMethod.POM_PEIG_LOCAL_LINK;
		// Copies every SxSpid of the given engine into this session's engine; a null or empty
		// source adds nothing.
		if(secondaryEngine!=null&&!secondaryEngine.getSxSpid().isEmpty()){
			for(char[] tmpSxSpid : secondaryEngine.getSxSpid()){
				peig.getEngine().addSxSpid(tmpSxSpid);
			}
		}
		// The opening request carries a single LOCAL_LINK record for the PEIG management object
		// type.
		List<PeigCoreActionRecord> tmpActionInputRecord = new ArrayList<PeigCoreActionRecord>();
		PeigCoreActionRecord currentActionRecordIn = new PeigCoreActionRecord();
		currentActionRecordIn.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
		currentActionRecordIn.setAction(tmpPeigFunction);
		tmpActionInputRecord.add(currentActionRecordIn);
		try{
			peig.secondaryAimCommunication(peig.getEngine(), ms, "".toCharArray(), tmpActionInputRecord, 1,true,needSecRecord,true);
		}catch(Exception e){
			// The exception message is compared exactly, trailing space included; only that
			// message becomes a PEIG_RC_SCE finish, and anything else propagates to the caller.
			if("PEIG Core - secondary communication error ".equals(e.getMessage())){
				peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_SCE);
				env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
				peig.getEngine().setFinalGuiSignals(peig.getEngine().getStatusPeig());
				return true;
			}else{
				throw e;
			}
		}
		// The secondary SPID joins the SxSpid list and is shown before the status check, so it is
		// displayed even when the session failed.
		peig.getEngine().addSxSpid(peig.getEngine().getSecSpid());
		env.getIO().showDisplay(peig.getEngine().getSecSpid(),peig.getGuiControl(),peig.getEngine().getIndex());
		// A failed opening exchange ends here with the engine status unchanged and no
		// LOCAL_LINK_END sent.
		if(peig.getEngine().getStatusPeig()!=PeigReturnCode.PEIG_RC_OK){
			env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
			peig.getEngine().setFinalGuiSignals(peig.getEngine().getStatusPeig());
			return true;
		}
		
		internalStatus=PeigObjectInternalStatus.OIS_INIT;
		
		
		// findExtObject reports a missing entry as Integer.MAX_VALUE; a new record and profile of
		// the management type are then added and the lookup repeated to get the new index.
		int extObjectIndex1 = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_PEIG_LOCAL_LINK, peig.getEngine().getActSecIdRecord());
		if(extObjectIndex1==Integer.MAX_VALUE){
			PeigCoreExtObjectRecord newEor = new PeigCoreExtObjectRecord();
			PeigCoreExtObjectProfile newEop = new PeigCoreExtObjectProfile();
			newEop.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			peig.getEngine().getActSecIdRecord().addExObjectRecord(newEor, newEop);
			extObjectIndex1 = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_PEIG_LOCAL_LINK, peig.getEngine().getActSecIdRecord());
		}
		// Each profile setting is copied only when the reply carries it; an absent parameter
		// leaves the stored profile value as it was.
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLfLockDelay(peig.getEngine().getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLfLockBundleCount(peig.getEngine().getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLfBufferTime(peig.getEngine().getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLocalFactorBufferRefreshEnabled(peig.getEngine().getActionInputRecord().getBooleanActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED));
		}
		// The reference id list is applied only for personal or comfort factor vectors; any other
		// vector type is read and ignored.
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID)){
			AuthVectorType tmpAuthVectorType = AuthVectorType.create(peig.getEngine().getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID));
			List<Integer> tmpList = peig.getEngine().getActionInputRecord().getIntListActionSecondaryParameters(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID);
			if(tmpAuthVectorType==AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR){
				peig.getEngine().localFactorMain.getControl().setInitPersonalFactorReferenceId(tmpList);
			}
			if(tmpAuthVectorType==AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR){
				peig.getEngine().localFactorMain.getControl().setInitComfortFactorReferenceId(tmpList);
			}
		}
		// The reference status is written on every run, falling back to PEIG_RC_UNKNOWN, so a
		// status from a previous run never survives.
		PeigReturnCode tmpRefStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_STATUS)){
			tmpRefStatus = peig.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.PO_PROF_LF_STATUS);
		}
		peig.getEngine().setLfReferenceStatus(tmpRefStatus);
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLocalFactorHmacAlgorithm(peig.getEngine().getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLocalFactorCoding(peig.getEngine().getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_ALGORITHM)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLocalFactorEncryptionAlgorithm(peig.getEngine().getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_ALGORITHM));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLocalFactorEncryptionKeyLength(peig.getEngine().getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH));
		}
		// Runs after all profile settings above are stored, so the update sees the values from
		// this reply.
		peig.getEngine().localFactorMain.getUpdate().updateLf(peig.getEngine().getActSecIdRecord(), peig.getEngine(), peig.getEngine().getActSecIdRecord().getExtObjectRecord(extObjectIndex1), peig.getEngine().getAllActionInputRecords(),this);
				
		// A missing hash, name algorithm or signature coding parameter, or a derivation that
		// yields null, aborts with UnsupportedOperationException before anything is sent.
		valueKHashAlgorithm = peig.getEngine().getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_HASH_ALGORITHM);
		if(valueKHashAlgorithm==null){throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");}
		
		PeigCoreWaitControlRecord waitControlRecord = new PeigCoreWaitControlRecord();
		
		waitControlRecord.setDelay(peig.getEngine().getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PAR_WAITING_DELAY));
		
		// Two-step chain: valuePK = getValueK(secret), then valueK = getValueK(valuePK), both with
		// the same algorithm, so K is derived from PK and never directly from the secret.
		valuePK = PeigCoreMath.getValueK(localLinkSecret, valueKHashAlgorithm);
		if(valuePK==null){throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");}
		valueK = PeigCoreMath.getValueK(valuePK, valueKHashAlgorithm);
		if(valueK==null){throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");}
		if(!peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_NAME_ALGORITHM)){throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");}
		if(!peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_SIGNATURE_CODING_NAME)){throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");}
		// The room id is kept in the local factor utilities and sent Base64-encoded alongside K.
		byte[] meetingRoomID = PeigCoreMath.getMeetingRoomId(localLinkSecret, peig.getEngine().getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_NAME_ALGORITHM), peig.getEngine().getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_SIGNATURE_CODING_NAME));
		peig.getEngine().localFactorMain.getUtils().setMeetingRoomId(meetingRoomID);
		PeigCoreActionRecord currentActionRecordInPrep = new PeigCoreActionRecord();
		currentActionRecordInPrep.setAction(tmpPeigFunction);
		currentActionRecordInPrep.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);

		currentActionRecordInPrep.addActionParameter(PeigObjectParameter.POMP_MEETING_ROOM_ID, Base64.encode(meetingRoomID));
		currentActionRecordInPrep.addActionParameter(PeigObjectParameter.POMP_PSP_VALUE_K, valueK);
		
		// Replaces the engine's output record with one holding the room id and K;
		// addReplicaAimList and the two preparation calls below run before it is sent.
		peig.getEngine().setActionOutputRecord(currentActionRecordInPrep);
		
		
		addReplicaAimList(peig.getEngine(), peig.getEngine().getActSecIdRecord());

		
		// Both items are prepared from valuePK before the send; the result for
		// AUTH_VECTOR_ITEM_LOCAL_LINK_PK is checked once the reply arrives.
		peig.getEngine().prepareLocalLinkAntiAttack(peig.getEngine().getActSecIdRecord(), valuePK, AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_PK, peig.getSecondaryOutVersion());
		peig.getEngine().prepareLocalLinkAntiAttackReference(peig.getEngine().getActSecIdRecord(), valuePK, AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_PK, peig.getSecondaryOutVersion());
				
		// Sends the prepared output and waits for the reply; automaticDirection then runs on the
		// updated engine.
		peig.secondaryAimWaitServiceCall(ms);
		automaticDirection(peig.getEngine());
		
		// A null or empty reply skips the status check and leaves resultCode at PEIG_RC_UNKNOWN.
		// Any other reply without POMP_R_STATUS also keeps UNKNOWN and so takes the error path
		// below.
		if(peig.getEngine().getActionInputRecord()==null||peig.getEngine().getActionInputRecord().isClearEmpty()){
		}else{
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
				resultCode = peig.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
			}
			if(resultCode!=PeigReturnCode.PEIG_RC_OK){
				// PEIG_RC_RHM is the only exit that returns false. If the reply names a replica
				// home SPID, it is stored and action set (secondary replica wins when both are
				// present) before changeMyHomeAim. A direct init also removes the temporary record
				// and calls changeMyHomeAim again.
				if(resultCode==PeigReturnCode.PEIG_RC_RHM){
					tmpResult=PeigReturnCode.PEIG_RC_RHM;
					if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID)){
						newR3homeAimUrl = peig.getEngine().getActionInputRecord().getStringSecondaryActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
						if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)){
							action=PeigObjectParameter.POMP_PRIMARY_REPLICA;
						}
						if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)){
							action=PeigObjectParameter.POMP_SECONDARY_REPLICA;
						}
						changeMyHomeAim(peig.getEngine());
					}
					if(peig.wasDirectInit()){
						// A new RF uses deleteTmpIdRecord and otherwise deleteTmpIdRecordOnly; the
						// SP entry is removed from display in both cases.
						if(peig.getEngine().getLocalFactorMain().isNewRf()){
							peig.getIO().deleteDisplaySP(peig.getEngine().getActSecIdRecord().getSpid(), CodeType);
							peig.getEngine().getActSecIdRecord().deleteTmpIdRecord(peig.getEngine().getLocalFactorMain());
						}else{
							peig.getIO().deleteDisplaySP(peig.getEngine().getActSecIdRecord().getSpid(), CodeType);
							peig.getEngine().getActSecIdRecord().deleteTmpIdRecordOnly(peig.getEngine().getLocalFactorMain());
						}
						changeMyHomeAim(peig.getEngine());
					}
					return false;
				}
				// For every other failure a direct init removes its temporary record the same way
				// before the result is reported.
				if(peig.wasDirectInit()){
					
					if(peig.getEngine().getLocalFactorMain().isNewRf()){
						peig.getIO().deleteDisplaySP(peig.getEngine().getActSecIdRecord().getSpid(), CodeType);
						peig.getEngine().getActSecIdRecord().deleteTmpIdRecord(peig.getEngine().getLocalFactorMain());
					}else{
						peig.getIO().deleteDisplaySP(peig.getEngine().getActSecIdRecord().getSpid(), CodeType);
						peig.getEngine().getActSecIdRecord().deleteTmpIdRecordOnly(peig.getEngine().getLocalFactorMain());
					}
				}
				// PEIG_RC_NAU keeps NAU as the engine status but signals PEIG_RC_ERR to the GUI;
				// tmpResult stays UNKNOWN here, unlike the generic branch below.
				if(resultCode==PeigReturnCode.PEIG_RC_NAU){
					env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
					peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
					peig.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);
					return true;
				}
				// Example: a reply with status PEIG_RC_ERR ends with engine status ERR, tmpResult
				// ERR and GUI ERR, and no LOCAL_LINK_END is sent.
				env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
				peig.getEngine().setStatusPeig(resultCode);
				tmpResult=resultCode;
				peig.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);
				return true;
				
			}
		}
		// A missing PK result maps to AIM_RC_ADM and an unsuccessful one to AIM_RC_MAD. Unlike the
		// earlier failures, both send a LOCAL_LINK_END record with that status and wait once more
		// before the finish confirmation.
		if(peig.getEngine().getAuthVectorResultItem(AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_PK)==null){
			peig.getEngine().setStatusPeig(PeigReturnCode.AIM_RC_ADM);
			peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_ADM);
			peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK_END);
			peig.secondaryAimWaitServiceCall(ms);
			env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
			peig.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);
			return true;
		}else{
			if(!peig.getEngine().getAuthVectorResultItem(AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_PK).isSuccess()){
				peig.getEngine().setStatusPeig(PeigReturnCode.AIM_RC_MAD);
				peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_MAD);
				peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK_END);
				peig.secondaryAimWaitServiceCall(ms);
				env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
				peig.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);
				return true;
			}
		}
		
		
		// The same four lock and buffer settings are copied again from the current input record,
		// so values in the later reply override those stored before it.
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLfLockDelay(peig.getEngine().getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLfLockBundleCount(peig.getEngine().getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLfBufferTime(peig.getEngine().getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLocalFactorBufferRefreshEnabled(peig.getEngine().getActionInputRecord().getBooleanActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED));
		}
	
				
		// Keeps the previous icon when the reply has none.
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON)){
			confirmationIcon=peig.getEngine().getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON);
		}

		// Replica home AIM parameters are taken from the engine before any replica check; recall
		// of the confirmation is switched off for the rest of the run.
		peig.getEngine().localFactorMain.setReplicaHomeAimParams(peig.getEngine());
		env.getIO().setRecallConfirmReplica(false);

		
		// Action flags are read in a fixed order and each later match overwrites action: primary
		// replica, secondary replica, then further below primary and secondary verification and
		// recovery. Example: a reply with POMP_SECONDARY_REPLICA and POMP_PRIMARY_RECOVERY leaves
		// action as POMP_PRIMARY_RECOVERY.
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)){
			action=PeigObjectParameter.POMP_PRIMARY_REPLICA;
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)){
			action=PeigObjectParameter.POMP_SECONDARY_REPLICA;
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR)){
			peig.getEngine().getLocalFactorMain().setForcedReplicaLf(true);
		}
		// Both checks use the secondary SPID and each sends LOCAL_LINK_END first. An impossible
		// replica ends with PEIG_RC_GRR and GUI ERR; a blocking local replica ends with
		// PEIG_RC_LRD, which the GUI also shows as LRD.
		try{
			if(isReplicaImpossible(peig.getEngine().getSecSpid(), peig.getEngine())){
				peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_GRR);
				peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_GRR);
				peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK_END);
				peig.secondaryAimWaitServiceCall(ms);
				env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
				peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_GRR);
				peig.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);
				return true;
			}
			if(isBlockingLocalReplica(peig.getEngine().getSecSpid(), peig.getEngine())){
				peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_LRD);
				peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_LRD);
				peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK_END);
				peig.secondaryAimWaitServiceCall(ms);
				env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
				peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_LRD);
				peig.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_LRD);
				return true;
			}
		}catch(Exception e){
			// The secondary communication error raised by the checks or by their wait call is
			// reported as PEIG_RC_SCE, again sending LOCAL_LINK_END; any other exception
			// propagates.
			if("PEIG Core - secondary communication error ".equals(e.getMessage())){
				peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_SCE);
				peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_SCE);
				peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK_END);
				peig.secondaryAimWaitServiceCall(ms);
				env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
				peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_SCE);
				peig.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_SCE);
				return true;
			}else{
				throw e;
			}
		}
		// Primary verification with INIT_SECONDARY sets the secondary init flag; both
		// INIT_SECONDARY and USE_SECONDARY mark eo0Main as using a personal factor.
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_VERIFICATION)){
			action=PeigObjectParameter.POMP_PRIMARY_VERIFICATION;
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_INIT_SECONDARY_PERSONAL_FACTOR)){
				isSecondaryLocalFactorInit=true;
				eo0Main.isPersonalFactor = true;
			}
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_SECONDARY_PERSONAL_FACTOR)){
				eo0Main.isPersonalFactor = true;
			}
		}
		// Secondary verification with INIT_PRIMARY sets only the primary init flag; USE_SECONDARY
		// still marks eo0Main.
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_VERIFICATION)){
			action=PeigObjectParameter.POMP_SECONDARY_VERIFICATION;
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_INIT_PRIMARY_PERSONAL_FACTOR)){
				isPrimaryLocalFactorInit=true;
			}
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_SECONDARY_PERSONAL_FACTOR)){
				eo0Main.isPersonalFactor = true;
			}
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_RECOVERY)){
			action=PeigObjectParameter.POMP_PRIMARY_RECOVERY;
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_RECOVERY)){
			action=PeigObjectParameter.POMP_SECONDARY_RECOVERY;
		}
		
		// Init wins over use: a use flag is ignored when the matching init flag is already set,
		// whether from this run or left over from an earlier one on this instance.
		if(!isPrimaryLocalFactorInit){
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_PRIMARY_PERSONAL_FACTOR)){
				isPrimaryLocalFactor=true;
			}
		}
		if(!isSecondaryLocalFactorInit){
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_SECONDARY_PERSONAL_FACTOR)){
				isSecondaryLocalFactor=true;
			}
		}
		// Installs the delay read from PO_PAR_WAITING_DELAY before either loop reads it back
		// through getWaitingControl.
		peig.getEngine().setWaitingControl(waitControlRecord);
		// Replica actions write the AIM map once, on the first loop pass that reaches the write;
		// the flag is then cleared.
		boolean isDoRefresh = false;
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)||peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)){
			isDoRefresh=true;
		}
		boolean isContinue = true;
		
		
		// With a null or empty input record both loops are skipped, and resultCode keeps its value
		// from the first reply status.
		if(peig.getEngine().getActionInputRecord()==null||peig.getEngine().getActionInputRecord().isClearEmpty()){
		}else{
			// Primary branch: shows the activity display and UID wait, sends the prepare
			// confirmation if not yet sent, and turns on replica RF sync for a primary replica
			// before entering OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION.
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)||
					peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_VERIFICATION)||
					peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_RECOVERY)){
				env.getIO().startDisplayActivity(peig.getGuiControl());
				env.getIO().displayUidWait();
				if(!isConfirmationPrepared){
					env.getIO().confirmReplica(PeigCoreMessageCode.PREPARE_CONFIRMATION, confirmationIcon, CodeType, null);
					isConfirmationPrepared = true;
				}
				if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)){
					peig.getEngine().setReplicaRfSync(true);
				}
				internalStatus=PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
				isContinue=true;
				// Each pass sleeps and sends a fresh LOCAL_LINK record, then waits for the reply.
				// It then either stops on a break or hands the reply to the handler for the
				// current internalStatus.
				do{
					// older secondary versions send the delay in seconds
					if(peig.getEngine().getPeigCore().getSecondaryOutVersion()>=7){
						if(peig.getEngine().getWaitingControl().getDelay()>0){
							PeigCoreMath.getWaitDelay(peig.getEngine().getWaitingControl().getDelay());
						}
					}else{
						// Example: with a delay of 3 and a secondary version below 7 the wait is
						// getWaitDelay(3000); version 7 or above passes 3 unchanged.
						if(peig.getEngine().getWaitingControl().getDelay()>0){
							PeigCoreMath.getWaitDelay(peig.getEngine().getWaitingControl().getDelay()*1000);
						}
					}
	
					PeigObjectMethod tmpPeigFunction5 = PeigObjectMethod.POM_PEIG_LOCAL_LINK;
					PeigCoreActionRecord newCurrentActionRecord = new PeigCoreActionRecord();
					newCurrentActionRecord.setAction(tmpPeigFunction5);
					newCurrentActionRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
						
					// Only a primary replica adds the backward shared-secret sync, whose returned
					// record is sent in place of the bare one.
					if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)){
						newCurrentActionRecord = peig.getEngine().localFactorMain.getSynchro().doBackwardPeigSharedSecretSync(newCurrentActionRecord, this, peig.getEngine().getSecSpid());
					}
					
					peig.getEngine().addActionOutputRecord(newCurrentActionRecord);
						
					if(isDoRefresh){
						eo0Main.writeAimMap(peig.getEngine().getActSecIdRecord(), peig.getEngine());
						isDoRefresh=false;
					}
					
					peig.secondaryAimWaitServiceCall(ms);
	
					// Unlike the first reply, the status is read here without checking that
					// POMP_R_STATUS is present.
					resultCode = peig.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
					
					automaticDirection(peig.getEngine());
					
					// Every input record is scanned; if several carry POMP_BREAK_REPLICA, the
					// status of the last one with POMP_R_STATUS wins.
					PeigReturnCode broadcastReturnCode = PeigReturnCode.PEIG_RC_UNKNOWN;
					boolean isBroadcast=false;
					for(PeigCoreActionRecord tmp : peig.getEngine().getAllActionInputRecords()){
						if(tmp.isActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA)){
							isBroadcast=true;
							if(tmp.isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
								broadcastReturnCode = tmp.getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
							}
						}
					}
					// A break with PEIG_RC_BLR, or a PEIG_RC_ERR result, recalls the secondary
					// replica and ends the loop. Example: a break with any other status and a
					// non-ERR result changes nothing, so isContinue stays true and the loop sends
					// again without calling a handler.
					if(isBroadcast||resultCode==PeigReturnCode.PEIG_RC_ERR){
						if(broadcastReturnCode==PeigReturnCode.PEIG_RC_BLR||resultCode==PeigReturnCode.PEIG_RC_ERR){
							recallSecReplica(peig, lfList);
							internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
							isContinue=false;
						}
					}else{
						// The handler for the current step returns whether to loop again; a step
						// other than the two listed throws UnsupportedOperationException.
						switch (internalStatus) {
						case OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION:
							isContinue = secondaryLocalLinkPrim1(peig, resultCode, ms, env);
							break;
						case OIS_WAIT_FOR_REPLICA_FACTOR_ACK:
							isContinue = secondaryLocalLinkPrim2(peig, resultCode);
							break;
						default:
							throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
						}
					}
					// From version 6 the PEIG maps are synced after every pass, including the
					// last.
					if(peig.getSecondaryOutVersion()>=6){
						eo0Main.syncPeigMaps(peig.getEngine());
					}
				}while(isContinue);
			}
			// Secondary branch; the test reads the current input record, which after the primary
			// loop is that loop's last reply.
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)||peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_VERIFICATION)||peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_RECOVERY)){
				// Teardown is skipped for a home AIM replica from version 10, or from version 6
				// for a secondary replica whose home AIM is this SPID. Otherwise a direct init
				// deletes the id record, reports PEIG_RC_EOP through LOCAL_LINK_END and maps the
				// peer's answer to OK or ERR; without direct init the flow continues.
				if((peig.getSecondaryOutVersion()>=10&&peig.getEngine().localFactorMain.isHomeAimReplica())||
						(peig.getSecondaryOutVersion()>=6&&action==PeigObjectParameter.POMP_SECONDARY_REPLICA&&peig.getEngine().localFactorMain.isMyHomeAim(peig.getEngine().getActSecIdRecord().getSpid()))){
					
				}else{
					if(peig.wasDirectInit()){
						env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
						peig.getEngine().getActSecIdRecord().deleteIdRecord(peig.getEngine().getLocalFactorMain());
						peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_EOP);
						peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
						peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_EOP);
						peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK_END);
						peig.secondaryAimWaitServiceCall(ms);
						automaticDirection(peig.getEngine());
						// Example: an answer with status PEIG_RC_RLI becomes PEIG_RC_ERR here;
						// only PEIG_RC_OK stays OK, and a missing status counts as ERR.
						PeigReturnCode myResultCode=PeigReturnCode.PEIG_RC_UNKNOWN;
						if(peig.getEngine().getActionInputRecord()!=null){
							if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
								myResultCode = peig.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
							}
						}
						if(myResultCode==PeigReturnCode.PEIG_RC_OK){
							myResultCode=PeigReturnCode.PEIG_RC_OK;
						}else{
							myResultCode=PeigReturnCode.PEIG_RC_ERR;
						}
						peig.getEngine().setStatusPeig(myResultCode);
						env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
						peig.getEngine().setFinalGuiSignals(myResultCode);
						return true;
					}
				}
				
				
				// isDoRefresh is still true only when the primary loop did not clear it, so the
				// AIM map is written at most once per run.
				if(isDoRefresh){
					eo0Main.writeAimMap(peig.getEngine().getActSecIdRecord(), peig.getEngine());
				}
				env.getIO().startDisplayActivity(peig.getGuiControl());
				env.getIO().displayUidWait();
				
				
				if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)){
					peig.getEngine().setReplicaRfSync(true);
				}
				isContinue = true;
				// The meeting room step repeats while secondaryLocalLink1Sec returns true and
				// leaves internalStatus unchanged; a false result or a step change ends it.
				internalStatus=PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION;
				
				do{
					
					isContinue = secondaryLocalLink1Sec(peig, ms, env);
					if(!isContinue || (internalStatus!=PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION)){
						break;
					}
				}while(true);
				
				// Only a meeting room step that ended with true enters the result loop; otherwise
				// the engine status becomes the result.
				if(isContinue){
					
					
					do{
						// This delay is passed as stored, without the version-dependent scaling
						// used in the primary loop.
						if(peig.getEngine().getWaitingControl().getDelay()>0){
							PeigCoreMath.getWaitDelay(peig.getEngine().getWaitingControl().getDelay());
						}
	
						peig.secondaryAimWaitServiceCall(ms);
						
						
						automaticDirection(peig.getEngine());
						
						peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
						
						// All objects are updated from each reply before the step handler runs,
						// and the maps are synced from version 6.
						peig.getEngine().doUpdateAllObjects(peig.getEngine().getActSecIdRecord(),this,false,true,true);
						if(peig.getSecondaryOutVersion()>=6){
							eo0Main.syncPeigMaps(peig.getEngine());
						}
						
						// Both listed steps take their result from the engine status after the
						// handler; any other step throws.
						switch (internalStatus) {
						case OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT:
							isContinue = secondaryLocalLink2Sec(peig);
							resultCode=peig.getEngine().getStatusPeig();
							break;
						case OIS_DO_FINISH:
							isContinue = secondaryLocalLinkEnd(peig);
							resultCode=peig.getEngine().getStatusPeig();
							break;
						default:
							throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
						}
					    

					}while(isContinue);
				}else{
					resultCode=peig.getEngine().getStatusPeig();
				}
			}
		}
	    
		// OK, AU, COR, FLS and RLI all count as success: the engine and GUI report PEIG_RC_OK
		// while tmpResult keeps the original code. Example: resultCode PEIG_RC_FLS ends with
		// status OK and tmpResult FLS.
		if(PeigReturnCode.PEIG_RC_OK==resultCode ||
				PeigReturnCode.PEIG_RC_AU==resultCode ||
				PeigReturnCode.PEIG_RC_COR==resultCode||
				PeigReturnCode.PEIG_RC_FLS==resultCode||
				PeigReturnCode.PEIG_RC_RLI==resultCode){
			// RF sync and the prepared LF sync run before the finish confirmation, the replica
			// home AIM is set before replicaEnd, and the SPID is set last from the secondary SPID.
			peig.getEngine().setReplicaRfSync(true);
			peig.getEngine().localFactorMain.getSynchro().doPreparedSyncLf(peig.getEngine());
			env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
			eo0Main.setReplicaHomeAim(peig.getEngine().getActSecIdRecord(), peig.getEngine());
			// Pauses about one second before replicaEnd; if interrupted it sleeps once more, and a
			// second interrupt restores the thread's interrupt flag instead of throwing.
			try{Thread.sleep(1000);}catch(InterruptedException e){try{Thread.sleep(1000);}catch(InterruptedException ee){Thread.currentThread().interrupt();}}
			replicaEnd(peig.getEngine().getSecSpid(), peig.getEngine());
			peig.getEngine().setSpid(Arrays.clone(peig.getEngine().getSecSpid()));
			peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_OK);
			peig.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_OK);
			tmpResult=resultCode;
		}else{
			// On any other result replicaEnd runs first, then one more delayed wait call precedes
			// the finish confirmation. The engine and GUI carry the raw resultCode, for example
			// PEIG_RC_UNKNOWN when the first reply was empty.
			replicaEnd(peig.getEngine().getSecSpid(), peig.getEngine());
			
			if(peig.getEngine().getWaitingControl().getDelay()>0){
				PeigCoreMath.getWaitDelay(peig.getEngine().getWaitingControl().getDelay());
			}
			peig.secondaryAimWaitServiceCall(ms);
			env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
			peig.getEngine().setSpid(Arrays.clone(peig.getEngine().getSecSpid()));
			peig.getEngine().setStatusPeig(resultCode);
			peig.getEngine().setFinalGuiSignals(resultCode);
			tmpResult=resultCode;
		}
		
		// Reached from both final branches; the outcome is carried by the engine status and
		// tmpResult, not by this value.
		return true;
	}


    /**
     * Handles one status while waiting for object synchronization; returns true when another round
     * is expected and false once finished or aborted, and throws in any other internal state or
     * for an unlisted verification result.
     */
    private boolean secondaryLocalLinkPrim1(PeigCore aPei, PeigReturnCode aStatus, String aSpid, PeigCoreEnv aIo) throws Exception{

        // Internal status handling
        if (internalStatus != PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION){
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Cases are PeigReturnCode ordinals
        switch (aStatus.ordinal()){
            case 24:
            case 50:
            case 105:{

                // Loaded first because both verification passes and recallSecReplica take this
                // list.
                lfList = getSecReplicaLfList(aPei);

                // The first verification result chooses between finishing, recalling,
                // synchronizing and continuing to wait.
                PeigReturnCode status_ulf1 = secondaryLfVerification1(aPei.getEngine().getActSecIdRecord(), aPei.getEngine(), false, aSpid, lfList);

                switch (status_ulf1){

                    case PEIG_RC_DLV:{

                        // Early finish: primary verification with either local-factor flag set, or
                        // primary recovery, completes through eo0Main and skips the second pass
                        // and all replica synchronization.
                        if ((this.action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION &&
                                (isSecondaryLocalFactor || isSecondaryLocalFactorInit)) ||
                                action == PeigObjectParameter.POMP_PRIMARY_RECOVERY) {
                            eo0Main.finishVerifyLocalFactor(aPei.getEngine().getActSecIdRecord(), aPei.getEngine(), null, null, action);
                            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                            return false;
                        }

                        // The second pass result is examined only after synchronization records
                        // have been queued below.
                        PeigReturnCode status_ulf2 = secondaryLfVerification2(aPei.getEngine().getActSecIdRecord(), aPei.getEngine(), false, aSpid, lfList);
                        // Becomes the return value in the default branch, so the method continues
                        // only when an acknowledgement is awaited.
                        boolean waitForReplicaAck = true;

                        // Synchronize replica factors
                        ArrayList<PeigCoreActionRecord> innerReplicaRecordsInput = new ArrayList<>();
                        // Starts from an empty input list; every returned record is appended to
                        // the engine's action output records.
                        List<PeigCoreActionRecord> innerReplicaRecordsOutput1 = aPei.getEngine().localFactorMain.getSynchro().doPrepareSynchronizeRf(innerReplicaRecordsInput, aPei.getEngine().getActSecIdRecord().getSpid(), aPei.getEngine(), PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, isTargetPeigRf);
                        if (!innerReplicaRecordsOutput1.isEmpty()){
                            for (PeigCoreActionRecord aICAR : innerReplicaRecordsOutput1) {
                                aPei.getEngine().addActionOutputRecord(aICAR);
                            }
                            // Non-empty output means an acknowledgement is expected, and this is
                            // the state secondaryLocalLinkPrim2 requires.
                            internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_REPLICA_FACTOR_ACK;
                        } else {
                            waitForReplicaAck = false;
                        }

                        // Return Codes (PeigReturnCode ordinals)
                        switch (status_ulf2.ordinal()) {

                            case 23:
                            case 76:
                            case 77:{
                                // These second-pass results call recallSecReplica with lfList
                                // before finishing.
                                recallSecReplica(aPei, lfList);
                                internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                                return false;
                            }
                            case 15:
                            case 28:{
                                internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                                return false;
                            }
                            default:{
                                return waitForReplicaAck;
                            }
                        }
                    }

                    case PEIG_RC_LLF:
                    case PEIG_RC_ULF:
                    case PEIG_RC_BLR:

                        // These first-pass results call recallSecReplica before finishing.
                        recallSecReplica(aPei, lfList);
                        internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                        return false;

                    case PEIG_RC_NAU:
                    case AIM_RC_MCT:
                    case PEIG_RC_KO:

                        // These results finish without calling recallSecReplica.
                        internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                        return false;

                    case PEIG_RC_COR:
                    case PEIG_RC_ALF:
                    case PEIG_RC_OK:
                    case PEIG_RC_NLF:
                    {
                        // Synchronize replica factors
                        ArrayList<PeigCoreActionRecord> innerReplicaRecordsInput = new ArrayList<>();
                        // Same synchronization as in the DLV branch, but here its result alone
                        // decides the return: true with records queued and ack awaited, false with
                        // nothing to send.
                        List<PeigCoreActionRecord> innerReplicaRecordsOutput1 = aPei.getEngine().localFactorMain.getSynchro().doPrepareSynchronizeRf(innerReplicaRecordsInput, aPei.getEngine().getActSecIdRecord().getSpid(), aPei.getEngine(), PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, isTargetPeigRf);
                        if (!innerReplicaRecordsOutput1.isEmpty()){
                            for (PeigCoreActionRecord aICAR : innerReplicaRecordsOutput1) {
                                aPei.getEngine().addActionOutputRecord(aICAR);
                            }
                            internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_REPLICA_FACTOR_ACK;
                            return true;
                        }
                        return false;
                    }

                    case PEIG_RC_FLS:

                        // Keeps the object-synchronization wait so that this method accepts the
                        // next status too.
                        internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
                        return true;

                    default:{

                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");

                    }
                }
            }
            // Answers DSV in the current output record and stays in object-synchronization
            // waiting.
            case 103:{

                internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
                aPei.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_DSV);
                aPei.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                aPei.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);

                return true;
            }
            case 104:{

                // Only the first input record of the local-factor-synchro type is acted on,
                // because that branch returns.
                for (PeigCoreActionRecord aInputRecord : aPei.getEngine().getAllActionInputRecords()) {
                    if (aInputRecord.getObjectType() == EOPTypeName.IDO_TYPE_LOCAL_FACTOR_SYNCHRO) {

                        // Update Output Object Records
                        aPei.getEngine().doUpdateAllObjects(aPei.getEngine().getActSecIdRecord(), this, false, true, true);

                        // Set before synchronization, so the final state is OIS_FINISHED when
                        // nothing is queued and replica-ack waiting otherwise.
                        internalStatus = PeigObjectInternalStatus.OIS_FINISHED;

                        // Synchronize replica factors
                        ArrayList<PeigCoreActionRecord> innerReplicaRecordsInput = new ArrayList<>();
                        List<PeigCoreActionRecord> innerReplicaRecordsOutput1 = aPei.getEngine().localFactorMain.getSynchro().doPrepareSynchronizeRf(innerReplicaRecordsInput, aPei.getEngine().getActSecIdRecord().getSpid(), aPei.getEngine(), PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, isTargetPeigRf);
                        if (!innerReplicaRecordsOutput1.isEmpty()){
                            for (PeigCoreActionRecord aICAR : innerReplicaRecordsOutput1) {
                                aPei.getEngine().addActionOutputRecord(aICAR);
                            }
                            internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_REPLICA_FACTOR_ACK;
                        }

                        // Returns false either way; a pending acknowledgement is carried only by
                        // internalStatus.
                        return false;
                    }
                }

                // No local factor synchro record yet, keep waiting
                internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
                // Answers FLS, the same status the first branch treats as a reason to keep
                // waiting.
                aPei.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_FLS);
                aPei.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                aPei.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);

                return true;
            }
            case 15:
            case 22:
            case 23:
            case 52:
            case 76:
            case 94:
            case 95:
            // Error statuses: calls recallSecReplica, records aStatus, calls confirmReplica with
            // the stored icon and signals ERR to the GUI.
            case 120:{

                recallSecReplica(aPei, lfList);
                aPei.getEngine().setStatusPeig(aStatus);
                aIo.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, aPei.getEngine().getIndex(), null);
                aPei.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);
                return false;
            }
            default:{

                // Only when confirmReplica approves the recall is NAU queued and a service call
                // awaited; otherwise true keeps the wait going.
                if (aIo.getIO().confirmReplica(PeigCoreMessageCode.RECALL_LOCAL_LINK, null, aPei.getEngine().getIndex(), null)) {
                    aPei.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NAU);
                    aPei.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                    aPei.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    aPei.secondaryAimWaitServiceCall(aSpid);
                    aPei.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
                    aPei.getEngine().setStatusPeig(aStatus);
                    return false;
                }
                return true;
            }
        }
    }

    /**
     * Handles one status while waiting for the replica-factor acknowledgement; throws unless
     * internalStatus is OIS_WAIT_FOR_REPLICA_FACTOR_ACK, or for an unlisted ordinal, and returns
     * true only while the acknowledgement is still missing.
     */
    private boolean secondaryLocalLinkPrim2(PeigCore aPei, PeigReturnCode aStatus) throws Exception {

        // Internal status handling
        if (internalStatus != PeigObjectInternalStatus.OIS_WAIT_FOR_REPLICA_FACTOR_ACK){
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Cases are PeigReturnCode ordinals
        switch (aStatus.ordinal()) {

            case 1:
            case 24:

                // After the first successful check, later calls finish without calling checkRfAck
                // again.
                if (!isRfAck) {

                    if (aPei.getEngine().localFactorMain.getUtils().checkRfAck(aPei.getEngine())) {
                        isRfAck = true;
                        internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                    } else {
                        // Acknowledgement not present yet, so the state stays at replica-ack
                        // waiting.
                        return true;
                    }
                } else {
                    internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                }

                return false;

            // The remaining listed ordinals end the exchange without checking the acknowledgement.
            case 15:

                internalStatus = PeigObjectInternalStatus.OIS_FINISHED;

                return false;

            case 28:
            case 52:

                internalStatus = PeigObjectInternalStatus.OIS_FINISHED;

                return false;

            default:{

                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");

            }
        }
    }

    /**
     * Requests a local link until a final reply arrives, then, if an icon came, verifies the local
     * factor and waits for the result. Returns true when no icon arrived or the reply allows
     * continuing; false means the exchange ended.
     */
    private boolean secondaryLocalLink1Sec(PeigCore aPei, String aSpid, PeigCoreEnv aIo) throws Exception {
        PeigReturnCode aExObjectStatus;
        do {
            // The WaitingControl delay is passed unchanged when getSecondaryOutVersion() is 7 or
            // more and multiplied by 1000 below that; for example, delay 3 on version 6 calls
            // getWaitDelay(3000). Zero or negative delays skip waiting.
            if (aPei.getEngine().getPeigCore().getSecondaryOutVersion() >= 7){
                if (aPei.getEngine().getWaitingControl().getDelay() > 0) {
                    PeigCoreMath.getWaitDelay(aPei.getEngine().getWaitingControl().getDelay());
                }
            }else{
                if (aPei.getEngine().getWaitingControl().getDelay() > 0) {
                    PeigCoreMath.getWaitDelay(aPei.getEngine().getWaitingControl().getDelay() * 1000);
                }
            }

            // Runs on every pass; failure returns false before any request is queued.
            if (!secondaryLocalLinkSharedSecret(aPei)) {
                return false;
            }

            // Local link request record
            PeigCoreActionRecord aICAROut = new PeigCoreActionRecord();
            aICAROut.setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
            aICAROut.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            // Each pass queues a fresh request carrying AIM_RC_MRC, then waits in
            // secondaryAimWaitServiceCall for the reply.
            aICAROut.addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_MRC);
            aPei.getEngine().addActionOutputRecord(aICAROut);
            aPei.secondaryAimWaitServiceCall(aSpid);

            automaticDirection(aPei.getEngine());

            aExObjectStatus = aPei.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
            // Overwritten only when a reply carries an icon, so an icon from an earlier pass is
            // kept.
            if (aPei.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON)){
                confirmationIcon = aPei.getEngine().getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON);
            }

            // Repeat until a final status arrives
        } while (
                aExObjectStatus != PeigReturnCode.AIM_RC_MRR
                        && aExObjectStatus != PeigReturnCode.PEIG_RC_NAU
                        && aExObjectStatus != PeigReturnCode.PEIG_RC_ALF
                        && aExObjectStatus != PeigReturnCode.PEIG_RC_LLF
                        && aExObjectStatus != PeigReturnCode.PEIG_RC_DGR
                        && aExObjectStatus != PeigReturnCode.PEIG_RC_URM
                        && aExObjectStatus != PeigReturnCode.PEIG_RC_RHE
        );

        // ERROR handling
        if (aExObjectStatus == PeigReturnCode.PEIG_RC_NAU) {

            // NAU, ALF and LLF all become ERR, while DGR and URM are passed through as themselves;
            // MRR and RHE fall past this chain to the icon check.
            aPei.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_ERR);
            aPei.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);

            return false;

        } else if (aExObjectStatus == PeigReturnCode.PEIG_RC_ALF) {

            aPei.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_ERR);
            aPei.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);

            return false;

        } else if (aExObjectStatus == PeigReturnCode.PEIG_RC_LLF) {

            aPei.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_ERR);
            aPei.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);

            return false;

        } else if (aExObjectStatus == PeigReturnCode.PEIG_RC_DGR) {

            aPei.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_DGR);
            aPei.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_DGR);

            return false;

        } else if (aExObjectStatus == PeigReturnCode.PEIG_RC_URM) {

            aPei.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_URM);
            aPei.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_URM);

            return false;

        }

        // Without an icon no verification takes place and the caller continues.
        if (confirmationIcon == null){

            return true;
        }

        // An empty input record keeps statuses from the link request from being read again as
        // verification results.
        aPei.getEngine().setActionInputRecord(new PeigCoreActionRecord());
        // Stays PEIG_RC_UNKNOWN if no later input record carries POMP_R_STATUS.
        PeigReturnCode aPeigReturnCodeError = PeigReturnCode.PEIG_RC_UNKNOWN;
        primaryLfVerification1(aPei.getEngine().getActSecIdRecord(), aPei.getEngine(), false);

        // Runs only when the state is OIS_VERIFY_LOCAL_FACTOR after the first verification pass.
        if (internalStatus == PeigObjectInternalStatus.OIS_VERIFY_LOCAL_FACTOR) {
            aPei.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
            aPei.secondaryAimWaitServiceCall(aSpid);

            automaticDirection(aPei.getEngine());

            // Early finish for secondary verification with a local factor, or for secondary
            // recovery: confirm, adopt a copy of the secondary SPID, report OK, queue replica
            // synchronization and end with false.
            if ((this.action == PeigObjectParameter.POMP_SECONDARY_VERIFICATION && isSecondaryLocalFactor) ||
                    action == PeigObjectParameter.POMP_SECONDARY_RECOVERY) {
                eo0Main.finishVerifyLocalFactor(aPei.getEngine().getActSecIdRecord(), aPei.getEngine(), null, null, action);
                aIo.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, aPei.getEngine().getIndex(), null);
                // Update actual SPID
                aPei.getEngine().setSpid(Arrays.clone(aPei.getEngine().getSecSpid()));
                aPei.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                aPei.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_OK);
                ArrayList<PeigCoreActionRecord> aRLFRecordsInput = new ArrayList<>();
                List<PeigCoreActionRecord> aRLFRecordsOutput = aPei.getEngine().localFactorMain.getSynchro().doPrepareSynchronizeRf(aRLFRecordsInput, aPei.getEngine().getActSecIdRecord().getSpid(), aPei.getEngine(), PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, isTargetPeigRf);
                if (!aRLFRecordsOutput.isEmpty()) {
                    for (PeigCoreActionRecord aICAR : aRLFRecordsOutput) {
                        aPei.getEngine().addActionOutputRecord(aICAR);
                    }
                }
                return false;
            }

            // Otherwise the second pass runs and the state changes to waiting for the
            // synchronization result.
            primaryLfVerification2(aPei.getEngine().getActSecIdRecord(), aPei.getEngine(), false);

            internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT;
        }

        aPei.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
        ArrayList<PeigCoreActionRecord> aRLFRecordsInput = new ArrayList<>();
        // Replica-factor records are queued whether or not verification ran.
        List<PeigCoreActionRecord> aRLFRecordsOutput = aPei.getEngine().localFactorMain.getSynchro().doPrepareSynchronizeRf(aRLFRecordsInput, aPei.getEngine().getActSecIdRecord().getSpid(), aPei.getEngine(), PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, isTargetPeigRf);
        if (!aRLFRecordsOutput.isEmpty()){
            for (PeigCoreActionRecord aICAR : aRLFRecordsOutput) {
                aPei.getEngine().addActionOutputRecord(aICAR);
            }
        }

        boolean aisContinue = true;
        
        // Reads the empty record set above unless the verification or wait calls replaced it.
        if (aPei.getEngine().getActionInputRecord() != null) {
        	if (aPei.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
            	aPeigReturnCodeError = aPei.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
            }
        } 

        // PEIG_RC_AU skips the extra round and returns true; any other value, including UNKNOWN,
        // waits for one more reply.
        if (aPeigReturnCodeError != PeigReturnCode.PEIG_RC_AU) {
            aPei.secondaryAimWaitServiceCall(aSpid);
            automaticDirection(aPei.getEngine());
            if (aPei.getEngine().getActionInputRecord() != null) {
            	if (aPei.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
                	aPeigReturnCodeError = aPei.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
                }
            } 
            
            // Failures end with the code itself as engine status, OK and COR answer WFC and
            // continue, ALF ends as OK, and any other code, UNKNOWN included, throws.
            switch (aPeigReturnCodeError) {
                case PEIG_RC_BLR:
                case PEIG_RC_LLF:
                case PEIG_RC_KO:
                case PEIG_RC_NAU:
                    aPei.getEngine().setStatusPeig(aPeigReturnCodeError);

                    aisContinue = false;

                    break;
                case PEIG_RC_OK:
                case PEIG_RC_COR:
                    aPei.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    aPei.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_WFC);
                    aPei.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                    internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT;
                    break;
                // ALF counts as success here, unlike in the request loop, where it becomes ERR.
                case PEIG_RC_ALF:
                    aPei.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_OK);

                    aisContinue = false;

                    break;
                default:{

                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");

                }
            }
        }

        // Ending paths call confirmReplica with the stored icon, adopt a copy of the secondary
        // SPID and pass the received code to the GUI signals.
        if (!aisContinue) {
            aIo.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, aPei.getEngine().getIndex(), null);
            // Update actual SPID
            aPei.getEngine().setSpid(Arrays.clone(aPei.getEngine().getSecSpid()));
            aPei.getEngine().setFinalGuiSignals(aPeigReturnCodeError);
            return false;
        }

        return true;
    }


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
				localFactorIndex = peig.getEngine().localFactorMain.getControl().createLocalFactor(peig.getEngine().getActSecIdRecord(), peig.getEngine(), lfIndex, PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR, action);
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


    /**
     * First stage. Every path ends with the output record typed as a PEIG management object,
     * except when verifyReplicaLocalFactor1 or verifyLocalFactor leave rc unchanged; those cases
     * throw in the switch.
     */
    private void primaryLfVerification1(PeigCoreIdRecord record, PeigCoreEngine engine, boolean isPrimary) throws Exception {

        // A rejected confirmation skips all verification and goes to the else branch at the end,
        // which reports PEIG_RC_NAU.
        if(engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.CONFIRM_REPLICA, confirmationIcon, engine.getIndex(), null)){
            internalStatus = PeigObjectInternalStatus.OIS_MEETING_ROOM_COMFIRMED;
            // Typed before verification, so the status parameters added below land on a PEIG
            // management object.
            engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            PeigReturnCode rc = PeigReturnCode.PEIG_RC_UNKNOWN;
            // Replica actions set up the management object first and then run the first replica
            // verification, with the boolean argument set to true.
            if(action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                    || action == PeigObjectParameter.POMP_SECONDARY_REPLICA){

                replicaInitMgmtObject(record, engine);

                //verify replica
                rc = engine.localFactorMain.getReplica().verifyReplicaLocalFactor1(record, engine, true, action);

            }else if(action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION
                    || action == PeigObjectParameter.POMP_SECONDARY_VERIFICATION
                    || action == PeigObjectParameter.POMP_PRIMARY_RECOVERY
                    || action == PeigObjectParameter.POMP_SECONDARY_RECOVERY){

                // Truth table: isPrimary true and isPrimaryLocalFactor true verifies; isPrimary
                // false and isSecondaryLocalFactor true verifies; any other combination skips to
                // PEIG_RC_OK.
                if((isPrimaryLocalFactor && isPrimary)
                        || (isSecondaryLocalFactor && !isPrimary)){

                    // Integer.MAX_VALUE is the not-found result. Then no verification runs, rc
                    // stays PEIG_RC_UNKNOWN and the default case throws.
                    if(PeigCoreMath.findExtObject(null,
                            EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                            PeigObjectMethod.POM_VERIFY_LF,
                            record) != Integer.MAX_VALUE){
                        rc = engine.localFactorMain.getControl().
                                verifyLocalFactor(record, engine, PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, false, false);
                        // Set whatever verifyLocalFactor returned.
                        eo0Main.isPersonalFactor = true;
                        // A real result is recorded as PO_PROF_LF_STATUS here. PEIG_RC_UNKNOWN is
                        // turned into PEIG_RC_DLV without that parameter.
                        if(rc != PeigReturnCode.PEIG_RC_UNKNOWN){
                            engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.PO_PROF_LF_STATUS,
                                    rc);
                        }else{
                            rc = PeigReturnCode.PEIG_RC_DLV;
                        }
                    }

                }else{
                    // No local factor is required for this side, so it counts as a pass.
                    rc = PeigReturnCode.PEIG_RC_OK;
                }
            }

            // Maps the verification result. Replica actions usually report a replica-specific code
            // in POMP_R_STATUS, while verification and recovery actions report KO or the raw code.
            switch(rc){
                // The local factor is still to be verified. The PEIG status and POMP_R_STATUS both
                // become DLV, and the object waits in OIS_VERIFY_LOCAL_FACTOR.
                case PEIG_RC_DLV:
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_DLV);
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_DLV);
                    if(isPrimary){
                        //do waiting request
                        engine.getWaitingControl().setWaitingRequest(true);
                    }
                    internalStatus = PeigObjectInternalStatus.OIS_VERIFY_LOCAL_FACTOR;
                    break;
                // Success is reported to the output as PEIG_RC_COR, not PEIG_RC_OK. A primary call
                // marks sync confirmed on eo0Main; a secondary call does it through the engine's
                // ext object 0.
                case PEIG_RC_OK:
                    if(isPrimary){
                        eo0Main.isLfSyncComfirmed = true;
                    }else{
                        engine.getExtObject0().setLfSyncIsComfirmed();
                    }
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_COR);
                    if(isPrimary){
                        //do waiting request
                        engine.getWaitingControl().setWaitingRequest(true);
                    }
                    // Only replica actions start a full object synchronization. Verification and
                    // recovery still wait for a synchronization result without starting one here.
                    if(action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                        || action == PeigObjectParameter.POMP_SECONDARY_REPLICA){
                        engine.doSynchronizeAllObjects(record, this);
                    }
                    internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT;

                    break;
                // Replica actions report BLR and other actions KO. Both set the engine status to
                // BLR and finish the object.
                case PEIG_RC_KO:
                    if(action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                        || action == PeigObjectParameter.POMP_SECONDARY_REPLICA){
                        engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_BLR);
                    }else{
                        engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_KO);
                    }
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.PO_PROF_LF_STATUS,
                                    rc);
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
                    internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                    break;
                // DSV and FLS only add status parameters. The engine status, internal status and
                // waiting request stay unchanged.
                case PEIG_RC_DSV:
                    if(action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                        || action == PeigObjectParameter.POMP_SECONDARY_REPLICA){
                        engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_DSV);
                    }else{
                        engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_KO);
                    }
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.PO_PROF_LF_STATUS,
                                    rc);
                    break;
                case PEIG_RC_FLS:
                    if(action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                        || action == PeigObjectParameter.POMP_SECONDARY_REPLICA){
                        engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_FLS);
                    }else{
                        engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_KO);
                    }
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.PO_PROF_LF_STATUS,
                                    rc);
                    break;
                // Replica actions report BLR, while other actions report LLF unchanged.
                case PEIG_RC_LLF:
                    if(action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                        || action == PeigObjectParameter.POMP_SECONDARY_REPLICA){
                        engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_BLR);
                    }else{
                        engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_LLF);
                    }
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.PO_PROF_LF_STATUS,
                                    rc);
                    break;
                // ULF is reported as PEIG_RC_AU. It synchronizes all objects whatever the action,
                // unlike the OK case.
                case PEIG_RC_ULF:
                    //do synchronisation all objects
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_AU);
                    if(isPrimary){
                        //do waiting request
                        engine.getWaitingControl().setWaitingRequest(true);
                    }
                    engine.doSynchronizeAllObjects(record, this);
                    internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT;
                    break;
                // Synchronizes like ULF but leaves internalStatus at OIS_MEETING_ROOM_COMFIRMED
                // and posts no waiting request.
                case PEIG_RC_RLI:

                    //do synchronisation all objects
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_RLI);
                    engine.doSynchronizeAllObjects(record, this);
                    break;
                // Verification and recovery actions report NAU but keep the engine status OK.
                // Replica actions set the engine status to NAU and re-type the output.
                case PEIG_RC_NAU:
                    if(action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION
                            || action == PeigObjectParameter.POMP_SECONDARY_VERIFICATION
                            || action == PeigObjectParameter.POMP_PRIMARY_RECOVERY
                            || action == PeigObjectParameter.POMP_SECONDARY_RECOVERY){
                        engine.getActionOutputRecord().addStatusParameter(
                                PeigObjectParameter.POMP_R_STATUS,
                                rc);
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                    }else{
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        engine.getActionOutputRecord().addStatusParameter(
                                PeigObjectParameter.POMP_R_STATUS,
                                PeigReturnCode.PEIG_RC_NAU);
                        if(isPrimary){
                            //do waiting request
                            engine.getWaitingControl().setWaitingRequest(true);
                        }
                    }
                    break;
                // ALF is handled only when getOutVersion() is below 8. For example, version 7 on a
                // primary call reports DLV and waits, while a secondary call reports ALF with
                // status OK. Version 8 or above throws.
                case PEIG_RC_ALF:
                    if(engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_2){
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        if(isPrimary){
                            engine.getActionOutputRecord().addStatusParameter(
                                        PeigObjectParameter.POMP_R_STATUS,
                                        PeigReturnCode.PEIG_RC_DLV);
                            engine.getWaitingControl().setWaitingRequest(true);
                        }else{
                            engine.getActionOutputRecord().addStatusParameter(
                                        PeigObjectParameter.POMP_R_STATUS,
                                        PeigReturnCode.PEIG_RC_ALF);
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                        }
                    }else{
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                    break;
                // Any other code, including PEIG_RC_UNKNOWN from a skipped check, throws rather
                // than producing output.
                default:
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }else{
            // The rejected prompt reports NAU, leaves internalStatus and the engine status
            // unchanged, and still posts a waiting request for the primary.
            engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            engine.getActionOutputRecord().addStatusParameter(
                        PeigObjectParameter.POMP_R_STATUS,
                        PeigReturnCode.PEIG_RC_NAU);
            if(isPrimary){
                //do waiting request
                engine.getWaitingControl().setWaitingRequest(true);
            }
        }
    }

    /**
     * Second stage. There is no confirmation prompt: it calls verifyReplicaLocalFactor2 directly
     * with the current action and maps only OK, ALF and KO explicitly.
     */
    private void primaryLfVerification2(PeigCoreIdRecord record, PeigCoreEngine engine, boolean isPrimary) throws Exception {
        //verify replica
        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
        PeigReturnCode recoveryRes = engine.localFactorMain.getReplica().verifyReplicaLocalFactor2(record, engine, action);
        switch(recoveryRes){
            // Same as the first stage's OK, except that PO_PROF_LF_STATUS is also recorded as OK.
            case PEIG_RC_OK:
                if(isPrimary){
                    eo0Main.isLfSyncComfirmed = true;
                }else{
                    engine.getExtObject0().setLfSyncIsComfirmed();
                }
                engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_COR);
                engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.PO_PROF_LF_STATUS,
                                    recoveryRes);
                if(isPrimary){
                    //do waiting request
                    engine.getWaitingControl().setWaitingRequest(true);
                }
                if(action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                    || action == PeigObjectParameter.POMP_SECONDARY_REPLICA){
                    engine.doSynchronizeAllObjects(record, this);
                }
                internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT;

                break;
            // Below out version 8 this reports BLR but sets the engine status to ALF, not BLR.
            // Version 8 and above throws, as in the first stage.
            case PEIG_RC_ALF:
                if(engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_2){
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_BLR);
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_ALF);
                    if(isPrimary){
                        //do waiting request
                        engine.getWaitingControl().setWaitingRequest(true);
                    }
                }else{
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                break;
            // Reports BLR with the raw KO in PO_PROF_LF_STATUS and sets the engine status to BLR.
            // internalStatus is not changed here, unlike the first stage's KO.
            case PEIG_RC_KO:
                engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_BLR);
                engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.PO_PROF_LF_STATUS,
                                    recoveryRes);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
                if(isPrimary){
                    //do waiting request
                    engine.getWaitingControl().setWaitingRequest(true);
                }
                break;
            // Unlike the first stage, unexpected codes do not throw. They are handled exactly like
            // KO, with the actual code kept in PO_PROF_LF_STATUS.
            default:
                engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_BLR);
                engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.PO_PROF_LF_STATUS,
                                    recoveryRes);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
                if(isPrimary){
                    //do waiting request
                    engine.getWaitingControl().setWaitingRequest(true);
                }
        }
    }


    /*
     * The {@code PeigCoreExObject0LocalLink} class
     * represents local link function for exchange objects category 0 (management).
     *
     */ // indicates the object works with target PEIG core remote factor

    /**
     * Returns the engine's PEIG status for the main object, and for a secondary object the
     * R_STATUS of the reply (or PEIG_RC_KO after an early exit). Output goes into the engine's
     * action output record, so callers read both the return value and that record. Throws
     * UnsupportedOperationException for any status it has no case for.
     */
    private PeigReturnCode secondaryLfVerification1(PeigCoreIdRecord idRecord, PeigCoreEngine engine, boolean mainObject, String callMethod, List<String> replicaList) throws Exception {
        // The confirmation happens before any status change, so every path below runs after the
        // user has seen the finish confirmation.
        engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, engine.getIndex(), null);
        internalStatus = PeigObjectInternalStatus.OIS_MEETING_ROOM_COMFIRMED;

        // Only replica actions rebuild the external objects. For verification and recovery
        // actions, control goes straight to the local-factor check at the next block.
        if (action == PeigObjectParameter.POMP_PRIMARY_REPLICA || action == PeigObjectParameter.POMP_SECONDARY_REPLICA) {

            // delete all external objects records
            idRecord.deleteAllExtObjectRecords(engine);

            // refresh off-line support
            refreshOffLineSupport(idRecord);

            // prepare the synchronization of all existing external objects
            engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_DUMMY);
            // The output action is reset to POM_DUMMY first, so that the synchronisation results
            // read below come only from doUpdateAllObjects.
            engine.doUpdateAllObjects(idRecord, this, false, true, true);
            internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;

            // check status of the external objects synchronization for the replica
            if (engine.getActionOutputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_STATUS)) {
                PeigReturnCode status = engine.getActionOutputRecord().getExObjectStatus(PeigObjectParameter.POMP_SYNC_LF_STATUS);
                // switch on the ordinal of the synchronization status
                switch(status.ordinal()) {
                    case 1:
                        // The success ordinal reports PEIG_RC_OK and keeps the synchronisation
                        // status as PO_PROF_LF_STATUS, with no rollback.
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_OK);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, status);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                        }
                    break;
                    case 28:
                        idRecord.rollBackAllExtObjectRecords();
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_BLR);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, status);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
                        }
                    break;
                    case 92: // backward local factor synchronization
                        isBacwardLfSync = true;

                        if (mainObject) {
                            eo0Main.isLfSyncComfirmed = false;
                        } else {
                            // A secondary object has no eo0Main of its own, so it resets the flag
                            // through the engine's EO0 object.
                            engine.getExtObject0().resetLfSyncIsComfirmed();
                        }
                        idRecord.rollBackMgmtExtObjectRecords();
                    break;
                    // Ordinals 120, 94 and 95 add no PO_PROF_LF_STATUS, unlike the other failure
                    // branches.
                    case 120:
                        idRecord.rollBackAllExtObjectRecords();
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_RHE);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_RHE);
                        }
                    break;
                    case 94:
                        idRecord.rollBackAllExtObjectRecords();
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_GRR);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_GRR);
                        }
                    break;
                    case 95:
                        idRecord.rollBackAllExtObjectRecords();
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_DGR);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_DGR);
                        }
                    break;
                    // Nothing is recorded here, but the early return below still applies unless
                    // the status is PEIG_RC_SLS.
                    case 78:
                        // NOP
                    break;
                    // Three ordinals share one outcome and are all reported as PEIG_RC_URM.
                    case 22:
                    case 77:
                    case 82:
                        idRecord.rollBackAllExtObjectRecords();
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_URM);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS,status);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_URM);
                        }
                    break;
                    case 76:
                        idRecord.rollBackAllExtObjectRecords();
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_LLF);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS,status);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_LLF);
                        }
                    break;
                    case 15:
                        idRecord.rollBackAllExtObjectRecords();
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NAU);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS,status);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
                        }
                    break;
                    default:
                        // An unlisted ordinal throws before any rollback or status is recorded.
                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }

                // Apart from backward synchronisation or PEIG_RC_SLS, the synchronisation outcome
                // ends the call here. The main object waits for the user. A secondary object sends
                // a local-link management record, stores the status in the engine and returns
                // PEIG_RC_KO.
                if (!isBacwardLfSync && status != PeigReturnCode.PEIG_RC_SLS) {
                    if (mainObject) {
                        engine.getWaitingControl().setWaitingRequest(true); // wait for user
                        return engine.getStatusPeig();
                    } else {
                        engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        engine.localFactorMain.getUtils().setRfAckBuffer(engine);
                        engine.getPeigCore().secondaryAimWaitServiceCall(callMethod);
                        engine.setStatusPeig(status);
                        return PeigReturnCode.PEIG_RC_KO;
                    }
                }
            }
        }

        // The flag is chosen by role: eo0Main for the main object, and the engine's EO0 object
        // otherwise. If the flag is already confirmed, the else branch at the end reports
        // PEIG_RC_COR with no new verification.
        if (!(mainObject ? eo0Main.isLfSyncComfirmed : engine.getExtObject0().isLfSyncComfirmed())) {

            // verify external object local factor
            PeigReturnCode status = PeigReturnCode.PEIG_RC_UNKNOWN;
            // A primary biometric result other than PEIG_RC_UNKNOWN takes over the whole decision.
            // The action-based verification below is then skipped, and the method returns from
            // inside this block.
            if (engine.localFactorMain.getControl().getPrimaryBioLfVerification() != PeigReturnCode.PEIG_RC_UNKNOWN) {
                PeigReturnCode primaryBioLfverificationResult =  engine.localFactorMain.getControl().getPrimaryBioLfVerification();
                // switch on the ordinal of the primary verification result
                switch(primaryBioLfverificationResult.ordinal()) {
                    // Every result except the verified ordinal recalls the replica and adds
                    // POMP_BREAK_REPLICA. The default maps any unlisted result to PEIG_RC_BLR
                    // instead of throwing.
                    case 15:
                        recallReplica(engine, replicaList);
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NAU);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
                        }
                    break;
                    case 1: // local factor is verified
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_COR);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_COR);
                        }
                    break;
                    case 77:
                        recallReplica(engine, replicaList);
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_ULF);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_ULF);
                        }
                    break;
                    default: // any other result is reported as blocked local factor (BLR)
                        recallReplica(engine, replicaList);
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_BLR);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
                        }
                }
                if (isBacwardLfSync) {
                    doBacwardLfSynchronization(idRecord, engine);
                }

                if (mainObject) {
                    engine.getWaitingControl().setWaitingRequest(true);
                    return engine.getStatusPeig();
                } else {
                    engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    engine.localFactorMain.getUtils().setRfAckBuffer(engine);
                    engine.getPeigCore().secondaryAimWaitServiceCall(callMethod);
                    // A secondary object returns the POMP_R_STATUS of the action input record, or
                    // PEIG_RC_UNKNOWN if there is no input record or it has no such parameter.
                    return ((engine.getActionInputRecord() != null) && engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS))
                    ?  engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS)
                    : PeigReturnCode.PEIG_RC_UNKNOWN;

                }
            }

            if (action == PeigObjectParameter.POMP_PRIMARY_REPLICA || action == PeigObjectParameter.POMP_SECONDARY_REPLICA) {
                // The management object is initialised for the replica before its local factor is
                // verified.
                replicaInitMgmtObject(idRecord, engine);
                status = engine.localFactorMain.getReplica().verifyReplicaLocalFactor1(idRecord, engine, false, action);
            } else if (action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION || action == PeigObjectParameter.POMP_SECONDARY_VERIFICATION || action == PeigObjectParameter.POMP_PRIMARY_RECOVERY || action == PeigObjectParameter.POMP_SECONDARY_RECOVERY) {
                if (isSecondaryLocalFactor && !mainObject) {
                    // find verify local factor command
                    int idx = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, idRecord);
                    if (idx != Integer.MAX_VALUE) {
                        status = engine.localFactorMain.getControl().verifyLocalFactor(idRecord, engine, PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, false, false);
                        // A PEIG_RC_UNKNOWN result is reported as PEIG_RC_DLV. Only other results
                        // are recorded as PO_PROF_LF_STATUS.
                        if (status == PeigReturnCode.PEIG_RC_UNKNOWN) {
                            status = PeigReturnCode.PEIG_RC_DLV;
                        } else {
                            engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, status);
                        }
                    }
                } else if (isSecondaryLocalFactorInit && !mainObject) {
                    // find verify local factor command
                    int idx = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, idRecord);
                    if (idx != Integer.MAX_VALUE) {
                        // The found index idx is passed to createLocalFactor. A PEIG_RC_OK
                        // creation is reported as PEIG_RC_DLV, and any other status passes through
                        // unchanged.
                        PeigLocalFactorIndex localFactorIndex = engine.localFactorMain.getControl().createLocalFactor(idRecord, engine, idx, PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR, action);
                        if (localFactorIndex.getStatus() == PeigReturnCode.PEIG_RC_OK) {
                            status = PeigReturnCode.PEIG_RC_DLV;
                        } else {
                            status = localFactorIndex.getStatus();
                        }
                    }
                } else {
                    // NOP secondary factor is not modified
                    status = PeigReturnCode.PEIG_RC_OK;
                }
            }

            // Each status is turned into a POMP_R_STATUS reply, and usually only the main object
            // updates the engine status. PEIG_RC_KO is the exception and always sets PEIG_RC_BLR.
            switch(status) {
                case PEIG_RC_OK: // correct - local factor is verified
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_COR);
                    if (mainObject) {
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_COR);
                    }
                break;
                case PEIG_RC_NAU:
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NAU);
                    if (mainObject) {
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
                    }
                break;
                case PEIG_RC_DSV: // delayed showcase, necessary to send error answer now
                    // The output record is switched to a local-link management reply at once. Only
                    // the main object also waits, with POM_PEIG_LOCAL_LINK stored as the pending
                    // personal method.
                    engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_DSV);
                    if (mainObject) {
                        engine.getWaitingControl().setWaitingRequest(true);
                        engine.getWaitingControl().setPersonalObjectMethod(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_DSV);
                    } // else NOP
                break;
                case PEIG_RC_DLV:
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_DLV);
                    if (mainObject) {
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_DLV);
                    }
                break;
                case PEIG_RC_LLF:
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_LLF);
                    if (mainObject) {
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_LLF);
                    }
                break;
                // PEIG_RC_RLI leaves the engine status unchanged for both roles.
                case PEIG_RC_RLI: // RLI - recieved local instance
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_RLI);
                    // there is no recieved local instance we expect correct procedure - we set PEIG_RC_OK TODO solve this situation better
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, PeigReturnCode.PEIG_RC_OK);
                break;
                case PEIG_RC_ALF:// authentication of local factor - what the remote peig core want from local factor
                    // PEIG_RC_ALF is accepted only while both output versions are below 8. For
                    // example, an out version of 7 with a secondary out version of 8 throws.
                    if (engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_2 || engine.getPeigCore().getSecondaryOutVersion() >= 8) {
                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_ALF);
                    if (mainObject) {
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_ALF);
                    }
                break;
                case PEIG_RC_ULF:
                // PEIG_RC_ULT is reported the same way as PEIG_RC_ULF: the replica is recalled and
                // broken, and ULF is returned.
                case PEIG_RC_ULT:
                    recallReplica(engine, replicaList);
                    engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_ULF);
                    if (mainObject) {
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_ULF);
                    }
                break;
                case PEIG_RC_NLF: // indicates no local factor is used - no personal saved factor
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NLF);
                    if (mainObject) {
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_NLF);
                    }
                break;
                case PEIG_RC_KO: // error in local factor
                    // TODO - what to do when the KO answer? - immediately breake
                    if (action == PeigObjectParameter.POMP_PRIMARY_REPLICA || action == PeigObjectParameter.POMP_SECONDARY_REPLICA) {
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_BLR);
                    } else {
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_KO);
                    }
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, status);
                    // The engine status becomes PEIG_RC_BLR even for a secondary object, and
                    // internalStatus moves to OIS_DO_FINISH.
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
                    internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                break;
                default:
                    {
                        // This also catches PEIG_RC_UNKNOWN left over from the action selection
                        // above.
                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
            }
            if (isBacwardLfSync) {
                // Backward synchronisation on this path needs a PEIG_RC_OK result, so a failed
                // verification never pushes the local factor back.
                if (status == PeigReturnCode.PEIG_RC_OK) {
                    doBacwardLfSynchronization(idRecord, engine);
                }
            }

            // Only a plain PEIG_RC_OK queues the extra remote-factor records. PEIG_RC_DLV or
            // PEIG_RC_NLF do not, even though they are not failures.
            if (status == PeigReturnCode.PEIG_RC_OK) {
                // prepare list of extra objects for FULL RF synchronization
                List<PeigCoreActionRecord> extraActionOutputRecords = new ArrayList<PeigCoreActionRecord>();
                // The returned list replaces the empty one passed in, and each of its records is
                // appended to the engine's output records.
                extraActionOutputRecords = engine.localFactorMain.getSynchro().doPrepareSynchronizeRf(extraActionOutputRecords, idRecord.getSpid(), engine, PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, isTargetPeigRf);
                if (!(extraActionOutputRecords.isEmpty())) { // add extra output action records
                    for (PeigCoreActionRecord r : extraActionOutputRecords) {
                        engine.addActionOutputRecord(r);
                    }
                }
            }
            // The final hand-off matches the early exits: the main object waits for the user, and
            // a secondary object sends the local-link reply and returns the POMP_R_STATUS from the
            // input record.
            if (mainObject) {
                engine.getWaitingControl().setWaitingRequest(true);
                return engine.getStatusPeig();
            } else {
                engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                engine.localFactorMain.getUtils().setRfAckBuffer(engine);
                engine.getPeigCore().secondaryAimWaitServiceCall(callMethod);
                return engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
            }
		} else {
            // When the flag is already confirmed, the result is always PEIG_RC_COR, and
            // remote-factor synchronisation records are always prepared, with no verification and
            // no backward synchronisation.
            engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_COR);
            // prepare list of extra objects for FULL RF synchronization
            List<PeigCoreActionRecord> extraActionOutputRecords = new ArrayList<PeigCoreActionRecord>();
            extraActionOutputRecords = engine.localFactorMain.getSynchro().doPrepareSynchronizeRf(extraActionOutputRecords, idRecord.getSpid(), engine, PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, isTargetPeigRf);
            if (!(extraActionOutputRecords.isEmpty())) { // add extra output action records
                for (PeigCoreActionRecord r : extraActionOutputRecords) {
                    engine.addActionOutputRecord(r);
                }
            }
            if (mainObject) {
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_COR);
            }
            if (mainObject) {
                engine.getWaitingControl().setWaitingRequest(true);
                return engine.getStatusPeig();
            } else {
                // The secondary object sends the same local-link management reply as on the other
                // paths, and returns the status it receives.
                engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                engine.localFactorMain.getUtils().setRfAckBuffer(engine);
                engine.getPeigCore().secondaryAimWaitServiceCall(callMethod);
                return engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
            }
        }
    }


	/**
	 * Verification of valid secondary Peig local factor.
	 *
	 * @return resulting Peig status
	 */
	private PeigReturnCode secondaryLfVerification2(PeigCoreIdRecord idRecord, PeigCoreEngine engine, boolean verifyOnly,
			String replicaFactorSyncSenderId, List<String> lfIdList) throws Exception {

		//real Replica data verification
		PeigReturnCode rc = engine.localFactorMain.getReplica().verifyReplicaLocalFactor2(idRecord, engine, action);

		// On success the COR status is always written to the output record, but the engine status
		// changes only in verify-only mode, because a full run takes its result from the peer's
		// reply instead.
		if (rc == PeigReturnCode.PEIG_RC_OK) {

			// no error
			engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_COR);
			if (verifyOnly) {
				engine.setStatusPeig(PeigReturnCode.PEIG_RC_COR);
			}

			// Backward synchronization runs when forced by the flag, or when the local factor is
			// not yet synchronized and the action is an explicit primary or secondary replica; the
			// two home-implicit actions do not pass this second test.
			if (isBacwardLfSync || (!engine.localFactorMain.isLfSync()
					&& ((action == PeigObjectParameter.POMP_PRIMARY_REPLICA
					|| action == PeigObjectParameter.POMP_SECONDARY_REPLICA)))) {

				// backward synchronization
				doBacwardLfSynchronization(idRecord, engine);
			}
		} else {

			// Every non-OK result first recalls each listed local factor and then the replica
			// factor, before the break request and status are written.
			recallReplica(engine, lfIdList);

			// Only ULF keeps its own code; every other failure code, whatever it is, is reported
			// as BLR, and both ask the peer to break the replica.
			if (rc == PeigReturnCode.PEIG_RC_ULF) {
				// unknown Local Factor

				engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
				engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_ULF);
				if (verifyOnly) {
					engine.setStatusPeig(PeigReturnCode.PEIG_RC_ULF);
				}

			} else {

				// bad Local factor or bad replica
				engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
				engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_BLR);
				if (verifyOnly) {
					engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
				}

			}
		}

		// Verify-only returns the status set just above (COR, ULF or BLR) and leaves the engine
		// waiting for the next request.
		if (verifyOnly) {
			engine.getWaitingControl().setWaitingRequest(true);
			return engine.getStatusPeig();
		} else {
			// A full run marks the output as a local-link action on the type 0 management object,
			// adds the buffered RF acknowledgements, and only then blocks in the secondary AIM
			// wait, so the reply can see them.
			engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
			engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);

			engine.localFactorMain.getUtils().addFromRfAckBuffer(engine);

			engine.getPeigCore().secondaryAimWaitServiceCall(replicaFactorSyncSenderId);

			// The local verification code is dropped here; with no input record or no R_STATUS in
			// it the result is PEIG_RC_UNKNOWN.
			if (engine.getActionInputRecord() != null && engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)) {
				rc = engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
			} else {
				rc = PeigReturnCode.PEIG_RC_UNKNOWN;
			}

			return rc;
		}
	}

	/**
	 * Gathers POMP_VERIFY_LF_ID values from every SYNCHRONIZE_XOBJECT input record in order,
	 * keeping duplicates; an empty list makes recallReplica recall only the replica factor.
	 */
	private List<String> getReplicaLfList(PeigCoreEngine engine) {

		List<String> lfIdList = new ArrayList<>();

		for (PeigCoreActionRecord ar : engine.getAllActionInputRecords()) {
			if (ar.getAction() == PeigObjectMethod.EOM_SYNCHRONIZE_XOBJECT
					&& ar.isActionParameter(PeigObjectParameter.POMP_VERIFY_LF_ID)) {
				lfIdList.add(ar.getStringActionParameter(PeigObjectParameter.POMP_VERIFY_LF_ID));
			}
		}

		return lfIdList;
	}

	private void refreshOffLineSupport(PeigCoreIdRecord idRecord) {

		// The loop never stops early, so the last matching rollback profile wins; for rollback
		// types [mgmt, other, mgmt] rbMgtIndex ends as 2.
		int rbMgtIndex = -1;
		for (int i = 0; i < idRecord.getRollBackExtProf().size(); i++) {
			if (idRecord.getRollBackExtProf().get(i).getExtObjectType() == EOPTypeName.EOP_TYPE_0_PEIG_MGMT) {
				rbMgtIndex = i;
			}
		}
		if (rbMgtIndex != -1) {
			int mgtIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);
			// Integer.MAX_VALUE is taken as "not found": an empty management record is added and
			// the search repeated to learn its index.
			if (mgtIndex == Integer.MAX_VALUE) {
				PeigCoreExtObjectRecord mgtOrec = new PeigCoreExtObjectRecord();
				PeigCoreExtObjectProfile mgtProf = new PeigCoreExtObjectProfile();
				mgtProf.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				idRecord.addExObjectRecord(mgtOrec, mgtProf);
				mgtIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);
			}

			// Offline OTP, hardware-check OTP and local encryption settings are moved one field at
			// a time from the rollback profile; a new offline field needs its own line here or it
			// keeps its old value.
			idRecord.getExtObjectProfile(mgtIndex).setOffLineOTPdigitsNumber(idRecord.getRollBackExtProf().get(rbMgtIndex).getOffLineOTPdigitsNumber());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineOTPtruncationOffset(idRecord.getRollBackExtProf().get(rbMgtIndex).getOffLineOTPtruncationOffset());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineOTPtimeStepLength(idRecord.getRollBackExtProf().get(rbMgtIndex).getOffLineOTPtimeStepLength());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineOTPaddChecksum(idRecord.getRollBackExtProf().get(rbMgtIndex).isOffLineOTPaddChecksum());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineChallengeOtpEnabled(idRecord.getRollBackExtProf().get(rbMgtIndex).isOffLineChallengeOtpEnabled());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineGuiOtpEnabled(idRecord.getRollBackExtProf().get(rbMgtIndex).isOffLineGuiOtpEnabled());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineReferenceHmacAlgorithmName(idRecord.getRollBackExtProf().get(rbMgtIndex).getOffLineReferenceHmacAlgorithmName());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineReferenceCodingName(idRecord.getRollBackExtProf().get(rbMgtIndex).getOffLineReferenceCodingName());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineOTPcharNumber(idRecord.getRollBackExtProf().get(rbMgtIndex).getOffLineOTPcharNumber());

			idRecord.getExtObjectProfile(mgtIndex).setOffLineHardwareCheckOTPdigitsNumber(idRecord.getRollBackExtProf().get(rbMgtIndex).getOffLineHardwareCheckOTPdigitsNumber());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineHardwareCheckOTPtruncationOffset(idRecord.getRollBackExtProf().get(rbMgtIndex).getOffLineHardwareCheckOTPtruncationOffset());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineHardwareCheckOTPaddChecksum(idRecord.getRollBackExtProf().get(rbMgtIndex).isOffLineHardwareCheckOTPaddChecksum());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineHardwareCheckOTPcharNumber(idRecord.getRollBackExtProf().get(rbMgtIndex).getOffLineHardwareCheckOTPcharNumber());

			idRecord.getExtObjectProfile(mgtIndex).setOffLineLocalEncryptionAlgorithm(idRecord.getRollBackExtProf().get(rbMgtIndex).getOffLineLocalEncryptionAlgorithm());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineLocalEncryptionKeyLength((idRecord.getRollBackExtProf().get(rbMgtIndex).getOffLineLocalEncryptionKeyLength()));
			idRecord.getExtObjectProfile(mgtIndex).setOffLineTransactionTemplate(idRecord.getRollBackExtProf().get(rbMgtIndex).getOffLineTransactionTemplate());

		} else {
			// Without a management rollback profile nothing is changed and the call fails.
			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		}
	}

	/**
	 * if an error occurs, the Replica Local Factor must be recalled.
	 *
	 * @param engine
	 * @param lfIdList
	 */
	private void recallReplica(PeigCoreEngine engine, List<String> lfIdList) throws Exception {
		// A null list is allowed; each listed uuid is recalled before the replica factor itself.
		if (lfIdList != null) {
			for (String uuid : lfIdList) {
				engine.localFactorMain.recallLocalFactor(uuid);
			}
		}
		engine.localFactorMain.recallReplicaFactor();
	}

	/**
	 * Same sequence as recallReplica, reaching localFactorMain through peigCore.getEngine().
	 */
	private void recallSecReplica(PeigCore peigCore, List<String> lfIdList) throws Exception {
		if (lfIdList != null) {
			for (String uuid : lfIdList) {
				peigCore.getEngine().localFactorMain.recallLocalFactor(uuid);
			}
		}
		peigCore.getEngine().localFactorMain.recallReplicaFactor();
	}

	/**
	 * Like getReplicaLfList but drops repeats by a linear scan of the ids already kept; input ids
	 * a, b, a give [a, b].
	 */
	private List<String> getSecReplicaLfList(PeigCore peigCore) {

		List<String> lfIdList = new ArrayList<>();

		for (PeigCoreActionRecord ar : peigCore.getEngine().getAllActionInputRecords()) {
			if (ar.getAction() == PeigObjectMethod.EOM_SYNCHRONIZE_XOBJECT
					&& ar.isActionParameter(PeigObjectParameter.POMP_VERIFY_LF_ID)) {
				boolean add = true;
				for (String s : lfIdList) {
					if (s.equals(ar.getStringActionParameter(PeigObjectParameter.POMP_VERIFY_LF_ID))) {
						add = false;
					}
				}
				if (add) {
					lfIdList.add(ar.getStringActionParameter(PeigObjectParameter.POMP_VERIFY_LF_ID));
				}
			}
		}

		return lfIdList;
	}

	private void replicaInitMgmtObject(PeigCoreIdRecord idRecord, PeigCoreEngine engine) {

		// Finds the management object or creates an empty one, remembering the creation so a
		// clear-empty input can be rejected below.
		int mgtIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);
		boolean createMgtObject = false;
		if (mgtIndex == Integer.MAX_VALUE) {
			PeigCoreExtObjectRecord mgtOrec = new PeigCoreExtObjectRecord();
			PeigCoreExtObjectProfile mgtProf = new PeigCoreExtObjectProfile();
			mgtProf.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			idRecord.addExObjectRecord(mgtOrec, mgtProf);
			mgtIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);
			createMgtObject = true;
		}

		// With no input record the method only ensures the object exists; absent parameters leave
		// the matching profile values unchanged.
		if (engine.getActionInputRecord() != null) {
			if (!engine.getActionInputRecord().isClearEmpty()) {

				PeigCoreExtObjectProfile mgtProf = new PeigCoreExtObjectProfile();
				mgtProf.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);

				// Each lock, buffer, HMAC, coding and encryption parameter present in the input
				// record overwrites the same field of the management profile at mgtIndex.
				if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY)) {
					idRecord.getExtObjectProfile(mgtIndex).setLfLockDelay(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY));
				}

				if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT)) {
					idRecord.getExtObjectProfile(mgtIndex).setLfLockBundleCount(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT));
				}

				if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME)) {
					idRecord.getExtObjectProfile(mgtIndex).setLfBufferTime(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME));
				}

				if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED)) {
					idRecord.getExtObjectProfile(mgtIndex).setLocalFactorBufferRefreshEnabled(engine.getActionInputRecord().getBooleanActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED));
				}

				if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM)) {
					idRecord.getExtObjectProfile(mgtIndex).setLocalFactorHmacAlgorithm(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM));
				}

				if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING)) {
					idRecord.getExtObjectProfile(mgtIndex).setLocalFactorCoding(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING));
				}

				if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_ALGORITHM)) {
					idRecord.getExtObjectProfile(mgtIndex).setLocalFactorEncryptionAlgorithm(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_ALGORITHM));
				}

				if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH)) {
					idRecord.getExtObjectProfile(mgtIndex).setLocalFactorEncryptionKeyLength(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH));
				}

			} else {

				// The throw comes after addExObjectRecord, so the newly created management object
				// stays in idRecord.
				if (createMgtObject) {
					throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
				}

			}
		}
	}

	/**
	 * Backward synchronisation of Replica Aim Local Factor.
	 */
	void doBacwardLfSynchronization(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {

		// The NEW variant of backward synchronization is requested when the secondary local factor
		// is marked as initialised.
		if (engine.localFactorMain.getReplica().isSecondaryLfInit()) {
			engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_SYNC_BACKWARD_NEW_LF_SYNCHRONIZATION);
		} else {
			engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_SYNC_BACKWARD_LF_SYNCHRONIZATION);
		}

		// Sync data is prepared with this instance, then the link for the management object found
		// by search, then again for each management-type profile in 0..lastExtObjectIndex.
		engine.localFactorMain.getSynchro().prepareSyncLfData(engine, this);

		int mgtObjectIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);
		engine.localFactorMain.getSynchro().prepareSyncLfLink(idRecord, engine, mgtObjectIndex);

		// A negative last index means the record has no external objects and the loop is skipped;
		// the bound is inclusive.
		if (idRecord.getLastExtObjectIndex() >= 0) {
			int exObjectTypeCount = idRecord.getLastExtObjectIndex();
			for (int k = 0; k <= exObjectTypeCount; k++) {
				if (idRecord.getExtObjectProfile(k).getExtObjectType() == EOPTypeName.EOP_TYPE_0_PEIG_MGMT) {
					engine.localFactorMain.getSynchro().prepareSyncLfLink(idRecord, engine, k);
				}
			}
		}

		// Queues ar.duplicate() of every local factor synchro output record except the replica RF
		// and RF final actions, so doPreparedSyncLf in replicaEnd later handles only LF
		// synchronization records.
		for (PeigCoreActionRecord ar : engine.getAllActionOutputRecords()) {
			if (ar.getObjectType() == EOPTypeName.IDO_TYPE_LOCAL_FACTOR_SYNCHRO
					&& ar.getAction() != PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF
					&& ar.getAction() != PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF_FINAL) {
				engine.localFactorMain.getSynchro().getLfSync().add(ar.duplicate());
			}
		}
	}

	/**
	 * Check and close of replica processing.
	 *
	 * @param aimSpid
	 * @param engine
	 */
	void replicaEnd(char[] aimSpid, PeigCoreEngine engine) throws Exception {

		// Only the four replica actions are handled; any other action leaves the engine untouched.
		if (action == PeigObjectParameter.POMP_PRIMARY_REPLICA
				|| action == PeigObjectParameter.POMP_SECONDARY_REPLICA
				|| action == PeigObjectParameter.POMP_HOME_IMPLICIT_PRIMARY_REPLICA
				|| action == PeigObjectParameter.POMP_HOME_IMPLICIT_SECONDARY_REPLICA) {

			if (engine.getStatusPeig() == PeigReturnCode.PEIG_RC_OK) {

				// The replica AIM spid and type are set unless this PEIG is home AIM and its home
				// spid already equals the replica AIM spid.
				if (!engine.localFactorMain.isHomeAim()
						|| !Arrays.areEqual(engine.localFactorMain.getMyHomeAimSpid(), engine.localFactorMain.getReplicaAimSpid())) {

					ReplicaType homeType = ReplicaType.REPLICA_TYPE_UNKNOWN;
					ReplicaType secondaryType = ReplicaType.REPLICA_TYPE_UNKNOWN;
					ReplicaType primaryType = ReplicaType.REPLICA_TYPE_UNKNOWN;
					ReplicaType globalType = ReplicaType.REPLICA_TYPE_UNKNOWN;

					// Worked case: action SECONDARY_REPLICA, aimSpid equal to both spid and
					// secSpid, not home AIM gives homeType LOCAL_SECONDARY, secondaryType
					// LOCAL_PRIMARY and globalType LOCAL_PRIMARY; with no match globalType stays
					// UNKNOWN.
					if (engine.getSpid() != null && Arrays.areEqual(engine.getSpid(), aimSpid)) {
						if (action == PeigObjectParameter.POMP_PRIMARY_REPLICA
								|| action == PeigObjectParameter.POMP_HOME_IMPLICIT_PRIMARY_REPLICA) {
							homeType = ReplicaType.REPLICA_TYPE_LOCAL_PRIMARY_PEIG;
						} else {
							homeType = ReplicaType.REPLICA_TYPE_LOCAL_SECONDARY_PEIG;
						}
					}

					if (engine.getSecSpid() != null && Arrays.areEqual(engine.getSecSpid(), aimSpid)) {
						if (action == PeigObjectParameter.POMP_SECONDARY_REPLICA
								|| action == PeigObjectParameter.POMP_HOME_IMPLICIT_SECONDARY_REPLICA) {
							secondaryType = ReplicaType.REPLICA_TYPE_LOCAL_PRIMARY_PEIG;
						} else {
							secondaryType = ReplicaType.REPLICA_TYPE_LOCAL_SECONDARY_PEIG;
						}
					}

					if (engine.localFactorMain.isHomeAim() && Arrays.areEqual(engine.localFactorMain.getMyHomeAimSpid(), aimSpid)) {
						primaryType = ReplicaType.REPLICA_TYPE_GLOBAL;
					}

					// the home aim match takes precedence over the secondary and primary spid matches
					if (primaryType != ReplicaType.REPLICA_TYPE_UNKNOWN) {
						globalType = primaryType;
					} else if (secondaryType != ReplicaType.REPLICA_TYPE_UNKNOWN) {
						globalType = secondaryType;
					} else {
						globalType = homeType;
					}

					engine.localFactorMain.setReplicaAimSpid(aimSpid, globalType);

				}

				// Order kept: confirm the replica factor, prepare the final RF synchronization for
				// aimSpid, mark RF sync done, then run the LF records queued earlier.
				engine.localFactorMain.confirmReplicaFactor();

				// end of Replica Aim Home/Local factor synchronization
				engine.localFactorMain.getSynchro().doPrepareFinalRfSynchronization(aimSpid, engine);

				engine.setReplicaRfSync(true);

				engine.localFactorMain.getSynchro().doPreparedSyncLf(engine);
			} else if (isNoReplica && engine.getStatusPeig() != PeigReturnCode.PEIG_RC_OK) {
				// Failure cleanup drops the current shared secret, sets its id to Long.MIN_VALUE
				// and discards the temporary replica factor.
				engine.localFactorMain.setCurrentPeigSharedSecret(null);
				engine.localFactorMain.setCurrentPeigSharedSecretId(Long.MIN_VALUE);
				engine.localFactorMain.cleanTmpReplicaFactor();
				// Restores each saved enforced home AIM flag on its id record; a missing record
				// whose flag is set throws after earlier records were already updated.
				for (PeigCoreAimIdRecord peigCoreAimIdRecord : aimIds) {
					PeigCoreIdRecord idRecord = engine.getPeigCore().getMemory().findRecord(peigCoreAimIdRecord.getSpid(),
							engine.getIndex());
					if (idRecord != null) {
						idRecord.setEnforcedHomeAimInitFlag(peigCoreAimIdRecord.isEnforcedHomeAimInitFlag());
					}
					if (peigCoreAimIdRecord.isEnforcedHomeAimInitFlag() && idRecord == null) {
						throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
					}
				}
			}
		}

	}

	private void changeMyHomeAim(PeigCoreEngine engine) throws Exception {
		// Spid, pii and GUI URL come from the current input record, which must be non-null here.
		char[] spid = engine.getActionInputRecord().getCharActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
		String pii = engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
		String guiUrl = engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_GUI_URL);

		// The old home spid is saved before changeMyHomeAim runs, since that call replaces what
		// getMyHomeAimSpid returns.
		this.oldHomeAimSpid = Arrays.clone(engine.localFactorMain.getMyHomeAimSpid());
		PeigCoreIdRecord idRecord = engine.getPeigCore().getMemory().findRecord(spid, engine.getIndex());
		engine.localFactorMain.changeMyHomeAim(idRecord, spid, pii, guiUrl);
	}

	private void automaticDirection(PeigCoreEngine engine) {
		// Every input record carrying a direction overwrites isTargetPeigRf, so the last one wins;
		// recovery, verification and NONE leave it as it was.
		for (PeigCoreActionRecord action : engine.getAllActionInputRecords()) {
			if (action.isActionParameter(PeigObjectParameter.POMP_AUTOMATIC_REPLICA_DIRECTION)) {
				PeigObjectParameter direction = PeigObjectParameter.create(action.getStringActionParameter(PeigObjectParameter.POMP_AUTOMATIC_REPLICA_DIRECTION));
				switch (direction) {
					case POMP_NONE:
						break;
					case POMP_PRIMARY_REPLICA:
						// PRIMARY_REPLICA on a secondary PEIG, or SECONDARY_REPLICA on a primary
						// one, sets the flag true; the same-role direction sets it false.
						if (this.isSecondaryPeig) {
							this.isTargetPeigRf = true;
						} else {
							this.isTargetPeigRf = false;
						}
						break;
					case POMP_SECONDARY_REPLICA:
						if (this.isSecondaryPeig) {
							this.isTargetPeigRf = false;
						} else {
							this.isTargetPeigRf = true;
						}
						break;
					case POMP_PRIMARY_RECOVERY:
						break;
					case POMP_SECONDARY_RECOVERY:
						break;
					case POMP_PRIMARY_VERIFICATION:
						break;
					case POMP_SECONDARY_VERIFICATION:
						break;
					default:
						// Any direction value outside the listed cases stops processing with an
						// exception.
						throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
				}
			}
		}
	}


    /**
     * Returns getMrsLength() entries picked with replacement, so duplicates can occur; a depth of
     * zero or less throws.
     */
    private static List<byte[]> createFamiliarizationStory(PeigCoreIdRecord record, int peigCoreExObjectId, byte[][] builtInAvatar) throws Exception {
        List<byte[]> storyList = new ArrayList<>();
        int depth = record.getExtObjectProfile(peigCoreExObjectId).getMrsLength();
        if (depth > 0) {
            int avatarlength = builtInAvatar.length;
            for (int i = 0; i < depth; i++) {
                // pick a random element of the avatar set
                byte[] rs = PeigCoreMath.getNewRs(record.getSecurityProfile());
                // Reads the first four bytes of rs as a big-endian int, so rs must hold at least
                // four bytes.
                int newInt = ByteBuffer.wrap(rs).getInt();
                // The remainder is smaller than the length, so abs gives an index from 0 to
                // length-1, e.g. -7 % 3 = -1 gives 1.
                int temp = Math.abs(newInt % avatarlength);
                byte[] clone = Arrays.clone(builtInAvatar[temp]);
                storyList.add(clone);
            }
        } else {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return storyList;
    }

    public PeigObjectParameter getAction() {
        return action;
    }

    public boolean isSecondaryPeig() {
        return isSecondaryPeig;
    }

    public boolean isTargetPeigRf() {
        return isTargetPeigRf;
    }
}
