package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

/**
 * Holds security parameters and spId, both optional.
 */
public class Rc1Type {

	protected SecurityParametersType sParn;
	protected String spId;

	/**
	 * Gets the value of the sParn property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link SecurityParametersType }
	 *     
	 */
	public SecurityParametersType getSParn() {
		return sParn;
	}

	/**
	 * Sets the value of the sParn property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link SecurityParametersType }
	 *     
	 */
	public void setSParn(SecurityParametersType value) {
		this.sParn = value;
	}

	/**
	 * Gets the value of the spId property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getSpId() {
		return spId;
	}

	/**
	 * Sets the value of the spId property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setSpId(String value) {
		this.spId = value;
	}
	
	/**
	 * sParn is written before spId. Null fields are skipped, so an instance with both null yields
	 * an element with no children.
	 */
	public SOAPElement serialize (String rootTagName) {
		SOAPElement rootTag = new SOAPElement(rootTagName);
		if (sParn != null)
			rootTag.addChild(sParn.serialize("sParn"));
		if (spId != null)
			rootTag.addChild(new SOAPElement("spId", spId));
		return rootTag;
	}
	
	/**
	 * A missing child leaves its field unchanged. When sParn is present, it always gets a new
	 * instance.
	 */
	public void deserialize (SOAPElement rootTag) {
		if (rootTag == null)
			return;
		if (rootTag.isEmpty())
			return;
		if (rootTag.getElementByTagName("sParn") != null) {
			sParn = new SecurityParametersType();
			sParn.deserialize(rootTag.getElementByTagName("sParn"));
		}
		if (rootTag.getElementTextValue("spId") != null)
			spId = rootTag.getElementTextValue("spId");
	}

}
