package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for SxwrType complex type.
 */

public class SxwrType {

    protected String statusSp;
    protected ExtObjectType extObject;
    protected List<AuthenticationVectorType> authenticationVector;
    protected byte[] sy;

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
     * Gets the value of the authenticationVector property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * There is no <CODE>set</CODE> method for the authenticationVector property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAuthenticationVector().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AuthenticationVectorType }
     */
    public List<AuthenticationVectorType> getAuthenticationVector() {
        // Returns the live list, creating it on first call, so it is never null.
        if (authenticationVector == null) {
            authenticationVector = new ArrayList<AuthenticationVectorType>();
        }
        return this.authenticationVector;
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
     * One child per non-null field, in declaration order. Null list entries and an empty list
     * contribute nothing.
     */
    public SOAPElement serialize(String elementName) {
        SOAPElement element = new SOAPElement(elementName);

        if (statusSp != null) {
            element.addChild(new SOAPElement("statusSp", statusSp));
        }
        if (extObject != null) {
            element.addChild(extObject.serialize("extObject"));
        }
        // All entries share the tag "authenticationVector" and are written as consecutive
        // siblings, skipping nulls.
        if (authenticationVector != null) {
            for (int i = 0; i < authenticationVector.size(); i++) {
                if (authenticationVector.get(i) != null) {
                    element.addChild(authenticationVector.get(i).serialize("authenticationVector"));
                }
            }
        }
        // Written as "sY", the same spelling deserialize expects.
        if (sy != null) {
            element.addChild(new SOAPElement("sY", sy));
        }

        return element;
    }

    /**
     * Ignores a null or empty element. A missing child leaves its field as it was.
     */
    public void deserialize(SOAPElement element) {
        if (element == null) return;
        if (element.isEmpty()) return;
        if (element.getElementTextValue("statusSp") != null) {
            this.statusSp = element.getElementTextValue("statusSp");
        }
        if (element.getElementByTagName("extObject") != null) {
            this.extObject = new ExtObjectType();
            this.extObject.deserialize(element.getElementByTagName("extObject"));
        }
        // A non-null lookup result swaps in a new list, dropping earlier entries. A null result
        // keeps the current list.
        if (element.getAllElementsByTagName("authenticationVector") != null) {
            List<SOAPElement> listElement = element.getAllElementsByTagName("authenticationVector");
            this.authenticationVector = new ArrayList<AuthenticationVectorType>();
            for (SOAPElement eleTemp : listElement) {
                // Each matched element becomes one entry, in the order returned.
                AuthenticationVectorType tempObj = new AuthenticationVectorType();
                tempObj.deserialize(eleTemp);
                this.authenticationVector.add(tempObj);
            }
        }
        if (element.getElementByteArrayValue("sY") != null) {
            this.sy = element.getElementByteArrayValue("sY");
        }
    }

}
