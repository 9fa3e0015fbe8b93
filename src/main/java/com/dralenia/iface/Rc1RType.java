package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

/**
 * Holds a status string, security parameters, a public key, an input-type string and four byte
 * arrays. Every field is optional.
 */
public class Rc1RType {

	protected String statusPeig;
	protected SecurityParametersType sParn;
	protected byte[] uid;
	protected byte[] rs2;
	protected PubKeyType dhpuk1;
	protected String peigInputType;
	protected byte[] peigCommit;
	protected byte[] newPeigCommit;

	/**
	 * Gets the value of the statusPeig property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getStatusPeig() {
		return statusPeig;
	}

	/**
	 * Sets the value of the statusPeig property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setStatusPeig(String value) {
		this.statusPeig = value;
	}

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
	 * Gets the value of the uid property.
	 * 
	 * @return
	 *     possible object is
	 *     byte array
	 *     
	 */
	public byte[] getUid() {
		return uid;
	}

	/**
	 * Sets the value of the uid property.
	 * 
	 * @param value
	 *     allowed object is
	 *     byte array
	 *     
	 */
	public void setUid(byte[] value) {
		this.uid = value;
	}

	/**
	 * Gets the value of the rs2 property.
	 * 
	 * @return
	 *     possible object is
	 *     byte array
	 *     
	 */
	public byte[] getRs2() {
		return rs2;
	}

	/**
	 * Sets the value of the rs2 property.
	 * 
	 * @param value
	 *     allowed object is
	 *     byte array
	 *     
	 */
	public void setRs2(byte[] value) {
		this.rs2 = value;
	}

	/**
	 * Gets the value of the dhpuk1 property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link PubKeyType }
	 *     
	 */
	public PubKeyType getDhpuk1() {
		return dhpuk1;
	}

	/**
	 * Sets the value of the dhpuk1 property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link PubKeyType }
	 *     
	 */
	public void setDhpuk1(PubKeyType value) {
		this.dhpuk1 = value;
	}

	/**
	 * Gets the value of the peigInputType property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getPeigInputType() {
		return peigInputType;
	}

	/**
	 * Sets the value of the peigInputType property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setPeigInputType(String value) {
		this.peigInputType = value;
	}

	/**
	 * Gets the value of the peigCommit property.
	 * 
	 * @return
	 *     possible object is
	 *     byte array
	 *     
	 */
	public byte[] getPeigCommit() {
		return peigCommit;
	}

	/**
	 * Sets the value of the peigCommit property.
	 * 
	 * @param value
	 *     allowed object is
	 *     byte array
	 *     
	 */
	public void setPeigCommit(byte[] value) {
		this.peigCommit = value;
	}

	/**
	 * Gets the value of the newPeigCommit property.
	 * 
	 * @return
	 *     possible object is
	 *     byte array
	 *     
	 */
	public byte[] getNewPeigCommit() {
		return newPeigCommit;
	}

	/**
	 * Sets the value of the newPeigCommit property.
	 * 
	 * @param value
	 *     allowed object is
	 *     byte array
	 *     
	 */
	public void setNewPeigCommit(byte[] value) {
		this.newPeigCommit = value;
	}
	
	/**
	 * Writes non-null fields in declaration order. sParn and dhpuk1 become nested elements,
	 * produced by their own serialize under the tags "sParn" and "dhpuk1". Byte arrays use the
	 * binary constructor, strings the text one.
	 */
	public SOAPElement serialize (String rootTagName) {
		SOAPElement rootTag = new SOAPElement(rootTagName);
		if (statusPeig != null)
			rootTag.addChild(new SOAPElement("statusPeig", statusPeig));
		if (sParn != null)
			rootTag.addChild(sParn.serialize("sParn"));
		if (uid != null)
			rootTag.addChild(new SOAPElement("uid", uid));
		if (rs2 != null)
			rootTag.addChild(new SOAPElement("rs2", rs2));
		if (dhpuk1 != null)
			rootTag.addChild(dhpuk1.serialize("dhpuk1"));
		if (peigInputType != null)
			rootTag.addChild(new SOAPElement("peigInputType", peigInputType));
		// peigCommit and newPeigCommit are separate elements; either may be present without the
		// other.
		if (peigCommit != null)
			rootTag.addChild(new SOAPElement("peigCommit", peigCommit));
		if (newPeigCommit != null)
			rootTag.addChild(new SOAPElement("newPeigCommit", newPeigCommit));
		return rootTag;
	}
	
	/**
	 * Reverses serialize using the same tag names. A field whose child is missing keeps its
	 * current value, so deserializing into a used instance can leave data from an earlier message.
	 * Null or empty input leaves the object as it was.
	 */
	public void deserialize (SOAPElement rootTag) {
		if (rootTag == null)
			return;
		if (rootTag.isEmpty())
			return;
		if (rootTag.getElementTextValue("statusPeig") != null)
			statusPeig = rootTag.getElementTextValue("statusPeig");
		// Nested types are rebuilt from scratch: a new instance replaces any old one before its
		// own deserialize runs, so no old nested values carry over.
		if (rootTag.getElementByTagName("sParn") != null) {
			sParn = new SecurityParametersType();
			sParn.deserialize(rootTag.getElementByTagName("sParn"));
		}
		if (rootTag.getElementByteArrayValue("uid") != null)
			uid = rootTag.getElementByteArrayValue("uid");
		if (rootTag.getElementByteArrayValue("rs2") != null)
			rs2 = rootTag.getElementByteArrayValue("rs2");
		if (rootTag.getElementByTagName("dhpuk1") != null) {
			dhpuk1 = new PubKeyType();
			dhpuk1.deserialize(rootTag.getElementByTagName("dhpuk1"));
		}
		if (rootTag.getElementTextValue("peigInputType") != null)
			peigInputType = rootTag.getElementTextValue("peigInputType");
		if (rootTag.getElementByteArrayValue("peigCommit") != null)
			peigCommit = rootTag.getElementByteArrayValue("peigCommit");
		if (rootTag.getElementByteArrayValue("newPeigCommit") != null)
			newPeigCommit = rootTag.getElementByteArrayValue("newPeigCommit");
	}

}
