/*
 * Converts a message of statusPeig, uid, a MgmtPeigType, peigInputType, an ExtObjectType, a list
 * of AuthenticationVectorType entries and the byte arrays sz and userProof to and from a
 * SOAPElement. serialize adds one child per non-null field in declaration order, with nested types
 * serializing themselves under the given tag. deserialize reads the same tags into fresh nested
 * objects. Tag spellings must match in both methods for data to round-trip.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

import java.util.ArrayList;
import java.util.List;

public class Iu2RType
{
protected String statusPeig;
protected byte[] uid;
protected MgmtPeigType mgmtPeig;
protected String peigInputType;
protected ExtObjectType extObject;
/**
 * Has no setter. getAuthenticationVector creates it on first use, and deserialize replaces it
 * wholesale when matching children are found.
 */
protected List<AuthenticationVectorType> authenticationVector;
protected byte[] sz;
protected byte[] userProof;

public String getStatusPeig(){return statusPeig;}
public void setStatusPeig(String value){statusPeig=value;}
public byte[] getUid(){return uid;}
public void setUid(byte[] value){uid=value;}
public MgmtPeigType getMgmtPeig(){return mgmtPeig;}
public void setMgmtPeig(MgmtPeigType value){mgmtPeig=value;}
public String getPeigInputType(){return peigInputType;}
public void setPeigInputType(String value){peigInputType=value;}
public ExtObjectType getExtObject(){return extObject;}
public void setExtObject(ExtObjectType value){extObject=value;}
public List<AuthenticationVectorType> getAuthenticationVector(){if(authenticationVector==null){authenticationVector=new ArrayList<>();}return authenticationVector;}
public byte[] getSZ(){return sz;}
public void setSZ(byte[] value){sz=value;}
public byte[] getUserProof(){return userProof;}
public void setUserProof(byte[] value){userProof=value;}

  /**
   * Always returns an element named tagName. A null field is skipped, so the receiver keeps its
   * own value for it.
   */
  public SOAPElement serialize(String tagName) {
    SOAPElement eretval=new SOAPElement(tagName);
      if (statusPeig!=null) {
        eretval.addChild(new SOAPElement("statusPeig",statusPeig));
      }
      if (uid!=null) {
        eretval.addChild(new SOAPElement("uid",uid));
      }
      if (mgmtPeig!=null) {
        eretval.addChild(mgmtPeig.serialize("mgmtPeig"));
      }
      if (peigInputType!=null) {
        eretval.addChild(new SOAPElement("peigInputType",peigInputType));
      }
      if (extObject!=null) {
        eretval.addChild(extObject.serialize("extObject"));
      }
      if (authenticationVector!=null && authenticationVector != null) {
        // Each non-null entry becomes a sibling child with the same tag. Two entries give two
        // authenticationVector children in list order, and null entries are dropped.
        for (int i=0;i<authenticationVector.size();i++) {
          if (authenticationVector.get(i)!=null) {
            eretval.addChild(authenticationVector.get(i).serialize("authenticationVector"));
          }
        }
      }
      // Field sz is written as sZ, and deserialize reads sZ back.
      if (sz!=null) {
        eretval.addChild(new SOAPElement("sZ",sz));
      }
      if (userProof!=null) {
        eretval.addChild(new SOAPElement("userProof",userProof));
      }
      return eretval;
  }

  /**
   * A null or empty element leaves all fields unchanged. A missing tag never clears a field, so
   * stale values persist when an instance is reused.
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
      if (eelement.getElementByTagName("mgmtPeig")!=null) {
        mgmtPeig = new MgmtPeigType();
        mgmtPeig.deserialize(eelement.getElementByTagName("mgmtPeig"));
      }
      if (eelement.getElementTextValue("peigInputType")!=null) {
        peigInputType = eelement.getElementTextValue("peigInputType");
      }
      if (eelement.getElementByTagName("extObject")!=null) {
        extObject = new ExtObjectType();
        extObject.deserialize(eelement.getElementByTagName("extObject"));
      }
      // A non-null lookup result discards the existing list, including getter-added entries, and
      // rebuilds it with one new entry per child.
      if (eelement.getAllElementsByTagName("authenticationVector")!=null) {
        authenticationVector=new ArrayList<>();
        for (SOAPElement eauthenticationVector : eelement.getAllElementsByTagName("authenticationVector")) {
          AuthenticationVectorType authenticationVector_element;
          authenticationVector_element = new AuthenticationVectorType();
          authenticationVector_element.deserialize(eauthenticationVector);
          authenticationVector.add(authenticationVector_element);
        }
      }
      if (eelement.getElementByteArrayValue("sZ")!=null) {
        sz = eelement.getElementByteArrayValue("sZ");
      }
      // userProof is read last but independently of the other fields, so its absence does not
      // affect them.
      if (eelement.getElementByteArrayValue("userProof")!=null) {
        userProof = eelement.getElementByteArrayValue("userProof");
      }
  }

}
