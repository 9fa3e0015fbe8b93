/*
 * Lists authentication result kinds, each with a string code and a unique index from 0 to 18.
 * create(String) matches the code ignoring case and create(int) matches the index; both return
 * AIM_AUTH_RESULT_UNKNOWN, whose index is -1, when nothing fits.
 */
package com.dralenia.peig_core.enums;

public enum AuthResultType {
    AIM_AUTH_RESULT_UNKNOWN(null, -1),
    AIM_AUTH_RESULT_CYBER_ID("CyberId", 0),
    AIM_AUTH_RESULT_BINDING("Binding", 1),
    AIM_AUTH_RESULT_DYNAMIC_ANTICOPY("DynamicAnticopy", 2),
    AIM_AUTH_RESULT_HW_ANTICOPY("HwAnticopy", 3),
    /**
     * The string code "PersonalFactor" differs from the constant name, so a lookup must pass
     * "PersonalFactor", not "PersonalLocalFactor".
     */
    AIM_AUTH_RESULT_PERSONAL_LOCAL_FACTOR("PersonalFactor", 4),
    AIM_AUTH_RESULT_OFF_LINE_REFERENCE("OffLineAuthReference", 5),
    AIM_AUTH_RESULT_SECONDARY_CYBER_ID("SecondaryCyberId", 6),
    AIM_AUTH_RESULT_COMFORT_FACTOR("ComfortFactor", 7),
    AIM_AUTH_RESULT_PRIMARY_PERSONAL_FACTOR("PrimaryPersonalFactor", 8),
    AIM_AUTH_RESULT_SECONDARY_PERSONAL_FACTOR("SecondaryPersonalFactor", 9),
    AIM_AUTH_RESULT_INIT_PRIMARY_PERSONAL_FACTOR("InitPrimaryPersonalFactor", 10),
    AIM_AUTH_RESULT_INIT_SECONDARY_PERSONAL_FACTOR("InitSecondaryPersonalFactor", 11),
    AIM_AUTH_RESULT_CRYPTO("Crypto", 12),
    AIM_AUTH_RESULT_TLS_CERTIFICATE_BINDING("TlsCertificateBinding", 13),
    AIM_AUTH_RESULT_R3_TLS_CERTIFICATE_BINDING("R3TlsCertificateBinding", 14),
    AIM_AUTH_RESULT_BROWSER_CONTROL("BrowserControl", 15),
    AIM_AUTH_RESULT_SMS_PROOFING("SmsProofing", 16),
    AIM_AUTH_RESULT_REPLICA_FACTOR("ReplicaFactor", 17),
    AIM_AUTH_RESULT_TLS_CERTIFICATE_COUNT("TlsCertificateCount", 18);

    private String value;
    /**
     * Indexes run from 0 to 18 with no gaps or repeats, so each known constant has its own
     * position; the unknown constant's -1 lies outside that range.
     */
    private int index;

    private AuthResultType(String value, int index) {
        this.value = value;
        this.index = index;
    }

    public String getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }

    public static AuthResultType create(final String value) {
        if (value != null) {
            for (AuthResultType t : AuthResultType.values()) {
                if (value.equalsIgnoreCase(t.getValue())) {
                    return t;
                }
            }
        }
        return AIM_AUTH_RESULT_UNKNOWN;
    }

    /**
     * For example, 18 returns AIM_AUTH_RESULT_TLS_CERTIFICATE_COUNT, and 19 returns
     * AIM_AUTH_RESULT_UNKNOWN.
     */
    public static AuthResultType create(final int index) {
        for (AuthResultType t : AuthResultType.values()) {
            if (index == t.getIndex()) {
                return t;
            }
        }
        return AIM_AUTH_RESULT_UNKNOWN;
    }
}
