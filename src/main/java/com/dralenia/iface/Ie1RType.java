/*
 * Carries a reply with a status string, the byte arrays uid, rs2 and peigCommit, a nested
 * PubKeyType dhpuk1 and an input-type string, and converts it to and from a SOAPElement. serialize
 * writes each non-null field as a child in declaration order and hands dhpuk1 to PubKeyType under
 * the tag dhpuk1. deserialize looks up the same tags and fills only the fields it finds. The tag
 * strings must stay identical in both methods for a round trip to return the same values.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class Ie1RType{

  protected String statusPeig;
  protected byte[] uid;
  protected byte[] rs2;
  protected PubKeyType dhpuk1;
  protected String peigInputType;
  protected byte[] peigCommit;

  public String getStatusPeig() {
    return this.statusPeig;
  }
  public void setStatusPeig(String statusPeig){
    this.statusPeig = statusPeig;
  }

  /**
   * Returns the stored array itself, not a copy, so a change the caller makes shows up in the next
   * serialize.
   */
  public byte[] getUid() {
    return this.uid;
  }
  public void setUid(byte[] uid){
    this.uid = uid;
  }

  public byte[] getRs2() {
    return this.rs2;
  }
  public void setRs2(byte[] rs2){
    this.rs2 = rs2;
  }

  public PubKeyType getDhpuk1() {
    return this.dhpuk1;
  }
  public void setDhpuk1(PubKeyType dhpuk1){
    this.dhpuk1 = dhpuk1;
  }

  public String getPeigInputType() {
    return this.peigInputType;
  }
  public void setPeigInputType(String peigInputType){
    this.peigInputType = peigInputType;
  }

  public byte[] getPeigCommit() {
    return this.peigCommit;
  }
  public void setPeigCommit(byte[] peigCommit){
    this.peigCommit = peigCommit;
  }

  public SOAPElement serialize(String element_name){
    SOAPElement element = new SOAPElement(element_name);
    if(statusPeig != null){
      element.addChild(new SOAPElement("statusPeig", statusPeig));
    }
    if(uid != null){
      element.addChild(new SOAPElement("uid", uid));
    }
    if(rs2 != null){
      element.addChild(new SOAPElement("rs2", rs2));
    }
    if(dhpuk1 != null){
      element.addChild(dhpuk1.serialize("dhpuk1"));
    }
    if(peigInputType != null){
      element.addChild(new SOAPElement("peigInputType", peigInputType));
    }
    if(peigCommit != null){
      element.addChild(new SOAPElement("peigCommit", peigCommit));
    }
    return element;
  }

  /**
   * A null or empty element returns at once and touches no field. Otherwise an absent tag leaves
   * the old value in place: an instance holding a uid keeps it when the incoming element has no
   * uid tag.
   */
  public void deserialize(SOAPElement element) {
    if(element == null){
      return;
    }
    if(element.isEmpty()){
      return;
    }
    if(element.getElementTextValue("statusPeig") != null) {
      this.statusPeig = element.getElementTextValue("statusPeig");
    }
    if(element.getElementByteArrayValue("uid") != null) {
      this.uid = element.getElementByteArrayValue("uid");
    }
    if(element.getElementByteArrayValue("rs2") != null) {
      this.rs2 = element.getElementByteArrayValue("rs2");
    }
    // A fresh PubKeyType is built each time the tag appears, so the old dhpuk1 object is replaced,
    // not updated.
    if(element.getElementByTagName("dhpuk1") != null) {
      this.dhpuk1 = new PubKeyType();
      this.dhpuk1.deserialize(element.getElementByTagName("dhpuk1"));
    }
    if(element.getElementTextValue("peigInputType") != null) {
      this.peigInputType = element.getElementTextValue("peigInputType");
    }
    if(element.getElementByteArrayValue("peigCommit") != null) {
      this.peigCommit = element.getElementByteArrayValue("peigCommit");
    }
  }
}
