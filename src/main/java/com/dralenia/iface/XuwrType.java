package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Message body holding statusSp, an external object, authentication vectors and the sY byte value.
 */
public class XuwrType {
	
    protected ExtObjectType extObject;
    protected List<AuthenticationVectorType> authenticationVector;
    protected byte[] signatureY;
    /**
     * Declared last, but serialize writes statusSp as the first child.
     */
    protected String statusSp;
    

    /**
     * Gets the value of the statusSp property.
     * 
     *  possible object is
     * {@link String }
     *     
     */
    public String getStatusSp() {
        return statusSp;
    }

    /**
     * Sets the value of the statusSp property.
     * 
     * @param value
     *     allowed object is
     * {@link String }
     *     
     * 
     * @see #getStatusSp()
     */
    public void setStatusSp(String value) {
        this.statusSp = value;
    }

    
    /**
     * Gets the value of the extObject property.
     * 
     *  possible object is
     * {@link ExtObjectType }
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
     * {@link ExtObjectType }
     *     
     * 
     * @see #getExtObject()
     */
    public void setExtObject(ExtObjectType value) {
        this.extObject = value;
    }

	/**
     * Gets the value of the authenticationVector property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present in this object.
     * This is why there is not a <CODE>set</CODE> method for the authenticationVector property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAuthenticationVector().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AuthenticationVectorType }
     * 
     * 
     */
    public List<AuthenticationVectorType> getAuthenticationVector() {
        // The list is created lazily, so callers can add entries directly. Serialize writes no
        // children for an empty list.
        if (authenticationVector == null) {
        	authenticationVector = new ArrayList<AuthenticationVectorType>();
        }
        return this.authenticationVector;
    }


    /**
     * Gets the value of the sy property.
     * 
     *  possible object is
     * {@link byte[] }
     *     
     */
    public byte[] getSY() {
        return signatureY;
    }

    /**
     * Sets the value of the sy property.
     * 
     * @param value
     *     allowed object is
     *{@link byte[] }
     *     
     * 
     * @see #getSY()
     */
    public void setSY(byte[] value) {
        this.signatureY = value;
    }
    
    /**
     * Output order is statusSp, extObject, each non-null authenticationVector, sY. Null fields are
     * left out.
     */
    public SOAPElement serialize(String tagName){
    SOAPElement so = new SOAPElement(tagName);
    
    	if(statusSp != null) so.addChild(new SOAPElement("statusSp", statusSp));
    	if(extObject != null){
            SOAPElement seExtObject = extObject.serialize("extObject");
            so.addChild(seExtObject);
    	}
    	
    	if(authenticationVector != null){
			if(authenticationVector != null) for(int i = 0; i < authenticationVector.size(); i++) {
				// Null entries are skipped, so the child count can be lower than the list size.
				if(authenticationVector.get(i) != null){
	    			SOAPElement seAuthenticationVector = authenticationVector.get(i).serialize("authenticationVector");
	             so.addChild(seAuthenticationVector);
				}
			}
    	}
    	if(signatureY != null) so.addChild(new SOAPElement("sY", signatureY));

    return so;
    }
    
    /**
     * A null or empty node returns with all fields unchanged. Fields are overwritten only for
     * elements found.
     */
    public void deserialize(SOAPElement node){
    	if(node == null) return;
    	if(node.isEmpty()) return;
    	
    	if(node.getElementTextValue("statusSp") != null)  statusSp = node.getElementTextValue("statusSp");
    	if(node.getElementByTagName("extObject") != null){
    		extObject = new ExtObjectType();
    		extObject.deserialize(node.getElementByTagName("extObject"));
    	}
    	
    	
    	// The list is replaced, not merged. Earlier entries and earlier references from
    	// getAuthenticationVector are dropped.
    	if(node.getAllElementsByTagName("authenticationVector") != null){
    		authenticationVector = new ArrayList<AuthenticationVectorType>();
    		List<SOAPElement> allAuthenticationVectorElements = node.getAllElementsByTagName("authenticationVector");
    	    for(SOAPElement elAuthenticationVector : allAuthenticationVectorElements) {
    	    		AuthenticationVectorType authenticationVector_ = new AuthenticationVectorType();
    	    		authenticationVector_.deserialize(elAuthenticationVector);
    	    		authenticationVector.add(authenticationVector_);
    	    }
    	}
    	if(node.getElementByteArrayValue("sY") != null) signatureY = node.getElementByteArrayValue("sY");

    }
	

}
