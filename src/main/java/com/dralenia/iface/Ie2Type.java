/*
 * Carries a request with an spId string, a nested ExtObjectType, a nested PubKeyType dhpuk2 and
 * the byte arrays ex, sy and schnorrE, and converts them to and from a SOAPElement. serialize
 * appends a child for each non-null field in declaration order and gives each nested object its
 * fixed tag name. deserialize reverses this tag by tag. The Java fields ex and sy map to the tags
 * eX and sY, which both methods must keep in step.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class Ie2Type{

  protected String spId;
  protected ExtObjectType extObject;
  protected byte[] ex;
  protected PubKeyType dhpuk2;
  protected byte[] sy;
  protected byte[] schnorrE;

  public String getSpId() {
    return this.spId;
  }
  public void setSpId(String spId){
    this.spId = spId;
  }

  public ExtObjectType getExtObject() {
    return this.extObject;
  }
  public void setExtObject(ExtObjectType extObject){
    this.extObject = extObject;
  }

  public byte[] getEX() {
    return this.ex;
  }
  public void setEX(byte[] ex){
    this.ex = ex;
  }

  public PubKeyType getDhpuk2() {
    return this.dhpuk2;
  }
  public void setDhpuk2(PubKeyType dhpuk2){
    this.dhpuk2 = dhpuk2;
  }

  public byte[] getSY() {
    return this.sy;
  }
  public void setSY(byte[] sy){
    this.sy = sy;
  }

  public byte[] getSchnorrE() {
    return this.schnorrE;
  }
  public void setSchnorrE(byte[] schnorrE){
    this.schnorrE = schnorrE;
  }

  /**
   * The byte arrays go to the SOAPElement constructor unchanged, so their text form is decided
   * there.
   */
  public SOAPElement serialize(String element_name){
    SOAPElement element = new SOAPElement(element_name);
    if(spId != null){
      element.addChild(new SOAPElement("spId", spId));
    }
    if(extObject != null){
      element.addChild(extObject.serialize("extObject"));
    }
    if(ex != null){
      element.addChild(new SOAPElement("eX", ex));
    }
    if(dhpuk2 != null){
      element.addChild(dhpuk2.serialize("dhpuk2"));
    }
    if(sy != null){
      element.addChild(new SOAPElement("sY", sy));
    }
    if(schnorrE != null){
      element.addChild(new SOAPElement("schnorrE", schnorrE));
    }
    return element;
  }

  /**
   * Returns early on a null or empty element. After that, only fields whose tag is present are
   * overwritten, and the nested ExtObjectType and PubKeyType objects are rebuilt from scratch each
   * time their tag appears.
   */
  public void deserialize(SOAPElement element) {
    if(element == null){
      return;
    }
    if(element.isEmpty()){
      return;
    }
    if(element.getElementTextValue("spId") != null) {
      this.spId = element.getElementTextValue("spId");
    }
    if(element.getElementByTagName("extObject") != null) {
      this.extObject = new ExtObjectType();
      this.extObject.deserialize(element.getElementByTagName("extObject"));
    }
    if(element.getElementByteArrayValue("eX") != null) {
      this.ex = element.getElementByteArrayValue("eX");
    }
    if(element.getElementByTagName("dhpuk2") != null) {
      this.dhpuk2 = new PubKeyType();
      this.dhpuk2.deserialize(element.getElementByTagName("dhpuk2"));
    }
    if(element.getElementByteArrayValue("sY") != null) {
      this.sy = element.getElementByteArrayValue("sY");
    }
    if(element.getElementByteArrayValue("schnorrE") != null) {
      this.schnorrE = element.getElementByteArrayValue("schnorrE");
    }
  }
}
