package com.dralenia.env;

/**
 * Button types.
 *
 * <p>Button types define if the button has corresponding keyboard to make the action. If no keyboard is present, then the action is made in background.</p>
 * 
 */
public enum ButtonType {
    NUMBER, TEXT, WORKSPACE, KEYBOARD, REPLICA , COMMAND, SELECTION, NAVIGATION;
    
    /**
     * Case-insensitive. Unlike CommandType and ControlType, returns null for a null or unmatched
     * name.
     */
    public static ButtonType create(String name) {
    	ButtonType ret = null;
    	if(name != null) {
			for (ButtonType item : ButtonType.values()) {
				if (name.equalsIgnoreCase(item.name())) {
					ret = item;
					break;
				}
			}
		}
		return ret;
    }
}
