package dm.sql;

import dm.jdbc.dbaccess.Const;
import dm.jdbc.dbaccess.DBError;
import dm.jdbc.util.StringUtil;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * A time of day, held in DmdbDateTime's 12-byte form with a zero date.
 */
public class DmdbTime extends DmdbDateTime
{
  /**
   * Parses "hh:mm:ss[.fraction]"; the fraction is kept to microseconds.
   */
  public DmdbTime(String str, int scale)
    throws SQLException
  {
    super(timeBytes(str, (short)0), 15, scale, (short)0, (short)0);
  }

  /**
   * The 12-byte form of "hh:mm:ss[.fraction]" with the zone tz, refused with -2512 when out of
   * range.
   */
  static byte[] timeBytes(String str, short tz) throws SQLException
  {
    // One or two digits per field; a dot must be followed by at least one digit.
    if (!str.matches("\\d{1,2}:\\d{1,2}:\\d{1,2}(\\.\\d+)?"))
      DBError.throwSQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
    String[] f = StringUtil.split(str, ":.");
    // Padded, then cut to 6 digits: ".5" gives 500000 and ".1234567" gives 123456, truncated, not
    // rounded.
    int msec = f.length > 3 ? Integer.parseInt((f[3] + "00000").substring(0, 6)) : 0;
    byte[] dt = dmdtEncodeTz(1, 1, 1, Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), msec, tz);
    // a time has no date: the placeholder date that the checks needed is cleared
    Arrays.fill(dt, 0, 4, (byte)0);
    return dt;
  }

  /**
   * "hh:mm:ss", then the fraction without its trailing zeros when it is not zero.
   */
  static String timeText(DmdbDateTime dt)
  {
    String text = String.format("%02d:%02d:%02d", dt.getHour(0), dt.getMinute(0), dt.getSecond(0));
    // A fraction of 500000 prints as ".5".
    if (dt.getNano(0) == 0)
      return text;
    return text + "." + String.format("%06d", dt.getNano(0)).replaceAll("0+$", "");
  }

  public String toString()
  {
    return timeText(this);
  }
}
