package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

/**
 * One version string plus four byte-array properties. Null means the property is not sent.
 */
public class MgmtPeigType {

	protected String version;
	protected byte[] peigName;
	protected byte[] peigType;
	protected byte[] peigColor;
	protected byte[] peigSkin;

	/**
	 * Gets the value of the version property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Sets the value of the version property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setVersion(String value) {
		this.version = value;
	}

	/**
	 * Gets the value of the peigName property.
	 * 
	 * @return
	 *     possible object is
	 *     byte array
	 *     
	 */
	public byte[] getPeigName() {
		// Returns the stored array itself, so changes the caller makes appear in this object and
		// in any later serialize. The other array getters behave the same way.
		return peigName;
	}

	/**
	 * Sets the value of the peigName property.
	 * 
	 * @param value
	 *     allowed object is
	 *     byte array
	 *     
	 */
	public void setPeigName(byte[] value) {
		this.peigName = value;
	}

	/**
	 * Gets the value of the peigType property.
	 * 
	 * @return
	 *     possible object is
	 *     byte array
	 *     
	 */
	public byte[] getPeigType() {
		return peigType;
	}

	/**
	 * Sets the value of the peigType property.
	 * 
	 * @param value
	 *     allowed object is
	 *     byte array
	 *     
	 */
	public void setPeigType(byte[] value) {
		this.peigType = value;
	}

	/**
	 * Gets the value of the peigColor property.
	 * 
	 * @return
	 *     possible object is
	 *     byte array
	 *     
	 */
	public byte[] getPeigColor() {
		return peigColor;
	}

	/**
	 * Sets the value of the peigColor property.
	 * 
	 * @param value
	 *     allowed object is
	 *     byte array
	 *     
	 */
	public void setPeigColor(byte[] value) {
		this.peigColor = value;
	}

	/**
	 * Gets the value of the peigSkin property.
	 * 
	 * @return
	 *     possible object is
	 *     byte array
	 *     
	 */
	public byte[] getPeigSkin() {
		return peigSkin;
	}

	/**
	 * Sets the value of the peigSkin property.
	 * 
	 * @param value
	 *     allowed object is
	 *     byte array
	 *     
	 */
	public void setPeigSkin(byte[] value) {
		this.peigSkin = value;
	}
	
	/**
	 * Children follow field order, with version first. Only non-null fields are written. The four
	 * arrays use the byte-array constructor of SOAPElement rather than the text one.
	 */
	public SOAPElement serialize (String rootTagName) {
		SOAPElement rootTag = new SOAPElement(rootTagName);
		if (version != null)
			rootTag.addChild(new SOAPElement("version", version));
		if (peigName != null)
			rootTag.addChild(new SOAPElement("peigName", peigName));
		if (peigType != null)
			rootTag.addChild(new SOAPElement("peigType", peigType));
		if (peigColor != null)
			rootTag.addChild(new SOAPElement("peigColor", peigColor));
		if (peigSkin != null)
			rootTag.addChild(new SOAPElement("peigSkin", peigSkin));
		return rootTag;
	}
	
	/**
	 * Reads version as text and the other four as byte arrays, matching serialize. A missing child
	 * keeps whatever value the field already had. A null or empty root leaves every field
	 * unchanged.
	 */
	public void deserialize (SOAPElement rootTag) {
		if (rootTag == null)
			return;
		if (rootTag.isEmpty())
			return;
		if (rootTag.getElementTextValue("version") != null)
			version = rootTag.getElementTextValue("version");
		if (rootTag.getElementByteArrayValue("peigName") != null)
			peigName = rootTag.getElementByteArrayValue("peigName");
		if (rootTag.getElementByteArrayValue("peigType") != null)
			peigType = rootTag.getElementByteArrayValue("peigType");
		if (rootTag.getElementByteArrayValue("peigColor") != null)
			peigColor = rootTag.getElementByteArrayValue("peigColor");
		if (rootTag.getElementByteArrayValue("peigSkin") != null)
			peigSkin = rootTag.getElementByteArrayValue("peigSkin");
	}

}
