/*
 * Checks how TypeData converts single Java values into typed members and back. roundTrip builds a
 * record with toStruct, encodes it with recordToBytes and decodes it with bytesToRecord, while
 * member converts one value as the only element of an array. The shared CONN sets the session and
 * database zones that the datetime cases depend on, and DmdbIntervalYM literals are checked at the
 * end.
 */
package dm.sql;

import static org.junit.jupiter.api.Assertions.*;

import dm.jdbc.driver.DmdbClob;
import dm.jdbc.driver.DmdbConnection;
import dm.jdbc.driver.DmdbType;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class TypeDataMemberTest
{
  // the session at UTC+8, the database at UTC
  static final DmdbConnection CONN = new DmdbConnection("UTF-8", (short)480, (short)0);

  static TypeDescriptor type(int dtype, int prec, int scale)
  {
    return new TypeDescriptor(dtype, prec, scale, CONN);
  }

  /**
   * The m_dumyData of each returned TypeData holds the decoded Java value that the tests compare.
   */
  static TypeData[] roundTrip(TypeDescriptor rec, Object... values) throws SQLException
  {
    STRUCT struct = new STRUCT(TypeData.toStruct(values, rec), rec);
    return TypeData.bytesToRecord(TypeData.recordToBytes(struct, rec), null, rec).getAttribsTypeData();
  }

  /**
   * Blob and Clob values are read to their full length, so the comparison sees all of their
   * content.
   */
  static String plain(Object o) throws SQLException
  {
    if (o instanceof byte[])
      return Arrays.toString((byte[])o);
    if (o instanceof Blob)
      return Arrays.toString(((Blob)o).getBytes(1, (int)((Blob)o).length()));
    if (o instanceof Clob)
      return ((Clob)o).getSubString(1, (int)((Clob)o).length());
    return String.valueOf(o);
  }

  @Test
  void everyScalarGroupComesBack() throws SQLException
  {
    // Each qualifier sits above bit 8, the leading precision in bits 4 to 7 and the second
    // precision in the low bits; dt's 2 and 3 print back as DAY(2) TO SECOND(3), and ym's 3 as
    // YEAR(3).
    int ym = (DmdbIntervalDT.QUA_YM << 8) + (3 << 4);
    int dt = (DmdbIntervalDT.QUA_DHMS << 8) + (2 << 4) + 3;
    TypeDescriptor[] members = { type(1, 5, 0), type(2, 20, 0), type(19, 0, 0), type(3, 1, 0), type(6, 5, 0),
      type(7, 10, 0), type(8, 19, 0), type(9, 6, 2), type(10, 0, 0), type(11, 0, 0), type(13, 1, 0),
      type(17, 4, 0), type(18, 10, 0), type(12, 100, 0), type(14, 0, 0), type(15, 0, 6), type(16, 0, 6),
      type(16, 0, 6), type(20, ym, ym), type(21, 0, dt), type(22, 0, 6), type(23, 0, 6), type(19, 0, 0) };
    Object[] in = { "ab", "héllo", "文字", 7, 300, -5, 1L << 40, "-1234.567", 1.5f, 2.25, true, new byte[] { 1, 2 },
      "0A0B", new byte[] { 9, 8, 7 }, "2024-02-29", "10:20:30.5", Timestamp.valueOf("2024-05-10 10:20:30.25"),
      "2024-05-10 10:20:30", "INTERVAL -'1-2' YEAR TO MONTH", "INTERVAL '3 4:05:06.25' DAY(2) TO SECOND(3)",
      "10:20:30.5 +05:30", "2024-05-10 10:20:30",
      new DmdbClob("文字".getBytes(Charset.forName("GBK")), new DmdbConnection("GBK", (short)0, (short)0)) };
    // Outputs follow the inputs by index: ab pads to five characters, -1234.567 rounds to two
    // places, the bytes pad to precision 4, hex 0A0B gives bytes 10 and 11, the TIME drops its
    // fraction, a plain datetime under type 23 gains the session's +08:00, and the GBK Clob reads
    // back as the same characters.
    String[] out = { "ab   ", "héllo", "文字", "1", "300", "-5", "1099511627776", "-1234.57", "1.5", "2.25", "true",
      "[1, 2, 0, 0]", "[10, 11]", "[9, 8, 7]", "2024-02-29", "10:20:30", "2024-05-10 10:20:30.25",
      "2024-05-10 10:20:30.0", "INTERVAL -'1-2' YEAR(3) TO MONTH", "INTERVAL '3 4:5:6.250' DAY(2) TO SECOND(3)",
      "10:20:30.5 +05:30", "2024-05-10 10:20:30 +08:00", "文字" };
    TypeData[] back = roundTrip(new TypeDescriptor(121, members, CONN), in);
    for (int i = 0; i < out.length; i++)
      assertEquals(out[i], plain(back[i].m_dumyData), "member " + i);
  }

  /**
   * Converts one value as the only element of a code-117 array of the given type and returns its
   * Java value.
   */
  static Object member(int dtype, int prec, int scale, Object value) throws SQLException
  {
    return TypeData.toArray(new Object[] { value }, new TypeDescriptor(117, type(dtype, prec, scale), 0, 0, CONN))[0].m_dumyData;
  }

  @Test
  void numericCoercions() throws SQLException
  {
    // Null becomes 0 or false, 0.5 gives 0 and 12 gives 1 in these precision-1 types, non-numeric
    // text gives 0, and for type 13 only the text 0 is false; a bare Object gives 6007.
    assertEquals(0, member(7, 10, 0, null));
    assertEquals(false, member(13, 1, 0, null));
    assertEquals((byte)0, member(3, 1, 0, "0.5"));
    assertEquals((byte)1, member(5, 1, 0, "12"));
    assertEquals((byte)0, member(3, 1, 0, "abc"));
    assertEquals(false, member(13, 1, 0, "0"));
    assertEquals(true, member(13, 1, 0, "0.0"));
    assertEquals(true, member(13, 1, 0, "no"));
    assertEquals(6007, assertThrows(SQLException.class, () -> member(7, 10, 0, new Object())).getErrorCode());
  }

  @Test
  void datesAndTimesGivenToOtherTypes() throws SQLException
  {
    // a Long is milliseconds for a TIME and days for a DATETIME
    assertEquals(new Time(3723000L).toString(), member(15, 0, 0, 3723000L).toString());
    // The member keeps a java.sql.Date, and its encoded buffer, decoded with zero offsets, gives
    // the same instant.
    TypeData ts = TypeData.toArray(new Object[] { 45000L }, new TypeDescriptor(117, type(16, 0, 6), 0, 0, CONN))[0];
    assertEquals(new Timestamp(((Date)ts.m_dumyData).getTime()), new DmdbDateTime(ts.m_dataBuf, 16, 6, (short)0, (short)0).getTimestamp());
    // text keeps the time of a Time or Timestamp
    assertEquals("10:20:30", member(2, 40, 0, Time.valueOf("10:20:30")));
    assertEquals("2024-05-10 10:20:30.5", member(2, 40, 0, Timestamp.valueOf("2024-05-10 10:20:30.5")));
  }

  @Test
  void valuesLongerThanTheirPrecisionAreRefused()
  {
    // Each case exceeds its precision: four characters into 3, three bytes into 2, hex for three
    // bytes into 2, four digits into 3; 0G under precision 4 also fails, each with 6007.
    Object[][] cases = { { 2, 3, "abcd" }, { 1, 3, "abcd" }, { 17, 2, new byte[3] }, { 18, 2, "0A0B0C" },
      { 9, 3, "1234" }, { 18, 4, "0G" } };
    for (Object[] c : cases)
      assertEquals(6007, assertThrows(SQLException.class, () -> member((int)c[0], (int)c[1], 0, c[2])).getErrorCode());
  }

  @Test
  void localTimeZoneDatetimeMovesBetweenZones() throws SQLException
  {
    int local = DmdbType.LOCAL_TIME_ZONE_FLAG | 6;
    TypeDescriptor rec = new TypeDescriptor(121, new TypeDescriptor[] { type(16, 0, local), type(16, 0, local) }, CONN);
    // The Timestamp is taken as session time, 02:00 at UTC+8, while the text carries its own
    // +09:00, so its 10:00 is 01:00 UTC.
    TypeData[] members = TypeData.toStruct(new Object[] { Timestamp.valueOf("2024-05-10 02:00:00"), "2024-05-10 10:00:00 +09:00" }, rec);
    // written in the database's zone, UTC
    assertEquals(Timestamp.valueOf("2024-05-09 18:00:00"), new DmdbDateTime(members[0].m_dataBuf, 16, 6, (short)0, (short)0).getTimestamp());
    assertEquals(Timestamp.valueOf("2024-05-10 01:00:00"), new DmdbDateTime(members[1].m_dataBuf, 16, 6, (short)0, (short)0).getTimestamp());
    // Reading back adds the session's eight hours to each stored value: 18:00 on 9 May becomes
    // 02:00 on 10 May, and 01:00 becomes 09:00, so the text's own zone is not kept.
    TypeData[] back = TypeData.bytesToRecord(TypeData.recordToBytes(new STRUCT(members, rec), rec), null, rec).getAttribsTypeData();
    assertEquals(Timestamp.valueOf("2024-05-10 02:00:00"), back[0].m_dumyData);
    assertEquals(Timestamp.valueOf("2024-05-10 09:00:00"), back[1].m_dumyData);
  }

  @Test
  void emptyTextGivesANullMember() throws SQLException
  {
    // Empty text for each date, time and interval type, and null for the text member, all decode
    // to a null member.
    TypeDescriptor[] members = { type(14, 0, 0), type(15, 0, 0), type(16, 0, 6), type(20, 0, 0), type(21, 0, 0), type(22, 0, 0), type(23, 0, 0), type(2, 5, 0) };
    TypeData[] back = roundTrip(new TypeDescriptor(121, members, CONN), "", "", "", "", "", "", "", null);
    for (TypeData member : back)
      assertNull(member.m_dumyData);
  }

  @Test
  void arrayGivenForAnArrayMemberIsKept() throws SQLException
  {
    // An ARRAY given for an array member is used as it stands and survives the round trip.
    TypeDescriptor ints = new TypeDescriptor(117, type(7, 10, 0), 0, 0, CONN);
    TypeDescriptor rec = new TypeDescriptor(121, new TypeDescriptor[] { ints }, CONN);
    ARRAY array = new ARRAY(TypeData.toArray(new Object[] { 4, 5 }, ints), ints);
    ARRAY back = (ARRAY)roundTrip(rec, array)[0].m_dumyData;
    assertArrayEquals(new Object[] { 4, 5 }, (Object[])back.toJavaArray(back, 2, 7));
  }

  @Test
  void singleValueExpandsIntoAByteArray() throws SQLException
  {
    // A single value given for an array of byte arrays expands into characters: 5 becomes bytes
    // 49, 48 and 49, the digits 1, 0, 1, and ab in a fixed length of 3 pads with a space, byte 32;
    // an INT element array refuses the scalar.
    TypeDescriptor bits = new TypeDescriptor(117, type(17, 1, 0), 0, 0, CONN);
    ARRAY expanded = (ARRAY)TypeData.toArray(new Object[] { 5 }, new TypeDescriptor(117, bits, 0, 0, CONN))[0].m_dumyData;
    assertEquals("[[49], [48], [49]]", Arrays.deepToString(Arrays.stream(expanded.m_arrData).map(d -> d.m_dumyData).toArray()));
    TypeDescriptor fixed = new TypeDescriptor(122, type(18, 1, 0), 3, 0, CONN);
    ARRAY text = (ARRAY)TypeData.toArray(new Object[] { "ab" }, new TypeDescriptor(117, fixed, 0, 0, CONN))[0].m_dumyData;
    assertEquals("[[97], [98], [32]]", Arrays.deepToString(Arrays.stream(text.m_arrData).map(d -> d.m_dumyData).toArray()));
    TypeDescriptor ints = new TypeDescriptor(117, type(7, 10, 0), 0, 0, CONN);
    assertThrows(SQLException.class, () -> TypeData.toArray(new Object[] { 5 }, new TypeDescriptor(117, ints, 0, 0, CONN)));
  }

  @Test
  void intervalYearToMonthLiterals() throws SQLException
  {
    // The precision given to the constructor replaces the literal's, so MONTH(4) prints as
    // MONTH(2), and a sign inside the quotes moves outside them.
    assertEquals("INTERVAL '7' MONTH(2)", new DmdbIntervalYM("interval +'7' month(4)", 2).toString());
    assertEquals("INTERVAL -'5' YEAR(2)", new DmdbIntervalYM("INTERVAL '-5' YEAR", 2).toString());
    // The field text must match the qualifier, only one sign is allowed and the quote must close;
    // each case, and null, gives 6005.
    for (String s : new String[] { "INTERVAL '1-2' YEAR", "INTERVAL '1' YEAR TO MONTH", "INTERVAL '1-2' MONTH TO MONTH", "INTERVAL -'-1' YEAR", "INTERVAL '1 YEAR", null })
      assertEquals(6005, assertThrows(SQLException.class, () -> new DmdbIntervalYM(s, 2)).getErrorCode(), s);
  }
}
