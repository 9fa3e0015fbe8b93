package com.dralenia.net.soap;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A node of an XML tree: an element with a tag name (kept as written, prefix included, such as
 * "soapenv:Body"), attributes and child nodes, or a text node that holds only text.
 * SOAPElement builds messages from it, and XMLParser gives the tree of a received message.
 */
public class Element {

  private String tagName;

  private String text;

  private boolean textElement;

  /**
   * Null until the first setAttribute, so getAttributes gives null for an element without any.
   */
  private Hashtable<String, String> attributes;

  private final Vector<Element> children = new Vector<Element>();

  private Element parent;

  public Element(String tagName) {
    this(tagName, false);
  }

  /**
   * @param tagName the tag name, or the text when isTextElement is true
   * @param isTextElement true for a text node
   */
  public Element(String tagName, boolean isTextElement) {
    this.textElement = isTextElement;
    if (isTextElement) {
      this.text = tagName;
    } else {
      this.tagName = tagName;
    }
  }

  public String getTagName() {
    return tagName;
  }

  /**
   * The text of a text node; an element's text is held by its text-node children.
   */
  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public boolean isTextElement() {
    return textElement;
  }

  public void setTextElement(boolean textElement) {
    this.textElement = textElement;
  }

  public Element getParent() {
    return parent;
  }

  protected void setParent(Element parent) {
    this.parent = parent;
  }

  public Hashtable<String, String> getAttributes() {
    return attributes;
  }

  public void setAttribute(String name, String value) {
    if (attributes == null) {
      attributes = new Hashtable<String, String>();
    }
    attributes.put(name, value);
  }

  public void addChild(Element child) {
    children.addElement(child);
    child.setParent(this);
  }

  public void insertChildAt(Element child, int index) {
    children.insertElementAt(child, index);
    child.setParent(this);
  }

  public void removeChildAt(int index) {
    Element child = children.elementAt(index);
    children.removeElementAt(index);
    child.setParent(null);
  }

  public Element getChildAt(int index) {
    return children.elementAt(index);
  }

  /**
   * @return the position of child among this element's children, or -1 when it is none of them
   */
  public int getChildIndex(Element child) {
    return children.indexOf(child);
  }

  public int getNumChildren() {
    return children.size();
  }

  /**
   * The live list of children, empty for a leaf.
   */
  public Vector<Element> getChildren() {
    return children;
  }

  /**
   * True when the element has no children: no text and no nested elements.
   */
  public boolean isEmpty() {
    return children.isEmpty();
  }

  /**
   * Finds the elements below this one (not this one itself) whose tag name equals name exactly,
   * prefix included, in document order. Text nodes never match.
   * @param name String tag name
   * @param depth how many levels down to look: 1 means the children only
   * @return Vector of the matching Elements, empty when none
   */
  public Vector<Element> getDescendantsByTagName(String name, int depth) {
    Vector<Element> found = new Vector<Element>();
    collectDescendants(name, depth, found);
    return found;
  }

  private void collectDescendants(String name, int depth, Vector<Element> found) {
    if (depth < 1) {
      return;
    }
    for (int i = 0; i < children.size(); i++) {
      Element child = children.elementAt(i);
      if (child.isTextElement()) {
        continue;
      }
      if (name.equals(child.getTagName())) {
        found.addElement(child);
      }
      child.collectDescendants(name, depth - 1, found);
    }
  }
}
