/*
 * Language table that looks texts up in Android string resources by key name instead of its own
 * entries. Each get compares the configuration's current language with lang and calls
 * ActivityHelper.switchLanguage when they differ, so lang must be set before get. A key with no
 * resource comes back as itself.
 */
package com.dralenia.util.res;

import android.content.Context;

import com.dralenia.peig.ui.common.ActivityHelper;

public class LangTableImpl extends LangTable {

	String lang;
	Context context;

	public LangTableImpl(Context context) {
		super();
		this.context = context;
	}

	@Override
	public String get(String key) {
		String langCode = context.getResources().getConfiguration().locale.getLanguage();
		if (!lang.equals(langCode)) {
			ActivityHelper.switchLanguage(context, lang);
		}
		return getStringResourceByName(key);
	}
	
	private String getStringResourceByName(String aString) {
	  String packageName = context.getPackageName();
	  // getIdentifier returns 0 when no string resource has that name.
	  int resId = context.getResources().getIdentifier(aString, "string", packageName);
	  if (resId == 0) {
		  // At least return the key to see what's missing
		  return aString;
	  } else {
		  return context.getResources().getString(resId);  
	  }
	}	
}
