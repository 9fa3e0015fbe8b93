/*
 * Maps a message holding a status string, an spId string, a nested ExtObjectType and the byte
 * array sy to and from a SOAPElement tree. serialize builds an element with the name the caller
 * gives and appends one child per non-null field, in the order statusSp, spId, extObject, sY.
 * deserialize reads the same tags back into the fields. The nested object writes and reads itself
 * under the fixed tag extObject, so both methods must keep that name.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class Ic3Type{

    protected String spId;
    protected ExtObjectType extObject;
    protected byte[] sy;
    protected String statusSp;

    public String getStatusSp() {
        return statusSp;
    }

    public void setStatusSp(String statusSp) {
        this.statusSp = statusSp;
    }

    public String getSpId() {
        return spId;
    }
    public void setSpId(String spId){
        this.spId = spId;
    }

    public ExtObjectType getExtObject() {
        return extObject;
    }
    public void setExtObject(ExtObjectType extObject){
        this.extObject = extObject;
    }

    public byte[] getSY() {
        return sy;
    }
    public void setSY(byte[] sy){
        this.sy = sy;
    }

	/**
	 * Unset fields leave no tag, so a fresh instance yields an element with no children.
	 */
	public SOAPElement serialize(String element_name){
		SOAPElement element = new SOAPElement(element_name);
        if(statusSp != null){
		    element.addChild(new SOAPElement("statusSp", statusSp));
        }
        if(spId != null){
		    element.addChild(new SOAPElement("spId", spId));
        }
        if(extObject != null){
		    element.addChild(extObject.serialize("extObject"));
        }
        if(sy != null){
		    element.addChild(new SOAPElement("sY", sy));
        }
		return element;
	}

	/**
	 * A tag that is missing leaves its field at the earlier value, so reusing one instance merges
	 * messages rather than clearing it.
	 */
	public void deserialize(SOAPElement element) {
		if(element == null){
			return;
        }
        if(element.isEmpty()){
            return;
        }
        if(element.getElementTextValue("statusSp") != null) {
            this.statusSp = element.getElementTextValue("statusSp");
        }
        if(element.getElementTextValue("spId") != null) {
            this.spId = element.getElementTextValue("spId");
        }
        if(element.getElementByTagName("extObject") != null) {
            this.extObject = new ExtObjectType();
            this.extObject.deserialize(element.getElementByTagName("extObject"));
        }
        // The Java field sy travels under the tag sY, as in serialize.
        if(element.getElementByteArrayValue("sY") != null) {
            this.sy = element.getElementByteArrayValue("sY");
        }
	}
}
