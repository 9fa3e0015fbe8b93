/*
 * Holds one parameter as a version string plus a name, a value and a secondary value, the last
 * three in byte-array form, and converts it to and from a SOAPElement. Each field maps to a child
 * of the same name, which is written only when the field is non-null. ExtObjectType serializes a
 * list of these, one per repeated objectParameters element.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class EncryptedObjectParameterType {

    protected String version;
    /**
     * The name is bytes rather than text, so it goes through the byte-array child encoding like
     * the two values.
     */
    protected byte[] parameterName;
    protected byte[] parameterValue;
    protected byte[] parameterSecondaryValue;

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Getters return the stored arrays rather than copies, and the setters likewise keep the
     * caller's array.
     */
    public byte[] getParameterName() {
        return parameterName;
    }

    public void setParameterName(byte[] value) {
        this.parameterName = value;
    }

    public byte[] getParameterValue() {
        return parameterValue;
    }


    public void setParameterValue(byte[] value) {
        this.parameterValue = value;
    }

    public byte[] getParameterSecondaryValue() {
        return parameterSecondaryValue;
    }


    public void setParameterSecondaryValue(byte[] value) {
        this.parameterSecondaryValue = value;
    }

    public SOAPElement serialize(String tag) {
        SOAPElement element = new SOAPElement(tag);

        if (version != null) {
            element.addChild(new SOAPElement("version", version));
        }

        if (parameterName != null) {
            element.addChild(new SOAPElement("parameterName", parameterName));
        }

        if (parameterValue != null) {
            element.addChild(new SOAPElement("parameterValue", parameterValue));
        }

        if (parameterSecondaryValue != null) {
            element.addChild(new SOAPElement("parameterSecondaryValue", parameterSecondaryValue));
        }

        return element;
    }


    /**
     * Only children that are found overwrite fields; a missing secondary value, for instance,
     * leaves any previously set one in place.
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

        if (element.getElementByteArrayValue("parameterName") != null) {
            this.parameterName = element.getElementByteArrayValue("parameterName");
        }

        if (element.getElementByteArrayValue("parameterValue") != null) {
            this.parameterValue = element.getElementByteArrayValue("parameterValue");
        }

        if (element.getElementByteArrayValue("parameterSecondaryValue") != null) {
            this.parameterSecondaryValue = element.getElementByteArrayValue("parameterSecondaryValue");
        }

    }

}
