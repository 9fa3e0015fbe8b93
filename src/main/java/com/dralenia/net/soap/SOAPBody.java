/*
 * Builds a SOAP Body element that wraps a single content element in the ns1 namespace. Payload
 * passed to addChild or addElementToBody is appended to that content element, not to Body itself.
 * getSOAPBodyElement returns the outer Body.
 */
package com.dralenia.net.soap;

import static com.dralenia.net.soap.SOAPConstants.*;

@SuppressWarnings("unused")
public class SOAPBody {
  // Attributes
  private SOAPElement elSoapBody;
  
  private SOAPElement elBodyContent; 

  
  public SOAPBody() {
    this(null);    
  }  
  
  
  public SOAPBody(String tagName) {
    init(tagName); 
  }
  
  public SOAPElement getSOAPBodyElement() {
    return elSoapBody;
  }

  public void addElementToBody(SOAPElement element) {    
    elBodyContent.addChild(element);
  }

  /**
   * Adds a child to the body content element.
   * @param element SOAPElement
   */
  public void addChild(SOAPElement element) {    
    elBodyContent.addChild(element);
  }
  
  private void init(String tagName) {
    elSoapBody = new SOAPElement(ATT_SOAP_ENVELOPE + ":Body");

    if(tagName == null || tagName.length() == 0) {
      // A null or empty tag falls back to ADUCIDrequest, so new SOAPBody() yields a Body holding
      // ns1:ADUCIDrequest.
      tagName = SOAP_ACTION_REQUEST;
    }

    // body content element, ADUCIDrequest by default
    elBodyContent = new SOAPElement(TAG_NS1 + ":" + tagName);    
    // The ns1 prefix is declared on the content element itself, so it is bound only for that
    // element and its descendants.
    elBodyContent.setAttribute(TAG_SOAP_XMLNS + ":ns1", XMLNS_NS1_VALUE);

    elSoapBody.addChild(elBodyContent);
  }
 
}
