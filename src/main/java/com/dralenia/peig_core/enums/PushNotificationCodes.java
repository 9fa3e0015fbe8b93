/*
 * Translates numeric push-delivery results and push-service identifiers into enum constants.
 * SentReturnCode pairs each delivery result code with the PeigReturnCode reported for it.
 * NotificationServiceType pairs a numeric id and a short label with each push service. Both fall
 * back to their UNKNOWN constant when the input does not match.
 */
package com.dralenia.peig_core.enums;

public class PushNotificationCodes {

    /**
     * Codes 10 to 29 cover Apple push failures and codes 50 to 62 cover Google push failures.
     * Every failure maps to AIM_RC_PNE, so the PeigReturnCode alone cannot tell which failure
     * happened; only getCode can.
     */
    public enum SentReturnCode {
        UNKNOWN(-1, PeigReturnCode.PEIG_RC_UNKNOWN),
        /**
         * NOT_SENT and UNKNOWN both map to PEIG_RC_UNKNOWN, so only the numeric code separates an
         * unsent message from an unrecognised result.
         */
        NOT_SENT(0, PeigReturnCode.PEIG_RC_UNKNOWN),

        SENT_SUCCESS(1, PeigReturnCode.PEIG_RC_OK),
        SENT_FAILED(2, PeigReturnCode.AIM_RC_PNE),

        SENT_FAILED_APNS(10, PeigReturnCode.AIM_RC_PNE),

        SENT_FAILED_APNS_INVALID_TOKEN(11, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_APNS_COMMUNICATION(12, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_APNS_KEYSTORE_ERROR(13, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_APNS_PROCESSING_ERROR(14, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_APNS_MISSING_DEVICE_TOKEN(15, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_APNS_MISSING_TOPIC(16, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_APNS_MISSING_PAYLOAD(17, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_APNS_INVALID_TOKEN_SIZE(18, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_APNS_INVALID_TOPIC_SIZE(19, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_APNS_INVALID_PAYLOAD_SIZE(20, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_APNS_UNDOCUMENTED(29, PeigReturnCode.AIM_RC_PNE),

        SENT_FAILED_GCM(50, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_GCM_PROCESSING_ERROR(51, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_GCM_MISSING_REGISTRATION(52, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_GCM_INVALID_REGISTRATION(53, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_GCM_MISMATCH_SENDER_ID(54, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_GCM_NOT_REGISTERED(55, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_GCM_MESSAGE_TOO_BIG(56, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_GCM_INVALID_DATA_KEY(57, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_GCM_INVALID_TTL(58, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_GCM_INTERNAL_SERVER_ERROR(59, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_GCM_UNAVAILABLE(60, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_GCM_INVALID_PACKAGE_NAME(61, PeigReturnCode.AIM_RC_PNE),
        SENT_FAILED_GCM_UNSUPPORTED_ERROR_CODE(62, PeigReturnCode.AIM_RC_PNE),

        SENT_FAILED_UNKNOWN_TOKEN(99, PeigReturnCode.AIM_RC_PNE);

        private int code;
        private PeigReturnCode value;

        private SentReturnCode(int code, PeigReturnCode value) {
            this.code = code;
            this.value = value;
        }

        /**
         * Scans the constants in order. A code with no constant, such as 21 or 63, returns UNKNOWN
         * rather than failing.
         */
        public static SentReturnCode create(int val) {
            for (SentReturnCode b : SentReturnCode.values()) {
                if (val == b.code) {
                    return b;
                }
            }
            return SentReturnCode.UNKNOWN;
        }

        public int getCode() {return this.code;}
        public PeigReturnCode getValue() {return this.value;}
    }


    /**
     * The name field holds the service label, such as "gcm" or "apns". It is separate from
     * Enum.name(), which returns the constant identifier, such as PNS_GOOGLE.
     */
    public enum NotificationServiceType {
        UNKNOWN(-1, "none"),
        PNS_GOOGLE(1, "gcm"),
        PNS_APPLE(2, "apns");

        private int code;
        private String name;

        private NotificationServiceType(int code, String name) {
            this.code = code;
            this.name = name;
        }

        public static NotificationServiceType create(int val) {
            for (NotificationServiceType b : NotificationServiceType.values()) {
                if (val == b.code) {
                    return b;
                }
            }
            return NotificationServiceType.UNKNOWN;
        }

        /**
         * Unlike the other lookups here, this label match is case-sensitive: "apns" yields
         * PNS_APPLE, but "APNS" yields UNKNOWN, and so does null. "none" resolves to UNKNOWN
         * through its own label.
         */
        public static NotificationServiceType create(String val) {
            if (val != null) {
                for (NotificationServiceType b : NotificationServiceType.values()) {
                    if (val.equals(b.name)) {
                        return b;
                    }
                }
            }
            return NotificationServiceType.UNKNOWN;
        }
    }


}
