/*
 * Holds a status string, a uid, a MgmtPeigType, an input-type string, an ExtObjectType, a list of
 * AuthenticationVectorType entries and a byte array, and converts them to and from a SOAPElement.
 * serialize adds a child for each non-null field and expands the list into repeated
 * authenticationVector children. deserialize reads them back by tag name. The list has no setter,
 * so its getter creates it lazily and callers fill it. Missing tags on input leave fields
 * unchanged, while a present list tag replaces the whole list.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

import java.util.ArrayList;
import java.util.List;

public class Ic3RType {

    protected String statusPeig;
    protected byte[] uid;
    protected MgmtPeigType mgmtPeig;
    protected String peigInputType;
    protected ExtObjectType extObject;
    protected List<AuthenticationVectorType> authenticationVector;
    /**
     * Written and read under the tag sZ, which differs from the field name in case, so serialize
     * and deserialize must use the same literal.
     */
    protected byte[] sz;

    public String getStatusPeig() {
        return statusPeig;
    }

    public void setStatusPeig(String statusPeig) {
        this.statusPeig = statusPeig;
    }

    public byte[] getUid() {
        return uid;
    }

    public void setUid(byte[] uid) {
        this.uid = uid;
    }

    public MgmtPeigType getMgmtPeig() {
        return mgmtPeig;
    }

    public void setMgmtPeig(MgmtPeigType mgmtPeig) {
        this.mgmtPeig = mgmtPeig;
    }

    public String getPeigInputType() {
        return peigInputType;
    }

    public void setPeigInputType(String peigInputType) {
        this.peigInputType = peigInputType;
    }

    public ExtObjectType getExtObject() {
        return extObject;
    }

    public void setExtObject(ExtObjectType extObject) {
        this.extObject = extObject;
    }

    /**
     * Lazily stores an empty ArrayList when the field is null, so callers can add entries without
     * a null check.
     */
    public List<AuthenticationVectorType> getAuthenticationVector() {
        if (authenticationVector == null) {
            this.authenticationVector = new ArrayList<>();
        }
        return this.authenticationVector;
    }

    public byte[] getSZ() {
        return sz;
    }

    public void setSZ(byte[] sz) {
        this.sz = sz;
    }

    public SOAPElement serialize(String name) {
        SOAPElement element = new SOAPElement(name);
        if (this.statusPeig != null) {
            element.addChild(new SOAPElement("statusPeig", this.statusPeig));
        }
        if (this.uid != null) {
            element.addChild(new SOAPElement("uid", this.uid));
        }
        if (this.mgmtPeig != null) {
            element.addChild(this.mgmtPeig.serialize("mgmtPeig"));
        }
        if (this.peigInputType != null) {
            element.addChild(new SOAPElement("peigInputType", this.peigInputType));
        }
        if (this.extObject != null) {
            element.addChild(this.extObject.serialize("extObject"));
        }
        // Each non-null entry becomes a sibling named authenticationVector, in list order. Null
        // entries and an empty list add nothing.
        if (this.authenticationVector != null) {
            if (this.authenticationVector != null) {
                for (int i = 0; i < this.authenticationVector.size(); i++) {
                    if (this.authenticationVector.get(i) != null) {
                        element.addChild(this.authenticationVector.get(i).serialize("authenticationVector"));
                    }
                }
            }
        }
        if (this.sz != null) {
            element.addChild(new SOAPElement("sZ", this.sz));
        }
        return element;
    }

    public void deserialize(SOAPElement element) {
        // Null or empty input leaves every field as it was.
        if (element == null) return;

        if (element.isEmpty()) return;

        if (element.getElementTextValue("statusPeig") != null) {
            this.statusPeig = element.getElementTextValue("statusPeig");
        }
        if (element.getElementByteArrayValue("uid") != null) {
            this.uid = element.getElementByteArrayValue("uid");
        }
        if (element.getElementByTagName("mgmtPeig") != null) {
            // A present mgmtPeig tag always builds a new MgmtPeigType, replacing any earlier
            // object.
            this.mgmtPeig = new MgmtPeigType();
            this.mgmtPeig.deserialize(element.getElementByTagName("mgmtPeig"));
        }
        if (element.getElementTextValue("peigInputType") != null) {
            this.peigInputType = element.getElementTextValue("peigInputType");
        }
        if (element.getElementByTagName("extObject") != null) {
            this.extObject = new ExtObjectType();
            this.extObject.deserialize(element.getElementByTagName("extObject"));
        }
        // The list is rebuilt from scratch whenever the lookup is non-null, dropping any entries
        // already held. For example, two authenticationVector children yield a two-entry list in
        // document order.
        if (element.getAllElementsByTagName("authenticationVector") != null) {
            this.authenticationVector = new ArrayList<>();
            for (SOAPElement subElement : element.getAllElementsByTagName("authenticationVector")) {
                AuthenticationVectorType obj = new AuthenticationVectorType();
                obj.deserialize(subElement);
                this.authenticationVector.add(obj);
            }
        }
        if (element.getElementByteArrayValue("sZ") != null) {
            this.sz = element.getElementByteArrayValue("sZ");
        }
    }

}
