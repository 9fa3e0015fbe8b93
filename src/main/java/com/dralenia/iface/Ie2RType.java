/*
 * Holds a reply with a status, the byte arrays uid and sz, a nested MgmtPeigType, an input-type
 * string and a repeated list of AuthenticationVectorType, and converts it to and from a
 * SOAPElement. Repeated entries are written as sibling children that all share the tag
 * authenticationVector. deserialize collects each such sibling back into a list in document order.
 * Callers fill the list through its getter, since the class has no setter for it.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

import java.util.ArrayList;
import java.util.List;

public class Ie2RType{

  protected String statusPeig;
  protected byte[] uid;
  protected MgmtPeigType mgmtPeig;
  protected String peigInputType;
  protected List<AuthenticationVectorType> authenticationVector;
  protected byte[] sz;

  public String getStatusPeig() {
    return this.statusPeig;
  }
  public void setStatusPeig(String statusPeig){
    this.statusPeig = statusPeig;
  }

  public byte[] getUid() {
    return this.uid;
  }
  public void setUid(byte[] uid){
    this.uid = uid;
  }

  public MgmtPeigType getMgmtPeig() {
    return this.mgmtPeig;
  }
  public void setMgmtPeig(MgmtPeigType mgmtPeig){
    this.mgmtPeig = mgmtPeig;
  }

  public String getPeigInputType() {
    return this.peigInputType;
  }
  public void setPeigInputType(String peigInputType){
    this.peigInputType = peigInputType;
  }

  /**
   * Creates the list on first access, so it never returns null. The returned list is the live
   * field, and the items added to it are what serialize writes.
   */
  public List<AuthenticationVectorType> getAuthenticationVector() {
    if (this.authenticationVector == null) {
      this.authenticationVector = new ArrayList<AuthenticationVectorType>();
    }
    return this.authenticationVector;
  }

  public byte[] getSZ() {
    return this.sz;
  }
  public void setSZ(byte[] sz){
    this.sz = sz;
  }

  public SOAPElement serialize(String element_name){
    SOAPElement element = new SOAPElement(element_name);
    if(statusPeig != null){
      element.addChild(new SOAPElement("statusPeig", statusPeig));
    }
    if(uid != null){
      element.addChild(new SOAPElement("uid", uid));
    }
    if(mgmtPeig != null){
      element.addChild(mgmtPeig.serialize("mgmtPeig"));
    }
    if(peigInputType != null){
      element.addChild(new SOAPElement("peigInputType", peigInputType));
    }
    // Null entries are skipped: a list [a, null, b] yields two children, a then b, and reads back
    // as a list of size two.
    if(authenticationVector != null && this.authenticationVector != null) {
      for(int i = 0; i < this.authenticationVector.size(); i++) {
        if(this.authenticationVector.get(i) != null) {
          element.addChild(this.authenticationVector.get(i).serialize("authenticationVector"));
        }
      }
    }
    if(sz != null){
      element.addChild(new SOAPElement("sZ", sz));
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
    if(element.getElementTextValue("statusPeig") != null) {
      this.statusPeig = element.getElementTextValue("statusPeig");
    }
    if(element.getElementByteArrayValue("uid") != null) {
      this.uid = element.getElementByteArrayValue("uid");
    }
    if(element.getElementByTagName("mgmtPeig") != null) {
      this.mgmtPeig = new MgmtPeigType();
      this.mgmtPeig.deserialize(element.getElementByTagName("mgmtPeig"));
    }
    if(element.getElementTextValue("peigInputType") != null) {
      this.peigInputType = element.getElementTextValue("peigInputType");
    }
    // When the lookup yields a collection, the field is replaced by a new list, which drops any
    // items added before this call.
    if(element.getAllElementsByTagName("authenticationVector") != null) {
      this.authenticationVector = new ArrayList<AuthenticationVectorType>();
      for(SOAPElement e : element.getAllElementsByTagName("authenticationVector")) {
        AuthenticationVectorType item = new AuthenticationVectorType();
        item.deserialize(e);
        this.authenticationVector.add(item);
      }
    }
    // The field sz travels under the tag sZ.
    if(element.getElementByteArrayValue("sZ") != null) {
      this.sz = element.getElementByteArrayValue("sZ");
    }
  }
}
