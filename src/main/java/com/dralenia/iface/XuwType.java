package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Message body holding statusPeig, an external object, a list of authentication vectors and the sZ
 * byte value.
 */
public class XuwType {

	protected String statusPeig;
    protected ExtObjectType extObject;
    protected List<AuthenticationVectorType> authenticationVector;
    protected byte[] signatureZ;

    /**
     * Gets the value of the statusPeig property.
     * 
     *  possible object is
     * {@link String }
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
     * {@link String }
     *     
     * 
     * @see #getStatusPeig()
     */
    public void setStatusPeig(String value) {
        this.statusPeig = value;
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
        // The list is created lazily, so callers can add entries without a null check. Serialize
        // writes no children for an empty list.
        if (authenticationVector == null) {
        	authenticationVector = new ArrayList<AuthenticationVectorType>();
        }
        return this.authenticationVector;
    }


    /**
     * Gets the value of the sZ property.
     * 
     *  possible object is
     * {@link byte[] }
     *     
     */
    public byte[] getSZ() {
        return signatureZ;
    }

    /**
     * Sets the value of the sz property.
     * 
     * @param value
     *     allowed object is
     *{@link byte[] }
     *     
     * 
     * @see #getSZ()
     */
    public void setSZ(byte[] value) {
        this.signatureZ = value;
    }
        
    
    /**
     * Output order is statusPeig, extObject, each non-null authenticationVector, sZ. Null fields
     * are left out.
     */
    public SOAPElement serialize(String tagName){
    SOAPElement so = new SOAPElement(tagName);
    
    	if(statusPeig != null) so.addChild(new SOAPElement("statusPeig", statusPeig));
    	if(extObject != null){
            SOAPElement seExtObject = extObject.serialize("extObject");
            so.addChild(seExtObject);
    	}
    	
    	if(authenticationVector != null){
			if(authenticationVector != null) for(int i = 0; i < authenticationVector.size(); i++) {
				// Null entries are skipped rather than passed to serialize.
				if(authenticationVector.get(i) != null){
	    			SOAPElement seAuthenticationVector = authenticationVector.get(i).serialize("authenticationVector");
	             so.addChild(seAuthenticationVector);
				}
			}
    	}
    	if(signatureZ != null) so.addChild(new SOAPElement("sZ", signatureZ));

    return so;
    }
    
    /**
     * A null or empty node returns with all fields unchanged. Only elements that are present
     * overwrite fields.
     */
    public void deserialize(SOAPElement node){
    	if(node == null) return;
    	if(node.isEmpty()) return;
    	
    	if(node.getElementTextValue("statusPeig") != null)  statusPeig = node.getElementTextValue("statusPeig");
    	if(node.getElementByTagName("extObject") != null){
    		extObject = new ExtObjectType();
    		extObject.deserialize(node.getElementByTagName("extObject"));
    	}
    	
    	
    	// The list is replaced by a new one, so earlier entries and earlier references from
    	// getAuthenticationVector are not carried over.
    	if(node.getAllElementsByTagName("authenticationVector") != null){
    		authenticationVector = new ArrayList<AuthenticationVectorType>();
    		List<SOAPElement> allAuthenticationVectorElements = node.getAllElementsByTagName("authenticationVector");
    	    for(SOAPElement elAuthenticationVector : allAuthenticationVectorElements) {
    	    		AuthenticationVectorType authenticationVector_ = new AuthenticationVectorType();
    	    		authenticationVector_.deserialize(elAuthenticationVector);
    	    		authenticationVector.add(authenticationVector_);
    	    }
    	}
    	
    	
    	// signatureZ is read from the "sZ" tag that serialize writes.
    	if(node.getElementByteArrayValue("sZ") != null) signatureZ = node.getElementByteArrayValue("sZ");

    }
	


	
}
