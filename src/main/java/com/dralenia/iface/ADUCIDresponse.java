/*
 * Holds one response message as a set of optional parts, each a string, a byte array or a nested
 * type, and converts it to and from a SOAPElement tree. serialize builds an element under the
 * caller's tag and appends one child per non-null field in a fixed order. Each nested type
 * serializes itself under its own child tag. deserialize reads the same child tags back, creating
 * a fresh nested object for each tag it finds and letting that object fill itself. The tag strings
 * in the two methods match one for one, which is what lets a serialized response be read back into
 * the same set of fields.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class ADUCIDresponse {

    /**
     * Written and read as a text child named version; when null, no child is written at all.
     */
    protected String version;
    /**
     * Carried as a byte-array child named authId.
     */
    protected byte[] authId;
    protected Ii1Type ii1;
    protected Ii2Type ii2;
    protected Ii3Type ii3;
    protected Ri1Type ri1;
    protected Ri2Type ri2;
    protected Ri3Type ri3;
    protected Iu1Type iu1;
    protected Iu2Type iu2;
    protected Ic1Type ic1;
    protected Ic2Type ic2;
    protected Ic3Type ic3;
    protected Rc1Type rc1;
    protected Ie1Type ie1;
    protected Ie2Type ie2;
    protected Xu1Type xu1;
    protected Xu2Type xu2;
    protected XuwrType xuwr;
    /**
     * The three sx*R fields go on the wire under the all-lowercase tags sx1r, sx2r and sx3r,
     * unlike their field names; serialize and deserialize both use those tags.
     */
    protected Sx1RType sx1R;
    protected Sx2RType sx2R;
    protected Sx3RType sx3R;
    protected SxwrType sxwr;
    protected ErrorMessageType errorMessage;
    protected AokType aok;

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }
    /**
     * Returns the stored array itself, not a copy, so a caller's edits change this response.
     */
    public byte[] getAuthId() {
        return authId;
    }

    /**
     * Keeps the caller's array without copying it; later changes to that array show up in any
     * later serialize.
     */
    public void setAuthId(byte[] value) {
        this.authId = value;
    }

    public Ii1Type getIi1() {
        return ii1;
    }
    public void setIi1(Ii1Type value) {
        this.ii1 = value;
    }

    public Ii2Type getIi2() {
        return ii2;
    }
    public void setIi2(Ii2Type value) {
        this.ii2 = value;
    }

    public Ii3Type getIi3() {
        return ii3;
    }
    public void setIi3(Ii3Type value) {
        this.ii3 = value;
    }

    public Ri1Type getRi1() {
        return ri1;
    }
    public void setRi1(Ri1Type value) {
        this.ri1 = value;
    }

    public Ri2Type getRi2() {
        return ri2;
    }
    public void setRi2(Ri2Type value) {
        this.ri2 = value;
    }
    public Ri3Type getRi3() {
        return ri3;
    }
    public void setRi3(Ri3Type value) {
        this.ri3 = value;
    }

    public Iu1Type getIu1() {
        return iu1;
    }
    public void setIu1(Iu1Type value) {
        this.iu1 = value;
    }
    public Iu2Type getIu2() {
        return iu2;
    }
    public void setIu2(Iu2Type value) {
        this.iu2 = value;
    }
    public Ic1Type getIc1() {
        return ic1;
    }
    public void setIc1(Ic1Type value) {
        this.ic1 = value;
    }
    public Ic2Type getIc2() {
        return ic2;
    }
    public void setIc2(Ic2Type value) {
        this.ic2 = value;
    }
    public Ic3Type getIc3() {
        return ic3;
    }
    public void setIc3(Ic3Type value) {
        this.ic3 = value;
    }
    public Rc1Type getRc1() {
        return rc1;
    }
    public void setRc1(Rc1Type value) {
        this.rc1 = value;
    }
    public Ie1Type getIe1() {
        return ie1;
    }

    public void setIe1(Ie1Type value) {
        this.ie1 = value;
    }

    public Ie2Type getIe2() {
        return ie2;
    }
    public void setIe2(Ie2Type value) {
        this.ie2 = value;
    }

    public Xu1Type getXu1() {
        return xu1;
    }
    public void setXu1(Xu1Type value) {
        this.xu1 = value;
    }

    public Xu2Type getXu2() {
        return xu2;
    }
    public void setXu2(Xu2Type value) {
        this.xu2 = value;
    }
    public XuwrType getXuwr() {
        return xuwr;
    }

    public void setXuwr(XuwrType value) {
        this.xuwr = value;
    }
    public Sx1RType getSx1R() {
        return sx1R;
    }

    public void setSx1R(Sx1RType value) {
        this.sx1R = value;
    }
    public Sx2RType getSx2R() {
        return sx2R;
    }
    public void setSx2R(Sx2RType value) {
        this.sx2R = value;
    }
    public Sx3RType getSx3R() {
        return sx3R;
    }
    public void setSx3R(Sx3RType value) {
        this.sx3R = value;
    }

    public SxwrType getSxwr() {
        return sxwr;
    }
    public void setSxwr(SxwrType value) {
        this.sxwr = value;
    }

    public ErrorMessageType getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(ErrorMessageType value) {
        this.errorMessage = value;
    }

    public AokType getAok() {
        return aok;
    }

    public void setAok(AokType value) {
        this.aok = value;
    }


    /**
     * Returns a new element named by tag whose children follow the field order below; a response
     * with every field null yields an element holding only the tag and no children.
     */
    public SOAPElement serialize(String tag) {
        SOAPElement element = new SOAPElement(tag);

        // Each part is added only when set, so an absent part produces no child rather than an
        // empty one; the same null check repeats for every field below.
        if (version != null) {
            element.addChild(new SOAPElement("version", version));
        }

        if (authId != null) {
            element.addChild(new SOAPElement("authId", authId));
        }

        // Nested parts serialize themselves, and the tag passed in becomes their element name;
        // deserialize looks them up by that same name.
        if (ii1 != null) {
            element.addChild(ii1.serialize("ii1"));
        }

        if (ii2 != null) {
            element.addChild(ii2.serialize("ii2"));
        }

        if (ii3 != null) {
            element.addChild(ii3.serialize("ii3"));
        }

        if (ri1 != null) {
            element.addChild(ri1.serialize("ri1"));
        }

        if (ri2 != null) {
            element.addChild(ri2.serialize("ri2"));
        }

        if (ri3 != null) {
            element.addChild(ri3.serialize("ri3"));
        }

        if (iu1 != null) {
            element.addChild(iu1.serialize("iu1"));
        }

        if (iu2 != null) {
            element.addChild(iu2.serialize("iu2"));
        }

        if (ic1 != null) {
            element.addChild(ic1.serialize("ic1"));
        }

        if (ic2 != null) {
            element.addChild(ic2.serialize("ic2"));
        }

        if (ic3 != null) {
            element.addChild(ic3.serialize("ic3"));
        }

        if (rc1 != null) {
            element.addChild(rc1.serialize("rc1"));
        }

        if (ie1 != null) {
            element.addChild(ie1.serialize("ie1"));
        }

        if (ie2 != null) {
            element.addChild(ie2.serialize("ie2"));
        }

        if (xu1 != null) {
            element.addChild(xu1.serialize("xu1"));
        }

        if (xu2 != null) {
            element.addChild(xu2.serialize("xu2"));
        }

        if (xuwr != null) {
            element.addChild(xuwr.serialize("xuwr"));
        }

        // The lowercase r in these tags differs from the field names; deserialize uses identical
        // strings, so changing one side alone would drop these parts on read.
        if (sx1R != null) {
            element.addChild(sx1R.serialize("sx1r"));
        }

        if (sx2R != null) {
            element.addChild(sx2R.serialize("sx2r"));
        }

        if (sx3R != null) {
            element.addChild(sx3R.serialize("sx3r"));
        }

        if (sxwr != null) {
            element.addChild(sxwr.serialize("sxwr"));
        }

        if (errorMessage != null) {
            element.addChild(errorMessage.serialize("errorMessage"));
        }

        // aok is added last, after errorMessage; nothing here stops both from being present in one
        // response.
        if (aok != null) {
            element.addChild(aok.serialize("aok"));
        }
        return element;
    }

    /**
     * Fills this object in place. Only fields whose child is found are overwritten, and a field
     * with no matching child keeps the value it already held, so reusing one instance for several
     * messages can mix values from them.
     */
    public void deserialize(SOAPElement element) {
        // A null or empty element leaves every field unchanged and throws nothing.
        if (element == null) {
            return;
        }
        if (element.isEmpty()) {
            return;
        }

        // A null result from the lookup is taken to mean the child is absent; otherwise the lookup
        // is repeated to take the value.
        if (element.getElementTextValue("version") != null) {
            this.version = element.getElementTextValue("version");
        }

        if (element.getElementByteArrayValue("authId") != null) {
            this.authId = element.getElementByteArrayValue("authId");
        }

        // Each nested part gets a new object that replaces any earlier one before it reads its
        // child, so nested values are never merged with old ones.
        if (element.getElementByTagName("ii1") != null) {
            this.ii1 = new Ii1Type();
            this.ii1.deserialize(element.getElementByTagName("ii1"));
        }

        if (element.getElementByTagName("ii2") != null) {
            this.ii2 = new Ii2Type();
            this.ii2.deserialize(element.getElementByTagName("ii2"));
        }

        if (element.getElementByTagName("ii3") != null) {
            this.ii3 = new Ii3Type();
            this.ii3.deserialize(element.getElementByTagName("ii3"));
        }

        if (element.getElementByTagName("ri1") != null) {
            this.ri1 = new Ri1Type();
            this.ri1.deserialize(element.getElementByTagName("ri1"));
        }

        if (element.getElementByTagName("ri2") != null) {
            this.ri2 = new Ri2Type();
            this.ri2.deserialize(element.getElementByTagName("ri2"));
        }

        if (element.getElementByTagName("ri3") != null) {
            this.ri3 = new Ri3Type();
            this.ri3.deserialize(element.getElementByTagName("ri3"));
        }

        if (element.getElementByTagName("iu1") != null) {
            this.iu1 = new Iu1Type();
            this.iu1.deserialize(element.getElementByTagName("iu1"));
        }

        if (element.getElementByTagName("iu2") != null) {
            this.iu2 = new Iu2Type();
            this.iu2.deserialize(element.getElementByTagName("iu2"));
        }

        if (element.getElementByTagName("ic1") != null) {
            this.ic1 = new Ic1Type();
            this.ic1.deserialize(element.getElementByTagName("ic1"));
        }

        if (element.getElementByTagName("ic2") != null) {
            this.ic2 = new Ic2Type();
            this.ic2.deserialize(element.getElementByTagName("ic2"));
        }

        if (element.getElementByTagName("ic3") != null) {
            this.ic3 = new Ic3Type();
            this.ic3.deserialize(element.getElementByTagName("ic3"));
        }

        if (element.getElementByTagName("rc1") != null) {
            this.rc1 = new Rc1Type();
            this.rc1.deserialize(element.getElementByTagName("rc1"));
        }

        if (element.getElementByTagName("ie1") != null) {
            this.ie1 = new Ie1Type();
            this.ie1.deserialize(element.getElementByTagName("ie1"));
        }

        if (element.getElementByTagName("ie2") != null) {
            this.ie2 = new Ie2Type();
            this.ie2.deserialize(element.getElementByTagName("ie2"));
        }

        if (element.getElementByTagName("xu1") != null) {
            this.xu1 = new Xu1Type();
            this.xu1.deserialize(element.getElementByTagName("xu1"));
        }

        if (element.getElementByTagName("xu2") != null) {
            this.xu2 = new Xu2Type();
            this.xu2.deserialize(element.getElementByTagName("xu2"));
        }

        if (element.getElementByTagName("xuwr") != null) {
            this.xuwr = new XuwrType();
            this.xuwr.deserialize(element.getElementByTagName("xuwr"));
        }

        // Reads the lowercase sx1r, sx2r and sx3r tags that serialize writes.
        if (element.getElementByTagName("sx1r") != null) {
            this.sx1R = new Sx1RType();
            this.sx1R.deserialize(element.getElementByTagName("sx1r"));
        }

        if (element.getElementByTagName("sx2r") != null) {
            this.sx2R = new Sx2RType();
            this.sx2R.deserialize(element.getElementByTagName("sx2r"));
        }

        if (element.getElementByTagName("sx3r") != null) {
            this.sx3R = new Sx3RType();
            this.sx3R.deserialize(element.getElementByTagName("sx3r"));
        }

        if (element.getElementByTagName("sxwr") != null) {
            this.sxwr = new SxwrType();
            this.sxwr.deserialize(element.getElementByTagName("sxwr"));
        }

        if (element.getElementByTagName("errorMessage") != null) {
            this.errorMessage = new ErrorMessageType();
            this.errorMessage.deserialize(element.getElementByTagName("errorMessage"));
        }

        if (element.getElementByTagName("aok") != null) {
            this.aok = new AokType();
            this.aok.deserialize(element.getElementByTagName("aok"));
        }


    }


}
