package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

/**
 * <p>Java class for Sx2RType complex type.
 */

public class Sx2RType {

    protected String statusSp;
    protected String spId;
    protected ExtObjectType extObject;
    protected byte[] ex;
    protected PubKeyType dhpuk2;
    protected byte[] sy;
    protected byte[] schnorrE;

    /**
     * Gets the value of the statusSp property.
     *
     * @return possible object is {@link String }
     */
    public String getStatusSp() {
        return statusSp;
    }

    /**
     * Sets the value of the statusSp property.
     *
     * @param value allowed object is {@link String }
     */
    public void setStatusSp(String value) {
        this.statusSp = value;
    }

    /**
     * Gets the value of the spId property.
     *
     * @return possible object is {@link String }
     */
    public String getSpId() {
        return spId;
    }

    /**
     * Sets the value of the spId property.
     *
     * @param value allowed object is {@link String }
     */
    public void setSpId(String value) {
        this.spId = value;
    }

    /**
     * Gets the value of the extObject property.
     *
     * @return possible object is {@link ExtObjectType }
     */
    public ExtObjectType getExtObject() {
        return extObject;
    }

    /**
     * Sets the value of the extObject property.
     *
     * @param value allowed object is {@link ExtObjectType }
     */
    public void setExtObject(ExtObjectType value) {
        this.extObject = value;
    }

    /**
     * Gets the value of the ex property.
     *
     * @return possible object is byte[]
     */
    public byte[] getEX() {
        return ex;
    }

    /**
     * Sets the value of the ex property.
     *
     * @param value allowed object is byte[]
     */
    public void setEX(byte[] value) {
        // The caller's array is stored as is, not copied. Later writes to that array show up here
        // and in serialize output.
        this.ex = value;
    }

    /**
     * Gets the value of the dhpuk2 property.
     *
     * @return possible object is {@link PubKeyType }
     */
    public PubKeyType getDhpuk2() {
        return dhpuk2;
    }

    /**
     * Sets the value of the dhpuk2 property.
     *
     * @param value allowed object is {@link PubKeyType }
     */
    public void setDhpuk2(PubKeyType value) {
        this.dhpuk2 = value;
    }

    /**
     * Gets the value of the sy property.
     *
     * @return possible object is byte[]
     */
    public byte[] getSY() {
        return sy;
    }

    /**
     * Sets the value of the sy property.
     *
     * @param value allowed object is byte[]
     */
    public void setSY(byte[] value) {
        this.sy = value;
    }

    /**
     * Gets the value of the schnorrE property.
     *
     * @return possible object is byte[]
     */
    public byte[] getSchnorrE() {
        return schnorrE;
    }

    /**
     * Sets the value of the schnorrE property.
     *
     * @param value allowed object is byte[]
     */
    public void setSchnorrE(byte[] value) {
        this.schnorrE = value;
    }

    /**
     * Builds one child per non-null field, in the order the fields are declared. A null field
     * produces no child at all, so the receiver cannot tell an unset value from one that was never
     * sent.
     */
    public SOAPElement serialize(String elementName) {
        SOAPElement element = new SOAPElement(elementName);

        if (statusSp != null) {
            element.addChild(new SOAPElement("statusSp", statusSp));
        }
        if (spId != null) {
            element.addChild(new SOAPElement("spId", spId));
        }
        if (extObject != null) {
            element.addChild(extObject.serialize("extObject"));
        }
        // The tag is "eX", not the field name. deserialize reads the same spelling, so a rename
        // has to change both places.
        if (ex != null) {
            element.addChild(new SOAPElement("eX", ex));
        }
        if (dhpuk2 != null) {
            element.addChild(dhpuk2.serialize("dhpuk2"));
        }
        // Written as "sY". This must stay identical to the tag that deserialize looks up.
        if (sy != null) {
            element.addChild(new SOAPElement("sY", sy));
        }
        if (schnorrE != null) {
            element.addChild(new SOAPElement("schnorrE", schnorrE));
        }

        return element;
    }

    /**
     * Fills this object from element. A null or empty element leaves every field as it was. A
     * child that is missing does not reset its field to null, so reading into a reused instance
     * can mix earlier values with new ones.
     */
    public void deserialize(SOAPElement element) {
        if (element == null) return;
        if (element.isEmpty()) return;
        if (element.getElementTextValue("statusSp") != null) {
            this.statusSp = element.getElementTextValue("statusSp");
        }
        if (element.getElementTextValue("spId") != null) {
            this.spId = element.getElementTextValue("spId");
        }
        // A fresh ExtObjectType replaces any earlier one, but only when the tag is present.
        if (element.getElementByTagName("extObject") != null) {
            this.extObject = new ExtObjectType();
            this.extObject.deserialize(element.getElementByTagName("extObject"));
        }
        if (element.getElementByteArrayValue("eX") != null) {
            this.ex = element.getElementByteArrayValue("eX");
        }
        if (element.getElementByTagName("dhpuk2") != null) {
            this.dhpuk2 = new PubKeyType();
            this.dhpuk2.deserialize(element.getElementByTagName("dhpuk2"));
        }
        if (element.getElementByteArrayValue("sY") != null) {
            this.sy = element.getElementByteArrayValue("sY");
        }
        if (element.getElementByteArrayValue("schnorrE") != null) {
            this.schnorrE = element.getElementByteArrayValue("schnorrE");
        }
    }

}
