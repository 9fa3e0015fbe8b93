package com.dralenia.net.soap;

import static com.dralenia.net.soap.SOAPConstants.*;

/**
 * The SOAP header of a message: an empty soapenv:Header element, since the messages carry
 * everything in the body.
 */
public class SOAPHeader {

  private SOAPElement elSoapHeader;

  public SOAPHeader() {
    elSoapHeader = new SOAPElement(ATT_SOAP_ENVELOPE + ":Header");
  }

  public SOAPElement getSOAPHeaderElement() {
    return elSoapHeader;
  }
}
