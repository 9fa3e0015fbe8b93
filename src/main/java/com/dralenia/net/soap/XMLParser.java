package com.dralenia.net.soap;

import static com.dralenia.net.soap.ParserConstants.*;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads an XML document, such as the SOAP response of a server, into a tree of Elements.
 * Names are kept as written: no namespace processing, so "soapenv:Envelope" stays the tag name
 * and "xmlns:soapenv" stays an attribute. Text is decoded: the five predefined entities,
 * character references and CDATA sections. Comments, processing instructions, the XML
 * declaration and a DOCTYPE are skipped; entities that a DOCTYPE would declare are not known.
 * Whitespace between the child elements of an element is layout and is dropped; the text of a
 * leaf element is kept as it is.
 * A document that is not well formed fails with an IOException whose message starts with the
 * ParserConstants code of the fault.
 */
public class XMLParser {

  private String xml;

  private int pos;

  public Element parse(Reader reader) throws IOException {
    xml = readAll(reader).replace("\r\n", "\n").replace('\r', '\n');
    pos = xml.startsWith("\uFEFF") ? 1 : 0;
    skipMisc();
    if (pos >= xml.length()) {
      error(ERROR_NO_ROOTS, "no root element");
    }
    if (xml.charAt(pos) != '<') {
      error(ERROR_UNEXPECTED_CHARACTER, "text before the root element");
    }
    Element root = parseElement();
    skipMisc();
    if (pos < xml.length()) {
      if (xml.charAt(pos) == '<') {
        error(ERROR_MULTIPLE_ROOTS, "a second root element");
      }
      error(ERROR_UNEXPECTED_CHARACTER, "text after the root element");
    }
    return root;
  }

  private static String readAll(Reader reader) throws IOException {
    StringBuilder sb = new StringBuilder();
    char[] buffer = new char[4096];
    for (int n = reader.read(buffer); n != -1; n = reader.read(buffer)) {
      sb.append(buffer, 0, n);
    }
    return sb.toString();
  }

  /**
   * Skips whitespace, comments, processing instructions and a DOCTYPE outside the root element.
   */
  private void skipMisc() throws IOException {
    while (true) {
      skipWhitespace();
      if (xml.startsWith("<?", pos)) {
        pos = endOf("?>", "processing instruction");
      } else if (xml.startsWith("<!--", pos)) {
        pos = endOf("-->", "comment");
      } else if (xml.startsWith("<!DOCTYPE", pos)) {
        skipDoctype();
      } else {
        return;
      }
    }
  }

  private void skipDoctype() throws IOException {
    int brackets = 0;
    char quote = 0;
    for (pos += 2; pos < xml.length(); pos++) {
      char c = xml.charAt(pos);
      if (quote != 0) {
        if (c == quote) {
          quote = 0;
        }
      } else if (c == '"' || c == '\'') {
        quote = c;
      } else if (c == '[') {
        brackets++;
      } else if (c == ']') {
        brackets--;
      } else if (c == '>' && brackets == 0) {
        pos++;
        return;
      }
    }
    error(ERROR_NO_CLOSE_TAG, "DOCTYPE is not closed");
  }

  /**
   * @return the position after the end marker of the construct that starts at pos
   */
  private int endOf(String end, String what) throws IOException {
    int i = xml.indexOf(end, pos);
    if (i < 0) {
      error(ERROR_NO_CLOSE_TAG, what + " is not closed");
    }
    return i + end.length();
  }

  /**
   * Reads the element that starts with '<' at pos, with its attributes and content.
   */
  private Element parseElement() throws IOException {
    pos++;
    String name = readName();
    Element element = new Element(name);
    while (true) {
      boolean separated = skipWhitespace();
      checkNotEnd(name);
      char c = xml.charAt(pos);
      if (c == '/') {
        pos++;
        checkNotEnd(name);
        if (xml.charAt(pos) != '>') {
          error(ERROR_UNEXPECTED_CHARACTER, "'/' in <" + name + ">");
        }
        pos++;
        return element;
      }
      if (c == '>') {
        pos++;
        break;
      }
      if (!separated) {
        error(ERROR_UNEXPECTED_CHARACTER, "'" + c + "' in <" + name + ">");
      }
      readAttribute(element);
    }
    parseContent(element);
    return element;
  }

  private void readAttribute(Element element) throws IOException {
    String name = readName();
    skipWhitespace();
    checkNotEnd(element.getTagName());
    if (xml.charAt(pos) != '=') {
      error(ERROR_ATTIBUTE_VALUE_INVALID, "attribute " + name + " has no value");
    }
    pos++;
    skipWhitespace();
    checkNotEnd(element.getTagName());
    char quote = xml.charAt(pos);
    if (quote != '"' && quote != '\'') {
      error(ERROR_ATTIBUTE_VALUE_INVALID, "value of attribute " + name + " is not quoted");
    }
    pos++;
    StringBuilder value = new StringBuilder();
    while (true) {
      checkNotEnd(element.getTagName());
      char c = xml.charAt(pos);
      if (c == quote) {
        pos++;
        break;
      }
      if (c == '<') {
        error(ERROR_ATTIBUTE_VALUE_INVALID, "'<' in the value of attribute " + name);
      }
      if (c == '&') {
        readReference(value);
      } else {
        // whitespace in an attribute value reads as a space
        value.append((c == '\n' || c == '\t') ? ' ' : c);
        pos++;
      }
    }
    element.setAttribute(name, value.toString());
  }

  /**
   * Reads the children of element up to its closing tag.
   */
  private void parseContent(Element element) throws IOException {
    String name = element.getTagName();
    StringBuilder text = new StringBuilder();
    while (true) {
      checkNotEnd(name);
      char c = xml.charAt(pos);
      if (c == '&') {
        readReference(text);
      } else if (c != '<') {
        text.append(c);
        pos++;
      } else if (xml.startsWith("</", pos)) {
        addText(element, text);
        pos += 2;
        String closing = readName();
        skipWhitespace();
        if (!closing.equals(name) || pos >= xml.length() || xml.charAt(pos) != '>') {
          error(ERROR_UNEXPECTED_TAG_CLOSING, "</" + closing + "> closes <" + name + ">");
        }
        pos++;
        dropLayoutWhitespace(element);
        return;
      } else if (xml.startsWith("<!--", pos)) {
        pos = endOf("-->", "comment");
      } else if (xml.startsWith("<![CDATA[", pos)) {
        int start = pos + 9;
        pos = endOf("]]>", "CDATA section");
        text.append(xml, start, pos - 3);
      } else if (xml.startsWith("<?", pos)) {
        pos = endOf("?>", "processing instruction");
      } else {
        addText(element, text);
        element.addChild(parseElement());
      }
    }
  }

  private static void addText(Element element, StringBuilder text) {
    if (text.length() > 0) {
      element.addChild(new Element(text.toString(), true));
      text.setLength(0);
    }
  }

  /**
   * Drops the whitespace-only text between child elements; a leaf keeps its text.
   */
  private static void dropLayoutWhitespace(Element element) {
    boolean hasElements = false;
    for (int i = 0; i < element.getNumChildren(); i++) {
      hasElements |= !element.getChildAt(i).isTextElement();
    }
    if (!hasElements) {
      return;
    }
    for (int i = element.getNumChildren() - 1; i >= 0; i--) {
      Element child = element.getChildAt(i);
      if (child.isTextElement() && child.getText().trim().length() == 0) {
        element.removeChildAt(i);
      }
    }
  }

  /**
   * Appends the character of the entity or character reference at pos.
   */
  private void readReference(StringBuilder sb) throws IOException {
    int end = xml.indexOf(';', pos);
    if (end < 0 || end - pos > 12) {
      error(ERROR_UNRECOGNIZED_CHAR_ENTITY, "'&' without a reference");
    }
    String ref = xml.substring(pos + 1, end);
    pos = end + 1;
    if (ref.equals("lt")) {
      sb.append('<');
    } else if (ref.equals("gt")) {
      sb.append('>');
    } else if (ref.equals("amp")) {
      sb.append('&');
    } else if (ref.equals("quot")) {
      sb.append('"');
    } else if (ref.equals("apos")) {
      sb.append('\'');
    } else if (ref.startsWith("#")) {
      int code = -1;
      try {
        code = ref.startsWith("#x") ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
      } catch (NumberFormatException e) {
        error(ERROR_UNRECOGNIZED_CHAR_ENTITY, "&" + ref + ";");
      }
      if (!Character.isValidCodePoint(code) || (code < 0x20 && code != '\t' && code != '\n' && code != '\r')) {
        error(ERROR_ENCODING, "&" + ref + "; is no character");
      }
      sb.appendCodePoint(code);
    } else {
      error(ERROR_UNRECOGNIZED_CHAR_ENTITY, "&" + ref + ";");
    }
  }

  private String readName() throws IOException {
    int start = pos;
    while (pos < xml.length() && isNameChar(xml.charAt(pos), pos == start)) {
      pos++;
    }
    if (pos == start) {
      checkNotEnd("");
      error(ERROR_UNEXPECTED_CHARACTER, "'" + xml.charAt(pos) + "' where a name was expected");
    }
    return xml.substring(start, pos);
  }

  private static boolean isNameChar(char c, boolean first) {
    if (Character.isLetter(c) || c == '_' || c == ':' || c > 0x7F) {
      return true;
    }
    return !first && (Character.isDigit(c) || c == '-' || c == '.');
  }

  /**
   * @return true when whitespace was skipped
   */
  private boolean skipWhitespace() {
    int start = pos;
    while (pos < xml.length() && " \t\n".indexOf(xml.charAt(pos)) >= 0) {
      pos++;
    }
    return pos > start;
  }

  private void checkNotEnd(String name) throws IOException {
    if (pos >= xml.length()) {
      error(ERROR_NO_CLOSE_TAG, "the document ends inside <" + name + ">");
    }
  }

  private void error(int code, String description) throws IOException {
    throw new IOException(code + ": " + description + " (at character " + pos + ")");
  }
}
