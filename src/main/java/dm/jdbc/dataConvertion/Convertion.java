package dm.jdbc.dataConvertion;

import dm.jdbc.dbaccess.DBError;
import dm.jdbc.driver.DmdbType;
import dm.sql.DmdbDateTime;
import dm.sql.DmdbIntervalDT;
import dm.sql.DmdbIntervalYM;
import dm.sql.DmdbTime;
import dm.sql.DmdbTimeZone;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * The server's byte layout, little-endian: the low byte comes first.
 */
public class Convertion
{
  public static void setByte(byte[] b, int offset, byte value)
  {
    b[offset] = value;
  }

  public static void setShort(byte[] b, int offset, short value)
  {
    // The short is sign-extended to a long, but only its 2 low bytes are written.
    setLong(b, offset, value, 2);
  }

  public static void setInt(byte[] b, int offset, int value)
  {
    setLong(b, offset, value, 4);
  }

  private static void setLong(byte[] b, int offset, long value, int len)
  {
    // Writes the low len bytes, low byte first, and drops the rest: setShort with -1 writes FF FF.
    for (int i = 0; i < len; i++)
      b[offset + i] = (byte)(value >> 8 * i);
  }

  /**
   * Reads len bytes, unsigned, low byte first.
   */
  private static long getLong(byte[] b, int offset, int len)
  {
    long value = 0;
    for (int i = 0; i < len; i++)
      value |= (b[offset + i] & 0xFFL) << 8 * i;
    return value;
  }

  public static byte getByte(byte[] b, int offset)
  {
    return b[offset];
  }

  public static short getShort(byte[] b, int offset)
  {
    // The cast restores the sign: bytes FF FF read as 65535, then become -1.
    return (short)getLong(b, offset, 2);
  }

  public static int getInt(byte[] b, int offset)
  {
    return (int)getLong(b, offset, 4);
  }

  public static byte[] getBytes(byte[] b, int offset, int len)
  {
    // offset + len past the end of b gives trailing zeros, not an exception, from copyOfRange.
    return Arrays.copyOfRange(b, offset, offset + len);
  }

  public static byte[] getBytes(String str, String encoding) throws SQLException
  {
    try
    {
      return str.getBytes(encoding);
    }
    catch (UnsupportedEncodingException e)
    {
      // An unknown encoding name becomes an SQLException, with the original as its cause.
      throw new SQLException(e.getMessage(), e);
    }
  }

  public static String getString(byte[] b, int offset, int len, String encoding) throws SQLException
  {
    try
    {
      return new String(b, offset, len, encoding);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new SQLException(e.getMessage(), e);
    }
  }

  public static byte[] shortToByteArray(short value)
  {
    return longToByteArray(value, 2);
  }

  public static byte[] IntToByteArray(int value)
  {
    return longToByteArray(value, 4);
  }

  public static byte[] longToByteArray(long value)
  {
    return longToByteArray(value, 8);
  }

  private static byte[] longToByteArray(long value, int len)
  {
    byte[] b = new byte[len];
    setLong(b, 0, value, len);
    return b;
  }

  public static byte[] floatToByteArray(float value)
  {
    return IntToByteArray(Float.floatToIntBits(value));
  }

  public static byte[] doubleToByteArray(double value)
  {
    return longToByteArray(Double.doubleToLongBits(value));
  }

  public static short twoByteToShort(byte[] b)
  {
    return getShort(b, 0);
  }

  public static int fourByteToInt(byte[] b)
  {
    return getInt(b, 0);
  }

  public static long eightByteToLong(byte[] b)
  {
    // All 8 bytes are read, so the sign comes back with the top byte.
    return getLong(b, 0, 8);
  }

  public static float bytesToFloat(byte[] b)
  {
    return Float.intBitsToFloat(fourByteToInt(b));
  }

  public static double bytesToDouble(byte[] b)
  {
    return Double.longBitsToDouble(eightByteToLong(b));
  }

  /**
   * The 3-byte packed date of DmdbDateTime.dateEncodeFast.
   */
  public static byte[] DateToByteArray(DmdbDateTime dt)
  {
    return DmdbDateTime.dateEncodeFast(dt.getByteArrayValue());
  }

  public static Date bytesToDate(byte[] b, int scale, short dbTz, short lTz) throws SQLException
  {
    return new DmdbDateTime(b, 14, scale, dbTz, lTz).getDate();
  }

  /**
   * The 5-byte packed time: hour in bits 0-4, minute 5-10, second 11-16, microseconds 17-36. The
   * date of a packed timestamp takes exactly 3 bytes, so these are the bytes that follow it.
   */
  public static byte[] TimeToByteArray(DmdbTime time)
  {
    return Arrays.copyOfRange(DmdbDateTime.dmdtEncodeFast(time.getByteArrayValue()), 3, 8);
  }

  public static Time bytesToTime(byte[] b, int scale, short dbTz, short lTz) throws SQLException
  {
    return new DmdbDateTime(b, 15, scale, dbTz, lTz).getTime();
  }

  /**
   * The 8-byte packed timestamp. A local-time-zone value is moved from the session's zone to the
   * database's, the reverse of what DmdbDateTime's byte constructor does on reading.
   */
  public static byte[] TimeStampToByteArray(DmdbDateTime dt, int dtype, int scale, short dbTz, short lTz)
    throws SQLException
  {
    byte[] bs = dt.getByteArrayValue();
    if (DmdbType.isLocalTimeZone(dtype, scale))
      bs = DmdbDateTime.dmdtAddByFmt(bs, 5, dbTz - lTz);
    return DmdbDateTime.dmdtEncodeFast(bs);
  }

  public static Timestamp bytesToTimeStamp(byte[] b, int scale, short dbTz, short lTz) throws SQLException
  {
    return new DmdbDateTime(b, 16, scale, dbTz, lTz).getTimestamp();
  }

  public static DmdbTimeZone stringToTimeZone(String str, short tz) throws SQLException
  {
    return new DmdbTimeZone(str, 22, tz);
  }

  /**
   * The packed time followed by the zone in 2 bytes.
   */
  public static byte[] TimeZoneToByteArray(DmdbTimeZone tz)
  {
    return packTimeZone(tz, 3);
  }

  public static DmdbTimeZone bytesToTimeZone(byte[] b, int scale) throws SQLException
  {
    return new DmdbTimeZone(b, 22, scale);
  }

  public static DmdbTimeZone stringToDateTimeZone(String str, short tz) throws SQLException
  {
    return new DmdbTimeZone(str, 23, tz);
  }

  /**
   * The packed timestamp followed by the zone in 2 bytes.
   */
  public static byte[] DateTimeZoneToByteArray(DmdbTimeZone tz)
  {
    return packTimeZone(tz, 0);
  }

  public static DmdbTimeZone bytesToDateTimeZone(byte[] b, int scale) throws SQLException
  {
    return new DmdbTimeZone(b, 23, scale);
  }

  /**
   * The packed timestamp from byte from on, then the zone.
   */
  private static byte[] packTimeZone(DmdbTimeZone tz, int from)
  {
    byte[] dt = tz.getByteArrayValue();
    // A DATETIME (from 0) gives 8 timestamp bytes and 2 zone bytes; a TIME (from 3) gives 5 time
    // bytes and 2 zone bytes.
    byte[] ret = new byte[10 - from];
    System.arraycopy(DmdbDateTime.dmdtEncodeFast(dt), from, ret, 0, 8 - from);
    // The zone is copied as it sits at bytes 10 and 11 of the 12-byte form.
    System.arraycopy(dt, 10, ret, 8 - from, 2);
    return ret;
  }

  /**
   * Years, months, then prec, 4 bytes each.
   */
  public static byte[] InterYMToByteArray(DmdbIntervalYM ym, int prec)
  {
    // Each field is 4 bytes, low byte first: years at 0, months at 4, prec at 8.
    byte[] b = new byte[12];
    setInt(b, 0, ym.getYear());
    setInt(b, 4, ym.getMonth());
    setInt(b, 8, prec);
    return b;
  }

  /**
   * The leading precision is in bits 4 to 7 of prec.
   */
  public static DmdbIntervalYM bytesToInterYM(byte[] b, int prec)
  {
    // Only bits 4 to 7 count: prec 0x1A5 gives leading precision 0xA, that is 10.
    return new DmdbIntervalYM(b, prec >> 4 & 0x0F);
  }

  /**
   * The 24 bytes DmdbIntervalDT documents, with scale as the packed precision at offset 20.
   */
  public static byte[] InterDtToByteArray(DmdbIntervalDT dt, int scale)
  {
    // The clone keeps the write at offset 20 out of the array that getByteArrayValue returned.
    byte[] b = dt.getByteArrayValue().clone();
    setInt(b, 20, scale);
    return b;
  }

  /**
   * The second precision is the low nibble of scale, the leading precision the next one.
   */
  public static DmdbIntervalDT bytesToInterDT(byte[] b, int scale)
  {
    // Scale 0x26 gives leading precision 2 and second precision 6.
    return new DmdbIntervalDT(b, scale >> 4 & 0x0F, scale & 0x0F);
  }

  /**
   * A decimal (types 9 and 24) is its unscaled value at the member's scale, rounded half up, as a
   * two's-complement integer of as many bytes as it needs, low byte first. An empty text is zero;
   * more digits than prec are refused with 6007.
   */
  public static byte[] BigDecimalToByteArray(String str, int prec, int scale) throws SQLException
  {
    // Text that BigDecimal can't parse throws NumberFormatException, not SQLException.
    BigDecimal value = str.length() == 0 ? BigDecimal.ZERO : new BigDecimal(str);
    // Rounding comes before the check, so the check sees the stored digits: 9.995 at scale 2
    // becomes 10.00, four digits, refused when prec is 3.
    value = value.setScale(scale, RoundingMode.HALF_UP);
    if (value.precision() > prec)
      DBError.throwSQLException(6007);
    // toByteArray is big-endian with the fewest bytes, so 255 gives 00 FF and is stored as FF 00.
    return reverse(value.unscaledValue().toByteArray());
  }

  public static BigDecimal bytesToBigDecimal(byte[] b, int scale, int prec)
  {
    // The bytes are turned back to big-endian and read as signed: a lone FF is -1.
    return new BigDecimal(new BigInteger(reverse(b)), scale);
  }

  private static byte[] reverse(byte[] b)
  {
    byte[] ret = new byte[b.length];
    for (int i = 0; i < b.length; i++)
      ret[i] = b[b.length - 1 - i];
    return ret;
  }

  /**
   * A binary value as hexadecimal text, for a character member.
   */
  public static byte[] binaryArrToString(byte[] b, int prec, int dtype)
  {
    // Two upper-case digits per byte: bytes 0A FF give "0AFF".
    return HexFormat.of().withUpperCase().formatHex(b).getBytes();
  }
}
