package dm.sql;

import dm.jdbc.dataConvertion.Convertion;
import dm.jdbc.dbaccess.Const;
import dm.jdbc.dbaccess.DBError;
import dm.jdbc.util.StringUtil;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A TIME (type 22) or DATETIME (type 23) with its zone offset in minutes, held in DmdbDateTime's
 * 12-byte form with the zone in bytes 10 and 11. A TIME keeps a zero date.
 */
public class DmdbTimeZone extends DmdbDateTime
{
  /**
   * Reads what Convertion.TimeZoneToByteArray (type 22) or DateTimeZoneToByteArray (type 23)
   * writes: the packed time or timestamp, then the zone in 2 bytes.
   */
  public DmdbTimeZone(byte[] packed, int dtype, int scale)
    throws SQLException
  {
    super(unpack(packed, dtype), dtype, scale, (short)0, (short)0);
  }

  /**
   * Parses "hh:mm:ss[.f] [+|-]hh[:mm]" (type 22) or "yyyy-mm-dd hh:mm:ss[.f] [+|-]hh[:mm]" (type
   * 23); a text without a zone takes tz.
   */
  public DmdbTimeZone(String str, int dtype, short tz)
    throws SQLException
  {
    // The parsed value always gets scale 6.
    super(parse(str.trim(), dtype, tz), dtype, 6, (short)0, (short)0);
  }

  private static byte[] unpack(byte[] packed, int dtype) throws SQLException
  {
    // A packed time is the packed timestamp without its 3 date bytes, so it is read as one whose
    // date is zero.
    int dateLen = dtype == 22 ? 3 : 0;
    byte[] fast = new byte[8];
    System.arraycopy(packed, 0, fast, dateLen, 8 - dateLen);
    byte[] dt = new DmdbDateTime(fast, dtype, 0, (short)0, (short)0).dmdtDecodeFast();
    // The zone follows the packed value: at offset 5 for a TIME, 8 for a DATETIME.
    Convertion.setShort(dt, 10, Convertion.getShort(packed, 8 - dateLen));
    return dt;
  }

  private static byte[] parse(String str, int dtype, short tz) throws SQLException
  {
    // The last blank-separated token counts as the zone only when it starts with a sign; otherwise
    // the whole text is the value and tz is kept.
    String zone = str.substring(str.lastIndexOf(' ') + 1);
    if (zone.startsWith("+") || zone.startsWith("-"))
    {
      if (!zone.matches("[+-]\\d{1,2}(:\\d{1,2})?"))
        DBError.throwSQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
      String[] hm = StringUtil.split(zone.substring(1), ":");
      // "+05:30" gives 330 and "-8" gives -480. Two digits are allowed per field, so minutes above
      // 59 pass.
      int minutes = Integer.parseInt(hm[0]) * 60 + (hm.length > 1 ? Integer.parseInt(hm[1]) : 0);
      tz = (short)(zone.startsWith("-") ? -minutes : minutes);
      str = str.substring(0, str.lastIndexOf(' ')).trim();
    }
    if (dtype == 22)
      return DmdbTime.timeBytes(str, tz);
    Timestamp ts = getTimestampByString(str, dtype, 0, tz);
    // Timestamp counts years from 1900 and months from 0. Nanoseconds are cut to microseconds.
    return dmdtEncodeTz(ts.getYear() + 1900, ts.getMonth() + 1, ts.getDate(), ts.getHours(), ts.getMinutes(),
      ts.getSeconds(), ts.getNanos() / 1000, tz);
  }

  public short getTimeZone()
  {
    return Convertion.getShort(getByteArrayValue(), 10);
  }

  /**
   * "hh:mm:ss[.f] +hh:mm", with "yyyy-mm-dd " before it for a DATETIME.
   */
  public String toString()
  {
    int tz = getTimeZone();
    // A zero year marks a TIME, so no date is printed.
    String date = getYear() == 0 ? "" : String.format("%04d-%02d-%02d ", getYear(), getMonth(), getDay());
    // tz -330 prints " -05:30".
    return date + DmdbTime.timeText(this) + String.format(" %c%02d:%02d", tz < 0 ? '-' : '+', Math.abs(tz) / 60, Math.abs(tz) % 60);
  }
}
