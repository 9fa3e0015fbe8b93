/*
 * Header written before the '#' separator in a store file, holding the store version, the hash of
 * the body and a byte array from shared preferences. map reads that byte array from shared
 * preferences at write time; unmap writes it back when the header contains it, so loading a store
 * file also updates shared preferences.
 */
package com.dralenia.env;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;
import com.dralenia.security.provider.crypto.EntropySeed;

public class PeigSaveLoadInfo implements Mapable{
	
	private String version;
	private byte[] hash;	
	private byte[] global_acu;
	
	public PeigSaveLoadInfo() {
	}

	public PeigSaveLoadInfo(String version, byte[] hash) {
		this.version = version;
		this.hash = hash;
	}	

	@Override
	public void map(MappedObject mappedObject) {
		// Read fresh on every map, so the header carries the value current at save time.
		global_acu = EntropySeed.getInstance().getSharedPreferences().getBytes("GLOBAL_ACU", null);
		mappedObject.add("version", version);
		mappedObject.add("hash", hash);
		mappedObject.add("globalacu", global_acu);
	}

	@Override
	public void unmap(MappedObject mappedObject) {
		version = mappedObject.getString("version", version);
		hash = mappedObject.getByteArray("hash", hash);
		global_acu = mappedObject.getByteArray("globalacu", global_acu);
		// A header without this entry leaves shared preferences unchanged.
		if(global_acu !=null) {
			EntropySeed.getInstance().getSharedPreferences().putBytes("GLOBAL_ACU", global_acu);
		}
	}
	
	public String getVersion() {
		return version;
	}

	public byte[] getHash() {
		return hash;
	}
}
