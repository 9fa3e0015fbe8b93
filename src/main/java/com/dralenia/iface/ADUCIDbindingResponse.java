/*
 * Holds the fields of a binding response and converts them to and from SOAP elements. Unlike
 * ADUCIDbinding, serialize here returns a bare SOAPElement under a name the caller chooses, rather
 * than a complete message, so the result can be nested inside another element. deserialize reads
 * the same tag names back and hands the dhpuk2 key and the error message to their own types.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class ADUCIDbindingResponse {
	protected byte[] bindingId;
	protected String version;
	protected String returnUri;
	protected String statusSp;
	protected String returnStatus;
	protected byte[] ex;
	protected PubKeyType dhpuk2;
	protected byte[] sy;
	protected ErrorMessageType errorMessage;
	
	public ADUCIDbindingResponse(){
		super();
	}
	
	/** Version */ 
	public String getVersion() {
		return version;
	}
	
	/** Version */ 
	public void setVersion(String value) {
		version = value;
	}
	
	/** bindingId */ 
	public byte[] getBindingId() {
		return bindingId;
	}
	
	/** bindingId */ 
	public void setBindingId(byte[] value) {
		bindingId = value;
	}
	
	/** returnUri */ 
	public String getReturnUri() {
		return returnUri;
	}
	
	/** returnUri */ 
	public void setReturnUri(String value) {
		returnUri = value;
	}
	
	/** statusSp */ 
	public String getStatusSp() {
		return statusSp;
	}
	
	/** statusSp */ 
	public void setStatusSp(String value) {
		statusSp = value;
	}
	
	/** returnStatus */ 
	public String getReturnStatus() {
		return returnStatus;
	}
	
	/** returnStatus */ 
	public void setReturnStatus(String value) {
		returnStatus = value;
	}
	
	/** eX */ 
	public byte[] getEX() {
		return ex;
	}
	
	/** eX */ 
	public void setEX(byte[] value) {
		ex = value;
	}
	
	/** dhpuk2 */ 
	public PubKeyType getDhpuk2() {
		return dhpuk2;
	}
	
	/** dhpuk2 */ 
	public void setDhpuk2(PubKeyType value) {
		dhpuk2 = value;
	}
	
	/** sY */ 
	public byte[] getSY() {
		return sy;
	}
	
	/** sY */ 
	public void setSY(byte[] value) {
		sy = value;
	}
	
	/** errorMessage */ 
	public ErrorMessageType getErrorMessage() {
		return errorMessage;
	}
	
	/** errorMessage */ 
	public void setErrorMessage(ErrorMessageType value) {
		errorMessage = value;
	}
	
	/**
	 * Children are added in a fixed order and null fields are omitted. The version element is
	 * written before bindingId, even though the fields are declared the other way round.
	 */
	public SOAPElement serialize(String elementName) {
		SOAPElement rm = new SOAPElement(elementName);
		
		
		if (version != null){
			rm.addChild(new SOAPElement("version", version));
		}

		if (bindingId != null){
			rm.addChild(new SOAPElement("bindingId", bindingId));
		}

		if (returnUri != null){
			rm.addChild(new SOAPElement("returnUri", returnUri));
		}

		if (statusSp != null){
			rm.addChild(new SOAPElement("statusSp", statusSp));
		}

		if (returnStatus != null){
			rm.addChild(new SOAPElement("returnStatus", returnStatus));
		}

		// The tags eX and sY use a capital second letter while the fields are ex and sy;
		// deserialize looks up the same spellings.
		if (ex != null){
			rm.addChild(new SOAPElement("eX", ex));
		}

		if (dhpuk2 != null){
			rm.addChild(dhpuk2.serialize("dhpuk2"));
		}

		if (sy != null){
			rm.addChild(new SOAPElement("sY", sy));
		}

		if (errorMessage != null){
			rm.addChild(errorMessage.serialize("errorMessage"));
		}

		return rm;
	}

	/**
	 * Null or empty input leaves all fields untouched. Nothing is reset before reading, so any tag
	 * that is not found keeps its earlier value.
	 */
	public void deserialize (SOAPElement env) {
		if(env == null) {
			return ;
		}
		
		if(env.isEmpty()) {
			return ;
		}
		

		if (env.getElementTextValue("version") != null) {
			version = env.getElementTextValue("version");
		}

		if (env.getElementByteArrayValue("bindingId") != null) {
			bindingId = env.getElementByteArrayValue("bindingId");
		}

		if (env.getElementTextValue("returnUri") != null) {
			returnUri = env.getElementTextValue("returnUri");
		}

		if (env.getElementTextValue("statusSp") != null) {
			statusSp = env.getElementTextValue("statusSp");
		}

		if (env.getElementTextValue("returnStatus") != null) {
			returnStatus = env.getElementTextValue("returnStatus");
		}

		if (env.getElementByteArrayValue("eX") != null) {
			ex = env.getElementByteArrayValue("eX");
		}

		// A new PubKeyType is built each time the tag is present, replacing any earlier key object
		// rather than updating it.
		if (env.getElementByTagName("dhpuk2") != null) {
			dhpuk2 = new PubKeyType();
			dhpuk2.deserialize(env.getElementByTagName("dhpuk2"));
		}

		if (env.getElementByteArrayValue("sY") != null) {
			sy = env.getElementByteArrayValue("sY");
		}

		// The error is decoded as ErrorMessageType, a different type from the ErrorEnvType that
		// ADUCIDbinding uses for its errorMessage tag.
		if (env.getElementByTagName("errorMessage") != null) {
			errorMessage = new ErrorMessageType();
			errorMessage.deserialize(env.getElementByTagName("errorMessage"));
		}

	}
	

}
