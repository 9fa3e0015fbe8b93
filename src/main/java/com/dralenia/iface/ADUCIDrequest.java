/*
 * Holds the parts of one request message as optional fields and converts them to and from the SOAP
 * object model. serialize builds a new SOAPMessage whose header carries a SOAP 1.2 content type
 * and whose body, named ADUCIDrequest, gets one child for each field that is not null. deserialize
 * reads the same tag names back from an element, creating a fresh part object for each tag it
 * finds. The tag strings used by the two methods must stay identical, or a round trip will
 * silently drop fields.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPBody;
import com.dralenia.net.soap.SOAPElement;
import com.dralenia.net.soap.SOAPEnvelope;
import com.dralenia.net.soap.SOAPHeader;
import com.dralenia.net.soap.SOAPMessage;
import com.dralenia.net.soap.SOAPMessageHeader;

/**
 * Plain holder with no validation: any mix of fields may be set, including none, in which case
 * serialize produces a body with no children.
 */
public class ADUCIDrequest {
    /**
     * Written as a text element named version, and only when not null.
     */
    protected String version;
    /**
     * Written through the byte-array SOAPElement constructor and read back with
     * getElementByteArrayValue, so both sides must use the same element kind.
     */
    protected byte[] authId;
    /**
     * Each part field below maps to a lowercase tag: ii1R is written and read as ii1r, xu2R as
     * xu2r, and so on. A null field means the part is absent from the message.
     */
    protected Ii1RType ii1R;
    protected Ii2RType ii2R;
    protected Ii3RType ii3R;
    protected Ri1RType ri1R;
    protected Ri2RType ri2R;
    protected Iu1RType iu1R;
    protected Iu2RType iu2R;
    protected Ic1RType ic1R;
    protected Ic2RType ic2R;
    protected Ic3RType ic3R;
    protected Rc1RType rc1R;
    protected Ie1RType ie1R;
    protected Ie2RType ie2R;
    protected Xu1RType xu1R;
    protected Xu2RType xu2R;
    protected XuwType xuw;
    protected Sx1Type sx1;
    protected Sx2Type sx2;
    protected Sx3Type sx3;
    protected SxwType sxw;
    /**
     * Unlike the other parts, its tag keeps the field's mixed case, errorMessage, and it is the
     * last child written and read.
     */
    protected ErrorEnvType errorMessage;
    
    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
    /**
     * Returns the stored array itself, so a caller that edits it changes what a later serialize
     * call writes.
     */
    public byte[] getAuthId() {
        return this.authId;
    }

    /**
     * Keeps the caller's array reference as given, so later edits to that array show through this
     * object.
     */
    public void setAuthId(byte[] authId) {
        this.authId = authId;
    }

    public Ii1RType getIi1R() {
        return this.ii1R;
    }

    public void setIi1R(Ii1RType ii1r) {
        this.ii1R = ii1r;
    }

    public Ii2RType getIi2R() {
        return this.ii2R;
    }

    public void setIi2R(Ii2RType ii2r) {
        this.ii2R = ii2r;
    }

    public Ii3RType getIi3R() {
        return this.ii3R;
    }

    public void setIi3R(Ii3RType ii3r) {
        this.ii3R = ii3r;
    }

    public Ri1RType getRi1R() {
        return this.ri1R;
    }

    public void setRi1R(Ri1RType ri1r) {
        this.ri1R = ri1r;
    }

    public Ri2RType getRi2R() {
        return this.ri2R;
    }

    public void setRi2R(Ri2RType ri2r) {
        this.ri2R = ri2r;
    }

    public Iu1RType getIu1R() {
        return this.iu1R;
    }

    public void setIu1R(Iu1RType iu1r) {
        this.iu1R = iu1r;
    }

    public Iu2RType getIu2R() {
        return this.iu2R;
    }

    public void setIu2R(Iu2RType iu2r) {
        this.iu2R = iu2r;
    }

    public Ic1RType getIc1R() {
        return this.ic1R;
    }

    public void setIc1R(Ic1RType ic1r) {
        this.ic1R = ic1r;
    }

    public Ic2RType getIc2R() {
        return this.ic2R;
    }

    public void setIc2R(Ic2RType ic2r) {
        this.ic2R = ic2r;
    }

    public Ic3RType getIc3R() {
        return this.ic3R;
    }

    public void setIc3R(Ic3RType ic3r) {
        this.ic3R = ic3r;
    }

    public Rc1RType getRc1R() {
        return this.rc1R;
    }

    public void setRc1R(Rc1RType rc1r) {
        this.rc1R = rc1r;
    }

    public Ie1RType getIe1R() {
        return this.ie1R;
    }

    public void setIe1R(Ie1RType ie1r) {
        this.ie1R = ie1r;
    }

    public Ie2RType getIe2R() {
        return this.ie2R;
    }

    public void setIe2R(Ie2RType ie2r) {
        this.ie2R = ie2r;
    }

    public Xu1RType getXu1R() {
        return this.xu1R;
    }

    public void setXu1R(Xu1RType xu1r) {
        this.xu1R = xu1r;
    }

    public Xu2RType getXu2R() {
        return this.xu2R;
    }

    public void setXu2R(Xu2RType xu2r) {
        this.xu2R = xu2r;
    }

    public XuwType getXuw() {
        return xuw;
    }

    public void setXuw(XuwType xuw) {
        this.xuw = xuw;
    }

    public Sx1Type getSx1() {
        return this.sx1;
    }

    public void setSx1(Sx1Type sx1) {
        this.sx1 = sx1;
    }

    public Sx2Type getSx2() {
        return this.sx2;
    }

    public void setSx2(Sx2Type sx2) {
        this.sx2 = sx2;
    }

    public Sx3Type getSx3() {
        return this.sx3;
    }

    public void setSx3(Sx3Type sx3) {
        this.sx3 = sx3;
    }

    public SxwType getSxw() {
        return this.sxw;
    }

    public void setSxw(SxwType sxw) {
        this.sxw = sxw;
    }

    public ErrorEnvType getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(ErrorEnvType errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    /**
     * Builds a new message on each call from the current field values and leaves the fields
     * unchanged, so calling it twice gives two independent messages with the same content.
     */
    public SOAPMessage serialize() {
        SOAPMessage sMessage = new SOAPMessage();
        SOAPMessageHeader smHeader = new SOAPMessageHeader();
        sMessage.setSmHeader(smHeader);
        
        // The media type declares SOAP 1.2 XML encoded as UTF-8. The header carries this value,
        // not the envelope.
        smHeader.setContentType("application/soap+xml; charset=UTF-8");
        
        SOAPEnvelope sEnvelope = new SOAPEnvelope();
        sMessage.setsEnvelope(sEnvelope);
        
        // The SOAP header is attached empty; this method never adds anything to it.
        SOAPHeader sHeader = new SOAPHeader();
        sEnvelope.setsHeader(sHeader);
        
        // The body element is named ADUCIDrequest. Children are added in the order of the checks
        // below: version, authId, then each part, with errorMessage last.
        SOAPBody sBody = new SOAPBody("ADUCIDrequest");
        sEnvelope.setsBody(sBody);
        
        // Null fields are skipped entirely, so the output has no empty placeholder elements. For
        // example, a request with only version and sx1 set yields a body with exactly two
        // children.
        if (this.version != null) {
            SOAPElement child = new SOAPElement("version", this.version);
            sBody.addChild(child);
        }
        if (this.authId != null) {
            SOAPElement child = new SOAPElement("authId", this.authId);
            sBody.addChild(child);
        }
        // Each part type builds its own subtree under the tag name passed in here. That tag must
        // match the one deserialize looks up.
        if (this.ii1R != null) {
            SOAPElement child = this.ii1R.serialize("ii1r");
            sBody.addChild(child);
        }
        if (this.ii2R != null) {
            SOAPElement child = this.ii2R.serialize("ii2r");
            sBody.addChild(child);
        }
        if (this.ii3R != null) {
            SOAPElement child = this.ii3R.serialize("ii3r");
            sBody.addChild(child);
        }
        if (this.ri1R != null) {
            SOAPElement child = this.ri1R.serialize("ri1r");
            sBody.addChild(child);
        }
        if (this.ri2R != null) {
            SOAPElement child = this.ri2R.serialize("ri2r");
            sBody.addChild(child);
        }
        if (this.iu1R != null) {
            SOAPElement child = this.iu1R.serialize("iu1r");
            sBody.addChild(child);
        }
        if (this.iu2R != null) {
            SOAPElement child = this.iu2R.serialize("iu2r");
            sBody.addChild(child);
        }
        if (this.ic1R != null) {
            SOAPElement child = this.ic1R.serialize("ic1r");
            sBody.addChild(child);
        }
        if (this.ic2R != null) {
            SOAPElement child = this.ic2R.serialize("ic2r");
            sBody.addChild(child);
        }
        if (this.ic3R != null) {
            SOAPElement child = this.ic3R.serialize("ic3r");
            sBody.addChild(child);
        }
        if (this.rc1R != null) {
            SOAPElement child = this.rc1R.serialize("rc1r");
            sBody.addChild(child);
        }
        if (this.ie1R != null) {
            SOAPElement child = this.ie1R.serialize("ie1r");
            sBody.addChild(child);
        }
        if (this.ie2R != null) {
            SOAPElement child = this.ie2R.serialize("ie2r");
            sBody.addChild(child);
        }
        if (this.xu1R != null) {
            SOAPElement child = this.xu1R.serialize("xu1r");
            sBody.addChild(child);
        }
        if (this.xu2R != null) {
            SOAPElement child = this.xu2R.serialize("xu2r");
            sBody.addChild(child);
        }
        if (this.xuw != null) {
            SOAPElement child = this.xuw.serialize("xuw");
            sBody.addChild(child);
        }
        if (this.sx1 != null) {
            SOAPElement child = this.sx1.serialize("sx1");
            sBody.addChild(child);
        }
        if (this.sx2 != null) {
            SOAPElement child = this.sx2.serialize("sx2");
            sBody.addChild(child);
        }
        if (this.sx3 != null) {
            SOAPElement child = this.sx3.serialize("sx3");
            sBody.addChild(child);
        }
            
        // As with every part above, a null sxw adds nothing to the body.
        if (this.sxw != null) {
            SOAPElement child = this.sxw.serialize("sxw");
            sBody.addChild(child);
        }
        // Added last, after all other parts that are set.
        if (this.errorMessage != null) {
            SOAPElement child = this.errorMessage.serialize("errorMessage");
            sBody.addChild(child);
        }
    
        // The caller receives the whole message, with its header, envelope and body, ready for
        // sending.
        return sMessage;
    }

    /**
     * Fills the fields from the given element by looking up each known tag name, despite the
     * parameter being called an envelope. A field is overwritten only when its tag is found;
     * otherwise it keeps its earlier value, so reusing one instance across several messages can
     * mix old and new parts.
     */
    public void deserialize(SOAPElement sEnvelope) {
        
        // A null or empty element leaves the object exactly as it was, with no exception and no
        // fields cleared.
        if (sEnvelope==null) { return; }
        if (sEnvelope.isEmpty()) { return; }
        
        // The value is looked up twice, once for the check and once for the assignment. A missing
        // version keeps the previous one.
        if (sEnvelope.getElementTextValue("version")!=null) {
            this.version=sEnvelope.getElementTextValue("version");
        }
        // A missing authId leaves the earlier array in place rather than setting the field to
        // null.
        if (sEnvelope.getElementByteArrayValue("authId")!=null) {
            this.authId=sEnvelope.getElementByteArrayValue("authId");
        }
        // A new part object is created before reading, so a part already held is replaced, not
        // merged. Each tag from ii1r through sxw follows this same create-then-deserialize
        // pattern.
        if (sEnvelope.getElementByTagName("ii1r")!=null) {
            this.ii1R=new Ii1RType();
            this.ii1R.deserialize(sEnvelope.getElementByTagName("ii1r"));
        }
        if (sEnvelope.getElementByTagName("ii2r")!=null) {
            this.ii2R=new Ii2RType();
            this.ii2R.deserialize(sEnvelope.getElementByTagName("ii2r"));
        }
        if (sEnvelope.getElementByTagName("ii3r")!=null) {
            this.ii3R=new Ii3RType();
            this.ii3R.deserialize(sEnvelope.getElementByTagName("ii3r"));
        }
        if (sEnvelope.getElementByTagName("ri1r")!=null) {
            this.ri1R=new Ri1RType();
            this.ri1R.deserialize(sEnvelope.getElementByTagName("ri1r"));
        }
        if (sEnvelope.getElementByTagName("ri2r")!=null) {
            this.ri2R=new Ri2RType();
            this.ri2R.deserialize(sEnvelope.getElementByTagName("ri2r"));
        }
        if (sEnvelope.getElementByTagName("iu1r")!=null) {
            this.iu1R=new Iu1RType();
            this.iu1R.deserialize(sEnvelope.getElementByTagName("iu1r"));
        }
        if (sEnvelope.getElementByTagName("iu2r")!=null) {
            this.iu2R=new Iu2RType();
            this.iu2R.deserialize(sEnvelope.getElementByTagName("iu2r"));
        }
        if (sEnvelope.getElementByTagName("ic1r")!=null) {
            this.ic1R=new Ic1RType();
            this.ic1R.deserialize(sEnvelope.getElementByTagName("ic1r"));
        }
        if (sEnvelope.getElementByTagName("ic2r")!=null) {
            this.ic2R=new Ic2RType();
            this.ic2R.deserialize(sEnvelope.getElementByTagName("ic2r"));
        }
        if (sEnvelope.getElementByTagName("ic3r")!=null) {
            this.ic3R=new Ic3RType();
            this.ic3R.deserialize(sEnvelope.getElementByTagName("ic3r"));
        }
        if (sEnvelope.getElementByTagName("rc1r")!=null) {
            this.rc1R=new Rc1RType();
            this.rc1R.deserialize(sEnvelope.getElementByTagName("rc1r"));
        }
        if (sEnvelope.getElementByTagName("ie1r")!=null) {
            this.ie1R=new Ie1RType();
            this.ie1R.deserialize(sEnvelope.getElementByTagName("ie1r"));
        }
         // The same pattern applies to ie2r.
         if (sEnvelope.getElementByTagName("ie2r")!=null) {
            this.ie2R=new Ie2RType();
            this.ie2R.deserialize(sEnvelope.getElementByTagName("ie2r"));
        }
        if (sEnvelope.getElementByTagName("xu1r")!=null) {
            this.xu1R=new Xu1RType();
            this.xu1R.deserialize(sEnvelope.getElementByTagName("xu1r"));
        }
        if (sEnvelope.getElementByTagName("xu2r")!=null) {
            this.xu2R=new Xu2RType();
            this.xu2R.deserialize(sEnvelope.getElementByTagName("xu2r"));
        }
        if (sEnvelope.getElementByTagName("xuw")!=null) {
            this.xuw=new XuwType();
            this.xuw.deserialize(sEnvelope.getElementByTagName("xuw"));
        }
        if (sEnvelope.getElementByTagName("sx1")!=null) {
            this.sx1=new Sx1Type();
            this.sx1.deserialize(sEnvelope.getElementByTagName("sx1"));
        }
        if (sEnvelope.getElementByTagName("sx2")!=null) {
            this.sx2=new Sx2Type();
            this.sx2.deserialize(sEnvelope.getElementByTagName("sx2"));
        }
        if (sEnvelope.getElementByTagName("sx3")!=null) {
            this.sx3=new Sx3Type();
            this.sx3.deserialize(sEnvelope.getElementByTagName("sx3"));
        }
        
        // Read after sx1 to sx3; the order of reads does not affect the result because each field
        // is independent.
        if (sEnvelope.getElementByTagName("sxw")!=null) {
            this.sxw=new SxwType();
            this.sxw.deserialize(sEnvelope.getElementByTagName("sxw"));
        }
        
        // Read last, with the same replace-if-present rule; an input without errorMessage keeps
        // any error set before the call.
        if (sEnvelope.getElementByTagName("errorMessage")!=null) {
            this.errorMessage=new ErrorEnvType();
            this.errorMessage.deserialize(sEnvelope.getElementByTagName("errorMessage"));
        }
         
    }
}
