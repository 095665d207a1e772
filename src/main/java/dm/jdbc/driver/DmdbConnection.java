package dm.jdbc.driver;

import dm.jdbc.dataConvertion.CnvtInfo;

/**
 * The session settings that type descriptors hand to the conversions. No server is here to report
 * them, so they are given when it is created; it opens nothing.
 */
public class DmdbConnection
{
  private final CnvtInfo cnvtInfo;

  /**
   * Zones are in minutes east of UTC: tz the session's, dbTz the database's.
   */
  public DmdbConnection(String serverEncoding, short tz, short dbTz)
  {
    // tz becomes CnvtInfo's session zone; the example's 480 minutes is UTC+8.
    this.cnvtInfo = new CnvtInfo(serverEncoding, tz, dbTz);
  }

  public short getTz()
  {
    return cnvtInfo.getTimeZone();
  }

  public short getDbTz()
  {
    return cnvtInfo.getDbTz();
  }

  public String getServerEncoding()
  {
    return cnvtInfo.getServerEncoding();
  }

  public CnvtInfo getCnvtInfo()
  {
    return cnvtInfo;
  }
}
