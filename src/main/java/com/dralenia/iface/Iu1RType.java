/*
 * Maps a message of statusPeig, uid, rs2, a PubKeyType dhpuk1, peigInputType and peigCommit to and
 * from a SOAPElement. serialize emits a child only for non-null fields, in declaration order, and
 * lets PubKeyType serialize itself. deserialize mirrors the same tags and overwrites only fields
 * whose tags are present.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class Iu1RType
{
protected String statusPeig;
protected byte[] uid;
protected byte[] rs2;
protected PubKeyType dhpuk1;
protected String peigInputType;
protected byte[] peigCommit;

public String getStatusPeig(){return statusPeig;}
public void setStatusPeig(String value){statusPeig=value;}
public byte[] getUid(){return uid;}
public void setUid(byte[] value){uid=value;}
public byte[] getRs2(){return rs2;}
public void setRs2(byte[] value){rs2=value;}
public PubKeyType getDhpuk1(){return dhpuk1;}
public void setDhpuk1(PubKeyType value){dhpuk1=value;}
public String getPeigInputType(){return peigInputType;}
public void setPeigInputType(String value){peigInputType=value;}
public byte[] getPeigCommit(){return peigCommit;}
public void setPeigCommit(byte[] value){peigCommit=value;}

  /**
   * Returns a new element named tagName. Absent fields are omitted rather than written empty.
   */
  public SOAPElement serialize(String tagName) {
    SOAPElement eretval=new SOAPElement(tagName);
      if (statusPeig!=null) {
        eretval.addChild(new SOAPElement("statusPeig",statusPeig));
      }
      if (uid!=null) {
        eretval.addChild(new SOAPElement("uid",uid));
      }
      if (rs2!=null) {
        eretval.addChild(new SOAPElement("rs2",rs2));
      }
      // The nested key writes its own inner layout under the dhpuk1 tag.
      if (dhpuk1!=null) {
        eretval.addChild(dhpuk1.serialize("dhpuk1"));
      }
      if (peigInputType!=null) {
        eretval.addChild(new SOAPElement("peigInputType",peigInputType));
      }
      if (peigCommit!=null) {
        eretval.addChild(new SOAPElement("peigCommit",peigCommit));
      }
      return eretval;
  }

  /**
   * Returns early for null or childless input, leaving every field as it was.
   */
  public void deserialize(SOAPElement eelement) {
    if (eelement==null) {
      return;
    }
    if (eelement.isEmpty()) {
      return;
    }
      if (eelement.getElementTextValue("statusPeig")!=null) {
        statusPeig = eelement.getElementTextValue("statusPeig");
      }
      if (eelement.getElementByteArrayValue("uid")!=null) {
        uid = eelement.getElementByteArrayValue("uid");
      }
      if (eelement.getElementByteArrayValue("rs2")!=null) {
        rs2 = eelement.getElementByteArrayValue("rs2");
      }
      // A new PubKeyType is built each time the tag is present, so an earlier key is replaced, not
      // merged.
      if (eelement.getElementByTagName("dhpuk1")!=null) {
        dhpuk1 = new PubKeyType();
        dhpuk1.deserialize(eelement.getElementByTagName("dhpuk1"));
      }
      if (eelement.getElementTextValue("peigInputType")!=null) {
        peigInputType = eelement.getElementTextValue("peigInputType");
      }
      if (eelement.getElementByteArrayValue("peigCommit")!=null) {
        peigCommit = eelement.getElementByteArrayValue("peigCommit");
      }
  }

}
