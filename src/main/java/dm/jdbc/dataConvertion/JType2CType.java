package dm.jdbc.dataConvertion;

import dm.jdbc.dbaccess.DBError;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Java values into a member's bytes. Each refuses a value longer than prec with 6007.
 */
public class JType2CType
{
  /**
   * The text in the encoding, blank-padded to exactly prec bytes.
   */
  public static byte[] String_char_2CType(String str, int prec, int dtype, String encoding) throws SQLException
  {
    // The length is checked before padding, so text longer than prec bytes is refused, not cut.
    byte[] b = String_varchar_2CType(str, prec, dtype, encoding);
    byte[] ret = Arrays.copyOf(b, prec);
    // Blanks fill from the encoded length: in UTF-8 "é" takes 2 bytes, so prec 4 adds 2 blanks.
    Arrays.fill(ret, b.length, prec, (byte)' ');
    return ret;
  }

  public static byte[] String_varchar_2CType(String str, int prec, int dtype, String encoding) throws SQLException
  {
    return byteArr_varbinary_2CType(Convertion.getBytes(str, encoding), prec);
  }

  /**
   * Hexadecimal text into bytes.
   */
  public static byte[] String_binary_2CType(String str, int prec, int dtype) throws SQLException
  {
    byte[] b = null;
    try
    {
      // Needs an even count of hex digits with no separators; an odd count or any other character
      // becomes 6007.
      b = HexFormat.of().parseHex(str);
    }
    catch (IllegalArgumentException e)
    {
      DBError.throwSQLException(6007);
    }
    return byteArr_varbinary_2CType(b, prec);
  }

  /**
   * Zero-padded to prec bytes.
   */
  public static byte[] byteArr_binary_2CType(byte[] b, int prec) throws SQLException
  {
    // The rest is filled with zero bytes, not blanks.
    return Arrays.copyOf(byteArr_varbinary_2CType(b, prec), prec);
  }

  public static byte[] byteArr_varbinary_2CType(byte[] b, int prec) throws SQLException
  {
    if (b.length > prec)
      DBError.throwSQLException(6007);
    return b;
  }
}
