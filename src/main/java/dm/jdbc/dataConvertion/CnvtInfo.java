package dm.jdbc.dataConvertion;

/**
 * The session's conversion settings. Zones are in minutes east of UTC.
 */
public class CnvtInfo
{
  private final String serverEncoding;
  private final short dbTz;
  private final short timeZone;

  /**
   * The session zone comes before the database zone here, the reverse of the field order;
   * DmdbConnection passes tz first.
   */
  public CnvtInfo(String serverEncoding, short timeZone, short dbTz)
  {
    this.serverEncoding = serverEncoding;
    this.timeZone = timeZone;
    this.dbTz = dbTz;
  }

  public String getServerEncoding()
  {
    return serverEncoding;
  }

  /**
   * The database's zone.
   */
  public short getDbTz()
  {
    return dbTz;
  }

  /**
   * The session's zone.
   */
  public short getTimeZone()
  {
    return timeZone;
  }
}
