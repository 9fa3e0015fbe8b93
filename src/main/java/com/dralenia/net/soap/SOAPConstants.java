/*
 * Supplies the prefixes, namespace URIs, MIME strings and action tag names that SOAPEnvelope and
 * SOAPBody join into qualified names. For example, TAG_SOAP_XMLNS + ":" + ATT_SOAP_XSD gives
 * xmlns:xsd.
 */
package com.dralenia.net.soap;

@SuppressWarnings("unused")
public class SOAPConstants {
   // Tags 
  public static final String TAG_SOAP_ENVELOPE = "soapenv";  
  public static final String TAG_NS1 = "ns1";
  public static final String TAG_SOAP_XMLNS = "xmlns";
  
  // Namespaces
  public static final String NS_SOAP_ENVELOPE = "http://www.w3.org/2003/05/soap-envelope";
  public static final String NS_SOAP_XSD  = "http://www.w3.org/2001/XMLSchema";
  public static final String NS_SOAP_XSI  = "http://www.w3.org/2001/XMLSchema-instance";
  public static final String XMLNS_NS1_VALUE = "http://iface.dralenia.com";

  // Attributes
  public static final String ATT_SOAP_ENVELOPE = "soapenv";
  public static final String ATT_SOAP_XSD  = "xsd";
  public static final String ATT_SOAP_XSI  = "xsi";
 
  // MIME Types
  public static final String MIME_TYPE_TEXT_PLAIN            = "text/plain";
  public static final String MIME_TYPE_APPLICATION_SOAP_XML  = "application/soap+xml";  
  /**
   * A MIME parameter, not a media type on its own.
   */
  public static final String MIME_CHARSET_UTF8 = "charset=UTF-8";
  
  // Actions
  public static final String SOAP_ACTION_BINDING = "ADUCIDbinding";    
  public static final String SOAP_ACTION_REQUEST = "ADUCIDrequest";
 
}
