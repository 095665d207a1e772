import dm.jdbc.driver.DmdbConnection;
import dm.sql.ARRAY;
import dm.sql.DmdbDateTime;
import dm.sql.DmdbIntervalDT;
import dm.sql.TypeData;
import dm.sql.TypeDescriptor;

/**
 * Run after the build: java -cp target/classes example/Example.java
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    // Scale 6 with DMDT_TIMESTAMP; the text carries a fraction of .5 seconds.
    System.out.println(new DmdbDateTime("2024-05-10 10:20:30.5", 6, DmdbDateTime.DMDT_TIMESTAMP).getTimestamp());
    System.out.println(new DmdbIntervalDT("INTERVAL '3 04:05:06.5' DAY(2) TO SECOND(3)"));

    // an array of INT (type 7), in a session at UTC+8 whose database is at UTC+8
    DmdbConnection conn = new DmdbConnection("UTF-8", (short)480, (short)480);
    // The array descriptor (117) has precision and scale 0; the INT element carries precision 10
    // and scale 0.
    TypeDescriptor arrayDesc = new TypeDescriptor(117, new TypeDescriptor(7, 10, 0, conn), 0, 0, conn);
    ARRAY array = new ARRAY(TypeData.toArray(new Object[] { 1, 2, 3 }, arrayDesc), arrayDesc);
    byte[] bytes = TypeData.arrayToBytes(array, arrayDesc);
    // The bytes are read back with the same descriptor they were written with.
    ARRAY back = TypeData.bytesToArray(bytes, null, arrayDesc);
    for (Object value : (Object[])back.toJavaArray(back, 3, 7))
      System.out.println(value);
  }
}
