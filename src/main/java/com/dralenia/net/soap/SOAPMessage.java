package com.dralenia.net.soap;

/**
 * A SOAP message as sent: its MIME header and its envelope. SOAPUtils.elementToString writes the
 * envelope's element as the text of the request.
 */
public class SOAPMessage {

  private SOAPMessageHeader smHeader;

  private SOAPEnvelope sEnvelope;

  public void setSmHeader(SOAPMessageHeader smHeader) {
    this.smHeader = smHeader;
  }

  public SOAPEnvelope getsEnvelope() {
    return sEnvelope;
  }

  public void setsEnvelope(SOAPEnvelope sEnvelope) {
    this.sEnvelope = sEnvelope;
  }
}
