/*
 * Carries one message's fields and maps them to and from a SOAPElement. serialize writes each
 * non-null field as a child in declaration order and passes nested PubKeyType and ExtObjectType
 * values their tag name. deserialize reads those tags back into fresh nested objects. The
 * byte-array setters and getters hand over the array reference itself, so changing an array after
 * set or get also changes what this object later serializes.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class Ii2Type
{
protected String statusSp;
protected String spId;
protected byte[] uidSp;
protected PubKeyType sppuk;
protected byte[] ex;
protected PubKeyType dhpuk2;
protected ExtObjectType extObject;
protected byte[] sy;
protected byte[] schnorrE;

public String getStatusSp(){return statusSp;}
public void setStatusSp(String value){statusSp=value;}
public String getSpId(){return spId;}
public void setSpId(String value){spId=value;}
public byte[] getUidSp(){return uidSp;}
public void setUidSp(byte[] value){uidSp=value;}
public PubKeyType getSppuk(){return sppuk;}
public void setSppuk(PubKeyType value){sppuk=value;}
public byte[] getEX(){return ex;}
public void setEX(byte[] value){ex=value;}
public PubKeyType getDhpuk2(){return dhpuk2;}
public void setDhpuk2(PubKeyType value){dhpuk2=value;}
public ExtObjectType getExtObject(){return extObject;}
public void setExtObject(ExtObjectType value){extObject=value;}
public byte[] getSY(){return sy;}
public void setSY(byte[] value){sy=value;}
public byte[] getSchnorrE(){return schnorrE;}
public void setSchnorrE(byte[] value){schnorrE=value;}

  /**
   * Always returns a new element named tagName. Null fields produce no child, so a receiving
   * deserialize leaves the matching field at its prior value.
   */
  public SOAPElement serialize(String tagName) {
    SOAPElement eretval=new SOAPElement(tagName);
      if (statusSp!=null) {
        eretval.addChild(new SOAPElement("statusSp",statusSp));
      }
      if (spId!=null) {
        eretval.addChild(new SOAPElement("spId",spId));
      }
      if (uidSp!=null) {
        eretval.addChild(new SOAPElement("uidSp",uidSp));
      }
      if (sppuk!=null) {
        eretval.addChild(sppuk.serialize("sppuk"));
      }
      // Field ex is written under tag eX, as sy is written under sY below. deserialize uses the
      // same spellings, so a rename must touch both methods.
      if (ex!=null) {
        eretval.addChild(new SOAPElement("eX",ex));
      }
      if (dhpuk2!=null) {
        eretval.addChild(dhpuk2.serialize("dhpuk2"));
      }
      if (extObject!=null) {
        eretval.addChild(extObject.serialize("extObject"));
      }
      if (sy!=null) {
        eretval.addChild(new SOAPElement("sY",sy));
      }
      if (schnorrE!=null) {
        eretval.addChild(new SOAPElement("schnorrE",schnorrE));
      }
      return eretval;
  }

  /**
   * A null or childless element leaves the whole object unchanged. Otherwise each present tag
   * overwrites its field, and fields whose tags are absent are left alone.
   */
  public void deserialize(SOAPElement eelement) {
    if (eelement==null) {
      return;
    }
    if (eelement.isEmpty()) {
      return;
    }
      if (eelement.getElementTextValue("statusSp")!=null) {
        statusSp = eelement.getElementTextValue("statusSp");
      }
      if (eelement.getElementTextValue("spId")!=null) {
        spId = eelement.getElementTextValue("spId");
      }
      if (eelement.getElementByteArrayValue("uidSp")!=null) {
        uidSp = eelement.getElementByteArrayValue("uidSp");
      }
      // sppuk and dhpuk2 share the PubKeyType type but come from distinct tags. Swapping the two
      // tag strings would swap the keys with no error raised.
      if (eelement.getElementByTagName("sppuk")!=null) {
        sppuk = new PubKeyType();
        sppuk.deserialize(eelement.getElementByTagName("sppuk"));
      }
      if (eelement.getElementByteArrayValue("eX")!=null) {
        ex = eelement.getElementByteArrayValue("eX");
      }
      if (eelement.getElementByTagName("dhpuk2")!=null) {
        dhpuk2 = new PubKeyType();
        dhpuk2.deserialize(eelement.getElementByTagName("dhpuk2"));
      }
      if (eelement.getElementByTagName("extObject")!=null) {
        extObject = new ExtObjectType();
        extObject.deserialize(eelement.getElementByTagName("extObject"));
      }
      if (eelement.getElementByteArrayValue("sY")!=null) {
        sy = eelement.getElementByteArrayValue("sY");
      }
      if (eelement.getElementByteArrayValue("schnorrE")!=null) {
        schnorrE = eelement.getElementByteArrayValue("schnorrE");
      }
  }

}
