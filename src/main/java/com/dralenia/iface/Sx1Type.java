/*
 * Carries one optional spId value to and from a SOAPElement. A null spId yields an element with no
 * children, and deserialize keeps the current spId when the tag is absent or the element is null
 * or empty.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

@SuppressWarnings("all")

public class Sx1Type {
  public Sx1Type() {
  }
  protected String spId;
  public String getSpId() {
    return spId;
  }
  public void setSpId(String spId) {
    this.spId = spId;
  }

  public com.dralenia.net.soap.SOAPElement serialize(String name)
  {
    SOAPElement element = new SOAPElement(name);
    if(spId != null) {element.addChild(new SOAPElement("spId",spId));}

    return element;
  }

  public void deserialize(com.dralenia.net.soap.SOAPElement element)
  {

    if(element == null) return;
    if(element.isEmpty()) return;

    if(element.getElementTextValue("spId")!= null ) spId = element.getElementTextValue("spId");

  }

}
