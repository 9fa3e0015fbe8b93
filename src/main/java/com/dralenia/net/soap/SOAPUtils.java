package com.dralenia.net.soap;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class SOAPUtils{

  /**
   * Just creates a single string from an Element object.
   * @param srcElement Element
   * @return String
   */
  public static String elementToString(Element srcElement) {
    int count  = srcElement.getNumChildren();
    Hashtable attHashtable = srcElement.getAttributes();    
    StringBuilder sb = new StringBuilder("");
    
    if (!srcElement.isTextElement()) {
      sb.append("<" + srcElement.getTagName());  // This is tagName
      if (attHashtable != null) {
        // Attribute order follows Hashtable enumeration, so output for the same element can
        // differ.
        Enumeration eHashtable = attHashtable.keys();
        while (eHashtable.hasMoreElements()) {          
          String key = (String)eHashtable.nextElement();
          sb.append(" " + key 
                    + "=\"" 
                    + (String)attHashtable.get(key) 
                    + "\"");
        }
      }
      sb.append(">"); // setClosing of this tag
      
      if (count > 0) {        
        for (int i=0; i < count; i++) {          
          sb.append(elementToString(srcElement.getChildAt(i)));  
        }        
      }        
      sb.append("</" + srcElement.getTagName() + ">");
      
    } else {
      sb.append(srcElement.getText());
    }
    return sb.toString(); 
  }

  /**
   * Removes an element with given tagName from srcElement.
   * @param srcElement Element
   * @param elementName String
   * @return srcElement
   */
  public static Element removeElement(Element srcElement, String elementName) {    
    srcElement.removeChildAt(Integer.valueOf(srcElement.getChildIndex(getElementByTagName(srcElement, elementName))));     
    return srcElement;
  }
  
  /**
   * Searches the whole subtree with unlimited depth and returns the first match, or null when
   * nothing matches.
   */
  public static Element getElementByTagName(Element srcElement, String tagName) {
    Vector vElements =  srcElement.getDescendantsByTagName(tagName, Integer.MAX_VALUE); // maxdepth

    if (vElements.size() > 0 && vElements.get(0) != null) {
      return (Element)vElements.get(0);
    }
    return null;
  }  
}
