/*
 * Holds the local factors of one slot in the store's LF list, along with the per-session state
 * used to verify them. The constructor aligns the temporary records with the persisted LF records
 * position by position, creates the helper objects (each gets this instance), and sizes the
 * in-memory timeLock list. getPersonalFactor and getComfortFactor record which factor the user
 * entered and mark a buffer position in timeLock. finalLfUpdate later folds those entries into the
 * per-provider time locks, either confirming success or counting failures. removeTheAim chains
 * verification, broadcast, local removal, home AIM cleanup, finalLfUpdate and syncStore.
 */
package com.dralenia.peig_core.local_factor;

import com.dralenia.common.log.Log;
import com.dralenia.common.util.StringUtils;
import com.dralenia.env.PeigCoreEnv;
import com.dralenia.env.PeigCoreIOEnv;
import com.dralenia.env.PeigCoreStoreEnv;
import com.dralenia.env.PeigCoreSystemIO;
import com.dralenia.env.PeigCryptoServices;
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.peig_core.PeigCore;
import com.dralenia.peig_core.PeigCoreActionRecord;
import com.dralenia.peig_core.PeigCoreAimIdRecord;
import com.dralenia.peig_core.PeigCoreAuthVector;
import com.dralenia.peig_core.PeigCoreConstants;
import com.dralenia.peig_core.PeigCoreEngine;
import com.dralenia.peig_core.PeigCoreEventRecord;
import com.dralenia.peig_core.PeigCoreIdRecord;
import com.dralenia.peig_core.PeigCoreMath;
import com.dralenia.peig_core.PeigCoreMemory;
import com.dralenia.peig_core.PeigCoreSecurityProfile;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.HomeAimMode;
import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.enums.ReplicaType;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

/**
 * Most accessors below read store.getLf().get(index) directly, so they need index to address an
 * existing slot. Only isPeigEncryption, isHomeAim, isOtherReplicaAimSpid, isAnyLf and the
 * constructor look at index before using it.
 */
public class PeigLocalFactorMain
{

	/**
	 * Category of local factor. It is kept in reallyUsedLF and passed to mergeTimeLock; only
	 * PERSONAL_FACTOR and COMFORT_FACTOR drive the confirmation paths in confirmLFSuccess and
	 * confirmSuccessOther.
	 */
	public enum LocalFactorIndex
	{
		/**
		 * UNKNOWN carries Integer.MIN_VALUE, the same sentinel that the index lookups in this
		 * class return for "not found".
		 */
		UNKNOWN (Integer.MIN_VALUE),
		REPLICA_FACTOR (0),
		PERSONAL_FACTOR (1),
		COMFORT_FACTOR (2);

		LocalFactorIndex (int indexParam)
		{
			index = indexParam;
		}

		public int 					getIndex ()
		{
			return (index);
		}

		private int					index;
	}

	/**
	 * Position of this object's slot in store.getLf(). The constructor forces it to 0 when the LF
	 * memory had to be created.
	 */
	private int 					index = 0;
	/**
	 * Passed to every PeigCoreMemory lookup (findRecord, findSpids, revokeRecord, isEmpty) and to
	 * newPeigCore, so it selects whose identity records are searched.
	 */
	private int 					peigIndex = 0;

	PeigReturnCode 				checkLfReplicaUpdateResult = PeigReturnCode.PEIG_RC_UNKNOWN;
	PeigReturnCode 				lfReplicaInitResult = PeigReturnCode.PEIG_RC_UNKNOWN;
	int 						currentLocalFactor = Integer.MIN_VALUE;
	/**
	 * Filled only by addSxSpid, which mergeTimeLock also calls. getSxSpid hands out this same
	 * list, so callers see and change the live contents; arrays are stored as given.
	 */
	private List<char []>		sxSpid = new ArrayList<> ();

	/**
	 * Supplies the key length and algorithms used by doPeigPrimaryEncryption and
	 * setCurrentDummyPeigSharedSecret, and is passed to the IO layer when new factors are
	 * requested.
	 */
	PeigLocalSecurityProfile	localSecurityProfile = new PeigLocalSecurityProfile ();
	/**
	 * Passed as the first argument to every timeLock.isLocked call in this class; the constructor
	 * resets it to false.
	 */
	protected boolean			isReplicaTimeLockFlag = false;

	private boolean				isLfRevocation = false;
	private boolean				isPrimaryLfRevocation = false;
	/**
	 * Long.MIN_VALUE means no revocation time yet. The no-argument setLfRevocationTimeStamp only
	 * stamps while the value is negative.
	 */
	private long				lfRevocationTimeStamp = Long.MIN_VALUE;

	private boolean				isReplicaSharedSecretSync = false;
	protected boolean			isLfSync = false;
	protected boolean			isForcedReplicaLf = false;

	/**
	 * Starts true. setReplicaHomeAimParams and setReplicaHomeAim change it from action parameters
	 * of the engine's current input record.
	 */
	private boolean				isHomeAimReplica = true;
	/**
	 * In-memory home AIM values kept apart from the stored slot. isMyHomeAim also accepts
	 * homeAimSpid, and setReplicaHomeAim copies these three into the store.
	 */
	private String				homeAimSpid = null;
	private String				homeAimR3Url = null;
	private String				homeAimGuiUrl = null;

	/**
	 * In-memory attempt trackers indexed by LF record position; finalLfUpdate reads entry i
	 * against LF record i. The constructor creates at least four entries, and getPersonalFactor
	 * and getComfortFactor append more when a buffer position lies beyond the end.
	 */
	private List<PeigLocalFactorTimeLock>	timeLock = new ArrayList<> ();
	/**
	 * Which factor the user actually entered in this session. It is set by getPersonalFactor,
	 * getComfortFactor and mergeTimeLock, and it selects which records finalLfUpdate,
	 * confirmLFSuccess and confirmSuccessOther treat as the successful factor.
	 */
	LocalFactorIndex			reallyUsedLF = LocalFactorIndex.UNKNOWN;

	protected boolean			isLfRemoved = false;
	protected boolean			isNewRf = false;

	private PeigCore			peigCore = null;
	private PeigCoreEnv			coreEnv = null;
	private PeigCoreStoreEnv	store = null;
	private PeigCoreIOEnv		coreIO = null;
	private PeigCoreMemory		memory = null;

	/**
	 * The helpers are created after the temporary records are aligned, and each receives a
	 * reference to this object.
	 */
	protected PeigLocalFactorSynchronization		synchro = null;
	protected PeigLocalFactorUpdate					update = null;
	protected PeigLocalFactorControl				control = null;
	protected PeigLocalFactorUtils					utils = null;
	protected PeigLocalFactorReplica				replica = null;

	/**
	 * Order matters here: memory must exist before index is checked against the store, and the
	 * temporary list must match the LF list in length before the helpers start. The timeLock
	 * entries are created last, because their count depends on getComfortFactorIndex.
	 */
	public 				PeigLocalFactorMain (PeigCore peigCoreParam, int indexParam, int peigIndexParam, PeigCoreEnv env)
	{
		peigCore = peigCoreParam;

		index = indexParam;
		coreEnv = env;
		peigIndex = peigIndexParam;
		store = env.getStore ();
		coreIO = env.getIO ();
		memory = new PeigCoreMemory (store);

		// When no LF memory exists yet, it is initialised and the caller's index is replaced by 0.
		if (memory.lfMemoryExists () == false)
		{
			index = 0;
			memory.initLFMemory ();
		}

		// Alignment runs only when index addresses an existing slot. An out-of-range index leaves
		// the temporary records untouched.
		if ((index >= 0) && (index < store.getLf().size ()))
		{
			// No temporary records yet: one blank record is added per persisted record, copying
			// only its technology. This keeps temporary position i paired with LF position i,
			// which finalLfUpdate, confirmLFSuccess and isPfMultiuse rely on.
			if (getCurrentTmpLfRecord ().isEmpty ())
			{
				for (int i = 0; i < getCurrentLfRecord ().size (); i++)
				{
					PeigLocalFactorTemporaryBaseRecord record = new PeigLocalFactorTemporaryBaseRecord ();
					record.setLocalFactorTechnologyIndex (getCurrentLfRecord ().get (i).getLocalFactorTechnologyIndex ());
					getCurrentTmpLfRecord ().add (record);
				}
			}
			else
			{
				// Length mismatch: every temporary record is discarded, including any buffered
				// state such as multi-use flags, and the list is rebuilt from the LF records.
				if (getCurrentTmpLfRecord ().size () != getCurrentLfRecord ().size ())
				{
					getCurrentTmpLfRecord ().clear ();

					for (int i = 0; i < getCurrentLfRecord ().size (); i++)
					{
						PeigLocalFactorTemporaryBaseRecord record = new PeigLocalFactorTemporaryBaseRecord ();
						record.setLocalFactorTechnologyIndex (getCurrentLfRecord ().get (i).getLocalFactorTechnologyIndex ());
						getCurrentTmpLfRecord ().add (record);
					}
				}
				else
				{
					// Lengths match: existing temporary state is kept, and only entries whose
					// technology is still UNKNOWN take the technology of the LF record at the same
					// position.
					for (int i = 0; i < getCurrentLfRecord ().size (); i++)
					{
						if (getCurrentTmpLfRecord ().get (i).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_UNKNOWN)
						{
							getCurrentTmpLfRecord ().get (i).setLocalFactorTechnologyIndex (getCurrentLfRecord ().get (i).getLocalFactorTechnologyIndex ());
						}
					}
				}
			}
		}

		synchro = new PeigLocalFactorSynchronization (this);
		update = new PeigLocalFactorUpdate (this);
		control = new PeigLocalFactorControl (this);
		utils = new PeigLocalFactorUtils (this);
		replica = new PeigLocalFactorReplica (this);

		isReplicaTimeLockFlag = false;
		// k is 3 plus the comfort factor position when one exists, and the loop adds k + 1
		// entries. For example, a comfort factor at position 2 gives k = 5 and six entries; no
		// comfort factor gives four. This guarantees timeLock.get(getComfortFactorIndex ()) exists
		// in finalLfUpdate.
		int k = 3;
		int comfortFactorIndex = getComfortFactorIndex ();
		if (comfortFactorIndex >= 0)
			k += comfortFactorIndex;
		for (int i = 0; i <= k; i++)
			timeLock.add(new PeigLocalFactorTimeLock());
	}

	/**
	 * Returns whether the factor at lfIndex is time-locked for either of two service providers. It
	 * is false when there is no personal factor or when the temporary record at lfIndex is marked
	 * multi-use. If both providers have a lock, either one being locked is enough. If only one has
	 * a lock, that lock is checked against the engine's LF spid instead. No match at all means not
	 * locked.
	 */
	public boolean		isLfLockedDual (char [] spid, char [] oSpid, int lfIndex)
	{
		if (getPersonalFactorIndex () == Integer.MIN_VALUE)
			return (false);

		if (store.getLf ().get (index).getTmpLfRecord ().get (lfIndex).isMultiUse ())
			return (false);

		PeigLocalFactorTimeLock timeLock = null;
		PeigLocalFactorTimeLock oTimeLock = null;

		// The loop does not break, so if a spid appears in several provider records, the last
		// one's lock is used.
		for (int i = 0; i < getCurrentLfRecord ().get (lfIndex).getSpRecordList ().size (); i++)
		{
			if (Arrays.areEqual (getCurrentLfRecord ().get (lfIndex).getSpRecord (i).getSpid (), spid))
				timeLock = getCurrentLfRecord ().get (lfIndex).getSpRecord (i).getTimeLock ();
			if ((oSpid != null) && (Arrays.areEqual (getCurrentLfRecord ().get (lfIndex).getSpRecord (i).getSpid (), oSpid)))
				oTimeLock = getCurrentLfRecord ().get (lfIndex).getSpRecord (i).getTimeLock ();
		}

		if ((timeLock != null) && (oTimeLock != null))
		{
			boolean isLocked = timeLock.isLocked (isReplicaTimeLockFlag, getCurrentLfRecord ().get (lfIndex), spid, getMyHomeAimSpid (), false);
			boolean isOLocked = oTimeLock.isLocked (isReplicaTimeLockFlag, getCurrentLfRecord ().get (lfIndex), oSpid, getMyHomeAimSpid (), false);

			return (isLocked || isOLocked);
		}

		if (timeLock != null)
		{
			// With a single match, the engine's getSpidLf value is passed rather than spid or
			// oSpid.
			boolean isLocked = timeLock.isLocked (isReplicaTimeLockFlag, getCurrentLfRecord ().get (lfIndex), getEngine ().getSpidLf (), getMyHomeAimSpid (), false);

			return (isLocked);
		}

		if (oTimeLock != null)
		{
			boolean isLocked = oTimeLock.isLocked (isReplicaTimeLockFlag, getCurrentLfRecord ().get (lfIndex), getEngine ().getSpidLf (), getMyHomeAimSpid (), false);

			return (isLocked);
		}

		return (false);
	}

	/**
	 * Starts from a fresh lock so the display always receives an object, even when spid has no
	 * provider record at lfIndex. The first matching provider wins.
	 */
	public void			displayLfIsLocked (char [] spid, int lfIndex)
	{
		PeigLocalFactorTimeLock timeLock = new PeigLocalFactorTimeLock ();
		for (int i = 0; i < getCurrentLfRecord ().get (lfIndex).getSpRecordList ().size (); i++)
		{
			if (Arrays.areEqual (getCurrentLfRecord ().get(lfIndex).getSpRecord (i).getSpid (), spid))
			{
				timeLock = getCurrentLfRecord ().get(lfIndex).getSpRecord (i).getTimeLock ();
				break;
			}
		}

		displayLfIsLocked (timeLock);
	}

	/**
	 * Shows whichever of the two providers' locks has the longer positive remaining unlock time.
	 * Example: 30 for spid and 120 for oSpid shows oTimeLock. When neither is positive, both stay
	 * -1 and the tie goes to spid's lock, which is also the fresh default when spid is not found.
	 */
	public void			displayLfIsLocked (char [] spid, char [] oSpid, int lfIndex)
	{
		PeigLocalFactorTimeLock timeLock = new PeigLocalFactorTimeLock ();
		PeigLocalFactorTimeLock oTimeLock = new PeigLocalFactorTimeLock ();

		for (int i = 0; i < getCurrentLfRecord ().get (lfIndex).getSpRecordList ().size (); i++)
		{
			if (Arrays.areEqual (getCurrentLfRecord ().get(lfIndex).getSpRecord (i).getSpid (), spid))
			{
				timeLock = getCurrentLfRecord ().get(lfIndex).getSpRecord (i).getTimeLock ();
				break;
			}
		}

		int remTime = -1;
		int oRemTime = -1;

		if ((timeLock != null) && (timeLock.getUnlockRemainingTime () > 0))
			remTime = timeLock.getUnlockRemainingTime ();

		for (int i = 0; i < getCurrentLfRecord ().get (lfIndex).getSpRecordList ().size (); i++)
		{
			if (Arrays.areEqual (getCurrentLfRecord ().get(lfIndex).getSpRecord (i).getSpid (), oSpid))
			{
				oTimeLock = getCurrentLfRecord ().get(lfIndex).getSpRecord (i).getTimeLock ();
				break;
			}
		}

		if ((oTimeLock != null) && (oTimeLock.getUnlockRemainingTime () > 0))
			oRemTime = oTimeLock.getUnlockRemainingTime ();

		if (remTime >= oRemTime)
			displayLfIsLocked (timeLock);
		else
			displayLfIsLocked (oTimeLock);
	}

	/**
	 * True when the slot holds any shared secret, whatever its id. isCurrentPeigSharedSecretEmpty
	 * also requires the id to be set, so a dummy secret counts as encryption here but as empty
	 * there.
	 */
	public boolean 		isPeigEncryption ()
	{
		if (index < 0)
			return (false);

		return (store.getLf().get(index).getPeigSharedSecret() != null);
	}

	/**
	 * Scans from the end, so only the last record with this lfId has its data removed through
	 * utils. A null lfId or no match does nothing.
	 */
	public void 		recallLocalFactor (String lfId) throws Exception
	{
		if (lfId == null)
			return;

		for (int i = getCurrentLfRecord ().size () - 1; i >= 0; i--)
			if (lfId.equals (getCurrentLfRecord ().get(i).getLfId ()))
			{
				utils.removeLocalFactorData (i);
				return;
			}
	}

	/**
	 * A found index is never negative, so after the sentinel check this is true exactly when a
	 * picture-keyboard record exists.
	 */
	public boolean 		isPersonalFactor ()
	{
		int k = getPersonalFactorIndex ();
		if (k == Integer.MIN_VALUE)
			return (false);

		return (getPersonalFactorIndex () >= 0);
	}

	/**
	 * tmpIndex must be non-negative. Positions at or past the end of the temporary list are
	 * ignored, as in resetLocalFactorBufferMultiuse.
	 */
	public void 		setLocalFactorBufferMultiuse (int tmpIndex)
	{
		if (tmpIndex >= store.getLf().get (index).getTmpLfRecord ().size ())
			return;

		store.getLf().get (index).getTmpLfRecord ().get (tmpIndex).setMultiUse (true);
	}

	public void 		resetLocalFactorBufferMultiuse (int tmpIndex)
	{
		if (tmpIndex >= store.getLf().get (index).getTmpLfRecord ().size ())
			return;

		store.getLf().get (index).getTmpLfRecord ().get (tmpIndex).setMultiUse (false);
	}

	public void 		cleanLocalFactorBufferMultiuse ()
	{
		if (store.getLf().get (index).getTmpLfRecord ().isEmpty ())
			return;

		for (PeigLocalFactorTemporaryBaseRecord record: store.getLf().get (index).getTmpLfRecord ())
		{
			record.setMultiUse (false);
		}
	}

	/**
	 * Any searchMethod other than POMP_USE_COMFORT_FACTOR is treated as the personal factor. The
	 * descriptor then gets its provider index from getLocalFactorIndexCommon.
	 */
	public PeigLocalFactorIndex		getLocalFactorIndexByMethod (PeigObjectParameter searchMethod, char [] spid)
	{
		PeigLocalFactorIndex compare = new PeigLocalFactorIndex ();
		if (searchMethod == PeigObjectParameter.POMP_USE_COMFORT_FACTOR)
		{
			compare.setAuthVectorItem (AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR);
			compare.setLocalFactorMethodAttribute (PeigObjectParameter.POMP_USE_COMFORT_FACTOR);
			compare.setLocalFactorIndex (getComfortFactorIndex ());
		}
		else
		{
			compare.setAuthVectorItem (AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR);
			compare.setLocalFactorMethodAttribute (PeigObjectParameter.POMP_USE_PERSONAL_FACTOR);
			compare.setLocalFactorIndex (getPersonalFactorIndex ());
		}

		return (getLocalFactorIndexCommon (spid, compare));
	}

	/**
	 * Unlike getLocalFactorIndexByMethod, an auth vector other than the comfort or personal item
	 * yields an empty descriptor at once.
	 */
	public PeigLocalFactorIndex		getLocalFactorIndexByAuthVector (AuthVectorType authVector, char [] spid)
	{
		PeigLocalFactorIndex compare = new PeigLocalFactorIndex ();
		if (authVector == AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR)
		{
			compare.setAuthVectorItem (AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR);
			compare.setLocalFactorMethodAttribute (PeigObjectParameter.POMP_USE_COMFORT_FACTOR);
			compare.setLocalFactorIndex (getComfortFactorIndex ());
		}
		else
		{
			if (authVector == AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR)
			{
				compare.setAuthVectorItem (AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR);
				compare.setLocalFactorMethodAttribute (PeigObjectParameter.POMP_USE_PERSONAL_FACTOR);
				compare.setLocalFactorIndex (getPersonalFactorIndex ());
			}
			else
				return (new PeigLocalFactorIndex ());
		}

		return (getLocalFactorIndexCommon (spid, compare));
	}

	/**
	 * Looks up spid in the provider list of the requested factor; the first match gives the
	 * provider index. The filled descriptor is returned only when that provider has a reference
	 * auth value; otherwise a fresh PeigLocalFactorIndex is returned. Example: personal factor at
	 * 1 and spid matching provider 2 with a reference gives factor 1, provider 2.
	 */
	private PeigLocalFactorIndex		getLocalFactorIndexCommon (char [] spid, PeigLocalFactorIndex compare)
	{
		int lfIndex = Integer.MIN_VALUE;

		if (compare.getLocalFactorIndex () != Integer.MIN_VALUE)
		{
			// Guards against an empty LF list or a factor position past its end. In either case
			// lfIndex stays MIN_VALUE and an empty descriptor results.
			if ((getCurrentLfRecord ().isEmpty () == false) && (getCurrentLfRecord ().size () > compare.getLocalFactorIndex ()))
				for (int i = 0; i < getCurrentLfRecord ().get (compare.getLocalFactorIndex ()).getSpRecordList ().size (); i++)
					if (Arrays.areEqual (spid, getCurrentLfRecord ().get (compare.getLocalFactorIndex ()).getSpRecordList ().get (i).getSpid ()))
					{
						lfIndex = i;
						break;
					}
		}

		if (lfIndex != Integer.MIN_VALUE)
		{
			if (getCurrentLfRecord ().get (compare.getLocalFactorIndex ()).getSpRecordList ().get (lfIndex).getReferenceAuthValue () != null)
				compare.setProviderIndex (lfIndex);
			else
				compare = new PeigLocalFactorIndex ();
		}
		else
			compare = new PeigLocalFactorIndex ();

		return (compare);
	}

	/**
	 * Unknown spid: only the displayed entry is deleted and NTD is returned. Otherwise the engine
	 * is marked as asked, the existing personal factor is re-verified, and the AIM is removed. The
	 * personal factor is recovered if the store became empty. finalLfUpdate and syncStore then run
	 * whatever code the inner call returned.
	 */
	public PeigReturnCode 	removeTheAim (char [] spid) throws Exception
	{
		PeigCoreIdRecord spRecord = findRecord (spid);
		if (spRecord == null)
		{
			peigCore.getIO ().deleteDisplaySP (spid, index);
			return (PeigReturnCode.PEIG_RC_NTD);
		}

		getEngine ().setAsked ();

		PeigReturnCode ret = PeigReturnCode.PEIG_RC_OK;
		// With a personal factor present, its id, technology and display name are wrapped as a
		// non-new exchange, so the inner method demands its verification before removing.
		PeigLocalFactorBaseRecord pfRecord = control.getPersonalFactor ();
		if (pfRecord == null)
		{
			ret = removeTheAim (spRecord, spid, null);
		}
		else
		{
			PeigLocalFactorExchange exchange = new PeigLocalFactorExchange ();
			exchange.setIsNew (false);
			exchange.setLfId (pfRecord.getLfId ());
			exchange.setLocalFactorTechnologyIndex (pfRecord.getLocalFactorTechnologyIndex ());
			exchange.setLfDisplayName (pfRecord.getLfDisplayName ());

			ret = removeTheAim (spRecord, spid, exchange);
		}

		if (isStoreEmpty ())
			getUtils ().doRecoverPersonalFactor (false, null);

		finalLfUpdate (spRecord);
		syncStore ();

		getEngine ().resetAsked ();

		return (ret);
	}

	/**
	 * When exchange is given, the removal is refused with LLF if any provider holds a lock, and
	 * otherwise requires the personal factor secret to pass secondary verification (KO on
	 * failure). The removal is then broadcast to the other AIMs and executed locally. Without a
	 * shared secret or other AIM records, the broadcast is skipped and ret stays OK.
	 */
	private PeigReturnCode 	removeTheAim (PeigCoreIdRecord spRecord, char [] spid, PeigLocalFactorExchange exchange) throws Exception
	{
		PeigReturnCode ret = PeigReturnCode.PEIG_RC_OK;

		if (exchange != null)
		{
			int i = getLfRecordByName (exchange.getLfId ());

			if (isLfLockedByAnySp ())
				return (PeigReturnCode.PEIG_RC_LLF);

			// Buffered temporary secrets are reset before the secret is requested. The buffer time
			// passed on is the minimum over all providers of that record.
			cleanCurrentTmpLfRecord ();
			int buffer = getLocalFactorBufferTime (i);

			PeigLocalFactorExchange pfSecret = utils.getPersonalFactorSecret (i, buffer);
			if (pfSecret.getReturnCode () != PeigReturnCode.PEIG_RC_OK)
				return (pfSecret.getReturnCode ());

			ret = utils.secondaryVerifyLocalFactor (pfSecret.getLocalFactorSecret (), i, null, null, null);
			if (ret != PeigReturnCode.PEIG_RC_OK)
				return (PeigReturnCode.PEIG_RC_KO);
		}

		// The same timestamp and UUID go both into the broadcast action and into doOneAimRemove,
		// so the remote and local removals carry one event identity.
		long removeTime = PeigCoreSystemIO.getInstance ().getUtcCurrentTimeMillis ();
		String eventId = PeigCryptoServices.generateUUID ();

		List<PeigCoreAimIdRecord> spPeigRecord = findSpids ();
		if ((spPeigRecord.isEmpty () == false) && (isCurrentPeigSharedSecretEmpty () == false))
		{
			List<PeigLocalFactorProviderRecord> providerRecordList = new ArrayList<>();
			for (PeigCoreAimIdRecord peig: spPeigRecord)
			{
				PeigLocalFactorProviderRecord providerRecord = new PeigLocalFactorProviderRecord ();
				providerRecord.setSpid (peig.getSpid ());
				providerRecord.setAimUrl (peig.getAimUrl ());

				providerRecordList.add (providerRecord);
			}

			List<PeigCoreActionRecord> actionList = new ArrayList<> ();
			PeigCoreActionRecord action = new PeigCoreActionRecord ();
			action.setObjectType (EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			action.setSyncObjectType (EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			action.setAction (PeigObjectMethod.POM_SYNCHRONIZE_REMOVED_AIM);

			action.addPeigTimestampParameter (removeTime);
			action.addActionParameter (PeigObjectParameter.POMP_SYNC_EVENT_ID, eventId);
			action.addActionParameter (PeigObjectParameter.POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME);
			// The removed AIM's spid travels as the primary value and its AIM URL as the secondary
			// value of one parameter.
			action.addActionParameter (PeigObjectParameter.POMP_SYNC_REMOVED_AIM_ID, spid, spRecord.getAimUrl ().toCharArray ());

			actionList.add (action);

			ret = synchro.doBroadcastToAll (providerRecordList, actionList, 0, null);
		}

		try
		{
			getEngine ().getExtObject0 ().doOneAimRemove (getEngine (), spRecord, removeTime, eventId.toCharArray (), false);
		}
		catch (Exception e)
		{
			// Only an exception whose message equals this exact text is swallowed; any other
			// exception propagates to the caller.
			if ("PEIG Core - secondary communication error ".equals (e.getMessage ()) == false)
				throw e;
		}

		if (getEngine ().getLocalFactorMain ().isHomeAim ())
		{
			try
			{
				// OK and NTD are both accepted. Any other result throws, but the catch below
				// rethrows it because its message differs from the tolerated one.
				PeigReturnCode mapRemoveResult = getEngine ().getExtObject0 ().cleanupHomePeigMap (spid, spRecord.getAimUrl (), spRecord, getEngine ());
				if ((mapRemoveResult != PeigReturnCode.PEIG_RC_OK) && (mapRemoveResult != PeigReturnCode.PEIG_RC_NTD))
					throw new UnsupportedOperationException ("PEIG Core - unsupported feature ");
			}
			catch (Exception e)
			{
				if ("PEIG Core - secondary communication error ".equals (e.getMessage ()) == false)
					throw e;
			}
		}

		return (ret);
	}

	/**
	 * Both the home spid and the R3 URL must be stored; the GUI URL is not required.
	 */
	public boolean 		isHomeAim ()
	{
		if (index < 0)
			return (false);

		if (store.getLf().get(index).getHomeAimR3Url () == null)
			return (false);

		if (store.getLf().get(index).getHomeSpid () == null)
			return (false);

		return (true);
	}

	/**
	 * Matches the stored home spid or the in-memory homeAimSpid, but only while isHomeAim holds
	 * for the stored slot.
	 */
	public boolean 		isMyHomeAim (char [] spid)
	{
		if (isHomeAim () == true)
		{
			if (Arrays.areEqual (spid, store.getLf().get(index).getHomeSpid ()))
			{
				return (true);
			}

			if ((homeAimSpid != null) && Arrays.areEqual (spid, homeAimSpid.toCharArray ()))
			{
				return (true);
			}

			return (false);
		}
		else
		{
			return (false);
		}
	}

	public char []		getMyHomeAimSpid ()
	{
		return (store.getLf().get(index).getHomeSpid ());
	}

	public String		getMyHomeAimR3Url ()
	{
		return (store.getLf().get(index).getHomeAimR3Url ());
	}

	public String		getMyHomeAimGuiUrl ()
	{
		return (store.getLf().get(index).getHomeAimGuiUrl ());
	}

	public void 		setMyHomeAimGuiUrl (String homeURL)
	{
		store.getLf().get(index).setHomeAimGuiUrl (homeURL);
	}

	/**
	 * Writes only when no GUI URL is stored yet, so an existing value is never replaced here.
	 */
	public void 		setNewMyHomeAimGuiUrl (String homeURL)
	{
		if (getMyHomeAimGuiUrl () == null)
			store.getLf().get(index).setHomeAimGuiUrl (homeURL);
	}

	public void 		resetMyHomeAimGuiUrl ()
	{
		store.getLf().get(index).setHomeAimGuiUrl (null);
	}

	/**
	 * homeR3Url must not be null, because new String(String) throws on null.
	 */
	public void 		setMyHomeAim (char [] homeSpid, String homeR3Url)
	{
		store.getLf().get(index).setHomeSpid (Arrays.clone (homeSpid));
		store.getLf().get(index).setHomeAimR3Url (new String (homeR3Url));
	}

	/**
	 * Home AIM settings come from the first stored identity record whose profile is PASSIVE or
	 * ACTIVE; only without such a record does the given record's profile decide. Mode NONE changes
	 * nothing. The given record must carry the chosen spid, or nothing happens. Its AIM URL must
	 * then equal the chosen R3 URL ignoring case, or an exception is thrown. An already stored
	 * home spid is never overwritten.
	 */
	public void 		setMyHomeAim (PeigCoreIdRecord record, PeigCoreEngine engine)
	{
		HomeAimMode	hAimMode = HomeAimMode.HOME_AIM_MODE_NONE;
		String		hAimSpid = null;
		String		hAimR3url = null;
		String		hAimGuiUrl = null;

		// the first stored record with an active or passive home AIM wins over the given record
		List<PeigCoreAimIdRecord> idRecordList = findSpids ();
		if ((idRecordList != null) && (idRecordList.isEmpty () == false))
		{
			boolean flag = false;
			hAimMode = HomeAimMode.HOME_AIM_MODE_NONE;
			hAimSpid = null;
			hAimR3url = null;
			hAimGuiUrl = null;
			for (PeigCoreAimIdRecord aimRecord: idRecordList)
			{
				PeigCoreIdRecord idRecord = findRecord (aimRecord.getSpid ());
				if (((idRecord.getSecurityProfile ().getHomeAimMode () == HomeAimMode.HOME_AIM_MODE_PASSIVE) ||
						(idRecord.getSecurityProfile ().getHomeAimMode () == HomeAimMode.HOME_AIM_MODE_ACTIVE)) && (flag == false))
				{
					flag = true;
					hAimMode = idRecord.getSecurityProfile ().getHomeAimMode ();
					hAimSpid = idRecord.getSecurityProfile ().getHomeAimSpid ();
					hAimR3url = idRecord.getSecurityProfile ().getHomeAimR3Url ();
					hAimGuiUrl = idRecord.getSecurityProfile ().getHomeAimGuiUrl ();
				}
			}

			if (flag == false)
			{
				hAimMode = record.getSecurityProfile ().getHomeAimMode ();
				hAimSpid = record.getSecurityProfile ().getHomeAimSpid ();
				hAimR3url = record.getSecurityProfile ().getHomeAimR3Url ();
				hAimGuiUrl = record.getSecurityProfile ().getHomeAimGuiUrl ();
			}
		}
		else
		{
			hAimMode = record.getSecurityProfile ().getHomeAimMode ();
			hAimSpid = record.getSecurityProfile ().getHomeAimSpid ();
			hAimR3url = record.getSecurityProfile ().getHomeAimR3Url ();
			hAimGuiUrl = record.getSecurityProfile ().getHomeAimGuiUrl ();
		}

		if (hAimMode == HomeAimMode.HOME_AIM_MODE_NONE)
		{
			return;
		}

		// Any mode other than NONE needs a non-null home spid string. Example: stored record A
		// active with spid X and incoming record with spid Y returns here with no change.
		if (Arrays.areEqual (record.getSpid(), hAimSpid.toCharArray ()) == false)
			return;

		if (record.getAimUrl ().equalsIgnoreCase (hAimR3url))
		{
			if (store.getLf().get(index).getHomeSpid () == null)
			{
				store.getLf().get(index).setHomeSpid (Arrays.clone (hAimSpid.toCharArray ()));
				store.getLf().get(index).setHomeAimR3Url (hAimR3url);
				store.getLf().get(index).setHomeAimGuiUrl (hAimGuiUrl);
			}
		}
		else
			throw new UnsupportedOperationException ("PEIG Core - unsupported feature ");
	}

	/**
	 * A POMP_SYNC_NO_HOME_AIM_REPLICA flag sets the replica flag to false, but a home AIM spid
	 * parameter in the same input sets it back to true. Only the in-memory fields change; the
	 * store is left alone.
	 */
	public void 		setReplicaHomeAimParams (PeigCoreEngine engine)
	{
		if (engine.getActionInputRecord ().isActionParameter (PeigObjectParameter.POMP_SYNC_NO_HOME_AIM_REPLICA))
			isHomeAimReplica = false;

		if (engine.getActionInputRecord ().isActionParameter (PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID) == false)
			return;

		isHomeAimReplica = true;
		homeAimSpid = engine.getActionInputRecord ().getStringActionParameter (PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
		homeAimR3Url = engine.getActionInputRecord ().getStringSecondaryActionParameter (PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
		homeAimGuiUrl = engine.getActionInputRecord ().getStringActionParameter (PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_GUI_URL);
	}

	/**
	 * Like setReplicaHomeAimParams, but the result is written into the slot. An exception is
	 * thrown when a home AIM replica is expected while no spid is cached and the slot has no home
	 * AIM. Without either parameter, previously cached values are used.
	 */
	public void 		setReplicaHomeAim (PeigCoreIdRecord record, PeigCoreEngine engine)
	{
		if (engine.getActionInputRecord ().isActionParameter (PeigObjectParameter.POMP_SYNC_NO_HOME_AIM_REPLICA))
			isHomeAimReplica = false;

		if (engine.getActionInputRecord ().isActionParameter (PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID) == true)
		{
			homeAimSpid = engine.getActionInputRecord ().getStringActionParameter (PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
			homeAimR3Url = engine.getActionInputRecord ().getStringSecondaryActionParameter (PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
			homeAimGuiUrl = engine.getActionInputRecord ().getStringActionParameter (PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_GUI_URL);
			isHomeAimReplica = true;
		}

		if ((isHomeAimReplica == true) && (homeAimSpid == null) && (isHomeAim () == false))
		{
			throw new UnsupportedOperationException ("PEIG Core - unsupported feature ");
		}

		if ((isHomeAimReplica == true) && (homeAimSpid != null))
		{
			store.getLf().get(index).setHomeSpid (Arrays.clone (homeAimSpid.toCharArray ()));
			store.getLf().get(index).setHomeAimR3Url (homeAimR3Url);
			store.getLf().get(index).setHomeAimGuiUrl (homeAimGuiUrl);
		}
	}

	/**
	 * Keeps the in-memory fields and the stored slot equal. After a direct init, the engine's
	 * temporary identity record is deleted as well.
	 */
	public void 		changeMyHomeAim (PeigCoreIdRecord record, char [] spid, String r3url, String guiURL) throws Exception
	{
		homeAimSpid = new String (spid);
		homeAimR3Url = r3url;
		homeAimGuiUrl = guiURL;

		store.getLf().get(index).setHomeSpid (Arrays.clone (spid));
		store.getLf().get(index).setHomeAimR3Url (r3url);
		store.getLf().get(index).setHomeAimGuiUrl (guiURL);

		if (peigCore.wasDirectInit ())
		{
			getEngine ().getActIdRecord ().deleteTmpIdRecord (this);
		}
	}

	/**
	 * Returns the first non-null reference auth value among the providers with this spid at
	 * lfIndex, or null when none has one or the LF list is empty.
	 */
	byte []				getReferenceValue (int lfIndex, char [] spid)
	{
		if (getCurrentLfRecord().isEmpty ())
			return (null);

		byte [] referenceValue = null;

		for (int i = 0; i < getCurrentLfRecord ().get (lfIndex).getSpRecordList ().size (); i++)
			if (Arrays.areEqual (getCurrentLfRecord ().get (lfIndex).getSpRecord (i).getSpid (), spid))
			{
				referenceValue = Arrays.clone (getCurrentLfRecord ().get (lfIndex).getSpRecord (i).getReferenceAuthValue ());
				if (referenceValue != null)
					return (referenceValue);
			}

		return (referenceValue);
	}

	/**
	 * Wraps the value as an auth vector of the given type and secondary index, and queues it on
	 * the engine's input.
	 */
	public void 		prepareLfVerification (PeigCoreEngine engine, AuthVectorType vectorType, byte [] authValue, int secondaryIndex)
	{
		PeigCoreAuthVector authItem = new PeigCoreAuthVector ();
		authItem.setType (vectorType);
		authItem.setAuthValue (authValue);
		authItem.setSecondaryIndex (secondaryIndex);

		engine.addInputAuthVector (authItem);
	}

	/**
	 * Returns the first position whose lfId matches, searching from the start (recallLocalFactor
	 * searches from the end). A null id, an empty list or no match all give Integer.MIN_VALUE.
	 */
	public int 			getLfRecordByName (String lfId)
	{
		if (lfId == null)
			return (Integer.MIN_VALUE);

		List<PeigLocalFactorBaseRecord> lfRecord = getCurrentLfRecord ();
		if (lfRecord.isEmpty ())
			return (Integer.MIN_VALUE);

		for (int i = 0; i < lfRecord.size (); i++)
		{
			if (lfId.equals (lfRecord.get(i).getLfId ()))
				return (i);
		}

		return (Integer.MIN_VALUE);
	}

	/**
	 * Returns the buffer time of the first provider at lfIndex with this spid, or 0 when there is
	 * no personal factor or no matching provider.
	 */
	int			getLocalFactorBufferTime (int lfIndex, char [] spid)
	{
		if (getPersonalFactorIndex () == Integer.MIN_VALUE)
			return (0);

		for (int i = 0; i < getCurrentLfRecord ().get (lfIndex).getSpRecordList ().size (); i++)
		{
			if (Arrays.areEqual (getCurrentLfRecord ().get (lfIndex).getSpRecord (i).getSpid (), spid))
				return (getCurrentLfRecord ().get (lfIndex).getSpRecord (i).getLocalFactorBufferTime ());
		}

		return (0);
	}

	/**
	 * Returns the smallest buffer time over all providers at lfIndex. Example: 300, 60 and 120
	 * give 60. No providers leaves MAX_VALUE, which becomes 0, as does the absence of a personal
	 * factor.
	 */
	public int 			getLocalFactorBufferTime (int lfIndex)
	{
		if (getPersonalFactorIndex () == Integer.MIN_VALUE)
			return (0);

		int result = Integer.MAX_VALUE;
		for (int i = 0; i < getCurrentLfRecord ().get (lfIndex).getSpRecordList ().size (); i++)
		{
			if (result > getCurrentLfRecord ().get (lfIndex).getSpRecord (i).getLocalFactorBufferTime ())
				result = getCurrentLfRecord ().get (lfIndex).getSpRecord (i).getLocalFactorBufferTime ();
		}

		if (result == Integer.MAX_VALUE)
			return (0);
		else
			return (result);
	}

	boolean				isAnyLf ()
	{
		// index is an int, so this test is true only for exactly Integer.MIN_VALUE; other negative
		// values reach getCurrentLfRecord.
		if (index <= Integer.MIN_VALUE)
			return (false);

		return (getCurrentLfRecord().isEmpty() == false);
	}

	/**
	 * Picks the provider lock with the longest positive remaining unlock time. Ties keep the first
	 * one, because the comparison is strict. Example: 0, 45 and 90 return the third lock. null is
	 * returned when no lock has time remaining.
	 */
	PeigLocalFactorTimeLock		getMaxTimeLock (List<PeigLocalFactorProviderRecord> providerRecordList)
	{
		PeigLocalFactorTimeLock maxLock = new PeigLocalFactorTimeLock ();
		int nBlockTime = Integer.MIN_VALUE;

		// select longest unlocking time
		for (PeigLocalFactorProviderRecord providerRecord: providerRecordList)
		{
			PeigLocalFactorTimeLock timeLock = providerRecord.getTimeLock (); 

			if ((timeLock.getUnlockRemainingTime () > 0) && (nBlockTime < timeLock.getUnlockRemainingTime ()))
			{
				nBlockTime = timeLock.getUnlockRemainingTime ();
				maxLock = timeLock;
			}
		}

		if (nBlockTime == Integer.MIN_VALUE)
			return (null);
		else
			return (maxLock);
	}

	/**
	 * false when there are no slots or no personal factor. Otherwise each provider of every
	 * non-replica record is checked. The first locked one triggers display of the longest lock in
	 * that record and returns true. The final isLocked argument here is true, while isLfLockedDual
	 * passes false.
	 */
	public boolean 			isLfLockedByAnySp () throws Exception
	{
		if (store.getLf ().isEmpty () == true)
			return (false);

		if (getPersonalFactorIndex () == Integer.MIN_VALUE)
			return (false);

		for (PeigLocalFactorBaseRecord lfRecord: getCurrentLfRecord ())
			if (lfRecord.getLocalFactorTechnologyIndex () != LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA)
			{
				List<PeigLocalFactorProviderRecord> providerRecordList = lfRecord.getSpRecordList ();

				for (PeigLocalFactorProviderRecord providerRecord: providerRecordList)
				{
					PeigLocalFactorTimeLock timeLock = providerRecord.getTimeLock ();
					if (timeLock.isLocked (isReplicaTimeLockFlag, lfRecord, getEngine ().getSpidLf (), getMyHomeAimSpid (), true) == true)
					{
						displayLfIsLocked (getMaxTimeLock (providerRecordList));
						return (true);
					}
				}
			}

		return (false);
	}

	/**
	 * Without a complete shared secret (null, or id Long.MIN_VALUE) the data comes back
	 * unencrypted. A dummy secret from setCurrentDummyPeigSharedSecret has id MIN_VALUE and so
	 * also takes this branch.
	 */
	public byte []		doPeigPrimaryEncryption (byte [] data) throws Exception
	{
		if (isCurrentPeigSharedSecretEmpty ())
		{
			return (Arrays.clone (data));
		}
		else
		{
			return (PeigCoreMath.doLfSyncEncrypt (
					data,
					getCurrentPeigSharedSecret (),
					localSecurityProfile.getLfSecretSyncHmacAlgorithm (),
					localSecurityProfile.getLfSecretSyncEncryptionAlgorithm (),
					localSecurityProfile.getLfInternalPrimaryKeyLength (),
					null, Long.MIN_VALUE,
					localSecurityProfile.getLocalFactorCoding ()));
		}
	}

	List<char []> getSxSpid ()
	{
		return (sxSpid);
	}

	public void addSxSpid (char [] spid)
	{
		sxSpid.add (spid);
	}

	/**
	 * Only the spid and R3 URL are cleared; the stored GUI URL and the in-memory home fields are
	 * kept. All replica factors are then removed through control.
	 */
	public void 		resetMyHomeAim ()
	{
		store.getLf().get(index).setHomeSpid (null);
		store.getLf().get(index).setHomeAimR3Url (null);

		control.removeAllReplicaFactors ();
	}

	public PeigLocalSecurityProfile	getLocalSecurityProfile ()
	{
		return (localSecurityProfile);
	}

	/**
	 * Returns the first reference id other than MIN_VALUE among providers with this spid in record
	 * i. Integer.MIN_VALUE means none, or no personal factor at all.
	 */
	public int			getReferenceId (int i, char [] spid, boolean isNew)
	{
		if (getPersonalFactorIndex () == Integer.MIN_VALUE)
			return (Integer.MIN_VALUE);

		int id = Integer.MIN_VALUE;

		for (int j = 0; j < getCurrentLfRecord ().get (i).getSpRecordList ().size (); j++)
		{
			if (Arrays.areEqual (getCurrentLfRecord ().get (i).getSpRecord (j).getSpid (), spid))
			{
				id = getCurrentLfRecord ().get (i).getSpRecord (j).getReferenceId ();
				if (id != Integer.MIN_VALUE)
				{
					return (id);
				}
			}
		}

		return (id);
	}

	/**
	 * lfCompare must hold valid factor and provider positions, such as a descriptor that
	 * getLocalFactorIndexCommon returned with a provider index set.
	 */
	public boolean		isLfReference (PeigLocalFactorIndex lfCompare)
	{
		return (getCurrentLfRecord ().get (lfCompare.getLocalFactorIndex ()).getSpRecordList ().get (lfCompare.getProviderIndex ()).getReferenceAuthValue () != null);
	}

	/**
	 * True only when a replica AIM spid is stored and differs from spid. No slot or no stored spid
	 * gives false.
	 */
	public boolean		isOtherReplicaAimSpid (char [] spid)
	{
		if (index < 0)
			return (false);

		char [] aimSpid = store.getLf().get(index).getReplicaAimSpid ();
		if (aimSpid == null)
			return (false);

		return (Arrays.areEqual (aimSpid, spid) == false);
	}

	public void			setReplicaAimSpid (char [] spid, ReplicaType type)
	{
		store.getLf().get(index).setReplicaAimSpid (spid);
		store.getLf().get(index).setReplicaType (type);
	}

	public void			clearReplicaAimSpid ()
	{
		store.getLf().get(index).setReplicaAimSpid (null);
		store.getLf().get(index).setReplicaType (ReplicaType.REPLICA_TYPE_UNKNOWN);
	}

	public char []		getReplicaAimSpid ()
	{
		return (store.getLf().get(index).getReplicaAimSpid ());
	}

	/**
	 * True when spid has a provider record on the personal factor whose auth vector type is not
	 * UNUSED. Placeholder providers that finalLfUpdate adds with AUTH_VECTOR_UNUSED therefore do
	 * not count.
	 */
	public boolean		isPersonalFactor (char [] spid)
	{
		if (getCurrentLfRecord().isEmpty ())
			return (false);

		if (getPersonalFactorIndex () == Integer.MIN_VALUE)
			return (false);

		boolean result = false;
		for (int i = 0; i < getPersonalFactorRecord ().getSpRecordList ().size (); i++)
		{
			if (Arrays.areEqual (getPersonalFactorRecord ().getSpRecord (i).getSpid (), spid)) 
			{
				if (getPersonalFactorRecord ().getSpRecord (i).getAuthVectorType () != AuthVectorType.AUTH_VECTOR_UNUSED)
				{
					result = true;
					break;
				}
			}
		}

		return (result);
	}

	/**
	 * Collects every unconfirmed LF-sync event into one confirmation action and marks each as
	 * confirmed at once. A second call returns null until new events arrive. It also returns null
	 * without events or when update reports a newer PEIG.
	 */
	public PeigCoreActionRecord	getLfConfirmation ()
	{
		if (store.getEvent ().isEmpty ())
			return (null);

		if (update.isNewerPeig () == true)
			return (null);

		PeigCoreActionRecord lfConfirmation = new PeigCoreActionRecord ();

		lfConfirmation.setObjectType (EOPTypeName.IDO_TYPE_LOCAL_FACTOR_SYNCHRO);
		lfConfirmation.setAction (PeigObjectMethod.POM_CONFIRM_LF_SYNCHRONIZATION);

		boolean isSuccessfulySynch = false;
		for (PeigCoreEventRecord item: store.getEvent())
		{
			if ((item.isConfirmed () == false) && (item.getType () == PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_LF_SYNC))
			{
				lfConfirmation.addSyncConfirmation (item.getId (), item.getTimeStamp ());
				item.setConfirmed (true);
				isSuccessfulySynch = true;
			}
		}

		if (isSuccessfulySynch)
			return (lfConfirmation);
		else
			return (null);
	}

	/**
	 * Builds a confirmation for this single event whether or not it was already confirmed, and
	 * marks it confirmed.
	 */
	public PeigCoreActionRecord getLfReconfirmation (PeigCoreEventRecord event)
	{
		PeigCoreActionRecord lfConfirmation = new PeigCoreActionRecord ();

		lfConfirmation.setObjectType (EOPTypeName.IDO_TYPE_LOCAL_FACTOR_SYNCHRO);
		lfConfirmation.setAction (PeigObjectMethod.POM_CONFIRM_LF_SYNCHRONIZATION);

		lfConfirmation.addSyncConfirmation (event.getId (), event.getTimeStamp ());
		event.setConfirmed (true);

		return (lfConfirmation);
	}

	/**
	 * Uses the persisted personal factor position on the temporary list, which relies on both
	 * lists being aligned as in the constructor.
	 */
	public boolean		isPfMultiuse ()
	{
		if (store.getLf().get (index).getTmpLfRecord ().isEmpty ())
			return (false);

		if (getPersonalFactorIndex () == Integer.MIN_VALUE)
			return (false);

		return (store.getLf().get (index).getTmpLfRecord ().get (getPersonalFactorIndex ()).isMultiUse ());
	}

	/**
	 * The secret and its id are cleared only when no AIM records remain and a complete secret is
	 * present.
	 */
	public void			resetPeigSharedSecret ()
	{
		List<PeigCoreAimIdRecord>	spid = findSpids ();

		if (((spid == null) || spid.isEmpty ()) && (isCurrentPeigSharedSecretEmpty () == false))
		{
			setCurrentPeigSharedSecret (null);
			setCurrentPeigSharedSecretId (Long.MIN_VALUE);
		}
	}

	public ReplicaType	getReplicaType ()
	{
		return (store.getLf().get (index).getReplicaType ());
	}

	public List<PeigLocalFactorBaseRecord> 	getCurrentLfRecord ()
	{
		return (store.getLf().get (index).getLFRecord ());
	}

	public byte[] 					getCurrentPeigSharedSecret ()
	{
		return (store.getLf().get (index).getPeigSharedSecret ());
	}

	/**
	 * Empty means either no secret or an id still at Long.MIN_VALUE, so a secret without an id
	 * counts as empty.
	 */
	public boolean 					isCurrentPeigSharedSecretEmpty ()
	{
		return ((store.getLf().get (index).getPeigSharedSecret () == null) ||
				(store.getLf().get (index).getPeigSharedSecretId () == Long.MIN_VALUE));
	}

	public void						setCurrentPeigSharedSecret (byte [] peigSharedSecret)
	{
		store.getLf().get (index).setPeigSharedSecret (Arrays.clone (peigSharedSecret));
	}

	public List<PeigLocalFactorSecretArchiveRecord>	getCurrentPeigSharedSecretArchive ()
	{
		return (store.getLf().get (index).getPeigSharedSecretArchive ());
	}

	public void						addCurrentPeigSharedSecretArchive (PeigLocalFactorSecretArchiveRecord record)
	{
		store.getLf().get (index).addPeigSharedSecretArchiveItem (record);
	}

	public void						clearCurrentPeigSharedSecretArchive ()
	{
		store.getLf().get (index).clearPeigSharedSecretArchive ();
	}

	public long						getCurrentPeigSharedSecretId ()
	{
		return (store.getLf().get (index).getPeigSharedSecretId ());
	}

	public void 					setCurrentPeigSharedSecretId (long peigSharedSecretId)
	{
		store.getLf().get (index).setPeigSharedSecretId (peigSharedSecretId);
	}

	/**
	 * Stores a random secret of the profile's primary key length, but leaves the id at
	 * Long.MIN_VALUE. As a result isCurrentPeigSharedSecretEmpty stays true while isPeigEncryption
	 * becomes true.
	 */
	public void 					setCurrentDummyPeigSharedSecret () throws Exception
	{
		PeigCoreSecurityProfile securityProfile = new PeigCoreSecurityProfile ();

		securityProfile.setRandomStringLength (localSecurityProfile.getLfInternalPrimaryKeyLength ());
		store.getLf().get (index).setPeigSharedSecret (PeigCoreMath.getNewRs (securityProfile));
		store.getLf().get (index).setPeigSharedSecretId (Long.MIN_VALUE);
	}

	public List<PeigLocalFactorTemporaryBaseRecord> getCurrentTmpLfRecord ()
	{
		return (store.getLf().get (index).getTmpLfRecord ());
	}

	/**
	 * Works in two stages. First, each in-memory timeLock entry with a positive last attempt marks
	 * the used factor as a success, and each entry with failures updates the stored provider locks
	 * at the same position. Then a clean success confirms the factor, a success mixed with
	 * failures resets every buffered secret, and no failure refreshes the temporary buffers.
	 */
	public void 	finalLfUpdate (PeigCoreIdRecord spRecord) throws Exception
	{
		boolean successPF = false;
		boolean successCF = false;
		boolean isFailure = false;

		for (int i = 0; i < timeLock.size (); i++)
		{
			if (timeLock.get(i).getLastAttempTime () > 0)
			{
				if (reallyUsedLF == LocalFactorIndex.PERSONAL_FACTOR)
					successPF = true;
				if (reallyUsedLF == LocalFactorIndex.COMFORT_FACTOR)
					successCF = true;
			}

			// Failures at a position beyond the LF list still set isFailure, but change no stored
			// lock.
			if (timeLock.get(i).getSpFailureCount () > 0)
			{
				if (i < getCurrentLfRecord ().size ())
				{
					// The failing service provider gets a placeholder provider record first
					// (UNUSED auth vector, lock from getNewTimeLock), so the counting loop below
					// always finds it.
					if (getCurrentLfRecord ().get(i).isSpRecordBySpid (spRecord.getSpid ()) == false)
					{
						int eoProfileIndex = PeigCoreMath.findExtObject (null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, spRecord);

						PeigLocalFactorProviderRecord itemProvider = new PeigLocalFactorProviderRecord ();
						// This local timeLock shadows the field only inside this block; the
						// timeLock.get calls further down read the field.
						PeigLocalFactorTimeLock timeLock = getNewTimeLock (getCurrentLfRecord ().get (i), spRecord);

						itemProvider.setSpid (spRecord.getSpid ());

						itemProvider.setTimeLock (timeLock);
						itemProvider.setExtObjectType (spRecord.getExtObjectProfile (eoProfileIndex).getExtObjectType ());
						itemProvider.setAuthVectorType (AuthVectorType.AUTH_VECTOR_UNUSED);

						getCurrentLfRecord ().get(i).addSpRecord (itemProvider, false);
					}

					// The failing service provider has its own failure count incremented, and
					// every other provider has its other-SP count incremented. All of them take
					// the entry's last attempt time when it is positive.
					for (int j = 0; j < getCurrentLfRecord ().get(i).getSpRecordList ().size (); j++)
					{
						if (Arrays.areEqual (spRecord.getSpid (), getCurrentLfRecord ().get(i).getSpRecordList ().get(j).getSpid ()))
						{
							getCurrentLfRecord ().get(i).getSpRecordList ().get(j).getTimeLock ().incrementSpFailureCount ();
							if (timeLock.get (i).getLastAttempTime () > 0)
								getCurrentLfRecord ().get(i).getSpRecordList ().get(j).getTimeLock ().setLastAttempTime (timeLock.get (i).getLastAttempTime ());
						}
						else
						{
							getCurrentLfRecord ().get(i).getSpRecordList ().get(j).getTimeLock ().incrementOtherSpFailureCount ();
							if (timeLock.get (i).getLastAttempTime () > 0)
								getCurrentLfRecord ().get(i).getSpRecordList ().get(j).getTimeLock ().setLastAttempTime (timeLock.get (i).getLastAttempTime ());
						}
					}

					// successPF may come from this or an earlier position. With a personal factor
					// success, the same failure counting is applied to the comfort record's
					// providers. The comfort position is always within timeLock because of the
					// constructor's sizing.
					if ((successPF == true) && (getComfortFactorIndex () != Integer.MIN_VALUE) &&
						(getCurrentLfRecord ().size () > getComfortFactorIndex ()))
					{
						for (int j = 0; j < getComfortFactorRecord ().getSpRecordList ().size (); j++)
						{
							if (Arrays.areEqual (spRecord.getSpid (), getComfortFactorRecord ().getSpRecordList ().get (j).getSpid ()))
							{
								getComfortFactorRecord ().getSpRecordList ().get (j).getTimeLock ().incrementSpFailureCount ();
								if (timeLock.get (i).getLastAttempTime () > 0)
									getComfortFactorRecord ().getSpRecordList ().get (j).getTimeLock ().setLastAttempTime (timeLock.get (i).getLastAttempTime ());
							}
							else
							{
								getComfortFactorRecord ().getSpRecordList ().get (j).getTimeLock ().incrementOtherSpFailureCount ();
								if (timeLock.get (getComfortFactorIndex ()).getLastAttempTime () > 0)
									getCurrentLfRecord ().get (getComfortFactorIndex ()).getSpRecordList ().get (j).getTimeLock ().setLastAttempTime (timeLock.get (i).getLastAttempTime ());
							}
						}
					}
				}

				isFailure = true;
			}
		}

		if ((successPF || successCF) && (isFailure == false))
		{
			confirmLFSuccess (spRecord.getSpid ());
			confirmSuccessOther (spRecord.getSpid ());
		}

		if ((successPF || successCF) && (isFailure == true))
		{
			if (store.getLf().get (index).getTmpLfRecord ().isEmpty ())
				return;

			for (PeigLocalFactorTemporaryBaseRecord record: store.getLf().get (index).getTmpLfRecord ())
			{
				record.resetLocalFactorSecret ();
			}
		}

		// The loop stops entirely, not just for this record, at the first LF record with no
		// providers.
		if (isFailure == false)
		{
			if (getCurrentLfRecord ().isEmpty ())
				return;

			for (int j = 0; j < getCurrentLfRecord ().size (); j++)
			{
				if (getCurrentLfRecord ().get (j).getSpRecordList ().isEmpty ())
					return;

				// For the home AIM, the refresh flag of its own provider decides. For any other
				// AIM, a single provider with refresh disabled prevents a new buffer.
				boolean isNewBuffer = true;
				for (int i = 0; i < getCurrentLfRecord ().get (j).getSpRecordList ().size (); i++)
				{
					if (isMyHomeAim (spRecord.getSpid ()))
					{
						if (Arrays.areEqual (spRecord.getSpid (), getCurrentLfRecord ().get (j).getSpRecord (i).getSpid ()))
							isNewBuffer = getCurrentLfRecord ().get (j).getSpRecord (i).isLocalFactorBufferRefreshEnabled ();
					}
					else
					{
						if (getCurrentLfRecord ().get (j).getSpRecord (i).isLocalFactorBufferRefreshEnabled () == false)
							isNewBuffer = false;
					}
				}

				if (getCurrentTmpLfRecord ().size () > j)
					getCurrentTmpLfRecord ().get (j).refreshLf (isNewBuffer, getLocalFactorBufferTime (j));
			}
		}
	}

	/**
	 * Clears failure state only for the factor category actually used. The successful service
	 * provider loses its own failure count and its last attempt becomes -1; the other providers
	 * lose only their other-SP counts. Each matched record gets the current UTC time as its
	 * success verification time.
	 */
	void			confirmLFSuccess (char [] successSpid)
	{
		// reset attempts for Provider with success
		if (reallyUsedLF == LocalFactorIndex.PERSONAL_FACTOR)
			for (int j = 0; j < getCurrentLfRecord ().size (); j++)
			{
				if (getCurrentLfRecord ().get (j).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA)
					continue;
				if (getCurrentLfRecord ().get(j).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD)
				{
					for (int i = 0; i < getCurrentLfRecord ().get (j).getSpRecordList ().size (); i++)
					{
						if (Arrays.areEqual (successSpid, getCurrentLfRecord ().get (j).getSpRecordList ().get(i).getSpid ()))
						{
							getCurrentLfRecord ().get (j).getSpRecordList ().get(i).getTimeLock ().clearSpFailureCount ();
							getCurrentLfRecord ().get (j).getSpRecordList ().get(i).getTimeLock ().setLastAttempTime (-1);
						}
						else
						{
							getCurrentLfRecord ().get (j).getSpRecordList ().get(i).getTimeLock ().clearOtherSpFailureCount ();
						}
						
						// confirmLf runs once per provider iteration, so the temporary record is
						// confirmed as many times as the record has providers.
						if (j < getCurrentTmpLfRecord ().size ())
						{
							getCurrentTmpLfRecord ().get (j).confirmLf ();
						}
					}

					long utcTime = PeigCoreSystemIO.getInstance ().getUtcCurrentTimeMillis ();
					getCurrentLfRecord ().get (j).setSuccessVerificationTime (utcTime);

					if ((getComfortFactorIndex () != Integer.MIN_VALUE) &&
						(getCurrentLfRecord ().size () > getComfortFactorIndex ()))
					{
						for (int i = 0; i < getComfortFactorRecord ().getSpRecordList ().size (); i++)
						{
							if (Arrays.areEqual (successSpid, getComfortFactorRecord ().getSpRecordList ().get(i).getSpid ()))
							{
								getComfortFactorRecord ().getSpRecordList ().get(i).getTimeLock ().clearSpFailureCount ();
								getComfortFactorRecord ().getSpRecordList ().get(i).getTimeLock ().setLastAttempTime (-1);
							}
							else
							{
								getComfortFactorRecord ().getSpRecordList ().get(i).getTimeLock ().clearOtherSpFailureCount ();
							}

							// The temporary comfort record is confirmed only on the provider
							// iteration whose position equals the comfort factor position, and
							// only when the temporary list has more than comfortIndex + 1 entries.
							if ((getCurrentTmpLfRecord ().size () > (getComfortFactorIndex () + 1)) && (i == getComfortFactorIndex ()))
							{
								getTmpComfortFactorRecord ().confirmLf ();
							}

							getComfortFactorRecord ().setSuccessVerificationTime (utcTime);
						}
					}
				}
			}

		// A comfort success covers every record with a Bluetooth, face, fingerprint or NFC
		// technology, not just the first comfort factor.
		if (reallyUsedLF == LocalFactorIndex.COMFORT_FACTOR)
			for (int j = 0; j < getCurrentLfRecord ().size (); j++)
			{
				if ((getCurrentLfRecord ().get (j).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_BT_DEVICE) ||
					(getCurrentLfRecord ().get (j).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID) ||
					(getCurrentLfRecord ().get (j).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID) ||
					(getCurrentLfRecord ().get (j).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_NFC_TAG))
				{
					for (int i = 0; i < getCurrentLfRecord ().get (j).getSpRecordList ().size (); i++)
					{
						if (Arrays.areEqual (successSpid, getCurrentLfRecord ().get (j).getSpRecordList ().get(i).getSpid ()))
						{
							getCurrentLfRecord ().get (j).getSpRecordList ().get(i).getTimeLock ().clearSpFailureCount ();
							getCurrentLfRecord ().get (j).getSpRecordList ().get(i).getTimeLock ().setLastAttempTime (-1);
						}
						else
						{
							getCurrentLfRecord ().get (j).getSpRecordList ().get(i).getTimeLock ().clearOtherSpFailureCount ();
						}

						if (j < getCurrentTmpLfRecord ().size ())
							getCurrentTmpLfRecord ().get (j).confirmLf ();
					}
					
					long utcTime = PeigCoreSystemIO.getInstance ().getUtcCurrentTimeMillis ();
					getCurrentLfRecord ().get (j).setSuccessVerificationTime (utcTime);
				}
			}
	}

	/**
	 * Decides whether the other providers also accept the factor. For the home AIM this is
	 * assumed. Otherwise the buffered secret of the used factor is verified again through utils,
	 * and only PEIG_RC_OK counts. A reallyUsedLF of UNKNOWN leaves the result UNKNOWN, so nothing
	 * is reset.
	 */
	void			confirmSuccessOther (char [] successSpid) throws Exception
	{
		if (getPersonalFactorIndex () == Integer.MIN_VALUE)
			return;

		boolean isOtherPassLfVerification = false;
		if (isMyHomeAim (successSpid))
		{
			isOtherPassLfVerification = true;
		}
		else
		{
			peigCore.getEngine ().setPrimaryErrorTransfer (false);
			// The successful spid is recorded in utils' secondaryLfVerifiedAimList before the
			// secondary verification runs.
			utils.secondaryLfVerifiedAimList.add (new String (successSpid));

			PeigReturnCode spResult = PeigReturnCode.PEIG_RC_UNKNOWN;
			if (reallyUsedLF == LocalFactorIndex.PERSONAL_FACTOR)
				spResult = utils.secondaryVerifyLocalFactor (getTmpPersonalFactorRecord ().getLocalFactorSecret (),
																getPersonalFactorIndex (), null, null, peigCore.getEngine ());

			if (reallyUsedLF == LocalFactorIndex.COMFORT_FACTOR)
				spResult = utils.secondaryVerifyLocalFactor (getTmpComfortFactorRecord ().getLocalFactorSecret (),
																getComfortFactorIndex (), null, null, peigCore.getEngine ());

			isOtherPassLfVerification = (spResult == PeigReturnCode.PEIG_RC_OK);
		}

		// Unlike confirmLFSuccess, this resets every provider, not only the successful one. The
		// comfort branch clears own failure counts and attempt times, but leaves other-SP counts
		// as they are.
		if (isOtherPassLfVerification == true)
		{
			// reset attempts for Provider with success
			if (reallyUsedLF == LocalFactorIndex.PERSONAL_FACTOR)
				for (int j = 0; j < getCurrentLfRecord ().size (); j++)
				{
					if (getCurrentLfRecord ().get (j).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD)
					{
						for (int i = 0; i < getCurrentLfRecord ().get (j).getSpRecordList ().size (); i++)
						{
							getCurrentLfRecord ().get (j).getSpRecordList ().get(i).getTimeLock ().clearSpFailureCount ();
							getCurrentLfRecord ().get (j).getSpRecordList ().get(i).getTimeLock ().setLastAttempTime (-1);
							getCurrentLfRecord ().get (j).getSpRecordList ().get(i).getTimeLock ().clearOtherSpFailureCount ();
						}

						long utcTime = PeigCoreSystemIO.getInstance ().getUtcCurrentTimeMillis ();
						getCurrentLfRecord ().get (j).setSuccessVerificationTime (utcTime);

						if ((getComfortFactorIndex () != Integer.MIN_VALUE) &&
							(getCurrentLfRecord ().size () > getComfortFactorIndex ()))
						{
							for (int i = 0; i < getComfortFactorRecord ().getSpRecordList ().size (); i++)
							{
								getComfortFactorRecord ().getSpRecordList ().get(i).getTimeLock ().clearSpFailureCount ();
								getComfortFactorRecord ().getSpRecordList ().get(i).getTimeLock ().setLastAttempTime (-1);
								getComfortFactorRecord ().getSpRecordList ().get(i).getTimeLock ().clearOtherSpFailureCount ();
							}
							getComfortFactorRecord ().setSuccessVerificationTime (utcTime);
						}
					}
				}

			if (reallyUsedLF == LocalFactorIndex.COMFORT_FACTOR)
				for (int j = 0; j < getCurrentLfRecord ().size (); j++)
				{
					if ((getCurrentLfRecord ().get (j).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_BT_DEVICE) ||
						(getCurrentLfRecord ().get (j).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID) ||
						(getCurrentLfRecord ().get (j).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID) ||
						(getCurrentLfRecord ().get (j).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_NFC_TAG))
					{
						for (int i = 0; i < getCurrentLfRecord ().get (j).getSpRecordList ().size (); i++)
						{
							getCurrentLfRecord ().get (j).getSpRecordList ().get (i).getTimeLock ().clearSpFailureCount ();
							getCurrentLfRecord ().get (j).getSpRecordList ().get (i).getTimeLock ().setLastAttempTime (-1);
						}
					}
				}
		}
	}

	public void 	cleanCurrentTmpLfRecord ()
	{
		if (store.getLf().get (index).getTmpLfRecord ().isEmpty ())
			return;

		for (PeigLocalFactorTemporaryBaseRecord record: store.getLf().get (index).getTmpLfRecord ())
		{
			record.resetLocalFactorSecret ();
		}
	}

	PeigLocalFactorMemRecord 	getCurrentLfMemRecord ()
	{
		return (store.getLf().get (index));
	}

	/**
	 * Returns the value of the store's own syncStore call unchanged.
	 */
	public int 				syncStore ()
	{
		return (store.syncStore ());
	}

	/**
	 * Empty is judged by memory for peigIndex, not by this slot's LF records.
	 */
	boolean		isStoreEmpty ()
	{
		return (memory.isEmpty (peigIndex));
	}

	PeigLocalFactorExchange 		getNewPersonalFactor ()
	{
		return (coreIO.getNewPersonalFactor (localSecurityProfile, index));
	}

	/**
	 * On success, marks the personal factor as used and ensures timeLock has an entry at position
	 * buffer. Only that entry gets an implicit failure; any gap entries added on the way stay
	 * plain. Example: four entries and buffer 6 add entries 4, 5 and 6, and only 6 is marked.
	 */
	PeigLocalFactorExchange 		getPersonalFactor (PeigLocalFactorBaseRecord recordNewLF, int buffer)
	{
		PeigLocalFactorExchange result = coreIO.getPersonalFactor (recordNewLF, index);
		if (result.getReturnCode () == PeigReturnCode.PEIG_RC_OK)
		{
			reallyUsedLF = LocalFactorIndex.PERSONAL_FACTOR;
			if (buffer >= timeLock.size ())
				for (int i = timeLock.size (); i <= buffer; i++)
				{
					PeigLocalFactorTimeLock timeLock = new PeigLocalFactorTimeLock ();
					if (i == buffer)
						timeLock.setImplicitFailure ();
					this.timeLock.add (timeLock);
				}
			else
				timeLock.get (buffer).setImplicitFailure ();
		}

		return (result);
	}

	/**
	 * The IO layer reports which technology the user actually used. A picture keyboard answer is
	 * counted as the personal factor at bufferPf; any other is counted as the comfort factor at
	 * buffer. Both branches grow timeLock the same way as getPersonalFactor.
	 */
	PeigLocalFactorExchange 		getComfortFactor (PeigLocalFactorBaseRecord recordNewCF, PeigLocalFactorBaseRecord recordNewPF, int buffer, int bufferPf)
	{
		PeigLocalFactorExchange result = coreIO.getComfortFactor (recordNewCF, recordNewPF, index);
		if (result.getReturnCode () == PeigReturnCode.PEIG_RC_OK)
		{
			if (result.getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD)
			{
				reallyUsedLF = LocalFactorIndex.PERSONAL_FACTOR;
				if (bufferPf >= timeLock.size ())
					for (int i = timeLock.size (); i <= bufferPf; i++)
					{
						PeigLocalFactorTimeLock timeLock = new PeigLocalFactorTimeLock ();
						if (i == bufferPf)
							timeLock.setImplicitFailure ();
						this.timeLock.add (timeLock);
					}
				else
					timeLock.get (bufferPf).setImplicitFailure ();
			}
			else
			{
				reallyUsedLF = LocalFactorIndex.COMFORT_FACTOR;
				if (buffer >= timeLock.size ())
					for (int i = timeLock.size (); i <= buffer; i++)
					{
						PeigLocalFactorTimeLock timeLock = new PeigLocalFactorTimeLock ();
						if (i == buffer)
							timeLock.setImplicitFailure ();
						this.timeLock.add (timeLock);
					}
				else
					timeLock.get (buffer).setImplicitFailure ();
			}
		}

		return (result);
	}

	PeigLocalFactorExchange	getNewComfortFactor (List<LocalFactorTechnology> availableTech)
	{
		return (coreIO.getNewComfortFactor (availableTech, localSecurityProfile, index));
	}

	List<LocalFactorTechnology>		getAvailableComfortFactorTechnology ()
	{
		return (coreIO.getAvailableComfortFactorTechnology (index));
	}

	boolean 	isBtDeviceVisible ()
	{
		return (coreIO.isBtDeviceVisible (index));
	}
	
	boolean				isEmptyLf ()
	{
		// True only for exactly Integer.MIN_VALUE; a slot index of -1 is not treated as empty
		// here.
		return (index <= Integer.MIN_VALUE);
	}

	boolean				isUserLf ()
	{
		// True when at least one stored factor is not a replica factor.
		boolean isNoReplicaLf = false;
		for (PeigLocalFactorBaseRecord lfRecord: getCurrentLfRecord ())
			if (lfRecord.getLocalFactorTechnologyIndex () != LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA)
				isNoReplicaLf = true;

		return (isNoReplicaLf);
	}

	boolean 	displayLfMergeConfirmation (String lfId, String lfName)
	{
		return (coreIO.displayLfMergeConfirmation (lfId, lfName, index));
	}

	void		displayLfIsLocked (PeigLocalFactorTimeLock timeLock)
	{
		coreIO.displayLockedLF (timeLock);
	}

	void		displayLfMissingReplica (List<String> missingReplicaAimName)
	{
		coreIO.displayLfMissingReplica (missingReplicaAimName);
	}

	void		displayLfCommunicationProblem (List<String> missingAimName)
	{
		coreIO.displayLfCommunicationProblem (missingAimName);
	}

	PeigLocalFactorBackupData			getLocalFactorKeyboardData (String lfId)
	{
		return (coreIO.getLocalFactorBackupData (lfId));
	}

	boolean		setLocalFactorKeyBoardData (PeigLocalFactorBackupData data)
	{
		return (coreIO.setLocalFactorBackupData (data));
	}

	public PeigCoreIdRecord		findRecord (char [] spid)
	{
		return (memory.findRecord (spid, peigIndex));
	}

	public List<PeigCoreAimIdRecord>		findSpids ()
	{
		return (memory.findSpids (peigIndex));
	}

	int							revokeRecord (char [] spid)
	{
		return (memory.revokeRecord (spid, peigIndex));
	}

	/**
	 * The new core shares peigIndex, the environment and the R5 sender of the current core.
	 */
	public PeigCore				newPeigCore ()
	{
		PeigCore peig = new PeigCore (peigIndex, coreEnv, peigCore.getR5Sender ());
		return (peig);
	}

	public PeigCoreEngine getEngine ()
	{
		return (peigCore.getEngine ());
	}

	public PeigLocalFactorSynchronization	getSynchro ()
	{
		return (synchro);
	}

	public PeigLocalFactorUpdate	getUpdate ()
	{
		return (update);
	}

	public PeigLocalFactorControl	getControl ()
	{
		return (control);
	}

	public PeigLocalFactorUtils		getUtils ()
	{
		return (utils);
	}

	public PeigLocalFactorReplica	getReplica ()
	{
		return (replica);
	}

	public boolean			isLfRevocation ()
	{
		return (isLfRevocation);
	}

	public void 			setLfRevocation (boolean isLfRevocation)
	{
		this.isLfRevocation = isLfRevocation;
	}

	public long				getLfRevocationTimeStamp ()
	{
		return (lfRevocationTimeStamp);
	}

	/**
	 * Only the first call after a reset stamps the time; later calls keep the earlier value until
	 * the other setter stores a negative value.
	 */
	public void 			setLfRevocationTimeStamp ()
	{
		if (lfRevocationTimeStamp < 0)
			lfRevocationTimeStamp = PeigCoreSystemIO.getInstance ().getUtcCurrentTimeMillis ();
	}

	public void 			setLfRevocationTimeStamp (long lfRevocationTimeStamp)
	{
		this.lfRevocationTimeStamp = lfRevocationTimeStamp;
	}

	public boolean			isPrimaryLfRevocation ()
	{
		return (isPrimaryLfRevocation);
	}

	public void 			setPrimaryLfRevocation (boolean isPrimaryLfRevocation)
	{
		this.isPrimaryLfRevocation = isPrimaryLfRevocation;
	}

	public boolean			isReplicaSharedSecretSync ()
	{
		return (isReplicaSharedSecretSync);
	}

	public void 			setReplicaSharedSecretSync (boolean isReplicaSharedSecretSync)
	{
		this.isReplicaSharedSecretSync = isReplicaSharedSecretSync;
	}

	/**
	 * A home spid must be stored, because new String(char[]) throws on null.
	 */
	public void 			initHomeAimParams ()
	{
		this.homeAimSpid = new String (getMyHomeAimSpid ());
		this.homeAimR3Url = getMyHomeAimR3Url ();
		this.homeAimGuiUrl = getMyHomeAimGuiUrl ();
	}

	public void 			initHomeAimParams (PeigCoreIdRecord record)
	{
		this.homeAimSpid = record.getSecurityProfile ().getHomeAimSpid ();
		this.homeAimR3Url = record.getSecurityProfile ().getHomeAimR3Url ();
		this.homeAimGuiUrl = record.getSecurityProfile ().getHomeAimGuiUrl ();
	}

	public boolean 			isHomeAimReplica ()
	{
		return (isHomeAimReplica);
	}

	/**
	 * Merges another set of locks position by position. Each position keeps the earliest positive
	 * last attempt and the highest failure count. Example: ours last -1, count 1 and theirs last
	 * 500, count 3 give last 500, count 3; ours 400 and theirs 500 keep 400. Positions missing on
	 * either side are left unchanged.
	 */
	public void 			mergeTimeLock (List<PeigLocalFactorTimeLock> compareTimeLock, char [] spid, LocalFactorIndex type)
	{
		for (int i = 0; i < timeLock.size (); i++)
		{
			if (i < compareTimeLock.size ())
			{
				if (compareTimeLock.get (i).getLastAttempTime () > 0)
					if ((timeLock.get (i).getLastAttempTime () < 0) ||
						(compareTimeLock.get (i).getLastAttempTime () < timeLock.get (i).getLastAttempTime ()))
					{
						timeLock.get (i).setLastAttempTime (compareTimeLock.get (i).getLastAttempTime ());
					}

				if (compareTimeLock.get (i).getSpFailureCount () > 0)
				{
					if (compareTimeLock.get (i).getSpFailureCount () >
												timeLock.get (i).getSpFailureCount ())
						timeLock.get (i).setSpFailureCount (compareTimeLock.get (i).getSpFailureCount ());
				}
			}
		}

		if (spid != null)
			addSxSpid (spid);

		// UNKNOWN and REPLICA_FACTOR leave reallyUsedLF unchanged.
		if ((type == LocalFactorIndex.PERSONAL_FACTOR ) || (type == LocalFactorIndex.COMFORT_FACTOR))
			reallyUsedLF = type;
	}

	public List<PeigLocalFactorTimeLock>	getTimeLock ()
	{
		return (timeLock);
	}

	public LocalFactorIndex			getReallyUsedLF ()
	{
		return (reallyUsedLF);
	}

	/**
	 * Builds a lock from the service provider's PEIG management init profile. It then sets the
	 * other-SP failure count to the highest failure count among the record's providers, and the
	 * last attempt to their earliest positive attempt, or -1 when none. Example: counts 1 and 3
	 * with times 900 and 700 give 3 and 700.
	 */
	PeigLocalFactorTimeLock		getNewTimeLock (PeigLocalFactorBaseRecord recordNewPf, PeigCoreIdRecord spRecord)
	{
		int eoProfileIndex = PeigCoreMath.findExtObject (null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, spRecord);

		PeigLocalFactorTimeLock resultTimeLock = new PeigLocalFactorTimeLock ();
		resultTimeLock.createTimeLock (spRecord.getExtObjectProfile (eoProfileIndex));

		int spConflict = 0;
		long timeStamp = -1L;
		for (PeigLocalFactorProviderRecord itemRecord: recordNewPf.getSpRecordList ())
			{
				if (itemRecord.getTimeLock ().getSpFailureCount () > spConflict)
					spConflict = itemRecord.getTimeLock ().getSpFailureCount ();
				if (itemRecord.getTimeLock ().getLastAttempTime () > 0)
					if ((timeStamp < 0) ||
						(timeStamp > itemRecord.getTimeLock ().getLastAttempTime ()))
						timeStamp = itemRecord.getTimeLock ().getLastAttempTime ();
			}

		resultTimeLock.setOtherSpFailureCount (spConflict);
		resultTimeLock.setLastAttempTime (timeStamp);

		return (resultTimeLock);
	}

	boolean			isForcedReplicaLf ()
	{
		return (isForcedReplicaLf);
	}

	public void		setForcedReplicaLf (boolean isForcedReplicaLf)
	{
		this.isForcedReplicaLf = isForcedReplicaLf;
	}

	public int			getReplicaFactorIndex ()
	{
		List<PeigLocalFactorBaseRecord> recordLf = getCurrentLfRecord ();
		if (recordLf.isEmpty ())
			return (Integer.MIN_VALUE);

		for (int i = 0; i < recordLf.size (); i++)
			if (recordLf.get(i).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA )
				return (i);

		return (Integer.MIN_VALUE);
	}

	/**
	 * The personal factor is the first picture-keyboard record; Integer.MIN_VALUE means none.
	 */
	public int			getPersonalFactorIndex ()
	{
		List<PeigLocalFactorBaseRecord> recordLf = getCurrentLfRecord ();
		if (recordLf.isEmpty ())
			return (Integer.MIN_VALUE);

		for (int i = 0; i < recordLf.size (); i++)
			if (recordLf.get(i).getLocalFactorTechnologyIndex () != LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA )
				if (recordLf.get(i).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD)
					return (i);

		return (Integer.MIN_VALUE);
	}

	/**
	 * True for any non-replica record at i, comfort technologies included, so it differs from
	 * getPersonalFactorIndex. i must be non-negative.
	 */
	public boolean			isPersonalFactor (int i)
	{
		List<PeigLocalFactorBaseRecord> recordLf = getCurrentLfRecord ();
		if (recordLf.isEmpty ())
			return (false);

		if (recordLf.size () <= i)
			return (false);

		return (recordLf.get(i).getLocalFactorTechnologyIndex () != LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA);
	}

	/**
	 * Callers must first check that getPersonalFactorIndex is not Integer.MIN_VALUE, since that
	 * value is used directly as a list position.
	 */
	public PeigLocalFactorBaseRecord	getPersonalFactorRecord ()
	{
		return (store.getLf ().get (index).getLFRecord ().get (getPersonalFactorIndex ()));
	}

	/**
	 * The comfort factor is the first record using a Bluetooth, face, NFC or fingerprint
	 * technology.
	 */
	public int			getComfortFactorIndex ()
	{
		List<PeigLocalFactorBaseRecord> recordLf = getCurrentLfRecord ();
		if (recordLf.isEmpty ())
			return (Integer.MIN_VALUE);

		for (int i = 0; i < recordLf.size (); i++)
			if (recordLf.get(i).getLocalFactorTechnologyIndex () != LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA )
				if (recordLf.get(i).getLocalFactorTechnologyIndex () != LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD)
					if ((recordLf.get(i).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_BT_DEVICE) ||
						(recordLf.get(i).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID) ||
						(recordLf.get(i).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_NFC_TAG) ||
						(recordLf.get(i).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID))
						return (i);

		return (Integer.MIN_VALUE);
	}

	public PeigLocalFactorBaseRecord	getComfortFactorRecord ()
	{
		return (store.getLf ().get (index).getLFRecord ().get (getComfortFactorIndex ()));
	}

	/**
	 * On the temporary list, a record also counts as the personal factor when its type is marked
	 * PERSONAL_FACTOR, even without the picture-keyboard technology.
	 */
	public int			getTmpPersonalFactorIndex ()
	{
		List<PeigLocalFactorTemporaryBaseRecord> recordLf = getCurrentTmpLfRecord ();
		if (recordLf.isEmpty ())
			return (Integer.MIN_VALUE);

		for (int i = 0; i < recordLf.size (); i++)
			if (recordLf.get(i).getLocalFactorTechnologyIndex () != LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA )
				if ((recordLf.get(i).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD) ||
					(recordLf.get(i).getLfType () == LocalFactorIndex.PERSONAL_FACTOR))
						return (i);

		return (Integer.MIN_VALUE);
	}

	public PeigLocalFactorTemporaryBaseRecord	getTmpPersonalFactorRecord ()
	{
		return (store.getLf ().get (index).getTmpLfRecord ().get (getTmpPersonalFactorIndex ()));
	}

	/**
	 * A record typed COMFORT_FACTOR also matches, but never one with the picture-keyboard or
	 * replica technology.
	 */
	public int			getTmpComfortFactorIndex ()
	{
		List<PeigLocalFactorTemporaryBaseRecord> recordLf = getCurrentTmpLfRecord ();
		if (recordLf.isEmpty ())
			return (Integer.MIN_VALUE);

		for (int i = 0; i < recordLf.size (); i++)
			if (recordLf.get(i).getLocalFactorTechnologyIndex () != LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA )
				if (recordLf.get(i).getLocalFactorTechnologyIndex () != LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD)
					if ((recordLf.get(i).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_BT_DEVICE) ||
						(recordLf.get(i).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID) ||
						(recordLf.get(i).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID) ||
						(recordLf.get(i).getLocalFactorTechnologyIndex () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_NFC_TAG) ||
						(recordLf.get(i).getLfType () == LocalFactorIndex.COMFORT_FACTOR))
						return (i);

		return (Integer.MIN_VALUE);
	}

	public PeigLocalFactorTemporaryBaseRecord	getTmpComfortFactorRecord ()
	{
		return (store.getLf ().get (index).getTmpLfRecord ().get (getTmpComfortFactorIndex ()));
	}

	/**
	 * Promotes each replica provider's pending reference id and auth value to current and clears
	 * the pending pair. It throws when no replica factor exists.
	 */
	public void			confirmReplicaFactor ()
	{
		int i = getReplicaFactorIndex ();
		if (i == Integer.MIN_VALUE)
			throw new UnsupportedOperationException ("PEIG Core - unsupported feature ");

		for (PeigLocalFactorProviderRecord record: getCurrentLfRecord ().get(i).getSpRecordList ())
		{
			if (record.getNewReferenceId () != Integer.MIN_VALUE)
				if (record.getLocalFactorType () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA)
				{
					record.setReferenceId (record.getNewReferenceId ());
					record.setReferenceAuthValue (record.getNewReferenceAuthValue ());

					record.setNewReferenceId (Integer.MIN_VALUE);
					record.setNewReferenceAuthValue (null);
				}
		}
	}

	/**
	 * Drops pending replica references without promoting them. cleanTmpReplicaFactor and
	 * confirmReplicaFactor are the two ways to end a pending change.
	 */
	public void			cleanTmpReplicaFactor ()
	{
		int i = getReplicaFactorIndex ();
		if (i == Integer.MIN_VALUE)
			throw new UnsupportedOperationException ("PEIG Core - unsupported feature ");

		for (PeigLocalFactorProviderRecord record: getCurrentLfRecord ().get(i).getSpRecordList ())
		{
			if (record.getNewReferenceId () != Integer.MIN_VALUE)
				if (record.getLocalFactorType () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA)
				{
					record.setNewReferenceId (Integer.MIN_VALUE);
					record.setNewReferenceAuthValue (null);
				}
		}
	}

	/**
	 * Iterates backwards so that removing an entry does not shift providers still to be visited. A
	 * replica provider with only a pending reference is removed; one that also has a current
	 * reference just loses the pending pair. A replica factor must exist.
	 */
	public void			recallReplicaFactor ()
	{
		for (int j = getCurrentLfRecord ().get(getReplicaFactorIndex ()).getSpRecordList ().size () - 1; j >= 0 ; j--)
		{
			if ((getCurrentLfRecord ().get(getReplicaFactorIndex ()).getSpRecordList ().get (j).getNewReferenceId () != Integer.MIN_VALUE) &&
				(getCurrentLfRecord ().get(getReplicaFactorIndex ()).getSpRecordList ().get (j).getReferenceId () == Integer.MIN_VALUE) &&
			   (getCurrentLfRecord ().get(getReplicaFactorIndex ()).getSpRecordList ().get (j).getLocalFactorType () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA))
			{
				getCurrentLfRecord ().get(getReplicaFactorIndex ()).getSpRecordList ().remove (j);
				continue;
			}
	
			if (getCurrentLfRecord ().get(getReplicaFactorIndex ()).getSpRecordList ().get (j).getNewReferenceId () != Integer.MIN_VALUE)
				if ((getCurrentLfRecord ().get(getReplicaFactorIndex ()).getSpRecordList ().get (j).getReferenceId () != Integer.MIN_VALUE) &&
						(getCurrentLfRecord ().get(getReplicaFactorIndex ()).getSpRecordList ().get (j).getLocalFactorType () == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA))
				{
					getCurrentLfRecord ().get(getReplicaFactorIndex ()).getSpRecordList ().get (j).setNewReferenceId (Integer.MIN_VALUE);
					getCurrentLfRecord ().get(getReplicaFactorIndex ()).getSpRecordList ().get (j).setNewReferenceAuthValue (null);
				}
		}
	}

	boolean		isIdRecordTmpRemoved (char [] spid)
	{
		// Looks the record up through the core's memory rather than this object's memory. An
		// unknown spid gives false.
		PeigCoreIdRecord recordToVerify = peigCore.getMemory ().findRecord (spid, peigIndex);
		if (recordToVerify == null)
			return (false);
		else
			return (recordToVerify.getIdStatus () == IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED);
	}

	@Deprecated
	public void				debugLfId ()
	{
		// Logs every stored factor with its providers' reference ids, then repeats the personal
		// factor's providers.
		Log.i ("### PEIG -  debugLf index: " + peigCore.getIndex ());

		for (PeigLocalFactorBaseRecord lfItem: getCurrentLfRecord ())
		{
			Log.i ("+++ LF: " + lfItem.getLocalFactorTechnologyIndex ().toString ());

			for (PeigLocalFactorProviderRecord spItem: lfItem.getSpRecordList ())
			{
				if (spItem.getReferenceId () == Integer.MIN_VALUE)
				{
					if (spItem.getNewReferenceId () != Integer.MIN_VALUE)
						Log.i ("--- SPID: " + new String (spItem.getSpid ()) + " pfId: unknown newReferenceId: " + spItem.getNewReferenceId () + " revokedRfId: " + spItem.getRevokedRfId ());
					else
						Log.i ("--- SPID: " + new String (spItem.getSpid ()) + " pfId: unknown revokedRfId: " + spItem.getRevokedRfId ());
				}
				else Log.i ("--- SPID: " + new String (spItem.getSpid ()) + " pfId: " + spItem.getReferenceId ());

				if (spItem.getOldRevokedRfId () != Integer.MIN_VALUE)
					Log.i ("--- SPID: " + new String (spItem.getSpid ()) + " oldRevokedRfId: " + spItem.getOldRevokedRfId ());
			}
		}

		if (getPersonalFactorIndex () != Integer.MIN_VALUE)
		{
			Log.i ("***** LF index: " + getPersonalFactorIndex () + " : " + getCurrentLfRecord ().get(getPersonalFactorIndex ()).getLocalFactorTechnologyIndex ().toString ());
			for (PeigLocalFactorProviderRecord record: getCurrentLfRecord ().get (getPersonalFactorIndex ()).getSpRecordList ())
			{
				Log.i ("--- SPID: " + new String (record.getSpid ()) + " pfId: " + record.getReferenceId ());
			}
		}
	}

	/**
	 * Logs the identity record, the action and its LF sync parameters. Integer.valueOf throws if
	 * the reference parameter is not numeric.
	 */
	@Deprecated
	public void				debugSyncRecord (PeigCoreIdRecord idRecord, PeigCoreActionRecord action)
	{
		if (idRecord.getSpid () == null)
			Log.i (" ############# PEIG debugSyncRecord ############### Aim: null ### action " + action.getAction() + " ### object " + action.getObjectType() + " ### Peig uid " + StringUtils.bytesToHex(idRecord.getUid()));
		else
			Log.i (" ############# PEIG debugSyncRecord ############### Aim:" + new String(idRecord.getSpid()) + " ### action " + action.getAction() + " ### object " + action.getObjectType() + " ### Peig uid " + StringUtils.bytesToHex(idRecord.getUid()));

		if (action.isActionParameter(PeigObjectParameter.POMP_SYNC_LF_SPID))
		{
			Log.i (" SPID: " + action.getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_SPID));
		}
		else Log.i (" no SPID");

		if (action.isActionParameter(PeigObjectParameter.POMP_SYNC_LF_REFERENCE))
		{
			Log.i (" idReference: " + Integer.valueOf(action.getStringSecondaryActionParameter(PeigObjectParameter.POMP_SYNC_LF_REFERENCE)));
		}
		else Log.i (" no idReference");
	}

	public boolean			isNewRf ()
	{
		return (isNewRf);
	}
	
	public boolean		isLfSync ()
	{
	    return (isLfSync);
	}
}
