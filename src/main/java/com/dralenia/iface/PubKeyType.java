package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

/**
 * Holds a key name, a byte-array keyValue and five optional string data fields. Only keyValue is
 * binary.
 */
public class PubKeyType {

	protected String keyName;
	protected byte[] keyValue;
	protected String mgmtData;
	protected String pgpData;
	protected String retrievalMethod;
	protected String spkiData;
	protected String x509Data;

	/**
	 * Gets the value of the keyName property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getKeyName() {
		return keyName;
	}

	/**
	 * Sets the value of the keyName property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setKeyName(String value) {
		this.keyName = value;
	}

	/**
	 * Gets the value of the keyValue property.
	 * 
	 * @return
	 *     possible object is
	 *     byte array
	 *     
	 */
	public byte[] getKeyValue() {
		// Returns the stored array itself rather than a copy.
		return keyValue;
	}

	/**
	 * Sets the value of the keyValue property.
	 * 
	 * @param value
	 *     allowed object is
	 *     byte array
	 *     
	 */
	public void setKeyValue(byte[] value) {
		this.keyValue = value;
	}

	/**
	 * Gets the value of the mgmtData property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getMgmtData() {
		return mgmtData;
	}

	/**
	 * Sets the value of the mgmtData property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setMgmtData(String value) {
		this.mgmtData = value;
	}

	/**
	 * Gets the value of the pgpData property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getPGPData() {
		// The accessor names write PGP, SPKI and X509 in capitals while the fields do not. The
		// element tags follow the accessor spelling.
		return pgpData;
	}

	/**
	 * Sets the value of the pgpData property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setPGPData(String value) {
		this.pgpData = value;
	}

	/**
	 * Gets the value of the retrievalMethod property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getRetrievalMethod() {
		return retrievalMethod;
	}

	/**
	 * Sets the value of the retrievalMethod property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setRetrievalMethod(String value) {
		this.retrievalMethod = value;
	}

	/**
	 * Gets the value of the spkiData property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getSPKIData() {
		return spkiData;
	}

	/**
	 * Sets the value of the spkiData property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setSPKIData(String value) {
		this.spkiData = value;
	}

	/**
	 * Gets the value of the x509Data property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getX509Data() {
		return x509Data;
	}

	/**
	 * Sets the value of the x509Data property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setX509Data(String value) {
		this.x509Data = value;
	}
	
	/**
	 * Child tags start with a capital letter (KeyName, KeyValue, MgmtData, PGPData,
	 * RetrievalMethod, SPKIData, X509Data) and differ from the field names. deserialize looks up
	 * the same spellings, so renaming a tag means changing both methods together. Null fields are
	 * omitted.
	 */
	public SOAPElement serialize (String rootTagName) {
		SOAPElement rootTag = new SOAPElement(rootTagName);
		if (keyName != null)
			rootTag.addChild(new SOAPElement("KeyName", keyName));
		if (keyValue != null)
			rootTag.addChild(new SOAPElement("KeyValue", keyValue));
		if (mgmtData != null)
			rootTag.addChild(new SOAPElement("MgmtData", mgmtData));
		if (pgpData != null)
			rootTag.addChild(new SOAPElement("PGPData", pgpData));
		if (retrievalMethod != null)
			rootTag.addChild(new SOAPElement("RetrievalMethod", retrievalMethod));
		if (spkiData != null)
			rootTag.addChild(new SOAPElement("SPKIData", spkiData));
		if (x509Data != null)
			rootTag.addChild(new SOAPElement("X509Data", x509Data));
		return rootTag;
	}
	
	/**
	 * Only KeyValue is decoded as a byte array; every other child is read as text. An absent child
	 * leaves its field unchanged. A null or empty root returns without touching the object.
	 */
	public void deserialize (SOAPElement rootTag) {
		if (rootTag == null)
			return;
		if (rootTag.isEmpty())
			return;
		if (rootTag.getElementTextValue("KeyName") != null)
			keyName = rootTag.getElementTextValue("KeyName");
		if (rootTag.getElementByteArrayValue("KeyValue") != null)
			keyValue = rootTag.getElementByteArrayValue("KeyValue");
		if (rootTag.getElementTextValue("MgmtData") != null)
			mgmtData = rootTag.getElementTextValue("MgmtData");
		if (rootTag.getElementTextValue("PGPData") != null)
			pgpData = rootTag.getElementTextValue("PGPData");
		if (rootTag.getElementTextValue("RetrievalMethod") != null)
			retrievalMethod = rootTag.getElementTextValue("RetrievalMethod");
		if (rootTag.getElementTextValue("SPKIData") != null)
			spkiData = rootTag.getElementTextValue("SPKIData");
		if (rootTag.getElementTextValue("X509Data") != null)
			x509Data = rootTag.getElementTextValue("X509Data");
	}

}
