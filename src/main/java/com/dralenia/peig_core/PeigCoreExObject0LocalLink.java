/*
 * Sets up the local-link meeting room for a PEIG management extension object in two steps, keeping
 * the session state between them in this object's fields. createMeetingRoomByStory1 finds or
 * creates the type-0 record and copies the action input parameters into its profile and the
 * engine. It runs the local-factor update and the replica checks, then signs the familiarization
 * story into localLinkSecret and derives the meeting room id and the values valuePK and valueK
 * from it. createMeetingRoomByStory2 is accepted only after step one has set internalStatus to
 * OIS_INIT; it stores an optional confirmation icon and moves to waiting for the secondary PEIG.
 * displayMeetingRoomUserMessage then shows the confirmation that matches the chosen action.
 */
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
}
