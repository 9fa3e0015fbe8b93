/*
 * Carries a version string, an index string and a byte-array value, and maps them to and from up
 * to three SOAP children of the same names.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class AuthenticationVectorType {

    protected String version;
    /**
     * The index is kept as a string, so it is written and read as text with no numeric check.
     */
    protected String index;
    protected byte[] value;

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }


    public String getIndex() {
        return index;
    }

    public void setIndex(String value) {
        this.index = value;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public SOAPElement serialize(String tag) {
        SOAPElement element = new SOAPElement(tag);

        if (version != null) {
            element.addChild(new SOAPElement("version", version));
        }

        if (index != null) {
            element.addChild(new SOAPElement("index", index));
        }

        if (value != null) {
            element.addChild(new SOAPElement("value", value));
        }

        return element;
    }


    /**
     * Overwrites only the fields whose child is present; a null or empty element leaves all three
     * unchanged.
     */
    public void deserialize(SOAPElement element) {
        if (element == null) {
            return;
        }
        if (element.isEmpty()) {
            return;
        }

        if (element.getElementTextValue("version") != null) {
            this.version = element.getElementTextValue("version");
        }

        if (element.getElementTextValue("index") != null) {
            this.index = element.getElementTextValue("index");
        }

        if (element.getElementByteArrayValue("value") != null) {
            this.value = element.getElementByteArrayValue("value");
        }

    }

}
