/*
 * Checks that TypeData turns arrays, structs and collections into bytes and back. Each test builds
 * values through TypeData.toArray or toStruct against a TypeDescriptor, encodes them, decodes
 * them, and compares the Java values or the bytes. Descriptors built on the shared CONN are reused
 * across tests. Hand-edited buffers check how lengths past the end, wrong headers and back
 * references are handled, mostly with error code 6007.
 */
package dm.sql;

import static org.junit.jupiter.api.Assertions.*;

import dm.jdbc.dataConvertion.Convertion;
import dm.jdbc.dbaccess.Const;
import dm.jdbc.driver.DmdbBlob;
import dm.jdbc.driver.DmdbConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class TypeDataCompositeTest
{
  /**
   * Both zone arguments are zero here, unlike the UTC+8 session in TypeDataMemberTest.
   */
  static final DmdbConnection CONN = new DmdbConnection("UTF-8", (short)0, (short)0);
  static final TypeDescriptor INT = type(7, 10, 0);
  static final TypeDescriptor TEXT = type(2, 20, 0);
  /**
   * INTS wraps INT as its element under code 117, and POINT lists two INT members under code 119.
   */
  static final TypeDescriptor INTS = new TypeDescriptor(117, INT, 0, 0, CONN);
  static final TypeDescriptor POINT = new TypeDescriptor(119, new TypeDescriptor[] { INT, INT }, CONN);

  static TypeDescriptor type(int dtype, int prec, int scale)
  {
    return new TypeDescriptor(dtype, prec, scale, CONN);
  }

  /**
   * Runs the values through TypeData.toArray first, so each one is coerced to the descriptor's
   * element type before it is wrapped.
   */
  static ARRAY array(TypeDescriptor desc, Object... values) throws SQLException
  {
    return new ARRAY(TypeData.toArray(values, desc), desc);
  }

  static STRUCT struct(TypeDescriptor desc, Object... values) throws SQLException
  {
    return new STRUCT(TypeData.toStruct(values, desc), desc);
  }

  static void assertCode(int code, Executable call)
  {
    assertEquals(code, assertThrows(SQLException.class, call).getErrorCode());
  }

  @Test
  void arraysComeBackThroughTheirReaders() throws SQLException
  {
    // The last toJavaArray argument is the element's type code, here the 7 that INT was built
    // with.
    ARRAY back = TypeData.bytesToArray(TypeData.arrayToBytes(array(INTS, 1, 2, 3), INTS), null, INTS);
    assertArrayEquals(new Integer[] { 1, 2, 3 }, (Object[])back.toJavaArray(back, 3, 7));

    // A code-122 descriptor with a count of 2 goes through its own pair of methods, sarrayToBytes
    // and bytesToSArray.
    TypeDescriptor fixed = new TypeDescriptor(122, TEXT, 2, 0, CONN);
    ARRAY sback = TypeData.bytesToSArray(TypeData.sarrayToBytes(array(fixed, "a", "b"), fixed), null, fixed);
    assertArrayEquals(new String[] { "a", "b" }, (Object[])sback.toJavaArray(sback, 2, 2));

    // With 1 as the last descriptor argument, ctlnToBytes writes the same bytes as arrayToBytes,
    // and bytesToObj reads them back as an ARRAY; the long argument is a 1-based start, so start 2
    // with count 2 over x, y, z gives y, z.
    TypeDescriptor table = new TypeDescriptor(117, TEXT, 0, 1, CONN);
    byte[] bytes = TypeData.ctlnToBytes(array(table, "x", "y", "z"), table);
    assertArrayEquals(bytes, TypeData.arrayToBytes(array(table, "x", "y", "z"), table));
    ARRAY cback = (ARRAY)TypeData.bytesToObj(bytes, null, table);
    assertArrayEquals(new String[] { "y", "z" }, (Object[])cback.toJavaArray(cback, 2L, 2, 2));
  }

  @Test
  void structWithNestedValuesComesBack() throws SQLException
  {
    // The five members decode to an ARRAY, a STRUCT, a Blob from the byte array, a Clob from the
    // text, and null.
    TypeDescriptor[] members = { INTS, POINT, type(12, 100, 0), type(19, 0, 0), TEXT };
    TypeDescriptor obj = new TypeDescriptor(119, members, CONN);
    byte[] bytes = TypeData.objToBytes(struct(obj, new Object[] { 1, 2 }, new Object[] { 3, 4 }, new byte[] { 5, 6 }, "naïve 文字", null), obj);
    STRUCT back = (STRUCT)TypeData.bytesToObj(bytes, null, obj);
    Object[] attrs = back.toJavaArray(back);
    assertArrayEquals(new Integer[] { 1, 2 }, (Object[])((ARRAY)attrs[0]).toJavaArray((ARRAY)attrs[0], 2, 7));
    assertArrayEquals(new Object[] { 3, 4 }, back.toJavaArray((STRUCT)attrs[1]));
    assertArrayEquals(new byte[] { 5, 6 }, ((Blob)attrs[2]).getBytes(1, 10));
    assertEquals("naïve 文字", ((Clob)attrs[3]).getSubString(1, 100));
    assertNull(attrs[4]);
    // the decoded values go back in as they came
    assertArrayEquals(bytes, TypeData.objToBytes(struct(obj, attrs), obj));

    // The same members under code 121 go through the record methods, whose m_dataBuf equals the
    // code-119 bytes minus their first 5 bytes.
    TypeDescriptor rec = new TypeDescriptor(121, members, CONN);
    STRUCT rback = TypeData.bytesToRecord(TypeData.recordToBytes(struct(rec, attrs), rec), null, rec);
    assertArrayEquals(Arrays.copyOfRange(bytes, 5, bytes.length), rback.m_dataBuf);
  }

  @Test
  void backReferenceResolvesToTheDecodedObject() throws SQLException
  {
    TypeDescriptor pair = new TypeDescriptor(119, new TypeDescriptor[] { POINT, POINT }, CONN);
    byte[] bytes = TypeData.objToBytes(struct(pair, new Object[] { 3, 4 }, null), pair);
    // the second member, written null as 0 0, becomes a reference to pack id 1: the first member
    byte[] ref = ByteBuffer.allocate(bytes.length + 5).order(ByteOrder.LITTLE_ENDIAN)
      .put(bytes, 0, bytes.length - 1).put((byte)1).put((byte)1).putInt(1).array();
    // The reference resolves to the instance already decoded for the first member, so both slots
    // hold the same object, not a copy.
    STRUCT back = (STRUCT)TypeData.bytesToObj(ref, null, pair);
    Object[] points = back.toJavaArray(back);
    assertNotNull(points[1]);
    assertSame(points[0], points[1]);
    // A five-byte buffer of 1 followed by zeros is refused for POINT with 6007.
    assertCode(6007, () -> TypeData.bytesToObj(new byte[] { 1, 0, 0, 0, 0 }, null, POINT));
  }

  /**
   * Lays out an object blob little-endian: the fixed leading int, the length of the check bytes,
   * the check bytes, then the encoded body.
   */
  static byte[] objBlob(byte[] chk, byte[] body)
  {
    return ByteBuffer.allocate(8 + chk.length + body.length).order(ByteOrder.LITTLE_ENDIAN)
      .putInt(78111999).putInt(chk.length).put(chk).put(body).array();
  }

  @Test
  void objectBlobs() throws SQLException
  {
    // objBlobToObj reads a DmdbBlob, while objBlobToBytes strips the header and check bytes from
    // raw bytes and leaves exactly the objToBytes output.
    byte[] body = TypeData.objToBytes(struct(POINT, 3, 4), POINT);
    byte[] blob = objBlob(POINT.getClassDescChkInfo(), body);
    STRUCT point = (STRUCT)TypeData.objBlobToObj(new DmdbBlob(blob, CONN), POINT);
    assertArrayEquals(new Object[] { 3, 4 }, point.toJavaArray(point));
    assertArrayEquals(body, TypeData.objBlobToBytes(blob, POINT));

    String invalid = Const.res.getString("error.invalidObjBlob");
    // Check bytes from a different descriptor, or a changed first header byte, give the
    // invalidObjBlob message; a check length of 1000, past the end, gives 6007.
    TypeDescriptor other = new TypeDescriptor(119, new TypeDescriptor[] { INT, TEXT }, CONN);
    assertEquals(invalid, assertThrows(SQLException.class, () -> TypeData.objBlobToBytes(blob, other)).getMessage());
    blob[0]++;
    assertEquals(invalid, assertThrows(SQLException.class, () -> TypeData.objBlobToBytes(blob, POINT)).getMessage());
    Convertion.setInt(blob, 4, 1000);
    assertCode(6007, () -> TypeData.objBlobToObj(new DmdbBlob(blob, CONN), POINT));
  }

  /**
   * Copying into a plain Object[] lets a Blob slot take a String even when the source array is
   * typed more narrowly, which a direct store would reject with ArrayStoreException.
   */
  static String plain(Object values) throws SQLException
  {
    if (values instanceof byte[])
      return Arrays.toString((byte[])values);
    Object[] out = Arrays.copyOf((Object[])values, ((Object[])values).length, Object[].class);
    for (int i = 0; i < out.length; i++)
      if (out[i] instanceof Blob)
        out[i] = Arrays.toString(((Blob)out[i]).getBytes(1, 10));
    return Arrays.toString(out);
  }

  @Test
  void toJavaArrayForEveryElementGroup() throws SQLException
  {
    // Each row gives an element type, two values and the expected text; missing values come back
    // by group, as 0.00 for the decimal, 0 in the byte form, and null for text and for the empty
    // date.
    Object[][] cases = { { INT, 5, 6, "[5, 6]" }, { type(8, 19, 0), 5L, 6L, "[5, 6]" },
      { type(9, 5, 2), "1.5", null, "[1.50, 0.00]" }, { type(11, 0, 0), 2.5, 6, "[2.5, 6.0]" },
      { type(13, 1, 0), false, true, "[false, true]" }, { TEXT, "a", null, "[a, null]" },
      { type(17, 1, 0), new byte[] { 7 }, null, "[7, 0]" }, { type(12, 10, 0), new byte[] { 8 }, null, "[[8], null]" },
      { type(14, 0, 0), "2024-02-29", "", "[2024-02-29, null]" } };
    for (Object[] c : cases)
    {
      TypeDescriptor desc = new TypeDescriptor(117, (TypeDescriptor)c[0], 0, 0, CONN);
      ARRAY back = TypeData.bytesToArray(TypeData.arrayToBytes(array(desc, c[1], c[2]), desc), null, desc);
      assertEquals(c[3], plain(back.toJavaArray(back, 2, ((TypeDescriptor)c[0]).getDType())));
    }
    // The unknown element code 99 is refused as unsupported.
    assertThrows(SQLFeatureNotSupportedException.class, () -> array(INTS).toJavaArray(array(INTS), 0, 99));

    int[] ints = { 5, 6, 7, 8 };
    // An ARRAY built straight from an int[] returns that very array from toJavaArray and encodes
    // like boxed values; toNumericArray with start 2 and count 2 gives 6 and 7.
    ARRAY numbers = new ARRAY(ints, INTS);
    assertArrayEquals(new int[] { 6, 7 }, (int[])numbers.toNumericArray(numbers, 2, 2, 2));
    assertSame(ints, numbers.toJavaArray(numbers, 4, 7));
    assertArrayEquals(TypeData.arrayToBytes(array(INTS, 5, 6, 7, 8), INTS), TypeData.arrayToBytes(numbers, INTS));
    TypeDescriptor doubles = new TypeDescriptor(117, type(11, 8, 0), 0, 0, CONN);
    ARRAY reals = new ARRAY(new double[] { 0.5, -1.25 }, doubles);
    assertArrayEquals(new double[] { 0.5, -1.25 }, (double[])reals.toNumericArray(reals, 1, 2, 5));
    ARRAY realsBack = TypeData.bytesToArray(TypeData.arrayToBytes(reals, doubles), null, doubles);
    assertArrayEquals(new Double[] { 0.5, -1.25 }, (Object[])realsBack.toJavaArray(realsBack, 2, 11));
    // With 3 as the last argument, toNumericArray refuses this int[] with 6007, while an ARRAY
    // built from TypeData values gives null.
    assertCode(6007, () -> numbers.toNumericArray(numbers, 1, 1, 3));
    assertNull(array(INTS, 1).toNumericArray(array(INTS, 1), 1, 1, 2));
  }

  @Test
  void structAttributesMustMatchTheDescriptor() throws SQLException
  {
    // One attribute slot for POINT's two members gives the structMemNotMatch message, while a
    // STRUCT with null attributes gives a null array.
    STRUCT broken = new STRUCT(new TypeData[1], POINT);
    assertEquals(Const.res.getString("error.structMemNotMatch"), assertThrows(SQLException.class, () -> broken.toJavaArray(broken)).getMessage());
    assertNull(broken.toJavaArray(new STRUCT(null, POINT)));
  }

  @Test
  void lengthsPastTheEndAreRefused() throws SQLException
  {
    byte[] arr = TypeData.arrayToBytes(array(INTS, 1, 2), INTS);
    // Writing 1000 as a short at offset 4 or at offset 8 of the two-element array is refused with
    // 6007.
    for (int at : new int[] { 4, 8 })
    {
      byte[] bad = arr.clone();
      Convertion.setShort(bad, at, (short)1000);
      assertCode(6007, () -> TypeData.bytesToArray(bad, null, INTS));
    }
    TypeDescriptor fixed = new TypeDescriptor(122, INT, 2, 0, CONN);
    byte[] sarr = TypeData.sarrayToBytes(array(fixed, 1, 2), fixed);
    Convertion.setShort(sarr, 4, (short)1000);
    assertCode(6007, () -> TypeData.bytesToSArray(sarr, null, fixed));

    // A collection whose last descriptor argument is 2 is refused when 100000 is written at offset
    // 9.
    TypeDescriptor table = new TypeDescriptor(117, INT, 0, 2, CONN);
    byte[] cltn = TypeData.ctlnToBytes(array(table, 1), table);
    Convertion.setInt(cltn, 9, 100000);
    assertCode(6007, () -> TypeData.bytesToObj(cltn, null, table));

    TypeDescriptor rec = new TypeDescriptor(121, new TypeDescriptor[] { type(12, 10, 0), INT }, CONN);
    byte[] lob = TypeData.recordToBytes(struct(rec, new byte[] { 1 }, 2), rec);
    // For the record with a byte member, an int of 1000 at offset 6 and a short of 1000 at offset
    // 13 are each refused.
    byte[] value = lob.clone();
    Convertion.setInt(lob, 6, 1000);
    assertCode(6007, () -> TypeData.bytesToRecord(lob, null, rec));
    Convertion.setShort(value, 13, (short)1000);
    assertCode(6007, () -> TypeData.bytesToRecord(value, null, rec));

    // a length of 0xFFFE marks a null value, with no bytes after it
    TypeDescriptor pair = new TypeDescriptor(121, new TypeDescriptor[] { INT, INT }, CONN);
    byte[] two = TypeData.recordToBytes(struct(pair, 1, 2), pair);
    // The hand-built record is 4 + 1 + 1 + 2 + 8 = 16 bytes, matching its leading int: the 0xFFFE
    // marker stands in for the first member, then come the second member's 8 bytes copied from
    // offset 12 of two.
    byte[] nullFirst = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(16).put((byte)0).put((byte)1)
      .putShort((short)0xFFFE).put(two, 12, 8).array();
    TypeData[] back = TypeData.bytesToRecord(nullFirst, null, pair).getAttribsTypeData();
    assertNull(back[0].m_dumyData);
    assertEquals(2, back[1].m_dumyData);
  }

  @Test
  void collectionOfKindThreeIsUnsupported() throws SQLException
  {
    // A collection whose last descriptor argument is 3 still encodes, but decoding it throws
    // SQLFeatureNotSupportedException.
    TypeDescriptor varray = new TypeDescriptor(117, INT, 0, 3, CONN);
    byte[] bytes = TypeData.ctlnToBytes(array(varray, 1), varray);
    assertThrows(SQLFeatureNotSupportedException.class, () -> TypeData.bytesToObj(bytes, null, varray));
  }
}
