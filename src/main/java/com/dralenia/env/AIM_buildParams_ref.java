/*
 * Keeps one process-wide AIM_buildParams and notifies observers each time a new one is registered.
 */
package com.dralenia.env;

import com.dralenia.tools.Observable;

public class AIM_buildParams_ref extends Observable {
    
    public static AIM_buildParams instance = null;
    
    /**
     * Calls setChanged before notifyObservers and passes the new instance as the notification
     * argument.
     */
    public static void setImpl(AIM_buildParams _impl) {
        instance = _impl;
        EventSource.setChanged();
        EventSource.notifyObservers((Object)instance);
    }
    public static AIM_buildParams_ref EventSource = new AIM_buildParams_ref();    
}
