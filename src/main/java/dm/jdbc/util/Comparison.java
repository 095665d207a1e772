package dm.jdbc.util;

import java.util.Arrays;

public class Comparison
{
  /**
   * 0 when both arrays hold the same bytes, otherwise non-zero.
   */
  public static int compareBytes(byte[] a, byte[] b)
  {
    // Lexicographic with signed bytes, and a prefix sorts first; null sorts before any array.
    return Arrays.compare(a, b);
  }
}
