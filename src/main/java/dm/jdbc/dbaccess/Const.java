package dm.jdbc.dbaccess;

import java.util.ResourceBundle;

public class Const
{
  /**
   * The driver's messages, read from dm/jdbc/dbaccess/messages.properties.
   */
  public static final ResourceBundle res = ResourceBundle.getBundle("dm.jdbc.dbaccess.messages");

  /**
   * Days of each month in a common year, January at index 1; index 0 is unused.
   */
  public static final int[] global_day_by_month = { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

  /**
   * Days before each month in a common year, January at index 0.
   */
  public static final int[] global_days_befor_month = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };
}
