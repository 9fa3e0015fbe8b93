/*
 * Wraps a single spId string for SOAP transfer. serialize adds an spId child only when the value
 * is set, and deserialize copies it back; a null or empty element, or one without the tag, leaves
 * the field unchanged.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class Ie1Type{

  protected String spId;

  public String getSpId() {
    return this.spId;
  }
  public void setSpId(String spId){
    this.spId = spId;
  }

  public SOAPElement serialize(String element_name){
    SOAPElement element = new SOAPElement(element_name);
    if(spId != null){
      element.addChild(new SOAPElement("spId", spId));
    }
    return element;
  }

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
  }
}
