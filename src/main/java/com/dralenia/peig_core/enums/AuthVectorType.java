/*
 * Maps authorization vector items to path-like string codes such as "CORE/Binding" or
 * "PPO/LocalFactor" and to integer codes. The string lookup is exact apart from case. The integer
 * lookup returns the first constant, in declaration order, whose code matches, which matters
 * because several constants share a code. Unmatched input yields AUTH_VECTOR_ITEM_UNKNOWN.
 */
package com.dralenia.peig_core.enums;

/**
 * Authorization Vector Item Type
 * Unused item - only Integer.MIN_VALUE (!)
 */
public enum AuthVectorType {
    AUTH_VECTOR_ITEM_UNKNOWN(null, -1),
    AUTH_VECTOR_ITEM_CORE_BINDING("CORE/Binding", 0),
    AUTH_VECTOR_ITEM_PERSONAL_FACTOR("PPO/LocalFactor", 1),
    AUTH_VECTOR_ITEM_COMFORT_FACTOR("PPO/ComfortFactor", 2),
    AUTH_VECTOR_ITEM_CORE_ATTACK_CHECK("CORE/AttackCheck", 3),
    AUTH_VECTOR_ITEM_CORE_ANTICOPY("CORE/Anticopy", 4),
    AUTH_VECTOR_ITEM_LOCAL_LINK_K("PPO/LocalLinkK", 5),
    AUTH_VECTOR_ITEM_LOCAL_LINK_PK("PPO/LocalLinkPK", 6),
    AUTH_VECTOR_ITEM_CORE_HW_CHECK("CORE/HwCheck", 7),
    AUTH_VECTOR_ITEM_NEW_PERSONAL_FACTOR("PPO/NewPersonalFactor", 8),
    AUTH_VECTOR_ITEM_NEW_COMFORT_FACTOR("PPO/NewComfortFactor", 9),
    // the same values:
    AUTH_VECTOR_ITEM_OLD_PERSONAL_FACTOR("PPO/OldPersonalFactor", 8),
    /**
     * create(int) returns the first match, so codes 8 and 9 always resolve to the NEW constants
     * declared above and never to the OLD ones; an OLD constant round-tripped through its integer
     * code comes back as a different constant.
     */
    AUTH_VECTOR_ITEM_OLD_COMFORT_FACTOR("PPO/OldComfortFactor", 9),
    AUTH_VECTOR_ITEM_REPLICA_PERSONAL_FACTOR("PPO/ReplicaPersonalFactor", 10),
    AUTH_VECTOR_ITEM_REPLICA_COMFORT_FACTOR("PPO/ReplicaComfortFactor", 11),
    AUTH_VECTOR_ITEM_CORE_OFF_LINE_AUTH("CORE/OffLineAuth", 12),
    AUTH_VECTOR_ITEM_CORE_NEW_OFF_LINE_AUTH("CORE/NewOffLineAuth", 13),
    AUTH_VECTOR_ITEM_CORE_HW_CHECK_UPGRADE("CORE/HwCheckUpgrade", 14),
    AUTH_VECTOR_ITEM_REPLICA_SOCKET_PERSONAL_FACTOR("PPO/ReplicaSocketPersonalFactor", 15),
    AUTH_VECTOR_ITEM_REPLICA_SOCKET_COMFORT_FACTOR("PPO/ReplicaSocketComfortFactor", 16),
    /**
     * All seven constants coded -100 share that code, so create(-100) returns
     * AUTH_VECTOR_ITEM_CORE_TLS_CERTIFICATE_BINDING, the first of them; the other six can only be
     * reached by string.
     */
    AUTH_VECTOR_ITEM_CORE_TLS_CERTIFICATE_BINDING("CORE/TlsCertBinding", -100),
    AUTH_VECTOR_ITEM_CORE_R3_TLS_CERTIFICATE("CORE/R3TlsCertificate", -100),
    AUTH_VECTOR_ITEM_SMS_BINDING("PPO/SmsBinding", -100),
    AUTH_VECTOR_ITEM_REPLICA_FACTOR("PPO/ReplicaFactor", -100),
    AUTH_VECTOR_ITEM_NEW_REPLICA_FACTOR("PPO/NewReplicaFactor", -100),
    AUTH_VECTOR_ITEM_OLD_REPLICA_FACTOR("PPO/OldReplicaFactor", -100),
    AUTH_VECTOR_ITEM_REVOKED_REPLICA_FACTOR("PPO/RevokedReplicaFactor", -100),

    /**
     * Unused Item is represented by Integer.MIN_VALUE
     */
    AUTH_VECTOR_UNUSED("UNUSED", Integer.MIN_VALUE);

    private String value;
    private int oldValue;

    private AuthVectorType(String value, int oldValue) {
        this.value = value;
        this.oldValue = oldValue;
    }

    public String getValue() {
        return value;
    }

    public int getOldValue() {
        return oldValue;
    }

    public static AuthVectorType create(final String value) {
        if (value != null) {
            for (AuthVectorType t : AuthVectorType.values()) {
                if (value.equalsIgnoreCase(t.getValue())) {
                    return t;
                }
            }
        }
        return AUTH_VECTOR_ITEM_UNKNOWN;
    }

    /**
     * For example, 12 gives AUTH_VECTOR_ITEM_CORE_OFF_LINE_AUTH, and Integer.MIN_VALUE gives
     * AUTH_VECTOR_UNUSED, the only constant with that code.
     */
    public static AuthVectorType create(final int oldValue) {
        for (AuthVectorType t : AuthVectorType.values()) {
            if (oldValue == t.getOldValue()) {
                return t;
            }
        }
        return AUTH_VECTOR_ITEM_UNKNOWN;
    }
}
