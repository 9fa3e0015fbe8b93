package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

/**
 * <p>Java class for Xu1Type complex type.
 */

public class Xu1Type {

    protected String spId;
    protected String exMethod;
    protected String extObjectName;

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
     * Gets the value of the exMethod property.
     *
     * @return possible object is {@link String }
     */
    public String getExMethod() {
        return exMethod;
    }

    /**
     * Sets the value of the exMethod property.
     *
     * @param value allowed object is {@link String }
     */
    public void setExMethod(String value) {
        this.exMethod = value;
    }

    /**
     * Gets the value of the extObjectName property.
     *
     * @return possible object is {@link String }
     */
    public String getExtObjectName() {
        return extObjectName;
    }

    /**
     * Sets the value of the extObjectName property.
     *
     * @param value allowed object is {@link String }
     */
    public void setExtObjectName(String value) {
        this.extObjectName = value;
    }

    /**
     * Only non-null strings become children. With all three fields null, the result is an element
     * with no children.
     */
    public SOAPElement serialize(String elementName) {
        SOAPElement element = new SOAPElement(elementName);

        if (spId != null) {
            element.addChild(new SOAPElement("spId", spId));
        }
        if (exMethod != null) {
            element.addChild(new SOAPElement("exMethod", exMethod));
        }
        if (extObjectName != null) {
            element.addChild(new SOAPElement("extObjectName", extObjectName));
        }

        return element;
    }

    /**
     * Null or empty input is ignored. A missing child leaves its field unchanged, so reusing an
     * instance can keep stale values.
     */
    public void deserialize(SOAPElement element) {
        if (element == null) return;
        if (element.isEmpty()) return;
        if (element.getElementTextValue("spId") != null) {
            this.spId = element.getElementTextValue("spId");
        }
        if (element.getElementTextValue("exMethod") != null) {
            this.exMethod = element.getElementTextValue("exMethod");
        }
        if (element.getElementTextValue("extObjectName") != null) {
            this.extObjectName = element.getElementTextValue("extObjectName");
        }
    }

}
