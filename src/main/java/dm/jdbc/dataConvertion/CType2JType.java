package dm.jdbc.dataConvertion;

import java.util.Arrays;

/**
 * A member's bytes back towards Java values.
 */
public class CType2JType
{
  /**
   * The character bytes a member of precision prec holds: at most prec of them.
   */
  public static byte[] checkVarchar2(byte[] b, int dtype, int prec)
  {
    // Longer bytes are cut to prec; shorter ones come back as the same array, not a copy.
    return b.length > prec ? Arrays.copyOf(b, prec) : b;
  }
}
