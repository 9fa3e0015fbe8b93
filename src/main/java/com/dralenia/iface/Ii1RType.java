/*
 * Represents a reply carrying a status, a nested SecurityParametersType, the byte array uidPeig, a
 * PubKeyType uipk with the byte arrays euipk and rs2, two more PubKeyType values dhpuk1 and
 * dhpuk2, and an input-type string. serialize turns it into a SOAPElement whose children follow
 * field order and appear only for non-null fields. Each nested type is serialized by its own class
 * under a fixed tag, and deserialize reads those tags back. Each field is handled on its own, so a
 * message that omits a tag leaves that field as it was.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class Ii1RType{

  protected String statusPeig;
  protected SecurityParametersType sPar;
  protected byte[] uidPeig;
  protected PubKeyType uipk;
  protected byte[] euipk;
  protected byte[] rs2;
  protected PubKeyType dhpuk1;
  protected PubKeyType dhpuk2;
  protected String peigInputType;

  public String getStatusPeig() {
    return this.statusPeig;
  }
  public void setStatusPeig(String statusPeig){
    this.statusPeig = statusPeig;
  }

  public SecurityParametersType getSPar() {
    return this.sPar;
  }
  public void setSPar(SecurityParametersType sPar){
    this.sPar = sPar;
  }

  public byte[] getUidPeig() {
    return this.uidPeig;
  }
  public void setUidPeig(byte[] uidPeig){
    this.uidPeig = uidPeig;
  }

  /**
   * Returns the stored PubKeyType object itself, so changes made to it affect later serialization.
   */
  public PubKeyType getUipk() {
    return this.uipk;
  }
  public void setUipk(PubKeyType uipk){
    this.uipk = uipk;
  }

  public byte[] getEuipk() {
    return this.euipk;
  }
  public void setEuipk(byte[] euipk){
    this.euipk = euipk;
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

  public PubKeyType getDhpuk2() {
    return this.dhpuk2;
  }
  public void setDhpuk2(PubKeyType dhpuk2){
    this.dhpuk2 = dhpuk2;
  }

  public String getPeigInputType() {
    return this.peigInputType;
  }
  public void setPeigInputType(String peigInputType){
    this.peigInputType = peigInputType;
  }

  /**
   * Example: with only statusPeig and dhpuk2 set, the element gets exactly two children,
   * statusPeig then dhpuk2, and no empty placeholders for the other seven fields.
   */
  public SOAPElement serialize(String element_name){
    SOAPElement element = new SOAPElement(element_name);
    if(statusPeig != null){
      element.addChild(new SOAPElement("statusPeig", statusPeig));
    }
    if(sPar != null){
      element.addChild(sPar.serialize("sPar"));
    }
    if(uidPeig != null){
      element.addChild(new SOAPElement("uidPeig", uidPeig));
    }
    if(uipk != null){
      element.addChild(uipk.serialize("uipk"));
    }
    if(euipk != null){
      element.addChild(new SOAPElement("euipk", euipk));
    }
    if(rs2 != null){
      element.addChild(new SOAPElement("rs2", rs2));
    }
    if(dhpuk1 != null){
      element.addChild(dhpuk1.serialize("dhpuk1"));
    }
    if(dhpuk2 != null){
      element.addChild(dhpuk2.serialize("dhpuk2"));
    }
    if(peigInputType != null){
      element.addChild(new SOAPElement("peigInputType", peigInputType));
    }
    return element;
  }

  /**
   * Null or empty input leaves every field untouched. Otherwise each tag is looked up twice, once
   * to test and once to read, and each nested type gets a fresh instance that its own deserialize
   * fills.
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
    if(element.getElementByTagName("sPar") != null) {
      this.sPar = new SecurityParametersType();
      this.sPar.deserialize(element.getElementByTagName("sPar"));
    }
    if(element.getElementByteArrayValue("uidPeig") != null) {
      this.uidPeig = element.getElementByteArrayValue("uidPeig");
    }
    if(element.getElementByTagName("uipk") != null) {
      this.uipk = new PubKeyType();
      this.uipk.deserialize(element.getElementByTagName("uipk"));
    }
    if(element.getElementByteArrayValue("euipk") != null) {
      this.euipk = element.getElementByteArrayValue("euipk");
    }
    if(element.getElementByteArrayValue("rs2") != null) {
      this.rs2 = element.getElementByteArrayValue("rs2");
    }
    if(element.getElementByTagName("dhpuk1") != null) {
      this.dhpuk1 = new PubKeyType();
      this.dhpuk1.deserialize(element.getElementByTagName("dhpuk1"));
    }
    // dhpuk2 is read apart from dhpuk1, so either key can be present without the other.
    if(element.getElementByTagName("dhpuk2") != null) {
      this.dhpuk2 = new PubKeyType();
      this.dhpuk2.deserialize(element.getElementByTagName("dhpuk2"));
    }
    if(element.getElementTextValue("peigInputType") != null) {
      this.peigInputType = element.getElementTextValue("peigInputType");
    }
  }
}
