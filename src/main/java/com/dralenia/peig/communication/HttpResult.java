package com.dralenia.peig.communication;

import com.dralenia.iface.ADUCIDbindingResponse;
import com.dralenia.iface.ADUCIDresponse;

/**
 * The answer of one call to the AIM: the body text, the DER bytes of the server's certificate
 * (null over plain http) and the response parsed from the body.
 */
public class HttpResult {

	private String data;
	private byte[] certificate;
	private ADUCIDresponse draleniaResponse;
	private ADUCIDbindingResponse draleniaBindingResponse;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public ADUCIDresponse getDraleniaResponse() {
		return draleniaResponse;
	}

	public void setDraleniaResponse(ADUCIDresponse draleniaResponse) {
		this.draleniaResponse = draleniaResponse;
	}

	public ADUCIDbindingResponse getDraleniaBindingResponse() {
		return draleniaBindingResponse;
	}

	public void setDraleniaBindingResponse(ADUCIDbindingResponse draleniaBindingResponse) {
		this.draleniaBindingResponse = draleniaBindingResponse;
	}
}
