package com.dralenia.net.soap;

import java.util.HashMap;
import java.util.Map;

/**
 * Class SOAPMessageHeader is responsible for SOAP Message MIME header.
 */
public class SOAPMessageHeader {

	
	/**
	 * The content type string: text/plain, application/xml etc.
	 */
	private String contentType;
	
	/**
	 * Extra header for SOAP message must be set with this map.
	 * This map should NOT contain Content-Type.
	 * Map contains header name as key and its value as value.
	 * Value should be string even if it is date time etc.
	 */
	private Map<String,String> mimeExtraHeader;
	
	
	/**
	 * Constructor without content type.
	 * Content type has to be set with setContentType().
	 */
	public SOAPMessageHeader() {
		this.mimeExtraHeader = new HashMap<String,String>();
	}
	
	/**
	 * Constructor with parameters. 
	 * @param contentType String
	 * @param mimeExtraHeader Map containing extra mime headers.
	 */
	public SOAPMessageHeader(String contentType, Map<String,String> mimeExtraHeader) { 
		this.contentType = contentType;
		this.mimeExtraHeader = mimeExtraHeader;
	}

	/**
	 * Adds mime header to the MIME Header part for SOAP Message.
	 * An existing entry with the same name is replaced.
	 * Content-Type header is ignored.
	 * @param name String headerName
	 * @param value String headerValue
	 */
	public void addMimeHeader(String name, String value) {
		// The Content-Type check ignores case and surrounding spaces, so " content-TYPE " is
		// dropped. Other names are HashMap keys and are case-sensitive, so "X-A" and "x-a" are two
		// entries. A null name throws.
		if (!name.toLowerCase().trim().equals("content-type")) {
			this.mimeExtraHeader.put(name,value);
		}
	}

	/**
	 * Removes mime header from MIME Header part for SOAP Message
	 * @param name String
	 */
 	public void removeMimeHeader(String name) {
 		// Removal matches the key exactly, with case counting.
 		this.mimeExtraHeader.remove(name);
 	}
	
	
	
	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @param contentType the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the mimeExtraHeader
	 */
	public Map<String, String> getMimeExtraHeader() {
		return mimeExtraHeader;
	}

	/**
	 * @param mimeExtraHeader the mimeExtraHeader to set
	 */
	public void setMimeExtraHeader(Map<String, String> mimeExtraHeader) {
		this.mimeExtraHeader = mimeExtraHeader;
	}

}
