/*
 * Wraps one identity record so that each entry of the Items list maps under the single key
 * "memRecord".
 */
package com.dralenia.env;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;
import com.dralenia.peig_core.PeigCoreIdRecord;

public class PeigSaveLoadItem implements Mapable {

	public PeigCoreIdRecord memRecord;

    @Override
    public void map(MappedObject mappedObject) {
        mappedObject.add("memRecord", memRecord);        
    }

	@Override
	public void unmap(MappedObject mappedObject) {
		memRecord = mappedObject.getObject("memRecord", PeigCoreIdRecord.class, memRecord);		
	}	
    
}
