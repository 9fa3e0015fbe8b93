/*
 * Holds only static values and one static initializer: release indexes 0 to 12, string tables that
 * map each index to a protocol version name, lower and upper bounds for checked lengths, counts
 * and times, message prefixes, keyword strings and integer sentinels. Static fields are set in
 * textual order, so the version tables are allocated before the static block fills them, and the
 * local factor name is derived at the end of that block. Final primitive and String fields with
 * constant initializers are inlined into callers, so changing one means recompiling its users,
 * while non-final fields and array entries can change at run time.
 */
package com.dralenia.peig_core;

/**
 * Shared constants: DRALENIA release indexes, per-protocol version-name tables, range limits for
 * checked values, and sentinel values.
 */
public class PeigCoreConstants
{

	/**
	 * Sits one past the last real release index (R5_1 = 11), and every table maps it to "UNKNOWN",
	 * as it does index 0.
	 */
	public static final int DRALENIA_FUTURE_VERSION = 12;
	public static final int DRALENIA_VERSION_UNKNOWN = 0;
	/**
	 * Release indexes run 1 to 11 without gaps, so they serve directly as array positions and can
	 * be compared with < and >.
	 */
	public static final int DRALENIA_VERSION_R1 = 1;
	public static final int DRALENIA_VERSION_R2 = 2;
	public static final int DRALENIA_VERSION_R2_5 = 3;
	public static final int DRALENIA_VERSION_R3 = 4;
	public static final int DRALENIA_VERSION_R3_1 = 5;
	public static final int DRALENIA_VERSION_R4_0 = 6;
	public static final int DRALENIA_VERSION_R4_1 = 7;
	public static final int DRALENIA_VERSION_R4_2 = 8;
	public static final int DRALENIA_VERSION_R4_3 = 9;
	public static final int DRALENIA_VERSION_R5_0 = 10;
	public static final int DRALENIA_VERSION_R5_1 = 11;

	/**
	 * 12 + 1 = 13 slots, so DRALENIA_FUTURE_VERSION is itself a valid index into every version
	 * table.
	 */
	public static final int PEIG_VERSION_LIST_LENGTH = DRALENIA_FUTURE_VERSION + 1;

	/**
	 * The only validity-time bound declared as int; its upper counterpart is long.
	 */
	public static final int PEIG_ICV_MIN_VALIDITY_TIME = 0;

	/**
	 * 3153600000 is larger than Integer.MAX_VALUE (2147483647), so this bound needs the L suffix
	 * and a long type; comparing it with an int widens the int without loss.
	 */
	public static final long PEIG_ICV_MAX_VALIDITY_TIME = 3153600000L;

	public static final int PEIG_ICV_MIN_VALIDITY_COUNT = 0;

	/**
	 * 10^9 fits in an int, so this count bound stays int, unlike the validity time.
	 */
	public static final int PEIG_ICV_MAX_VALIDITY_COUNT = 1000000000;

	/**
	 * 31536000000 also exceeds the int range; it is exactly 1000 times PEIG_ICV_MAX_LF_LOCK_DELAY.
	 */
	public static final long MAX_HA_UNAVAILABILITY = 31536000000L;

	/**
	 * Not final: other code can reassign it at run time, and readers see the current value instead
	 * of an inlined 1.
	 */
	public static int MAX_HA_REPLICA_SYNC = 1;

	/**
	 * A one-element char array holding '*'; the reference is final but the element is writable,
	 * and comparing contents needs Arrays.equals because == and equals on arrays compare
	 * references.
	 */
	public static final char[] ANY_SPID = "*".toCharArray();

	/**
	 * Each message prefix ends with a space so detail text can be appended directly; the R3 prefix
	 * starts with "PEIG Proxy" instead of "PEIG Core".
	 */
	public static final String EXCEPTION_CRYPROGRAPHIC_ERROR = "PEIG Core - cryptographic error ";
	public static final String EXCEPTION_SECONDARY_COMMUNICATION = "PEIG Core - secondary communication error ";
	public static final String EXCEPTION_R3_COMMUNICATION_ERROR = "PEIG Proxy - R3 communication error ";
	public static final String EXCEPTION_UNSUPPORTED_FEATURE = "PEIG Core - unsupported feature ";

	/**
	 * Short codes without a trailing space, unlike the prefixes above.
	 */
	public static final String EXCEPTION_COUNTABLE_CRYPROGRAPHIC_ERROR = "CRYPTO_ERR";
	public static final String EXCEPTION_REQUEST_ERR = "REQUEST_ERR";
	
	public static final String PEIG_IIC_WITH = "with";
	public static final String PEIG_IIC_TRUE = "true";
	public static final String PEIG_IIC_FALSE = "false";
	public static final String PEIG_IIC_EMPTY = "";
	public static final String PEIG_IIC_SLASH = "/";

	public static final String PEIG_IIC_X509 = "X.509";

	public static final String PEIG_IIC_BASE64 = "BASE64";
	public static final String PEIG_IIC_LOCAL_FACTOR = "LocalFactor";
	public static final String PEIG_IIC_REPLICA_FACTOR = "ReplicaFactor";
	public static final String PEIG_IIC_LOCAL = "local";
	public static final String PEIG_IIC_AIM_IV = "AIMiv";
	public static final String PEIG_IIC_PEIG_IV = "PEIGiv";
	public static final String PEIG_IIC_PEIG_LF_IV = "PeigLfIv";
	public static final String PEIG_IIC_ANTICOPY_KEY = "anticopyKey";

	public static final String PEIG_IIC_UNDERSCORE = "_";

	public static final String PEIG_IIC_SMS_DELIMITER = "#";

	public static final String PEIG_IIC_ZERO = "0";
	/**
	 * Starts with a space, so appending it to a number gives text such as "30 s".
	 */
	public static final String PEIG_IIC_SECONDS = " s";

	public static final String PEIG_IIC_INFINITY = "infinity";
	public static final String PEIG_IIC_OFFLINE = "OffLine";
	public static final String PEIG_IIC_IMPLICIT = "implicit";
	public static final String PEIG_IIC_ENCRYPTION = "encryption";
	public static final String PEIG_IIC_SIGNATURE = "signature";
	public static final String PEIG_IIC_AUTH_KEY = "authKey";
	public static final String PEIG_IIC_AUTH_KEY2 = "authKey2";

	public static final String PEIG_IIC_LOCAL_LINK_KEY = "LocalLinkKey";
	public static final String PEIG_IIC_MEETING_ROOM_ID = "MeetingRoomId";

	public static final String PEIG_IIC_NEWKEY_Y = "bynewkeyY";
	public static final String PEIG_IIC_NEWKEY_Z = "bynewkeyZ";
	public static final String PEIG_IIC_AOTP = "aotp";
	public static final String PEIG_IIC_SYNC = "sync";

	/**
	 * The literal text "null", not a null reference; "null".equals on a null String returns false.
	 */
	public static final String PEIG_IIC_NULL = "null";
	public static final String PEIG_IIC_UNLIMITED = "unlimited";

	/**
	 * Both URIs share the same prefix up to the slash and differ only in the final path segment.
	 */
	public static final String URI_PEIG_LOCAL_LINK = "DRALENIA###PEIG-MGMT/localLink";
	public static final String URI_PEIG_FIX_CODE = "DRALENIA###PEIG-MGMT/fixCode";

	/**
	 * As compile-time boolean constants both flags are inlined into callers, so changing either
	 * needs those callers rebuilt.
	 */
	public static final boolean EC_ENCODED_COMPRESION = false;
	public static final boolean EC_ENCODED_ECPOINT_NO = false;

	/**
	 * Text, binary and random string limits share 10000; the icon limit of 10^9 is 100000 times
	 * larger.
	 */
	public static final int PEIG_ICV_MAX_BINARY_STRING_LENGTH = 10000;
	public static final int PEIG_ICV_MAX_TEXT_STRING_LENGTH = 10000;
	public static final int PEIG_ICV_MAX_ICON_STRING_LENGTH = 1000000000;
	public static final int PEIG_ICV_MAX_RANDOM_STRING_LENGTH = 10000;
	public static final int PEIG_ICV_MIN_RANDOM_STRING_LENGTH = 0;

	/**
	 * Symmetric, session and asymmetric key limits are 100000, ten times the auth key, shared
	 * secret and replica key limits.
	 */
	public static final int PEIG_ICV_MAX_SYMETRIC_KEY_LENGTH = 100000;
	public static final int PEIG_ICV_MIN_SYMETRIC_KEY_LENGTH = 0;
	
	public static final int PEIG_ICV_MAX_AUTH_KEY_LENGTH = 10000;
	public static final int PEIG_ICV_MIN_AUTH_KEY_LENGTH = 0;
	
	public static final int PEIG_ICV_MAX_SHARED_SECRET_LENGTH = 10000;
	public static final int PEIG_ICV_MIN_SHARED_SECRET_LENGTH = 0;
	
	public static final int PEIG_ICV_MAX_REPLICA_KEY_LENGTH = 10000;
	public static final int PEIG_ICV_MIN_REPLICA_KEY_LENGTH = 0;
	
	public static final int PEIG_ICV_MAX_SESSION_KEY_LENGTH = 100000;
	public static final int PEIG_ICV_MIN_SESSION_KEY_LENGTH = 0;
	
	public static final int PEIG_ICV_MAX_ASYMETRIC_KEY_LENGTH = 100000;
	public static final int PEIG_ICV_MIN_ASYMETRIC_KEY_LENGTH = 0;
	
	public static final int PEIG_ICV_MAX_ANTICOPY_VECTOR_LENGTH = 100;
	public static final int PEIG_ICV_MIN_ANTICOPY_VECTOR_LENGTH = 0;

	public static final int PEIG_ICV_MAX_HASH_WINDOW_SIZE = 1000000;
	public static final int PEIG_ICV_MIN_HASH_WINDOW_SIZE = 0;

	public static final int PEIG_ICV_MAX_IDENTIFICATOR_LENGTH = 10000;
	public static final int PEIG_ICV_MIN_IDENTIFICATOR_LENGTH = 0;

	/**
	 * Has no matching minimum constant, unlike most lengths here.
	 */
	public static final int PEIG_ICV_MAX_PARAMETER_NAME_LENGTH = 1000;

	public static final int PEIG_ICV_MIN_EXT_MWP_INTEGER_VALUE = 0;
	public static final int PEIG_ICV_MAX_EXT_MWP_INTEGER_VALUE = 1000000;

	public static final int PEIG_ICV_MIN_EXT_LEGACY_SECRET_LENGTH = 0;
	public static final int PEIG_ICV_MAX_EXT_LEGACY_SECRET_LENGTH = 100;
	/**
	 * The only negative lower bound among the PEIG_ICV limits, so a range check against it lets -1
	 * through while rejecting -2.
	 */
	public static final int PEIG_ICV_MIN_EXT_OTP_TRUNCATION_OFFSET = -1;
	public static final int PEIG_ICV_MAX_EXT_OTP_TRUNCATION_OFFSET = 100;
	public static final int PEIG_ICV_MIN_EXT_OTP_DIGIT_NUMBER = 0;
	public static final int PEIG_ICV_MAX_EXT_OTP_DIGIT_NUMBER = 100;
	public static final int PEIG_ICV_MIN_EXT_OTP_TIME_STEP_LENGTH = 0;
	public static final int PEIG_ICV_MAX_EXT_OTP_TIME_STEP_LENGTH = 1000000;

	public static final int PEIG_ICV_MIN_LF_LOCK_DELAY = 0;
	/**
	 * Lock delay and buffer time share the upper bound 31536000.
	 */
	public static final int PEIG_ICV_MAX_LF_LOCK_DELAY = 31536000;
	public static final int PEIG_ICV_MIN_LF_LOCK_BUNDLE_COUNT = 0;
	public static final int PEIG_ICV_MAX_LF_LOCK_BUNDLE_COUNT = 1000;
	public static final int PEIG_ICV_MIN_LF_BUFFER_TIME = 0;
	public static final int PEIG_ICV_MAX_LF_BUFFER_TIME = 31536000;

	/**
	 * Package-private, like MAX_COUNT, so only classes in com.dralenia.peig_core can read them.
	 */
	static final int PEIG_VALIDITY_COUNT_MAX_ERROR = 5;
	public static final int PEIG_ILID_MAX_COUNT = 100;
	static final int MAX_COUNT = 1000;

	/**
	 * Each table below is indexed by the DRALENIA_VERSION_* constants and filled in the static
	 * block. The array reference is final, but its entries can still be overwritten.
	 */
	public static final String[] PEIG_R2_VERSION = new String[PEIG_VERSION_LIST_LENGTH];

	public static final String[] PEIG_R3_VERSION = new String[PEIG_VERSION_LIST_LENGTH];

	/**
	 * Package-private, unlike the other version tables, so code outside this package cannot look
	 * up these names.
	 */
	static final String[] PEIG_R4_VERSION = new String[PEIG_VERSION_LIST_LENGTH];

	public static final String[] PEIG_LOCAL_VERSION = new String[PEIG_VERSION_LIST_LENGTH];

	public static final String[] PEIG_SPAR_VERSION = new String[PEIG_VERSION_LIST_LENGTH];

	public static final String[] PEIG_EOPAR_VERSION = new String[PEIG_VERSION_LIST_LENGTH];

	public static final String[] PEIG_ILPAR_VERSION = new String[PEIG_VERSION_LIST_LENGTH];

	public static final String[] PEIG_PM_VERSION = new String[PEIG_VERSION_LIST_LENGTH];

	public static final String[] PEIG_EMP_VERSION = new String[PEIG_VERSION_LIST_LENGTH];

	public static final String[] PEIG_AV_VERSION = new String[PEIG_VERSION_LIST_LENGTH];

	public static final String[] PEIG_BINDING_VERSION = new String[PEIG_VERSION_LIST_LENGTH];

	/**
	 * 60 * 60 * 1000 = 3600000, subtracted once, once, twice and three times from the day, week,
	 * two-week and thirty-day spans below.
	 */
	private static final long PF_OFFSET = 60 * 60 * 1000L;

	/**
	 * Long.MAX_VALUE, larger than every other PF_VERIFICATION value.
	 */
	public static final long PF_VERIFICATION_NONE = Long.MAX_VALUE;
	/**
	 * 30 * 1000 = 30000, the only interval here without the PF_OFFSET deduction.
	 */
	public static final long PF_VERIFICATION_TEST = 30 * 1000L;
	/**
	 * 86400000 - 3600000 = 82800000.
	 */
	public static final long PF_VERIFICATION_DAY = 24 * 60 * 60 * 1000L - PF_OFFSET;
	/**
	 * 604800000 - 3600000 = 601200000.
	 */
	public static final long PF_VERIFICATION_WEEK = 7 * 24 * 60 * 60 * 1000L - PF_OFFSET;
	/**
	 * 1209600000 - 7200000 = 1202400000.
	 */
	public static final long PF_VERIFICATION_BIWEEK = 14 * 24 * 60 * 60 * 1000L - 2 * PF_OFFSET;
	/**
	 * The int part 30 * 24 * 60 * 60 = 2592000 is widened by the trailing 1000L; 2592000000 -
	 * 10800000 = 2581200000, and without the L the product would overflow int, whose limit is
	 * 2147483647.
	 */
	public static final long PF_VERIFICATION_MONTH = 30 * 24 * 60 * 60 * 1000L - 3 * PF_OFFSET;

	/**
	 * Two record version names, "4.0" and the older "3.1"; they are plain strings, not indexes
	 * into the version tables.
	 */
	public static final String PEIG_MEMORY_RECORD_VERSION = "4.0";
	public static final String PEIG_MEMORY_RECORD_OLD_VERSION31 = "3.1";

	/**
	 * Not final and set to index 10 (R5_0), not the highest release 11; with 10 the tables give
	 * "1.9" for R3, "1.6" for R4 and "1.3" for binding, and reassigning it changes which slot
	 * later lookups by this field pick.
	 */
	public static int PEIG_CURRENT_VERSION = DRALENIA_VERSION_R5_0;
	static final String PEIG_IMPLICIT_CODING = "UTF-8";

	/**
	 * KEY_ID_UNUSED and both local factor unknown markers share Integer.MIN_VALUE, so a comparison
	 * cannot tell them apart; negating it or passing it to Math.abs returns it unchanged and still
	 * negative.
	 */
	public static final int KEY_ID_UNUSED = Integer.MIN_VALUE;

	public static final int LOCAL_FACTOR_UNKNOWN = Integer.MIN_VALUE;
	public static final int LOCAL_FACTOR_REFERENCE_ID_UNKNOWN = Integer.MIN_VALUE;
	/**
	 * 0, distinct from the Integer.MIN_VALUE markers above.
	 */
	public static final int NEW_REPLICA_PEIG_SHARED_KEY_ID = 0;

	public static final int PEIG_LOCAL_FACTOR_VERSION_UNKNOWN = 0;

	/**
	 * Local factor versions use their own index space 0 to 4, separate from the DRALENIA release
	 * indexes.
	 */
	public static final int PEIG_LOCAL_FACTOR_VERSION_R1_0 = 1;
	public static final int PEIG_LOCAL_FACTOR_VERSION_R1_1 = 2;
	public static final int PEIG_LOCAL_FACTOR_VERSION_R1_2 = 3;
	public static final int PEIG_LOCAL_FACTOR_FUTURE_VERSION = 4;

	/**
	 * Written as a literal 5 rather than PEIG_LOCAL_FACTOR_FUTURE_VERSION + 1, so adding a version
	 * needs both raised together, or the static block throws ArrayIndexOutOfBoundsException and
	 * the class fails to initialize.
	 */
	public static final int PEIG_LOCAL_FACTOR_LIST_LENGTH = 5;
	public static final int PEIG_LOCAL_FACTOR_LOCAL_ENCRYPTION_KEY_LENGTH = 128;

	public static final String PEIG_LOCAL_FACTOR_VERSION[] = new String[PEIG_LOCAL_FACTOR_LIST_LENGTH];
	
	public static final int AOTP_LENGTH = 32;

	/**
	 * Not final; the static block reads it once to set LOCAL_FACTOR_CURRENT_VERSION_NAME, so a
	 * later reassignment leaves that name unchanged.
	 */
	public static int LOCAL_FACTOR_CURRENT_VERSION = PEIG_LOCAL_FACTOR_VERSION_R1_2;
	// Set in the static initializer once the local factor version names are filled in.
	public static String LOCAL_FACTOR_CURRENT_VERSION_NAME;
	/**
	 * Not final, so callers read the current value; it starts at 1000.
	 */
	public static int LOCAL_FACTOR_TIME_CONVERSION = 1000;
	public static final int PEIG_RANDOM_DELAY_RANGE = 5000; // 5s
	public static final int AIM_SECURITY_WAIT_DELAY = 3000; // 3s

	public static final int MAX_SEC_PROF_ATTEMPT_COUNT = 30;

//
// Direct initialization mode.
//
	public static final int DIRECT_INIT_MODE_UNKNOWN = -1;

	/**
	 * Valid modes are 0 to 2; DIRECT_INIT_MODE_UNKNOWN at -1 sits below them.
	 */
	public static final int DIRECT_INIT_MODE_PROHIBITED = 0;
	public static final int DIRECT_INIT_MODE_ENABLED = 1;
	public static final int DIRECT_INIT_MODE_ENFORCED = 2;

	/**
	 * Each operation code is two uppercase letters, and all eleven are distinct.
	 */
	public static final String UKP_IC_OPERATION = "IC";
	public static final String UKP_RI_OPERATION = "RI";
	public static final String UKP_RC_OPERATION = "RC";
	public static final String UKP_IE_OPERATION = "IE";
	public static final String UKP_II_OPERATION = "II";
	public static final String UKP_IL_OPERATION = "IL";
	public static final String UKP_LU_OPERATION = "LU";
	public static final String UKP_IU_OPERATION = "IU";
	public static final String UKP_SL_OPERATION = "SL";
	public static final String UKP_XU_OPERATION = "XU";
	public static final String UKP_SX_OPERATION = "SX";
	/**
	 * Three sentinels outside every array index: -1 and Integer.MIN_VALUE are negative, and
	 * Integer.MAX_VALUE exceeds the largest index a Java array can have, Integer.MAX_VALUE - 1.
	 */
	public static final int EO_INDEX_NONE = -1;
	public static final int EO_INDEX_STATIC_OBJECT = Integer.MAX_VALUE;
	public static final int EO_INDEX_DUPLICIT = Integer.MIN_VALUE;

/**
 * Runs after all fields declared above it. Every table slot from 0 to DRALENIA_FUTURE_VERSION is
 * assigned, and any slot left out would stay null.
 */
static

	{
		// Only index 1 gives "1.0"; indexes 2 to 11 all give "1.1".
		PEIG_R2_VERSION[DRALENIA_VERSION_UNKNOWN] = "UNKNOWN";
		PEIG_R2_VERSION[DRALENIA_VERSION_R1] = "1.0";
		PEIG_R2_VERSION[DRALENIA_VERSION_R2] = "1.1";
		PEIG_R2_VERSION[DRALENIA_VERSION_R2_5] = "1.1";
		PEIG_R2_VERSION[DRALENIA_VERSION_R3] = "1.1";
		PEIG_R2_VERSION[DRALENIA_VERSION_R3_1] = "1.1";
		PEIG_R2_VERSION[DRALENIA_VERSION_R4_0] = "1.1";
		PEIG_R2_VERSION[DRALENIA_VERSION_R4_1] = "1.1";
		PEIG_R2_VERSION[DRALENIA_VERSION_R4_2] = "1.1";
		PEIG_R2_VERSION[DRALENIA_VERSION_R4_3] = "1.1";
		PEIG_R2_VERSION[DRALENIA_VERSION_R5_0] = "1.1";
		PEIG_R2_VERSION[DRALENIA_VERSION_R5_1] = "1.1";
		PEIG_R2_VERSION[DRALENIA_FUTURE_VERSION] = "UNKNOWN";

		// The R3 names change at nearly every release, yet indexes 8 and 9 both give "1.8", and
		// index 11 gives "1.10", which sorts before "1.9" under String ordering.
		PEIG_R3_VERSION[DRALENIA_VERSION_UNKNOWN] = "UNKNOWN";
		PEIG_R3_VERSION[DRALENIA_VERSION_R1] = "1.1";
		PEIG_R3_VERSION[DRALENIA_VERSION_R2] = "1.2";
		PEIG_R3_VERSION[DRALENIA_VERSION_R2_5] = "1.3";
		PEIG_R3_VERSION[DRALENIA_VERSION_R3] = "1.4";
		PEIG_R3_VERSION[DRALENIA_VERSION_R3_1] = "1.5";
		PEIG_R3_VERSION[DRALENIA_VERSION_R4_0] = "1.6";
		PEIG_R3_VERSION[DRALENIA_VERSION_R4_1] = "1.7";
		PEIG_R3_VERSION[DRALENIA_VERSION_R4_2] = "1.8";
		PEIG_R3_VERSION[DRALENIA_VERSION_R4_3] = "1.8";
		PEIG_R3_VERSION[DRALENIA_VERSION_R5_0] = "1.9";
		PEIG_R3_VERSION[DRALENIA_VERSION_R5_1] = "1.10";
		PEIG_R3_VERSION[DRALENIA_FUTURE_VERSION] = "UNKNOWN";

		// Names climb to "1.5" at index 6 and hold it through 9, then "1.6" for 10 and 11, so one
		// name maps back to several releases.
		PEIG_R4_VERSION[DRALENIA_VERSION_UNKNOWN] = "UNKNOWN";
		PEIG_R4_VERSION[DRALENIA_VERSION_R1] = "1.0";
		PEIG_R4_VERSION[DRALENIA_VERSION_R2] = "1.1";
		PEIG_R4_VERSION[DRALENIA_VERSION_R2_5] = "1.2";
		PEIG_R4_VERSION[DRALENIA_VERSION_R3] = "1.3";
		PEIG_R4_VERSION[DRALENIA_VERSION_R3_1] = "1.4";
		PEIG_R4_VERSION[DRALENIA_VERSION_R4_0] = "1.5";
		PEIG_R4_VERSION[DRALENIA_VERSION_R4_1] = "1.5";
		PEIG_R4_VERSION[DRALENIA_VERSION_R4_2] = "1.5";
		PEIG_R4_VERSION[DRALENIA_VERSION_R4_3] = "1.5";
		PEIG_R4_VERSION[DRALENIA_VERSION_R5_0] = "1.6";
		PEIG_R4_VERSION[DRALENIA_VERSION_R5_1] = "1.6";
		PEIG_R4_VERSION[DRALENIA_FUTURE_VERSION] = "UNKNOWN";

		// Identical to the R2 table at every index.
		PEIG_LOCAL_VERSION[DRALENIA_VERSION_UNKNOWN] = "UNKNOWN";
		PEIG_LOCAL_VERSION[DRALENIA_VERSION_R1] = "1.0";
		PEIG_LOCAL_VERSION[DRALENIA_VERSION_R2] = "1.1";
		PEIG_LOCAL_VERSION[DRALENIA_VERSION_R2_5] = "1.1";
		PEIG_LOCAL_VERSION[DRALENIA_VERSION_R3] = "1.1";
		PEIG_LOCAL_VERSION[DRALENIA_VERSION_R3_1] = "1.1";
		PEIG_LOCAL_VERSION[DRALENIA_VERSION_R4_0] = "1.1";
		PEIG_LOCAL_VERSION[DRALENIA_VERSION_R4_1] = "1.1";
		PEIG_LOCAL_VERSION[DRALENIA_VERSION_R4_2] = "1.1";
		PEIG_LOCAL_VERSION[DRALENIA_VERSION_R4_3] = "1.1";
		PEIG_LOCAL_VERSION[DRALENIA_VERSION_R5_0] = "1.1";
		PEIG_LOCAL_VERSION[DRALENIA_VERSION_R5_1] = "1.1";
		PEIG_LOCAL_VERSION[DRALENIA_FUTURE_VERSION] = "UNKNOWN";

		// Differs from the R2 pattern only from index 10 on, where it moves to "1.2".
		PEIG_SPAR_VERSION[DRALENIA_VERSION_UNKNOWN] = "UNKNOWN";
		PEIG_SPAR_VERSION[DRALENIA_VERSION_R1] = "1.0";
		PEIG_SPAR_VERSION[DRALENIA_VERSION_R2] = "1.1";
		PEIG_SPAR_VERSION[DRALENIA_VERSION_R2_5] = "1.1";
		PEIG_SPAR_VERSION[DRALENIA_VERSION_R3] = "1.1";
		PEIG_SPAR_VERSION[DRALENIA_VERSION_R3_1] = "1.1";
		PEIG_SPAR_VERSION[DRALENIA_VERSION_R4_0] = "1.1";
		PEIG_SPAR_VERSION[DRALENIA_VERSION_R4_1] = "1.1";
		PEIG_SPAR_VERSION[DRALENIA_VERSION_R4_2] = "1.1";
		PEIG_SPAR_VERSION[DRALENIA_VERSION_R4_3] = "1.1";
		PEIG_SPAR_VERSION[DRALENIA_VERSION_R5_0] = "1.2";
		PEIG_SPAR_VERSION[DRALENIA_VERSION_R5_1] = "1.2";
		PEIG_SPAR_VERSION[DRALENIA_FUTURE_VERSION] = "UNKNOWN";

		// Same values as the R2 and local tables.
		PEIG_EOPAR_VERSION[DRALENIA_VERSION_UNKNOWN] = "UNKNOWN";
		PEIG_EOPAR_VERSION[DRALENIA_VERSION_R1] = "1.0";
		PEIG_EOPAR_VERSION[DRALENIA_VERSION_R2] = "1.1";
		PEIG_EOPAR_VERSION[DRALENIA_VERSION_R2_5] = "1.1";
		PEIG_EOPAR_VERSION[DRALENIA_VERSION_R3] = "1.1";
		PEIG_EOPAR_VERSION[DRALENIA_VERSION_R3_1] = "1.1";
		PEIG_EOPAR_VERSION[DRALENIA_VERSION_R4_0] = "1.1";
		PEIG_EOPAR_VERSION[DRALENIA_VERSION_R4_1] = "1.1";
		PEIG_EOPAR_VERSION[DRALENIA_VERSION_R4_2] = "1.1";
		PEIG_EOPAR_VERSION[DRALENIA_VERSION_R4_3] = "1.1";
		PEIG_EOPAR_VERSION[DRALENIA_VERSION_R5_0] = "1.1";
		PEIG_EOPAR_VERSION[DRALENIA_VERSION_R5_1] = "1.1";
		PEIG_EOPAR_VERSION[DRALENIA_FUTURE_VERSION] = "UNKNOWN";

		// Moves to "1.2" at index 6 (R4_0) and keeps it through 11.
		PEIG_ILPAR_VERSION[DRALENIA_VERSION_UNKNOWN] = "UNKNOWN";
		PEIG_ILPAR_VERSION[DRALENIA_VERSION_R1] = "1.0";
		PEIG_ILPAR_VERSION[DRALENIA_VERSION_R2] = "1.1";
		PEIG_ILPAR_VERSION[DRALENIA_VERSION_R2_5] = "1.1";
		PEIG_ILPAR_VERSION[DRALENIA_VERSION_R3] = "1.1";
		PEIG_ILPAR_VERSION[DRALENIA_VERSION_R3_1] = "1.1";
		PEIG_ILPAR_VERSION[DRALENIA_VERSION_R4_0] = "1.2";
		PEIG_ILPAR_VERSION[DRALENIA_VERSION_R4_1] = "1.2";
		PEIG_ILPAR_VERSION[DRALENIA_VERSION_R4_2] = "1.2";
		PEIG_ILPAR_VERSION[DRALENIA_VERSION_R4_3] = "1.2";
		PEIG_ILPAR_VERSION[DRALENIA_VERSION_R5_0] = "1.2";
		PEIG_ILPAR_VERSION[DRALENIA_VERSION_R5_1] = "1.2";
		PEIG_ILPAR_VERSION[DRALENIA_FUTURE_VERSION] = "UNKNOWN";

		// PM, EMP and AV share one pattern: "UNKNOWN" for indexes 0 to 2, so here it also covers
		// R1 and R2, then "1.0" from index 3 through 11.
		PEIG_PM_VERSION[DRALENIA_VERSION_UNKNOWN] = "UNKNOWN";
		PEIG_PM_VERSION[DRALENIA_VERSION_R1] = "UNKNOWN";
		PEIG_PM_VERSION[DRALENIA_VERSION_R2] = "UNKNOWN";
		PEIG_PM_VERSION[DRALENIA_VERSION_R2_5] = "1.0";
		PEIG_PM_VERSION[DRALENIA_VERSION_R3] = "1.0";
		PEIG_PM_VERSION[DRALENIA_VERSION_R3_1] = "1.0";
		PEIG_PM_VERSION[DRALENIA_VERSION_R4_0] = "1.0";
		PEIG_PM_VERSION[DRALENIA_VERSION_R4_1] = "1.0";
		PEIG_PM_VERSION[DRALENIA_VERSION_R4_2] = "1.0";
		PEIG_PM_VERSION[DRALENIA_VERSION_R4_3] = "1.0";
		PEIG_PM_VERSION[DRALENIA_VERSION_R5_0] = "1.0";
		PEIG_PM_VERSION[DRALENIA_VERSION_R5_1] = "1.0";
		PEIG_PM_VERSION[DRALENIA_FUTURE_VERSION] = "UNKNOWN";

		PEIG_EMP_VERSION[DRALENIA_VERSION_UNKNOWN] = "UNKNOWN";
		PEIG_EMP_VERSION[DRALENIA_VERSION_R1] = "UNKNOWN";
		PEIG_EMP_VERSION[DRALENIA_VERSION_R2] = "UNKNOWN";
		PEIG_EMP_VERSION[DRALENIA_VERSION_R2_5] = "1.0";
		PEIG_EMP_VERSION[DRALENIA_VERSION_R3] = "1.0";
		PEIG_EMP_VERSION[DRALENIA_VERSION_R3_1] = "1.0";
		PEIG_EMP_VERSION[DRALENIA_VERSION_R4_0] = "1.0";
		PEIG_EMP_VERSION[DRALENIA_VERSION_R4_1] = "1.0";
		PEIG_EMP_VERSION[DRALENIA_VERSION_R4_2] = "1.0";
		PEIG_EMP_VERSION[DRALENIA_VERSION_R4_3] = "1.0";
		PEIG_EMP_VERSION[DRALENIA_VERSION_R5_0] = "1.0";
		PEIG_EMP_VERSION[DRALENIA_VERSION_R5_1] = "1.0";
		PEIG_EMP_VERSION[DRALENIA_FUTURE_VERSION] = "UNKNOWN";

		PEIG_AV_VERSION[DRALENIA_VERSION_UNKNOWN] = "UNKNOWN";
		PEIG_AV_VERSION[DRALENIA_VERSION_R1] = "UNKNOWN";
		PEIG_AV_VERSION[DRALENIA_VERSION_R2] = "UNKNOWN";
		PEIG_AV_VERSION[DRALENIA_VERSION_R2_5] = "1.0";
		PEIG_AV_VERSION[DRALENIA_VERSION_R3] = "1.0";
		PEIG_AV_VERSION[DRALENIA_VERSION_R3_1] = "1.0";
		PEIG_AV_VERSION[DRALENIA_VERSION_R4_0] = "1.0";
		PEIG_AV_VERSION[DRALENIA_VERSION_R4_1] = "1.0";
		PEIG_AV_VERSION[DRALENIA_VERSION_R4_2] = "1.0";
		PEIG_AV_VERSION[DRALENIA_VERSION_R4_3] = "1.0";
		PEIG_AV_VERSION[DRALENIA_VERSION_R5_0] = "1.0";
		PEIG_AV_VERSION[DRALENIA_VERSION_R5_1] = "1.0";
		PEIG_AV_VERSION[DRALENIA_FUTURE_VERSION] = "UNKNOWN";

		// Binding names step to 1.0, 1.1, 1.2 and 1.3 at indexes 3, 6, 8 and 10.
		PEIG_BINDING_VERSION[DRALENIA_VERSION_UNKNOWN] = "UNKNOWN";
		PEIG_BINDING_VERSION[DRALENIA_VERSION_R1] = "UNKNOWN";
		PEIG_BINDING_VERSION[DRALENIA_VERSION_R2] = "UNKNOWN";
		PEIG_BINDING_VERSION[DRALENIA_VERSION_R2_5] = "1.0";
		PEIG_BINDING_VERSION[DRALENIA_VERSION_R3] = "1.0";
		PEIG_BINDING_VERSION[DRALENIA_VERSION_R3_1] = "1.0";
		PEIG_BINDING_VERSION[DRALENIA_VERSION_R4_0] = "1.1";
		PEIG_BINDING_VERSION[DRALENIA_VERSION_R4_1] = "1.1";
		PEIG_BINDING_VERSION[DRALENIA_VERSION_R4_2] = "1.2";
		PEIG_BINDING_VERSION[DRALENIA_VERSION_R4_3] = "1.2";
		PEIG_BINDING_VERSION[DRALENIA_VERSION_R5_0] = "1.3";
		PEIG_BINDING_VERSION[DRALENIA_VERSION_R5_1] = "1.3";
		PEIG_BINDING_VERSION[DRALENIA_FUTURE_VERSION] = "UNKNOWN";

		// Filled before the current name is read from it below; reading it earlier would yield
		// null.
		PEIG_LOCAL_FACTOR_VERSION[PEIG_LOCAL_FACTOR_VERSION_UNKNOWN] = "UNKNOWN";
		PEIG_LOCAL_FACTOR_VERSION[PEIG_LOCAL_FACTOR_VERSION_R1_0] = "1.0";
		PEIG_LOCAL_FACTOR_VERSION[PEIG_LOCAL_FACTOR_VERSION_R1_1] = "1.1";
		PEIG_LOCAL_FACTOR_VERSION[PEIG_LOCAL_FACTOR_VERSION_R1_2] = "1.2";
		PEIG_LOCAL_FACTOR_VERSION[PEIG_LOCAL_FACTOR_FUTURE_VERSION] = "UNKNOWN";

		// LOCAL_FACTOR_CURRENT_VERSION is 3 here, so the name becomes "1.2"; this runs once, when
		// the class is initialized.
		LOCAL_FACTOR_CURRENT_VERSION_NAME = PEIG_LOCAL_FACTOR_VERSION[LOCAL_FACTOR_CURRENT_VERSION];

	}

	/**
	 * Package-private; holds the same text the static block writes as literals.
	 */
	static final String TEXT_UNKNOWN = "UNKNOWN";

	/**
	 * Not final and a writable array; getBytes() with no charset uses the platform default, which
	 * gives the same bytes for this ASCII text under UTF-8 or ISO-8859-1, and it is assigned after
	 * the static block runs.
	 */
	public static byte PEIG_SECRET_REFRESH_CONSTANT[] = "replicaRefresh".getBytes();
	/**
	 * A Cipher transformation string; with NoPadding, AES/CBC accepts only input whose length is a
	 * multiple of the 16-byte block, and the field is not final, so it can be reassigned.
	 */
	public static String LF_SECRET_SYNC_ENCRYPTION_ALGORITHM = "AES/CBC/NoPadding";

}
