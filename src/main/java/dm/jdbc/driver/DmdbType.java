package dm.jdbc.driver;

public class DmdbType
{
  /**
   * Set in a DATETIME's scale, above the fraction precision (0 to 9), for "with local time zone".
   */
  public static final int LOCAL_TIME_ZONE_FLAG = 0x10;

  public static boolean isLocalTimeZone(int dtype, int scale)
  {
    // Only type 16 can carry the flag: scale 0x16 is fraction precision 6 with local time zone.
    return dtype == 16 && (scale & LOCAL_TIME_ZONE_FLAG) != 0;
  }
}
