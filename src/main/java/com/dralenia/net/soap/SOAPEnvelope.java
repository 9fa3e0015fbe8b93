/*
 * Builds a SOAP Envelope root that declares the soapenv, xsd and xsi prefixes. It starts with two
 * children: a default header at index 0 and a default body at index 1. The setters replace either
 * child in place through replaceElement, which keeps that order.
 */
package com.dralenia.net.soap;

import static com.dralenia.net.soap.SOAPConstants.*;

@SuppressWarnings("unused")
public class SOAPEnvelope {
  
  private static final int HEADER_INDEX = 0;
  private static final int BODY_INDEX = 1;
  
  // Attributes
  private SOAPElement elSoapEnvelope;
 
  public SOAPEnvelope() {
    elSoapEnvelope = new SOAPElement(TAG_SOAP_ENVELOPE + ":Envelope");
    
    elSoapEnvelope.setAttribute(TAG_SOAP_XMLNS + ":" + ATT_SOAP_ENVELOPE, NS_SOAP_ENVELOPE);
    elSoapEnvelope.setAttribute(TAG_SOAP_XMLNS + ":" + ATT_SOAP_XSD, NS_SOAP_XSD);
    elSoapEnvelope.setAttribute(TAG_SOAP_XMLNS + ":" + ATT_SOAP_XSI, NS_SOAP_XSI);
    
    elSoapEnvelope.addChild(new SOAPHeader().getSOAPHeaderElement());
    elSoapEnvelope.addChild(new SOAPBody().getSOAPBodyElement());    
  }
  
  public SOAPElement getSOAPEnvelopeElement() {
    return elSoapEnvelope;
  }
  
  public void setsHeader(SOAPHeader sSOAPHeader) {
    replaceElement(sSOAPHeader.getSOAPHeaderElement(), HEADER_INDEX);
  }
  
  public void setsBody(SOAPBody sSOAPBody) {
    replaceElement(sSOAPBody.getSOAPBodyElement(), BODY_INDEX);
  }
  
  public void setsBody(SOAPElement sSOAPBody) {
    replaceElement(sSOAPBody, BODY_INDEX);
  }
  
  /**
   * Removes first and then inserts at the same index, so the children after it keep their
   * positions. The index must already exist.
   */
  public void replaceElement(Element sSOAPElement, int index) {
    elSoapEnvelope.removeChildAt(index);
    elSoapEnvelope.insertChildAt(sSOAPElement, index);
  }
  
  
}
