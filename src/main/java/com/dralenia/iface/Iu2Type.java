package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

/**
 * Carries spId, an extension object, a public key and three byte-array values. Every field is
 * optional, and null means the value is not sent.
 */
public class Iu2Type {

	protected String spId;
	protected ExtObjectType extObject;
	protected byte[] ex;
	protected PubKeyType dhpuk2;
	protected byte[] sy;
	protected byte[] schnorrE;

	/**
	 * Gets the value of the spId property.
	 * 
	 */
	public String getSpId() {
		return spId;
	}

	/**
	 * Sets the value of the spId property.
	 * 
	 */
	public void setSpId(String value) {
		this.spId = value;
	}

	/**
	 * Gets the value of the extObject property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link ExtObjectType }
	 *     
	 */
	public ExtObjectType getExtObject() {
		return extObject;
	}

	/**
	 * Sets the value of the extObject property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link ExtObjectType }
	 *     
	 */
	public void setExtObject(ExtObjectType value) {
		this.extObject = value;
	}

	public byte[] getEX() {
		return ex;
	}

	public void setEX(byte[] value) {
		this.ex = value;
	}

	/**
	 * Gets the value of the dhpuk2 property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link PubKeyType }
	 *     
	 */
	public PubKeyType getDhpuk2() {
		return dhpuk2;
	}

	/**
	 * Sets the value of the dhpuk2 property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link PubKeyType }
	 *     
	 */
	public void setDhpuk2(PubKeyType value) {
		this.dhpuk2 = value;
	}

	/**
	 * Gets the value of the sy property.
	 * 
	 * @return
	 *     possible object is
	 *     byte array
	 *     
	 */
	public byte[] getSY() {
		return sy;
	}

	/**
	 * Sets the value of the sy property.
	 * 
	 * @param value
	 *     allowed object is
	 *     byte array
	 *     
	 */
	public void setSY(byte[] value) {
		this.sy = value;
	}

	/**
	 * Gets the value of the schnorrE property.
	 * 
	 * @return
	 *     possible object is
	 *     byte array
	 *     
	 */
	public byte[] getSchnorrE() {
		return schnorrE;
	}

	/**
	 * Sets the value of the schnorrE property.
	 * 
	 * @param value
	 *     allowed object is
	 *     byte array
	 *     
	 */
	public void setSchnorrE(byte[] value) {
		this.schnorrE = value;
	}
	
	/**
	 * Writes only non-null fields, in declaration order. A null field produces no child element,
	 * so the receiver cannot tell null from never set. The byte fields go out under the tags "eX"
	 * and "sY", which differ from the field names, and deserialize must use the same spellings.
	 */
	public SOAPElement serialize (String rootTagName) {
		SOAPElement rootTag = new SOAPElement(rootTagName);
		if (spId != null)
			rootTag.addChild(new SOAPElement("spId", spId));
		if (extObject != null)
			rootTag.addChild(extObject.serialize("extObject"));
		if (ex != null)
			rootTag.addChild(new SOAPElement("eX", ex));
		if (dhpuk2 != null)
			rootTag.addChild(dhpuk2.serialize("dhpuk2"));
		if (sy != null)
			rootTag.addChild(new SOAPElement("sY", sy));
		if (schnorrE != null)
			rootTag.addChild(new SOAPElement("schnorrE", schnorrE));
		return rootTag;
	}
	
	/**
	 * Fills fields from matching children. A field whose child is missing keeps its previous
	 * value, so reusing an instance merges old and new data. A null root, or one whose isEmpty()
	 * is true, changes nothing.
	 */
	public void deserialize (SOAPElement rootTag) {
		if (rootTag == null)
			return;
		if (rootTag.isEmpty())
			return;
		if (rootTag.getElementTextValue("spId") != null)
			spId = rootTag.getElementTextValue("spId");
		// A fresh object replaces any earlier extObject before its children are read, so none of
		// its old values carry over.
		if (rootTag.getElementByTagName("extObject") != null) {
			extObject = new ExtObjectType();
			extObject.deserialize(rootTag.getElementByTagName("extObject"));
		}
		if (rootTag.getElementByteArrayValue("eX") != null)
			ex = rootTag.getElementByteArrayValue("eX");
		if (rootTag.getElementByTagName("dhpuk2") != null) {
			dhpuk2 = new PubKeyType();
			dhpuk2.deserialize(rootTag.getElementByTagName("dhpuk2"));
		}
		if (rootTag.getElementByteArrayValue("sY") != null)
			sy = rootTag.getElementByteArrayValue("sY");
		if (rootTag.getElementByteArrayValue("schnorrE") != null)
			schnorrE = rootTag.getElementByteArrayValue("schnorrE");
	}

}
