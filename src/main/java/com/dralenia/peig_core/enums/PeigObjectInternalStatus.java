package com.dralenia.peig_core.enums;

/**
 * Steps of the local link between two PEIGs.
 */
public enum PeigObjectInternalStatus {
    OIS_UNKNOWN("OIS_UNKNOWN"),
    OIS_INIT("OIS_INIT"),
    OIS_CONFIRM_MEETING_ROOM("OIS_CONFIRM_MEETING_ROOM"),
    OIS_DO_MEETING_ROOM_COMFIRMATION("OIS_DO_MEETING_ROOM_COMFIRMATION"),
    OIS_MEETING_ROOM_COMFIRMED("OIS_MEETING_ROOM_COMFIRMED"),
    OIS_WAIT_FOR_SECONDARY_PEIG_START("OIS_WAIT_FOR_SECONDARY_PEIG_START"),
    OIS_DO_SHARED_SECRET_SYNC("OIS_DO_SHARED_SECRET_SYNC"),
    OIS_VERIFY_LOCAL_FACTOR("OIS_VERIFY_LOCAL_FACTOR"),
    OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION("OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION"),
    OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT("OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT"),
    OIS_WAIT_FOR_REPLICA_FACTOR_ACK("OIS_WAIT_FOR_REPLICA_FACTOR_ACK"),
    OIS_DO_FINISH("OIS_DO_FINISH"),
    OIS_FINISHED("OIS_FINISHED");

    private String value;

    PeigObjectInternalStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null or unmatched input yields OIS_UNKNOWN. Matching ignores case.
     */
    public static PeigObjectInternalStatus create(String value) {
        if (value != null) {
            for (PeigObjectInternalStatus v : PeigObjectInternalStatus.values()) {
                if (value.equalsIgnoreCase(v.getValue())) {
                    return v;
                }
            }
        }
        return OIS_UNKNOWN;
    }
}
