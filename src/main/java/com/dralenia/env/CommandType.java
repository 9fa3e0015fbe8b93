package com.dralenia.env;

public enum CommandType {
	NONE, 
	/** do phaze1 authentication */
	LOGIN, 
	/** execute some script */
	SCRIPT, 
	/** do phaze2 authentication */
	SERVER_LOGIN, 
	/** do preauthentication */
	PREAUTH, 
	/** upload data */
	UPLOAD, 
	/** download data */
	DOWNLOAD, 
	/** validate data */
	VALIDATE, 
	/** enorce of signing */
	ENFORCE,
	/** browser form extraction */
	BROWSER_EXT;
	
    /**
     * Case-insensitive; never returns null. A null or unmatched name gives NONE.
     */
    public static CommandType create(String name) {
    	CommandType ret = null;
    	if(name != null) {
			for (CommandType item : CommandType.values()) {
				if (name.equalsIgnoreCase(item.name())) {
					ret = item;
					break;
				}
			}
		}
		return ret == null ? NONE : ret;
    }
}
