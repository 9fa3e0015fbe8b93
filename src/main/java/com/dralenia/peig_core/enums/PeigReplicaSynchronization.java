package com.dralenia.peig_core.enums;

/**
 * How a synchronization reaches the replicas of a PEIG.
 */
public enum PeigReplicaSynchronization {
    REPLICA_INTERNAL("REPLICA_INTERNAL"),
    REDUNDANT_BASIC("REDUNDANT_BASIC"),
    REDUNDANT_EXTENDED("REDUNDANT_EXTENDED"),
    HOME_PEIG_MAP("HOME_PEIG_MAP");

    private String value;

    PeigReplicaSynchronization(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null, not a constant, for null or unmatched input. Matching ignores case.
     */
    public static PeigReplicaSynchronization create(String value) {
        if (value != null) {
            for (PeigReplicaSynchronization v : PeigReplicaSynchronization.values()) {
                if (value.equalsIgnoreCase(v.getValue())) {
                    return v;
                }
            }
        }
        return null;
    }
}
