package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

/**
 * Message body holding spId, an external object, the eX and sY byte values, the dhpuk2 public key
 * and schnorrE. It converts to and from a SOAPElement.
 */
public class Xu2Type {

	protected String spId;
    protected ExtObjectType extObject;
    protected byte[] exchangeX;
    protected PubKeyType dhpuk2;
    protected byte[] signatureY;
    protected byte[] schnorrE;

    /**
     * Gets the value of the spId property.
     * 
     *  possible object is
     * {@link String }
     *     
     */
    public String getSpId() {
        return spId;
    }

    /**
     * Sets the value of the spId property.
     * 
     * @param value
     *     allowed object is
     * {@link String }
     *     
     * 
     * @see #getSpId()
     */
    public void setSpId(String value) {
        this.spId = value;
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
     * Gets the value of the ex property.
     * 
     *  possible object is
     * {@link byte[] }
     *     
     */
    public byte[] getEX() {
        // Returns the stored array itself. No copy is made here.
        return exchangeX;
    }

    /**
     * Sets the value of the ex property.
     * 
     * @param value
     *     allowed object is
     *{@link byte[] }
     *     
     * 
     * @see #getEX()
     */
    public void setEX(byte[] value) {
        this.exchangeX = value;
    }

    /**
     * Gets the value of the dhpuk2 property.
     * 
     *  possible object is
     * {@link PubKeyType }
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
     * {@link PubKeyType }
     *     
     * 
     * @see #getDhpuk2()
     */
    public void setDhpuk2(PubKeyType value) {
        this.dhpuk2 = value;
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
     * Gets the value of the schnorrE property.
     * 
     *  possible object is
     * {@link byte[] }
     *     
     */
    public byte[] getSchnorrE() {
        return schnorrE;
    }

    /**
     * Sets the value of the schnorrE property.
     * 
     * @param value
     *     allowed object is
     *{@link byte[] }
     *     
     * 
     * @see #getSchnorrE()
     */
    public void setSchnorrE(byte[] value) {
        this.schnorrE = value;
    }
        

 
    /**
     * Children come in a fixed order: spId, extObject, eX, dhpuk2, sY, schnorrE. Null fields are
     * left out. The byte fields use the short tags eX and sY, not their field names, and
     * deserialize must read the same tags.
     */
    public SOAPElement serialize(String tagName){
    SOAPElement so = new SOAPElement(tagName);
    
    	if(spId != null) so.addChild(new SOAPElement("spId", spId));
    	if(extObject != null){
            SOAPElement seExtObject = extObject.serialize("extObject");
            so.addChild(seExtObject);
    	}
    	if(exchangeX != null) so.addChild(new SOAPElement("eX", exchangeX));
    	if(dhpuk2 != null){
            SOAPElement seDhpuk2 = dhpuk2.serialize("dhpuk2");
            so.addChild(seDhpuk2);
    	}
    	if(signatureY != null) so.addChild(new SOAPElement("sY", signatureY));
    	if(schnorrE != null) so.addChild(new SOAPElement("schnorrE", schnorrE));

    return so;
    }
    
    /**
     * A null or empty node leaves every field as it was. A field changes only when its element is
     * present, so absent elements keep earlier values.
     */
    public void deserialize(SOAPElement node){
    	if(node == null) return;
    	if(node.isEmpty()) return;
    	
    	if(node.getElementTextValue("spId") != null)  spId = node.getElementTextValue("spId");

    	    	    	if(node.getElementByTagName("extObject") != null){
    	    		extObject = new ExtObjectType();
    	    		extObject.deserialize(node.getElementByTagName("extObject"));
    	    	}
    	    	if(node.getElementByteArrayValue("eX") != null) exchangeX = node.getElementByteArrayValue("eX");
    	    	// A new PubKeyType replaces any earlier dhpuk2 instead of being filled in place.
    	    	if(node.getElementByTagName("dhpuk2") != null){
	    	    		dhpuk2 = new PubKeyType();
	    	    		dhpuk2.deserialize(node.getElementByTagName("dhpuk2"));
    	    	}
    	    	if(node.getElementByteArrayValue("sY") != null) signatureY = node.getElementByteArrayValue("sY");
    	    	if(node.getElementByteArrayValue("schnorrE") != null) schnorrE = node.getElementByteArrayValue("schnorrE");


    }
	


	
}
