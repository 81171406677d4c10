package com.calvinex.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class JsonTest {

  @Test
  void rejectsEverythingThatIsNotJson() {
    String[] bad = {
      "[1,]", "{\"a\":1,}", // trailing comma
      "[1 2]", "{\"a\":1 \"b\":2}", // missing comma
      "{\"a\" 1}", // missing colon
      "01", "+1", ".5", "1.", "1e", "-", // number grammar
      "nope", "tru", // bare or cut-short word
      "'a'", // single quotes
      "\"a\nb\"", // raw control character
      "\"\\x\"", "\"\\u12\"", // unknown or short escape
      "\"\\u\uFF10\uFF10\uFF14\uFF11\"", // fullwidth hex digits
      "\"abc", "[1", "{\"a\":1", // unterminated
      "1 2", "{} x", // text after the value
      "", "  " // empty body
    };
    for (String s : bad) assertThrows(IllegalArgumentException.class, () -> Json.parse(s), s);
  }

  @Test
  void givesTheDocumentedTypes() {
    Map<?, ?> o = (Map<?, ?>) Json.parse(
        " {\"a\":[true,false,null,{\"b\":6800}],\"c\":-1.5E+2,\"d\":\"\\ud83d\\ude00\\/\\t\"} ");
    List<?> a = (List<?>) o.get("a");
    assertEquals(Boolean.TRUE, a.get(0));
    assertEquals(Boolean.FALSE, a.get(1));
    assertNull(a.get(2));
    // Integers come back as Double too.
    assertEquals(6800.0, ((Map<?, ?>) a.get(3)).get("b"));
    assertEquals(-150.0, o.get("c"));
    // A surrogate pair decodes to one code point.
    assertEquals("\uD83D\uDE00/\t", o.get("d"));
    assertEquals(1, ((String) o.get("d")).codePointCount(0, 2));
  }
}
