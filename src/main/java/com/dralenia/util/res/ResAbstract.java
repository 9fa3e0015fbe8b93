/*
 * Base for text resources that keeps a set of language tables and one current table chosen by
 * setLang. get looks a key up in the current table, which is an empty LangTable until setLang
 * runs, and getKey searches it in reverse.
 */
package com.dralenia.util.res;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public abstract class ResAbstract {
	// language texts
	protected LangTable langTable = new LangTable();
	private LangTables langTables = new LangTables(1);

	public ResAbstract(LangTables langTables) {
		this.langTables = langTables;
	}

	public LangTables getLangTables() {
		return this.langTables;
	}
	
	public void setLangTables(LangTables langTables) {
		this.langTables = langTables;
	}
	
	public void setLang(String langName) {
		// A null language defaults to English.
		if (null == langName) {
			langName = "en";
		}
		langTable = langTables.getLangTable(langName);
	}

	public String get(String key) {
		return langTable.get(key);
	}

	public LangTable getLangTable() {
		return langTable;
	}

	/**
	 * Scans entries one by one and compares values ignoring case; the first match in the
	 * Hashtable's undefined order wins, and null means no match.
	 */
	public String getKey(String s) {
		Hashtable<String, String> hash= langTable.getHashTable();
		Iterator<Map.Entry<String, String>> it = hash.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String value = entry.getValue();
			if (value.equalsIgnoreCase(s)) {
				return entry.getKey();
			}
		}
		return null;
	}
}
