/*
 * Holds the values of one message, mostly byte arrays and two public keys, and converts them to
 * and from a SOAPElement tree. serialize adds a child for each non-null field in declaration
 * order. deserialize copies back every child it finds and delegates the two PubKeyType fields to
 * that type's own methods.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class Ri2Type {
	protected String statusSp;
	protected String spId;
	protected byte[] uidSp;
	protected PubKeyType sppuk;
	/**
	 * Byte-array fields are stored and returned by reference. Changing an array after setting it
	 * changes what serialize writes.
	 */
	protected byte[] ex;
	protected PubKeyType dhpuk2;
	protected byte[] sy;
	protected byte[] schnorrE;
	
	public String getStatusSp() {
		return statusSp;
	}
	
	public void setStatusSp(String value) {
		this.statusSp = value;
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
	
	public byte[] getEX() {
		return ex;
	}
	
	public void setEX(byte[] value) {
		this.ex = value;
	}
	
	public PubKeyType getDhpuk2() {
		return dhpuk2;
	}
	
	public void setDhpuk2(PubKeyType value) {
		this.dhpuk2 = value;
	}
	
	public byte[] getSY() {
		return sy;
	}
	
	public void setSY(byte[] value) {
		this.sy = value;
	}
	
	public byte[] getSchnorrE() {
		return schnorrE;
	}
	
	public void setSchnorrE(byte[] value) {
		this.schnorrE = value;
	}
	
	/**
	 * Returns a new element with the caller's name. Only non-null fields become children, so a
	 * receiver cannot tell an unset field from one that was never sent.
	 */
	public SOAPElement serialize(String elementName) {
		SOAPElement theRoot = new SOAPElement(elementName);
		if (statusSp != null) {
			theRoot.addChild(new SOAPElement("statusSp", statusSp));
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
		if (ex != null) {
			// Fields ex and sy are written under the tags eX and sY. deserialize reads those same
			// spellings, so both places must change together.
			theRoot.addChild(new SOAPElement("eX", ex));
		}
		if (dhpuk2 != null) {
			theRoot.addChild(dhpuk2.serialize("dhpuk2"));
		}
		if (sy != null) {
			theRoot.addChild(new SOAPElement("sY", sy));
		}
		if (schnorrE != null) {
			theRoot.addChild(new SOAPElement("schnorrE", schnorrE));
		}
		return theRoot;
	}
	
	/**
	 * Only fields whose child is present are overwritten, and the rest keep their earlier values.
	 * A null or empty element leaves the object unchanged. Each PubKeyType field gets a fresh
	 * object before it is filled.
	 */
	public void deserialize(SOAPElement theElement) {
		if (theElement == null) return;
		if (theElement.isEmpty()) return;
		if (theElement.getElementTextValue("statusSp") != null){
			statusSp = theElement.getElementTextValue("statusSp");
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
		if (theElement.getElementByteArrayValue("eX") != null){
			ex = theElement.getElementByteArrayValue("eX");
		}
		if (theElement.getElementByTagName("dhpuk2") != null){
			dhpuk2 = new PubKeyType();
			dhpuk2.deserialize(theElement.getElementByTagName("dhpuk2"));
		}
		if (theElement.getElementByteArrayValue("sY") != null){
			sy = theElement.getElementByteArrayValue("sY");
		}
		if (theElement.getElementByteArrayValue("schnorrE") != null){
			schnorrE = theElement.getElementByteArrayValue("schnorrE");
		}
	}
}
