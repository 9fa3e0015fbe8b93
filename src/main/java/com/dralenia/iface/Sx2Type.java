package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

/**
 * <p>Java class for Sx2Type complex type.
 */

public class Sx2Type {

    protected String statusPeig;
    protected byte[] uid;
    protected byte[] rs2;
    protected PubKeyType dhpuk1;
    protected byte[] peigCommit;

    /**
     * Gets the value of the statusPeig property.
     *
     * @return possible object is {@link String }
     */
    public String getStatusPeig() {
        return statusPeig;
    }

    /**
     * Sets the value of the statusPeig property.
     *
     * @param value allowed object is {@link String }
     */
    public void setStatusPeig(String value) {
        this.statusPeig = value;
    }

    /**
     * Gets the value of the uid property.
     *
     * @return possible object is byte[]
     */
    public byte[] getUid() {
        return uid;
    }

    /**
     * Sets the value of the uid property.
     *
     * @param value allowed object is byte[]
     */
    public void setUid(byte[] value) {
        // Keeps a reference to the given array. Mutating it afterwards changes what serialize
        // writes.
        this.uid = value;
    }

    /**
     * Gets the value of the rs2 property.
     *
     * @return possible object is byte[]
     */
    public byte[] getRs2() {
        return rs2;
    }

    /**
     * Sets the value of the rs2 property.
     *
     * @param value allowed object is byte[]
     */
    public void setRs2(byte[] value) {
        this.rs2 = value;
    }

    /**
     * Gets the value of the dhpuk1 property.
     *
     * @return possible object is {@link PubKeyType }
     */
    public PubKeyType getDhpuk1() {
        return dhpuk1;
    }

    /**
     * Sets the value of the dhpuk1 property.
     *
     * @param value allowed object is {@link PubKeyType }
     */
    public void setDhpuk1(PubKeyType value) {
        this.dhpuk1 = value;
    }

    /**
     * Gets the value of the peigCommit property.
     *
     * @return possible object is byte[]
     */
    public byte[] getPeigCommit() {
        return peigCommit;
    }

    /**
     * Sets the value of the peigCommit property.
     *
     * @param value allowed object is byte[]
     */
    public void setPeigCommit(byte[] value) {
        this.peigCommit = value;
    }

    /**
     * Emits a child for each non-null field, in declaration order. A null byte array or a null
     * dhpuk1 is left out entirely rather than written empty.
     */
    public SOAPElement serialize(String elementName) {
        SOAPElement element = new SOAPElement(elementName);

        if (statusPeig != null) {
            element.addChild(new SOAPElement("statusPeig", statusPeig));
        }
        if (uid != null) {
            element.addChild(new SOAPElement("uid", uid));
        }
        if (rs2 != null) {
            element.addChild(new SOAPElement("rs2", rs2));
        }
        if (dhpuk1 != null) {
            element.addChild(dhpuk1.serialize("dhpuk1"));
        }
        if (peigCommit != null) {
            element.addChild(new SOAPElement("peigCommit", peigCommit));
        }

        return element;
    }

    /**
     * Returns without change on a null or empty element. Only children that are present overwrite
     * state. Absent ones keep the field's current value.
     */
    public void deserialize(SOAPElement element) {
        if (element == null) return;
        if (element.isEmpty()) return;
        if (element.getElementTextValue("statusPeig") != null) {
            this.statusPeig = element.getElementTextValue("statusPeig");
        }
        if (element.getElementByteArrayValue("uid") != null) {
            this.uid = element.getElementByteArrayValue("uid");
        }
        if (element.getElementByteArrayValue("rs2") != null) {
            this.rs2 = element.getElementByteArrayValue("rs2");
        }
        // The nested key is rebuilt from scratch whenever the tag appears, replacing any previous
        // instance.
        if (element.getElementByTagName("dhpuk1") != null) {
            this.dhpuk1 = new PubKeyType();
            this.dhpuk1.deserialize(element.getElementByTagName("dhpuk1"));
        }
        if (element.getElementByteArrayValue("peigCommit") != null) {
            this.peigCommit = element.getElementByteArrayValue("peigCommit");
        }
    }

}
