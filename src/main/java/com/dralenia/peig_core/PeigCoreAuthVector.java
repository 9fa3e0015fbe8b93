/*
 * Serializable, mappable authentication vector: a byte-array value tagged with an AuthVectorType
 * and a secondary index. map writes the type as its string value under "indexString". unmap reads
 * that back and turns to an integer "index" key only when no string comes back.
 */
package com.dralenia.peig_core;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.tools.Arrays;

import java.io.Serializable;

public class PeigCoreAuthVector implements Serializable, Mapable {
	
	private static final long serialVersionUID = 1779878592757536426L;

	private byte[] authValue;
	
	private AuthVectorType type = AuthVectorType.AUTH_VECTOR_ITEM_UNKNOWN;
	
	/**
	 * Stays -1 until set, and unmap passes the current value as the fallback when it reads
	 * "secondaryIndex".
	 */
	private int secondaryIndex = -1;

	@Override
	public void map(MappedObject map) {
		map.add("authValue", authValue);
		map.add("indexString", type.getValue());
		map.add("secondaryIndex", secondaryIndex);
	}
	
	@Override
	public void unmap(MappedObject map) {
		authValue = map.getByteArray("authValue", authValue);
		String indexString = null;
		// A failure while reading the string key is swallowed, so the numeric fallback still runs.
		try {
			indexString = map.getString("indexString"); 
		} catch (RuntimeException e) {
			// no string index stored; fall back to the numeric index below
		}
		if(indexString != null) {
			type = AuthVectorType.create(indexString);
		} else {
			// Any failure here, such as no usable "index" key, ends unmapping with
			// UnsupportedOperationException, after authValue has already been replaced.
			try {
				type = AuthVectorType.create(map.getInt("index"));
			} catch (Exception e) {
				throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
			}
		}
		
		this.secondaryIndex = map.getInt("secondaryIndex", secondaryIndex);
	}

	public void setAuthValue(byte[] authValue) {
		this.authValue = Arrays.clone(authValue);
	}

	public byte[] getAuthValue() {
		return authValue;
	}

	public void setType(AuthVectorType type) {
		this.type = type;
	}

	public AuthVectorType getType() {
		return type;
	}

	public void setSecondaryIndex(int secondaryIndex) {
		this.secondaryIndex = secondaryIndex;
	}

	public int getSecondaryIndex() {
		return secondaryIndex;
	}
	
}
