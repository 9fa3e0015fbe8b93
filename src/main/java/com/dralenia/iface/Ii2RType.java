/*
 * Holds one message's fields as nullable values and converts them to and from a SOAPElement tree.
 * serialize adds one child per non-null field, in declaration order, and hands nested PubKeyType,
 * MgmtPeigType, ExtObjectType and AuthenticationVectorType values to their own serialize with the
 * child's tag name. deserialize reads the same tags back, building a fresh nested object for each
 * one present and passing it the child element. The tag strings in the two methods must stay
 * identical, or a value written by one is not read by the other.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

import java.util.ArrayList;
import java.util.List;

public class Ii2RType
{
protected String statusPeig;
protected byte[] uid;
protected byte[] uidPeig;
protected PubKeyType uipk;
protected MgmtPeigType mgmtPeig;
protected String peigInputType;
protected ExtObjectType extObject;
/**
 * There is no setter for this list, so callers add entries through getAuthenticationVector. That
 * getter creates the list on first use, so if nothing has touched it, serialize sees null and
 * writes no authenticationVector children.
 */
protected List<AuthenticationVectorType> authenticationVector;
protected byte[] sz;

public String getStatusPeig(){return statusPeig;}
public void setStatusPeig(String value){statusPeig=value;}
public byte[] getUid(){return uid;}
public void setUid(byte[] value){uid=value;}
public byte[] getUidPeig(){return uidPeig;}
public void setUidPeig(byte[] value){uidPeig=value;}
public PubKeyType getUipk(){return uipk;}
public void setUipk(PubKeyType value){uipk=value;}
public MgmtPeigType getMgmtPeig(){return mgmtPeig;}
public void setMgmtPeig(MgmtPeigType value){mgmtPeig=value;}
public String getPeigInputType(){return peigInputType;}
public void setPeigInputType(String value){peigInputType=value;}
public ExtObjectType getExtObject(){return extObject;}
public void setExtObject(ExtObjectType value){extObject=value;}
public List<AuthenticationVectorType> getAuthenticationVector(){if(authenticationVector==null){authenticationVector=new ArrayList<>();}return authenticationVector;}
public byte[] getSZ(){return sz;}
public void setSZ(byte[] value){sz=value;}

  /**
   * Builds a new element named by the caller, so the enclosing message chooses the wrapping tag. A
   * null field is left out rather than written empty, and an instance whose fields are all null
   * still yields an element, with no children.
   */
  public SOAPElement serialize(String tagName) {
    SOAPElement eretval=new SOAPElement(tagName);
      if (statusPeig!=null) {
        eretval.addChild(new SOAPElement("statusPeig",statusPeig));
      }
      if (uid!=null) {
        eretval.addChild(new SOAPElement("uid",uid));
      }
      if (uidPeig!=null) {
        eretval.addChild(new SOAPElement("uidPeig",uidPeig));
      }
      if (uipk!=null) {
        eretval.addChild(uipk.serialize("uipk"));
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
        // Each entry becomes a sibling child with the same tag, so list order is child order. Null
        // entries are skipped: three entries with the middle one null produce two children.
        for (int i=0;i<authenticationVector.size();i++) {
          if (authenticationVector.get(i)!=null) {
            eretval.addChild(authenticationVector.get(i).serialize("authenticationVector"));
          }
        }
      }
      if (sz!=null) {
        // The field is sz but the tag is sZ. deserialize reads sZ, so both spellings must change
        // together.
        eretval.addChild(new SOAPElement("sZ",sz));
      }
      return eretval;
  }

  /**
   * Fills this instance in place. A null or empty element returns with every field untouched. A
   * field whose tag is absent keeps whatever value it held, so reusing an instance can mix old and
   * new data.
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
      if (eelement.getElementByteArrayValue("uidPeig")!=null) {
        uidPeig = eelement.getElementByteArrayValue("uidPeig");
      }
      if (eelement.getElementByTagName("uipk")!=null) {
        uipk = new PubKeyType();
        uipk.deserialize(eelement.getElementByTagName("uipk"));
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
      // When the lookup returns a collection, any earlier list is replaced, including entries
      // added through the getter. The new list holds one freshly deserialized entry per returned
      // child, in the order returned.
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
  }

}
