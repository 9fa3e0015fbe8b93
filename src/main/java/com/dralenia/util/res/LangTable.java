/*
 * Key-to-text table for one language, backed by a Hashtable and serialized through the mapping
 * interface. map writes the entries under "langTableExport" as a list of key/value records sorted
 * by key, and unmap rebuilds the table from that list. The nested LangTableExport class is the
 * record type.
 */
package com.dralenia.util.res;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

public class LangTable implements Mapable {

	protected Hashtable<String, String> langTable;

	public LangTable() {
		langTable = new Hashtable<String, String>();
	}

	public void put(String key, String value) {
		langTable.put(key, value);
	}

	public String get(String key) {
		return langTable.get(key);
	}

	/**
	 * Returns the live table, so changes made through it affect this object.
	 */
	public Hashtable<String, String> getHashTable() {
		return langTable;
	}
	
	public void map(MappedObject objectToMap) {
		ArrayList<LangTableExport> export = new ArrayList<LangTableExport>();
		Vector<String> v = new Vector<String>(langTable.keySet());
		// Sorting keys makes the output order fixed, independent of hash order.
		Collections.sort(v);
		for (int i = 0; i < v.size(); i++) {
			String key = v.get(i);
			export.add(new LangTableExport(key, langTable.get(key)));
		}
		objectToMap.add("langTableExport", export);
	}
	
	public void unmap(MappedObject objectToUnMap) {
		ArrayList<LangTableExport> modules = new ArrayList<LangTableExport>(objectToUnMap.getList("langTableExport", LangTableExport.class));
		// A fresh table drops old entries; for duplicate keys the later record wins, and a null
		// key or value makes Hashtable.put throw NullPointerException.
		langTable = new Hashtable<String, String>();
		for (LangTableExport langTableExport : modules) {
			langTable.put(langTableExport.key, langTableExport.value);
		}
	}
	
	public static class LangTableExport implements Mapable {
		
		String key;
		String value;
		
		public LangTableExport() {
		}
		
		LangTableExport(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		public void map(MappedObject objectToMap) {
			objectToMap.add("key", key);
			objectToMap.add("value", value);			
		}
		public void unmap(MappedObject objectToUnMap) {
			key = objectToUnMap.getString("key");
			value = objectToUnMap.getString("value");
		}		
	}
}
