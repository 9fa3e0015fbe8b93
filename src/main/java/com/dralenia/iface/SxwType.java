package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for SxwType complex type.
 */

public class SxwType {

    protected String statusPeig;
    protected ExtObjectType extObject;
    protected List<AuthenticationVectorType> authenticationVector;
    protected byte[] sz;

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
        // Lazily creates the list so the getter never returns null. The same instance is returned
        // on later calls.
        if (authenticationVector == null) {
            authenticationVector = new ArrayList<AuthenticationVectorType>();
        }
        return this.authenticationVector;
    }

    /**
     * Gets the value of the sz property.
     *
     * @return possible object is byte[]
     */
    public byte[] getSZ() {
        return sz;
    }

    /**
     * Sets the value of the sz property.
     *
     * @param value allowed object is byte[]
     */
    public void setSZ(byte[] value) {
        this.sz = value;
    }

    /**
     * Adds a child only for non-null fields, in declaration order. A list holding only nulls
     * writes no "authenticationVector" children.
     */
    public SOAPElement serialize(String elementName) {
        SOAPElement element = new SOAPElement(elementName);

        if (statusPeig != null) {
            element.addChild(new SOAPElement("statusPeig", statusPeig));
        }
        if (extObject != null) {
            element.addChild(extObject.serialize("extObject"));
        }
        // Entries are written as repeated siblings with one shared tag, skipping nulls.
        if (authenticationVector != null) {
            for (int i = 0; i < authenticationVector.size(); i++) {
                if (authenticationVector.get(i) != null) {
                    element.addChild(authenticationVector.get(i).serialize("authenticationVector"));
                }
            }
        }
        // Tag "sZ" has to match the name deserialize reads.
        if (sz != null) {
            element.addChild(new SOAPElement("sZ", sz));
        }

        return element;
    }

    /**
     * A null or empty element leaves this object unchanged. Children that are missing do not clear
     * their fields.
     */
    public void deserialize(SOAPElement element) {
        if (element == null) return;
        if (element.isEmpty()) return;
        if (element.getElementTextValue("statusPeig") != null) {
            this.statusPeig = element.getElementTextValue("statusPeig");
        }
        if (element.getElementByTagName("extObject") != null) {
            this.extObject = new ExtObjectType();
            this.extObject.deserialize(element.getElementByTagName("extObject"));
        }
        // A non-null match result replaces the list outright. Entries added before through the
        // getter are not kept. A null result leaves the list as it was.
        if (element.getAllElementsByTagName("authenticationVector") != null) {
            List<SOAPElement> listElement = element.getAllElementsByTagName("authenticationVector");
            this.authenticationVector = new ArrayList<AuthenticationVectorType>();
            for (SOAPElement eleTemp : listElement) {
                // One new object per matched element, in the order the lookup returns them.
                AuthenticationVectorType tempObj = new AuthenticationVectorType();
                tempObj.deserialize(eleTemp);
                this.authenticationVector.add(tempObj);
            }
        }
        if (element.getElementByteArrayValue("sZ") != null) {
            this.sz = element.getElementByteArrayValue("sZ");
        }
    }

}
