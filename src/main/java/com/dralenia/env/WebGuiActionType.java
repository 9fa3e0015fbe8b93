package com.dralenia.env;

public enum WebGuiActionType {
    PASS, NTD, OPEN, XOPEN, EMPTY, DRALENIA, RECOVER, REFRESH;
    
    /**
     * Case-insensitive name match; null or an unknown name returns null.
     */
    public static WebGuiActionType create( String val ) {
        if ( val != null ) {
            for ( WebGuiActionType f : WebGuiActionType.values() ) {
                if ( val.equalsIgnoreCase(f.name()) ) {
                    return f;
                }
            }
        }
        return null;
    }
}
