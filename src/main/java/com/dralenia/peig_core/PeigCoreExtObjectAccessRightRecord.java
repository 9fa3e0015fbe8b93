/*
 * Holds one access-right record, made of an enabled method with a char-array id and a local input
 * method with a char-array index, and moves it to and from a MappedObject. map writes each method
 * under its string key. unmap reads the arrays first, then each method from its string key,
 * falling back to an older integer key.
 */
package com.dralenia.peig_core;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MapingUtils;
import com.dralenia.mapping.MappedObject;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.tools.Arrays;

import java.io.Serializable;

public class PeigCoreExtObjectAccessRightRecord implements Serializable, Mapable {

	public static final long serialVersionUID = 4603384152749567643L;
	
	/**
	 * A default of POM_UNKNOWN lets map call getValue on a record whose methods were never set.
	 */
	private PeigObjectMethod enabledMethod = PeigObjectMethod.POM_UNKNOWN;
	private char[] enabledSpid = null;
	private PeigObjectMethod localInputObjectMethod = PeigObjectMethod.POM_UNKNOWN;
	private char[] localIndex = null;
	
	public void map(MappedObject map)
	{
		map.add("enabledMethodString", enabledMethod.getValue());
		map.add("enabledSpid",MapingUtils.asString(enabledSpid));
		map.add("localInputObjectMethodString", localInputObjectMethod.getValue());
		map.add("localIndex", MapingUtils.asString(localIndex));
	}
	public void unmap(MappedObject map)
	{
		// The current value is passed as the default for a missing key.
		enabledSpid = MapingUtils.asCharArray(map.getString("enabledSpid", MapingUtils.asString(enabledSpid)));
		localIndex = MapingUtils.asCharArray(map.getString("localIndex", MapingUtils.asString(localIndex)));
		
		//to be backward compatible - the same structure
		String tempString = null;
		// If this lookup throws a RuntimeException, it is ignored and tempString stays null, so
		// the integer key is tried next.
		try
		{
			tempString = map.getString("enabledMethodString");
		}catch(RuntimeException e){};
		if(tempString!=null)
			enabledMethod = PeigObjectMethod.create(tempString);
		else
		{
			try
			{
				enabledMethod = PeigObjectMethod.create(map.getInt("enabledMethod")); 
			}
			catch(Exception e)
			{
				// By this point the char arrays have already been overwritten, so a failed unmap
				// leaves the record partly updated.
				throw new UnsupportedOperationException("PEIG Core - unsupported feature "); 
			}
		}
		
		// The reset stops the first lookup's string from being reused if this lookup throws.
		tempString = null;
		try
		{
			tempString = map.getString("localInputObjectMethodString");
		}catch(RuntimeException e){};
		if(tempString!=null)
			localInputObjectMethod = PeigObjectMethod.create(tempString); 
		else
		{
			try
			{
				localInputObjectMethod = PeigObjectMethod.create(map.getInt("localInputObjectMethod")); 
			}
			catch(Exception e)
			{
				throw new UnsupportedOperationException("PEIG Core - unsupported feature "); 
			}
		}
	}

	public void setEnabledMethod(PeigObjectMethod enabledMethodLocal) {
		this.enabledMethod = enabledMethodLocal;
	}

	public PeigObjectMethod getEnabledMethod() {
		return enabledMethod;
	}

	public void setEnabledSpid(char[] enabledSpidLocal) {
		enabledSpid = Arrays.clone(enabledSpidLocal);
	}

	/**
	 * This returns the stored array itself, so a caller's edits change the record.
	 */
	public char[] getEnabledSpid() {
		return enabledSpid;
	}

	public void setLocalInputObjectMethod(PeigObjectMethod eventMetodLocal) {
		this.localInputObjectMethod = eventMetodLocal;
	}

	public PeigObjectMethod getLocalInputObjectMethod() {
		return localInputObjectMethod;
	}

	public void setLocalIndex(char[] localIndexLocal) {
		localIndex = Arrays.clone(localIndexLocal);
	}

	public char[] getLocalIndex() {
		return localIndex;
	}
}
