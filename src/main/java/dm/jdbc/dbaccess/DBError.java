package dm.jdbc.dbaccess;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class DBError
{
  /**
   * Throws the bundle's message "dberror." + code, with the code as the vendor code: 6005 a
   * malformed interval, 6007 a value that can't be converted, -2512 a date or time out of range.
   */
  public static void throwSQLException(int code) throws SQLException
  {
    // The SQLState is null. A code with no "dberror." entry throws MissingResourceException
    // instead.
    throw new SQLException(Const.res.getString("dberror." + code), null, code);
  }

  public static void throwSQLException(String message) throws SQLException
  {
    throw new SQLException(message);
  }

  public static void throwUnsupportedSQLException() throws SQLException
  {
    throw new SQLFeatureNotSupportedException(Const.res.getString("error.unsupportedFeature"));
  }
}
