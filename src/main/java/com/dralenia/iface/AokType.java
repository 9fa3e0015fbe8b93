/*
 * Holds a status result with an optional name, an optional nested ExtObjectType and an optional
 * byte array, and converts it to and from a SOAPElement child by child. serialize adds only the
 * fields that are non-null. deserialize overwrites only the fields whose child it finds, so the
 * others keep their prior values.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class AokType {

    protected String returnStatus;
    protected String peigReturnName;
    protected ExtObjectType extObject;
    /**
     * Written and read under the tag sY, not sy; both methods must keep that exact spelling.
     */
    protected byte[] sy;

    public String getReturnStatus() {
        return returnStatus;
    }

    public void setReturnStatus(String value) {
        this.returnStatus = value;
    }

    public String getPeigReturnName() {
        return peigReturnName;
    }


    public void setPeigReturnName(String value) {
        this.peigReturnName = value;
    }

    public ExtObjectType getExtObject() {
        return extObject;
    }

    public void setExtObject(ExtObjectType value) {
        this.extObject = value;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getSY() {
        return sy;
    }

    public void setSY(byte[] value) {
        this.sy = value;
    }

    public SOAPElement serialize(String tag) {
        SOAPElement element = new SOAPElement(tag);

        if (returnStatus != null) {
            element.addChild(new SOAPElement("returnStatus", returnStatus));
        }

        if (peigReturnName != null) {
            element.addChild(new SOAPElement("peigReturnName", peigReturnName));
        }

        if (extObject != null) {
            element.addChild(extObject.serialize("extObject"));
        }

        if (sy != null) {
            element.addChild(new SOAPElement("sY", sy));
        }

        return element;
    }

    public void deserialize(SOAPElement element) {
        if (element == null) {
            return;
        }
        if (element.isEmpty()) {
            return;
        }

        if (element.getElementTextValue("returnStatus") != null) {
            this.returnStatus = element.getElementTextValue("returnStatus");
        }

        if (element.getElementTextValue("peigReturnName") != null) {
            this.peigReturnName = element.getElementTextValue("peigReturnName");
        }

        // A fresh ExtObjectType replaces any existing one and then rebuilds its parameter list
        // from this child.
        if (element.getElementByTagName("extObject") != null) {
            this.extObject = new ExtObjectType();
            this.extObject.deserialize(element.getElementByTagName("extObject"));
        }

        if (element.getElementByteArrayValue("sY") != null) {
            this.sy = element.getElementByteArrayValue("sY");
        }

    }

}
