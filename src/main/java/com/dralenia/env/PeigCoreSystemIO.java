/*
 * Holds one global, platform-specific source of system information, currently UTC time in
 * milliseconds. getInstance returns null until setInstance is called.
 */
package com.dralenia.env;

public abstract class PeigCoreSystemIO {
    
    private static PeigCoreSystemIO peigCoreSystemIO = null;
    
    public static PeigCoreSystemIO getInstance() {
        return peigCoreSystemIO;
    }
    
    /**
     * Replaces the global instance for all later callers of getInstance.
     */
    public static void setInstance(PeigCoreSystemIO peigCoreSystemIO) {
        PeigCoreSystemIO.peigCoreSystemIO = peigCoreSystemIO;
    }

    //    Platform independence functionalities to get system based info 
    public abstract long getUtcCurrentTimeMillis();
    
}
