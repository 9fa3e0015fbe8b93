/*
 * Keeps identity records, local-factor records, events and browser-control entries in the
 * collections of a shared PeigCoreStoreEnv and answers lookups over them. Identity records are
 * keyed by spid plus a numeric index. Most lookups skip records whose status marks them empty,
 * revoked, removed or temporarily removed. findRecordIndex is the common search behind
 * changeRecord, reinitRecord, revokeRecord, incrementValidityCount and findRecord. Most methods
 * lock this instance, but initLFMemory, findLFUser and lfMemoryExists do not, so they run without
 * that lock.
 */
package com.dralenia.peig_core;

import com.dralenia.env.BrowserControlSet;
import com.dralenia.env.PeigCoreStoreEnv;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.local_factor.PeigLocalFactorBaseRecord;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMemRecord;
import com.dralenia.peig_core.local_factor.PeigLocalFactorProviderRecord;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

public final class PeigCoreMemory {
	/**
	 * The class holds no record state of its own; every method reads and writes the collections
	 * this store returns.
	 */
	private PeigCoreStoreEnv store;

	public PeigCoreMemory(PeigCoreStoreEnv store) {
		super();
		this.store = store;
	}

	/**
	 * Appends with no duplicate check, so two records with the same spid and index can coexist;
	 * findRecordIndex then picks the first live one.
	 */
	synchronized int addRecord(PeigCoreIdRecord idRecord) {
		this.store.getMemory().add(idRecord);
		return 1;
	}

	synchronized boolean isFreeSpace() {
		//memory is always free
		return true;
	}

	/**
	 * Returns -1 when no record matches the old spid and index, 0 when the new record carries a
	 * different spid (memory untouched), and 1 after the slot is replaced by the new record with
	 * the old record's extension objects, management, anticopy, hardware-check, offline and
	 * version data carried over.
	 */
	synchronized int changeRecord(PeigCoreIdRecord oldIdRecord, PeigCoreIdRecord newIdRecord) {
		int foundIndex = -1;
		PeigCoreIdRecord extIdRecord = new PeigCoreIdRecord();

		foundIndex = findRecordIndex(oldIdRecord.getSpid(), oldIdRecord.getIndex());
		if (foundIndex < 0)
			return -1;
		if (!PeigCoreMath.isSpidEqual(this.store.getMemory().get(foundIndex).getSpid(), newIdRecord.getSpid()))
			return 0;

		// The old record's extension-object records are saved into a scratch record before the
		// slot is overwritten; otherwise they would be lost.
		extIdRecord = oldIdRecord.copyExtObjectRecords(extIdRecord);

		this.store.getMemory().set(foundIndex, newIdRecord);

		// Applies the saved extension-object records to the record now in the slot and stores
		// whatever copyExtObjectRecords returns there.
		this.store.getMemory().set(foundIndex, extIdRecord.copyExtObjectRecords(this.store.getMemory().get(foundIndex)));

		//PEIG MANAGEMENT STAYS THE SAME
		this.store.getMemory().get(foundIndex).setPeigMgmt(oldIdRecord.getPeigMgmt());

		//ANTICOPY
		this.store.getMemory().get(foundIndex).setAnticopyBuffer(oldIdRecord.getAnticopyBuffer());

		//HARDWARE CHECK
		this.store.getMemory().get(foundIndex).setHwCheckBuffer(oldIdRecord.getHwCheckBuffer());

		//BROWSER CALLED IDENTITY
		this.store.getMemory().get(foundIndex).setOffLineBuffer(oldIdRecord.getOffLineBuffer());

		//OFFLINE LOGIN DATA
		this.store.getMemory().get(foundIndex).setOffLineLoginName(oldIdRecord.getOffLineLoginName());
		this.store.getMemory().get(foundIndex).setOffLineLoginNumber(oldIdRecord.getOffLineLoginNumber());

		//ID RECORD VERSION
		this.store.getMemory().get(foundIndex).setSwVersion(oldIdRecord.getSwVersion());

		//SET INITFLAG
		this.store.getMemory().get(foundIndex).setEnforcedHomeAimInitFlag(false);

		return 1;
	}

	/**
	 * Scans from the end, so the most recently added record matching spid, index and public key is
	 * replaced; status is not checked, so removed or revoked records can be refreshed too. Returns
	 * 1 on replacement, -1 otherwise.
	 */
	public synchronized int refreshIdRecord(PeigCoreIdRecord idRecord) throws Exception {
		if (this.store.getMemory().isEmpty())
			return -1;

		for (int i = this.store.getMemory().size() - 1; i >= 0; --i) {

			if (PeigCoreMath.isSpidEqual(idRecord.getSpid(), this.store.getMemory().get(i).getSpid()) && idRecord.getIndex() == this.store.getMemory().get(i).getIndex() && Arrays.areEqual(idRecord.getUidEnPublicKey(), this.store.getMemory().get(i).getUidEnPublicKey())) {
				this.store.getMemory().set(i, idRecord);
				return 1;
			}

		}
		return -1;
	}

	public synchronized int cleanPrivateKeyInIdRecord(PeigCoreIdRecord idRecord) throws Exception {
		return 1;
	}

	/**
	 * With no identity records left, local-factor memory is reset through initLFMemory. Otherwise
	 * it drops each local-factor base record whose alternativeLf is Integer.MIN_VALUE and none of
	 * whose providers' spids still appears on any identity record. Records with any other
	 * alternativeLf value are always kept.
	 */
	public synchronized void cleanupLfMemory() {
		if (this.store.getMemory().isEmpty()) {
			initLFMemory();
			return;
		}

		if (this.store.getLf().isEmpty())
			return;

		for (int i = 0; i < this.store.getLf().size(); ++i) {
			List<PeigLocalFactorBaseRecord> LFRecord = this.store.getLf().get(i).getLFRecord();
			for (int j = 0; j < LFRecord.size(); ++j) {
				PeigLocalFactorBaseRecord record = LFRecord.get(j);
				List<PeigLocalFactorProviderRecord> spRecordList = record.getSpRecordList();
				if (record.getAlternativeLf() == Integer.MIN_VALUE) {
					//lf is not used as cl
					//keep the record only if some of its providers is still present in memory
					boolean keepRecord = false;
					for (PeigLocalFactorProviderRecord spRecord : spRecordList) {
						// isSpidUniqueAllPeigs returning false means some identity record of any
						// index or status still carries this spid. An empty provider list leaves
						// keepRecord false, so that record is dropped.
						if (!isSpidUniqueAllPeigs(spRecord.getSpid())) {
							keepRecord = true;
							break;
						}
					}
					if (!keepRecord) {
						// Removing shifts later entries down, so the scan restarts from the top by
						// recursion instead of continuing with j; each call removes at most one
						// record.
						LFRecord.remove(j);
						//lf record removed from diary list, doing recursive cleanup
						cleanupLfMemory();
						return;
					}
				}
			}
		}
	}

	/**
	 * Only records whose identificator length halved equals uid.length are compared, byte by byte
	 * over that length; for example, an identificator length of 32 compares 16-byte uids. Records
	 * with a null uid never count as duplicates, and status is ignored.
	 */
	synchronized boolean isUidPeigUnique(byte[] uid) {
		boolean result = true;
		boolean duplicit;

		for (int i = 0; i < this.store.getMemory().size(); ++i) {
			if (uid.length == this.store.getMemory().get(i).getSecurityProfile().getIdentificatorLength() / 2) {
				duplicit = true;

				if (this.store.getMemory().get(i).getUid() == null)
					duplicit = false;
				else
					for (int j = 0; j < this.store.getMemory().get(i).getSecurityProfile().getIdentificatorLength() / 2; ++j)
						if (this.store.getMemory().get(i).getUid()[j] != uid[j])
							duplicit = false;

				if (duplicit)
					result = false;
			}
		}
		return result;
	}

	/**
	 * Records with status empty, removed or temporarily removed do not block uniqueness, but
	 * revoked records do, unlike in findRecordIndex.
	 */
	synchronized boolean isSpidUnique(char[] spid, int index) {
		boolean result = true;

		for (int i = 0; i < this.store.getMemory().size(); ++i) {
			if (PeigCoreMath.isSpidEqual(spid, this.store.getMemory().get(i).getSpid()) &&
				this.store.getMemory().get(i).getIndex() == index &&
				this.store.getMemory().get(i).getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID &&
				this.store.getMemory().get(i).getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_REMOVED &&
				this.store.getMemory().get(i).getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED)
					result = false;
		}
		return result;
	}

	/**
	 * False if any record has this spid, whatever its index or status.
	 */
	public synchronized boolean isSpidUniqueAllPeigs(char[] spid) {
		boolean result = true;

		for (int i = 0; i < this.store.getMemory().size(); ++i) {
			if (PeigCoreMath.isSpidEqual(spid, this.store.getMemory().get(i).getSpid()))
				result = false;
		}
		return result;
	}

	/**
	 * Unlike isSpidUnique, every status counts, so removed records still make the pair duplicit.
	 */
	synchronized boolean isSpidDuplicit(char[] spid, int index) {
		boolean result = false;

		for (int i = 0; i < this.store.getMemory().size(); ++i) {
			if (PeigCoreMath.isSpidEqual(spid, this.store.getMemory().get(i).getSpid()) &&
					this.store.getMemory().get(i).getIndex() == index)
				result = true;
		}
		return result;
	}

	/**
	 * Returns the stored object itself, so changes the caller makes to it change memory directly.
	 */
	public synchronized PeigCoreIdRecord findRecord(char[] spid, int index) {
		int foundIndex = -1;

		foundIndex = findRecordIndex(spid, index);

		if (foundIndex >= 0)
			return this.store.getMemory().get(foundIndex);
		return null;
	}

	/**
	 * Two passes: first, forward, returns the earliest live record (not empty, revoked, removed or
	 * temporarily removed). If none exists, a backward pass returns the latest record that is
	 * merely not removed, so empty or revoked records can still be found and recovered. Example:
	 * two revoked records for the pair at positions 0 and 1 yield 1.
	 */
	private synchronized int findRecordIndex(char[] spid, int index) {

		if (this.store.getMemory().isEmpty())
			return -1;

		//first search for existing record
		for (int i = 0; i < this.store.getMemory().size(); ++i)
			if (PeigCoreMath.isSpidEqual(spid, this.store.getMemory().get(i).getSpid()) &&
				index == this.store.getMemory().get(i).getIndex() &&
				this.store.getMemory().get(i).getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID &&
				this.store.getMemory().get(i).getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_REVOKED &&
				this.store.getMemory().get(i).getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_REMOVED &&
				this.store.getMemory().get(i).getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED)
					return i;

		//first search for existing record -- in case of ERROR
		//if already in ERROR, used REVOKED (to recover from error state)
		for (int i = this.store.getMemory().size() - 1; i >= 0; --i)
			if (PeigCoreMath.isSpidEqual(spid, this.store.getMemory().get(i).getSpid()) &&
				index == this.store.getMemory().get(i).getIndex() &&
				this.store.getMemory().get(i).getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_REMOVED &&
				this.store.getMemory().get(i).getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED)
					return i;

		return -1;
	}

	synchronized void incrementValidityCount(PeigCoreIdRecord idRecord) {
		int foundIndex = -1;

		foundIndex = findRecordIndex(idRecord.getSpid(), idRecord.getIndex());
		if (foundIndex == -1)
			return;
		// The cap keeps the count from wrapping to a negative value; the init flag below is
		// cleared even when the count is already at the cap.
		if (this.store.getMemory().get(foundIndex).getSecurityProfile().getValidityCount() < Integer.MAX_VALUE) {
			this.store.getMemory().get(foundIndex).getSecurityProfile().incrementValidityCount();
		}
		this.store.getMemory().get(foundIndex).setEnforcedHomeAimInitFlag(false);
	}

	/**
	 * Same return codes as changeRecord, but only peig management is taken from the old record;
	 * extension objects, offline login data and version are not carried over.
	 */
	synchronized int reinitRecord(PeigCoreIdRecord oldIdRecord, PeigCoreIdRecord newIdRecord) {
		int foundIndex = -1;

		foundIndex = findRecordIndex(oldIdRecord.getSpid(), oldIdRecord.getIndex());
		if (foundIndex < 0)
			return -1;
		if (!PeigCoreMath.isSpidEqual(this.store.getMemory().get(foundIndex).getSpid(), newIdRecord.getSpid()))
			return 0;
		this.store.getMemory().set(foundIndex, newIdRecord);
		this.store.getMemory().get(foundIndex).setPeigMgmt(oldIdRecord.getPeigMgmt());

		//ANTICOPY
		this.store.getMemory().get(foundIndex).setAnticopyBuffer(newIdRecord.getAnticopyBuffer());

		//HARDWARE CHECK
		this.store.getMemory().get(foundIndex).setHwCheckBuffer(newIdRecord.getHwCheckBuffer());

		//BROWSER CALLED IDENTITY
		this.store.getMemory().get(foundIndex).setOffLineBuffer(newIdRecord.getOffLineBuffer());

		//SET INITFLAG
		this.store.getMemory().get(foundIndex).setEnforcedHomeAimInitFlag(false);

		return 1;
	}

	/**
	 * Returns the smallest index not below the given one among records with this spid, any status,
	 * or -1. Example: records with indices 0, 2 and 5 and index 1 give 2.
	 */
	synchronized int getSystemIndex(char[] spid, int index) {
		int minIndex = Integer.MAX_VALUE;

		if (this.store.getMemory().isEmpty())
			return -1;

		for (int i = 0; i < this.store.getMemory().size(); ++i) {
			if (PeigCoreMath.isSpidEqual(spid, this.store.getMemory().get(i).getSpid()) && this.store.getMemory().get(i).getIndex() >= index && minIndex > this.store.getMemory().get(i).getIndex())
				minIndex = this.store.getMemory().get(i).getIndex();
		}
		if (minIndex == Integer.MAX_VALUE)
			return -1;
		else
			return minIndex;
	}

	/**
	 * Not synchronized. With more than three entries nothing changes; otherwise the whole list is
	 * replaced by a single fresh entry for user 0, so one to three existing entries are discarded.
	 * Example: size 2 becomes size 1, size 4 is left as is.
	 */
	public void initLFMemory() {
		PeigLocalFactorMemRecord lfRecord;

		if (this.store.getLf().size() > 3)
			return;

		this.store.setLf(new ArrayList<PeigLocalFactorMemRecord>());
		lfRecord = new PeigLocalFactorMemRecord();
		lfRecord.setUserId(0);
		this.store.getLf().add(lfRecord);
	}

	/**
	 * No check for an existing entry with the same user id; findLFUser returns the first.
	 */
	public synchronized int addLFRecord(PeigLocalFactorMemRecord lfRecord) {
		this.store.getLf().add(lfRecord);
		return 1;
	}

	/**
	 * Returns the position of the first entry with this user id, or -1.
	 */
	public int findLFUser(int userId) {
		if (!lfMemoryExists())
			return -1;

		for (int i = 0; i < this.store.getLf().size(); ++i) {
			if (this.store.getLf().get(i).getUserId() == userId)
				return i;
		}
		return -1;
	}

	public boolean lfMemoryExists() {
		if (this.store.getLf().isEmpty())
			return false;
		return true;
	}

	/**
	 * Looks for the one record whose extension object answers name, type and method for this spid.
	 * The caller's own live record is checked through PeigCoreMath.findExtObject. Other records
	 * with the same index are scanned profile by profile. A match in exactly one of the two places
	 * decides the result; matches in both or neither give null.
	 */
	synchronized PeigCoreIdRecord findExtObjectRecord(char[] name, EOPTypeName type, PeigObjectMethod method, char[] spid, int index) {
		int foundI = -1;
		int intIndex = -1;
		PeigCoreIdRecord idRecord;

		if (this.store.getMemory().isEmpty())
			return null;

		//find idRecord with spid and index
		idRecord = findRecord(spid, index);
		intIndex = findRecordIndex(spid, index);
		//need to search for other record with the same index and xobject method
		for (int i = 0; i < this.store.getMemory().size(); ++i) {
			// When no live record exists intIndex is -1, so no record is skipped.
			if (i == intIndex)
				continue;
			if (index == this.store.getMemory().get(i).getIndex()) {
				//need to compare name with number format
				//need to compare method
				if (this.store.getMemory().get(i).getLastExtObjectIndex() >= 0) {
					for (int j = 0; j <= this.store.getMemory().get(i).getLastExtObjectIndex(); ++j) {
						// Only profiles granting execute right to this spid and method are
						// considered. With a name and unknown type, name and method support
						// decide; with a name and known type, the type must also equal; with no
						// name, type and method alone decide.
						if (this.store.getMemory().get(i).getExtObjectProfile(j).isObjectExecuteRight(spid, method)) {
							//compare name
							if (name != null) {
								//compare having equal method and type
								if (type == EOPTypeName.EOP_TYPE_UNKNOWN) {
									if (PeigCoreMath.isSpidEqual(name, this.store.getMemory().get(i).getExtObjectRecord(j).getObjectName()) && PeigCoreMath.isXObjectMethodSupported(this.store.getMemory().get(i).getExtObjectProfile(j).getExtObjectType(), method)) {
										// A second hit anywhere, even another profile of the same
										// record, makes the result ambiguous and ends the search
										// with null.
										if (foundI !=-1)
											return null;
										else
											foundI = i;
									}
								} else {
									if (this.store.getMemory().get(i).getExtObjectProfile(j).getExtObjectType() == type && PeigCoreMath.isSpidEqual(name, this.store.getMemory().get(i).getExtObjectRecord(j).getObjectName()) && PeigCoreMath.isXObjectMethodSupported(type, method)) {
										if (foundI !=-1)
											return null;
										else
											foundI = i;
									}
								}
							} else {
								if (this.store.getMemory().get(i).getExtObjectProfile(j).getExtObjectType() == type && PeigCoreMath.isXObjectMethodSupported(type, method)) {
									if (foundI !=-1)
										return null;
									else
										foundI = i;
								}
							}
						}
					}
				}
			}
		}
		int extObjectIndex = PeigCoreMath.findExtObject(name, type, method, idRecord);

		// idRecord can be null when no live record exists.
		if (foundI == -1 && extObjectIndex != -1)
			return idRecord;
		else if (foundI != -1 && extObjectIndex == -1)
			return this.store.getMemory().get(foundI);
		else
			return null;
	}

	/**
	 * Returns null when memory is empty but an empty list when no record of the index is ON, so
	 * callers must handle both.
	 */
	public synchronized List<PeigCoreAimIdRecord> findSpids(int index) {
		PeigCoreAimIdRecord aimIdRecord;

		if (this.store.getMemory().isEmpty())
			return null;

		List<PeigCoreAimIdRecord> list = new ArrayList<PeigCoreAimIdRecord>();

		for (int i = 0; i < this.store.getMemory().size(); ++i)
			if (index == this.store.getMemory().get(i).getIndex() && this.store.getMemory().get(i).getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_ON) {
				aimIdRecord = new PeigCoreAimIdRecord();
				aimIdRecord.setSpid(this.store.getMemory().get(i).getSpid());
				aimIdRecord.setAimUrl(this.store.getMemory().get(i).getAimUrl());
				aimIdRecord.setEnforcedHomeAimInitFlag(this.store.getMemory().get(i).isEnforcedHomeAimInitFlag());
				list.add(aimIdRecord);
			}
		return list;
	}

	/**
	 * Unlike findSpids, every status is included, and the copies carry only spid, aim URL and
	 * status.
	 */
	public synchronized List<PeigCoreIdRecord> findAllSpids(int index) {
		PeigCoreIdRecord aimIdRecord;

		if (this.store.getMemory().isEmpty())
			return null;

		List<PeigCoreIdRecord> list = new ArrayList<PeigCoreIdRecord>();

		for (int i = 0; i < this.store.getMemory().size(); ++i)
			if (index == this.store.getMemory().get(i).getIndex()) {
				aimIdRecord = new PeigCoreIdRecord();
				aimIdRecord.setSpid(this.store.getMemory().get(i).getSpid());
				aimIdRecord.setAimUrl(this.store.getMemory().get(i).getAimUrl());
				aimIdRecord.setIdStatus(this.store.getMemory().get(i).getIdStatus());
				list.add(aimIdRecord);
			}
		return list;
	}

	/**
	 * Through findRecordIndex's fallback, a record already revoked or empty may be marked revoked
	 * again. Returns 1 on success, -1 when nothing matches.
	 */
	public synchronized int revokeRecord(char[] spid, int index) {
		int foundIndex = -1;

		if (this.store.getMemory().isEmpty())
			return -1;

		//first search for existing record
		foundIndex = findRecordIndex(spid, index);
		if (foundIndex < 0)
			return -1;
		this.store.getMemory().get(foundIndex).setIdStatus(IdRecordStatusType.ID_RECORD_STATUS_REVOKED);
		return 1;
	}

	public synchronized PeigCoreIdRecord findRecordByUrl(String url, int index) {
		int foundIndex = -1;

		foundIndex = findRecordIndexByUrl(url, index);
		if (foundIndex >= 0)
			return this.store.getMemory().get(foundIndex);
		return null;
	}

	private synchronized int findRecordIndexByUrl(String url, int index) {
		if (this.store.getMemory().isEmpty())
			return -1;

		//first search for existing record
		for (int i = 0; i < this.store.getMemory().size(); ++i)
			if (new String(url).equalsIgnoreCase(new String(this.store.getMemory().get(i).getAimUrl())) &&
				index == this.store.getMemory().get(i).getIndex() &&
				this.store.getMemory().get(i).getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID &&
				this.store.getMemory().get(i).getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_REVOKED &&
				this.store.getMemory().get(i).getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_REMOVED &&
				this.store.getMemory().get(i).getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED)
					return i;

		return -1;
	}

	/**
	 * Returns the first event matching id, index and type, or null.
	 */
	public synchronized PeigCoreEventRecord findEvent(char[] name, int index, PeigCoreEventRecord.PeigCoreEventType type) {
		if (this.store.getEvent().isEmpty())
			return null;

		//first search for existing record
		for (PeigCoreEventRecord eventRecord : this.store.getEvent())
			if (Arrays.areEqual(name, eventRecord.getId()) && index == eventRecord.getIndex() && type == eventRecord.getType())
				return eventRecord;

		return null;
	}

	public synchronized void clearEvents(int index) {
		if (this.store.getEvent().isEmpty())
			return;

		// Walking backward lets removals shift only entries that were already visited.
		for (int i = this.store.getEvent().size() - 1; i >= 0; --i) {
			if (index == this.store.getEvent().get(i).getIndex()) {
				//remove this Id
				this.store.getEvent().remove(i);
			}
		}
	}

	public synchronized int addEvent(PeigCoreEventRecord eventRecord) {
		this.store.getEvent().add(eventRecord);
		return 1;
	}

	/**
	 * Updates value and URL of the first entry matching spid, bcId and index, otherwise appends a
	 * new entry. bcId is dereferenced, so it must be non-null whenever any entry exists.
	 */
	public synchronized void updateBrowserControl(char[] spid, String bcValue, String bcId, String bcUrl, int index) {
		for (int i = 0; i < this.store.getBrowserControl().size(); ++i) {
			if (PeigCoreMath.isSpidEqual(spid, this.store.getBrowserControl().get(i).getBcSpid()) && bcId.equals(this.store.getBrowserControl().get(i).getBcId()) && index == this.store.getBrowserControl().get(i).getIndex()) {
				this.store.getBrowserControl().get(i).setBcValue(bcValue);
				this.store.getBrowserControl().get(i).setBcUrl(bcUrl);
				return;
			}
		}

		BrowserControlSet bcs = new BrowserControlSet();
		bcs.setBcValue(bcValue);
		bcs.setBcId(bcId);
		bcs.setBcUrl(bcUrl);
		bcs.setBcSpid(spid);
		bcs.setIndex(index);
		this.store.getBrowserControl().add(bcs);
	}

	/**
	 * The returned list is new but holds the stored entries, so changing an entry changes the
	 * store.
	 */
	public synchronized ArrayList<BrowserControlSet> getBrowserControls(char[] spid, int index) {
		ArrayList<BrowserControlSet> resultSets = new ArrayList<BrowserControlSet>();

		for (BrowserControlSet browserControlSet : this.store.getBrowserControl()) {
			if (Arrays.areEqual(spid, browserControlSet.getBcSpid()) && index == browserControlSet.getIndex())
				resultSets.add(browserControlSet);
		}
		return resultSets;
	}

	/**
	 * True when no record of any status has this index.
	 */
	public synchronized boolean isEmpty(int index) {
		if (this.store.getMemory().isEmpty())
			return true;

		//first search for existing record
		for (int i = 0; i < this.store.getMemory().size(); ++i)
			if (index == this.store.getMemory().get(i).getIndex())
				return false;

		return true;
	}
}
