/*
 * Runs one binding exchange between this proxy and the AIM server, and routes its outcome to the
 * local PEIG through the IO environment. start sends a binding request and checks each response
 * with verifyResponse, which decrypts a session value X with the static key pair and checks a
 * keyed signature over the response fields. It then branches on the status: it can hand off to the
 * local PEIG, show a QR code and poll with wait requests (checked by verifyStatus), retry, or
 * stop. Results become a PeigCoreResult via doApplyResult, and requestAimStop sends stop requests.
 * powerOn must run before start, because every run reads the shared key pair.
 */
package com.dralenia.binding;

import com.dralenia.common.log.ExceptionListener;
import com.dralenia.env.PeigCryptoServices;
import com.dralenia.exception.NetworkOperationException;
import com.dralenia.exception.PeigSecondarySecurityException;
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.iface.ADUCIDbinding;
import com.dralenia.iface.ADUCIDbindingResponse;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.iface.EmptyType;
import com.dralenia.iface.ModuleInfoType;
import com.dralenia.peig.communication.PeigSender;
import com.dralenia.peig_core.PeigCoreConstants;
import com.dralenia.peig_core.PeigCoreInput;
import com.dralenia.peig_core.PeigCoreMath;
import com.dralenia.peig_core.PeigCoreResult;
import com.dralenia.peig_core.PeigCoreSecurityProfile;
import com.dralenia.peig_core.PeigCoreUkpY;
import com.dralenia.peig_core.enums.PPStatus;
import com.dralenia.peig_core.enums.PeigFinalActionType;
import com.dralenia.peig_core.enums.PeigInputType;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.tools.Arrays;

import java.security.KeyPair;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PeigProxyBindingControl {

	/**
	 * Transport used for every request to the AIM endpoint, including the stop requests in
	 * requestAimStop.
	 */
	protected PeigSender peigSender;
	/**
	 * Platform side: shows messages, the QR code and results, runs the local PEIG, and supplies
	 * module info and the proxy status.
	 */
	protected BindingCoreIOEnv bindingCoreIO;
	private String aimEndpoint;
	/**
	 * Module info sent with each binding request; a LinkedHashSet keeps insertion order and drops
	 * entries equal to ones already held. requestAimStop clears it.
	 */
	private Set<ModuleInfoType> modules;
	
	public PeigProxyBindingControl(PeigSender peigSender, BindingCoreIOEnv bindingCoreIO, String aimEndpoint) {
		super();
		this.peigSender = peigSender;
		this.bindingCoreIO = bindingCoreIO;
		this.aimEndpoint = aimEndpoint;
		modules = new LinkedHashSet<ModuleInfoType>();
	}
	
	/**
	 * Null is ignored, so callers can pass getter results straight through.
	 */
	public void addModuleInfo(ModuleInfoType moduleInfoType){
		if (moduleInfoType != null)
			modules.add(moduleInfoType);
	}
	
	public void addModulesInfo(Collection<ModuleInfoType> moduleInfoTypes){
		if (moduleInfoTypes != null)
			modules.addAll(moduleInfoTypes);
	}

	/**
	 * Shared by all instances and set only by powerOn; its public key is sent to AIM and goes into
	 * the binding digests, and its private key decrypts the EX value.
	 */
	private static KeyPair ppKeyPair;
	private byte[] bindingId = null;
	/**
	 * Session secret decrypted from the EX field in verifyResponse; it is the signature key for
	 * later responses and an input to the binding digests.
	 */
	private byte[] bindingValueX;
	/**
	 * Accumulator for the last response's signed fields; it is rebuilt for each response, so field
	 * order must match the order the server signs in.
	 */
	private PeigCoreUkpY bindingValueY;
	/**
	 * Version index from getVersion; verifyResponse overwrites it with the server's version, and
	 * verifyStatus requires wait responses to match it.
	 */
	private int bindingVersion = PeigCoreConstants.PEIG_CURRENT_VERSION;

	/**
	 * A do-while loop sends the binding request again only when a case sets rerun; a response with
	 * no statusSp ends the run without applying a result.
	 */
	public void start(final PeigCoreInput input, final PeigInputType inputType) {
		PeigReturnCode returnStatus = PeigReturnCode.PEIG_RC_NER;
		ADUCIDbindingResponse resp = null;
		// Holds the platform-neutral input type used when a version retry rewrites the request.
		PeigInputType localInputType = inputType;
		try {
			// QR code and push inputs skip the AIM exchange: the local PEIG handles them and its
			// result is applied at once.
			if (inputType == PeigInputType.PEIG_INP_TYPE_QR_CODE || 
				inputType == PeigInputType.PEIG_INP_TYPE_ANDROID_QR_CODE ||
				inputType == PeigInputType.PEIG_INP_TYPE_IOS_QR_CODE || 
				inputType == PeigInputType.PEIG_INP_TYPE_IOS_PUSH_NOTIFICATION || 
				inputType == PeigInputType.PEIG_INP_TYPE_ANDROID_PUSH_NOTIFICATION) {
				PeigCoreResult localResult = doRequestLocalPeig(input, inputType);
				doApplyResult(localResult, inputType);
				return;
			}

			addModuleInfo(bindingCoreIO.getPeigProxyModuleInfo());
			addModuleInfo(bindingCoreIO.getPeigModuleInfo());

			// When the input has no binding id, there is nothing to bind, so the user sees the
			// no-activity message and AIM is never contacted.
			bindingId = Arrays.clone(input.getBindingId());

			if (bindingId == null) {
				doDisplayNoActivityMessage();
				return;
			}

			final ADUCIDbinding param = new ADUCIDbinding();
			for (final ModuleInfoType mit : modules) {
				param.getModuleInfo().add(mit);
			}
			param.setVersion(BindingConvertor_ref.doR3BindingIntefaceVersion(bindingVersion));
			param.setBindingId(BindingConvertor_ref.doR3AuthId(bindingId));
			param.setPeigInputType(BindingConvertor_ref.doR3PeigInputType(inputType));
			// This throws if powerOn has not run; the catch block below then reports the error.
			param.setPpPublicKey(BindingConvertor_ref.doR3PubKey(ppKeyPair.getPublic().getEncoded()));

			boolean rerun = false;
			byte[] bindingKey = null;
			char[] lastUrl = null;
			do {
				resp = doRequestAIM(param);
				// verifyResponse runs before the null-version check so that bindingVersion and
				// bindingValueX are set; if the version is null, the next check throws.
				returnStatus = verifyResponse(resp);
				rerun = false;

				if (resp.getVersion() == null) {
					throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
				}

				// getVersion returns 0 for an unknown version, so for an internal browser both
				// unknown and low indices end the run here with a no-activity result.
				if (getVersion(BindingConvertor_ref.doPpVersion(resp.getVersion())) <= 9 && inputType == PeigInputType.PEIG_INP_TYPE_INTERNAL_BROWSER) {
					doDisplayNoActivityMessage();
					requestAimStop(PPStatus.PP_STATUS_NO_ACTION, bindingId);
					doApplyResult(null, Arrays.clone(input.getAuthId()), null, inputType, PeigReturnCode.PEIG_RC_NTD);
					return;
				}

				if (resp.getStatusSp() != null) {
					PeigReturnCode aimReturnStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
					// The AIM return status, when present, becomes the code that doApplyResult
					// maps to a final action; otherwise it stays UNKNOWN.
					if (resp.getReturnStatus() != null) {
						aimReturnStatus = BindingConvertor_ref.doPpStatusSP(resp.getReturnStatus());
					}
					switch (returnStatus) {
						case AIM_RC_SLP:
						case AIM_RC_SLP_TLS: {
							// The derived key replaces the input's binding key before the local
							// PEIG is called, so the PEIG sees the AIM-bound key.
							bindingKey = doPpBindingKey(resp, input);
							input.setBindingKey(bindingKey);
							doApplyResult(doRequestLocalPeig(input, inputType), inputType);
							break;
						}
						case AIM_RC_DLQ:
						case AIM_RC_DLQ_TLS:
						case AIM_RC_DLQ_CERT0:
						case AIM_RC_DLQ_CERT2:
						case AIM_RC_DLQ_CERT:
						case AIM_RC_DLQ_CERT3: {
							// Two-device flow: display a QR code, then poll AIM with wait requests
							// until it stops answering with keep-alive.
							lastUrl = resp.getReturnUri() == null ? null : BindingConvertor_ref.doPpUrl(resp.getReturnUri());
							// The key is derived before the TLS certificate is cleared, because
							// the CERT statuses put that certificate into the digest.
							bindingKey = doPpBindingKey(resp, input);
							input.setTlsBindingCert(null);
							doRequestLocalQrDisplay(input, bindingKey, inputType);
							final EmptyType emptyContent = new EmptyType();
							final ADUCIDbinding paramBindingWait = new ADUCIDbinding();
							paramBindingWait.setWait(emptyContent);
							paramBindingWait.setBindingId(BindingConvertor_ref.doR3AuthId(bindingId));
							// The wait request carries a version only from R4_0 on.
							if (bindingVersion >= PeigCoreConstants.DRALENIA_VERSION_R4_0)
								paramBindingWait.setVersion(BindingConvertor_ref.doR3BindingIntefaceVersion(bindingVersion));
							ADUCIDbindingResponse waitResp;
							PeigReturnCode waitStatus;
							// Each BKA (keep-alive) reply is polled again; aimReturnStatus follows
							// the latest reply that has a return status.
							do {
								waitResp = doRequestAIM(paramBindingWait);
								waitStatus = verifyStatus(waitResp);
								if (waitResp.getReturnStatus() != null) {
									aimReturnStatus = BindingConvertor_ref.doPpStatusSP(waitResp.getReturnStatus());
								}
							} while (waitStatus == PeigReturnCode.AIM_RC_BKA);

							doClearLocalQrDisplay();

							// Error and timeout end the flow with no auth key; the return URL is
							// taken from the first binding response, not the wait reply.
							if (waitStatus == PeigReturnCode.PEIG_RC_ERR) {
								lastUrl = resp.getReturnUri() == null ? null : BindingConvertor_ref.doPpUrl(resp.getReturnUri());
								doDisplayErrorMessage();
								doApplyResult(lastUrl, Arrays.clone(input.getAuthId()), null, inputType,
										aimReturnStatus);
								break;
							} else if (waitStatus == PeigReturnCode.AIM_RC_BTO) {
								lastUrl = resp.getReturnUri() == null ? null : BindingConvertor_ref.doPpUrl(resp.getReturnUri());
								doDisplayTimeoutMessage();
								doApplyResult(lastUrl, Arrays.clone(input.getAuthId()), null, inputType,
										aimReturnStatus);
								break;
							}

							// A PIS status means one more wait cycle is needed; this second loop
							// does not update aimReturnStatus.
							if (BindingConvertor_ref.doPpStatusSP(waitResp.getStatusSp()) == PeigReturnCode.AIM_RC_PIS) {
								do {
									waitResp = doRequestAIM(paramBindingWait);
									waitStatus = verifyStatus(waitResp);
								} while (waitStatus == PeigReturnCode.AIM_RC_BKA);
							}
							
							// The auth key is the digest of X and the proxy public key with no
							// URL, and it is produced only when the last wait status is OK.
							doApplyResult(lastUrl, Arrays.clone(input.getAuthId()),
									waitStatus == PeigReturnCode.PEIG_RC_OK ? doBindingDigest(
											bindingValueX, ppKeyPair.getPublic().getEncoded(), null) : null, inputType,
									aimReturnStatus);
							break;
						}
						case PEIG_RC_NTD: {
							lastUrl = resp.getReturnUri() == null ? null : BindingConvertor_ref.doPpUrl(resp.getReturnUri());
							doDisplayNoActivityMessage();
							requestAimStop(PPStatus.PP_STATUS_NO_ACTION, bindingId);
							doApplyResult(lastUrl, Arrays.clone(input.getAuthId()), null, inputType, aimReturnStatus);
							break;
						}
						case AIM_RC_STO:
						// An error status from verifyResponse also ends up here.
						case PEIG_RC_ERR: {
							lastUrl = resp.getReturnUri() == null ? null : BindingConvertor_ref.doPpUrl(resp.getReturnUri());
							doDisplayErrorMessage();
							byte[] authId = Arrays.clone(input.getAuthId());
							// UNKNOWN is replaced by NTD so that doApplyResult gets a code it maps
							// to a final action.
							if (aimReturnStatus == PeigReturnCode.PEIG_RC_UNKNOWN)
								aimReturnStatus = PeigReturnCode.PEIG_RC_NTD;
							doApplyResult(lastUrl, authId, null, inputType, aimReturnStatus);
							break;
						}
						case AIM_RC_WAIT_FOR_BINDING_KEY_TLS: {
							rerun = true;
							// Server is not ready with the TLS binding key; getWaitDelay(200) is
							// called and the same request is sent again.
							PeigCoreMath.getWaitDelay(200);
							break;
						}
						case PEIG_RC_UV: {
							// At R3_1 there is no fallback: the user sees an error and the loop
							// ends without applying a result.
							if (bindingVersion == PeigCoreConstants.DRALENIA_VERSION_R3_1) {
								doDisplayErrorMessage();
								break;
							} else {
								// retry with binding version 5 and the platform-neutral input types
								bindingVersion = 5;
								rerun = true;
								param.setVersion(BindingConvertor_ref.doR3BindingIntefaceVersion(bindingVersion));
								// Android and iOS URI-scheme and QR types collapse to their
								// neutral forms; any other type is sent unchanged.
								switch (inputType) {
									case PEIG_INP_TYPE_ANDROID_URI_SCHEMA: {
										localInputType = PeigInputType.PEIG_INP_TYPE_URI_SCHEMA;
										break;
									}
									case PEIG_INP_TYPE_IOS_URI_SCHEMA: {
										localInputType = PeigInputType.PEIG_INP_TYPE_URI_SCHEMA;
										break;
									}
									case PEIG_INP_TYPE_ANDROID_QR_CODE: {
										localInputType = PeigInputType.PEIG_INP_TYPE_QR_CODE;
										break;
									}
									case PEIG_INP_TYPE_IOS_QR_CODE: {
										localInputType = PeigInputType.PEIG_INP_TYPE_QR_CODE;
										break;
									}
									default: {
										localInputType = inputType;
										break;
									}
								}
								param.setPeigInputType(BindingConvertor_ref.doR3PeigInputType(localInputType));
							}
							break;
						}
						default: {
							throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
						}
					}

				}
			} while (rerun);
		} catch (final Exception e) {
			try {
				// Any failure inside start, including the security exceptions from the verify
				// methods, arrives here.
				PeigCoreMath.getRandomDelay(1);
				ExceptionListener.catchProcessException(e);
				// Network failures and failures before any response return without a stop request;
				// the other cases fall through to requestAimStop with a null binding id.
				if (e instanceof NetworkOperationException) {
					this.bindingCoreIO.doDisplayMessage(PeigReturnCode.PEIG_RC_NTE);
					return;
				} else if (resp == null) {
					this.bindingCoreIO.doDisplayMessage(PeigReturnCode.PEIG_RC_NER);
					return;
				} else if (resp.getErrorMessage() != null) {
					this.bindingCoreIO.doDisplayMessage(PeigReturnCode.PEIG_RC_SCE);
				} else {
					this.bindingCoreIO.doDisplayMessage(PeigReturnCode.PEIG_RC_ERR);
				}
			} catch (final Exception fatalE) {
				// If showing the message itself fails, the method returns silently and no stop
				// request is sent.
				return;
			}
			requestAimStop(PPStatus.PP_STATUS_ERROR, null);
		}
	}
	
	/**
	 * Tells AIM that the user refused the QR code for the given binding id.
	 */
	public void cancelRequest(byte[] bindingId) {
		requestAimStop(PPStatus.PP_STATUS_QR_REFUSED, bindingId);
	}

	/**
	 * Must run before start; it replaces the key pair shared by all instances.
	 */
	public static void powerOn() throws Exception {
		ppKeyPair = getNewKeyPair();
	}

	/**
	 * Returns the status from statusSp, or PEIG_RC_ERR for a missing version, an error status, an
	 * error message, or a missing signature at version index 6 or higher. It throws
	 * PeigSecondarySecurityException when the signature does not verify.
	 */
	private PeigReturnCode verifyResponse(final ADUCIDbindingResponse resp) throws Exception {
		final PeigReturnCode returnStatus = BindingConvertor_ref.doPpStatusSP(resp.getStatusSp());
		
		if (resp.getVersion() == null) {
			return PeigReturnCode.PEIG_RC_ERR;
		} else {
			bindingVersion = getVersion(BindingConvertor_ref.doPpVersion(resp.getVersion()));
		}

		if (returnStatus == PeigReturnCode.PEIG_RC_ERR) {
			return PeigReturnCode.PEIG_RC_ERR;
		}

		if (resp.getErrorMessage() != null) {
			return PeigReturnCode.PEIG_RC_ERR;
		}

		// Signed data: the literal BIND, statusSp, the optional return status and URI, bindingId
		// and the encrypted X, in this order.
		bindingValueY = new PeigCoreUkpY();
		bindingValueY.update("BIND", BindingCore.getPeigProxySignatureCoding());
		bindingValueY.updateStatus(BindingConvertor_ref.doPpStatusSP(resp.getStatusSp()),
				BindingCore.getPeigProxySignatureCoding());
		if (resp.getReturnStatus() != null) {
			bindingValueY.updateStatus(BindingConvertor_ref.doPpStatusSP(resp.getReturnStatus()),
					BindingCore.getPeigProxySignatureCoding());
		}
		if (resp.getReturnUri() != null) {
			bindingValueY.update(BindingConvertor_ref.doPpUrl(resp.getReturnUri()),
					BindingCore.getPeigProxySignatureCoding());
		}
		bindingValueY.update(bindingId);
		if (resp.getEX() != null) {
			bindingValueY.update(BindingConvertor_ref.doPpEnX(resp.getEX()));
			// X is decrypted after its encrypted form is added to Y, and before the signature
			// check, which uses it as the key.
			bindingValueX = PeigCryptoServices.doAsymetricMessageDecrypt(BindingConvertor_ref.doPpEnX(resp.getEX()),
					ppKeyPair.getPrivate(), BindingCore.getPeigProxyCipherTransformation());
		}
		if (resp.getSY() != null) {
			// A false result and any exception inside verification both become
			// PeigSecondarySecurityException.
			try {
				if (doSessionUkpVerify(bindingValueY.getY(), BindingConvertor_ref.doPpSignedItem(resp.getSY()),
						bindingValueX) == false) {
					throw new PeigSecondarySecurityException("PEIG Core - cryptographic error ");
				}
			} catch (final Exception e1) {
				throw new PeigSecondarySecurityException("PEIG Core - cryptographic error ");
			}
		} else {
			int version = getVersion(BindingConvertor_ref.doPpVersion(resp.getVersion()));
			if (version >= 6)
				return PeigReturnCode.PEIG_RC_ERR;
		}

		return returnStatus;
	}

	/**
	 * Checks wait replies: the version must equal the one fixed by verifyResponse, and indices
	 * below 6 return the status without a signature check. It relies on bindingValueX from an
	 * earlier verifyResponse call.
	 */
	private PeigReturnCode verifyStatus(final ADUCIDbindingResponse resp) throws Exception {
		final PeigReturnCode returnStatus = BindingConvertor_ref.doPpStatusSP(resp.getStatusSp());
		
		if (resp.getVersion() == null) {
			return PeigReturnCode.PEIG_RC_ERR;
		}
		
		int version = getVersion(BindingConvertor_ref.doPpVersion(resp.getVersion()));
		
		if (bindingVersion != version) {
			return PeigReturnCode.PEIG_RC_ERR;
		}
		
		if (version < 6) {
			return returnStatus;
		}

		if (resp.getErrorMessage() != null) {
			return PeigReturnCode.PEIG_RC_ERR;
		}
		
		// Unlike verifyResponse, only statusSp and the optional return status are signed here;
		// there is no BIND tag and no binding id.
		bindingValueY = new PeigCoreUkpY();
		bindingValueY.updateStatus(BindingConvertor_ref.doPpStatusSP(resp.getStatusSp()),
				BindingCore.getPeigProxySignatureCoding());
		
		if (resp.getReturnStatus() != null) {
			bindingValueY.updateStatus(BindingConvertor_ref.doPpStatusSP(resp.getReturnStatus()),
					BindingCore.getPeigProxySignatureCoding());
		}

		// A wait reply must not carry a new X.
		if (resp.getEX() != null) {
			throw new PeigSecondarySecurityException("PEIG Core - unsupported feature ");
		}

		if (resp.getSY() != null) {
			if (bindingValueX == null)
				throw new PeigSecondarySecurityException("PEIG Core - unsupported feature ");
			try {
				if (doSessionUkpVerify(bindingValueY.getY(), BindingConvertor_ref.doPpSignedItem(resp.getSY()),
						bindingValueX) == false) {
					throw new PeigSecondarySecurityException("PEIG Core - cryptographic error ");
				}
			} catch (final Exception e1) {
				throw new PeigSecondarySecurityException("PEIG Core - cryptographic error ");
			}
		} else
			return PeigReturnCode.PEIG_RC_ERR;

		return returnStatus;
	}

	/**
	 * Chooses the binding key from statusSp. The TLS statuses reuse a copy of the input's key, and
	 * the CERT statuses digest the input key and auth id with different certificates. The default
	 * digests X, the public key and the return URL, with the input key in front when one is set
	 * and the version is R4_2 or higher.
	 */
	private byte[] doPpBindingKey(final ADUCIDbindingResponse resp, final PeigCoreInput input) throws Exception {

		if (BindingConvertor_ref.doPpStatusSP(resp.getStatusSp()) == PeigReturnCode.AIM_RC_SLP_TLS) {
			return Arrays.clone(input.getBindingKey());
		} else if (BindingConvertor_ref.doPpStatusSP(resp.getStatusSp()) == PeigReturnCode.AIM_RC_DLQ_TLS) {
			return Arrays.clone(input.getBindingKey());
		} else if (BindingConvertor_ref.doPpStatusSP(resp.getStatusSp()) == PeigReturnCode.AIM_RC_DLQ_CERT) {
			return doBindingDigest(input.getBindingKey(), input.getAuthId(), input.getTlsBindingCert(), bindingValueX,
					ppKeyPair.getPublic().getEncoded(), BindingConvertor_ref.doPpUrl(resp.getReturnUri()));
		} else if (BindingConvertor_ref.doPpStatusSP(resp.getStatusSp()) == PeigReturnCode.AIM_RC_DLQ_CERT0) {
			return doBindingDigest(input.getBindingKey(), input.getAuthId(), null, bindingValueX,
					ppKeyPair.getPublic().getEncoded(), BindingConvertor_ref.doPpUrl(resp.getReturnUri()));
		} else if (BindingConvertor_ref.doPpStatusSP(resp.getStatusSp()) == PeigReturnCode.AIM_RC_DLQ_CERT2) {
			return doBindingDigest(input.getBindingKey(), input.getAuthId(), getR3Certificate(), bindingValueX,
					ppKeyPair.getPublic().getEncoded(), BindingConvertor_ref.doPpUrl(resp.getReturnUri()));
		} else if (BindingConvertor_ref.doPpStatusSP(resp.getStatusSp()) == PeigReturnCode.AIM_RC_DLQ_CERT3) {
			return doBindingDigest(input.getBindingKey(), input.getAuthId(), input.getTlsBindingCert(), getR3Certificate(), bindingValueX,
					ppKeyPair.getPublic().getEncoded(), BindingConvertor_ref.doPpUrl(resp.getReturnUri()));
		} else{
			if (input.getBindingKey() != null && bindingVersion >= PeigCoreConstants.DRALENIA_VERSION_R4_2)
				return doBindingDigest(input.getBindingKey(), bindingValueX, ppKeyPair.getPublic().getEncoded(),
						BindingConvertor_ref.doPpUrl(resp.getReturnUri()));
			else
				return doBindingDigest(bindingValueX, ppKeyPair.getPublic().getEncoded(), BindingConvertor_ref.doPpUrl(resp
						.getReturnUri()));
		}
	}

	/**
	 * The algorithm and size come from BindingCore; the pair is stored by powerOn.
	 */
	private static KeyPair getNewKeyPair() throws Exception {
		final PeigCoreSecurityProfile pai = new PeigCoreSecurityProfile();
		pai.setAsymetricKeyAlgorithm(BindingCore.getAsymetricKeyAlgorithm());
		pai.setAsymetricKeySize(BindingCore.getAsymetricKeySize());
		return PeigCryptoServices.generateAssymetricKeyPair(pai);
	}

	/**
	 * Each overload feeds its parts into a fresh PeigCoreUkpY in argument order, encodes the URL
	 * with the signature coding, and hashes with BindingCore's algorithm; changing the order
	 * changes the key.
	 */
	private byte[] doBindingDigest(final byte[] part1, final byte[] part2, final char[] ppReturnUri)
			throws Exception {
		final PeigCoreUkpY ve = new PeigCoreUkpY();
		ve.update(part1);
		ve.update(part2);
		ve.update(ppReturnUri, BindingCore.getPeigProxySignatureCoding());
		return PeigCryptoServices.doDigest(ve.getY(), BindingCore.getHashAlgorithm());
	}

	private byte[] doBindingDigest(final byte[] part1, final byte[] part2, final byte[] part3, final char[] ppReturnUri)
			throws Exception {
		final PeigCoreUkpY ve = new PeigCoreUkpY();
		ve.update(part1);
		ve.update(part2);
		ve.update(part3);
		ve.update(ppReturnUri, BindingCore.getPeigProxySignatureCoding());
		return PeigCryptoServices.doDigest(ve.getY(), BindingCore.getHashAlgorithm());
	}

	private byte[] doBindingDigest(final byte[] part1, final byte[] part2, final byte[] part3, final byte[] part4,
			final byte[] part5, final char[] ppReturnUri) throws Exception {
		final PeigCoreUkpY ve = new PeigCoreUkpY();
		ve.update(part1);
		ve.update(part2);
		ve.update(part3);
		ve.update(part4);
		ve.update(part5);
		ve.update(ppReturnUri, BindingCore.getPeigProxySignatureCoding());
		return PeigCryptoServices.doDigest(ve.getY(), BindingCore.getHashAlgorithm());
	}

	private byte[] doBindingDigest(final byte[] part1, final byte[] part2, final byte[] part3, final byte[] part4,
			final byte[] part5, final byte[] part6, final char[] ppReturnUri) throws Exception {
		final PeigCoreUkpY ve = new PeigCoreUkpY();
		ve.update(part1);
		ve.update(part2);
		ve.update(part3);
		ve.update(part4);
		ve.update(part5);
		ve.update(part6);
		ve.update(ppReturnUri, BindingCore.getPeigProxySignatureCoding());
		return PeigCryptoServices.doDigest(ve.getY(), BindingCore.getHashAlgorithm());
	}

	/**
	 * Returns false on a missing signed value or signature, without computing anything. Otherwise
	 * it recomputes the session signature over ukp, keyed by hmacKey, and compares it with the
	 * given signature.
	 */
	public boolean doSessionUkpVerify(byte[] ukp, byte[] signature, byte[] hmacKey) throws Exception {
		if (ukp == null) {
			return false;
		}

		if (signature == null) {
			return false;
		}

		return Arrays.areEqual(PeigCryptoServices.doUkpSessionSignature(ukp, hmacKey,
				BindingCore.getPeigProxyHmacAlgorithm(), BindingCore.getPeigProxySignatureCoding()), signature);
	}

	/**
	 * Package-private one-line delegates from here on; start and its helpers reach the sender and
	 * IO environment only through them.
	 */
	ADUCIDbindingResponse doRequestAIM(ADUCIDbinding request) throws NetworkOperationException {
		return peigSender.doRequestAIM(request, aimEndpoint);
	}
	
	ADUCIDresponse doRequestAIM(ADUCIDrequest request) throws NetworkOperationException {
		return peigSender.transportXML(request, aimEndpoint);
	}
	
	void doApplyResult(PeigCoreResult result, PeigInputType inputType) {
		bindingCoreIO.doApplyResult(result, inputType);
	}

	void doApplyResult(char[] ppReturnUri, final byte[] authId, final byte[] authKey, final PeigInputType inputType,
			final PeigReturnCode returnCode) {
		PeigFinalActionType finalAction = null;
		// final action is selected by the position of the return code in PeigReturnCode
		switch (returnCode.ordinal()) {
			case 17: {
				finalAction = PeigFinalActionType.NOTHING_TO_DO;
				break;
			}
			case 129: {
				finalAction = PeigFinalActionType.OPEN_URL;
				break;
			}
			case 127: {
				finalAction = PeigFinalActionType.CLOSE_PEIG;
				break;
			}
			case 131: {
				finalAction = PeigFinalActionType.BACK_TO_CALLER;
				break;
			}
			case 133: {
				finalAction = PeigFinalActionType.OPEN_INTERNAL_BROWSER;
				break;
			}
			case 134: {
				finalAction = PeigFinalActionType.OPEN_SECURED_INTERNAL_BROWSER;
				break;
			}
			case 128: {
				finalAction = PeigFinalActionType.SEND_URL_CMD;
				break;
			}
			case 130: {
				finalAction = PeigFinalActionType.BACK_TO_READER;
				break;
			}
			default: {
				// From R4_0 on, an unmapped code throws; start's catch block then reports it as an
				// error.
				if (bindingVersion >= PeigCoreConstants.DRALENIA_VERSION_R4_0)
					throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
				finalAction = PeigFinalActionType.VERSION_3_1_COMPATIBILITY;
				break;
			}
		}
		PeigCoreResult result = new PeigCoreResult();
		result.setAuthId(authId);
		result.setAuthKey(authKey);
		// A null URL leaves the return name unset.
		if (ppReturnUri != null)
			result.setPeigReturnName(new String(ppReturnUri));
		result.setPeigFinalAction(finalAction);
		this.bindingCoreIO.doApplyResult(result, inputType);
	}
	
	PeigCoreResult doRequestLocalPeig(PeigCoreInput input, PeigInputType inputType) throws Exception {
		return bindingCoreIO.doRequestLocalPeig(input, inputType);
	}
	
	void doRequestLocalQrDisplay(PeigCoreInput input, byte[] aimKey, PeigInputType inputType) {
		bindingCoreIO.doRequestLocalQrDisplay(input, aimKey, inputType);
	}

	void doDisplayNoActivityMessage() {
		this.bindingCoreIO.doDisplayMessage(PeigReturnCode.PEIG_RC_NTD);
	}
	
	void doDisplayTimeoutMessage() {
		this.bindingCoreIO.doDisplayMessage(PeigReturnCode.AIM_RC_BTO);
	}

	void doDisplayErrorMessage() {
		this.bindingCoreIO.doDisplayMessage(PeigReturnCode.PEIG_RC_ERR);
	}

	void doClearLocalQrDisplay() {
		bindingCoreIO.doClearLocalQrDisplay();
	}
	
	byte[] getR3Certificate(){
		return peigSender.getR3Certificate();
	}
	
	/**
	 * Clears the module list and sends only the proxy module info with the new status. It repeats
	 * the stop request until NAP, or until a null reply, an error message, ERR, NTD or the
	 * eleventh attempt ends it; any exception is dropped.
	 */
	private void requestAimStop(PPStatus status, byte[] bindingId) {
		try {
			modules.clear();
			bindingCoreIO.setPeigProxyStatus(status);
			addModuleInfo(bindingCoreIO.getPeigProxyModuleInfo());

			final ADUCIDbinding paramBindingStopAfterError = new ADUCIDbinding();
			for (final ModuleInfoType mit : modules) {
				paramBindingStopAfterError.getModuleInfo().add(mit);
			}
			paramBindingStopAfterError.setBindingId(BindingConvertor_ref.doR3AuthId(bindingId));

			int count = 0;
			ADUCIDbindingResponse sResp = null;

			do {
				count++;
				sResp = doRequestAIM(paramBindingStopAfterError);
				if (sResp == null)
					break;
				
				if (sResp.getErrorMessage() != null)
					break;
				
				// count is checked after the request, so at most 11 stop requests are sent.
				if (count > 10)
					break;

				if (BindingConvertor_ref.doPpStatusSP(sResp.getStatusSp()) == PeigReturnCode.PEIG_RC_ERR)
					break;

				if (BindingConvertor_ref.doPpStatusSP(sResp.getStatusSp()) == PeigReturnCode.PEIG_RC_NTD)
					break;

			} while (BindingConvertor_ref.doPpStatusSP(sResp.getStatusSp()) != PeigReturnCode.PEIG_RC_NAP);

		} catch (Exception e) {
		}
	}

	/**
	 * Finds the index of the first PEIG_BINDING_VERSION entry, from index 1, that matches ignoring
	 * case; null or no match gives 0. For example, a value equal to entry 3 returns 3.
	 */
	private static int getVersion(String bindingVersion) {
		int index = 0;
		if (bindingVersion == null)
			return 0;
		int i = 1;
		do {
			if (PeigCoreConstants.PEIG_BINDING_VERSION[i].equalsIgnoreCase(bindingVersion))
				index = i;
			i++;
		} while (index == 0 && i < PeigCoreConstants.PEIG_VERSION_LIST_LENGTH);
		return index;
	}

}
