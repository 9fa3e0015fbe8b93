package com.dralenia.contansts;

/**
 * AUTH_CLEANUP_TIME is 10*60*1000 = 600000, which is ten minutes when read as milliseconds. The
 * 'l' suffix makes the last multiply long.
 */
public class CoreConstants {
    /** delimiter to separate auth vector with authId */
    public static final String AUTH_VECTOR_SUBINDEX_DELIMITER = "##";
    /** which auth vector is old */
    public static final int AUTH_VECTOR_UNUSED_INDEX = Integer.MIN_VALUE;
    /**
     * Kept apart from Integer.MIN_VALUE, which marks an unused vector.
     */
    public static final int AUTH_VECTOR_SECONDARY_INDEX_UNKNOWN = -1;   
    
    /** on how long record which contains auth commands should store */
    public static final Long AUTH_CLEANUP_TIME = 10*60*1000l;
    
    /** unknown background/path index */
    public static final int INDEX_ITEM_UNKNOWN = -1;
    
    public static final int COMMUNICATION_WAIT_DELAY = 200;
    
    /** for split string */
    public static final String PO_PAR_SUBINDEX_DELIMITER = "@@@";

}
