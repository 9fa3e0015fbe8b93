/*
 * Holds a set of security settings as nullable fields (algorithm names, key and string lengths,
 * validity and expiration limits, and the homeAim values) and converts them to and from a
 * SOAPElement tree. serialize builds one child per non-null field in a fixed order, and
 * deserialize copies child text back into the fields, so a round trip carries every value as
 * element text. Four limit fields also get an xsi:type attribute that marks them either as the
 * token unlimited or as an XML Schema long or int. The getters and setters do no checking, so
 * whatever string is set is what gets written.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

@SuppressWarnings("all")

public class SecurityParametersType {
  /**
   * Leaves every field null, which serialize treats as absent, so a fresh instance serializes to
   * an element with no children.
   */
  public SecurityParametersType() {
  }
  /**
   * Length fields are Integer rather than int so that null can mean not set: serialize skips them,
   * and deserialize leaves them null unless the matching tag has text.
   */
  protected Integer anticopyVectorLength;
  protected String asymetricKeyAlgorthmName;
  protected Integer asymetricKeyLength;
  protected Integer authKeyLength;
  protected String authKeyTranportMethodName;
  protected String cipherTransformationName;
  protected String ecGenParameterSpec;
  /**
   * Holds either the word unlimited, in any letter case, or a number written as text; serialize
   * labels a non-unlimited value here as s5:long.
   */
  protected String expirationCountdownTimeID;
  /**
   * Same form as expirationCountdownTimeID, but serialize labels a non-unlimited value here as
   * s7:int.
   */
  protected String expirationCountdownUsesID;
  protected String hashAlgorithmName;
  protected String hmacAlgorithmName;
  protected String homeAimMode;
  protected String homeAimName;
  protected String homeAimR3Uri;
  protected String homeAimSpId;
  protected String homeAimUserGuiUri;
  protected Integer idLength;
  protected String initKeyAgreementAlgorithmName;
  protected Integer randomStringLength;
  protected Integer replicaKeyLength;
  protected String securityLevel;
  protected String sessionCipherTransformationName;
  protected Integer sessionKeyLength;
  protected String signatureAlgorithmName;
  protected String signatureCodingName;
  protected Integer symetricKeyLength;
  /**
   * Either unlimited or a count as text; a non-unlimited value is labelled s7:int on output.
   */
  protected String validityCountID;
  /**
   * Either unlimited or a number as text; a non-unlimited value is labelled s5:long on output.
   */
  protected String validityTimeID;
  protected String verificationMethodName;
  protected String version;
  public String getVersion() {
    return version;
  }
  public void setVersion(String version) {
    this.version = version;
  }
  public Integer getIdLength() {
    return idLength;
  }
  public void setIdLength(Integer idLength) {
    this.idLength = idLength;
  }
  public String getValidityTimeID() {
    return validityTimeID;
  }
  /**
   * Stores the string as given; serialize decides its xsi:type from the text alone, so any value
   * other than unlimited is labelled s5:long.
   */
  public void setValidityTimeID(String validityTimeID) {
    this.validityTimeID = validityTimeID;
  }
  public String getExpirationCountdownTimeID() {
    return expirationCountdownTimeID;
  }
  public void setExpirationCountdownTimeID(String expirationCountdownTimeID) {
    this.expirationCountdownTimeID = expirationCountdownTimeID;
  }
  public String getValidityCountID() {
    return validityCountID;
  }
  public void setValidityCountID(String validityCountID) {
    this.validityCountID = validityCountID;
  }
  public String getExpirationCountdownUsesID() {
    return expirationCountdownUsesID;
  }
  public void setExpirationCountdownUsesID(String expirationCountdownUsesID) {
    this.expirationCountdownUsesID = expirationCountdownUsesID;
  }
  public String getSecurityLevel() {
    return securityLevel;
  }
  public void setSecurityLevel(String securityLevel) {
    this.securityLevel = securityLevel;
  }
  public String getVerificationMethodName() {
    return verificationMethodName;
  }
  public void setVerificationMethodName(String verificationMethodName) {
    this.verificationMethodName = verificationMethodName;
  }
  public String getHashAlgorithmName() {
    return hashAlgorithmName;
  }
  public void setHashAlgorithmName(String hashAlgorithmName) {
    this.hashAlgorithmName = hashAlgorithmName;
  }
  public String getAsymetricKeyAlgorthmName() {
    return asymetricKeyAlgorthmName;
  }
  public void setAsymetricKeyAlgorthmName(String asymetricKeyAlgorthmName) {
    this.asymetricKeyAlgorthmName = asymetricKeyAlgorthmName;
  }
  public Integer getAsymetricKeyLength() {
    return asymetricKeyLength;
  }
  public void setAsymetricKeyLength(Integer asymetricKeyLength) {
    this.asymetricKeyLength = asymetricKeyLength;
  }
  public String getSignatureAlgorithmName() {
    return signatureAlgorithmName;
  }
  public void setSignatureAlgorithmName(String signatureAlgorithmName) {
    this.signatureAlgorithmName = signatureAlgorithmName;
  }
  public String getCipherTransformationName() {
    return cipherTransformationName;
  }
  public void setCipherTransformationName(String cipherTransformationName) {
    this.cipherTransformationName = cipherTransformationName;
  }
  public Integer getRandomStringLength() {
    return randomStringLength;
  }
  public void setRandomStringLength(Integer randomStringLength) {
    this.randomStringLength = randomStringLength;
  }
  public Integer getAuthKeyLength() {
    return authKeyLength;
  }
  public void setAuthKeyLength(Integer authKeyLength) {
    this.authKeyLength = authKeyLength;
  }
  public String getAuthKeyTranportMethodName() {
    return authKeyTranportMethodName;
  }
  public void setAuthKeyTranportMethodName(String authKeyTranportMethodName) {
    this.authKeyTranportMethodName = authKeyTranportMethodName;
  }
  public Integer getReplicaKeyLength() {
    return replicaKeyLength;
  }
  public void setReplicaKeyLength(Integer replicaKeyLength) {
    this.replicaKeyLength = replicaKeyLength;
  }
  public String getInitKeyAgreementAlgorithmName() {
    return initKeyAgreementAlgorithmName;
  }
  public void setInitKeyAgreementAlgorithmName(
      String initKeyAgreementAlgorithmName) {
    this.initKeyAgreementAlgorithmName = initKeyAgreementAlgorithmName;
  }
  public String getSessionCipherTransformationName() {
    return sessionCipherTransformationName;
  }
  public void setSessionCipherTransformationName(
      String sessionCipherTransformationName) {
    this.sessionCipherTransformationName = sessionCipherTransformationName;
  }
  public Integer getSymetricKeyLength() {
    return symetricKeyLength;
  }
  public void setSymetricKeyLength(Integer symetricKeyLength) {
    this.symetricKeyLength = symetricKeyLength;
  }
  public String getHmacAlgorithmName() {
    return hmacAlgorithmName;
  }
  public void setHmacAlgorithmName(String hmacAlgorithmName) {
    this.hmacAlgorithmName = hmacAlgorithmName;
  }
  public Integer getSessionKeyLength() {
    return sessionKeyLength;
  }
  public void setSessionKeyLength(Integer sessionKeyLength) {
    this.sessionKeyLength = sessionKeyLength;
  }
  public String getSignatureCodingName() {
    return signatureCodingName;
  }
  public void setSignatureCodingName(String signatureCodingName) {
    this.signatureCodingName = signatureCodingName;
  }
  public Integer getAnticopyVectorLength() {
    return anticopyVectorLength;
  }
  public void setAnticopyVectorLength(Integer anticopyVectorLength) {
    this.anticopyVectorLength = anticopyVectorLength;
  }
  public String getEcGenParameterSpec() {
    return ecGenParameterSpec;
  }
  public void setEcGenParameterSpec(String ecGenParameterSpec) {
    this.ecGenParameterSpec = ecGenParameterSpec;
  }
  public String getHomeAimSpId() {
    return homeAimSpId;
  }
  public void setHomeAimSpId(String homeAimSpId) {
    this.homeAimSpId = homeAimSpId;
  }
  public String getHomeAimR3Uri() {
    return homeAimR3Uri;
  }
  public void setHomeAimR3Uri(String homeAimR3Uri) {
    this.homeAimR3Uri = homeAimR3Uri;
  }
  public String getHomeAimUserGuiUri() {
    return homeAimUserGuiUri;
  }
  public void setHomeAimUserGuiUri(String homeAimUserGuiUri) {
    this.homeAimUserGuiUri = homeAimUserGuiUri;
  }
  public String getHomeAimName() {
    return homeAimName;
  }
  public void setHomeAimName(String homeAimName) {
    this.homeAimName = homeAimName;
  }
  public String getHomeAimMode() {
    return homeAimMode;
  }
  public void setHomeAimMode(String homeAimMode) {
    this.homeAimMode = homeAimMode;
  }

  /**
   * Builds a new element with the caller's name and appends one child per non-null field,
   * following the order of the statements below rather than the order of the field declarations.
   * Null fields produce no child at all. The four limit fields are built in separate blocks
   * because each child also needs namespace and type attributes, while the rest are single
   * addChild calls.
   */
  public com.dralenia.net.soap.SOAPElement serialize(String name)
  {
    SOAPElement element = new SOAPElement(name);
    // The order of these addChild calls sets the order of children in the output, so moving a line
    // changes the emitted XML.
    if(version != null) {element.addChild(new SOAPElement("version",version));}
    if(idLength != null) {element.addChild(new SOAPElement("idLength",idLength));}
    // The child text keeps the value exactly as set, but the type depends on a case-insensitive
    // match. For example, UNLIMITED or Unlimited both lowercase to unlimited and get xsi:type
    // ns1:unlimitedTokenType, while 86400 falls to the else branch and is typed s5:long.
    if(validityTimeID != null) {
      SOAPElement child = new SOAPElement("validityTimeID",validityTimeID);
      if(validityTimeID.toLowerCase().equals("unlimited")){
        // The xsi namespace is declared on the child itself, so the xsi prefix used by the next
        // attribute resolves inside this child.
        child.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance" );
        child.setAttribute("xsi:type","ns1:unlimitedTokenType");
      }
      else{
        // Non-unlimited values also bind the XML Schema namespace to the prefix s5 on the same
        // child, so that s5:long names the schema's long type.
        child.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance" );
        child.setAttribute("xmlns:s5","http://www.w3.org/2001/XMLSchema" );
        child.setAttribute("xsi:type","s5:long");

      }
      element.addChild(child);
    }
    // Follows the same pattern as validityTimeID: unlimited in any case becomes the token type,
    // and any other text is labelled s5:long.
    if(expirationCountdownTimeID != null) {
      SOAPElement child = new SOAPElement("expirationCountdownTimeID",expirationCountdownTimeID);
      if(expirationCountdownTimeID.toLowerCase().equals("unlimited")){
        child.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance" );
        child.setAttribute("xsi:type","ns1:unlimitedTokenType");
      }
      else{
        child.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance" );
        child.setAttribute("xmlns:s5","http://www.w3.org/2001/XMLSchema" );
        child.setAttribute("xsi:type","s5:long");

      }
      element.addChild(child);}
    // The count limits differ from the two time limits only in the numeric type. A non-unlimited
    // value such as 10 is labelled s7:int instead of s5:long, with the schema namespace bound to
    // the prefix s7.
    if(validityCountID != null) {
      SOAPElement child = new SOAPElement("validityCountID",validityCountID);
      if(validityCountID.toLowerCase().equals("unlimited")){
        child.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance" );
        child.setAttribute("xsi:type","ns1:unlimitedTokenType");
      }
      else{
        child.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance" );
        child.setAttribute("xmlns:s7","http://www.w3.org/2001/XMLSchema" );
        child.setAttribute("xsi:type","s7:int");

      }
      element.addChild(child);
    }
    // Mirrors validityCountID: unlimited becomes the token type, and any other text is typed
    // s7:int.
    if(expirationCountdownUsesID != null) {
      SOAPElement child = new SOAPElement("expirationCountdownUsesID",expirationCountdownUsesID);
      if(expirationCountdownUsesID.toLowerCase().equals("unlimited")){
        child.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance" );
        child.setAttribute("xsi:type","ns1:unlimitedTokenType");
      }
      else{
        child.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance" );
        child.setAttribute("xmlns:s7","http://www.w3.org/2001/XMLSchema" );
        child.setAttribute("xsi:type","s7:int");

      }
      element.addChild(child);
    }
    // The remaining fields are plain. Each becomes a child whose tag is the field name and whose
    // content is the field value, with no attributes.
    if(securityLevel != null) {element.addChild(new SOAPElement("securityLevel",securityLevel));}
    if(verificationMethodName != null) {element.addChild(new SOAPElement("verificationMethodName",verificationMethodName));}
    if(hashAlgorithmName != null) {element.addChild(new SOAPElement("hashAlgorithmName",hashAlgorithmName));}
    if(asymetricKeyAlgorthmName != null) {element.addChild(new SOAPElement("asymetricKeyAlgorthmName",asymetricKeyAlgorthmName));}
    // Integer fields go through the SOAPElement constructor that takes an Integer, and deserialize
    // reads them back with getElementIntegerValue.
    if(asymetricKeyLength != null) {element.addChild(new SOAPElement("asymetricKeyLength",asymetricKeyLength));}
    if(signatureAlgorithmName != null) {element.addChild(new SOAPElement("signatureAlgorithmName",signatureAlgorithmName));}
    if(cipherTransformationName != null) {element.addChild(new SOAPElement("cipherTransformationName",cipherTransformationName));}
    if(randomStringLength != null) {element.addChild(new SOAPElement("randomStringLength",randomStringLength));}
    if(authKeyLength != null) {element.addChild(new SOAPElement("authKeyLength",authKeyLength));}
    if(authKeyTranportMethodName != null) {element.addChild(new SOAPElement("authKeyTranportMethodName",authKeyTranportMethodName));}
    if(replicaKeyLength != null) {element.addChild(new SOAPElement("replicaKeyLength",replicaKeyLength));}
    if(initKeyAgreementAlgorithmName != null) {element.addChild(new SOAPElement("initKeyAgreementAlgorithmName",initKeyAgreementAlgorithmName));}
    if(sessionCipherTransformationName != null) {element.addChild(new SOAPElement("sessionCipherTransformationName",sessionCipherTransformationName));}
    if(symetricKeyLength != null) {element.addChild(new SOAPElement("symetricKeyLength",symetricKeyLength));}
    if(hmacAlgorithmName != null) {element.addChild(new SOAPElement("hmacAlgorithmName",hmacAlgorithmName));}
    if(sessionKeyLength != null) {element.addChild(new SOAPElement("sessionKeyLength",sessionKeyLength));}
    if(signatureCodingName != null) {element.addChild(new SOAPElement("signatureCodingName",signatureCodingName));}
    if(anticopyVectorLength != null) {element.addChild(new SOAPElement("anticopyVectorLength",anticopyVectorLength));}
    if(ecGenParameterSpec != null) {element.addChild(new SOAPElement("ecGenParameterSpec",ecGenParameterSpec));}
    if(homeAimSpId != null) {element.addChild(new SOAPElement("homeAimSpId",homeAimSpId));}
    if(homeAimR3Uri != null) {element.addChild(new SOAPElement("homeAimR3Uri",homeAimR3Uri));}
    if(homeAimUserGuiUri != null) {element.addChild(new SOAPElement("homeAimUserGuiUri",homeAimUserGuiUri));}
    if(homeAimName != null) {element.addChild(new SOAPElement("homeAimName",homeAimName));}
    if(homeAimMode != null) {element.addChild(new SOAPElement("homeAimMode",homeAimMode));}

    return element;
  }

  /**
   * Copies child values from element into the matching fields and returns nothing. A field whose
   * tag is missing keeps the value it already had, so calling this on a reused instance merges
   * values rather than replacing them. The xsi:type attributes written by serialize are never
   * read, so a limit field comes back as plain text, for example unlimited or 3600.
   */
  public void deserialize(com.dralenia.net.soap.SOAPElement element)
  {

    // A null or empty element leaves the object untouched rather than clearing its fields.
    if(element == null) return;
    if(element.isEmpty()) return;

    // Each tag is tested with getElementTextValue before it is read, so a field is overwritten
    // only when that call returns non-null; the lookup is then repeated for the assignment.
    if(element.getElementTextValue("version")!= null ) version = element.getElementTextValue("version");
    // For Integer fields the presence test still uses the text lookup, and only then is
    // getElementIntegerValue called, so an absent idLength tag never reaches the integer
    // conversion.
    if(element.getElementTextValue("idLength")!= null ) idLength = element.getElementIntegerValue("idLength");
    // The four limit fields are read as text, so a value sent as unlimited or as a number comes
    // back as the same string.
    if(element.getElementTextValue("validityTimeID")!= null ) validityTimeID = element.getElementTextValue("validityTimeID");
    if(element.getElementTextValue("expirationCountdownTimeID")!= null ) expirationCountdownTimeID = element.getElementTextValue("expirationCountdownTimeID");
    if(element.getElementTextValue("validityCountID")!= null ) validityCountID = element.getElementTextValue("validityCountID");
    if(element.getElementTextValue("expirationCountdownUsesID")!= null ) expirationCountdownUsesID = element.getElementTextValue("expirationCountdownUsesID");
    if(element.getElementTextValue("securityLevel")!= null ) securityLevel = element.getElementTextValue("securityLevel");
    if(element.getElementTextValue("verificationMethodName")!= null ) verificationMethodName = element.getElementTextValue("verificationMethodName");
    if(element.getElementTextValue("hashAlgorithmName")!= null ) hashAlgorithmName = element.getElementTextValue("hashAlgorithmName");
    if(element.getElementTextValue("asymetricKeyAlgorthmName")!= null ) asymetricKeyAlgorthmName = element.getElementTextValue("asymetricKeyAlgorthmName");
    if(element.getElementTextValue("asymetricKeyLength")!= null ) asymetricKeyLength = element.getElementIntegerValue("asymetricKeyLength");
    if(element.getElementTextValue("signatureAlgorithmName")!= null ) signatureAlgorithmName = element.getElementTextValue("signatureAlgorithmName");
    if(element.getElementTextValue("cipherTransformationName")!= null ) cipherTransformationName = element.getElementTextValue("cipherTransformationName");
    if(element.getElementTextValue("randomStringLength")!= null ) randomStringLength = element.getElementIntegerValue("randomStringLength");
    if(element.getElementTextValue("authKeyLength")!= null ) authKeyLength = element.getElementIntegerValue("authKeyLength");
    if(element.getElementTextValue("authKeyTranportMethodName")!= null ) authKeyTranportMethodName = element.getElementTextValue("authKeyTranportMethodName");
    if(element.getElementTextValue("replicaKeyLength")!= null ) replicaKeyLength = element.getElementIntegerValue("replicaKeyLength");
    if(element.getElementTextValue("initKeyAgreementAlgorithmName")!= null ) initKeyAgreementAlgorithmName = element.getElementTextValue("initKeyAgreementAlgorithmName");
    if(element.getElementTextValue("sessionCipherTransformationName")!= null ) sessionCipherTransformationName = element.getElementTextValue("sessionCipherTransformationName");
    if(element.getElementTextValue("symetricKeyLength")!= null ) symetricKeyLength = element.getElementIntegerValue("symetricKeyLength");
    if(element.getElementTextValue("hmacAlgorithmName")!= null ) hmacAlgorithmName = element.getElementTextValue("hmacAlgorithmName");
    if(element.getElementTextValue("sessionKeyLength")!= null ) sessionKeyLength = element.getElementIntegerValue("sessionKeyLength");
    if(element.getElementTextValue("signatureCodingName")!= null ) signatureCodingName = element.getElementTextValue("signatureCodingName");
    if(element.getElementTextValue("anticopyVectorLength")!= null ) anticopyVectorLength = element.getElementIntegerValue("anticopyVectorLength");
    if(element.getElementTextValue("ecGenParameterSpec")!= null ) ecGenParameterSpec = element.getElementTextValue("ecGenParameterSpec");
    if(element.getElementTextValue("homeAimSpId")!= null ) homeAimSpId = element.getElementTextValue("homeAimSpId");
    if(element.getElementTextValue("homeAimR3Uri")!= null ) homeAimR3Uri = element.getElementTextValue("homeAimR3Uri");
    if(element.getElementTextValue("homeAimUserGuiUri")!= null ) homeAimUserGuiUri = element.getElementTextValue("homeAimUserGuiUri");
    if(element.getElementTextValue("homeAimName")!= null ) homeAimName = element.getElementTextValue("homeAimName");
    // Tags in element that match none of the names read here are ignored.
    if(element.getElementTextValue("homeAimMode")!= null ) homeAimMode = element.getElementTextValue("homeAimMode");

  }

}
