package com.calvinex.bookmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A strict JSON reader for the API's bodies. Objects give a {@code Map<String, Object>},
 * arrays a {@code List<Object>}, strings a {@code String}, true/false a {@code Boolean},
 * null a Java null and every number a {@code Double}. Anything that is not valid JSON
 * throws an {@link IllegalArgumentException}.
 */
public final class Json {

  private final String text;
  private int pos;

  private Json(String text) {
    this.text = text;
  }

  /** The value of one whole JSON text. */
  public static Object parse(String text) {
    Json p = new Json(text);
    Object v = p.value();
    p.skipSpace();
    // Nothing but whitespace may follow the value.
    if (p.pos < text.length()) throw p.error("text after the value");
    return v;
  }

  private Object value() {
    skipSpace();
    if (pos >= text.length()) throw error("a value is missing");
    char c = text.charAt(pos);
    switch (c) {
      case '{':
        return object();
      case '[':
        return array();
      case '"':
        return string();
      case 't':
        return word("true", Boolean.TRUE);
      case 'f':
        return word("false", Boolean.FALSE);
      case 'n':
        return word("null", null);
      default:
        if (c == '-' || (c >= '0' && c <= '9')) return number();
        throw error("unexpected '" + c + "'");
    }
  }

  private Map<String, Object> object() {
    Map<String, Object> out = new LinkedHashMap<>();
    pos++; // the '{'
    skipSpace();
    if (take('}')) return out;
    while (true) {
      skipSpace();
      // Keys are always strings, so a trailing comma fails here.
      if (pos >= text.length() || text.charAt(pos) != '"') throw error("a key string is expected");
      String key = string();
      skipSpace();
      if (!take(':')) throw error("':' is expected");
      out.put(key, value());
      skipSpace();
      if (take('}')) return out;
      if (!take(',')) throw error("',' or '}' is expected");
    }
  }

  private List<Object> array() {
    List<Object> out = new ArrayList<>();
    pos++; // the '['
    skipSpace();
    if (take(']')) return out;
    while (true) {
      // A value is required after every comma, so a trailing comma fails in value().
      out.add(value());
      skipSpace();
      if (take(']')) return out;
      if (!take(',')) throw error("',' or ']' is expected");
    }
  }

  private String string() {
    pos++; // the opening quote
    StringBuilder sb = new StringBuilder();
    while (true) {
      if (pos >= text.length()) throw error("unterminated string");
      char c = text.charAt(pos++);
      if (c == '"') return sb.toString();
      // Raw control characters must be escaped in JSON.
      if (c < 0x20) throw error("raw control character in a string");
      if (c != '\\') {
        sb.append(c);
        continue;
      }
      if (pos >= text.length()) throw error("unterminated string");
      char e = text.charAt(pos++);
      switch (e) {
        case '"': sb.append('"'); break;
        case '\\': sb.append('\\'); break;
        case '/': sb.append('/'); break;
        case 'b': sb.append('\b'); break;
        case 'f': sb.append('\f'); break;
        case 'n': sb.append('\n'); break;
        case 'r': sb.append('\r'); break;
        case 't': sb.append('\t'); break;
        case 'u':
          // Each \\uXXXX is one UTF-16 unit, so a surrogate pair comes as two escapes in a row.
          if (pos + 4 > text.length()) throw error("short \\u escape");
          int code = 0;
          for (int i = 0; i < 4; i++) {
            char h = text.charAt(pos++);
            // ASCII hex digits only: Character.digit alone also takes fullwidth ones.
            int d = h < 0x80 ? Character.digit(h, 16) : -1;
            if (d < 0) throw error("bad \\u escape");
            code = code * 16 + d;
          }
          sb.append((char) code);
          break;
        default:
          throw error("unknown escape \\" + e);
      }
    }
  }

  private Double number() {
    int start = pos;
    take('-');
    // The integer part is a lone 0 or starts with 1-9: the 1 of 01 is left over and fails.
    if (!take('0') && !digits()) throw error("digits are expected");
    // A fraction and an exponent each need at least one digit.
    if (take('.') && !digits()) throw error("digits are expected after '.'");
    if (take('e') || take('E')) {
      if (!take('+')) take('-');
      if (!digits()) throw error("digits are expected in the exponent");
    }
    return Double.parseDouble(text.substring(start, pos));
  }

  /** Reads a run of digits; false when there was none. */
  private boolean digits() {
    int start = pos;
    while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') pos++;
    return pos > start;
  }

  private Object word(String w, Object v) {
    if (!text.startsWith(w, pos)) throw error("unknown word");
    pos += w.length();
    return v;
  }

  private boolean take(char c) {
    if (pos < text.length() && text.charAt(pos) == c) {
      pos++;
      return true;
    }
    return false;
  }

  private void skipSpace() {
    // JSON whitespace is space, tab, line feed and carriage return only.
    while (pos < text.length() && " \t\n\r".indexOf(text.charAt(pos)) >= 0) pos++;
  }

  private IllegalArgumentException error(String what) {
    return new IllegalArgumentException("invalid JSON at " + pos + ": " + what);
  }
}
