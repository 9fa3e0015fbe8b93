package com.dralenia.binding;

import com.dralenia.exception.NetworkOperationException;
import com.dralenia.iface.ADUCIDbinding;
import com.dralenia.iface.EmptyType;
import com.dralenia.iface.ModuleInfoType;
import com.dralenia.peig.communication.PeigSender;
import com.dralenia.peig_core.PeigCoreInput;
import com.dralenia.peig_core.enums.PeigInputType;

import java.util.Collection;

/**
 * This class is  key part for communication between user computer and R3 server.
 *
 */
public class BindingCore {
	/**
	 * Asymetric key algorithm
	 */
	static final String ASYMETRIC_KEY_ALGORITHM = "RSA";
	/**
	 * Asymetric key size
	 */
	private final static int ASYMETRIC_KEY_SIZE = 2048;
	/**
	 * Hash algorithm
	 */
	private final static String HASH_ALGORITHM = "SHA256";
	/**
	 * Maximal communication count limit
	 */
	public final static int MAX_COMMUNICATION_COUNT = 10;
	/**
	 * Peig module identifier
	 */
	public final static String MODULE_PEIG = "PEIG";
	/**
	 * Peig for Android module identifier
	 */
	public final static String MODULE_PEIG4ANDROID = "PEIG4ANDROID";
	/**
	 * PP2 module identifier
	 */
	public final static String MODULE_PP2 = "PP2";
	/**
	 * Redirection adapter module identifier
	 */
	public final static String MODULE_REDIRECT_ADAPTER = "RA";
	/**
	 * Peig Proxy cipher transformation
	 */
	private final static String PEIG_PROXY_CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1PADDING";
	/**
	 * Peig Proxy HMAC algorithm
	 */
	private final static String PEIG_PROXY_HMAC_ALGORITHM = "HmacSHA256";
	/**
	 * Peig Proxy signature coding
	 */
	private final static String PEIG_PROXY_SIGNATURE_CODING = "UTF-8";
	/**
	 * Minimal delay response value
	 */
	public final static int PP_RANDOM_DELAY_MIN_VALUE = 500;
	/**
	 * Delay response range
	 */
	public final static int PP_RANDOM_DELAY_RANGE = 5000;
	/**
	 * Unique key pair bind operation identifier
	 */
	public final static String UKP_BIND_OPERATION = "BIND";
	/**
	 * Bound AIM endpoint
	 */
	private String aimEndpoint;
	/**
	 * BindingCore Controller.
	 *
	 */
	private PeigProxyBindingControl bindingControl;
	/**
	 * Current PEIG input type
	 */
	protected PeigInputType inputType = PeigInputType.PEIG_INP_TYPE_UNKNOWN;

	/**
	 * Constructor
	 * @param peigSender PEIG Sender
	 * @param actionHandler BindingCore Action Handler
	 * @param aimEndpoint AIM target
	 */
	public BindingCore(PeigSender peigSender, BindingCoreIOEnv actionHandler,
			String aimEndpoint) {
		// The endpoint is kept here and also handed to the controller. The controller holds no
		// reference back to this object, so a later setAIM does not change the endpoint it uses.
		this.aimEndpoint = aimEndpoint;
		bindingControl = new PeigProxyBindingControl(peigSender, actionHandler,
				aimEndpoint);
	}

	/**
	 * Set AIM endpoint string
	 *
	 * @param aimEndpoint
	 *            AIM endpoint
	 */
	public void setAIM(String aimEndpoint) {
		// Changes only what getAIM returns. bindingControl keeps the endpoint given at
		// construction.
		this.aimEndpoint = aimEndpoint;
	}

	/**
	 * Get AIM endpoint string
	 *
	 * @return AIM endpoint string
	 */
	public String getAIM() {
		return aimEndpoint;
	}

	/**
	 * Do request to DRALENIA
	 * @param pii PII data
	 * @param inputType peig input type
	 */
	public void doRequest(PeigCoreInput pii, PeigInputType inputType) {
            // The input type is recorded before start is called, so getInputType reports it even
            // if start throws.
            this.inputType=inputType;
		bindingControl.start(pii, inputType);
	}

	/**
	 * Do echo request to AIM if it exits for determine if it run
	 *
	 */
	public void doEchoRequest() {
		// Echo request with an empty body. It serves only to check that AIM answers.
		ADUCIDbinding rq = new ADUCIDbinding();
		rq.setEcho(new EmptyType());
		try {
			// A null reply and a NetworkOperationException both end in the same
			// com.dralenia.exception.UnsupportedOperationException with the same text. Callers
			// cannot tell them apart, and the network exception is not attached as the cause.
			if (bindingControl.doRequestAIM(rq) == null) {
				throw new com.dralenia.exception.UnsupportedOperationException(
						"PEIG Proxy - R3 communication error ");
			}
		} catch (NetworkOperationException e) {
			throw new com.dralenia.exception.UnsupportedOperationException(
					"PEIG Proxy - R3 communication error ");
		}
	}

	/**
	 * Cancel DRALENIA request which is in progress.
	 *
	 * @param requestID request ID
	 */
	public void cancelRequest(byte[] requestID) {
		bindingControl.cancelRequest(requestID);
	}

	/**
	 * add module info
	 * @param moduleInfo structure with moduleInfo.
	 */
	public void addModuleInfo(ModuleInfoType moduleInfo) {
		bindingControl.addModuleInfo(moduleInfo);
	}

	/**
	 * add list of modules info
	 * @param modules list of moduleInfoTypes
	 */
	public void addModulesInfo(Collection <ModuleInfoType> modules) {
		bindingControl.addModulesInfo(modules);
	}	

	/**
	 * Static. Forwards to PeigProxyBindingControl.powerOn and propagates any exception it throws.
	 */
	public static void powerOn() throws Exception {
		PeigProxyBindingControl.powerOn();
	}

	/**
	 * Package-private access to the same field that doRequest also sets.
	 */
	void setInputType(PeigInputType inputType){
		this.inputType = inputType;
	}

	PeigInputType getInputType(){
		return this.inputType;
	}

	/**
	 * These getters expose the private algorithm constants, so other classes read one shared value
	 * instead of repeating the strings.
	 */
	public static String getAsymetricKeyAlgorithm() {
		return ASYMETRIC_KEY_ALGORITHM;
	}

	public static int getAsymetricKeySize() {
		return ASYMETRIC_KEY_SIZE;
	}

	public static String getHashAlgorithm() {
		return HASH_ALGORITHM;
	}

	public static String getPeigProxyCipherTransformation() {
		return PEIG_PROXY_CIPHER_TRANSFORMATION;
	}

	public static String getPeigProxyHmacAlgorithm() {
		return PEIG_PROXY_HMAC_ALGORITHM;
	}

	public static String getPeigProxySignatureCoding() {
		return PEIG_PROXY_SIGNATURE_CODING;
	}
}
