/*
 * Holds three optional values (a SecurityParametersType, a string id and a PubKeyType) and
 * converts them to and from a SOAPElement. serialize emits a child only for non-null fields,
 * nesting the two typed values through their own serialize. deserialize reads the same tag names
 * back and creates new nested objects when their tags are present.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class Ic1Type {

    protected SecurityParametersType sParn;
    protected String spId;
    protected PubKeyType dhpuk1;

    public SecurityParametersType getSParn() {
        return sParn;
    }

    public void setSParn(SecurityParametersType sParn) {
        this.sParn = sParn;
    }

    public String getSpId() {
        return spId;
    }

    public void setSpId(String spId) {
        this.spId = spId;
    }

    public PubKeyType getDhpuk1() {
        return dhpuk1;
    }

    public void setDhpuk1(PubKeyType dhpuk1) {
        this.dhpuk1 = dhpuk1;
    }

    public SOAPElement serialize(String name) {
        SOAPElement element = new SOAPElement(name);
        if (this.sParn != null) {
            element.addChild(this.sParn.serialize("sParn"));
        }
        if (this.spId != null) {
            element.addChild(new SOAPElement("spId", this.spId));
        }
        if (this.dhpuk1 != null) {
            element.addChild(this.dhpuk1.serialize("dhpuk1"));
        }
        return element;
    }

    public void deserialize(SOAPElement element) {
        // Null or empty input leaves the object unchanged. Otherwise only fields whose tags are
        // found are overwritten, and the nested objects are replaced rather than updated.
        if (element == null) return;

        if (element.isEmpty()) return;

        if (element.getElementByTagName("sParn") != null) {
            this.sParn = new SecurityParametersType();
            this.sParn.deserialize(element.getElementByTagName("sParn"));
        }
        if (element.getElementTextValue("spId") != null) {
            this.spId = element.getElementTextValue("spId");
        }
        if (element.getElementByTagName("dhpuk1") != null) {
            this.dhpuk1 = new PubKeyType();
            this.dhpuk1.deserialize(element.getElementByTagName("dhpuk1"));
        }
    }

}
