package com.dralenia.peig_core;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.enums.ReplicaType;
import com.dralenia.peig_core.local_factor.PeigLocalFactorBaseRecord;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain;
import com.dralenia.tools.Arrays;
import java.util.Iterator;

public class PeigCoreEngine
{ 

	static final byte[] OFFLINE_INIT = "offLine".getBytes();
       	
	private APTypeName methodIndex = APTypeName.AP_UNKNOWN;
	
	private char[] spid;

	private byte[] primarySessionKey = null;
	private PeigReturnCode lfReferenceStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
	private int aimSwVersion = 0;
	private byte[] newEncryptedHwCheckReference = null;
	private byte[] valueK = null;
	private byte[] valuePK = null;
	private boolean isEnforcedDelete = false;
	private boolean isClearingUpdate = false;
	private boolean isSecondaryUpdate = true;
	private boolean isPrimaryErrorTransfer = true;

	
	private boolean replicaIdentityLinkInit = false;
	private boolean revokedRf = false;
	private boolean isReplicaDelete = false;
	private boolean isReplicaRfSync = false;
	
	private char[] homeAimSpid = null;
	private String homeAimUrl = null;
	
	private final PeigCoreExObject3 extObject3;

	PeigLocalFactorMain localFactorMain;
	
	public void prepareOffLineAuthReference(PeigCoreIdRecord idRecord, byte[] offLinePass) throws Exception
	{
		int index;
		int extObjectIndex;
		PeigCoreExtObjectProfile extObjectProfile;
		PeigCoreAuthVector av;
		byte[] oldOffLineAuthValue;
		byte[] offLineAuthValue;
		
		if (getPeigCore().getOutVersion() < 6)
		{
			return;
		}

		extObjectIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);
		extObjectProfile = idRecord.getExtObjectProfile(extObjectIndex);
		
		oldOffLineAuthValue = null;
		
		if (!idRecord.getOffLineBuffer().isEmpty())
		{
			Iterator<PeigCoreAuthVector> iterator = idRecord.getOffLineBuffer().iterator();
			while (iterator.hasNext())
			{
				av = iterator.next();
				
				if(av.getType() == AuthVectorType.AUTH_VECTOR_ITEM_CORE_OFF_LINE_AUTH)
				{
					oldOffLineAuthValue = Arrays.clone(av.getAuthValue());
					break;
				}				
			}
			
			try 
			{
				offLineAuthValue = PeigCoreMath.getLocalDecryptMessage
				(
					oldOffLineAuthValue, 						// final byte[] key,
					offLinePass, 								// final byte[] message,
					extObjectProfile.getOffLineReferenceHmacAlgorithmName(), 	// final String hmacAlgorithmName,
					extObjectProfile.getOffLineLocalEncryptionAlgorithm(),		// final String messageEncryptionAlgorithmName,
					extObjectProfile.getOffLineLocalEncryptionKeyLength(),		// final int keyLength,
					extObjectProfile.getOffLineReferenceCodingName(),			// final String encodingName,
					OFFLINE_INIT								// final byte[] initVector				
				);
			}
			catch (Exception e)
			{
				// Decryption failed: use a spare value of the key length in bytes
				offLineAuthValue = PeigCoreMath.getSpareLocalDecryptMessage(extObjectProfile.getOffLineLocalEncryptionKeyLength()/8);
			}
			
			av = new PeigCoreAuthVector();
			av.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_OFF_LINE_AUTH);
			av.setAuthValue(offLineAuthValue);
			av.setSecondaryIndex(0);
			
			addInputAuthVector(av);
			
			return;
		}

		if (extObjectIndex < 0)
		{
			return;
		}

		if (idRecord.getExtObjectProfile(extObjectIndex).getOffLineReferenceHmacAlgorithmName() == null)
		{
			return;
		}
		
		idRecord.getOffLineBuffer().clear();
		
		for (index = 0; index < 1; index++)
		{
			offLineAuthValue = PeigCoreMath.getLocalEncryptMessage
			(
				PeigCoreMath.doOffLineInitSecret(primarySessionKey, extObjectProfile),							// final byte[] key,
				offLinePass, 									// final byte[] message,
				extObjectProfile.getOffLineReferenceHmacAlgorithmName(), 	// final String hmacAlgorithmName,
				extObjectProfile.getOffLineLocalEncryptionAlgorithm(),		// final String messageEncryptionAlgorithmName,
				extObjectProfile.getOffLineLocalEncryptionKeyLength(),		// final int keyLength,
				extObjectProfile.getOffLineReferenceCodingName(),			// final String encodingName,
				OFFLINE_INIT									// final byte[] initVector				
			);

			av = new PeigCoreAuthVector();
			
			av.setAuthValue(offLineAuthValue);
			av.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_NEW_OFF_LINE_AUTH);
			av.setSecondaryIndex(index);

			idRecord.getOffLineBuffer().add(av);
		}

		getActionOutputRecord().addActionParameter(PeigObjectParameter.PO_SET_NEW_OFF_LINE_REFERENCE);
	}
	
	public void confirmOffLineAuthReference(PeigCoreIdRecord idRecord) throws Exception
	{
		if (getPeigCore().getOutVersion() < 6)
		{
			return;
		}
		
		for (PeigCoreAuthVector av : idRecord.getOffLineBuffer())
		{
			if (av.getType() == AuthVectorType.AUTH_VECTOR_ITEM_CORE_NEW_OFF_LINE_AUTH)
			{
				av.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_OFF_LINE_AUTH);
			}
		}
	}

	public void confirmOffLineAuthReferenceFailure(PeigCoreIdRecord idRecord) throws Exception
	{
		
		if (getPeigCore().getOutVersion() < 6)
		{
			return;
		}
		
		for (int i=0; i<idRecord.getOffLineBuffer().size(); i++)
		{
			if (((PeigCoreAuthVector)idRecord.getOffLineBuffer().get(i)).getType() == AuthVectorType.AUTH_VECTOR_ITEM_CORE_NEW_OFF_LINE_AUTH)
			{
				idRecord.getOffLineBuffer().remove(i);
				break;
			}
		}
	}

	private boolean isReplicaDuplicity() throws Exception
	{
		if (!localFactorMain.isPeigEncryption())
		{
			return false;
		}
		if (localFactorMain.isHomeAim())
		{
			return false;
		}
		
		if (localFactorMain.getReplicaType() == ReplicaType.REPLICA_TYPE_LOCAL_SECONDARY_PEIG)
		{
			return true;
		}
		
		if (localFactorMain.isPersonalFactor(spid))
		{
			return true;
		}
		
		return false;
	}

	public PeigReturnCode getLfReferenceStatus()
	{
		return lfReferenceStatus;
	}

	public void setLfReferenceStatus(PeigReturnCode lfReferenceStatus)
	{
		this.lfReferenceStatus = lfReferenceStatus;
	}
	
	private void addPeigSwVersionName()
	{
		getActionOutputRecord().addActionParameter
		(
			PeigObjectParameter.POMP_PEIG_SW_VERSION, 
			PeigCoreConstants.PEIG_CURRENT_VERSION
		);
	}
	
	private void readAimSwVersionName()
	{
		for (PeigCoreActionRecord ar : getAllActionInputRecords())
		{
			if (ar != null && ar.isActionParameter(PeigObjectParameter.POMP_AIM_SW_VERSION))
			{
				aimSwVersion = ar.getIntegerActionParameter(PeigObjectParameter.POMP_AIM_SW_VERSION);
				return;
			}
		}		
	}
	
	private void readSecondaryPeigReturnName()
	{
		for (PeigCoreActionRecord ar : getAllActionInputRecords())
		{
			if (ar != null && ar.isActionParameter(PeigObjectParameter.POMP_SECONDARY_PEIG_RETURN_NAME))
			{
				getPeigCore().setSecondaryPeigReturnName(ar.getCharActionParameter(PeigObjectParameter.POMP_SECONDARY_PEIG_RETURN_NAME));
				return;
			}
		}		
	}
	
	
	private void confirmSwUpgrade(PeigCoreIdRecord idRecord)
	{
		int swVersionUpgrade = 0;
		boolean hwCheckReferenceUpgradeConfirmation = false;
		
		for (PeigCoreActionRecord ar : getAllActionInputRecords())
		{
			if (ar == null)
			{
				continue;
			}
			if (ar.isActionParameter(PeigObjectParameter.POMP_AIM_SW_VERSION_UPGRADE_CONFIRMATION))
			{
				swVersionUpgrade = ar.getIntegerActionParameter(PeigObjectParameter.POMP_AIM_SW_VERSION_UPGRADE_CONFIRMATION);
			}
			if (ar.isActionParameter(PeigObjectParameter.POMP_AIM_HW_CHECK_REFERENCE_UPGRADE_CONFIRMATION))
			{
				hwCheckReferenceUpgradeConfirmation = true;
			}
		}
		
		if (PeigCoreMath.isSwUpgradeAcceptable(idRecord.getSwVersion(), swVersionUpgrade, aimSwVersion))
		{
			idRecord.setSwVersion(swVersionUpgrade);
			if (hwCheckReferenceUpgradeConfirmation)
			{
				if (!idRecord.getHwCheckBuffer().isEmpty())
				{
					((PeigCoreAuthVector)idRecord.getHwCheckBuffer().get(0)).setAuthValue(newEncryptedHwCheckReference);
				}
			}
		}
	}
	
	/** Prepares the replica factor verification for the record's SPID, either as a reference change
	 * or as a reuse of a revoked replica factor.
	 */
	void prepareRfVerification(PeigCoreIdRecord idRecord) throws Exception
	{		
		int replicaFactorIndex = localFactorMain.getReplicaFactorIndex();
		
		if (replicaFactorIndex == Integer.MIN_VALUE) return;
		
		int rfIndex = ((PeigLocalFactorBaseRecord)localFactorMain.getCurrentLfRecord().get(replicaFactorIndex)).getSpRecordIndexBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR);
				
		if (rfIndex == Integer.MIN_VALUE) return;
		
		int referenceId = ((PeigLocalFactorBaseRecord)localFactorMain.getCurrentLfRecord().get(replicaFactorIndex)).getSpRecord(rfIndex).getReferenceId();
		int revokedRfId = ((PeigLocalFactorBaseRecord)localFactorMain.getCurrentLfRecord().get(replicaFactorIndex)).getSpRecord(rfIndex).getRevokedRfId();
		byte[] oldReferenceAuthValue = Arrays.clone(((PeigLocalFactorBaseRecord)localFactorMain.getCurrentLfRecord().get(replicaFactorIndex)).getSpRecord(rfIndex).getReferenceAuthValue());

		if (referenceId != Integer.MIN_VALUE && oldReferenceAuthValue != null) // RF Change
		{
			localFactorMain.prepareLfVerification(this, AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR, oldReferenceAuthValue, referenceId);
			localFactorMain.getUtils().doRfReferenceChange(idRecord, this);
			return;
		}

		if (referenceId == Integer.MIN_VALUE && revokedRfId != Integer.MIN_VALUE) // Reuse of revoked RF
		{
			localFactorMain.prepareLfVerification(this, AuthVectorType.AUTH_VECTOR_ITEM_REVOKED_REPLICA_FACTOR, oldReferenceAuthValue, revokedRfId);
			return;
		}
		
		throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
		
	}

	/** Adds the revoked replica factor reference id for this SPID to the output record, if there is one.
	 */
	void prepareRfInit()
	{		
		int replicaFactorIndex = localFactorMain.getReplicaFactorIndex();
		
		if (replicaFactorIndex == Integer.MIN_VALUE)
		{
			return;
		}
		
		int rfIndex = ((PeigLocalFactorBaseRecord)localFactorMain.getCurrentLfRecord().get(replicaFactorIndex)).getSpRecordIndexBySpid(spid, AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR);
		
		if (rfIndex == Integer.MIN_VALUE)
		{
			return;
		}
		
		int revokedRfId = ((PeigLocalFactorBaseRecord)localFactorMain.getCurrentLfRecord().get(replicaFactorIndex)).getSpRecord(rfIndex).getRevokedRfId();

		if (revokedRfId == Integer.MIN_VALUE)
		{
			return;
		}
	
		getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_SYNC_RF_REVOKED_REFERENCE_ID, revokedRfId);
	}

	
	
	byte[] getValueK()
	{
		return valueK;
	}

	void setValueK(byte[] valueK)
	{
		this.valueK = Arrays.clone(valueK); 
	}

	byte[] getValuePK()
	{
		return valuePK;
	}

	void setValuePK(byte[] valuePK)
	{
		this.valuePK = Arrays.clone(valuePK); 
	}

	public boolean isEnforcedDelete()
	{
		return isEnforcedDelete;
	}

	public void setEnforcedDelete(boolean isEnforcedDelete)
	{
		this.isEnforcedDelete = isEnforcedDelete;
	}

	public boolean isClearingUpdate()
	{
		return isClearingUpdate;
	}

	public PeigCoreExObject3 getExtObject3()
	{
		return extObject3;
	}

	public PeigLocalFactorMain getLocalFactorMain()
	{
		return localFactorMain;
	}

	boolean isSecondaryUpdate()
	{ 
		return isSecondaryUpdate;
	}

	void setSecondaryUpdate(boolean isSecondaryUpdate)
	{ 
		this.isSecondaryUpdate = isSecondaryUpdate;
	}

	public String getHomeAimGuiUrl()
	{ 
		return localFactorMain.getMyHomeAimGuiUrl();
	}

	void setHomeAimGuiUrl(String cmdAimGuiUrl)
	{ 
		localFactorMain.setMyHomeAimGuiUrl(cmdAimGuiUrl);
	}

	void setNewHomeAimGuiUrl(String newHomeAimGuiUrl)
	{ 
		localFactorMain.setNewMyHomeAimGuiUrl(newHomeAimGuiUrl);
	}

	public boolean isPrimaryErrorTransfer()
	{
		return isPrimaryErrorTransfer;
	}

	public void setPrimaryErrorTransfer(boolean isPrimaryErrorTransfer)
	{
		this.isPrimaryErrorTransfer = isPrimaryErrorTransfer;
	}

	void setReplicaIdentityLinkInit(boolean replicaIdentityLinkInit)
	{
		this.replicaIdentityLinkInit = replicaIdentityLinkInit;
	}

	boolean isRevokedRf()
	{
		return revokedRf;
	}

	public void setRevokedRf(boolean revokedRf)
	{
		this.revokedRf = revokedRf;
	}

	void setReplicaDelete(boolean isReplicaDelete)
	{
		this.isReplicaDelete = isReplicaDelete;
	}

	public boolean isReplicaRfSync()
	{
		return isReplicaRfSync;
	}

	public void setReplicaRfSync(boolean isReplicaRfSync)
	{
		this.isReplicaRfSync = isReplicaRfSync;
	}

	APTypeName getMethodIndex()
	{
		return methodIndex;
	}

	public char[] getHomeAimSpid()
	{
		return homeAimSpid;
	}

	public void setHomeAimSpid(char[] homeAimSpid)
	{
		this.homeAimSpid = Arrays.clone(homeAimSpid);
	}

	public String getHomeAimUrl()
	{
		return homeAimUrl;
	}

	public void setHomeAimUrl(String homeAimUrl)
	{
		this.homeAimUrl = homeAimUrl;
	}
	
}
