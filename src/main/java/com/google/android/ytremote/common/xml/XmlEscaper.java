package com.google.android.ytremote.common.xml;

/**
 * Escaper for XML data for the most commonly used special symbols.
 */
public class XmlEscaper {

  /**
   * Returns the escaped version of data where <,>,",&,' are replaced with corresponding
   * symbols.
   * If specified data doesn't have unsafe characters the same object returned.
   *
   * @param data A raw data.
   */
  public static String escape(String data) {
    char c;
    for (int i = 0; i < data.length(); i++) {
      c = data.charAt(i);
      if (needsEscaping(c)) {
        return escapeSlow(data, i);
      }
    }
    return data;
  }

  private static String escapeSlow(String data, int startIndex) {
    StringBuilder escapedData = new StringBuilder();
    int nagEscapedLength = 0;
    int escapedLength = data.length();
    for (int i = startIndex; i < escapedLength; i++) {
      char c = data.charAt(i);
      if (needsEscaping(c)) {
        int nonEscapedCharRunLength = i - nagEscapedLength;
        if (nonEscapedCharRunLength > 0) {
          escapedData.append(data, nagEscapedLength, i);
        }
        escapedData.append(escapeChar(c));
        nagEscapedLength = i + 1;
      }
    }
    int tailUnescapedLength = escapedLength - nagEscapedLength;
    if (tailUnescapedLength > 0) {
      escapedData.append(data, nagEscapedLength, escapedLength);
    }
    return escapedData.toString();
  }

  private static String escapeChar(char c) {
    String result;
    switch (c) {
      case '<':
        result = "&lt;";
        break;
      case '>':
        result = "&gt;";
        break;
      case '\'':
        result = "&apos;";
        break;
      case '"':
        result = "&quot;";
        break;
      case '&':
        result = "&amp;";
        break;
      default:
        result = "";
        break;
    }
    return result;
  }

  private static boolean needsEscaping(char c) {
    return c == '&' || c == '<' || c == '>' || c == '"' || c == '\'';
  }
}
