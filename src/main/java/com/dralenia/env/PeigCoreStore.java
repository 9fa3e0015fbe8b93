/*
 * Keeps identity records, local factor records and browser control sets in memory and moves them
 * between memory and a primary and a secondary store file through a PeigStoreDisc. switchOn loads
 * the primary file, clears memory and tries the secondary file if that fails, and enters isolated
 * mode when neither loads. switchOff and syncStore build a PeigSaveLoad snapshot from memory and
 * pass it to the disc layer, which writes the primary file first. Isolated mode is set when a load
 * finds an incompatible version, a hash mismatch or an error, and it makes every save fail, so
 * memory that was not loaded from a store is not written over it. The load, save and delete
 * methods are synchronized on the store instance.
 */
package com.dralenia.env;

import com.dralenia.common.log.ExceptionListener;
import com.dralenia.peig.pictureBoard.PictureBoardModel;
import com.dralenia.peig_core.PeigCoreIdRecord;
import com.dralenia.peig_core.PeigCoreMath;
import com.dralenia.peig_core.PeigCoreMemory;
import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorBaseRecord;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMemRecord;
import com.dralenia.peig_core.local_factor.PeigLocalFactorProviderRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PeigCoreStore extends PeigCoreStoreEnv {
		
	/**
	 * True only after switchOn has found neither store file; switchOn resets it to false on each
	 * call.
	 */
	protected boolean firstStart;
	/**
	 * While true, preparePeigSave throws and syncStore returns -1; isStandbyMode reports this same
	 * flag.
	 */
	private boolean isolatedMode;
	
	protected PeigStoreDisc peigStoreDisc;
	
	protected PeigCoreIOEnv coreIO;
	
	private PEIG_buildParams peigBuildParams;
	protected String fileName;
	protected String fileName2;
	/**
	 * Passed to PeigStoreDisc.savePeig as its interval argument.
	 */
	protected int peigSecondaryFileDelay;
	
	/**
	 * File names and delay are read from the build params once, here, and reused by every later
	 * load, save and delete.
	 */
	public PeigCoreStore(PeigStoreDisc peigStoreDisc,PeigCoreIOEnv coreIO,PEIG_buildParams peigBuildParams){
		this.peigStoreDisc = peigStoreDisc;
		this.coreIO = coreIO;
		this.peigBuildParams = peigBuildParams;
		this.fileName = this.peigBuildParams.getPeigFileFullName();
		this.fileName2 = this.peigBuildParams.getPeigSecondaryFileFullName();
		this.peigSecondaryFileDelay = this.peigBuildParams.getPeigSecondaryFileDelay();
	}
	
	public PeigStoreDisc getPeigStoreDisc(){
		return peigStoreDisc;
	}
	
	private synchronized boolean ExistsAnyFile(String fileName,String fileName2) {
		return peigStoreDisc.ExistsAnyFile(fileName,fileName2);
	}
		
	/**
	 * Returns 0 on a first start with no file, 1 when the primary or secondary file loads, and -1
	 * when both fail. For example, the primary fails its hash check (-1), memory is erased, the
	 * secondary loads (1), so the result is 1 and isolated mode is off.
	 */
	public synchronized int switchOn() throws Exception {
		int result = -1;
		setIsolatedMode(false);
		setFirstStart(false);
		if (!ExistsAnyFile(fileName,fileName2)) {
			setFirstStart(true);
            result = 0;
		} else {
			try {
				result = loadPeigToMemory(fileName);
				if (result < 1) {
					// A primary file that passed the version check but failed the hash check has
					// already filled memory, so memory is reset before the secondary file is read.
					erasePeigMemory();
					result = loadPeigToMemory(fileName2);
					if (result < 1) {
						setIsolatedMode(true);
						coreIO.displayEmergencyWarning(PeigCoreMessageCode.PEIG_STORE_READ_ERROR);
					}
				}
				// Runs after either load path, whatever its result.
				PictureBoardModel<?> pbModel = new PictureBoardModel<>(null,0,peigStoreDisc);
				pbModel.checkUnused(this,coreIO);
			} catch (Exception e) {
				throw e;
			}
		}
		return result;
	}
	
	public synchronized int switchOff() throws Exception {
		return syncStore();
	}
	
	/**
	 * Builds the snapshot that syncStore writes. The local factor and browser control lists are
	 * put into it as the same list objects memory holds, and each identity record is wrapped as it
	 * is. With empty memory, Items keeps the empty list PeigSaveLoad starts with.
	 */
	private synchronized PeigSaveLoad preparePeigSave() throws StoreException {
		List<PeigSaveLoadItem> saveItems = null;
		
		if (isIsolatedMode()) { /* pristup do pameti je zakazan? */
			throw new StoreException(-1);/* need error check point */
		}
		/*
		 * Create actual Store version marker during PEIG Store Save
		 */
		String actualStoreVersion = peigStoreDisc.getActualStoreVersion();
		PeigSaveLoad peig_j = new PeigSaveLoad();
		
		/* LF Modul */
		peig_j.lfMemRecord = getLf();
		
		/* BrowserControl Modul */
		peig_j.browserControl = getBrowserControl(); 
		
		/* Hash modul */
		peig_j.hashMethod = peigBuildParams.getPeigFileDigestMethod();
		
		try{		
			// The snapshot is stamped with the disc layer's current version, not with the version
			// that was loaded.
			peig_j.memVersion = actualStoreVersion;
			if (getMemory() != null) {
				if (getMemory().size() > 0) {
					saveItems = new ArrayList<PeigSaveLoadItem>();
					for (PeigCoreIdRecord peigCoreIdRecord : getMemory()) {
						PeigSaveLoadItem peigSaveLoadItem = new PeigSaveLoadItem();
						peigSaveLoadItem.memRecord = peigCoreIdRecord;
						saveItems.add(peigSaveLoadItem);
					}					
				}
				if (saveItems != null) {
					peig_j.Items = saveItems;
				}
			}
			return peig_j;
		}catch(Exception e){
			coreIO.displayEmergencyWarning(PeigCoreMessageCode.PEIG_STORE_WRITE_ERROR);
			ExceptionListener.catchGeneralException(
					new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature "));
			throw new StoreException(-1);
		}
		
		
		
	}	
	
	/**
	 * Carries a negative result code: -1 when the save is blocked or the snapshot fails, -9 when
	 * the disc write returns a negative value. syncStore returns this code instead of throwing.
	 */
	public class StoreException extends Exception {
		private int code;
		public StoreException(int i) {
			code=i;
		}
		public int getCode() {
			return code;
		}
	}
	
	/**
	 * Returns 1 only when the version is valid, not foreign, and the hash matches. A missing file
	 * or missing version returns -1 before memory is touched.
	 */
	protected synchronized int loadPeigToMemory(String fileName) {
		setIsolatedMode(false);		
		try {
			PeigSaveLoad peig_B = peigStoreDisc.loadPeig(fileName);

			if ((peig_B ==  null) || ((peig_B.memVersion == null))) {
				return -1;
			}
			
			String actualStoreVersion = peig_B.memVersion;
			if (PeigCoreMath.isPeigStoreVersionValid(actualStoreVersion)) {
				// A valid but foreign version isolates the store so that a later save cannot
				// overwrite it.
				if (PeigCoreMath.isPeigStoreOther(actualStoreVersion)) {
					coreIO.displayEmergencyWarning(PeigCoreMessageCode.UCOMPATIBLE_PEIG_STORE_VERSION);
					setIsolatedMode(true);					
					return -1;
				}
				
				// Memory gets a new list, so a reference to the old list held elsewhere no longer
				// reflects the store.
				setMemory(new ArrayList<PeigCoreIdRecord>());
				if(peig_B.Items != null){
					for (PeigSaveLoadItem item : peig_B.Items) {
						// Records from a file carrying the version returned by get31StoreVersion
						// are switched on, given the current time as birth time stamp, and given
						// the aim URL of every provider record whose spid bytes equal theirs; when
						// several match, the last one wins. PeigCoreSystemIO must have an instance
						// set before this path runs.
						if(peig_B.memVersion.equals(peigStoreDisc.get31StoreVersion())){
							//is deIdentificated	
							//WRN - For v3.1 compatible => need to switch status to On state
							item.memRecord.setIdStatus(IdRecordStatusType.ID_RECORD_STATUS_ON);
							item.memRecord.setBirthTimeStamp(PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis());
							//PeigSaveLoadItem item from v3.1 file: take the AIM URL from the matching local factor provider record.
							if(peig_B.lfMemRecord != null){
								if(peig_B.lfMemRecord.size()>0){
									//Only the first Local Factor record is used.						
									for (PeigLocalFactorBaseRecord baseRecord : peig_B.lfMemRecord.get(0).getLFRecord()) {
										if(baseRecord.getSpRecordList() != null){
											for (PeigLocalFactorProviderRecord providerRecord : baseRecord.getSpRecordList()) {
												if(Arrays.equals(providerRecord.getSpid(), item.memRecord.getSpid())){
													item.memRecord.setAimUrl(providerRecord.getAimUrl());
												}
											}	
										}
									}
								}
							}
						}
						getMemory().add(item.memRecord);						
					}	
				}					

				// The lists read from the file become the memory lists directly.
				setLf(peig_B.lfMemRecord);				
				setBrowserControl(peig_B.browserControl);			
				
				// After a successful version check the local factor memory is never left empty: a
				// single record with user id 0 is added.
				if((getLf() == null)||(getLf().size() <= 0)){
					setLf(new ArrayList<PeigLocalFactorMemRecord>());
					/* load of Store      LF Modul */
					PeigLocalFactorMemRecord peigLFRec = new PeigLocalFactorMemRecord();
					peigLFRec.setUserId(0);
					getLf().add(peigLFRec);
				}		
				
				/* Hash verification is done in PeigStoreDisc.loadPeig */
				if(!peig_B.hashOK){
					/* To mark data as invalid for runtime use */
					setIsolatedMode(true);
					// Memory already holds the file's records at this point, which is why switchOn
					// erases memory before trying the other file.
					return -1;
				}
				return 1;
			}else{
				coreIO.displayEmergencyWarning(PeigCoreMessageCode.UCOMPATIBLE_PEIG_STORE_VERSION);
			}
		} catch (Exception e) {
			coreIO.displayEmergencyWarning(PeigCoreMessageCode.PEIG_STORE_READ_ERROR);
			ExceptionListener.catchGeneralException(
					new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature "));
		}
		// Reached on an unsupported version or on any exception while loading.
		setIsolatedMode(true);
		return -1;
	}	
	
	@Override
	public synchronized int syncMemory(){
		// Only checks that the primary file exists (1) or not (0); memory is not reloaded.
		if(!peigStoreDisc.ExistsFile(fileName)){
			return 0;
		}
		return 1;
	}
	
	@Override
	public synchronized int syncStore() {
		int result = -1;	
		try {
			PeigSaveLoad peig_j = preparePeigSave();
			int r = peigStoreDisc.savePeig(peig_j, fileName, fileName2, peigSecondaryFileDelay);
			if(r<0){
				throw new StoreException(-9);/* need error check point */
			}
			return r;/* OK */
		} catch (StoreException e) {
			result = e.getCode();
		}catch (Exception e) {
			result = -1;	
		}
		return result;
	}
		
	 
	/**
	 * Removes both files; memory and the isolated flag are left as they are.
	 */
	public synchronized void deleteStore() {
		peigStoreDisc.deleteFile(fileName);
		peigStoreDisc.deleteFile(fileName2);
	}

		/*
		 * Clears all records held in memory and initializes
		 * the Local Factor memory again. The empty memory may be stored.
		 */

	
	public void erasePeigMemory() {
		// Clearing isolated mode here allows the erased memory to be saved by a later syncStore.
		setIsolatedMode(false);
		getMemory().clear();
		getLf().clear();
		getBrowserControl().clear();
		// Rebuilds the local factor memory through a PeigCoreMemory bound to this store, after the
		// list was cleared above.
		PeigCoreMemory peigCoreMemory = new PeigCoreMemory(this);
		peigCoreMemory.initLFMemory();		
	}


	public void setFirstStart(boolean firstStart) {
		this.firstStart = firstStart;
	}


	public boolean isFirstStart() {
		return firstStart;
	}
	
	private void setIsolatedMode(boolean isolatedMode) {
		this.isolatedMode = isolatedMode;
	}

	public boolean isIsolatedMode() {
		return isolatedMode;
	}

	@Override
	public boolean isStandbyMode() {
		return isIsolatedMode();
	}
	
	
		
	
	

}
