/*
 * Represents a request holding security parameters, an spId string, the byte arrays uidSp and
 * esppuk, two PubKeyType values sppuk and dhpuk1, and display data: a name, an icon as bytes and a
 * homeUrl string. serialize emits a child for each non-null field in declaration order and passes
 * nested types to their own serialize with fixed tag names. deserialize reverses this. Neither
 * method requires any field to be set.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class Ii1Type{

  protected SecurityParametersType sPar;
  protected String spId;
  protected byte[] uidSp;
  protected PubKeyType sppuk;
  protected byte[] esppuk;
  protected PubKeyType dhpuk1;
  protected String displayNameSp;
  protected byte[] displayIconSp;
  protected String homeUrl;

  public SecurityParametersType getSPar() {
    return this.sPar;
  }
  public void setSPar(SecurityParametersType sPar){
    this.sPar = sPar;
  }

  public String getSpId() {
    return this.spId;
  }
  public void setSpId(String spId){
    this.spId = spId;
  }

  public byte[] getUidSp() {
    return this.uidSp;
  }
  public void setUidSp(byte[] uidSp){
    this.uidSp = uidSp;
  }

  public PubKeyType getSppuk() {
    return this.sppuk;
  }
  public void setSppuk(PubKeyType sppuk){
    this.sppuk = sppuk;
  }

  public byte[] getEsppuk() {
    return this.esppuk;
  }
  public void setEsppuk(byte[] esppuk){
    this.esppuk = esppuk;
  }

  public PubKeyType getDhpuk1() {
    return this.dhpuk1;
  }
  public void setDhpuk1(PubKeyType dhpuk1){
    this.dhpuk1 = dhpuk1;
  }

  public String getDisplayNameSp() {
    return this.displayNameSp;
  }
  public void setDisplayNameSp(String displayNameSp){
    this.displayNameSp = displayNameSp;
  }

  /**
   * Returns the icon array by reference, so altering it changes what serialize writes later.
   */
  public byte[] getDisplayIconSp() {
    return this.displayIconSp;
  }
  public void setDisplayIconSp(byte[] displayIconSp){
    this.displayIconSp = displayIconSp;
  }

  public String getHomeUrl() {
    return this.homeUrl;
  }
  public void setHomeUrl(String homeUrl){
    this.homeUrl = homeUrl;
  }

  /**
   * Example: an instance with only spId and homeUrl set produces two children, spId then homeUrl.
   * displayNameSp, the icon and the keys are left out entirely rather than written empty.
   */
  public SOAPElement serialize(String element_name){
    SOAPElement element = new SOAPElement(element_name);
    if(sPar != null){
      element.addChild(sPar.serialize("sPar"));
    }
    if(spId != null){
      element.addChild(new SOAPElement("spId", spId));
    }
    if(uidSp != null){
      element.addChild(new SOAPElement("uidSp", uidSp));
    }
    if(sppuk != null){
      element.addChild(sppuk.serialize("sppuk"));
    }
    if(esppuk != null){
      element.addChild(new SOAPElement("esppuk", esppuk));
    }
    if(dhpuk1 != null){
      element.addChild(dhpuk1.serialize("dhpuk1"));
    }
    if(displayNameSp != null){
      element.addChild(new SOAPElement("displayNameSp", displayNameSp));
    }
    if(displayIconSp != null){
      element.addChild(new SOAPElement("displayIconSp", displayIconSp));
    }
    if(homeUrl != null){
      element.addChild(new SOAPElement("homeUrl", homeUrl));
    }
    return element;
  }

  /**
   * Returns early on null or empty input. Each tag that is present overwrites its field and absent
   * ones keep their earlier values, so calling this twice on one instance with different elements
   * merges their fields.
   */
  public void deserialize(SOAPElement element) {
    if(element == null){
      return;
    }
    if(element.isEmpty()){
      return;
    }
    // A new SecurityParametersType is built here even if sPar was already set, so nested values
    // from an earlier call are not mixed in.
    if(element.getElementByTagName("sPar") != null) {
      this.sPar = new SecurityParametersType();
      this.sPar.deserialize(element.getElementByTagName("sPar"));
    }
    if(element.getElementTextValue("spId") != null) {
      this.spId = element.getElementTextValue("spId");
    }
    if(element.getElementByteArrayValue("uidSp") != null) {
      this.uidSp = element.getElementByteArrayValue("uidSp");
    }
    if(element.getElementByTagName("sppuk") != null) {
      this.sppuk = new PubKeyType();
      this.sppuk.deserialize(element.getElementByTagName("sppuk"));
    }
    if(element.getElementByteArrayValue("esppuk") != null) {
      this.esppuk = element.getElementByteArrayValue("esppuk");
    }
    if(element.getElementByTagName("dhpuk1") != null) {
      this.dhpuk1 = new PubKeyType();
      this.dhpuk1.deserialize(element.getElementByTagName("dhpuk1"));
    }
    if(element.getElementTextValue("displayNameSp") != null) {
      this.displayNameSp = element.getElementTextValue("displayNameSp");
    }
    // The icon is read back as raw bytes under the same tag serialize used, so it round-trips as a
    // byte array, not as text.
    if(element.getElementByteArrayValue("displayIconSp") != null) {
      this.displayIconSp = element.getElementByteArrayValue("displayIconSp");
    }
    if(element.getElementTextValue("homeUrl") != null) {
      this.homeUrl = element.getElementTextValue("homeUrl");
    }
  }
}
