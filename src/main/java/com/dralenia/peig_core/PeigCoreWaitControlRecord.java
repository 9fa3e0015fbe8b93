package com.dralenia.peig_core;

import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.WaitMessage;

/**
 * Drives the engine's waiting loop: whether to wait and to show the wait, the waiting command and
 * the delay between the calls, and the object method that finishes once the waiting ends.
 */
public class PeigCoreWaitControlRecord {

    private boolean waitingRequest = false;
    private boolean displayRequest = false;
    private WaitMessage command = WaitMessage.WAIT_MESSAGE_UNKNOWN;
    private int delay = 0;
    private EOPTypeName personalObjectType = EOPTypeName.EOP_TYPE_UNKNOWN;
    private PeigObjectMethod personalObjectMethod = PeigObjectMethod.POM_UNKNOWN;

    public boolean isWaitingRequest() {
        return waitingRequest;
    }

    public void setWaitingRequest(boolean waitingRequest) {
        this.waitingRequest = waitingRequest;
    }

    public boolean isDisplayRequest() {
        return displayRequest;
    }

    public void setDisplayRequest(boolean displayRequest) {
        this.displayRequest = displayRequest;
    }

    public WaitMessage getCommand() {
        return command;
    }

    public void setCommand(WaitMessage command) {
        this.command = command;
    }

    /**
     * Milliseconds from output version 7 on, seconds before it.
     */
    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public EOPTypeName getPersonalObjectType() {
        return personalObjectType;
    }

    public void setPersonalObjectType(EOPTypeName personalObjectType) {
        this.personalObjectType = personalObjectType;
    }

    public PeigObjectMethod getPersonalObjectMethod() {
        return personalObjectMethod;
    }

    public void setPersonalObjectMethod(PeigObjectMethod personalObjectMethod) {
        this.personalObjectMethod = personalObjectMethod;
    }
}
