package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for Sx3Type complex type.
 */

public class Sx3Type {

    protected String statusPeig;
    protected byte[] uid;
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
        // Stores the caller's array without copying.
        this.uid = value;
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
        // Never returns null. The first call installs an empty list that later calls share.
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
     * Writes children in declaration order and skips every null field. With three entries, one of
     * them null, two "authenticationVector" children are written.
     */
    public SOAPElement serialize(String elementName) {
        SOAPElement element = new SOAPElement(elementName);

        if (statusPeig != null) {
            element.addChild(new SOAPElement("statusPeig", statusPeig));
        }
        if (uid != null) {
            element.addChild(new SOAPElement("uid", uid));
        }
        if (extObject != null) {
            element.addChild(extObject.serialize("extObject"));
        }
        // Repeated siblings share one tag. Null entries are dropped, and an empty list produces no
        // child.
        if (authenticationVector != null) {
            for (int i = 0; i < authenticationVector.size(); i++) {
                if (authenticationVector.get(i) != null) {
                    element.addChild(authenticationVector.get(i).serialize("authenticationVector"));
                }
            }
        }
        // The "sZ" spelling must match deserialize, or the value is lost on the way back.
        if (sz != null) {
            element.addChild(new SOAPElement("sZ", sz));
        }

        return element;
    }

    /**
     * Null or empty input is ignored. A field whose child is absent keeps whatever it held before.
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
        if (element.getElementByTagName("extObject") != null) {
            this.extObject = new ExtObjectType();
            this.extObject.deserialize(element.getElementByTagName("extObject"));
        }
        // When matches are found, the list is rebuilt, discarding anything previously added. If
        // the lookup gives null, the existing list survives.
        if (element.getAllElementsByTagName("authenticationVector") != null) {
            List<SOAPElement> listElement = element.getAllElementsByTagName("authenticationVector");
            this.authenticationVector = new ArrayList<AuthenticationVectorType>();
            for (SOAPElement eleTemp : listElement) {
                // Each matched element gets its own AuthenticationVectorType, even one with no
                // content.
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
