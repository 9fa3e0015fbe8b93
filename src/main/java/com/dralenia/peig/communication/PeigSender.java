package com.dralenia.peig.communication;

import com.dralenia.R2.LocalRequestType;
import com.dralenia.R2.LocalResponseType;
import com.dralenia.exception.NetworkOperationException;
import com.dralenia.iface.ADUCIDbinding;
import com.dralenia.iface.ADUCIDbindingResponse;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.tools.Arrays;

/**
 * <p>
 * Class for transportation implementation.
 *
 * </p>
 *
 */
public abstract class PeigSender {
	protected byte[] authKey;
	protected String aimUrl;
	protected String aim1;
	protected String aim2;

	public PeigSender(String aim) {
		super();
		this.aim1 = aim;
	}

	public String getAIM() {
		return aim1;
	}

	public void setAIM(String aim) {
		this.aim1 = aim;
	}

	public void setAIM2(String aim) {
		this.aim2 = aim;
	}

	public byte[] getAuthKey() {
		return authKey;
	}

	public void setAuthKey(byte[] authKey) {
		this.authKey = Arrays.clone(authKey);
	}

	public String getAIMUrl() {
		return aimUrl;
	}

	public void setAIMUrl(String aimUrl) {
		this.aimUrl = aimUrl;
	}

	/**
	 * Prepares R3 certificate and universal reference (and ready for PEIG 2) -
	 * authentication.
	 *
	 * @param request
	 *            - binding request
	 * @param retUrl2
	 *            - aim url
	 * @return binding response
	 * @throws NetworkOperationException
	 *             when operation fails
	 */
	public abstract ADUCIDbindingResponse doRequestAIM(
			ADUCIDbinding request, String retUrl2)
			throws NetworkOperationException;

	/**
	 * Transport R3 request.
	 *
	 * @param drequest
	 *            - request
	 * @return response
	 */
	public abstract ADUCIDresponse transportXML(ADUCIDrequest drequest)
			throws NetworkOperationException;

	/**
	 * Transport R3 request to given aim.
	 *
	 * @param drequest
	 *            request
	 * @param url
	 *            aim
	 * @return aim response
	 * @throws NetworkOperationException
	 *             for errors
	 */
	public abstract ADUCIDresponse transportXML(ADUCIDrequest drequest, String url)
			throws NetworkOperationException;

	/**
	 * Varianta pre dynamicke nastavenie aim2 - vykomponovana adresa
	 * stiahnutienych dat
	 *
	 * @throws NetworkOperationException
	 */
	public abstract ADUCIDresponse transportXML2(ADUCIDrequest drequest)
			throws NetworkOperationException;

	/**
	 * <p>
	 * After transportXML was called, this method can return certificate. The
	 * object is only temporary, after new transportXML or doRequestAIM the
	 * certificate will be erased.
	 * </p>
	 *
	 * @return certificate.
	 */
	public abstract byte[] getR3Certificate();

	/**
	 * Vrati certifikat pre konkretne AIM
	 */
	public abstract byte[] getR3Certificate(String aim);

	/**
	 * ***********************************************************
	 *
	 * REQUESTS FOR PEIG2 IN ANDROID
	 */
	public abstract boolean isPEIG2Ready();

	/**
	 * method for local data transport implemented (i.e. search device in android
	 * blue tooth enabled devices)
	 *
	 * @param localRequestType
	 * @return response from android side
	 */
	public abstract LocalResponseType localTtransport(
			LocalRequestType localRequestType);

	/**
	 * method for local data transport implemented (i.e. search device in android
	 * blue tooth enabled devices) this time async type of connection - no return
	 * of value - only call and follows listener waiting for response
	 *
	 * @param localRequestType
	 */
	public abstract void localTtransportAsync(
			LocalRequestType localRequestType);

}
