/*
 * Holds a date, time or timestamp value as raw bytes and converts it to and from java.sql types
 * and text. The 12-byte form keeps year (two bytes), month, day, hour, minute, second, a
 * three-byte microsecond fraction and a two-byte zone offset in minutes; packed forms keep the
 * same fields as bit fields, 3 bytes for a date and 8 for a timestamp. Each getter checks whether
 * the array is 12 bytes long and otherwise extracts bits through getBit. Static helpers validate
 * and encode fields, parse text, and add signed amounts in a chosen unit, with days going through
 * an absolute day count.
 */
package dm.sql;

import dm.jdbc.dataConvertion.Convertion;
import dm.jdbc.dbaccess.Const;
import dm.jdbc.dbaccess.DBError;
import dm.jdbc.driver.DmdbType;
import dm.jdbc.util.StringUtil;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

public class DmdbDateTime implements Cloneable
{
  /**
   * Packed date layout: a 15-bit year from bit 0, a 4-bit month from bit 15 and a 5-bit day from
   * bit 19, 24 bits in all; DMDT_DATE_SIZE is also the bit where a packed timestamp's time fields
   * begin.
   */
  final int DMDT_YEAR_POS = 0;
  final int DMDT_YEAR_LEN = 15;
  final int DMDT_MONTH_POS = 15;
  final int DMDT_MONTH_LEN = 4;
  final int DMDT_DAY_POS = 19;
  final int DMDT_DAY_LEN = 5;
  final int DMDT_DATE_SIZE = 24;
  /**
   * Time fields relative to their start: hour 5 bits, minute 6, second 6 and a 20-bit microsecond
   * fraction ending at bit 37; with the 24 date bits that makes the 61 bits dmdtEncodeFast fits in
   * eight bytes.
   */
  final int DMDT_HOUR_POS = 0;
  final int DMDT_HOUR_LEN = 5;
  final int DMDT_MIN_POS = 5;
  final int DMDT_MIN_LEN = 6;
  final int DMDT_SEC_POS = 11;
  final int DMDT_SEC_LEN = 6;
  final int DMDT_MSEC_POS = 17;
  final int DMDT_MSEC_LEN = 20;
  /**
   * The length picks the layout the getters read: 12 means unpacked fields, any other length means
   * bit fields.
   */
  byte[] dateTime = new byte[3];
  public static final int DMDT_DATE = 0;
  public static final int DMDT_TIME = 1;
  public static final int DMDT_TIMESTAMP = 2;
  /**
   * Read only by getTimeInString.
   */
  private int prec = 0;

  /**
   * For dtype 16 with a local-time-zone scale, the value is unpacked by dmdtDecodeFast, which
   * reads the time from bit 24, and shifted by lTz - dbTz minutes (unit 5 of dmdtAddByFmt). With
   * dbTz 0 and lTz 480, 22:30 becomes 06:30 on the next day. The stored array is then 12 bytes
   * long with a zero offset.
   */
  public DmdbDateTime(byte[] dt, int dtype, int scale, short dbTz, short lTz)
    throws SQLException
  {
    this.prec = scale;
    this.dateTime = dt;
    if (dtype == 16)
      if (DmdbType.isLocalTimeZone(dtype, scale))
      {
        byte[] temp = dmdtDecodeFast();
        this.dateTime = dmdtAddByFmt(temp, 5, lTz - dbTz);
      }
  }

  /**
   * Hashes the text form instead of the bytes.
   */
  public int hashCode()
  {
    // a 3-byte packed date holds no time
    String strVal = this.dateTime.length == 3 ? getDateInString() : getDateInString() + " " + getTimeInString();
    return strVal.hashCode();
  }

  /**
   * Compares raw bytes, so the same moment held in the 12-byte and in a packed form is unequal.
   */
  public boolean equals(Object o)
  {
    if (o == null) return false;
    if (!(o instanceof DmdbDateTime)) return false;
    DmdbDateTime tm = (DmdbDateTime)o;
    byte[] bs = tm.dateTime;
    if (this.dateTime.length != bs.length) return false;
    int len = this.dateTime.length;
    for (int i = 0; i < len; i++) {
      if (this.dateTime[i] != bs[i])
        return false;
    }
    return true;
  }

  /**
   * Builds the 12-byte form. DMDT_DATE splits on '-' into year, month and day; DMDT_TIMESTAMP
   * reads seven fields from StringUtil.split with "-: .", the last being the fraction digits. A
   * year above 9999 raises error 6007, and parse failures or values beyond the byte range raise
   * NumberFormatException. Any other flag leaves all twelve bytes zero.
   */
  public DmdbDateTime(String str, int prec, int flag)
    throws SQLException
  {
    this.prec = prec;
    this.dateTime = new byte[12];
    if (flag == DMDT_DATE) {
      String[] subStr = StringUtil.split(str, "-");
      short year = Short.parseShort(subStr[0]);
      if (year > 9999) {
        DBError.throwSQLException(6007);
      }
      byte month = Byte.parseByte(subStr[1]);
      byte day = Byte.parseByte(subStr[2]);
      byte[] y = Convertion.shortToByteArray(year);
      this.dateTime[0] = y[0];
      this.dateTime[1] = y[1];
      this.dateTime[2] = month;
      this.dateTime[3] = day;
    }
    else if (flag == DMDT_TIMESTAMP) {
      String[] subStr = StringUtil.split(str, "-: .");
      short year = Short.parseShort(subStr[0]);
      if (year > 9999) {
        DBError.throwSQLException(6007);
      }
      byte month = Byte.parseByte(subStr[1]);
      byte day = Byte.parseByte(subStr[2]);
      byte[] y = Convertion.shortToByteArray(year);
      this.dateTime[0] = y[0];
      this.dateTime[1] = y[1];
      this.dateTime[2] = month;
      this.dateTime[3] = day;
      byte hour = Byte.parseByte(subStr[3]);
      byte minute = Byte.parseByte(subStr[4]);
      byte sec = Byte.parseByte(subStr[5]);
      this.dateTime[4] = hour;
      this.dateTime[5] = minute;
      this.dateTime[6] = sec;
      // The digits are read as a decimal after "0." and moved six places, with intValue truncating
      // the rest: "5" gives 500000 and "1234567" gives 123456.
      StringBuffer strNano = new StringBuffer(10);
      strNano.append("0");
      strNano.append(".");
      strNano.append(subStr[6]);
      int nano = new BigDecimal(strNano.toString()).movePointRight(6).intValue();
      // Only three bytes are copied; 999999 is below 2^24, so any microsecond count fits.
      byte[] msec = Convertion.IntToByteArray(nano);
      System.arraycopy(msec, 0, this.dateTime, 7, 3);
    }
  }

  public byte[] getByteArrayValue()
  {
    return this.dateTime;
  }

  /**
   * Two-byte short from bytes 0 and 1 when unpacked, otherwise the low 15 bits.
   */
  short getYear()
  {
    int year;
    if (this.dateTime.length == 12) {
      byte[] byte_tmp = new byte[2];
      byte_tmp[0] = this.dateTime[0];
      byte_tmp[1] = this.dateTime[1];
      year = Convertion.twoByteToShort(byte_tmp);
    }
    else
    {
      year = getBit(this.dateTime, DMDT_YEAR_POS, DMDT_YEAR_LEN);
    }return (short)year;
  }

  /**
   * getMonth and getDay read byte 2 or 3 when unpacked, otherwise the 4-bit field at bit 15 or the
   * 5-bit field at bit 19; both give calendar values, month starting at 1.
   */
  byte getMonth() {
    int month;
    if (this.dateTime.length == 12) {
      month = this.dateTime[2];
    }
    else
    {
      month = getBit(this.dateTime, DMDT_MONTH_POS, DMDT_MONTH_LEN);
    }return (byte)month;
  }

  byte getDay() {
    int day;
    if (this.dateTime.length == 12) {
      day = this.dateTime[3];
    }
    else
    {
      day = getBit(this.dateTime, DMDT_DAY_POS, DMDT_DAY_LEN);
    }return (byte)day;
  }

  /**
   * The offset is the bit where time fields start: callers pass 0 for getTime and getTimeInString
   * and DMDT_DATE_SIZE (24) for a packed timestamp. It is ignored for the 12-byte form, and the
   * minute, second and fraction getters take it the same way.
   */
  byte getHour(int offset) { int hour;
    if (this.dateTime.length == 12) {
      hour = this.dateTime[4];
    }
    else
    {
      hour = getBit(this.dateTime, offset + DMDT_HOUR_POS, DMDT_HOUR_LEN);
    }return (byte)hour;
  }

  byte getMinute(int offset) {
    int minute;
    if (this.dateTime.length == 12) {
      minute = this.dateTime[5];
    }
    else
    {
      minute = getBit(this.dateTime, offset + DMDT_MIN_POS, DMDT_MIN_LEN);
    }return (byte)minute;
  }

  byte getSecond(int offset) {
    int second;
    if (this.dateTime.length == 12) {
      second = this.dateTime[6];
    }
    else
    {
      second = getBit(this.dateTime, offset + DMDT_SEC_POS, DMDT_SEC_LEN);
    }return (byte)second;
  }

  /**
   * The result counts microseconds: getTimestamp multiplies it by 1000. Unpacked bytes 7 to 9 go
   * to the front of a zeroed four-byte buffer before conversion.
   */
  int getNano(int offset) {
    int nano;
    if (this.dateTime.length == 12) {
      byte[] msec = new byte[4];
      System.arraycopy(this.dateTime, 7, msec, 0, 3);
      nano = Convertion.fourByteToInt(msec);
    }
    else {
      nano = getBit(this.dateTime, offset + DMDT_MSEC_POS, DMDT_MSEC_LEN);
    }return nano;
  }

  /**
   * The deprecated constructor takes years since 1900 and a zero-based month: 2024-03-05 becomes
   * Date(124, 2, 5).
   */
  public final Date getDate() {
    return new Date(getYear() - 1900, getMonth() - 1, getDay());
  }

  public final Time getTime()
  {
    return new Time(getHour(0), getMinute(0), getSecond(0));
  }

  /**
   * 9:5:3 with 1500 microseconds and a nonzero scale prints as 09:05:03.001500.
   */
  public final String getTimeInString() {
    int hour = getHour(0);
    int min = getMinute(0);
    int sec = getSecond(0);
    int nano = getNano(0);

    String h = String.valueOf(hour);
    String m = String.valueOf(min);
    String s = String.valueOf(sec);
    String n = String.format("%06d", nano);

    if (h.length() < 2) {
      h = "0" + h;
    }
    if (m.length() < 2) {
      m = "0" + m;
    }
    if (s.length() < 2) {
      s = "0" + s;
    }
    // A scale of 0 leaves the fraction out. Otherwise the fraction is appended as the stored
    // microseconds, zero padded to six digits.
    if (this.prec == 0) {
      return h + ':' + m + ':' + s;
    }

    return h + ':' + m + ':' + s + '.' + n;
  }

  /**
   * No zero padding: 2024, 3, 5 gives "2024-3-5".
   */
  public final String getDateInString()
  {
    int year = getYear();
    int month = getMonth();
    int day = getDay();

    return year + "-" + month + "-" + day;
  }

  public final String getTimeOfTimestamp()
  {
    int hour = getHour(DMDT_DATE_SIZE);
    int min = getMinute(DMDT_DATE_SIZE);
    int sec = getSecond(DMDT_DATE_SIZE);

    String h = String.valueOf(hour);
    String m = String.valueOf(min);
    String s = String.valueOf(sec);

    if (h.length() < 2) {
      h = "0" + h;
    }
    if (m.length() < 2) {
      m = "0" + m;
    }
    if (s.length() < 2) {
      s = "0" + s;
    }
    return h + ':' + m + ':' + s;
  }

  /**
   * Date.toString gives zero-padded yyyy-mm-dd, so the joined text suits Timestamp.valueOf; the
   * microseconds are then set as nanoseconds, 1500 becoming 1500000.
   */
  public final Timestamp getTimestamp()
  {
    String str = getDate() + " " + getTimeOfTimestamp();
    Timestamp ts = Timestamp.valueOf(str);
    ts.setNanos(getNano(DMDT_DATE_SIZE) * 1000);
    return ts;
  }

  /**
   * Only the text before the first space (if not at index 0) is parsed. The separator is the first
   * of '-', '.' or '/' found twice; the year must be non-empty and something must follow the
   * second separator, so "2024/3/5" yields 2024-03-05. Bad shapes and invalid dates raise
   * SQLException; non-numeric parts raise NumberFormatException.
   */
  public static Date getDateByString(String s) throws SQLException {
    if (s == null)
      throw new IllegalArgumentException();
    int dividingSpace = s.indexOf(' ');
    if (dividingSpace > 0) {
      s = s.substring(0, dividingSpace);
    }
    int firstDash = s.indexOf('-');
    int secondDash = s.indexOf('-', firstDash + 1);
    if ((firstDash < 0) || (secondDash < 0)) {
      firstDash = s.indexOf('.');
      secondDash = s.indexOf('.', firstDash + 1);
    }
    if ((firstDash < 0) || (secondDash < 0)) {
      firstDash = s.indexOf('/');
      secondDash = s.indexOf('/', firstDash + 1);
    }
    if ((firstDash > 0) & (secondDash > 0) & (secondDash < s.length() - 1))
    {
      int year = Integer.parseInt(s.substring(0, firstDash)) - 1900;
      int month = Integer.parseInt(s.substring(firstDash + 1, secondDash)) - 1;
      int day = Integer.parseInt(s.substring(secondDash + 1));
      if (!checkDate(year + 1900, month + 1, day))
      {
        throw new SQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
      }

      return new Date(year, month, day);
    }
  
    throw new SQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
  }

  /**
   * Gregorian rule on the absolute value: 2000 and 2024 are leap years, 1900 is not.
   */
  public static boolean dmdt_is_leap_year(int year)
  {
    if (year < 0)
      year = -year;
    if (year % 4 == 0) {
      if ((year % 100 == 0) && (year % 400 != 0))
        return false;
      return true;
    }
    return false;
  }

  /**
   * Year 1 to 9999, month 1 to 12, day within that month; February allows 29 only in leap years,
   * so (2023, 2, 29) fails.
   */
  public static boolean checkDate(int year, int month, int day)
  {
    if ((year > 9999) || (year < 1))
      return false;
    if ((month > 12) || (month < 1))
      return false;
    switch (month) {
    case 1:
    case 3:
    case 5:
    case 7:
    case 8:
    case 10:
    case 12:
      if ((day > 31) || (day < 1))
        return false; break;
    case 4:
    case 6:
    case 9:
    case 11:
      if ((day > 30) || (day < 1))
        return false; break;
    case 2:
      if (dmdt_is_leap_year(year)) {
        if ((day > 29) || (day < 1))
          return false;
      }
      else
        if ((day > 28) || (day < 1)) {
          return false;
        }
      break;
    default:
      return true;
    }
    return true;
  }

  public static boolean checkTime(int hour, int min, int sec, int msec)
  {
    if ((hour > 23) || (min > 59) || (sec > 59) || (msec > 999999))
      return false;
    return true;
  }

  /**
   * Offset in minutes as built by getTimestampByString: -779 to 780, i.e. -12:59 to +13:00, plus
   * the separate value 1000.
   */
  public static boolean checkTimezone(short tz)
  {
    if ((tz < -779) || (tz > 780))
    {
      if (tz != 1000)
        return false;
    }
    return true;
  }

  /**
   * Expects one space between date and time and an optional second space before a zone offset; a
   * date alone gives one component and is rejected. The time is h:m:s with an optional fraction of
   * up to nine digits. With a zone and a local-time-zone type, the fields are moved from that zone
   * to ltz.
   */
  public static Timestamp getTimestampByString(String s, int dtype, int scale, int ltz)
    throws SQLException
  {
    String date_s = null;
    String time_s = null;
    String nanos_s = null;
    String tz_s = null;
    int year = 0;
    int month = 0;
    int day = 0;
    int hour = 0;
    int minute = 0;
    int second = 0;
    int a_nanos = 0;
    int firstColon = 0;
    int secondColon = 0;
    int period = 0;
    String zeros = "000000000";

    if (s == null) {
      throw new IllegalArgumentException("null string");
    }
    s = s.trim();
    String[] comps = s.split(" ");
    if (comps.length > 0) {
      switch (comps.length) {
      case 2:
        date_s = comps[0];
        time_s = comps[1];
        break;
      case 3:
        date_s = comps[0];
        time_s = comps[1];
        tz_s = comps[2];
        break;
      default:
        throw new SQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
      }

      int firstDash = date_s.indexOf('-');
      int secondDash = date_s.indexOf('-', firstDash + 1);
      if ((firstDash < 0) || (secondDash < 0)) {
        firstDash = s.indexOf('.');
        secondDash = s.indexOf('.', firstDash + 1);
      }
      if ((firstDash < 0) || (secondDash < 0)) {
        firstDash = s.indexOf('/');
        secondDash = s.indexOf('/', firstDash + 1);
      }

      if (time_s != null) {
        firstColon = time_s.indexOf(':');
        secondColon = time_s.indexOf(':', firstColon + 1);
        period = time_s.indexOf('.', secondColon + 1);
      }
      else {
        throw new SQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
      }

      if (!((firstDash > 0) & (secondDash > 0) & (secondDash < date_s.length() - 1)))
      {
        throw new SQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
      }
      year = Integer.parseInt(date_s.substring(0, firstDash)) - 1900;
      month = Integer.parseInt(date_s.substring(firstDash + 1, secondDash)) - 1;
      day = Integer.parseInt(date_s.substring(secondDash + 1));

      // Both colons are required, the hour non-empty and a character after the second colon:
      // "9:5:3" passes, "9:5:" fails.
      if (!((firstColon > 0) & (secondColon > 0) & (secondColon < time_s.length() - 1)))
      {
        throw new SQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
      }
      hour = Integer.parseInt(time_s.substring(0, firstColon));
      minute = Integer.parseInt(time_s.substring(firstColon + 1, secondColon));

      // The fraction is right-padded to nine digits, so ".5" gives 500000000 ns and ".000123"
      // gives 123000 ns. A trailing period, more than nine digits or a non-digit first character
      // is rejected.
      if ((period > 0) & (period < time_s.length() - 1)) {
        second = Integer.parseInt(time_s.substring(secondColon + 1, period));
        nanos_s = time_s.substring(period + 1);
        if (nanos_s.length() > 9) {
          throw new SQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
        }

        if (!Character.isDigit(nanos_s.charAt(0))) {
          throw new SQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
        }

        nanos_s += zeros.substring(0, 9 - nanos_s.length());
        a_nanos = Integer.parseInt(nanos_s);
      }
      else {
        if (period > 0) {
          throw new SQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
        }

        second = Integer.parseInt(time_s.substring(secondColon + 1));
      }

      if (!checkDate(year + 1900, month + 1, day))
      {
        throw new SQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
      }if ((hour > 24) || (hour < 0) || (minute > 60) || (minute < 0) || (second > 60) || (second < 0))
      {
        throw new SQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
      }
    } else {
      int dashIndex = s.indexOf('-');
      int dotIndex = s.indexOf('.');
      int slashIndex = s.indexOf('/');

      if ((dashIndex > 0) || (dotIndex > 0) || (slashIndex > 0))
      {
        try
        {
          int firstDash = s.indexOf('-');
          int secondDash = s.indexOf('-', firstDash + 1);
          if ((firstDash < 0) || (secondDash < 0)) {
            firstDash = s.indexOf('.');
            secondDash = s.indexOf('.', firstDash + 1);
          }
          if ((firstDash < 0) || (secondDash < 0)) {
            firstDash = s.indexOf('/');
            secondDash = s.indexOf('/', firstDash + 1);
          }

          if (!((firstDash > 0) & (secondDash > 0) & (secondDash < s.length() - 1)))
          {
            throw new SQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
          }
          year = Integer.parseInt(s.substring(0, firstDash)) - 1900;
          month = Integer.parseInt(s.substring(firstDash + 1, secondDash)) - 1;
          day = Integer.parseInt(s.substring(secondDash + 1));
          if (!checkDate(year + 1900, month + 1, day))
          {
            throw new SQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
          }
        }
        catch (Exception ex) {
          throw new SQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
        }
      }
      else try {
          Time t = Time.valueOf(s);
          hour = t.getHours();
          minute = t.getMinutes();
          second = t.getSeconds();
          day = 1;
        }
        catch (Exception ex) {
          throw new SQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
        }
    }

    // Without a zone, or for other types, the written wall-clock fields are returned unchanged.
    if ((tz_s != null) && (DmdbType.isLocalTimeZone(dtype, scale)))
    {
      boolean neg = false;
      if (tz_s.startsWith("-")) {
        neg = true;
      }
      if ((tz_s.startsWith("-")) || (tz_s.startsWith("+"))) {
        tz_s = tz_s.substring(1).trim();
      }
      // After an optional sign the offset is "h" or "h:m", turned into minutes: "+05:30" gives
      // 330, "-08" gives -480. A second sign as in "+-5" gives a negative total, rejected before
      // the sign is applied.
      String[] hm = tz_s.split(":");
      short tzh = 0; short tzm = 0;
      switch (hm.length) {
      case 1:
        tzh = Short.parseShort(hm[0].trim());
        break;
      case 2:
        tzh = Short.parseShort(hm[0].trim());
        tzm = Short.parseShort(hm[1].trim());
        break;
      default:
        throw new SQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
      }

      // Offsets outside checkTimezone's range make dmdtEncodeTz raise -2512: "+14:00" gives 840.
      short ownTz = (short)(tzh * 60 + tzm);
      if (ownTz < 0) {
        throw new SQLException(Const.res.getString("error.invalidDateTimeTypeFormat"));
      }

      if (neg)
        ownTz = (short)(ownTz * -1);

      // The 12-byte form takes the calendar year and month and the fraction in microseconds.
      byte[] org = dmdtEncodeTz(year + 1900, month + 1, day, hour, minute, second, a_nanos / 1000, ownTz);

      // Adds ltz - ownTz minutes with carries. With ltz 0, "2024-01-01 23:30:00 +08:00" gives -480
      // and ends at 15:30 the same day.
      byte[] lorg = dmdtAddByFmt(org, 5, ltz - ownTz);
      year = Convertion.getShort(lorg, 0) - 1900;
      month = Convertion.getByte(lorg, 2) - 1;
      day = Convertion.getByte(lorg, 3);
      hour = Convertion.getByte(lorg, 4);
      minute = Convertion.getByte(lorg, 5);
      second = Convertion.getByte(lorg, 6);

      // The fraction returns in microseconds and is multiplied by 1000, so .123456789 comes back
      // as 123456000 ns.
      a_nanos = ((Convertion.getByte(lorg, 7) & 0xFF) + ((Convertion.getByte(lorg, 8) & 0xFF) << 8) + ((Convertion.getByte(lorg, 9) & 0xFF) << 16)) * 1000;
    }

    return new Timestamp(year, month, day, hour, minute, second, a_nanos);
  }

  public static String getTimeFromTimestamp(Timestamp ts)
  {
    int hour = ts.getHours();
    int min = ts.getMinutes();
    int sec = ts.getSeconds();
    int msec = ts.getNanos();

    String h = String.valueOf(hour);
    String m = String.valueOf(min);
    String s = String.valueOf(sec);

    if (h.length() < 2) {
      h = "0" + h;
    }
    if (m.length() < 2) {
      m = "0" + m;
    }
    if (s.length() < 2) {
      s = "0" + s;
    }
    // The fraction is appended as the nanosecond count, zero padded to nine digits.
    return h + ':' + m + ':' + s + '.' + String.format("%09d", msec);
  }

  /**
   * Years below 1000 are padded to four digits (5 gives "0005"); other fields to two.
   */
  public String getStringFromTimestamp(Timestamp ts)
  {
    int year = ts.getYear() + 1900;
    int month = ts.getMonth() + 1;
    int day = ts.getDate();
    int hour = ts.getHours();
    int minute = ts.getMinutes();
    int second = ts.getSeconds();
    int nanos = ts.getNanos();
    String zeros = "000000000";
    String yearZeros = "0000";

    String yearString = null;
    String monthString = null;
    String dayString = null;
    String hourString = null;
    String minuteString = null;
    String secondString = null;
    String nanosString = null;
    char[] nanosChar = null;

    if (year < 1000) {
      yearString = String.valueOf(year);
      yearString = yearZeros.substring(0, 4 - yearString.length()) + yearString;
    }
    else
    {
      yearString = String.valueOf(year);
    }
    if (month < 10)
      monthString = "0" + month;
    else
      monthString = Integer.toString(month);
    if (day < 10)
      dayString = "0" + day;
    else
      dayString = Integer.toString(day);
    if (hour < 10)
      hourString = "0" + hour;
    else
      hourString = Integer.toString(hour);
    if (minute < 10)
      minuteString = "0" + minute;
    else
      minuteString = Integer.toString(minute);
    if (second < 10)
      secondString = "0" + second;
    else
      secondString = Integer.toString(second);
    // A nonzero count is padded to nine digits and trailing zeros cut: 120000000 gives "12", 5
    // gives "000000005". The scan from index 8 stops since a nonzero count has a nonzero digit.
    if (nanos != 0) {
      nanosString = Integer.toString(nanos);

      nanosString = zeros.substring(0, 9 - nanosString.length()) + nanosString;
      nanosChar = new char[nanosString.length()];
      nanosString.getChars(0, nanosString.length(), nanosChar, 0);
      // drop trailing zeros of the fraction
      int truncIndex;
      for (truncIndex = 8; nanosChar[truncIndex] == '0'; truncIndex--) {}
      nanosString = new String(nanosChar, 0, truncIndex + 1);
    }
    else
    {
      nanosString = "0";
    }

    StringBuffer timestampBuf = new StringBuffer();
    timestampBuf.append(yearString);
    timestampBuf.append("-");
    timestampBuf.append(monthString);
    timestampBuf.append("-");
    timestampBuf.append(dayString);
    timestampBuf.append(" ");
    timestampBuf.append(hourString);
    timestampBuf.append(":");
    timestampBuf.append(minuteString);
    timestampBuf.append(":");
    timestampBuf.append(secondString);
    timestampBuf.append(".");
    timestampBuf.append(nanosString);
    return timestampBuf.toString();
  }

  // reads len bits starting at bit position start (little-endian)
  int getBit(byte[] x, int start, int len)
  {
    // Finds how many bytes (n) the range touches, joins them with the byte at start/8 lowest,
    // shifts right by start % 8 and masks len bits. For the month (15, 4): bytes 1 and 2, shift 7,
    // mask -1 >>> 28 = 0xF. Every field here spans at most three bytes.
    int result = 0;
    int start_bit = start & 0x7;
    int s = start >> 3;
    int e = (start + len - 1 >> 3) + 1;
    int n = e - s;
    int p = start >> 3;
    if (n == 1)
    {
      byte[] temp = new byte[4];
      System.arraycopy(x, p, temp, 0, 1);
      result = Convertion.fourByteToInt(temp); } else if (n == 2)
    {
      byte[] temp = new byte[4];
      System.arraycopy(x, p, temp, 0, 1);
      int low = Convertion.fourByteToInt(temp);
      System.arraycopy(x, p + 1, temp, 0, 1);
      int mid = Convertion.fourByteToInt(temp);
      mid = mid << 8 & 0xFFFFFFFF;
      result = low + mid; } else if (n == 3)
    {
      byte[] temp = new byte[4];
      System.arraycopy(x, p, temp, 0, 1);
      int low = Convertion.fourByteToInt(temp);
      System.arraycopy(x, p + 1, temp, 0, 1);
      int mid = Convertion.fourByteToInt(temp);
      mid = mid << 8 & 0xFFFFFFFF;
      System.arraycopy(x, p + 2, temp, 0, 1);
      int high = Convertion.fourByteToInt(temp);
      high = high << 16 & 0xFFFFFFFF;
      result = low + mid + high;
    }
    return result >> start_bit & -1 >>> 32 - len;
  }

  /**
   * Packs the 12-byte form into the 8-byte layout getBit reads with time offset 24, dropping the
   * zone; an 8-byte input is returned as is. The year fills bits 0 to 14 (9999 fits), the month's
   * bit 0 goes to byte 1 bit 7 and its bits 1 to 3 to byte 2, then the day from bit 19.
   */
  public static byte[] dmdtEncodeFast(byte[] dateTime) {
    if (dateTime.length == 8)
      return dateTime;
    byte[] ret = new byte[8];
    short year = Convertion.getShort(dateTime, 0);
    byte month = dateTime[2];
    byte day = dateTime[3];

    ret[0] = dateTime[0];
    ret[1] = (byte)(year >> 8 | (month & 0x1) << 7);
    ret[2] = (byte)((month & 0xE) >> 1 | day << 3);

    byte hour = dateTime[4];
    byte min = dateTime[5];
    byte sec = dateTime[6];
    int msec = (dateTime[7] & 0xFF) + ((dateTime[8] & 0xFF) << 8) + ((dateTime[9] & 0xFF) << 16);
    // Hour in bits 24 to 28, minute 29 to 34 across bytes 3 and 4, second 35 to 40 across bytes 4
    // and 5, then the fraction (read low byte first from bytes 7 to 9) from bit 41.
    ret[3] = (byte)(hour | (min & 0x7) << 5);
    ret[4] = (byte)((min & 0x38) >> 3 | (sec & 0x1F) << 3);
    ret[5] = (byte)((sec & 0x20) >> 5 | (msec & 0x7F) << 1);
    ret[6] = (byte)(msec >> 7 & 0xFF);
    ret[7] = (byte)(msec >> 15 & 0xFF);
    return ret;
  }

  /**
   * Unpacks a packed timestamp through the getters with time at bit 24 and zero zone bytes; a
   * 12-byte input yields a copy with the zone cleared.
   */
  byte[] dmdtDecodeFast() {
    byte[] datetime = new byte[12];
    short year = getYear();
    Convertion.setShort(datetime, 0, year);
    byte month = getMonth();
    Convertion.setByte(datetime, 2, month);
    byte day = getDay();
    Convertion.setByte(datetime, 3, day);

    byte hour = getHour(DMDT_DATE_SIZE);
    Convertion.setByte(datetime, 4, hour);
    byte min = getMinute(DMDT_DATE_SIZE);
    Convertion.setByte(datetime, 5, min);
    byte sec = getSecond(DMDT_DATE_SIZE);
    Convertion.setByte(datetime, 6, sec);
    int msec = getNano(DMDT_DATE_SIZE);
    Convertion.setByte(datetime, 7, (byte)(msec & 0xFF));
    Convertion.setByte(datetime, 8, (byte)(msec >> 8 & 0xFF));
    Convertion.setByte(datetime, 9, (byte)(msec >> 16 & 0xFF));

    Convertion.setShort(datetime, 10, (short)0);
    return datetime;
  }

  /**
   * Packs only the date, matching the first three bytes of dmdtEncodeFast; a 3-byte input is
   * returned as is.
   */
  public static byte[] dateEncodeFast(byte[] dateTime)
  {
    byte[] ret = new byte[3];
    if (dateTime.length == 3)
      return dateTime;
    short year = Convertion.getShort(dateTime, 0);
    byte month = dateTime[2];
    byte day = dateTime[3];

    ret[0] = dateTime[0];
    ret[1] = (byte)(year >> 8 | (month & 0x1) << 7);
    ret[2] = (byte)((month & 0xE) >> 1 | day << 3);
    return ret;
  }

  /**
   * msec is a microsecond fraction and tz an offset in minutes. An all-zero date becomes today's
   * date from the system clock; any other invalid date, time or zone raises -2512.
   */
  static byte[] dmdtEncodeTz(int year, int month, int day, int hour, int min, int sec, int msec, short tz)
    throws SQLException
  {
    if (!checkDate(year, month, day)) {
      if ((year == 0) && (month == 0) && (day == 0)) {
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        year = ts.getYear() + 1900;
        month = ts.getMonth() + 1;
        day = ts.getDate();
      }
      else {
        DBError.throwSQLException(-2512);
        return null;
      }
    }

    if (!checkTime(hour, min, sec, msec)) {
      DBError.throwSQLException(-2512);
      return null;
    }

    if (!checkTimezone(tz)) {
      DBError.throwSQLException(-2512);
      return null;
    }

    byte[] dt = new byte[12];
    Convertion.setShort(dt, 0, (short)year);
    Convertion.setByte(dt, 2, (byte)month);
    Convertion.setByte(dt, 3, (byte)day);
    Convertion.setByte(dt, 4, (byte)hour);
    Convertion.setByte(dt, 5, (byte)min);
    Convertion.setByte(dt, 6, (byte)sec);
    Convertion.setByte(dt, 7, (byte)(msec & 0xFF));
    Convertion.setByte(dt, 8, (byte)(msec >> 8 & 0xFF));
    Convertion.setByte(dt, 9, (byte)(msec >> 16 & 0xFF));
    Convertion.setShort(dt, 10, tz);
    return dt;
  }

  /**
   * Adds n units and returns a new 12-byte array with the same zone. Codes by case: 1 year, 2
   * month, 8 quarter, 3 and 9 day, 10 week, 4 hour, 5 minute, 6 second, 7 millisecond; any other
   * code only re-validates. A result year outside 1 to 9999 raises -2512.
   */
  public static byte[] dmdtAddByFmt(byte[] dt, int fmt, int n) throws SQLException
  {
    if ((dt == null) || (dt.length != 12)) {
      DBError.throwSQLException(-2512);
    }

    int year = Convertion.getShort(dt, 0);
    int month = Convertion.getByte(dt, 2);
    int day = Convertion.getByte(dt, 3);
    int hour = Convertion.getByte(dt, 4);
    int min = Convertion.getByte(dt, 5);
    int sec = Convertion.getByte(dt, 6);
    int msec = (Convertion.getByte(dt, 7) & 0xFF) + ((Convertion.getByte(dt, 8) & 0xFF) << 8) + ((Convertion.getByte(dt, 9) & 0xFF) << 16);

    short tz = Convertion.getShort(dt, 10);

    int[] rets = null;
    int tmp;

    // smaller units fall through and carry into the larger ones
    switch (fmt)
    {
    case 1:
      year += n;
      // 29 February becomes the 28th in a year that is not a leap year, as in the month path.
      if ((month == 2) && (day == 29) && (!dmdt_is_leap_year(year)))
        day = 28;
      break;
    // Microseconds are cut to milliseconds first: 1999 plus 1 gives 2000.
    case 7:
      msec = msec / 1000 + n;
      n = msec / 1000;
      msec %= 1000;
      while (msec < 0) {
        msec += 1000;
        n--;
      }
      msec *= 1000;
      if (n == 0) break;

    // Java's % keeps the dividend's sign, so a negative remainder is lifted and one borrowed from
    // the carry: 10 seconds minus 25 gives sec 45, n -1.
    case 6:
      tmp = sec + n;
      n = tmp / 60;
      sec = tmp % 60;
      if (sec < 0) {
        sec += 60;
        n--;
      }
      if (n == 0) break;

    case 5:
      tmp = min + n;
      n = tmp / 60;
      min = tmp % 60;
      if (min < 0) {
        min += 60;
        n--;
      }
      if (n == 0) break;

    case 4:
      tmp = hour + n;
      n = tmp / 24;
      hour = tmp % 24;
      if (hour < 0) {
        hour += 24;
        n--;
      }
      if (n == 0) break;

    // Days, and carries from hours, go through dmdtDateAdd so month and year boundaries follow.
    case 3:
    case 9:
      rets = dmdtDateAdd(year, month, day, n);
      year = rets[0];
      month = rets[1];
      day = rets[2];
      break;
    case 8:
      n *= 3;
    // 11 + 1 gives year + 1 and month 0, corrected to December of the same year. A day past the
    // new month's end is clipped, with February raised by one in leap years: January 31, 2024 plus
    // one month gives February 29.
    case 2:
      month += n;
      year += month / 12;
      month %= 12;
      if (month < 1) {
        month += 12;
        year--;
      }
      if (day > Const.global_day_by_month[month]) {
        day = Const.global_day_by_month[month];

        if ((month == 2) && (dmdt_is_leap_year(year)))
          day++;
      }
      break;
    case 10:
      rets = dmdtDateAdd(year, month, day, n * 7);
      year = rets[0];
      month = rets[1];
      day = rets[2];
      break;
    }

    if ((year > 9999) || (year < 1))
    {
      DBError.throwSQLException(-2512);
    }

    return dmdtEncodeTz(year, month, day, hour, min, sec, msec, tz);
  }

  /**
   * 365 days per year up to and including year, the days before the month, the day, and leap days
   * through the previous year when month is 2 or less. For 2000-02-29 the leap part is 1999/4 -
   * 1999/100 + 1999/400 = 484.
   */
  static int dmdt_calc_n_days_from_zero(int year, int month, int day)
  {
    if ((year <= 0) && (month <= 0) && (day <= 0)) {
      return 0;
    }

    int ndays = year * 365 + Const.global_days_befor_month[(month - 1)] + day;

    if (month <= 2) {
      year--;
    }
    int leap_days = year / 4 - year / 100 + year / 400;

    ndays += leap_days;

    return ndays;
  }

  /**
   * Inverse for counts 366 to 3652424: estimates the year, subtracts its days and leap days, then
   * steps forward while the remainder exceeds a year; 366 gives 0001-01-01. In a leap year day 60
   * is February 29 and later days shift back one for the month walk. Other counts give 99 in each
   * field.
   */
  static int[] dmdt_get_date_by_ndays_from_zero(int ndays) {
    int[] retVals = new int[3];
    int days_in_year;
    if ((ndays > 365) && (ndays <= 3652424))
    {
      int year = ndays * 100 / 36525;
      int tmp = (year - 1) / 100 + 1;
      tmp = tmp * 3 / 4;
      int days_left = ndays - year * 365 - (year - 1) / 4 + tmp;

      days_in_year = dmdt_is_leap_year(year) ? 366 : 365;
      while (days_left > days_in_year) {
        days_left = days_left - days_in_year;
        year++;
        days_in_year = dmdt_is_leap_year(year) ? 366 : 365;
      }
      if ((days_in_year == 366) && (days_left > 59) && 
        (--days_left == 59)) {
        retVals[0] = year;
        retVals[1] = 2;
        retVals[2] = 29;
        return retVals;
      }

      int month = 1;
      while (days_left > Const.global_day_by_month[month]) {
        days_left -= Const.global_day_by_month[month];
        month++;
      }
      retVals[0] = year;
      retVals[1] = month;
      retVals[2] = days_left;
      return retVals;
    }
    retVals[2] = retVals[1] = retVals[0] = 99;

    return retVals;
  }

  /**
   * n may be negative: 2024-03-01 minus 1 gives 2024-02-29.
   */
  static int[] dmdtDateAdd(int year, int month, int day, int n) {
    int ndays = dmdt_calc_n_days_from_zero(year, month, day);
    ndays += n;
    return dmdt_get_date_by_ndays_from_zero(ndays);
  }
}
