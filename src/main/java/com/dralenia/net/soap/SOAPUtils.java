/*
 * Serializes an Element tree to XML text and removes elements from it, using static methods with
 * no shared state. elementToString recurses through children in order and passes every attribute
 * value and text node through escapeXml. removeElement finds the first matching tag, then locates
 * its parent by an identity search from the root before detaching it.
 */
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
    
    // A text element contributes only its escaped text. Its tag name and attributes are not
    // written.
    if (!srcElement.isTextElement()) {
      sb.append("<" + srcElement.getTagName());  // This is tagName
      if (attHashtable != null) {
        // Attribute order follows Hashtable enumeration, which is not insertion order, so the
        // output order can differ from the order in which attributes were set.
        Enumeration eHashtable = attHashtable.keys();
        while (eHashtable.hasMoreElements()) {          
          String key = (String)eHashtable.nextElement();
          sb.append(" " + key 
                    + "=\"" 
                    + escapeXml((String)attHashtable.get(key)) 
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
      sb.append(escapeXml(srcElement.getText()));
    }
    return sb.toString(); 
  }

  static String escapeXml(String s) {
    if (s == null) {
      return s;
    }
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The same routine serves both
      // attribute values and text.
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&apos;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Depth-first search that compares by reference. It returns null when the target is the root
   * itself or is absent from the tree.
   */
  private static Element findParent(Element root, Element target) {
    for (int i = 0; i < root.getNumChildren(); i++) {
      Element child = root.getChildAt(i);
      if (child == target) {
        return root;
      }
      Element p = findParent(child, target);
      if (p != null) {
        return p;
      }
    }
    return null;
  }

  /**
   * Removes an element with given tagName from srcElement.
   * @param srcElement Element
   * @param elementName String
   * @return srcElement
   */
  public static Element removeElement(Element srcElement, String elementName) {    
    Element target = getElementByTagName(srcElement, elementName);
    Element parent = (target == null) ? null : findParent(srcElement, target);
    // Only the first match is removed. When nothing matches, the tree is unchanged and srcElement
    // is still returned.
    if (parent != null) {
      parent.removeChildAt(Integer.valueOf(parent.getChildIndex(target)));
    }
    return srcElement;
  }
  
  public static Element getElementByTagName(Element srcElement, String tagName) {
    // Integer.MAX_VALUE acts as no depth limit. The first result is returned, or null when there
    // are none.
    Vector vElements =  srcElement.getDescendantsByTagName(tagName, Integer.MAX_VALUE); // maxdepth

    if (vElements.size() > 0 && vElements.get(0) != null) {
      return (Element)vElements.get(0);
    }
    return null;
  }  
}
