/*
 * Holds one LangTable per language by index and maps language codes to indices. It serializes as a
 * "langs" count and a "tables" list, and load reads it from a path through Serializer. The codes
 * cs and cz share index 1.
 */
package com.dralenia.util.res;

import com.dralenia.common.log.Log;
import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;
import com.dralenia.util.serial.Serializer;

import java.util.ArrayList;

public class LangTables implements Mapable {
    private static final String TAG = "LangTables";

	public static final String LANG_EN = "en";
	public static final String LANG_CS = "cs";
	public static final String LANG_CZ = "cz";
	public static final String LANG_SK = "sk";

	public static final int INDEX_EN = 0;
	public static final int INDEX_CZ_CS = 1;
	public static final int INDEX_SK = 2;
	
	protected ArrayList<LangTable> tables;	
	protected int langs;

	public LangTables() {
		tables = new ArrayList<LangTable>();
	}

	/**
	 * Pre-creates langs empty tables so each index up to langs-1 is valid.
	 */
	public LangTables(int langs) {
		this.langs = langs;
		tables = new ArrayList<LangTable>();
		for (int i = 0; i < langs; i++) {
			tables.add(new LangTable());
		}
	}
	
    public static LangTables load(String path) {
		return Serializer.deserialize(path, LangTables.class);
	}

	public LangTable getLangTable(int index) {
		return tables.get(index);
	}
	
	public LangTable getLangTable(String lang) {
		return tables.get(getLangIndex(lang));
	}	
		
	public void map(MappedObject objectToMap) {
		objectToMap.add("langs", langs);
		objectToMap.add("tables", tables);
	}
	
	public void unmap(MappedObject objectToUnMap) {
		langs = objectToUnMap.getInt("langs");
		try {
			tables = new ArrayList<LangTable>(objectToUnMap.getList("tables", LangTable.class));
		} catch (Exception e) {
			Log.d(TAG, e);
		}	
	}
	
	/**
	 * Unknown codes fall back to index 0, so "DE" becomes "de" and gives 0; a null code throws. An
	 * index past the list, such as "sk" with one table, makes getLangTable throw
	 * IndexOutOfBoundsException.
	 */
	public int getLangIndex(String lang) {
		int index = 0;
		lang = lang.toLowerCase();
		if (LANG_EN.equals(lang)) {
			index = INDEX_EN;
		} else if (LANG_CZ.equals(lang)) {
			index = INDEX_CZ_CS;
		} else if (LANG_CS.equals(lang)) {
			index = INDEX_CZ_CS;
		} else if (LANG_SK.equals(lang)) {
			index = INDEX_SK;
		}
		return index;
	}
}
