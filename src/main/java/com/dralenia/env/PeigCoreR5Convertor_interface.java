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

import java.io.IOException;
import java.util.List;

/**
 * 
 * PeigCoreR5Convertor class converting PEIG data related to Core interface
 * to R5 version of data.
 * 
 *
 */
public interface PeigCoreR5Convertor_interface {

	/**
	 * Builds an ADUCIDrequest from a PEIG return code. Implementations are reached through
	 * PeigCoreR5Convertor_ref.instance, whose static methods forward every argument here. Two
	 * pairs of methods are overloads: doR5LocalParameter takes either an LCParamName with a String
	 * or two char arrays, and doPeigLocalParameterValue returns a String for a name and array but
	 * a char array for a single parameter. The doPeig methods that parse R5 byte data declare
	 * IOException, and the facade passes it on unchanged.
	 */
	public abstract ADUCIDrequest doErrorMessage(final PeigReturnCode returnCode);

	/**
	 * Convert sub PEIG return result (success/whoknows) to R5 question
	 * 
	 * @param result
	 *            - sub PEIG return result
	 * @return R5 question
	 */
	public abstract String doR5StatusPEIG(final PeigReturnCode result);

	/**
	 * convert PEIG UID to R5 UID
	 * 
	 * @param uid
	 *            - PEIG UID
	 * @return R5 UID
	 */
	public abstract byte[] doR5Uid(final byte[] uid);

	/**
	 * convert PEIG public key to R5 public key
	 * 
	 * @param pubKey
	 *            - PEIG publik key
	 * @return R5 public key
	 */
	public abstract PubKeyType doR5PubKey(byte[] pubKey);

	/**
	 * Process R5 response on PEIG request
	 * 
	 * @param normalChallenge
	 *            - R5 normal authentication challenge
	 * @return PEIG normal authentication challenge
	 */
	public abstract byte[] doR5Rs(final byte[] normalChallenge);

	/**
	 * Convert AUTHid from Peig format to R5 format
	 * 
	 * @param authid
	 *            - Peig authentication vector
	 * @return R5 authentication vector
	 */
	public abstract byte[] doR5Authid(final byte[] authid);

	/**
	 * get header value to communicate with DRALENIA:R3 server
	 * 
	 * @return interface version
	 */
	public abstract String doR5R3IntefaceVersion();

	/**
	 * get header value to communicate with DRALENIA:R2 server
	 * 
	 * @return interface version
	 */
	public abstract String doR5R2IntefaceVersion();

	/**
	 * get header value to communicate with DRALENIA:LocalFactor server
	 * 
	 * @return interface version
	 */
	public abstract String doR5LocalIntefaceVersion();

	/**
	 * convert Peig external object name to r5 external object name
	 * 
	 * @param peigExObjectName
	 * @return - r5 object name
	 */
	public abstract String doR5ExObjectName(final char[] peigExObjectName);

	/**
	 * Convert Peig security profile to r5 security profile
	 * 
	 * @param peigsec
	 * @param param
	 *            - param how to convert
	 * @return r5 security profile
	 */
	public abstract SecurityParametersType doR5SecurityParam(PeigCoreSecurityProfile peigsec, int param);

	/**
	 * Convert public key signed nonce from Peig implementation to R5
	 * implementation
	 * 
	 * @param z
	 *            - signed nonce using public key
	 * @return - R5 signed nonce using public key
	 */
	public abstract byte[] doR5SignedZ(byte[] z);

	/**
	 * Convert Peig security point to text names for R5 interface
	 * 
	 * @param spid
	 * @return r5 name of security point
	 */
	public abstract String doR5SpId(final char[] spid);

	/**
	 * Converts an encrypted PEIG management record into the R5 management type. As with the other
	 * int arguments, param selects how the conversion is done.
	 */
	public abstract MgmtPeigType doR5MgmtPeig(PeigCoreEncryptedPeigManagementRecord enMgmtRec, int param);

	/**
	 * convert peig varieties into the R5 varieties
	 * 
	 * @param inputType
	 * @return - R5 varieties
	 */
	public abstract String doR5PeigInputType(PeigInputType inputType);

	/**
	 * Convert Peig autentication vector to R5 authentication vector
	 * 
	 * @param vector
	 * @param param
	 * @return R5 authentication vector
	 */
	public abstract AuthenticationVectorType doR5AuthVectorItem(final PeigCoreAuthVector vector, final int param);

	/**
	 * Convert Peig form of encrypted action to R5 form of encrypted action
	 * 
	 * @param encryptedAction
	 * @param param
	 * @return R5 form of encrypted action
	 */
	public abstract ExtObjectType doR5EncryptedAction(List<PeigCoreExObjectEncryptedMethodParameter> encryptedAction,
			int param);

	/**
	 * Create R5 local parameter from Peig local parameter name and value
	 * 
	 * @param lcParamName
	 * @param regName
	 * @return R5 local parameter
	 */
	public abstract LocalParameterType doR5LocalParameter(LCParamName lcParamName, String regName);

	/**
	 * Create R5 local parameter from name and value
	 * 
	 * @param lcParamName
	 * @param regName
	 * @return R5 local parameter
	 */
	public abstract LocalParameterType doR5LocalParameter(char[] lcParamName, char[] regName);

	/**
	 * Convert R5 security point name to Peig security point name
	 * 
	 * @param spName
	 * @return - Peig security point name
	 */
	public abstract char[] doPeigSpId(String spName);

	/**
	 * Convert R5 PEIG UID to Peig UID
	 * 
	 * @param spUid
	 * @return Peig UID
	 * @throws IOException
	 */
	public abstract byte[] doPeigUidSP(byte[] spUid) throws IOException;

	/**
	 * Convert R5 security profile feature to Peig security profile feature
	 * 
	 * @param permission
	 * @param info
	 *            - strategy how to convert R5 security profile to Peig security
	 *            profile
	 * @return - Peig PEIG security profile
	 */
	public abstract PeigCoreSecurityProfile doPeigSecurityProfile(SecurityParametersType permission, final int info);

	/**
	 * Convert R5 format of public key to Peig format of public key
	 * 
	 * @param pubkey
	 * @return Peig format of public key
	 * @throws IOException
	 */
	public abstract byte[] doPeigPubKey(PubKeyType pubkey) throws IOException;

	/**
	 * Convert R5 security point status of R5 security point status to sub PEIG
	 * security point status
	 * 
	 * @param statusSP
	 * @return sub PEIG security point status
	 */
	public abstract PeigReturnCode doPeigStatusSP(final String statusSP);

	/**
	 * convert R5 status PEIG into the sub PEIG status
	 * 
	 * @param statusPEIG
	 * @return sub PEIG status
	 */
	public abstract PeigReturnCode doPeigStatusPEIG(String statusPEIG);

	/**
	 * Convert R5 signed public key nonce (signed by Peig) to Peig format of R5
	 * signed nonce
	 * 
	 * @param signedZ
	 * @return Peig format of signed public key nonce
	 * @throws IOException
	 */
	public abstract byte[] doPeigSignedItem(byte[] signedZ) throws IOException;

	/**
	 * Convert R5 format of authentication/registration vector to Peig format
	 * 
	 * @param AuthiD
	 * @return Peig format of R5 format of authentication/registration vector
	 * @throws IOException
	 */
	public abstract byte[] doPeigAuthid(byte[] AuthiD) throws IOException;

	/**
	 * convert R5 external object name to Peig external object name
	 * 
	 * @param exobject
	 * @return Peig external object name
	 */
	public abstract char[] doPeigExObjectName(String exobject);

	/**
	 * Convert R5 encrypted value to Peig form
	 * 
	 * @param encX
	 * @return - Peig form of encrypted value
	 * @throws IOException
	 */
	public abstract byte[] doPeigEnX(byte[] encX) throws IOException;

	/**
	 * Convert R5 name of external method to Peig external method
	 * 
	 * @param exObjectMethod
	 * @return Peig external method
	 */
	public abstract PeigObjectMethod doPeigExMethod(String exObjectMethod);

	/**
	 * Convert R5 param name to Peig param name
	 * 
	 * @param exParamName
	 * @return Peig param name
	 */
	public abstract char[] doPeigReturnName(String exParamName);

	/**
	 * Convert R5 form of Peig encrypted action to Peig form of encrypted action
	 * 
	 * @param encryptedAction
	 * @param param
	 *            - strategy how to convert R5 form of Peig encrpted action to
	 *            Peig form of Peig encrypted action
	 * @return Peig form of encrypted action
	 */
	public abstract List<PeigCoreExObjectEncryptedMethodParameter> doPeigEncryptedAction(ExtObjectType encryptedAction,
			final int param) throws IOException;

	/**
	 * Convert R5 form of authentication/registration vector to Peig form of
	 * authentication/registration vector
	 * 
	 * @param pubAuthVector
	 * @param type
	 *            - how to convert R5 authentication/registration vector
	 * @return Peig form authentication/registration vector
	 * @throws IOException
	 */
	public abstract PeigCoreAuthVector doPeigAuthVectorItem(final AuthenticationVectorType pubAuthVector, final int type)
			throws IOException;

	/**
	 * Convert R5 local factor parameters to Peig local factor parameter
	 * 
	 * @param peigLCParamName
	 * @param result
	 * @return sub PEIG local factor parameter
	 */
	public abstract String doPeigLocalParameterValue(LCParamName peigLCParamName, LocalParameterType[] result);

	/**
	 * Convert R5 form of local parameter name to sub PEIG local parameter name
	 * 
	 * @param param
	 * @return sub PEIG local parameter name
	 */
	public abstract char[] doPeigLocalParameterName(LocalParameterType param);

	/**
	 * Convert R5 form of local parameter to sub PEIG local factor parameter
	 * value
	 * 
	 * @param param
	 * @return sub PEIG local factor parameter
	 */
	public abstract char[] doPeigLocalParameterValue(LocalParameterType param);

	/**
	 * convert R5 security point icon to Peig form of icon
	 * 
	 * @param spDisplayIcon
	 * @return Peig form of security point icon
	 * @throws IOException
	 */
	public abstract byte[] doPeigSpDisplayIcon(byte[] spDisplayIcon) throws IOException;

	/**
	 * convert R5 version of interface between PEIG1.X and PEIGX.X in Peig form
	 * 
	 * @param peigVersion
	 * @return Peig form of version
	 */
	public abstract String doPeigVersion(String peigVersion);

	/**
	 * convert R5 name of security point to Peig form of security point name
	 * 
	 * @param spDisplayName
	 * @return Peig form of security point name
	 */
	public abstract char[] doPeigSpDisplayName(String spDisplayName);

	/**
	 * convert R5 text of URL to Peig form of URL text
	 * 
	 * @param spReturnURL
	 * @return Peig form of URL text
	 */
	public abstract char[] doPeigUriName(String spReturnURL);

}
