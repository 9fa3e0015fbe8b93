/*
 * Carries eight optional values (strings, byte arrays, a SecurityParametersType and a PubKeyType)
 * and maps them to and from a SOAPElement tree. serialize builds an element with the caller-chosen
 * name and appends one child for each non-null field, in declaration order. The nested types are
 * written by their own serialize. deserialize looks up the same tag names, copies each value it
 * finds and leaves the rest of the object as it was. Null fields are therefore left out on output,
 * and absent tags leave fields unchanged on input.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class Ic1RType {

    protected String statusPeig;
    protected SecurityParametersType sParn;
    /**
     * Byte-array fields are stored and returned by reference, since the getters and setters make
     * no copy, so a caller that mutates the array changes this object's state.
     */
    protected byte[] uid;
    protected byte[] rs2;
    protected PubKeyType dhpuk1;
    protected String peigInputType;
    protected byte[] peigCommit;
    protected byte[] newPeigCommit;

    public String getStatusPeig() {
        return statusPeig;
    }

    public void setStatusPeig(String statusPeig) {
        this.statusPeig = statusPeig;
    }

    public SecurityParametersType getSParn() {
        return sParn;
    }

    public void setSParn(SecurityParametersType sParn) {
        this.sParn = sParn;
    }

    public byte[] getUid() {
        return uid;
    }

    public void setUid(byte[] uid) {
        this.uid = uid;
    }

    public byte[] getRs2() {
        return rs2;
    }

    public void setRs2(byte[] rs2) {
        this.rs2 = rs2;
    }

    public PubKeyType getDhpuk1() {
        return dhpuk1;
    }

    public void setDhpuk1(PubKeyType dhpuk1) {
        this.dhpuk1 = dhpuk1;
    }

    public String getPeigInputType() {
        return peigInputType;
    }

    public void setPeigInputType(String peigInputType) {
        this.peigInputType = peigInputType;
    }

    public byte[] getPeigCommit() {
        return peigCommit;
    }

    public void setPeigCommit(byte[] peigCommit) {
        this.peigCommit = peigCommit;
    }

    public byte[] getNewPeigCommit() {
        return newPeigCommit;
    }

    public void setNewPeigCommit(byte[] newPeigCommit) {
        this.newPeigCommit = newPeigCommit;
    }

    /**
     * Child order follows the checks below, and name sets only the outer tag. Each child tag is a
     * fixed literal, so renaming one here must be matched in deserialize or that value is not read
     * back.
     */
    public SOAPElement serialize(String name) {
        SOAPElement element = new SOAPElement(name);
        if (this.statusPeig != null) {
            element.addChild(new SOAPElement("statusPeig", this.statusPeig));
        }
        if (this.sParn != null) {
            element.addChild(this.sParn.serialize("sParn"));
        }
        if (this.uid != null) {
            element.addChild(new SOAPElement("uid", this.uid));
        }
        if (this.rs2 != null) {
            element.addChild(new SOAPElement("rs2", this.rs2));
        }
        if (this.dhpuk1 != null) {
            element.addChild(this.dhpuk1.serialize("dhpuk1"));
        }
        if (this.peigInputType != null) {
            element.addChild(new SOAPElement("peigInputType", this.peigInputType));
        }
        if (this.peigCommit != null) {
            element.addChild(new SOAPElement("peigCommit", this.peigCommit));
        }
        if (this.newPeigCommit != null) {
            element.addChild(new SOAPElement("newPeigCommit", this.newPeigCommit));
        }
        return element;
    }

    public void deserialize(SOAPElement element) {
        // A null or empty element returns at once, leaving every field untouched, including ones
        // set earlier.
        if (element == null) return;

        if (element.isEmpty()) return;

        // Each lookup runs twice, once for the test and once for the assignment. A null result
        // keeps the current value rather than clearing it.
        if (element.getElementTextValue("statusPeig") != null) {
            this.statusPeig = element.getElementTextValue("statusPeig");
        }
        if (element.getElementByTagName("sParn") != null) {
            // A fresh nested object replaces any existing sParn, so values from an earlier
            // deserialize are not merged into it.
            this.sParn = new SecurityParametersType();
            this.sParn.deserialize(element.getElementByTagName("sParn"));
        }
        if (element.getElementByteArrayValue("uid") != null) {
            this.uid = element.getElementByteArrayValue("uid");
        }
        if (element.getElementByteArrayValue("rs2") != null) {
            this.rs2 = element.getElementByteArrayValue("rs2");
        }
        if (element.getElementByTagName("dhpuk1") != null) {
            this.dhpuk1 = new PubKeyType();
            this.dhpuk1.deserialize(element.getElementByTagName("dhpuk1"));
        }
        if (element.getElementTextValue("peigInputType") != null) {
            this.peigInputType = element.getElementTextValue("peigInputType");
        }
        if (element.getElementByteArrayValue("peigCommit") != null) {
            this.peigCommit = element.getElementByteArrayValue("peigCommit");
        }
        if (element.getElementByteArrayValue("newPeigCommit") != null) {
            this.newPeigCommit = element.getElementByteArrayValue("newPeigCommit");
        }
    }

}
