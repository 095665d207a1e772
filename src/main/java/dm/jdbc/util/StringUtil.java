package dm.jdbc.util;

import java.util.StringTokenizer;

public class StringUtil
{
  /**
   * The tokens between any of the delimiter characters, empty tokens dropped: "10:20:30.5" with
   * ":." gives 10, 20, 30 and 5.
   */
  public static String[] split(String text, String delimiters)
  {
    StringTokenizer tokens = new StringTokenizer(text, delimiters);
    // Counted before any token is taken. Empty text, or text holding only delimiters, gives an
    // empty array.
    String[] ret = new String[tokens.countTokens()];
    for (int i = 0; i < ret.length; i++)
      ret[i] = tokens.nextToken();
    return ret;
  }
}
