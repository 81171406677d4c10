package com.calvinex.bookmap;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the level envelope and resolves what the chart asks for, free of
 * Bookmap types so the host-free self-test below can run it.
 *
 * <p>The answer is {@code {"book":…,"levels":[per-symbol…]}}. One failed symbol answers
 * inside the array ({@code {"sym","error":{code,message}}}). Absent values stay absent;
 * the API's spellings and units are kept, no rescaling.
 */
public final class LevelsParser {

  private LevelsParser() {}

  /** The six gamma fields of one book. */
  public static final class Book {
    public final Double flip, callWall, putWall, netGamma;
    public final String netGammaSign, unit;

    Book(Double f, Double cw, Double pw, Double ng, String ngs, String u) {
      flip = f;
      callWall = cw;
      putWall = pw;
      netGamma = ng;
      netGammaSign = ngs;
      unit = u;
    }
  }

  /** One entry of levels[] — an answer or a per-symbol error. */
  public static final class Reading {
    public String sym;
    public String requested;
    // The answered contract's name; null on an error entry.
    public String name;
    public String contract; // e.g. "ESZ26"
    public String session; // e.g. open | closed
    public String day; // this session's trade date, YYYY-MM-DD
    public String asOf; // ISO-8601 instant of the measured print
    public String bookCadence; // e.g. "1s"
    public Double price;
    public long asOfUnix;
    /**
     * -1 means the answer carried no age.
     */
    public int ageS = -1;
    public Book vol;
    public Book oi; // null when the entry has no open-interest book

    public String errorCode; // null on an answer
    public String errorMessage;

    public boolean ok() {
      return errorCode == null;
    }
  }

  /** The typed error body of a failed HTTP call. */
  public static final class ApiError {
    /**
     * These defaults are what a non-envelope body returns.
     */
    public String code = "http_error";
    public String message = "";
    public String pricing;
    /**
     * -1 means no retry_after_s was sent.
     */
    public int retryAfterS = -1;
  }

  /**
   * Every entry of a success body. A malformed root, {@code levels} array or entry
   * throws.
   */
  @SuppressWarnings("unchecked")
  public static List<Reading> parseLevels(String body) {
    Map<String, Object> root = obj(Json.parse(body), "root");
    Object levels = root.get("levels");
    // A missing or non-array levels fails the whole parse, not one entry.
    if (!(levels instanceof List)) throw new IllegalArgumentException("no levels[] in the answer");
    List<Reading> out = new ArrayList<>();
    for (Object e : (List<Object>) levels) {
      // One entry that is not an object throws for the whole body.
      out.add(reading(obj(e, "levels[]")));
    }
    return out;
  }

  /** The entry for one requested symbol: our symbol, the API's echo, or a lone entry. */
  public static Reading find(List<Reading> entries, String symbol) {
    // symbol must be non-null. Entries with a null sym or requested simply never match.
    String s = symbol.toUpperCase(Locale.ROOT);
    // Matching requested lets a settings symbol such as MES find the entry the API filed under ES.
    for (Reading r : entries) if (s.equals(r.sym) || s.equals(r.requested)) return r;
    // With exactly one entry, that entry answers any symbol, even one it does not name. With more
    // entries an unmatched symbol gives null.
    return entries.size() == 1 ? entries.get(0) : null;
  }

  /** The body of a failed HTTP call. */
  public static ApiError parseError(String body) {
    ApiError e = new ApiError();
    try {
      // Any parse or shape failure lands in the catch, and the ApiError keeps its defaults.
      Map<String, Object> err = obj(obj(Json.parse(body), "root").get("error"), "error");
      if (err.get("code") instanceof String s) e.code = s;
      if (err.get("message") instanceof String s) e.message = s;
      if (err.get("pricing") instanceof String s) e.pricing = s;
      Double r = num(err.get("retry_after_s"));
      // Rounded to the nearest second: 16.6 gives 17.
      if (r != null) e.retryAfterS = (int) Math.round(r);
    } catch (RuntimeException ignored) {
      // Not an envelope: the status line is all there is.
    }
    return e;
  }

  // -- Entry -----------------------------------------------------------------------

  private static Reading reading(Map<String, Object> o) {
    Reading r = new Reading();
    r.sym = str(o.get("sym"));
    r.requested = str(o.get("requested"));
    // A per-symbol error carries almost nothing else; keep all of it.
    if (o.get("error") instanceof Map<?, ?> err) {
      // An error entry always gets a non-null code, even when the API omitted one, so ok() is
      // false for it.
      r.errorCode = err.get("code") instanceof String s ? s : "error";
      r.errorMessage = err.get("message") instanceof String s ? s : "";
      return r;
    }
    r.name = str(o.get("name"));
    r.contract = str(o.get("contract"));
    r.session = str(o.get("session"));
    r.day = str(o.get("day"));
    r.asOf = str(o.get("as_of"));
    r.price = num(o.get("price"));
    Double u = num(o.get("as_of_unix"));
    // 0 marks a missing timestamp.
    r.asOfUnix = u == null ? 0 : u.longValue();
    Double age = num(o.get("age_s"));
    // -1 marks a missing age; a fractional age is truncated, so 1.9 gives 1.
    r.ageS = age == null ? -1 : age.intValue();
    if (o.get("cadence") instanceof Map<?, ?> c) r.bookCadence = str(c.get("book"));
    // The volume book's fields sit on the entry itself, not under a key.
    r.vol = book(o);
    // A missing oi and a literal null both leave oi null; any other non-object value also gives
    // null rather than throwing.
    r.oi = o.get("oi") instanceof Map ? book(obj(o.get("oi"), "oi")) : null;
    return r;
  }

  private static Book book(Map<String, Object> o) {
    Double gex = null;
    String gs = null, gu = null;
    if (o.get("net_gamma") instanceof Map<?, ?> g) {
      gex = num(g.get("value"));
      gs = str(g.get("sign"));
      // A net_gamma that is absent or not an object leaves value, sign and unit all null.
      gu = str(g.get("unit"));
    }
    return new Book(num(o.get("flip")), num(o.get("call_wall")), num(o.get("put_wall")), gex, gs, gu);
  }

  // -- JSON extractors ---------------------------------------------------------------

  @SuppressWarnings("unchecked")
  private static Map<String, Object> obj(Object v, String what) {
    if (!(v instanceof Map)) throw new IllegalArgumentException(what + " is not an object");
    return (Map<String, Object>) v;
  }

  private static String str(Object v) {
    return v instanceof String s ? s : null;
  }

  private static Double num(Object v) {
    // NaN/Infinity are not JSON, but never render them regardless.
    if (!(v instanceof Double d)) return null;
    return Double.isFinite(d) ? d : null;
  }

  // =========================================================================================
  // Client-side symbol mapping
  // =========================================================================================

  // Dated contracts: (M)ES/(M)NQ plus month code plus year digit(s).
  private static final Pattern FUT = Pattern.compile("^(M?ES|M?NQ)([FGHJKMNQUVXZ])(\\d{1,2})$");

  /**
   * Output symbol for the host's instrument name. Continuous and dated ES/NQ
   * families collapse to the plain symbol. Outside that, stock aliases and bare
   * index names pass straight through.
   */
  public static String guessSymbol(String instrumentName) {
    // A null name maps to an empty symbol.
    if (instrumentName == null) return "";
    String s = instrumentName.trim().toUpperCase(Locale.ROOT);
    int at = s.indexOf('@');
    // The cuts run in order '@', then '.', then space: "ESZ6.CME@RITHMIC" becomes "ESZ6.CME" and
    // then "ESZ6". An '@' at index 0 leaves an empty string.
    if (at >= 0) s = s.substring(0, at);
    int dot = s.indexOf('.');
    // A leading '.' is not cut (dot > 0), so the string never empties here.
    if (dot > 0) s = s.substring(0, dot);
    int sp = s.indexOf(' ');
    if (sp > 0) s = s.substring(0, sp);
    // Leading marks go only after the cuts, so "$SPX" becomes "SPX".
    s = s.replaceAll("^[^A-Z0-9]+", "");
    Matcher dated = FUT.matcher(s);
    // Group 1 keeps any M prefix, so endsWith folds MES into ES and MNQ into NQ.
    if (dated.matches()) return dated.group(1).endsWith("ES") ? "ES" : "NQ";
    if (s.equals("MES") || s.equals("ES")) return "ES";
    if (s.equals("MNQ") || s.equals("NQ")) return "NQ";
    return s;
  }

  // A dated ES/NQ contract, micro or not; group 1 is the plain product.
  private static final Pattern DATED = Pattern.compile("^M?(ES|NQ)([FGHJKMNQUVXZ])(\\d{1,2})$");
  private static final String MONTH_CODES = "FGHJKMNQUVXZ";

  /** How long a not-live dated contract is answered by its continuous twin, in ms. */
  public static final long NOT_LIVE_CACHE_MS = 600000L;

  /**
   * The contract with a two-digit year for a DATED chart symbol ({@code ESH7 -> ESH27},
   * {@code MESH27 -> ESH27}), else null (continuous/stock aliases). A single year
   * digit is decade-anchored to {@code year}.
   */
  public static String chartContract(String symbol, int year) {
    if (symbol == null) return null;
    String s = symbol.trim().toUpperCase(Locale.ROOT);
    int at = s.indexOf('@');
    if (at >= 0) s = s.substring(0, at);
    int dot = s.indexOf('.');
    if (dot > 0) s = s.substring(0, dot);
    // Unlike guessSymbol there is no cut at a space, so "ES 12-26" matches nothing and gives null.
    s = s.replaceAll("^[^A-Z0-9]+", "");
    Matcher m = DATED.matcher(s);
    if (!m.matches()) return null;
    int digits = Integer.parseInt(m.group(3));
    int decade = year - (year % 10);
    int yy;
    // A two-digit year is taken as written; no anchoring.
    if (m.group(3).length() == 2) {
      yy = digits;
    } else {
      yy = decade + digits;
      // Worked numbers: in 2029, ESH0 gives 2020 < 2028, so 2030 and then "30". In 2026, ESZ6
      // stays 2026. Digit 5 gives 2025, which is not below 2025, so last year's contract stays in
      // this decade.
      if (yy < year - 1) yy += 10; // a digit behind the current year belongs to the next decade
      // Keeps the last two digits, so 2030 becomes 30, padded to two places below.
      yy = yy % 100;
    }
    return m.group(1) + m.group(2) + String.format(Locale.ROOT, "%02d", yy);
  }

  /**
   * The symbol to put in the URL. An explicit override wins — whatever is in the
   * settings line is asked for, dated or continuous. Without one, a dated ES/NQ chart
   * asks its dated contract; continuous charts keep the plain product symbol.
   */
  public static String requestSymbol(String override, String instrumentName, String chartContract) {
    String o = override == null ? "" : override.trim().toUpperCase(Locale.ROOT);
    // A blank or whitespace override counts as none.
    if (!o.isEmpty()) return o;
    String sym = guessSymbol(instrumentName);
    // A dated chart asks a dated contract.
    if (chartContract != null && (sym.equals("ES") || sym.equals("NQ")) && chartContract.startsWith(sym))
      return chartContract;
    return sym;
  }

  /** True for a dated contract symbol (ESZ26, MNQH27, ESH7). */
  public static boolean isDated(String symbol) {
    if (symbol == null) return false;
    return DATED.matcher(symbol.trim().toUpperCase(Locale.ROOT)).matches();
  }

  /**
   * The continuous twin of a dated symbol: ESZ26 -> ES, MNQZ26 -> NQ;
   * plain symbols pass through.
   */
  public static String frontSymbol(String symbol) {
    if (!isDated(symbol)) return symbol;
    Matcher m = DATED.matcher(symbol.trim().toUpperCase(Locale.ROOT));
    // matches() must run before group(); its result is already known true from isDated.
    m.matches();
    return m.group(1);
  }

  /**
   * The symbol to put in the URL RIGHT NOW. While the not-live cache runs
   * ({@code nowMs < cacheEndMs}) a dated symbol is asked as its continuous twin;
   * once it ends, the dated symbol is asked again. {@code cacheEndMs == 0} is
   * "not fetched yet", so the poller asks the user's symbol first.
   */
  public static String effectiveSymbol(String symbol, long nowMs, long cacheEndMs) {
    // With cacheEndMs == 0, any non-negative nowMs fails the test, so the dated symbol is asked.
    if (isDated(symbol) && nowMs < cacheEndMs) return frontSymbol(symbol);
    return symbol;
  }

  /**
   * True when the answer should fall back to continuous. Only when the user's own
   * contract is not served — code contract_not_live, or unknown_symbol from an API
   * that does not know dated symbols — and the request was dated. A plain symbol
   * never falls back.
   */
  public static boolean shouldFallBack(String symbol, Reading r) {
    return r != null && !r.ok() && ("contract_not_live".equals(r.errorCode) || "unknown_symbol".equals(r.errorCode))
        && isDated(symbol);
  }

  // -- The trade-date fallback window ----------------------------------------------

  private static final String[] MONTH_NAMES = {
    "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
  };

  /**
   * The roll window's first day: 22 days before the third Friday of the contract
   * month (ESZ26 -> Nov 26 2026). A single year digit is read as 202x.
   */
  public static LocalDate rollWindowStart(String symbol) {
    if (!isDated(symbol)) return null;
    Matcher m = DATED.matcher(symbol.trim().toUpperCase(Locale.ROOT));
    m.matches();
    // The month is the code's position in MONTH_CODES plus one: F is 1, Z is 12.
    int month = MONTH_CODES.indexOf(m.group(2).charAt(0)) + 1;
    String y = m.group(3);
    // A single year digit always reads as 2020-2029 here, unlike the decade anchoring in
    // chartContract. ESH0 gives 2020, not 2030.
    int year = (y.length() == 1 ? 2020 : 2000) + Integer.parseInt(y);
    LocalDate third = LocalDate.of(year, month, 1);
    // Moves to the first Friday on or after the 1st, then two weeks on. For ESZ26, Dec 1 2026 is a
    // Tuesday (2): (5 - 2 + 7) % 7 = 3, plus 14 gives Dec 18, and 22 days earlier is Nov 26.
    third = third.plusDays((5 - third.getDayOfWeek().getValue() + 7) % 7 + 14);
    return third.minusDays(22);
  }

  /**
   * Drops the micro prefix of a dated symbol: MESZ26 and ESZ26 name the same
   * contract. Other symbols only get trimmed and upper-cased.
   */
  private static String unmicro(String symbol) {
    String s = symbol.trim().toUpperCase(Locale.ROOT);
    // The M is dropped only on a dated symbol, so a continuous "MES" passes unchanged.
    return isDated(s) && s.startsWith("M") ? s.substring(1) : s;
  }

  /**
   * A one-line warning when the loaded levels do not describe the open chart, else
   * null.
   *
   * @param chartContract the open bar's contract; null/empty for continuous (never warns)
   * @param levelsContract the answered levels' contract; null/empty never warns
   * @param today trade date
   */
  public static String contractWarning(String chartContract, String levelsContract, LocalDate today) {
    if (chartContract == null || chartContract.isEmpty()) return null; // continuous
    if (levelsContract == null || levelsContract.isEmpty()) return null;
    // Both sides are un-micro'd first, so MESZ26 and ESZ26 compare equal.
    String chart = unmicro(chartContract), levels = unmicro(levelsContract);
    if (chart.equals(levels)) return null;
    // Null when the chart contract is not dated; that falls through to the "not measured today"
    // line.
    LocalDate start = rollWindowStart(chart);
    if (start != null && today.isBefore(start)) {
      // MONTH_NAMES is indexed by month value minus one.
      return "levels are for " + levels + "; " + chart + " is measured from " + MONTH_NAMES[start.getMonthValue() - 1] + " "
          + start.getDayOfMonth();
    }
    // Inside the window (or no window known) but another contract answered.
    return "levels are for " + levels + "; " + chart + " is not measured today";
  }

  // =========================================================================================
  // Self-test
  // =========================================================================================

  private static int passed = 0;

  /**
   * Stops at the first failure; passed counts only checks that held.
   */
  private static void check(boolean cond, String message) {
    if (!cond) throw new AssertionError("FAILED: " + message);
    passed++;
  }

  private static boolean eq(Double v, double x) {
    // A null value always fails the comparison.
    return v != null && Math.abs(v - x) < 1e-9;
  }

  /** Run as {@code java -cp <jar> com.calvinex.bookmap.LevelsParser}. Throws on failure. */
  public static void main(String[] args) {
    // The body carries fields the parser ignores (class, basis, source, grade, price_as_of, the
    // second cadence) to show they do no harm.
    String body =
        "{"
            + "\"book\":\"volume\","
            // One full answer with both books.
            + "\"levels\":["
            + "{\"sym\":\"ES\",\"name\":\"E-mini S&P 500\",\"class\":\"future\","
            + "\"contract\":\"ESZ26\",\"session\":\"open\",\"day\":\"2026-09-30\",\"book\":\"volume\","
            + "\"price\":6771.5,\"price_as_of\":\"2026-09-30T10:15:03-04:00\","
            + "\"flip\":6752.25,\"call_wall\":6800,\"put_wall\":6700,"
            + "\"net_gamma\":{\"value\":-812.4,\"sign\":\"negative\","
            + "\"unit\":\"usd_m_per_point\"},"
            + "\"as_of\":\"2026-09-30T10:15:03-04:00\",\"as_of_unix\":1790777703,\"age_s\":1,"
            + "\"cadence\":{\"book\":\"1s\",\"price\":\"1s\"},"
            + "\"basis\":{\"value\":59.5,\"index\":\"SPX\",\"passes\":4,\"rule\":\"running median \\u2026\"},"
            + "\"oi\":{\"flip\":6731.4,\"call_wall\":6825,\"put_wall\":6700,"
            + "\"net_gamma\":{\"value\":1.5e2,\"sign\":\"positive\",\"unit\":\"usd_m_per_point\"}},"
            + "\"source\":\"SPX volume book moved by the ES basis\",\"grade\":null,\"requested\":\"MES\"},"
            // Flip, gamma value and sign, and the oi book sent null.
            + "{\"sym\":\"QQQ\",\"session\":\"closed\",\"price\":481.2,"
            + "\"flip\":null,\"call_wall\":490,\"put_wall\":470,"
            + "\"net_gamma\":{\"value\":null,\"sign\":null,\"unit\":\"usd_per_1pct\"},"
            + "\"as_of_unix\":1790712000,\"age_s\":65703,\"cadence\":{\"book\":\"5m\",\"price\":\"1s\"},"
            + "\"grade\":\"B\",\"oi\":null},"
            // One bad symbol never fails the call.
            + "{\"sym\":\"FOO\",\"error\":{\"code\":\"unknown_symbol\",\"message\":\"see /api/v1/symbols\"}},"
            + "{\"sym\":\"NQ\",\"error\":{\"code\":\"no_basis\",\"message\":\"no NQ basis for 2026-09-30\"}}"
            + "]}";

    List<Reading> rs = parseLevels(body);
    check(rs.size() == 4, "four entries");
    // MES is not the sym of any entry; only requested links it to ES.
    Reading es = find(rs, "MES"); // the user's Settings symbol, not the API's sym
    check(es != null && "ES".equals(es.sym), "MES finds the ES entry through `requested`");
    check(es == find(rs, "ES"), "ES finds the same entry");
    check(es.ok(), "ES is ok");
    check(eq(es.price, 6771.5), "ES price");
    check(eq(es.vol.flip, 6752.25), "ES flip");
    check(eq(es.vol.callWall, 6800), "ES call wall");
    check(eq(es.vol.putWall, 6700), "ES put wall");
    check(
        eq(es.vol.netGamma, -812.4) && "negative".equals(es.vol.netGammaSign),
        "ES net gamma");
    // The API's unit is kept verbatim.
    check("usd_m_per_point".equals(es.vol.unit), "ES unit");
    check("ESZ26".equals(es.contract) && "open".equals(es.session), "ES contract and session");
    check(
        es.asOfUnix == 1790777703L && es.ageS == 1 && "1s".equals(es.bookCadence), "ES time");
    check(
        es.oi != null && eq(es.oi.flip, 6731.4) && eq(es.oi.callWall, 6825), "ES oi book");
    check(
        eq(es.oi.netGamma, 1.5e2) && "positive".equals(es.oi.netGammaSign),
        "exponent number");
    // A literal null stays null.
    Reading qqq = find(rs, "qqq"); // case-folded
    check(
        qqq != null && qqq.ok() && qqq.vol.flip == null && eq(qqq.vol.callWall, 490),
        "null flip stays null");
    check(
        qqq.vol.netGamma == null && qqq.oi == null && "closed".equals(qqq.session),
        "null gamma, no oi");
    // A per-symbol error keeps the API's code.
    Reading foo = find(rs, "FOO");
    check(foo != null && !foo.ok() && "unknown_symbol".equals(foo.errorCode), "per-symbol error");
    Reading nq = find(rs, "NQ");
    check(!nq.ok() && "no_basis".equals(nq.errorCode), "no_basis error");
    // Never an invented entry when the API omitted it.
    check(find(rs, "SPX") == null, "absent symbol is null");

    // 429 carries retry_after_s.
    ApiError a =
        parseError(
            "{\"error\":{\"code\":\"rate_limited\",\"message\":\"at most 120 requests a minute per key\",\"retry_after_s\":17}}");
    check("rate_limited".equals(a.code) && a.retryAfterS == 17, "429 body");
    // 403 points the user at the pricing page.
    ApiError b =
        parseError(
            "{\"error\":{\"code\":\"live_required\",\"message\":\"no LIVE plan\",\"pricing\":\"https://vendor.example/pricing\"}}");
    check("live_required".equals(b.code) && b.pricing != null, "403 body");
    // A proxy's HTML 5xx still yields a code worth showing.
    ApiError c = parseError("<html>bad gateway</html>");
    check("http_error".equals(c.code) && c.retryAfterS == -1, "non-JSON error body");

    // Symbol mapping: one settings line, three instruments.
    check("ES".equals(guessSymbol("ESZ6.CME@RITHMIC")), "rithmic ES alias");
    check("ES".equals(guessSymbol("MESZ26")), "MES maps to ES");
    check("NQ".equals(guessSymbol("NQH7@BMD")), "NQ alias");
    check("NQ".equals(guessSymbol("MNQ")), "bare MNQ");
    check("QQQ".equals(guessSymbol("QQQ@DXFEED")), "stock alias");
    check("SPX".equals(guessSymbol("$SPX")), "index with a prefix");
    check("ES".equals(guessSymbol("ES 12-26")), "spaced contract");
    check("".equals(guessSymbol(null)), "null symbol");

    // The chart's contract, decade-anchored.
    check("ESH27".equals(chartContract("ESH7.CME@RITHMIC", 2026)), "rithmic ESH7 -> ESH27");
    check("ESH27".equals(chartContract("MESH27", 2026)), "MESH27 -> ESH27");
    check("NQZ26".equals(chartContract("NQZ6@BMD", 2026)), "NQZ6 -> NQZ26");
    check("ESZ26".equals(chartContract("ESZ6", 2026)), "same decade");
    check("ESH30".equals(chartContract("ESH0", 2029)), "decade turns");
    check(chartContract("ES", 2026) == null, "continuous ES has no contract");
    check(chartContract("MNQ", 2026) == null, "continuous MNQ has no contract");
    check(chartContract("QQQ@DXFEED", 2026) == null, "stock has no contract");

    // The asked SYMBOL follows the charted contract.
    check("ESH27".equals(requestSymbol("", "MESH7", chartContract("MESH7", 2026))), "micro dated chart requests ESH27");
    check(
        "NQZ26".equals(requestSymbol(null, "NQZ6", chartContract("NQZ6", 2026))),
        "NQZ6 requests NQZ26");
    check("ES".equals(requestSymbol("", "ES", chartContract("ES", 2026))), "continuous chart requests plain ES");
    check("NQ".equals(requestSymbol("", "MNQ", null)), "continuous MNQ requests plain NQ");
    check(
        "SPY".equals(requestSymbol(" spy ", "ESH7", "ESH27")), "override wins");

    // The continuous twin of a dated symbol.
    check(
        isDated("ESH27") && isDated("MNQH27") && isDated("ESH7") && !isDated("ES") && !isDated("SPY"),
        "isDated");
    check("ES".equals(frontSymbol("ESH27")) && "NQ".equals(frontSymbol("MNQZ26")) && "SPY".equals(frontSymbol("SPY")), "frontSymbol");

    // The roll window, with month codes parsed rather than hardcoded.
    check(
        LocalDate.of(2026, 11, 26).equals(rollWindowStart("ESZ26")), "ESZ26 window opens Nov 26");
    check(
        LocalDate.of(2027, 2, 25).equals(rollWindowStart("ESH27")), "ESH27 window opens Feb 25");
    check(
        LocalDate.of(2027, 2, 25).equals(rollWindowStart("ESH7")),
        "ESH7 reads 2027");

    // Mar 1 2027 falls after ESH27's window opens on Feb 25, so it counts as inside the window.
    LocalDate today = LocalDate.of(2026, 9, 30), inWindow = LocalDate.of(2027, 3, 1);

    // No warning when the levels describe the open chart.
    check(contractWarning("ESH27", "ESH27", today) == null, "levels for the chart's contract: no warning");
    // The micro of the levels' contract is the same contract; a continuous
    // chart can never mismatch.
    check(contractWarning("MESZ26", "ESZ26", today) == null, "micro same contract: no warning");
    check(contractWarning(null, "ESZ26", today) == null, "continuous chart: no warning");
    // Before the window it is expected, and says when it lands.
    check(
        "levels are for ESU26; ESZ26 is measured from Nov 26".equals(contractWarning("ESZ26", "ESU26", today)),
        "before the window");
    // Inside the window but another contract answered.
    check(
        "levels are for ESZ26; ESH27 is not measured today".equals(contractWarning("ESH27", "ESZ26", inWindow)),
        "inside the window, not measured");

    // The dated-fallback decision and its parsing.
    Reading rejected =
        find(
            parseLevels(
                "{\"book\":\"volume\",\"next_update_s\":60,\"levels\":["
                    + "{\"sym\":\"ES\",\"error\":{\"code\":\"contract_not_live\",\"message\":\"no ES contract like that is measured today; live: ESZ26\",\"live\":[\"ESZ26\"]},\"requested\":\"ESH27\"}"
                    + "]}"),
            "ESH27");
    check(rejected != null && "contract_not_live".equals(rejected.errorCode), "contract_not_live parsed");
    // A dated request the API does not serve steers the poll onto the fallback.
    check(shouldFallBack("ESH27", rejected), "dated request falls back");
    check(!shouldFallBack("ES", rejected), "plain request never falls back");
    // The older code (an API that predates dated symbols) makes the same call.
    Reading unknown = find(parseLevels("{\"book\":\"volume\",\"levels\":[{\"sym\":\"ESH27\",\"error\":{\"code\":\"unknown_symbol\"}}]}"), "ESH27");
    check(shouldFallBack("ESH27", unknown), "dated request answered unknown_symbol (API before dated symbols) falls back");
    check(!shouldFallBack("SPY", unknown), "plain unknown_symbol never falls back");

    // The cache window: the continuous contract is asked while it runs, the
    // dated contract again after it.
    long now = 1_790_000_000_000L, cacheEnd = now + NOT_LIVE_CACHE_MS;
    check("ESH27".equals(effectiveSymbol("ESH27", now, 0)), "fresh poller asks the dated symbol");
    // 300000 ms into a 600000 ms cache, so still inside.
    check("ES".equals(effectiveSymbol("ESH27", now + 300_000, cacheEnd)), "inside the cache the front is asked");
    // 60000 ms past the cache end, so the dated symbol is asked again.
    check("ESH27".equals(effectiveSymbol("ESH27", now + NOT_LIVE_CACHE_MS + 60_000, cacheEnd)), "after the cache the dated symbol again");
    check("ES".equals(effectiveSymbol("ES", now, cacheEnd)), "plain symbol never swapped");
    // The warning names the ASKED contract.
    check(
        "levels are for ESZ26; ESH27 is not measured today".equals(contractWarning("ESH27", es.contract, inWindow)),
        "fallback warning from the front reading");
    // A dated contract the API does answer passes.
    Reading answered =
        find(
            parseLevels(
                "{\"book\":\"volume\",\"levels\":[{\"sym\":\"ES\",\"contract\":\"ESH27\",\"session\":\"open\",\"price\":6805.25,"
                    + "\"flip\":6786,\"call_wall\":6833.75,\"put_wall\":6733.75,\"requested\":\"ESH27\"}]}"),
            "ESH27");
    check(answered != null && answered.ok() && !shouldFallBack("ESH27", answered), "dated answer is ok");
    check("ESH27".equals(answered.contract) && contractWarning("ESH27", answered.contract, today) == null, "dated answer: no warning");

    // The JSON layer underneath, and its strictness: anything that is not valid
    // JSON must throw.
    boolean rejectedBody = false;
    try {
      // The trailing comma must be rejected.
      Json.parse("{\"a\":1,}");
    } catch (IllegalArgumentException e) {
      rejectedBody = true;
    }
    check(rejectedBody, "malformed JSON throws");
    // String escapes decode.
    check("\u00e9\n".equals(Json.parse("\"\\u00e9\\n\"")), "string escapes");

    System.out.println("LevelsParser self-test: " + passed + " checks passed");
  }
}
