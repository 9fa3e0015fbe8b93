/*
 * Holds the values of one message and converts them to and from a SOAPElement tree. Callers fill
 * the object through the setters and call serialize to build an element, or create an instance and
 * call deserialize to copy values out of a received element. Nested SecurityParametersType and
 * PubKeyType values are handled by their own serialize and deserialize methods under a child tag
 * name. Each tag name must be spelled the same in both methods, or that value is lost on a round
 * trip.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class Ri1Type {
	protected SecurityParametersType sPar;
	protected String spId;
	/**
	 * Byte-array fields are stored and returned by reference, since the setters and getters here
	 * make no copy. Changing an array after setting it changes what serialize later writes.
	 */
	protected byte[] uidSp;
	protected PubKeyType sppuk;
	protected byte[] esppuk;
	protected PubKeyType dhpuk1;
	protected String displayNameSp;
	protected byte[] displayIconSp;
	protected String homeUrl;
	
	public SecurityParametersType getSPar() {
		return sPar;
	}
	
	public void setSPar(SecurityParametersType value) {
		this.sPar = value;
	}
	
	public String getSpId() {
		return spId;
	}
	
	public void setSpId(String value) {
		this.spId = value;
	}
	
	public byte[] getUidSp() {
		return uidSp;
	}
	
	public void setUidSp(byte[] value) {
		this.uidSp = value;
	}
	
	public PubKeyType getSppuk() {
		return sppuk;
	}
	
	public void setSppuk(PubKeyType value) {
		this.sppuk = value;
	}
	
	public byte[] getEsppuk() {
		return esppuk;
	}
	
	public void setEsppuk(byte[] value) {
		this.esppuk = value;
	}
	
	public PubKeyType getDhpuk1() {
		return dhpuk1;
	}
	
	public void setDhpuk1(PubKeyType value) {
		this.dhpuk1 = value;
	}
	
	public String getDisplayNameSp() {
		return displayNameSp;
	}
	
	public void setDisplayNameSp(String value) {
		this.displayNameSp = value;
	}
	
	public byte[] getDisplayIconSp() {
		return displayIconSp;
	}
	
	public void setDisplayIconSp(byte[] value) {
		this.displayIconSp = value;
	}
	
	public String getHomeUrl() {
		return homeUrl;
	}
	
	public void setHomeUrl(String value) {
		this.homeUrl = value;
	}
	
	/**
	 * Builds a new element with the caller's name and adds one child for each non-null field, in
	 * declaration order. A null field produces no child, so an object with every field null yields
	 * an element with no children. The element name is not stored, and deserialize never checks
	 * it.
	 */
	public SOAPElement serialize(String elementName) {
		SOAPElement theRoot = new SOAPElement(elementName);
		if (sPar != null) {
			theRoot.addChild(sPar.serialize("sPar"));
		}
		if (spId != null) {
			theRoot.addChild(new SOAPElement("spId", spId));
		}
		if (uidSp != null) {
			theRoot.addChild(new SOAPElement("uidSp", uidSp));
		}
		if (sppuk != null) {
			theRoot.addChild(sppuk.serialize("sppuk"));
		}
		if (esppuk != null) {
			theRoot.addChild(new SOAPElement("esppuk", esppuk));
		}
		if (dhpuk1 != null) {
			theRoot.addChild(dhpuk1.serialize("dhpuk1"));
		}
		if (displayNameSp != null) {
			theRoot.addChild(new SOAPElement("displayNameSp", displayNameSp));
		}
		if (displayIconSp != null) {
			theRoot.addChild(new SOAPElement("displayIconSp", displayIconSp));
		}
		if (homeUrl != null) {
			theRoot.addChild(new SOAPElement("homeUrl", homeUrl));
		}
		return theRoot;
	}
	
	/**
	 * Only fields whose child is found are overwritten. Every other field keeps the value this
	 * object already held, so reusing one instance for several messages can mix old and new
	 * values. A null or empty element leaves the object unchanged.
	 */
	public void deserialize(SOAPElement theElement) {
		if (theElement == null) return;
		if (theElement.isEmpty()) return;
		if (theElement.getElementByTagName("sPar") != null){
			// A fresh nested object is built before delegating, so a SecurityParametersType
			// obtained earlier from getSPar is left as it was.
			sPar = new SecurityParametersType();
			sPar.deserialize(theElement.getElementByTagName("sPar"));
		}
		if (theElement.getElementTextValue("spId") != null){
			spId = theElement.getElementTextValue("spId");
		}
		if (theElement.getElementByteArrayValue("uidSp") != null){
			uidSp = theElement.getElementByteArrayValue("uidSp");
		}
		if (theElement.getElementByTagName("sppuk") != null){
			sppuk = new PubKeyType();
			sppuk.deserialize(theElement.getElementByTagName("sppuk"));
		}
		if (theElement.getElementByteArrayValue("esppuk") != null){
			esppuk = theElement.getElementByteArrayValue("esppuk");
		}
		if (theElement.getElementByTagName("dhpuk1") != null){
			dhpuk1 = new PubKeyType();
			dhpuk1.deserialize(theElement.getElementByTagName("dhpuk1"));
		}
		if (theElement.getElementTextValue("displayNameSp") != null){
			displayNameSp = theElement.getElementTextValue("displayNameSp");
		}
		if (theElement.getElementByteArrayValue("displayIconSp") != null){
			displayIconSp = theElement.getElementByteArrayValue("displayIconSp");
		}
		if (theElement.getElementTextValue("homeUrl") != null){
			homeUrl = theElement.getElementTextValue("homeUrl");
		}
	}
}
