/*
 * Checks DmdbIntervalDT day-to-second literals: how the parser normalizes them when printed, that
 * the byte form round-trips through the byte constructors, and that malformed text is refused with
 * error code 6005. The printed form, not the input text, is what the tests compare.
 */
package dm.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class DmdbIntervalDTTest
{
  @Test
  void dayToSecondValue() throws SQLException
  {
    // Printing upper-cases the keywords, drops leading zeros (05 prints as 5) and pads the
    // fraction to SECOND(3), so .25 becomes .250; the sign stays outside the quotes and only
    // getDay carries it.
    DmdbIntervalDT dt = new DmdbIntervalDT("interval -'3 4:05:06.25' day(2) to second(3)");
    assertEquals("INTERVAL -'3 4:5:6.250' DAY(2) TO SECOND(3)", dt.toString());
    assertEquals(-3, dt.getDay());
    assertEquals(4, dt.getHour());
    assertEquals(5, dt.getMinute());
    assertEquals(6, dt.getSecond());
    assertEquals("250", dt.getNano());
    // convertStrToBs with getPrecForSvr rebuilds exactly the stored bytes, and the one-argument
    // byte constructor reports the same getPrecForSvr.
    byte[] bs = dt.convertStrToBs(dt.getPrecForSvr());
    assertArrayEquals(dt.getByteArrayValue(), bs);
    DmdbIntervalDT back = new DmdbIntervalDT(bs, 2, 3);
    assertEquals(dt, back);
    assertEquals(dt.toString(), back.getDTString());
    assertEquals(dt.getPrecForSvr(), new DmdbIntervalDT(bs).getPrecForSvr());
    // A clone owns its own byte array yet compares equal.
    DmdbIntervalDT copy = (DmdbIntervalDT)dt.clone();
    assertNotSame(dt.getByteArrayValue(), copy.getByteArrayValue());
    assertEquals(dt, copy);
    dt.clear();
    assertArrayEquals(new byte[20], java.util.Arrays.copyOf(dt.convertStrToBs(0), 20));
    assertNotEquals(dt, new DmdbIntervalDT("INTERVAL '3 4:05:06.25' DAY(2) TO SECOND(3)"));
  }

  @Test
  void everyQualifierPrintsBack() throws SQLException
  {
    // Where the literal omits them, the leading precision prints as 9 and the second precision as
    // 6; the fraction is cut, not rounded, so 1.1239 at scale 3 prints 1.123, and a + sign
    // disappears.
    String[][] cases = {
      { "INTERVAL '15' DAY", "INTERVAL '15' DAY(9)" },
      { "INTERVAL '3 4' DAY(2) TO HOUR", "INTERVAL '3 4' DAY(2) TO HOUR" },
      { "INTERVAL -'3 4:05' DAY TO MINUTE", "INTERVAL -'3 4:5' DAY(9) TO MINUTE" },
      { "INTERVAL '7' HOUR(3)", "INTERVAL '7' HOUR(3)" },
      { "INTERVAL '7:30' HOUR TO MINUTE", "INTERVAL '7:30' HOUR(9) TO MINUTE" },
      { "INTERVAL '7:30:15.5' HOUR TO SECOND", "INTERVAL '7:30:15.500000' HOUR(9) TO SECOND(6)" },
      { "INTERVAL -'45' MINUTE(2)", "INTERVAL '-45' MINUTE(2)" },
      { "INTERVAL '45:15' MINUTE TO SECOND(2)", "INTERVAL '45:15.00' MINUTE(9) TO SECOND(2)" },
      { "INTERVAL +'12.05' SECOND(2,3)", "INTERVAL '12.050' SECOND(2,3)" },
      { "INTERVAL '1.1239' SECOND(2,3)", "INTERVAL '1.123' SECOND(2,3)" },
      { "INTERVAL '5.7' SECOND(2,0)", "INTERVAL '5.0' SECOND(2,0)" },
      // second precisions above 6
      { "INTERVAL '1.123456789' SECOND(2,9)", "INTERVAL '1.123456789' SECOND(2,9)" },
      { "INTERVAL '1 2:3:4.987654321' DAY TO SECOND(9)", "INTERVAL '1 2:3:4.987654321' DAY(9) TO SECOND(9)" },
      // fractions that a double loses a digit of
      { "INTERVAL '5.000249' SECOND", "INTERVAL '5.000249' SECOND(9,6)" },
      { "INTERVAL '59:59.000493' MINUTE TO SECOND", "INTERVAL '59:59.000493' MINUTE(9) TO SECOND(6)" },
    };
    for (String[] c : cases)
      assertEquals(c[1], new DmdbIntervalDT(c[0]).toString(), c[0]);
    // precisions given to the constructor win over the literal's
    assertEquals("INTERVAL '1.5' SECOND(4,1)", new DmdbIntervalDT("INTERVAL '1.5' SECOND(2,3)", 4, 1).toString());
    // Constructor precisions also fill in what the literal leaves out, so SECOND with 2, 2 prints
    // as SECOND(2,2).
    assertEquals("INTERVAL '1.29' SECOND(2,2)", new DmdbIntervalDT("INTERVAL '1.29' SECOND", 2, 2).toString());
    assertEquals("INTERVAL '1:2:1.57' HOUR(2) TO SECOND(2)", new DmdbIntervalDT("INTERVAL '1:2:1.57' HOUR TO SECOND", 2, 2).toString());
  }

  @Test
  void malformedLiteralsAreRefused()
  {
    // An unclosed quote, two signs, an unknown unit, an unclosed parenthesis, a missing INTERVAL
    // keyword and null each give 6005.
    for (String s : new String[] { "INTERVAL '5 DAY", "INTERVAL -+'5' DAY", "INTERVAL '5' WEEK", "INTERVAL '5' DAY(", "'5' DAY", null })
      assertEquals(6005, assertThrows(SQLException.class, () -> new DmdbIntervalDT(s)).getErrorCode(), s);
  }
}
