/*
 * Maps a message of returnStatus, statusSp, spId, an ExtObjectType, the byte array sy and
 * peigReturnName to and from a SOAPElement. Only non-null fields become children, written in
 * declaration order. deserialize reads the same tags, so the two methods stay in step only while
 * their tag strings match.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class Ii3Type
{
protected String returnStatus;
protected String statusSp;
protected String spId;
protected ExtObjectType extObject;
protected byte[] sy;
protected String peigReturnName;

public String getReturnStatus(){return returnStatus;}
public void setReturnStatus(String value){returnStatus=value;}
public String getStatusSp(){return statusSp;}
public void setStatusSp(String value){statusSp=value;}
public String getSpId(){return spId;}
public void setSpId(String value){spId=value;}
public ExtObjectType getExtObject(){return extObject;}
public void setExtObject(ExtObjectType value){extObject=value;}
public byte[] getSY(){return sy;}
public void setSY(byte[] value){sy=value;}
public String getPeigReturnName(){return peigReturnName;}
public void setPeigReturnName(String value){peigReturnName=value;}

  /**
   * Always yields an element named tagName, even when every field is null.
   */
  public SOAPElement serialize(String tagName) {
    SOAPElement eretval=new SOAPElement(tagName);
      if (returnStatus!=null) {
        eretval.addChild(new SOAPElement("returnStatus",returnStatus));
      }
      if (statusSp!=null) {
        eretval.addChild(new SOAPElement("statusSp",statusSp));
      }
      if (spId!=null) {
        eretval.addChild(new SOAPElement("spId",spId));
      }
      if (extObject!=null) {
        eretval.addChild(extObject.serialize("extObject"));
      }
      if (sy!=null) {
        eretval.addChild(new SOAPElement("sY",sy));
      }
      if (peigReturnName!=null) {
        eretval.addChild(new SOAPElement("peigReturnName",peigReturnName));
      }
      return eretval;
  }

  /**
   * Null or childless input leaves the object untouched. Each other field is overwritten only when
   * its tag is present, so values from an earlier call or setter survive when a tag is missing.
   */
  public void deserialize(SOAPElement eelement) {
    if (eelement==null) {
      return;
    }
    if (eelement.isEmpty()) {
      return;
    }
      if (eelement.getElementTextValue("returnStatus")!=null) {
        returnStatus = eelement.getElementTextValue("returnStatus");
      }
      if (eelement.getElementTextValue("statusSp")!=null) {
        statusSp = eelement.getElementTextValue("statusSp");
      }
      if (eelement.getElementTextValue("spId")!=null) {
        spId = eelement.getElementTextValue("spId");
      }
      if (eelement.getElementByTagName("extObject")!=null) {
        extObject = new ExtObjectType();
        extObject.deserialize(eelement.getElementByTagName("extObject"));
      }
      // Reads tag sY, which serialize writes for field sy.
      if (eelement.getElementByteArrayValue("sY")!=null) {
        sy = eelement.getElementByteArrayValue("sY");
      }
      if (eelement.getElementTextValue("peigReturnName")!=null) {
        peigReturnName = eelement.getElementTextValue("peigReturnName");
      }
  }

}
