package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

/**
 * Holds eleven optional fields: two strings, one SecurityParametersType, three PubKeyType values
 * and five byte arrays. Null means not sent.
 */
public class Ri1RType {

	protected String statusPeig;
	/**
	 * This field's tag is "sPar", while Rc1Type and Rc1RType use "sParn". The two cannot be
	 * swapped when parsing.
	 */
	protected SecurityParametersType sPar;
	protected byte[] uidPeig;
	protected byte[] uids;
	/**
	 * uipk is a nested key element, while euipk is a plain byte array. The two are carried
	 * independently.
	 */
	protected PubKeyType uipk;
	protected byte[] euipk;
	protected byte[] rs2;
	protected PubKeyType dhpuk1;
	protected PubKeyType dhpuk2;
	protected String peigInputType;
	protected byte[] oldUid;
	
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
	 * Gets the value of the sPar property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link SecurityParametersType }
	 *     
	 */
	public SecurityParametersType getSPar() {
		return sPar;
	}

	/**
	 * Sets the value of the sPar property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link SecurityParametersType }
	 *     
	 */
	public void setSPar(SecurityParametersType value) {
		this.sPar = value;
	}

	/**
	 * Gets the value of the uidPeig property.
	 * 
	 * @return
	 *     possible object is
	 *     byte array
	 *     
	 */
	public byte[] getUidPeig() {
		return uidPeig;
	}

	/**
	 * Sets the value of the uidPeig property.
	 * 
	 * @param value
	 *     allowed object is
	 *     byte array
	 *     
	 */
	public void setUidPeig(byte[] value) {
		this.uidPeig = value;
	}

	/**
	 * Gets the value of the uids property.
	 * 
	 * @return
	 *     possible object is
	 *     byte array
	 *     
	 */
	public byte[] getUids() {
		return uids;
	}

	/**
	 * Sets the value of the uids property.
	 * 
	 * @param value
	 *     allowed object is
	 *     byte array
	 *     
	 */
	public void setUids(byte[] value) {
		this.uids = value;
	}

	/**
	 * Gets the value of the uipk property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link PubKeyType }
	 *     
	 */
	public PubKeyType getUipk() {
		return uipk;
	}

	/**
	 * Sets the value of the uipk property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link PubKeyType }
	 *     
	 */
	public void setUipk(PubKeyType value) {
		this.uipk = value;
	}

	/**
	 * Gets the value of the euipk property.
	 * 
	 * @return
	 *     possible object is
	 *     byte array
	 *     
	 */
	public byte[] getEuipk() {
		return euipk;
	}

	/**
	 * Sets the value of the euipk property.
	 * 
	 * @param value
	 *     allowed object is
	 *     byte array
	 *     
	 */
	public void setEuipk(byte[] value) {
		this.euipk = value;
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
	 * Gets the value of the oldUid property.
	 * 
	 * @return
	 *     possible object is
	 *     byte array
	 *     
	 */
	public byte[] getOldUid() {
		return oldUid;
	}

	/**
	 * Sets the value of the oldUid property.
	 * 
	 * @param value
	 *     allowed object is
	 *     byte array
	 *     
	 */
	public void setOldUid(byte[] value) {
		this.oldUid = value;
	}

	/**
	 * Emits only non-null fields, in declaration order ending with oldUid. Each of the three
	 * PubKeyType fields becomes a nested element named after the field. An instance with every
	 * field null yields an element with no children.
	 */
	public SOAPElement serialize (String rootTagName) {
		SOAPElement rootTag = new SOAPElement(rootTagName);
		if (statusPeig != null)
			rootTag.addChild(new SOAPElement("statusPeig", statusPeig));
		if (sPar != null)
			rootTag.addChild(sPar.serialize("sPar"));
		if (uidPeig != null)
			rootTag.addChild(new SOAPElement("uidPeig", uidPeig));
		if (uids != null)
			rootTag.addChild(new SOAPElement("uids", uids));
		if (uipk != null)
			rootTag.addChild(uipk.serialize("uipk"));
		if (euipk != null)
			rootTag.addChild(new SOAPElement("euipk", euipk));
		if (rs2 != null)
			rootTag.addChild(new SOAPElement("rs2", rs2));
		if (dhpuk1 != null)
			rootTag.addChild(dhpuk1.serialize("dhpuk1"));
		if (dhpuk2 != null)
			rootTag.addChild(dhpuk2.serialize("dhpuk2"));
		if (peigInputType != null)
			rootTag.addChild(new SOAPElement("peigInputType", peigInputType));
		if (oldUid != null)
			rootTag.addChild(new SOAPElement("oldUid", oldUid));
		return rootTag;
	}
	
	/**
	 * Uses the same tag names as serialize. Each absent child leaves its field untouched, so only
	 * a fresh instance guarantees that fields missing from the message are null. Null or empty
	 * input returns immediately.
	 */
	public void deserialize (SOAPElement rootTag) {
		if (rootTag == null)
			return;
		if (rootTag.isEmpty())
			return;
		if (rootTag.getElementTextValue("statusPeig") != null)
			statusPeig = rootTag.getElementTextValue("statusPeig");
		// Every nested element that is present gets a new object, replacing any earlier one before
		// its children are read.
		if (rootTag.getElementByTagName("sPar") != null) {
			sPar = new SecurityParametersType();
			sPar.deserialize(rootTag.getElementByTagName("sPar"));
		}
		if (rootTag.getElementByteArrayValue("uidPeig") != null)
			uidPeig = rootTag.getElementByteArrayValue("uidPeig");
		if (rootTag.getElementByteArrayValue("uids") != null)
			uids = rootTag.getElementByteArrayValue("uids");
		if (rootTag.getElementByTagName("uipk") != null) {
			uipk = new PubKeyType();
			uipk.deserialize(rootTag.getElementByTagName("uipk"));
		}
		if (rootTag.getElementByteArrayValue("euipk") != null)
			euipk = rootTag.getElementByteArrayValue("euipk");
		if (rootTag.getElementByteArrayValue("rs2") != null)
			rs2 = rootTag.getElementByteArrayValue("rs2");
		if (rootTag.getElementByTagName("dhpuk1") != null) {
			dhpuk1 = new PubKeyType();
			dhpuk1.deserialize(rootTag.getElementByTagName("dhpuk1"));
		}
		// dhpuk1 and dhpuk2 are parsed independently; either may be present without the other.
		if (rootTag.getElementByTagName("dhpuk2") != null) {
			dhpuk2 = new PubKeyType();
			dhpuk2.deserialize(rootTag.getElementByTagName("dhpuk2"));
		}
		
		if (rootTag.getElementTextValue("peigInputType") != null)
			peigInputType = rootTag.getElementTextValue("peigInputType");
		// Each lookup runs twice, once to test for null and once to assign, so both calls must use
		// the same tag.
		if (rootTag.getElementByteArrayValue("oldUid") != null)
			oldUid = rootTag.getElementByteArrayValue("oldUid");
	}

}
