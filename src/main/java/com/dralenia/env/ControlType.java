/*
 * Kinds of control section, with a case-insensitive lookup by name.
 */
package com.dralenia.env;

/**
 * Possible values of control section.
 *
 * 
 */
public enum ControlType {
	DEFAULT, 
	BROWSER, 
	REFRESH, 
	BROWSER_TITLE,
	COMMAND,
	TEMPLATE,
	PROOFING,
	WORKSPACE,
	INDIVIDUAL,
	USER,
	USER_TEST,
	@Deprecated AUTHENTICATION;
        
    /**
     * A null or unmatched name yields DEFAULT rather than null; for example "browser" gives
     * BROWSER and "xyz" gives DEFAULT.
     */
    public static ControlType create(String name) {
    	ControlType ret = null;
    	if(name != null) {
			for (ControlType item : ControlType.values()) {
				if (name.equalsIgnoreCase(item.name())) {
					ret = item;
					break;
				}
			}
		}
		return ret == null ? DEFAULT : ret;
    }
}
