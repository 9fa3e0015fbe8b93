/*
 * Holds string constants grouped by the headings below, with no methods or state. Each is a static
 * final String set from a literal, so Java inlines its value into every class that reads it; after
 * changing a value, recompile those classes too. All values are distinct, even when case is
 * ignored.
 */
package com.dralenia.peig_core.enums;

public class POAContants {

	// PEIG object secrets, definitions and settings
	public final static String AIM_POA_PEIG_ID = "PeigId";
	/**
	 * Values are camel-case words with no separator, and most in this group begin with the PeigId
	 * or Peig prefix.
	 */
	public final static String AIM_POA_PEIG_ID_TYPE = "PeigIdType";
	public final static String AIM_POA_PEIG_ID_NAME = "PeigIdName";
	public final static String AIM_POA_PEIG_ID_COLOR = "PeigIdColor";
	public final static String AIM_POA_PEIG_IS_ACTIVE = "PeigIsActive";
	public final static String AIM_POA_RESPONSE = "Response";

	public final static String AIM_POA_ACTIVATED_PEIG_COUNT = "ActivatedPeigCount";
	public final static String AIM_POA_DEACTIVATED_PEIG_COUNT = "DeactivatedPeigCount";
	public final static String AIM_POA_EMPTY_PEIG_SOCKET_COUNT = "EmptyPeigSocketCount";
	public final static String AIM_POA_TOTAL_PEIG_COUNT = "TotalPeigCount";
	public final static String AIM_POA_PERSONAL_OBJECT_STATE = "PersonalObjectState";
	public final static String AIM_POA_AGREEMENT_TIME = "AgreementTime";


	/**
	 * The CAPI values keep their upper-case suffix, so any comparison that respects case must use
	 * PermEnabledCAPI and TempEnabledCAPI exactly.
	 */
	public final static String AIM_POA_ASSET_VALUE = "AssetValue";
	public final static String AIM_POA_PERMANENTLY_ENABLED_CAPI = "PermEnabledCAPI";
	public final static String AIM_POA_TEMPORARY_ENABLED_CAPI = "TempEnabledCAPI";
	// Crypto Object secrets, definitions and settings
	public final static String AIM_POA_X509_CERTIFICATE = "X509Certificate";
	/**
	 * The Crypto group's values are plain words with no shared group prefix, unlike the OffLine
	 * and Legacy groups.
	 */
	public final static String AIM_POA_PUBLIC_KEY = "PublicKey";
	public final static String AIM_POA_PRIVATE_KEY = "PrivateKey";
	public final static String AIM_POA_REQUEST = "Request";
	public final static String AIM_POA_SIGNATURE_ALGORITHM = "SignatureAlgorithm";
	public final static String AIM_POA_SIGNATURE_CODING = "SignatureCoding";
	// OffLine Object secrets, definitions and settings
	public final static String AIM_POA_CSS_ID = "CssId";
	public final static String AIM_POA_CSS_VALUE = "CssValue";
	public final static String AIM_POA_OFF_LINE_CHALLENGE = "OffLineChallenge";
	public final static String AIM_POA_OFF_LINE_RESPONSE = "OffLineResponse";
	public final static String AIM_POA_OFF_LINE_LOGINWORD = "OffLineLoginWord";
	public final static String AIM_POA_OFF_LINE_PASSWORD = "OffLinePassword";
	public final static String AIM_POA_OFF_LINE_LOGIN_NAME = "OffLineLoginName";

	// Legacy Object secrets, definitions and settings
	public final static String AIM_POA_LEGACY_ENCRYPTED_SECRET = "LegacyEnSecret";
	public final static String AIM_POA_LEGACY_LOGIN_NAME = "LegacyLoginName";
	// Personal Object secrets, definitions and settings
	public final static String AIM_POA_BINARY_STRING = "PObjectBinaryString";
	/**
	 * This value differs from AIM_POA_BINARY_STRING only by the leading Old.
	 */
	public final static String AIM_POA_OLD_BINARY_STRING = "OldPObjectBinaryString";

	/**
	 * The constant uses the AIM_POD prefix rather than AIM_POA, but its value follows the same
	 * camel-case pattern as the rest.
	 */
	public final static String AIM_POD_OTHER_PEIG = "OtherPeig";

	/**
	 * BrowserControl, the next value, is a leading part of both BrowserControlId and
	 * BrowserControlUrl, so a match on leading text alone would not tell these three apart.
	 */
	public final static String	AIM_POA_BROWSER_CONTROL_ID = "BrowserControlId";
	public final static String	AIM_POA_BROWSER_CONTROL = "BrowserControl";
	public final static String	AIM_POA_BROWSER_CONTROL_URL = "BrowserControlUrl";
	public final static String	AIM_POA_BROWSER_VARIABLE_NAME = "BrowserVariableName";
	public final static String	AIM_POA_BROWSER_VARIABLE_VALUE = "BrowserVariableValue";
	public final static String	AIM_POA_BROWSER_VARIABLE_VERIFICATION_LEVEL = "BrowserVariableVerificationLevel";
	public final static String	AIM_POA_SIGNATURE_ORANGE_TIME = "SignatureOrangeTime";
	public final static String AIM_POA_AIM_PING_TIME = "AimPingTime";
	public final static String AIM_POA_LINKED_AIM = "LinkedAim";
	public final static String AIM_POA_REMOTE_AIM = "RemoteAim";
	public final static String AIM_POA_LOCAL_UDI = "LocalUdi";
	/**
	 * This value is spelled with an underscore and a capital UDI, unlike LocalUdi, ApprovedUdi and
	 * SubjectUdi, so it must be written exactly as given.
	 */
	public final static String AIM_POA_PAIRED_UDI = "Paired_UDI";
	public final static String AIM_POA_APPROVED_UDI = "ApprovedUdi";
	public final static String AIM_POA_SUBJECT_UDI = "SubjectUdi";
	public final static String AIM_POA_X509_SIGNATURE = "X509Signature";
	public final static String AIM_POA_LOCAL_FACTOR_COUNT = "LocalFactorCount";
	public final static String AIM_POA_IS_PERSONAL_FACTOR = "IsPersonalFactor";
}
