/*
 * Checks DmdbDateTime's text parsing, calendar rules, arithmetic and packed byte forms against
 * java.sql values built by valueOf, so the expected side never passes through the class under
 * test. Values move between text, the byte array from getByteArrayValue, and objects rebuilt from
 * bytes by the five-argument constructor; the add helper chains all three.
 */
package dm.sql;

import static dm.sql.DmdbDateTime.*;
import static org.junit.jupiter.api.Assertions.*;

import dm.jdbc.driver.DmdbType;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import org.junit.jupiter.api.Test;

class DmdbDateTimeTest
{
  /**
   * Sets DmdbType.LOCAL_TIME_ZONE_FLAG on the 6 that other calls pass in the same argument, so
   * paired calls differ only in that flag.
   */
  static final int LOCAL = DmdbType.LOCAL_TIME_ZONE_FLAG | 6;

  @Test
  void valuesFromText() throws SQLException
  {
    DmdbDateTime ts = new DmdbDateTime("2024-05-10 10:20:30.5", 6, DMDT_TIMESTAMP);
    assertEquals(Timestamp.valueOf("2024-05-10 10:20:30.5"), ts.getTimestamp());
    assertEquals(Date.valueOf("2024-05-10"), ts.getDate());
    assertEquals(Time.valueOf("10:20:30"), ts.getTime());
    // The date text drops the month's leading zero, so 05 prints as 5, while the time text pads
    // the fraction to six digits, so .5 becomes .500000.
    assertEquals("2024-5-10", ts.getDateInString());
    assertEquals("10:20:30.500000", ts.getTimeInString());
    // With .005 the fraction's leading zeros must survive: five milliseconds print as 005000, not
    // 500000.
    assertEquals("10:20:30.005000", new DmdbDateTime("2024-05-10 10:20:30.005", 6, DMDT_TIMESTAMP).getTimeInString());
    assertEquals(12, ts.getByteArrayValue().length);
    DmdbDateTime same = new DmdbDateTime("2024-05-10 10:20:30.5", 6, DMDT_TIMESTAMP);
    assertEquals(ts, same);
    assertEquals(ts.hashCode(), same.hashCode());
    DmdbDateTime date = new DmdbDateTime("2024-05-10", 0, DMDT_DATE);
    assertNotEquals(ts, date);
    assertEquals(Date.valueOf("2024-05-10"), date.getDate());
    // fractions that a double loses a digit of
    for (String f : new String[] { ".000249", ".000511" })
      assertEquals(Timestamp.valueOf("2024-01-01 00:00:00" + f), new DmdbDateTime("2024-01-01 00:00:00" + f, 6, DMDT_TIMESTAMP).getTimestamp());
  }

  @Test
  void dateAndTimestampText() throws SQLException
  {
    // Dashes, dots and slashes all work as date separators, and getDateByString drops a time that
    // follows the date.
    for (String s : new String[] { "2024-02-29", "2024.02.29", "2024/02/29 10:00" })
      assertEquals(Date.valueOf("2024-02-29"), getDateByString(s));
    // With LOCAL the +08:00 offset is subtracted, so 10:20:30.25 at +08:00 becomes 02:20:30.25
    // with the fraction kept.
    assertEquals(Timestamp.valueOf("2024-05-10 02:20:30.25"), getTimestampByString("2024-05-10 10:20:30.25 +08:00", 16, LOCAL, 0));
    // without the local-time-zone flag the zone is not applied
    assertEquals(Timestamp.valueOf("2024-05-10 10:20:30"), getTimestampByString("2024-05-10 10:20:30 +08:00", 16, 6, 0));
    Timestamp ts = Timestamp.valueOf("0005-03-04 05:06:07.12");
    // getTimeFromTimestamp pads the fraction to nine digits: .12 gives 120000000 and five
    // milliseconds give 005000000.
    assertEquals("05:06:07.120000000", getTimeFromTimestamp(ts));
    assertEquals("05:06:07.005000000", getTimeFromTimestamp(Timestamp.valueOf("2024-05-10 05:06:07.005")));
    // The result depends only on the argument: the 2024 DATE the method is called on does not
    // show, and the year keeps its zero padding.
    assertEquals("0005-03-04 05:06:07.12", new DmdbDateTime("2024-05-10", 0, DMDT_DATE).getStringFromTimestamp(ts));
  }

  @Test
  void localZoneTextMovesOnTheCalendar() throws SQLException
  {
    // Subtracting the offset can cross a month: 01:00 on 1 March 2024 minus eight hours lands on
    // 29 February, because 2024 is a leap year.
    assertEquals(Timestamp.valueOf("2024-01-15 02:00:00"), getTimestampByString("2024-01-15 10:00:00 +08:00", 16, LOCAL, 0));
    assertEquals(Timestamp.valueOf("2024-02-29 17:00:00"), getTimestampByString("2024-03-01 01:00:00 +08:00", 16, LOCAL, 0));
    assertEquals(Timestamp.valueOf("2024-12-31 18:30:00.5"), getTimestampByString("2024-12-31 23:00:00.5 +04:30", 16, LOCAL, 0));
  }

  @Test
  void refusedText()
  {
    for (String s : new String[] { "2023-02-29", "2024-13-01", "2024-05", "-05-10" })
      assertThrows(SQLException.class, () -> getDateByString(s), s);
    // A five-digit year fails in the constructor with error code 6007.
    assertEquals(6007, assertThrows(SQLException.class, () -> new DmdbDateTime("10000-01-01", 0, DMDT_DATE)).getErrorCode());
    for (String s : new String[] { "2024-05-10", "2024-05-10 25:00:00", "2024-02-30 10:00:00" })
      assertThrows(SQLException.class, () -> getTimestampByString(s, 16, 6, 0), s);
  }

  @Test
  void calendarRules()
  {
    // 2024 and 2000 have a 29 February, but 1900 does not, since it is a century year not
    // divisible by 400.
    assertTrue(checkDate(2024, 2, 29));
    assertTrue(checkDate(2000, 2, 29));
    assertFalse(checkDate(1900, 2, 29));
    assertFalse(checkDate(2023, 2, 29));
    assertFalse(checkDate(2024, 4, 31));
    // checkDate refuses years 0 and 10000, yet dmdt_is_leap_year still answers for year -4.
    assertFalse(checkDate(0, 1, 1));
    assertFalse(checkDate(10000, 1, 1));
    assertTrue(dmdt_is_leap_year(-4));
    assertTrue(checkTime(23, 59, 59, 999999));
    assertFalse(checkTime(24, 0, 0, 0));
    assertFalse(checkTime(0, 0, 0, 1000000));
    // checkTimezone accepts -779 through 780 and also 1000, while 781 and -780 fail.
    assertTrue(checkTimezone((short)780));
    assertTrue(checkTimezone((short)-779));
    assertTrue(checkTimezone((short)1000));
    assertFalse(checkTimezone((short)781));
    assertFalse(checkTimezone((short)-780));
  }

  /**
   * Adds n units of format fmt to the byte form of a precision-6 timestamp, then rebuilds and
   * prints it; Timestamp.toString gives the .0 endings.
   */
  static String add(String ts, int fmt, int n) throws SQLException
  {
    byte[] dt = dmdtAddByFmt(new DmdbDateTime(ts, 6, DMDT_TIMESTAMP).getByteArrayValue(), fmt, n);
    return new DmdbDateTime(dt, 0, 6, (short)0, (short)0).getTimestamp().toString();
  }

  @Test
  void addByFormat() throws SQLException
  {
    // Going by the results, formats 1 to 6 move years, months, days, hours, minutes and seconds, 8
    // moves three months and 10 seven days, so 26 February 2024 plus one is 4 March.
    assertEquals("2025-05-10 10:00:00.0", add("2024-05-10 10:00:00.0", 1, 1));
    assertEquals("2025-02-28 10:00:00.0", add("2024-02-29 10:00:00.0", 1, 1));
    assertEquals("2025-02-28 10:00:00.0", add("2024-11-30 10:00:00.0", 8, 1));
    // A day past the target month's end is clamped: 31 January plus one month gives 29 February in
    // 2024 but 28 February in 2023.
    assertEquals("2024-02-29 10:00:00.0", add("2024-01-31 10:00:00.0", 2, 1));
    assertEquals("2023-02-28 10:00:00.0", add("2023-01-31 10:00:00.0", 2, 1));
    assertEquals("2022-11-30 10:00:00.0", add("2024-01-30 10:00:00.0", 2, -14));
    assertEquals("2024-03-04 10:00:00.0", add("2024-02-26 10:00:00.0", 10, 1));
    assertEquals("2024-02-29 10:00:00.0", add("2024-03-01 10:00:00.0", 3, -1));
    assertEquals("2024-01-01 10:00:00.0", add("2023-12-31 10:00:00.0", 3, 1));
    assertEquals("2025-01-01 00:00:00.0", add("2024-12-31 23:00:00.0", 4, 1));
    assertEquals("2025-01-01 00:00:00.0", add("2024-12-31 23:59:00.0", 5, 1));
    assertEquals("2024-02-29 23:59:00.0", add("2024-03-01 00:00:00.0", 5, -1));
    assertEquals("2024-05-10 10:21:00.0", add("2024-05-10 10:20:59.0", 6, 1));
    // Format 7 counts milliseconds, so adding 600 to 30.5 seconds gives 31.1.
    assertEquals("2024-05-10 10:20:31.1", add("2024-05-10 10:20:30.5", 7, 600));
    // Passing the end of year 9999 is refused with -2512, and so is a bare new byte[8].
    assertEquals(-2512, assertThrows(SQLException.class, () -> add("9999-12-31 23:59:00.0", 5, 1)).getErrorCode());
    assertEquals(-2512, assertThrows(SQLException.class, () -> dmdtAddByFmt(new byte[8], 5, 1)).getErrorCode());
  }

  @Test
  void packedForms() throws SQLException
  {
    DmdbDateTime dt = new DmdbDateTime("2024-05-10 23:20:30.123456", 6, DMDT_TIMESTAMP);
    // dmdtEncodeFast packs to 8 bytes and returns an already packed array as the same instance,
    // which the constructor reads when given 16; dateEncodeFast packs to 3 bytes, read when given
    // 14.
    byte[] fast = dmdtEncodeFast(dt.getByteArrayValue());
    assertEquals(8, fast.length);
    assertSame(fast, dmdtEncodeFast(fast));
    assertEquals(Timestamp.valueOf("2024-05-10 23:20:30.123456"), new DmdbDateTime(fast, 16, 6, (short)0, (short)0).getTimestamp());
    byte[] date = dateEncodeFast(dt.getByteArrayValue());
    assertEquals(3, date.length);
    DmdbDateTime packedDate = new DmdbDateTime(date, 14, 0, (short)0, (short)0);
    assertEquals(Date.valueOf("2024-05-10"), packedDate.getDate());
    assertEquals(new DmdbDateTime(date.clone(), 14, 0, (short)0, (short)0).hashCode(), packedDate.hashCode());
    // a local-time-zone DATETIME is moved from the database's zone (UTC) to the session's (UTC+8)
    assertEquals(Timestamp.valueOf("2024-05-11 07:20:30.123456"), new DmdbDateTime(fast, 16, LOCAL, (short)0, (short)480).getTimestamp());
  }
}
