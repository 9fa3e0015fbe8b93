/*
 * Static facade that forwards each conversion between PEIG core data and R5 interface data to one
 * PeigCoreR5Convertor_interface implementation held in a static field. Callers reach the
 * conversions through static methods, so the field must be assigned before the first call. Every
 * byte-array argument, and the spid char array, passes through Arrays.clone before it reaches the
 * implementation. Other arguments, including the char arrays of doR5ExObjectName and the two-array
 * doR5LocalParameter, are passed as given. Checked IOException from the implementation propagates
 * unchanged.
 */
package com.dralenia.env;

import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.AuthenticationVectorType;
import com.dralenia.iface.ExtObjectType;
import com.dralenia.iface.LocalParameterType;
import com.dralenia.iface.MgmtPeigType;
import com.dralenia.iface.PubKeyType;
import com.dralenia.iface.SecurityParametersType;
import com.dralenia.peig_core.PeigCoreAuthVector;
import com.dralenia.peig_core.PeigCoreEncryptedPeigManagementRecord;
import com.dralenia.peig_core.PeigCoreExObjectEncryptedMethodParameter;
import com.dralenia.peig_core.PeigCoreSecurityProfile;
import com.dralenia.peig_core.enums.LCParamName;
import com.dralenia.peig_core.enums.PeigInputType;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.tools.Arrays;

import java.io.IOException;
import java.util.List;

public abstract class PeigCoreR5Convertor_ref {

	/**
	 * Every static method dereferences this field, so it must hold an implementation before any
	 * call; while it is null, calls throw NullPointerException. Because it is public and
	 * assignable, replacing it redirects all later conversions.
	 */
	public static PeigCoreR5Convertor_interface instance = null;

	/**
	 * The private constructor and the abstract modifier keep the class from being instantiated, so
	 * it is used only through its static methods.
	 */
	private PeigCoreR5Convertor_ref() {}

	public static ADUCIDrequest doErrorMessage(final PeigReturnCode returnCode) {
		return instance.doErrorMessage(returnCode);
	}

	public static String doR5StatusPEIG(final PeigReturnCode result) {
		return instance.doR5StatusPEIG(result);
	}

	public static byte[] doR5Uid(final byte[] uid) {
		// The implementation receives the result of Arrays.clone rather than the caller's array
		// reference.
		return instance.doR5Uid(Arrays.clone(uid));
	}

	public static PubKeyType doR5PubKey(final byte[] pubKey) {
		return instance.doR5PubKey(Arrays.clone(pubKey));
	}

	public static byte[] doR5Rs(final byte[] normalChallenge) {
		return instance.doR5Rs(Arrays.clone(normalChallenge));
	}

	public static byte[] doR5Authid(final byte[] authid) {
		return instance.doR5Authid(Arrays.clone(authid));
	}

	public static String doR5R3IntefaceVersion() {
		return instance.doR5R3IntefaceVersion();
	}

	public static String doR5R2IntefaceVersion() {
		return instance.doR5R2IntefaceVersion();
	}

	public static String doR5LocalIntefaceVersion() {
		return instance.doR5LocalIntefaceVersion();
	}

	public static String doR5ExObjectName(final char[] peigExObjectName) {
		// Unlike doR5SpId, this char array goes to the implementation without Arrays.clone.
		return instance.doR5ExObjectName(peigExObjectName);
	}

	public static SecurityParametersType doR5SecurityParam(final PeigCoreSecurityProfile peigsec, final int param) {
		return instance.doR5SecurityParam(peigsec, param);
	}

	public static byte[] doR5SignedZ(final byte[] z) {
		return instance.doR5SignedZ(Arrays.clone(z));
	}

	public static String doR5SpId(final char[] spid) {
		// spid is the only char-array argument here that passes through Arrays.clone.
		return instance.doR5SpId(Arrays.clone(spid));
	}

	public static MgmtPeigType doR5MgmtPeig(final PeigCoreEncryptedPeigManagementRecord enMgmtRec, final int param) {
		return instance.doR5MgmtPeig(enMgmtRec, param);
	}

	public static String doR5PeigInputType(final PeigInputType inputType) {
		return instance.doR5PeigInputType(inputType);
	}

	public static AuthenticationVectorType doR5AuthVectorItem(final PeigCoreAuthVector vector, final int param) {
		return instance.doR5AuthVectorItem(vector, param);
	}

	public static char[] doPeigSpId(final String spName) {
		return instance.doPeigSpId(spName);
	}

	public static byte[] doPeigUidSP(final byte[] spUid) throws IOException {
		// Any IOException thrown by the implementation is not caught here and reaches the caller.
		return instance.doPeigUidSP(Arrays.clone(spUid));
	}

	public static PeigCoreSecurityProfile doPeigSecurityProfile(final SecurityParametersType permission, final int info) {
		return instance.doPeigSecurityProfile(permission, info);
	}

	public static byte[] doPeigPubKey(final PubKeyType pubkey) throws IOException {
		// The PubKeyType object is passed unchanged; only raw arrays go through Arrays.clone.
		return instance.doPeigPubKey(pubkey);
	}

	public static PeigReturnCode doPeigStatusSP(final String statusSP) {
		return instance.doPeigStatusSP(statusSP);
	}

	public static PeigReturnCode doPeigStatusPEIG(final String statusPEIG) {
		return instance.doPeigStatusPEIG(statusPEIG);
	}

	public static byte[] doPeigSignedItem(final byte[] signedZ) throws IOException {
		return instance.doPeigSignedItem(Arrays.clone(signedZ));
	}

	public static byte[] doPeigAuthid(final byte[] AuthiD) throws IOException {
		return instance.doPeigAuthid(Arrays.clone(AuthiD));
	}

	public static String doPeigVersion(final String peigVersion) {
		return instance.doPeigVersion(peigVersion);
	}

	public static char[] doPeigSpDisplayName(final String spDisplayName) {
		return instance.doPeigSpDisplayName(spDisplayName);
	}

	public static byte[] doPeigSpDisplayIcon(final byte[] spDisplayIcon) throws IOException {
		return instance.doPeigSpDisplayIcon(Arrays.clone(spDisplayIcon));
	}

	public static char[] doPeigUriName(final String spReturnURL) {
		return instance.doPeigUriName(spReturnURL);
	}

	public static char[] doPeigExObjectName(final String exobject) {
		return instance.doPeigExObjectName(exobject);
	}

	public static byte[] doPeigEnX(final byte[] encX) throws IOException {
		return instance.doPeigEnX(Arrays.clone(encX));
	}

	public static PeigObjectMethod doPeigExMethod(final String exObjectMethod) {
		return instance.doPeigExMethod(exObjectMethod);
	}

	public static char[] doPeigReturnName(final String exParamName) {
		return instance.doPeigReturnName(exParamName);
	}

	public static ExtObjectType doR5EncryptedAction(final List<PeigCoreExObjectEncryptedMethodParameter> encryptedAction,
			final int param) {
		// The list reference is handed over as is, together with the conversion parameter.
		return instance.doR5EncryptedAction(encryptedAction, param);
	}

	public static LocalParameterType doR5LocalParameter(LCParamName lcParamName, String regName) {
		return instance.doR5LocalParameter(lcParamName, regName);
	}

	public static List<PeigCoreExObjectEncryptedMethodParameter> doPeigEncryptedAction(
			final ExtObjectType encryptedAction, final int param) throws IOException {
		return instance.doPeigEncryptedAction(encryptedAction, param);
	}

	public static PeigCoreAuthVector doPeigAuthVectorItem(final AuthenticationVectorType pubAuthVector, final int type)
			throws IOException {
		return instance.doPeigAuthVectorItem(pubAuthVector, type);
	}

	public static String doPeigLocalParameterValue(final LCParamName peigLCParamName, LocalParameterType[] result) {
		// The result array is passed as given; the returned String comes straight from the
		// implementation.
		return instance.doPeigLocalParameterValue(peigLCParamName, result);
	}

	public static char[] doPeigLocalParameterName(final LocalParameterType param) {
		return instance.doPeigLocalParameterName(param);
	}

	public static char[] doPeigLocalParameterValue(final LocalParameterType param) {
		return instance.doPeigLocalParameterValue(param);
	}

	public static LocalParameterType doR5LocalParameter(char[] lcParamName, char[] regName) {
		// Both char arrays are passed as given, unlike the spid and byte-array arguments above.
		return instance.doR5LocalParameter(lcParamName, regName);
	}

}
