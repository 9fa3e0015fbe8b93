/*
 * Fills the table list with resource-backed LangTableImpl entries. The context-only constructor
 * adds three in the order en, cs, sk, matching the INDEX constants, while the counted one leaves
 * each table's lang unset.
 */
package com.dralenia.util.res;

import android.content.Context;

public class LangTablesImpl extends LangTables {

	public LangTablesImpl(Context context) {
		super();
		langs = 3;
		LangTableImpl tableEn = new LangTableImpl(context);
		tableEn.lang = LANG_EN;
		tables.add(tableEn);
		LangTableImpl tableCs = new LangTableImpl(context);
		tableCs.lang = LANG_CS;
		tables.add(tableCs);
		LangTableImpl tableSk = new LangTableImpl(context);
		tableSk.lang = LANG_SK;
		tables.add(tableSk);
	}

	public LangTablesImpl(int langs, Context context) {
		super();
		this.langs = langs;
		// These tables have no lang, which their get needs before it can be used.
		for (int i = 0; i < langs; i++) {
			LangTableImpl lt = new LangTableImpl(context);
			tables.add(lt);			
		}
	}
}
