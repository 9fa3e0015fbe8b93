/*
 * Holds the values of one message, mostly text values plus one ExtObjectType and one byte array,
 * and converts them to and from a SOAPElement tree. serialize writes each non-null field as a
 * child in declaration order. deserialize reads the same tags back into the fields.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class Ri3Type {
	protected String returnStatus;
	protected String statusSp;
	protected String spId;
	protected ExtObjectType extObject;
	protected byte[] sy;
	protected String peigReturnName;

	public String getReturnStatus() {
		return returnStatus;
	}
	
	public void setReturnStatus(String value) {
		this.returnStatus = value;
	}
	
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
	
	public ExtObjectType getExtObject() {
		return extObject;
	}
	
	public void setExtObject(ExtObjectType value) {
		this.extObject = value;
	}
	
	public byte[] getSY() {
		return sy;
	}
	
	public void setSY(byte[] value) {
		this.sy = value;
	}
	
	public String getPeigReturnName() {
		return peigReturnName;
	}
	
	public void setPeigReturnName(String value) {
		this.peigReturnName = value;
	}
	
	/**
	 * Builds an element with the caller's name and skips every null field. The field sy is written
	 * under the tag sY.
	 */
	public SOAPElement serialize(String elementName) {
		SOAPElement theRoot = new SOAPElement(elementName);
		if (returnStatus != null) {
			theRoot.addChild(new SOAPElement("returnStatus", returnStatus));
		}
		if (statusSp != null) {
			theRoot.addChild(new SOAPElement("statusSp", statusSp));
		}
		if (spId != null) {
			theRoot.addChild(new SOAPElement("spId", spId));
		}
		if (extObject != null) {
			theRoot.addChild(extObject.serialize("extObject"));
		}
		if (sy != null) {
			theRoot.addChild(new SOAPElement("sY", sy));
		}
		if (peigReturnName != null) {
			theRoot.addChild(new SOAPElement("peigReturnName", peigReturnName));
		}
		return theRoot;
	}
	
	/**
	 * A null or empty element returns without change. Otherwise only fields with a matching child
	 * are replaced, so values already held for absent children remain. A fresh ExtObjectType is
	 * built before delegating.
	 */
	public void deserialize(SOAPElement theElement) {
		if (theElement == null) return;
		if (theElement.isEmpty()) return;
		if (theElement.getElementTextValue("returnStatus") != null){
			returnStatus = theElement.getElementTextValue("returnStatus");
		}
		if (theElement.getElementTextValue("statusSp") != null){
			statusSp = theElement.getElementTextValue("statusSp");
		}
		if (theElement.getElementTextValue("spId") != null){
			spId = theElement.getElementTextValue("spId");
		}
		if (theElement.getElementByTagName("extObject") != null){
			extObject = new ExtObjectType();
			extObject.deserialize(theElement.getElementByTagName("extObject"));
		}
		if (theElement.getElementByteArrayValue("sY") != null){
			sy = theElement.getElementByteArrayValue("sY");
		}
		if (theElement.getElementTextValue("peigReturnName") != null){
			peigReturnName = theElement.getElementTextValue("peigReturnName");
		}
	}
}
