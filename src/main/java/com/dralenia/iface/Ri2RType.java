/*
 * Holds the values of one message, including a repeated list of AuthenticationVectorType entries,
 * and converts them to and from a SOAPElement tree. serialize writes each non-null field as a
 * child in declaration order, and deserialize copies back every child it finds. Nested PubKeyType,
 * MgmtPeigType, ExtObjectType and AuthenticationVectorType values handle their own element under
 * the tag chosen here. The list is shared state between the getter and deserialize, so callers
 * must not hold on to it across a deserialize call.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

import java.util.ArrayList;
import java.util.List;

public class Ri2RType {
	protected String statusPeig;
	protected byte[] uid;
	protected byte[] uidPeig;
	protected PubKeyType uipk;
	protected MgmtPeigType mgmtPeig;
	protected String peigInputType;
	protected ExtObjectType extObject;
	/**
	 * There is no setter for this list. Callers reach it only through getAuthenticationVector,
	 * which creates it on first use.
	 */
	protected List<AuthenticationVectorType> authenticationVector;
	protected byte[] sz;
	
	public String getStatusPeig() {
		return statusPeig;
	}
	
	public void setStatusPeig(String value) {
		this.statusPeig = value;
	}
	
	public byte[] getUid() {
		return uid;
	}
	
	public void setUid(byte[] value) {
		this.uid = value;
	}
	
	public byte[] getUidPeig() {
		return uidPeig;
	}
	
	public void setUidPeig(byte[] value) {
		this.uidPeig = value;
	}
	
	public PubKeyType getUipk() {
		return uipk;
	}
	
	public void setUipk(PubKeyType value) {
		this.uipk = value;
	}
	
	public MgmtPeigType getMgmtPeig() {
		return mgmtPeig;
	}
	
	public void setMgmtPeig(MgmtPeigType value) {
		this.mgmtPeig = value;
	}
	
	public String getPeigInputType() {
		return peigInputType;
	}
	
	public void setPeigInputType(String value) {
		this.peigInputType = value;
	}
	
	public ExtObjectType getExtObject() {
		return extObject;
	}
	
	public void setExtObject(ExtObjectType value) {
		this.extObject = value;
	}
	
	/**
	 * Returns the live list, creating an empty ArrayList when none exists, so callers add entries
	 * to it directly. Repeated calls return the same list until deserialize replaces it.
	 */
	public List<AuthenticationVectorType> getAuthenticationVector() {
		if (authenticationVector == null) {
			authenticationVector = new ArrayList<AuthenticationVectorType>();
		}
		return this.authenticationVector;
	}
	
	public byte[] getSZ() {
		return sz;
	}
	
	public void setSZ(byte[] value) {
		this.sz = value;
	}
	
	/**
	 * Builds an element with the caller's name and adds one child per non-null field in
	 * declaration order. Fields left null produce no child.
	 */
	public SOAPElement serialize(String elementName) {
		SOAPElement theRoot = new SOAPElement(elementName);
		if (statusPeig != null) {
			theRoot.addChild(new SOAPElement("statusPeig", statusPeig));
		}
		if (uid != null) {
			theRoot.addChild(new SOAPElement("uid", uid));
		}
		if (uidPeig != null) {
			theRoot.addChild(new SOAPElement("uidPeig", uidPeig));
		}
		if (uipk != null) {
			theRoot.addChild(uipk.serialize("uipk"));
		}
		if (mgmtPeig != null) {
			theRoot.addChild(mgmtPeig.serialize("mgmtPeig"));
		}
		if (peigInputType != null) {
			theRoot.addChild(new SOAPElement("peigInputType", peigInputType));
		}
		if (extObject != null) {
			theRoot.addChild(extObject.serialize("extObject"));
		}
		// Each non-null entry becomes its own sibling child named authenticationVector. For
		// example, a list holding A, null and B yields two children, A then B, so the child count
		// can be lower than size().
		if (authenticationVector != null) {
			if (authenticationVector != null){
				for (int i = 0; i < authenticationVector.size(); i++) {
					if (authenticationVector.get(i) != null) {
						theRoot.addChild(authenticationVector.get(i).serialize("authenticationVector"));
					}
				}
			}
		}
		if (sz != null) {
			// The field sz is written under the tag sZ, and deserialize reads the same spelling.
			// Renaming either side alone drops the value.
			theRoot.addChild(new SOAPElement("sZ", sz));
		}
		return theRoot;
	}
	
	/**
	 * Overwrites only the fields whose child is present, and every other field keeps its earlier
	 * value. A null or empty element returns at once and changes nothing.
	 */
	public void deserialize(SOAPElement theElement) {
		if (theElement == null) return;
		if (theElement.isEmpty()) return;
		if (theElement.getElementTextValue("statusPeig") != null){
			statusPeig = theElement.getElementTextValue("statusPeig");
		}
		if (theElement.getElementByteArrayValue("uid") != null){
			uid = theElement.getElementByteArrayValue("uid");
		}
		if (theElement.getElementByteArrayValue("uidPeig") != null){
			uidPeig = theElement.getElementByteArrayValue("uidPeig");
		}
		if (theElement.getElementByTagName("uipk") != null){
			uipk = new PubKeyType();
			uipk.deserialize(theElement.getElementByTagName("uipk"));
		}
		if (theElement.getElementByTagName("mgmtPeig") != null){
			mgmtPeig = new MgmtPeigType();
			mgmtPeig.deserialize(theElement.getElementByTagName("mgmtPeig"));
		}
		if (theElement.getElementTextValue("peigInputType") != null){
			peigInputType = theElement.getElementTextValue("peigInputType");
		}
		if (theElement.getElementByTagName("extObject") != null){
			extObject = new ExtObjectType();
			extObject.deserialize(theElement.getElementByTagName("extObject"));
		}
		// When the lookup returns a list, the field gets a new ArrayList. A list obtained earlier
		// from the getter keeps its old contents and is no longer attached to this object. An
		// empty result still replaces existing entries with an empty list.
		if (theElement.getAllElementsByTagName("authenticationVector") != null){
			authenticationVector = new ArrayList<AuthenticationVectorType>();
			List<SOAPElement> theSOAPElements = theElement.getAllElementsByTagName("authenticationVector");
			for (int i = 0; i < theSOAPElements.size(); i++) {
				AuthenticationVectorType value = new AuthenticationVectorType();
				// Each matching child is read into its own new AuthenticationVectorType and
				// appended, so list order follows the order the lookup returns.
				value.deserialize(theSOAPElements.get(i));
				authenticationVector.add(value);
			}
		}
		if (theElement.getElementByteArrayValue("sZ") != null){
			sz = theElement.getElementByteArrayValue("sZ");
		}
	}
}
