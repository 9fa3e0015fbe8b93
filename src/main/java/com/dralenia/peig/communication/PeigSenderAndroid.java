/*
 * Sends AIM requests on Android by passing each call to CommRequest.doRequestAIM, aimed at the URL
 * given by the caller, the primary AIM (aim1) or the secondary AIM (aim2). After each call, the
 * certificate from the HttpResult is kept twice: as the most recent one and under the target URL
 * in a map. getR3Certificate() returns whatever the last call stored, and getR3Certificate(aim)
 * looks it up by URL. The PEIG2 and local-transport methods are stubs that report not ready or
 * return nothing.
 */
package com.dralenia.peig.communication;

import java.util.HashMap;
import java.util.Map;

import android.util.Log;

import com.dralenia.R2.LocalRequestType;
import com.dralenia.R2.LocalResponseType;
import com.dralenia.exception.NetworkOperationException;
import com.dralenia.iface.ADUCIDbinding;
import com.dralenia.iface.ADUCIDbindingResponse;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.ADUCIDresponse;

/**
 * <p>
 * Implementation class of {@link PeigSender} for Android. Calls methods of
 * {@link CommRequest}. Keeps the last received certificate.
 * </p>
 *
 */
public class PeigSenderAndroid extends PeigSender {
	protected static String LOG_TAG = "PeigSender";
	/**
	 * Overwritten by every transport call, even when the result carries no certificate.
	 */
	private byte[] certificate = null;
	/**
	 * Keyed by target URL. A second call to the same URL replaces the entry. HashMap accepts a
	 * null key, so calls to an unset aim2 are stored under null.
	 */
	private final Map<String, byte[]> certificates = new HashMap<String, byte[]>();

	/**
	 * Constructor.
	 *
	 * @param aim
	 *            aim url
	 */
	public PeigSenderAndroid(String aim) {
		super(aim);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dralenia.peig.communication.PeigSender#doRequestAIM(com.dralenia.iface
	 * .ADUCIDbinding, java.lang.String)
	 */
	@Override
	public ADUCIDbindingResponse doRequestAIM(ADUCIDbinding request, String aimUrl)
			throws NetworkOperationException {
		Log.d(LOG_TAG, ".doRequestAIM");

		HttpResult result = CommRequest.doRequestAIM(request,
				aimUrl);

		// Stored only after CommRequest returns. If it throws, both the previous certificate and
		// the map stay unchanged.
		certificate = result.getCertificate();
		certificates.put(aimUrl, certificate);

		return result.getDraleniaBindingResponse();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dralenia.peig.communication.PeigSender#transportXML(com.dralenia.iface
	 * .ADUCIDrequest)
	 */
	@Override
	public ADUCIDresponse transportXML(ADUCIDrequest drequest)
			throws NetworkOperationException {
		Log.d(LOG_TAG, ".transportXML");
		// Targets aim1, which comes from the constructor or from setAIM.
		HttpResult result = CommRequest.doRequestAIM(drequest, aim1);
		certificate = result.getCertificate();
		certificates.put(aim1, certificate);
		return result.getDraleniaResponse();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dralenia.peig.communication.PeigSender#transportXML(com.dralenia.iface
	 * .ADUCIDrequest, java.lang.String)
	 */
	@Override
	public ADUCIDresponse transportXML(ADUCIDrequest drequest, String aim)
			throws NetworkOperationException {
		Log.d(LOG_TAG, ".transportXML");
		HttpResult result = CommRequest.doRequestAIM(drequest, aim);
		certificate = result.getCertificate();
		certificates.put(aim, certificate);
		return result.getDraleniaResponse();
	}

	/* (non-Javadoc)
	 * @see com.dralenia.peig.communication.PeigSender#transportXML2(com.dralenia.iface.ADUCIDrequest)
	 */
	@Override
	public ADUCIDresponse transportXML2(ADUCIDrequest drequest)
			throws NetworkOperationException {
		Log.d(LOG_TAG, ".transportXML2");
		// Targets aim2, which only setAIM2 assigns.
		HttpResult result = CommRequest.doRequestAIM(drequest, aim2);
		certificate = result.getCertificate();
		certificates.put(aim2, certificate);
		return result.getDraleniaResponse();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dralenia.peig.communication.PeigSender#getR3Certificate()
	 */
	@Override
	public byte[] getR3Certificate() {
		return certificate;
	}

	/**
	 * Vrati certifikat pre konkretne AIM
	 */
	@Override
	public byte[] getR3Certificate(String aim) {
		// Returns null for a URL that no call on this instance has contacted.
		return certificates.get(aim);

	}

	/**
	 * ***********************************************************
	 *
	 * REQUESTS FOR PEIG2 IN ANDROID
	 */

	@Override
	public boolean isPEIG2Ready() {
		// not ready
		return false;
	}

	/**
	 * Callers always get null here.
	 */
	@Override
	public LocalResponseType localTtransport(LocalRequestType localRequestType) {
		// no implementation
		return null;
	}

	@Override
	public void localTtransportAsync(LocalRequestType localRequestType) {
		// no implementation
	}


}
