/*
 * Holds a status string, several byte arrays, a PubKeyType, an ExtObjectType and a list of
 * AuthenticationVectorType entries, and converts them to and from a SOAPElement. serialize writes
 * one child per non-null field and one repeated authenticationVector child per non-null list
 * entry, and deserialize reads them back by tag name. The list is created lazily by its getter and
 * has no setter, so callers fill it by adding to the returned list before serializing. Fields
 * whose tags are missing keep their prior values.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

import java.util.ArrayList;
import java.util.List;

public class Ic2RType {

    protected String statusPeig;
    protected byte[] uid;
    protected byte[] uidPeign;
    protected PubKeyType uipkn;
    protected byte[] euipkn;
    protected byte[] signItem;
    protected ExtObjectType extObject;
    protected List<AuthenticationVectorType> authenticationVector;
    /**
     * Stored as sz but written and read under the tag sZ. The field name and the tag differ in
     * case, so both string literals must change together.
     */
    protected byte[] sz;
    protected byte[] newSZ;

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

    public byte[] getUidPeign() {
        return uidPeign;
    }

    public void setUidPeign(byte[] uidPeign) {
        this.uidPeign = uidPeign;
    }

    public PubKeyType getUipkn() {
        return uipkn;
    }

    public void setUipkn(PubKeyType uipkn) {
        this.uipkn = uipkn;
    }

    public byte[] getEuipkn() {
        return euipkn;
    }

    public void setEuipkn(byte[] euipkn) {
        this.euipkn = euipkn;
    }

    public byte[] getSignItem() {
        return signItem;
    }

    public void setSignItem(byte[] signItem) {
        this.signItem = signItem;
    }

    public ExtObjectType getExtObject() {
        return extObject;
    }

    public void setExtObject(ExtObjectType extObject) {
        this.extObject = extObject;
    }

    /**
     * Creates and keeps an empty ArrayList on first call when the field is null, so the result is
     * never null and whatever is added to it is what serialize later writes.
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

    public byte[] getNewSZ() {
        return newSZ;
    }

    public void setNewSZ(byte[] newSZ) {
        this.newSZ = newSZ;
    }

    public SOAPElement serialize(String name) {
        SOAPElement element = new SOAPElement(name);
        if (this.statusPeig != null) {
            element.addChild(new SOAPElement("statusPeig", this.statusPeig));
        }
        if (this.uid != null) {
            element.addChild(new SOAPElement("uid", this.uid));
        }
        if (this.uidPeign != null) {
            element.addChild(new SOAPElement("uidPeign", this.uidPeign));
        }
        if (this.uipkn != null) {
            element.addChild(this.uipkn.serialize("uipkn"));
        }
        if (this.euipkn != null) {
            element.addChild(new SOAPElement("euipkn", this.euipkn));
        }
        if (this.signItem != null) {
            element.addChild(new SOAPElement("signItem", this.signItem));
        }
        if (this.extObject != null) {
            element.addChild(this.extObject.serialize("extObject"));
        }
        // Entries are written in list order as siblings that share the tag authenticationVector.
        // Null entries are skipped, so a list of three with one null yields two children, and
        // positions no longer line up on read-back. An empty list yields no children.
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
        if (this.newSZ != null) {
            element.addChild(new SOAPElement("newSZ", this.newSZ));
        }
        return element;
    }

    public void deserialize(SOAPElement element) {
        // Null or empty input returns without touching any field.
        if (element == null) return;

        if (element.isEmpty()) return;

        // A value is assigned only when its lookup is non-null, so a missing tag keeps what was
        // there before.
        if (element.getElementTextValue("statusPeig") != null) {
            this.statusPeig = element.getElementTextValue("statusPeig");
        }
        if (element.getElementByteArrayValue("uid") != null) {
            this.uid = element.getElementByteArrayValue("uid");
        }
        if (element.getElementByteArrayValue("uidPeign") != null) {
            this.uidPeign = element.getElementByteArrayValue("uidPeign");
        }
        if (element.getElementByTagName("uipkn") != null) {
            this.uipkn = new PubKeyType();
            this.uipkn.deserialize(element.getElementByTagName("uipkn"));
        }
        if (element.getElementByteArrayValue("euipkn") != null) {
            this.euipkn = element.getElementByteArrayValue("euipkn");
        }
        if (element.getElementByteArrayValue("signItem") != null) {
            this.signItem = element.getElementByteArrayValue("signItem");
        }
        if (element.getElementByTagName("extObject") != null) {
            this.extObject = new ExtObjectType();
            this.extObject.deserialize(element.getElementByTagName("extObject"));
        }
        // When the lookup returns non-null, the list is replaced rather than appended to, so
        // entries added through the getter before deserialize are discarded. A non-null empty
        // result leaves an empty list.
        if (element.getAllElementsByTagName("authenticationVector") != null) {
            this.authenticationVector = new ArrayList<>();
            for (SOAPElement subElement : element.getAllElementsByTagName("authenticationVector")) {
                // Each repeated child becomes its own AuthenticationVectorType, keeping document
                // order.
                AuthenticationVectorType obj = new AuthenticationVectorType();
                obj.deserialize(subElement);
                this.authenticationVector.add(obj);
            }
        }
        if (element.getElementByteArrayValue("sZ") != null) {
            this.sz = element.getElementByteArrayValue("sZ");
        }
        if (element.getElementByteArrayValue("newSZ") != null) {
            this.newSZ = element.getElementByteArrayValue("newSZ");
        }
    }

}
