/*
 * Converts replica modes between text labels and legacy integer codes 1 to 4, in both directions.
 * Unmatched input in either form resolves to REPLICA_TYPE_UNKNOWN, whose label is null and whose
 * code is -1.
 */
package com.dralenia.peig_core.enums;

public enum ReplicaType {

    REPLICA_TYPE_UNKNOWN(null, -1),
    REPLICA_TYPE_NONE("NoReplica", 1),
    REPLICA_TYPE_GLOBAL("GlobalReplica", 2),
    REPLICA_TYPE_LOCAL_PRIMARY_PEIG("LocalReplicaPrimaryPeig", 3),
    REPLICA_TYPE_LOCAL_SECONDARY_PEIG("LocalReplicaSecondarPeig", 4);

    private String value;
    private int oldValue;

    private ReplicaType(String value, int oldValue) {
        this.value = value;
        this.oldValue = oldValue;
    }

    public String getStringValue() {
        return this.value;
    }
    public int getIntValue() { return this.oldValue; }

    /**
     * Matching ignores case, so "globalreplica" yields REPLICA_TYPE_GLOBAL. Null input skips the
     * scan and returns REPLICA_TYPE_UNKNOWN.
     */
    public static ReplicaType create(String val) {
        if (val != null) {
            for (ReplicaType b : ReplicaType.values()) {
                if (val.equalsIgnoreCase(b.getStringValue())) {
                    return b;
                }
            }
        }
        return ReplicaType.REPLICA_TYPE_UNKNOWN;
    }

    /**
     * For example, 3 yields REPLICA_TYPE_LOCAL_PRIMARY_PEIG, while 0 or 5 yield
     * REPLICA_TYPE_UNKNOWN.
     */
    public static ReplicaType create(int val) {
        for (ReplicaType b : ReplicaType.values()) {
            if (val  == b.getIntValue()) {
                return b;
            }
        }
        return ReplicaType.REPLICA_TYPE_UNKNOWN;
    }
}
