/*
 * Snapshot of the whole store that forms the body of a store file: hash method, version, identity
 * items, local factor records and browser control sets. map writes the five fields under fixed
 * keys and unmap reads them back under the same keys, passing the current values as the fallback
 * argument.
 */
package com.dralenia.env;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMemRecord;

import java.util.ArrayList;
import java.util.List;

public class PeigSaveLoad implements Mapable {
  	
	/**
	 * Names the digest used for the file hash; loadPeig reads it from the body to recompute the
	 * hash.
	 */
	public String hashMethod = "";
	public String memVersion="";
	public List<PeigSaveLoadItem> Items = new ArrayList<PeigSaveLoadItem>();

	public List<PeigLocalFactorMemRecord> lfMemRecord = new ArrayList<PeigLocalFactorMemRecord>();
	public List<BrowserControlSet> browserControl = new ArrayList<BrowserControlSet>();
	
    /**
     * Not mapped, so it never reaches the file; loadPeig sets it from the hash comparison and
     * loadPeigToMemory isolates the store when it is false.
     */
    public Boolean hashOK = true; //is NO Map
    
    @Override
	public void map(MappedObject mappedObject) {
		mappedObject.add("hashMethod", hashMethod);
		mappedObject.add("memVersion", memVersion);
		mappedObject.add("Items", Items);
		mappedObject.add("lfMemRecord", lfMemRecord);
		mappedObject.add("browserControl", browserControl);
		
		
    }

	@Override
	public void unmap(MappedObject mappedObject) {
		hashMethod = mappedObject.getString("hashMethod", hashMethod);
		memVersion = mappedObject.getString("memVersion", memVersion);
		Items = mappedObject.getList("Items", PeigSaveLoadItem.class, Items);
		lfMemRecord = mappedObject.getList("lfMemRecord", PeigLocalFactorMemRecord.class, lfMemRecord);
		browserControl = mappedObject.getList("browserControl", BrowserControlSet.class, browserControl);
		
		
	}		
    
}
