/*
 * Serves a CLOB from its encoded bytes and decodes them with the connection's server encoding on
 * every call that needs characters. So length and getSubString work on text, while getLobLen
 * reports bytes. clone copies the bytes and shares the connection. Every other Clob method
 * (streams, searches, writes, truncate and free) throws SQLFeatureNotSupportedException through
 * DBError.
 */
package dm.jdbc.driver;

import dm.jdbc.dataConvertion.Convertion;
import dm.jdbc.dbaccess.DBError;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * A CLOB held in memory as its text in the connection's server encoding.
 */
public class DmdbClob implements Clob, Cloneable
{
  private final byte[] data;
  private final DmdbConnection conn;

  public DmdbClob(byte[] data, DmdbConnection conn)
  {
    this.data = data;
    this.conn = conn;
  }

  /**
   * The length of the encoded text in bytes.
   */
  public long getLobLen()
  {
    return data.length;
  }

  /**
   * The length in characters.
   */
  public long length() throws SQLException
  {
    // Counts the chars of the decoded string, so the result can differ from getLobLen: with UTF-8,
    // an é takes 2 bytes but counts as 1.
    return text().length();
  }

  /**
   * Up to length characters from the 1-based position pos, stopping at the end of the text.
   */
  public String getSubString(long pos, int length) throws SQLException
  {
    String text = text();
    // As in DmdbBlob, pos is 1-based and the end is clamped. With the text abcdef, pos 2 and
    // length 3 give bcd, and pos 5 and length 10 give ef. A pos below 1 makes substring throw.
    int from = (int)pos - 1;
    return text.substring(from, Math.min(from + length, text.length()));
  }

  private String text() throws SQLException
  {
    // Decodes the whole array on each call. An encoding the platform does not know becomes an
    // SQLException through Convertion.getString.
    return Convertion.getString(data, 0, data.length, conn.getServerEncoding());
  }

  public Object clone()
  {
    return new DmdbClob(data.clone(), conn);
  }

  public Reader getCharacterStream() throws SQLException
  {
    DBError.throwUnsupportedSQLException();
    return null;
  }

  public Reader getCharacterStream(long pos, long length) throws SQLException
  {
    DBError.throwUnsupportedSQLException();
    return null;
  }

  public InputStream getAsciiStream() throws SQLException
  {
    DBError.throwUnsupportedSQLException();
    return null;
  }

  public long position(String searchstr, long start) throws SQLException
  {
    DBError.throwUnsupportedSQLException();
    return 0;
  }

  public long position(Clob searchstr, long start) throws SQLException
  {
    DBError.throwUnsupportedSQLException();
    return 0;
  }

  public int setString(long pos, String str) throws SQLException
  {
    DBError.throwUnsupportedSQLException();
    return 0;
  }

  public int setString(long pos, String str, int offset, int len) throws SQLException
  {
    DBError.throwUnsupportedSQLException();
    return 0;
  }

  public OutputStream setAsciiStream(long pos) throws SQLException
  {
    DBError.throwUnsupportedSQLException();
    return null;
  }

  public Writer setCharacterStream(long pos) throws SQLException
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
