package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

/**
 * A single name/value pair of strings. Either part may be null.
 */
public class LocalParameterType {

	protected String parameterName;
	protected String parameterValue;

	/**
	 * Gets the value of the parameterName property.
	 * 
	 */
	public String getParameterName() {
		return parameterName;
	}

	/**
	 * Sets the value of the parameterName property.
	 * 
	 */
	public void setParameterName(String value) {
		this.parameterName = value;
	}

	/**
	 * Gets the value of the parameterValue property.
	 * 
	 */
	public String getParameterValue() {
		return parameterValue;
	}

	/**
	 * Sets the value of the parameterValue property.
	 * 
	 */
	public void setParameterValue(String value) {
		this.parameterValue = value;
	}
	
	/**
	 * Null parts are left out, so an instance with both parts null yields an element with no
	 * children.
	 */
	public SOAPElement serialize (String rootTagName) {
		SOAPElement rootTag = new SOAPElement(rootTagName);
		if (parameterName != null)
			rootTag.addChild(new SOAPElement("parameterName", parameterName));
		if (parameterValue != null)
			rootTag.addChild(new SOAPElement("parameterValue", parameterValue));
		return rootTag;
	}
	
	/**
	 * An absent child leaves the current value unchanged. Null or empty input is ignored.
	 */
	public void deserialize (SOAPElement rootTag) {
		if (rootTag == null)
			return;
		if (rootTag.isEmpty())
			return;
		if (rootTag.getElementTextValue("parameterName") != null)
			parameterName = rootTag.getElementTextValue("parameterName");
		if (rootTag.getElementTextValue("parameterValue") != null)
			parameterValue = rootTag.getElementTextValue("parameterValue");
	}

}
