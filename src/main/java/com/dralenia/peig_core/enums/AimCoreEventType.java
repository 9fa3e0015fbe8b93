/*
 * Lists core event kinds as start/end/exception triples for six operations, plus anti-copy and
 * synchronization failures. Each constant has a string code and a sequential integer code from 0
 * to 22. Two create methods turn either code back into a constant and default to UNKNOWN.
 */
package com.dralenia.peig_core.enums;

public enum AimCoreEventType {
    /**
     * UNKNOWN carries -1, so create(-1) and any unlisted integer both resolve to it; its null
     * string can never be matched by create(String).
     */
    UNKNOWN(null, -1),
    AIM_R4_REQUEST_OPERATION_START("R4_Request_Operation_Start", 0),
    AIM_R4_REQUEST_OPERATION_END("R4_Request_Operation_End", 1),
    AIM_R4_REQUEST_OPERATION_EXCEPTION("R4_Request_Operation_Exception", 2),
    AIM_R4_GET_PSL_ATTRIBUTES_START("R4_Get_PSL_Attributes_Start", 3),
    AIM_R4_GET_PSL_ATTRIBUTES_END("R4_Get_PSL_Attributes_End", 4),
    AIM_R4_GET_PSL_ATTRIBUTES_EXCEPTION("R4_Get_PSL_Attributes_Exception", 5),
    AIM_R4_EXECUTE_PERSONAL_OBJECT_START("R4_Execute_Personal_Object_Start", 6),
    AIM_R4_EXECUTE_PERSONAL_OBJECT_END("R4_Execute_Personal_Object_End", 7),
    AIM_R4_EXECUTE_PERSONAL_OBJECT_EXCEPTION("R4_Execute_Personal_Object_Exception", 8),
    AIM_R3_PEIG_COMMUNICATION_START("R3_PEIG_Communication_Start", 9),
    AIM_R3_PEIG_COMMUNICATION_END("R3_PEIG_Communication_End", 10),
    AIM_R3_PEIG_COMMUNICATION_EXCEPTION("R3_PEIG_Communication_Exception", 11),
    AIM_R4_CLOSE_SESSION_START("R4_Close_Session_Start", 12),
    AIM_R4_CLOSE_SESSION_END("R4_Close_Session_End", 13),
    AIM_R4_CLOSE_SESSION_EXCEPTION("R4_Close_Session_Exception", 14),
    AIM_R3_CLIENT_BINDING_START("R3_Client_Binding_Start", 15),
    AIM_R3_CLIENT_BINDING_END("R3_Client_Binding_End", 16),
    AIM_R3_CLIENT_BINDING_EXCEPTION("R3_Client_Binding_Exception", 17),
    AIM_R3_ANTICOPY_AIM_FAILURE("R3_Anticopy_AIM_Failure", 18),
    AIM_R3_ANTICOPY_PEIG_FAILURE("R3_Anticopy_PEIG_Failure", 19),
    AIM_R3_PEIG_COPY_DETECTED("R3_PEIG_Copy_Detected", 20),
    AIM_R3_ANTICOPY_MISSING_DATA_FAILURE("R3_Anticopy_Missing_Data_Failure", 21),
    AIM_AIM_SYNCHRONIZATION_EXCEPTION("AIM_AIM_Synchronization_Exception", 22);

    private String value;
    /**
     * The codes are unique, so create(int) is a one-to-one reverse lookup; a new constant reusing
     * a code would lose to whichever constant is declared first.
     */
    private int oldValue;

    private AimCoreEventType(String value, int oldValue) {
        this.value = value;
        this.oldValue = oldValue;
    }

    public String getValue() {
        return value;
    }

    public int getOldValue() {
        return oldValue;
    }

    /**
     * Matching ignores case, so "r4_close_session_end" yields AIM_R4_CLOSE_SESSION_END; the scan
     * is linear over all 24 constants.
     */
    public static AimCoreEventType create(final String value) {
        if (value != null) {
            for (AimCoreEventType t : AimCoreEventType.values()) {
                if (value.equalsIgnoreCase(t.getValue())) {
                    return t;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * For example, 11 returns AIM_R3_PEIG_COMMUNICATION_EXCEPTION, while 23 or any negative value
     * other than -1 returns UNKNOWN.
     */
    public static AimCoreEventType create(final int oldValue) {
        for (AimCoreEventType t : AimCoreEventType.values()) {
            if (oldValue == t.getOldValue()) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
