/*
 * Wraps a single spId string in a SOAPElement and reads it back. serialize adds an spId child only
 * when the field is set, and deserialize overwrites the field only when that child is present,
 * leaving it alone for null or empty input.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class Iu1Type
{
protected String spId;

public String getSpId(){return spId;}
public void setSpId(String value){spId=value;}

  public SOAPElement serialize(String tagName) {
    SOAPElement eretval=new SOAPElement(tagName);
      if (spId!=null) {
        eretval.addChild(new SOAPElement("spId",spId));
      }
      return eretval;
  }

  public void deserialize(SOAPElement eelement) {
    if (eelement==null) {
      return;
    }
    if (eelement.isEmpty()) {
      return;
    }
      if (eelement.getElementTextValue("spId")!=null) {
        spId = eelement.getElementTextValue("spId");
      }
  }

}
