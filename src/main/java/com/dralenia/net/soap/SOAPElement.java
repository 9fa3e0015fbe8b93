package com.dralenia.net.soap;

import com.dralenia.util.encoding.Base64;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

@SuppressWarnings("unused")
public class SOAPElement extends Element {

  /**
   * Creates a new default SOAPElement.
   * @param tagName String
   */
  public SOAPElement(String tagName) {
    super(tagName);
  }

  
  /**
   * Creates a new SOAPElement with explicitly called textElement.
   * @param tagName String represents the tagName or Text if isElement = false
   * @param isTextElement true if the element has no specific tag name. Only text
   */
  public SOAPElement(String tagName, boolean isTextElement) {
    super(tagName, isTextElement);
  }

  
  /**
   * Creates a new SOAPElement as a copy of a source Element.
   * All of the child elements of the given source Element are present as SOAPElement at a new created 
   * SOAPElement.
   * New created element is not added to the parent of the source Element.
   * @param srcElement source Element
   */
  public SOAPElement(Element srcElement) {
    super((srcElement.isTextElement()) ? srcElement.getText() : srcElement.getTagName());
    
    setTextElement(srcElement.isTextElement());
    if (srcElement.isTextElement()) {
      setText(srcElement.getText());
    }    
    // copy attributes
    if (srcElement.getAttributes() != null && srcElement.getAttributes().size() > 0 ) {
      // Attributes are copied in Hashtable enumeration order, not the order they were set.
      Enumeration iter =  srcElement.getAttributes().keys();
      while (iter.hasMoreElements()) {
        String attrKey = (String) iter.nextElement();
        this.setAttribute(attrKey, (String)srcElement.getAttributes().get(attrKey));
      }
    }     
    // copy SOAPElements
    for (int i = 0; i < srcElement.getNumChildren(); i++) {
      SOAPElement child = new SOAPElement(srcElement.getChildAt(i));
      // Each child copy is detached from the source tree before it is added here.
      child.setParent(null);
      this.addChild(child);
    }            
    // The copy reports the source's parent as its parent, but that parent does not list the copy
    // among its children.
    this.setParent(srcElement.getParent());    
  }

  
  /**
   * Constructor with added SOAPElement for defined text.
   * @param tagName String represents the tagName or Text if isElement = false
   * @param txtValue String text to be added to SOAPElement which is created.
   */
  public SOAPElement(String tagName, String txtValue) {
    super(tagName);
    
    this.addChild(new SOAPElement(txtValue, true));
  }
  
  
  /**
   * Constructor which does sets Base64 encoded string from defined b[] to newly created SOAPElement.
   * @param tagName String
   * @param b byte[] value to be encoded into Base64 string and set to SOAPElement which is created.
   */
  public SOAPElement(String tagName, byte[] b) {
    super(tagName);
    
    this.addChild(new SOAPElement(Base64.encode(b),true));    
  }
  
  
  
  /**
   * Just creates SOAPElement with txtValue -- an integer value converted into String.
   * @param tagName String
   * @param txtValue Integer
   */
  public SOAPElement(String tagName, Integer txtValue) {
    super(tagName);
    
    this.addChild(new SOAPElement(""+txtValue, true));    
  }
  
  
  
  /**
   * Just adds SOAPElement as child into SOAPElement. Makes chain of elements.
	 */
	public void addChild(SOAPElement child) {
		super.addChild(child);
	}

  
  /**
   * Sets parent for SOAPElement.
   * @param parent Element
   */
  @Override
  protected void setParent(Element parent) {
    super.setParent(parent);    
  }

	
  /**
   * Returns this SOAPElement as String for example: <tagName attr="value">textValue/...</tagName>
   * @return String
   */
  public String elementToString() {
    int count  = this.getNumChildren();
    Hashtable attHashtable = this.getAttributes();    
    String returnValue = ""; 
    
    if (!this.isTextElement()) {
      returnValue = "<" + this.getTagName();  // This is tagName
      if (attHashtable != null) {
        Enumeration eHashtable = attHashtable.keys();
        while (eHashtable.hasMoreElements()) {          
          String key = (String)eHashtable.nextElement();
          returnValue += " " + key 
                       + "=\"" 
                       + SOAPUtils.escapeXml((String)attHashtable.get(key)) 
                       + "\"";
        }
      }
      returnValue += ">"; // setClosing of this tag
      
      if (count > 0) {        
        for (int i=0; i < count; i++) {          
          returnValue += ((SOAPElement)this.getChildAt(i)).elementToString();
        }        
      }        
      returnValue += "</" + this.getTagName() + ">";
      
    } else {
      returnValue = "" + SOAPUtils.escapeXml(this.getText());
    }
    return returnValue; 
  }

  /**
   * Removes an element with given tagName from current.
   * @param elementName String
   */
  public void removeElementByTagName(String elementName) {    
    SOAPElement target = getElementByTagName(elementName);
    if (target != null) {
      target.getParent().removeChildAt(target.getParent().getChildIndex(target));
    }
  }


  /**
   * Searches the whole subtree, since the depth is unlimited. Returns the first match in the order
   * getDescendantsByTagName gives, or null when none matches.
   */
  public SOAPElement getElementByTagName(String tagName) {
    Vector vElements =  getDescendantsByTagName(tagName, Integer.MAX_VALUE); // maxdepth

    if (vElements.size() > 0 && vElements.get(0) != null) {
      return (SOAPElement) vElements.get(0);
    }
    return null;
  }


  /**
   * Returns null, not an empty list, when nothing matches.
   */
  public ArrayList<SOAPElement> getAllElementsByTagName(String tagName){

      Vector vElements =  getDescendantsByTagName(tagName, Integer.MAX_VALUE); // maxdepth
      ArrayList<SOAPElement> retVal = null;
      if (vElements.size() > 0  && vElements.get(0) != null) {
          retVal = new ArrayList<SOAPElement>();
          for (int j = 0; j < vElements.size() ;j++) {
              retVal.add( (SOAPElement)vElements.get(j));
          }
      }
      return retVal;
  }

  /**
   * Just adds a text Element with textValue into current SOAPElement object.
   * The resulting structure will be:
   * <tagName>textValue</tagName>
   * @param textValue String
   */
  public void addElementTextValue(String textValue) {
    addChild(new SOAPElement(textValue, true));    
  }

  
  /**
   * Gets and returns the text value of this element.
   * @return String
   */
  public String getElementTextValue() {
    Element elem;    
    Vector e = this.getChildren();
    
    for (int i = 0; i < e.size(); i++ ) {
      elem = (Element)e.get(i);
      if ( elem.isTextElement() ) {
        return elem.getText();
      }
    }
    return null;
  }
  
  
  /**
   * Gets and returns the textValue from tagName node.
   * @param tagName TagName of child Node which contains the text value.
   * @return String
   */
  public String getElementTextValue(String tagName) {
    Element elem;
    
    try {
      SOAPElement e = getElementByTagName(tagName);
      
      if (e == null) {
        return null;
      }
      
      Vector children = e.getChildren();
            
      for (int i = 0; i < children.size(); i++ ) {
        elem = (Element)children.get(i);        
        if ( elem.isTextElement() ) {          
          return elem.getText();
        }
      }
    } catch (Exception ex) {} // do nothing
    return null;
  }
  
  
  
  /**
   * Returns integer value from <tagName>1</tagName> etc.
   * @param tagName String
   * @return Integer
   */
  public Integer getElementIntegerValue(String tagName) {
    Element elem;
    
    try {
      SOAPElement e = getElementByTagName(tagName);
      
      if (e == null) {
        return null;
      }
      
      Vector children = e.getChildren();
            
      for (int i = 0; i < children.size(); i++ ) {
        elem = (Element)children.get(i);	
        if ( elem.isTextElement() ) {
          return Integer.parseInt(elem.getText());
        }
      }
    } catch (Exception ex) {} // do nothing
    return null;	
  }

  
  
  
  /**
   * Gets boolean value from element
   * @param tagName name of tag
   * @return Boolean
   */
  public Boolean getElementBooleanValue(String tagName) {
    Element elem;
    
    try {
      SOAPElement e = getElementByTagName(tagName);
      
      if (e == null) {
        return null;
      }

      Vector children = e.getChildren();

      for (int i=0; i<children.size(); i++) {
        elem = (Element)children.get(i);
        if (elem.isTextElement()) {
          return  (elem.getText().toLowerCase().indexOf("true") > -1) ? true : false;
        }
      }
    } catch (Exception ex) {}// do nothing
    return null;
  }
    
  
  
  /**
   * Get decoded byte array from text contained within element
   * @param tagName String
   * @return byte[]
   */
  public byte[] getElementByteArrayValue(String tagName) {
    Element elem;
    
    try {
      SOAPElement e = getElementByTagName(tagName);
      
      if (e == null) {
        return null;
      }

      Vector children = e.getChildren();

      for (int i=0; i<children.size(); i++) {
        elem = (Element)children.get(i);
        if (elem.isTextElement()) {
          return   Base64.decode(elem.getText().getBytes());
        }
      }
    } catch (Exception ex) {}// do nothing
    return null;
  }  
  
  
  /**
   * Get not decoded byte array from text contained within element
   * @param tagName String
   * @return byte[]
   */
  public byte[] getElementByteArrayValueNoDecode(String tagName) {
    Element elem;
    
    try {
      SOAPElement e = getElementByTagName(tagName);
      
      if (e == null) {
        return null;
      }

      Vector children = e.getChildren();

      for (int i=0; i<children.size(); i++) {
        elem = (Element)children.get(i);
        if (elem.isTextElement()) {
          return   elem.getText().getBytes();
        }
      }
    } catch (Exception ex) {}// do nothing
    return null;
  }


}
