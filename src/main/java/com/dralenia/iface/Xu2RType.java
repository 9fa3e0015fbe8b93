package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Message body holding statusPeig, uid, external object names, an external object, mgmtPeig data,
 * peigInputType, authentication vectors and the sZ byte value. It converts to and from a
 * SOAPElement tree.
 */
public class Xu2RType {
	protected String statusPeig;
    protected byte[] uid;
    protected List<String> extObjectName;
    protected ExtObjectType extObject;
    protected MgmtPeigType mgmtPeig;
    protected String peigInputType;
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
     * Gets the value of the uid property.
     * 
     *  possible object is
     *  {@link byte[]}
     *     
     */
    public byte[] getUid() {
        // Returns the stored array itself, so changes to its bytes show up in the next serialize.
        return uid;
    }

    /**
     * Sets the value of the uid property.
     * 
     * @param value
     *     allowed object is
     *     {@link byte[]}
     *     
     * @see #getUid()
     */
    public void setUid(byte[] value) {
        this.uid = value;
    }

	/**
     * Gets the value of the extObjectName property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present in this object.
     * This is why there is not a <CODE>set</CODE> method for the extObjectName property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getExtObjectName().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getExtObjectName() {
        // The list is created on first access, so after any call to this getter serialize sees a
        // non-null list. An empty list still adds no children.
        if (extObjectName == null) {
        	extObjectName = new ArrayList<String>();
        }
        return this.extObjectName;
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
     * Gets the value of the mgmtPeig property.
     * 
     *  possible object is
     * {@link MgmtPeigType }
     *     
     */
    public MgmtPeigType getMgmtPeig() {
        return mgmtPeig;
    }

    /**
     * Sets the value of the mgmtPeig property.
     * 
     * @param value
     *     allowed object is
     * {@link MgmtPeigType }
     *     
     * 
     * @see #getMgmtPeig()
     */
    public void setMgmtPeig(MgmtPeigType value) {
        this.mgmtPeig = value;
    }

    /**
     * Gets the value of the peigInputType property.
     * 
     *  possible object is
     *{@link String }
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
     *{@link String }
     *     
     * 
     * @see #getPeigInputType()
     */
    public void setPeigInputType(String value) {
        this.peigInputType = value;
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
        if (authenticationVector == null) {
        	authenticationVector = new ArrayList<AuthenticationVectorType>();
        }
        return this.authenticationVector;
    }

    /**
     * Gets the value of the sz property.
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
     * Adds one child per non-null field in a fixed order: statusPeig, uid, each extObjectName,
     * extObject, mgmtPeig, peigInputType, each authenticationVector, sZ. Null fields are left out,
     * not written empty.
     */
    public SOAPElement serialize(String tagName){
    SOAPElement so = new SOAPElement(tagName);
    
    	if(statusPeig != null) so.addChild(new SOAPElement("statusPeig", statusPeig));
    	if(uid != null) so.addChild(new SOAPElement("uid", uid));

    	if(extObjectName != null){
    		if(extObjectName != null) for(int i = 0; i < extObjectName.size(); i++) {
    			SOAPElement seExtObjectName = new SOAPElement("extObjectName", extObjectName.get(i));
                 so.addChild(seExtObjectName);
            }
    	}
    	if(extObject != null){
            SOAPElement seExtObject = extObject.serialize("extObject");
            so.addChild(seExtObject);
    	}
    	
    	    	
    	if(mgmtPeig != null){
            SOAPElement seMgmtPeig = mgmtPeig.serialize("mgmtPeig");
            so.addChild(seMgmtPeig);
    	}
    	
    	if(peigInputType != null){
    		SOAPElement sePeigInputType = new SOAPElement("peigInputType",peigInputType);
				so.addChild(sePeigInputType);
			
    	}
    	

    	if(authenticationVector != null){
			if(authenticationVector != null) for(int i = 0; i < authenticationVector.size(); i++) {
				// Null entries are skipped, so there can be fewer authenticationVector children
				// than list entries.
				if(authenticationVector.get(i) != null){
	    			SOAPElement seAuthenticationVector = authenticationVector.get(i).serialize("authenticationVector");
	             so.addChild(seAuthenticationVector);
				}
			}
    	}
    	
    	// The field is signatureZ but the tag is "sZ". Deserialize reads the same tag.
    	if(signatureZ != null) so.addChild(new SOAPElement("sZ", signatureZ));

    return so;
    }
    
    /**
     * A null or empty node returns without touching any field. Other fields are overwritten only
     * when their element is found, so deserializing into a used instance keeps the earlier values
     * of absent elements.
     */
    public void deserialize(SOAPElement node){
    	if(node == null) return;
    	if(node.isEmpty()) return;
    	
    	// Each lookup runs twice, once for the check and once for the value.
    	if(node.getElementTextValue("statusPeig") != null)  statusPeig = node.getElementTextValue("statusPeig");
    	if(node.getElementByteArrayValue("uid") != null) uid = node.getElementByteArrayValue("uid");
    	
    	    	// The list is replaced, not appended to. A list obtained earlier from
    	    	// getExtObjectName is no longer the one this object holds.
    	    	if(node.getAllElementsByTagName("extObjectName") != null){
    	    		extObjectName = new ArrayList<String>();
    	    		List<SOAPElement> allExtObjectNameElements = node.getAllElementsByTagName("extObjectName");
	    	    for(SOAPElement elExtObjectName : allExtObjectNameElements) {
	    	    	String extObjectName_ = elExtObjectName.getElementTextValue();
	    	    	extObjectName.add(extObjectName_);
	    	    }
    	    	}
    	    	// A new ExtObjectType replaces any earlier one instead of being filled in place.
    	    	if(node.getElementByTagName("extObject") != null){
    	    		extObject = new ExtObjectType();
    	    		extObject.deserialize(node.getElementByTagName("extObject"));
    	    	}
    	    	
    	    	

    	    	if(node.getElementByTagName("mgmtPeig") != null){
	    	    		mgmtPeig = new MgmtPeigType();
	    	    		mgmtPeig.deserialize(node.getElementByTagName("mgmtPeig"));
    	    	}

    	    	if(node.getElementTextValue("peigInputType") != null){
    	    		peigInputType = node.getElementTextValue("peigInputType");
    	    	}
    	    	
    	    	
    	    	// Like extObjectName, the list is replaced. Earlier entries and any list taken
    	    	// from getAuthenticationVector before this call are dropped.
    	    	if(node.getAllElementsByTagName("authenticationVector") != null){
    	    		authenticationVector = new ArrayList<AuthenticationVectorType>();
    	    		List<SOAPElement> allAuthenticationVectorElements = node.getAllElementsByTagName("authenticationVector");
	    	    for(SOAPElement elAuthenticationVector : allAuthenticationVectorElements) {
	    	    		AuthenticationVectorType authenticationVector_ = new AuthenticationVectorType();
	    	    		authenticationVector_.deserialize(elAuthenticationVector);
	    	    		authenticationVector.add(authenticationVector_);
	    	    }
    	    	}
    	    	
    	    	
    	    	if(node.getElementByteArrayValue("sZ") != null) signatureZ = node.getElementByteArrayValue("sZ");


    }
	

}
