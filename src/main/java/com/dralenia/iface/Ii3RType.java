/*
 * Converts a message made of a status string, an ExtObjectType, a list of AuthenticationVectorType
 * entries and the byte array sz to and from a SOAPElement. serialize and deserialize use the same
 * tag names, and both skip what is absent: null fields are not written and missing tags are not
 * read.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

import java.util.ArrayList;
import java.util.List;

public class Ii3RType
{
protected String statusPeig;
protected ExtObjectType extObject;
protected List<AuthenticationVectorType> authenticationVector;
protected byte[] sz;

public String getStatusPeig(){return statusPeig;}
public void setStatusPeig(String value){statusPeig=value;}
public ExtObjectType getExtObject(){return extObject;}
public void setExtObject(ExtObjectType value){extObject=value;}
/**
 * Creates the list on first call, so it does not return null. There is no setter, so entries are
 * added through the returned list.
 */
public List<AuthenticationVectorType> getAuthenticationVector(){if(authenticationVector==null){authenticationVector=new ArrayList<>();}return authenticationVector;}
public byte[] getSZ(){return sz;}
public void setSZ(byte[] value){sz=value;}

  public SOAPElement serialize(String tagName) {
    SOAPElement eretval=new SOAPElement(tagName);
      if (statusPeig!=null) {
        eretval.addChild(new SOAPElement("statusPeig",statusPeig));
      }
      if (extObject!=null) {
        eretval.addChild(extObject.serialize("extObject"));
      }
      if (authenticationVector!=null && authenticationVector != null) {
        // Writes one child per non-null entry, all under the tag authenticationVector, in list
        // order.
        for (int i=0;i<authenticationVector.size();i++) {
          if (authenticationVector.get(i)!=null) {
            eretval.addChild(authenticationVector.get(i).serialize("authenticationVector"));
          }
        }
      }
      if (sz!=null) {
        eretval.addChild(new SOAPElement("sZ",sz));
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
      if (eelement.getElementTextValue("statusPeig")!=null) {
        statusPeig = eelement.getElementTextValue("statusPeig");
      }
      if (eelement.getElementByTagName("extObject")!=null) {
        extObject = new ExtObjectType();
        extObject.deserialize(eelement.getElementByTagName("extObject"));
      }
      // A non-null lookup result replaces the whole list, discarding earlier entries, and fills it
      // with newly deserialized entries.
      if (eelement.getAllElementsByTagName("authenticationVector")!=null) {
        authenticationVector=new ArrayList<>();
        for (SOAPElement eauthenticationVector : eelement.getAllElementsByTagName("authenticationVector")) {
          AuthenticationVectorType authenticationVector_element;
          authenticationVector_element = new AuthenticationVectorType();
          authenticationVector_element.deserialize(eauthenticationVector);
          authenticationVector.add(authenticationVector_element);
        }
      }
      // Reads tag sZ, the spelling serialize writes for field sz.
      if (eelement.getElementByteArrayValue("sZ")!=null) {
        sz = eelement.getElementByteArrayValue("sZ");
      }
  }

}
