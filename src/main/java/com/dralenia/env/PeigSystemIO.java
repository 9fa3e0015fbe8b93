package com.dralenia.env;

/**
 * The platform's system services for the core. PeigApplication installs it with
 * PeigCoreSystemIO.setInstance.
 */
public class PeigSystemIO extends PeigCoreSystemIO {

    /**
     * Milliseconds since the epoch, which is UTC whatever the device's time zone.
     */
    @Override
    public long getUtcCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
