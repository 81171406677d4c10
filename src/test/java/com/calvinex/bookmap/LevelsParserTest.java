package com.calvinex.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import org.junit.jupiter.api.Test;

class LevelsParserTest {

  /** The self-test walks every job of the library and throws on the first failed check. */
  @Test
  void selfTestPasses() {
    LevelsParser.main(new String[0]);
  }

  @Test
  void parseLevelsRejectsAMalformedShape() {
    String[] bad = {
      "[]", // root not an object
      "{\"book\":\"volume\"}", // no levels
      "{\"levels\":{}}", // levels not an array
      "{\"levels\":[{\"sym\":\"ES\"},1]}" // an entry that is not an object
    };
    for (String s : bad)
      assertThrows(IllegalArgumentException.class, () -> LevelsParser.parseLevels(s), s);
  }

  @Test
  void parseErrorKeepsDefaultsOffTheEnvelopeAndRounds() {
    for (String s : new String[] {"{\"detail\":\"x\"}", "{\"error\":\"x\"}", "[]"}) {
      LevelsParser.ApiError e = LevelsParser.parseError(s);
      assertEquals("http_error", e.code, s);
      assertEquals(-1, e.retryAfterS, s);
    }
    assertEquals(17, LevelsParser.parseError("{\"error\":{\"retry_after_s\":16.6}}").retryAfterS);
  }

  @Test
  void entriesWithoutACodeAndLoneEntries() {
    List<LevelsParser.Reading> rs =
        LevelsParser.parseLevels("{\"levels\":[{\"sym\":\"ES\",\"error\":{\"message\":\"m\"}}]}");
    LevelsParser.Reading r = rs.get(0);
    // An error entry without a code is still an error.
    assertFalse(r.ok());
    assertEquals("error", r.errorCode);
    // The lone entry answers a symbol it does not name.
    assertSame(r, LevelsParser.find(rs, "SPY"));
  }
}
