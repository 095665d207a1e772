/*
 * Serves a BLOB from a byte array kept in memory alongside its connection. Both length methods
 * report the array's size, getBytes copies a slice out of it, and clone copies the bytes while
 * sharing the connection. Every other Blob method (streams, searches, writes, truncate and free)
 * throws SQLFeatureNotSupportedException through DBError, so the value can only be read.
 */
package dm.jdbc.driver;

import dm.jdbc.dbaccess.DBError;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A BLOB held in memory.
 */
public class DmdbBlob implements Blob, Cloneable
{
  private final byte[] data;
  private final DmdbConnection conn;

  public DmdbBlob(byte[] data, DmdbConnection conn)
  {
    this.data = data;
    this.conn = conn;
  }

  /**
   * The length in bytes.
   */
  public long getLobLen()
  {
    return data.length;
  }

  public long length()
  {
    return data.length;
  }

  /**
   * Up to length bytes from the 1-based position pos, stopping at the end.
   */
  public byte[] getBytes(long pos, int length)
  {
    // The 1-based position becomes a 0-based index. A pos below 1 makes the index negative, and
    // copyOfRange then throws.
    int from = (int)pos - 1;
    // The end is clamped to the data. With 5 bytes, pos 4 and length 10 give indexes 3 and 4 only,
    // pos 6 gives an empty array, and pos 7 throws.
    return Arrays.copyOfRange(data, from, Math.min(from + length, data.length));
  }

  public Object clone()
  {
    return new DmdbBlob(data.clone(), conn);
  }

  public InputStream getBinaryStream() throws SQLException
  {
    DBError.throwUnsupportedSQLException();
    return null;
  }

  public InputStream getBinaryStream(long pos, long length) throws SQLException
  {
    DBError.throwUnsupportedSQLException();
    return null;
  }

  public long position(byte[] pattern, long start) throws SQLException
  {
    DBError.throwUnsupportedSQLException();
    return 0;
  }

  public long position(Blob pattern, long start) throws SQLException
  {
    DBError.throwUnsupportedSQLException();
    return 0;
  }

  public int setBytes(long pos, byte[] bytes) throws SQLException
  {
    DBError.throwUnsupportedSQLException();
    return 0;
  }

  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
  {
    DBError.throwUnsupportedSQLException();
    return 0;
  }

  public OutputStream setBinaryStream(long pos) throws SQLException
  {
    DBError.throwUnsupportedSQLException();
    return null;
  }

  public void truncate(long len) throws SQLException
  {
    DBError.throwUnsupportedSQLException();
  }

  public void free() throws SQLException
  {
    DBError.throwUnsupportedSQLException();
  }
}
