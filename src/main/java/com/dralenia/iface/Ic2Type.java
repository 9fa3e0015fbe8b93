/*
 * Holds sixteen optional fields (strings, byte arrays, two PubKeyType values and an ExtObjectType)
 * and maps them to and from a SOAPElement tree. serialize appends one child per non-null field in
 * declaration order and delegates nested types to their own serialize. deserialize looks up each
 * tag and overwrites only fields whose tag is found. The two methods share a fixed set of tag
 * names, two of which differ from their field names only in letter case. There is no list field,
 * so each direct child tag appears at most once on output.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class Ic2Type {

    protected String statusSp;
    protected String spId;
    protected byte[] uidSpn;
    protected PubKeyType sppukn;
    protected byte[] esppukn;
    protected byte[] signItem;
    protected String displayNameSp;
    /**
     * The icon is held as raw bytes and passed to the byte-array SOAPElement constructor, whereas
     * the display name and homeUrl go through the String one.
     */
    protected byte[] displayIconSp;
    /**
     * homeUrl is kept as a plain string, with no format check on set or on read.
     */
    protected String homeUrl;
    protected ExtObjectType extObject;
    /**
     * Field ex maps to tag eX and sy maps to sY, while the accessors use EX and SY, so a search
     * for any one spelling misses the others.
     */
    protected byte[] ex;
    protected PubKeyType dhpuk2;
    protected byte[] sy;
    protected byte[] newSY;
    protected byte[] schnorrE;
    protected byte[] newSchnorrE;

    public String getStatusSp() {
        return statusSp;
    }

    public void setStatusSp(String statusSp) {
        this.statusSp = statusSp;
    }

    public String getSpId() {
        return spId;
    }

    public void setSpId(String spId) {
        this.spId = spId;
    }

    public byte[] getUidSpn() {
        return uidSpn;
    }

    public void setUidSpn(byte[] uidSpn) {
        this.uidSpn = uidSpn;
    }

    public PubKeyType getSppukn() {
        return sppukn;
    }

    public void setSppukn(PubKeyType sppukn) {
        this.sppukn = sppukn;
    }

    public byte[] getEsppukn() {
        return esppukn;
    }

    public void setEsppukn(byte[] esppukn) {
        this.esppukn = esppukn;
    }

    public byte[] getSignItem() {
        return signItem;
    }

    public void setSignItem(byte[] signItem) {
        this.signItem = signItem;
    }

    public String getDisplayNameSp() {
        return displayNameSp;
    }

    public void setDisplayNameSp(String displayNameSp) {
        this.displayNameSp = displayNameSp;
    }

    public byte[] getDisplayIconSp() {
        return displayIconSp;
    }

    public void setDisplayIconSp(byte[] displayIconSp) {
        this.displayIconSp = displayIconSp;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    public ExtObjectType getExtObject() {
        return extObject;
    }

    public void setExtObject(ExtObjectType extObject) {
        this.extObject = extObject;
    }

    public byte[] getEX() {
        return ex;
    }

    public void setEX(byte[] ex) {
        this.ex = ex;
    }

    public PubKeyType getDhpuk2() {
        return dhpuk2;
    }

    public void setDhpuk2(PubKeyType dhpuk2) {
        this.dhpuk2 = dhpuk2;
    }

    public byte[] getSY() {
        return sy;
    }

    public void setSY(byte[] sy) {
        this.sy = sy;
    }

    public byte[] getNewSY() {
        return newSY;
    }

    public void setNewSY(byte[] newSY) {
        this.newSY = newSY;
    }

    public byte[] getSchnorrE() {
        return schnorrE;
    }

    public void setSchnorrE(byte[] schnorrE) {
        this.schnorrE = schnorrE;
    }

    public byte[] getNewSchnorrE() {
        return newSchnorrE;
    }

    public void setNewSchnorrE(byte[] newSchnorrE) {
        this.newSchnorrE = newSchnorrE;
    }

    /**
     * Output order is fixed by the sequence of checks. A null nested object produces no child at
     * all rather than an empty element, so the receiver sees the tag as absent.
     */
    public SOAPElement serialize(String name) {
        SOAPElement element = new SOAPElement(name);
        if (this.statusSp != null) {
            element.addChild(new SOAPElement("statusSp", this.statusSp));
        }
        if (this.spId != null) {
            element.addChild(new SOAPElement("spId", this.spId));
        }
        if (this.uidSpn != null) {
            element.addChild(new SOAPElement("uidSpn", this.uidSpn));
        }
        // The child's tag is supplied here, so PubKeyType decides only its inner content. sppukn
        // and dhpuk2 share that type but get distinct tags.
        if (this.sppukn != null) {
            element.addChild(this.sppukn.serialize("sppukn"));
        }
        if (this.esppukn != null) {
            element.addChild(new SOAPElement("esppukn", this.esppukn));
        }
        if (this.signItem != null) {
            element.addChild(new SOAPElement("signItem", this.signItem));
        }
        if (this.displayNameSp != null) {
            element.addChild(new SOAPElement("displayNameSp", this.displayNameSp));
        }
        if (this.displayIconSp != null) {
            element.addChild(new SOAPElement("displayIconSp", this.displayIconSp));
        }
        if (this.homeUrl != null) {
            element.addChild(new SOAPElement("homeUrl", this.homeUrl));
        }
        if (this.extObject != null) {
            element.addChild(this.extObject.serialize("extObject"));
        }
        if (this.ex != null) {
            element.addChild(new SOAPElement("eX", this.ex));
        }
        if (this.dhpuk2 != null) {
            element.addChild(this.dhpuk2.serialize("dhpuk2"));
        }
        if (this.sy != null) {
            element.addChild(new SOAPElement("sY", this.sy));
        }
        if (this.newSY != null) {
            element.addChild(new SOAPElement("newSY", this.newSY));
        }
        if (this.schnorrE != null) {
            element.addChild(new SOAPElement("schnorrE", this.schnorrE));
        }
        if (this.newSchnorrE != null) {
            element.addChild(new SOAPElement("newSchnorrE", this.newSchnorrE));
        }
        return element;
    }

    public void deserialize(SOAPElement element) {
        // Null or empty input returns before any lookup, leaving all sixteen fields as they were.
        if (element == null) return;

        if (element.isEmpty()) return;

        // Each tag is looked up twice, once to test for null and once to assign. A missing tag
        // never clears an existing value, so reusing one instance across messages can carry old
        // values forward.
        if (element.getElementTextValue("statusSp") != null) {
            this.statusSp = element.getElementTextValue("statusSp");
        }
        if (element.getElementTextValue("spId") != null) {
            this.spId = element.getElementTextValue("spId");
        }
        if (element.getElementByteArrayValue("uidSpn") != null) {
            this.uidSpn = element.getElementByteArrayValue("uidSpn");
        }
        // A present sppukn tag always builds a new PubKeyType, discarding any object set earlier
        // instead of updating it in place.
        if (element.getElementByTagName("sppukn") != null) {
            this.sppukn = new PubKeyType();
            this.sppukn.deserialize(element.getElementByTagName("sppukn"));
        }
        if (element.getElementByteArrayValue("esppukn") != null) {
            this.esppukn = element.getElementByteArrayValue("esppukn");
        }
        if (element.getElementByteArrayValue("signItem") != null) {
            this.signItem = element.getElementByteArrayValue("signItem");
        }
        if (element.getElementTextValue("displayNameSp") != null) {
            this.displayNameSp = element.getElementTextValue("displayNameSp");
        }
        if (element.getElementByteArrayValue("displayIconSp") != null) {
            this.displayIconSp = element.getElementByteArrayValue("displayIconSp");
        }
        if (element.getElementTextValue("homeUrl") != null) {
            this.homeUrl = element.getElementTextValue("homeUrl");
        }
        if (element.getElementByTagName("extObject") != null) {
            this.extObject = new ExtObjectType();
            this.extObject.deserialize(element.getElementByTagName("extObject"));
        }
        // The literal eX must match the one in serialize, or values written there are not read
        // back here.
        if (element.getElementByteArrayValue("eX") != null) {
            this.ex = element.getElementByteArrayValue("eX");
        }
        // dhpuk2 is rebuilt the same way as sppukn, from a fresh PubKeyType fed the child element.
        if (element.getElementByTagName("dhpuk2") != null) {
            this.dhpuk2 = new PubKeyType();
            this.dhpuk2.deserialize(element.getElementByTagName("dhpuk2"));
        }
        if (element.getElementByteArrayValue("sY") != null) {
            this.sy = element.getElementByteArrayValue("sY");
        }
        if (element.getElementByteArrayValue("newSY") != null) {
            this.newSY = element.getElementByteArrayValue("newSY");
        }
        // schnorrE and newSchnorrE are read independently, so either may be set without the other,
        // and neither check depends on sY or newSY.
        if (element.getElementByteArrayValue("schnorrE") != null) {
            this.schnorrE = element.getElementByteArrayValue("schnorrE");
        }
        if (element.getElementByteArrayValue("newSchnorrE") != null) {
            this.newSchnorrE = element.getElementByteArrayValue("newSchnorrE");
        }
    }

}
