/*
 * Converts Java values to and from the byte layouts used for composite database values: structs,
 * records, arrays and collections. On the write side, toStruct and toArray walk a TypeDescriptor
 * tree. They wrap nested Object[] values in STRUCT or ARRAY, and they turn each leaf into a
 * TypeData through toMemberObj, which pairs the Java value with its encoded bytes. objToBytes,
 * recordToBytes, arrayToBytes, sarrayToBytes and ctlnToBytes then flatten that tree, calling
 * typeDataToBytes once per member. On the read side, the bytesTo* methods parse the same layouts
 * through one shared TypeData, whose m_offset is the read cursor and whose m_objRefArr and
 * m_packid map pack ids to objects already decoded. Members must therefore be read strictly in
 * descriptor order.
 */
package dm.sql;

import dm.jdbc.dataConvertion.CType2JType;
import dm.jdbc.dataConvertion.CnvtInfo;
import dm.jdbc.dataConvertion.Convertion;
import dm.jdbc.dataConvertion.JType2CType;
import dm.jdbc.dbaccess.Const;
import dm.jdbc.dbaccess.DBError;
import dm.jdbc.desc.DTypeInfo;
import dm.jdbc.driver.DmdbBlob;
import dm.jdbc.driver.DmdbClob;
import dm.jdbc.util.Comparison;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;

public class TypeData
{
	/**
	 * The Java-side value. A null here is written as a null member by typeDataToBytes, and
	 * toJavaArray turns it into null or a zero default.
	 */
	Object m_dumyData = null;
	/**
	 * Read cursor into the byte buffer while an instance serves as shared decoding state; each
	 * bytesTo* reader starts here and advances it.
	 */
	int m_offset = 0;
	int m_bufLen;
    /**
     * Encoded bytes of the value; the default branch of typeDataToBytes copies them verbatim after
     * a 2-byte length.
     */
    byte[] m_dataBuf = null;
	// class description check info read from an object blob
	byte[] m_objBlobDescBuf = null;
	/**
	 * Set to true by objBlob_GetChkBuf once the object-blob header has been consumed.
	 */
	boolean m_isFromBlob = false;
	
	/**
	 * Index of the last slot in m_objRefArr. It starts at -1, so the first object registered gets
	 * pack id 0.
	 */
	int m_packid = -1;
	/**
	 * Objects decoded so far, indexed by pack id, so a later back-reference can be resolved
	 * through findObjByPackId.
	 */
	Vector m_objRefArr = new Vector(0);
	
	/**
	 * Cursor and length start at zero. The same class holds either a converted value with its
	 * bytes, or fresh decoding state when built with two nulls.
	 */
	TypeData(Object val, byte[] dataBuf)
	{
		m_dumyData = null;
		m_dumyData = val;
		m_offset = 0;
		m_bufLen = 0;
		m_dataBuf = dataBuf;
	}
	

	/**
	 * Builds one TypeData per member, in the order of m_fieldsObj, so objArr must hold at least
	 * getStrctMemSize entries in that order. Members with codes 117/122 become ARRAY and members
	 * with 119/121 become STRUCT, recursing when the member is a plain Object[]. Every other code
	 * goes through toMemberObj.
	 */
	public static TypeData[] toStruct(Object[] objArr, TypeDescriptor desc) throws SQLException
	{
		int size = desc.getStrctMemSize();

		TypeData[] retData = new TypeData[size];

		for (int i = 0; i < size; i++)
		{
			switch (desc.m_fieldsObj[i].getDType())
			{
			case 117:
			case 122:
				{
					// A null member stays a TypeData with a null value, and an existing ARRAY is
					// reused as it is. Anything else must be an Object[], or the cast throws
					// ClassCastException.
					if (objArr[i] == null)
						retData[i] = new TypeData(null, null);
					else if (objArr[i] instanceof ARRAY)
						retData[i] = new TypeData(objArr[i], null);
					else
						retData[i] = new TypeData(new ARRAY(toArray((Object[]) objArr[i], desc.m_fieldsObj[i]),
								desc.m_fieldsObj[i]), null);
					break;
				}
			case 119:
			case 121:
				{
					// Same three cases as for arrays: null, an existing STRUCT taken as it is, or
					// an Object[] converted recursively into a new STRUCT.
					if (objArr[i] == null)
						retData[i] = new TypeData(null, null);
					else if (objArr[i] instanceof STRUCT)
						retData[i] = new TypeData(objArr[i], null);
					else
						retData[i] = new TypeData(new STRUCT(toStruct((Object[]) objArr[i], desc.m_fieldsObj[i]),
								desc.m_fieldsObj[i]), null);
					break;
				}
			default:
				{
					retData[i] = toMemberObj(objArr[i], desc.m_fieldsObj[i]);
				}
			}
		}
		return retData;
	}


	/**
	 * Unlike toStruct, the element count comes from objArr itself rather than the descriptor, and
	 * every element is converted with the single element descriptor m_arrObj.
	 */
	public static TypeData[] toArray(Object[] objArr, TypeDescriptor desc) throws SQLException
	{
		int size = objArr.length;
		TypeData[] retData = new TypeData[size];

		for (int i = 0; i < size; i++)
		{
			// The element descriptor is the same for every element, so the branch taken is also
			// the same for every element.
			switch (desc.m_arrObj.getDType())
			{
			case 117:
			case 122:
				{
					if (objArr[i] == null)
						retData[i] = new TypeData(null, null);
					else if (objArr[i] instanceof ARRAY)
						retData[i] = new TypeData(objArr[i], null);
					else
					{
						// A scalar found where a nested array is expected is expanded into
						// elements, but only if the nested array type itself has an element
						// descriptor. Otherwise the cast below fails.
						if ( !(objArr[i] instanceof Object[]) )
						{
							if (desc.m_arrObj.m_arrObj != null)
								objArr[i] = makeupObjToArr(objArr[i], desc.m_arrObj);
						}
						retData[i] = new TypeData(new ARRAY(toArray((Object[]) objArr[i], desc.m_arrObj), desc.m_arrObj),null);
					}
						
					break;
				}
			case 119:
			case 121:
				{
					if (objArr[i] == null)
						retData[i] = new TypeData(null, null);
					else if (objArr[i] instanceof STRUCT)
						retData[i] = new TypeData(objArr[i], null);
					else
						retData[i] = new TypeData(new STRUCT(toStruct((Object[]) objArr[i], desc.m_arrObj), desc.m_arrObj),null);
					break;
				}
			default:
				{
					retData[i] = toMemberObj(objArr[i], desc.m_arrObj);
				}
			}
		}
		return retData;
	}

	/**
	 * Turns a single integer, long or string value into an array of bytes for an array type.
	 */
	private static Object[] makeupObjToArr(Object obj, TypeDescriptor objDesc) throws SQLException
	{
		
		 // Arrays with code 122 have a fixed length taken from m_length. Every other array code is
		 // sized by the rendered string, so an Integer 5 rendered as "101" yields 3 elements.
		 boolean dynamic = true;
		 int arrType = objDesc.getDType();
		 int arrLen = 0;
		 if( arrType == 122 )
		 {
		 	dynamic = false;
	     	arrLen  = objDesc.m_length;
		 } 

		// Only the four element codes 17, 18, 3 and 4 can be built from a single value; any other
		// element code raises error.invalidParameterValue.
		int subType = objDesc.m_arrObj.getDTypeInfo().getDType();
		if( subType == 17 || subType == 18
				|| subType == 3 || subType == 4)
		{
			String strRet = "";
			// Integers and longs become their binary digit strings, so Integer.valueOf(6) becomes
			// "110"; a String is taken as it is, and any other type raises error 6007.
			if (obj instanceof Integer)
				strRet = Integer.toBinaryString(((Integer) obj).intValue());
			else if (obj instanceof Long)
				strRet = Long.toBinaryString(((Long) obj).longValue());
			else if (obj instanceof String)
				strRet = (String) obj;
			else
				DBError.throwSQLException(6007);
			int prec = dynamic ? strRet.length() : arrLen;
			
			Object[] ret = new Object[prec];
			// The string is encoded as a fixed-width character value of prec bytes, then each of
			// the first prec bytes is boxed as one Byte element.
			byte[] rs = JType2CType.String_char_2CType(strRet, prec, subType, objDesc.getServerEncoding());

			for(int i = 0; i<prec; ++i)
				ret[i] = new Byte(rs[i]);
			return ret;
		}else{
			throw new SQLException(Const.res.getString("error.invalidParameterValue"));
		}
	}

	/**
	 * 将给定对象转换成TypeData对象
	 * @param mem
	 * @param desc
	 * @return
	 * @throws SQLException
	 */
	private static TypeData toMemberObj(Object mem, TypeDescriptor desc) throws SQLException
	{
		// Result pairs retObj, the Java value, with bs, its encoded bytes. For LOB codes, bs stays
		// null and the value is a DmdbClob or DmdbBlob, which typeDataToBytes serializes later
		// through convertLobToBytes. In the character and binary groups, a null mem leaves both
		// parts null.
		Object retObj = null;
		byte[] bs = null;
		int scale = desc.m_dTypeInfo.getScale();
		int prec = desc.m_dTypeInfo.getPrec();
		int dtype = desc.m_dTypeInfo.getDType();		
		// The connection's local and database time-zone offsets; of the cases below, only the
		// timestamp case 16 passes them on.
		short ltz = desc.m_conn.getTz();
		short dbTz = desc.m_conn.getDbTz();
		
		switch (dtype)
		{
		// Character codes 0, 1 and 2 and the CLOB code 19 first reduce every accepted input to a
		// String.
		case 0:
		case 1:
		case 2:
		case 19:
		{
			String str = null;
			Clob clob = null;
			if (mem != null)
			{
				if (mem instanceof Boolean)
				{
					// Booleans become the digits "1" and "0", the same rendering the numeric
					// branch uses.
					str = ((Boolean) mem).booleanValue()?"1":"0";
				}
				else if(mem instanceof Number)
				{
					str = String.valueOf(mem);
				}
				else if(mem instanceof Date
						|| mem instanceof Time
						|| mem instanceof Timestamp
						|| mem instanceof java.util.Date
						|| mem instanceof DmdbIntervalDT
						|| mem instanceof DmdbIntervalYM
						|| mem instanceof DmdbTime
						|| mem instanceof DmdbTimeZone
						|| mem instanceof DmdbDateTime)
				{
					str = String.valueOf(mem);
				}
				else if (mem instanceof Character)
				{
					str = String.valueOf(mem);
				}
				else if (mem instanceof String)
				{
					str = (String) mem;
				}
				else if (mem instanceof Clob)
				{
					// For code 19 a source Clob is kept unread. For the character codes, its whole
					// content becomes the string, with the length narrowed to int.
					clob = (Clob) mem;
					long len = clob.length();

					if (dtype != 19)
						str = clob.getSubString(1, (int) len);
				}
				else if (mem instanceof byte[] || mem instanceof Byte)
				{
					byte[] temp = null;
					if (mem instanceof Byte)
					{
						temp = new byte[1];
						temp[0] = ((Byte) mem).byteValue();
					}
					else
					{
						temp = (byte[]) mem;
					}
					// Single bytes and byte arrays are rendered through binaryArrToString using
					// prec. An empty or null rendering leaves str null, so no bytes are produced.
					byte[] tmpRet = Convertion.binaryArrToString(temp, prec, dtype);
					if (tmpRet != null && tmpRet.length != 0)
					{	
						str = new String(tmpRet);
					}
					else
						str = null;
				}
				else
				{
					DBError.throwSQLException(6007);
				}
				
				// After the first classification, date and time values are rendered again. A
				// java.util.Date other than a Time or Timestamp goes through java.sql.Date, whose
				// toString gives only yyyy-mm-dd.
				if(mem instanceof java.util.Date && !(mem instanceof Time) && !(mem instanceof Timestamp))
                {
                    // Re-rendering here overrides the string set above. A java.util.Date holding
                    // 86400000 ms therefore becomes a yyyy-mm-dd date text, not a full
                    // Date.toString() value.
                    java.util.Date udt = (java.util.Date)mem;
                    Date date = new Date(udt.getTime());
                    str = String.valueOf(date);
                }
				else if(mem instanceof Date
						|| mem instanceof Time
						|| mem instanceof Timestamp
						|| mem instanceof java.util.Date
						|| mem instanceof DmdbIntervalDT
						|| mem instanceof DmdbIntervalYM
						|| mem instanceof DmdbTime
						|| mem instanceof DmdbTimeZone
						|| mem instanceof DmdbDateTime)
				{
					str = String.valueOf(mem);
				}
				
				// A null str leaves bs null. The LOB value then falls back to any source Clob.
				if(str != null)
				{
					retObj = str;
					if (dtype == 0
							|| dtype == 1
							|| dtype == 2)
					{
						if (dtype == 0 || dtype == 1)
						{
							// Codes 0 and 1 are encoded as fixed-width CHAR data sized by prec,
							// code 2 as VARCHAR, both in the server encoding.
							bs = JType2CType.String_char_2CType(str, prec, dtype, desc.getServerEncoding());
						}
						else if (dtype == 2)
						{
							bs = JType2CType.String_varchar_2CType(str, prec, dtype, desc.getServerEncoding());
						}
					}
					else
					{
						// Code 19 without a source Clob gets a new DmdbClob built from the
						// string's bytes in the server encoding.
						if(clob == null)
						{
							byte[] lob = Convertion.getBytes(str, desc.getServerEncoding());
							retObj = new DmdbClob(lob,desc.m_conn);
						}
						else
						{
							retObj = clob;
						}
					}
				}
				else
				{
					retObj = clob; //防止将CLOB覆写为null
					bs = null;
				}
			}
			break;
		}
		case 13:
		case 3:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 24:
		{
			// A null input is accepted here. It becomes "", which fails to parse, so
			// stringNumToNumer yields a zero or false default; for code 7 the result is Integer 0.
			if ((mem instanceof Number) || (mem instanceof Boolean) || (mem instanceof String) || mem == null)
			{
				String string = "";
				if(mem instanceof String)
				{
					string = (String)mem;
				} 
				else if(mem instanceof Boolean)
				{
					string = ((Boolean)mem).booleanValue()?"1":"0";
				} 
				else if(mem != null)
				{
					string = String.valueOf(mem);
				}
				
				boolean num = false;
				try
				{
					// A parsable string is replaced by BigDecimal's own rendering. A non-number
					// such as "abc" clears num but is still passed on, so the single-byte codes
					// can inspect its first character.
					BigDecimal big = new BigDecimal(string);
					num = true;
					string = big.toString();
				}
				catch(NumberFormatException e)
				{
					num = false;
				}
				
				return stringNumToNumer(string, num, dtype, prec, scale);
			}
			else
			{
				DBError.throwSQLException(6007);
			}
			break;
		}
		// Binary codes 17, 18 and 4 and the BLOB code 12 collect raw bytes first.
		case 17:
		case 18:
		case 12:
		case 4:
			byte[] byteArray = null;
			Blob blob = null;
			if (mem != null)
			{
				// A String is turned into bytes by String_binary_2CType using prec and the type
				// code.
				if (mem instanceof String)
					byteArray = JType2CType.String_binary_2CType((String) mem, prec, dtype);
				else if (mem instanceof byte[])
					byteArray = (byte[]) mem;
				else if (mem instanceof Byte)
				{
					byteArray = new byte[1];
					byteArray[0] = ((Byte) mem).byteValue();
				}
				else if (mem instanceof Blob)
				{
					blob = (Blob) mem;
					long len = blob.length();
					// For code 12 a source Blob is kept unread. The other codes in this group read
					// its whole content, with the length narrowed to int.
					if (dtype != 12)
						byteArray = blob.getBytes(1, (int) len);
				}
				else
				{
					DBError.throwSQLException(6007);
				}

				if(byteArray != null)
				{
					// Code 17 is shaped to a fixed binary width and code 18 to a variable binary
					// width, both bounded by prec. The result serves as both value and encoded
					// bytes.
					if (dtype == 17)
					{
						byteArray = JType2CType.byteArr_binary_2CType(byteArray, prec);
						bs = byteArray;
						retObj = byteArray;
					}
					else if (dtype == 18)
					{
						byteArray = JType2CType.byteArr_varbinary_2CType(byteArray, prec);
						bs = byteArray;
						retObj = byteArray;
					}
					else
					{
						// Codes 12 and 4 land here. The bytes are wrapped in a DmdbBlob unless a
						// source Blob exists, and bs stays null in both cases.
						if(blob == null)
							retObj = new DmdbBlob(byteArray,desc.m_conn);
						else 
							retObj = blob;
						bs = null;
					}
				}
				else
				{
					retObj = blob;
					bs = null;
				}
			}
			break;

		// Date code 14 accepts a day count, a string, or date and timestamp objects, and stores a
		// DmdbDateTime of kind DMDT_DATE.
		case 14:
		{
			DmdbDateTime dt = null;

			if (mem instanceof Long)
			{
				long l = ((Long) mem).longValue();
				// Day counts above 2958463 are rejected with error -2512 before conversion. For
				// example, l = 25568 gives 25568 * 86400000 - 2209017600000 = 57600000 ms.
				if(l > 2958463L)
					DBError.throwSQLException(-2512);
				// days since 1899-12-30 to milliseconds since the epoch
				dt = new DmdbDateTime(new Date(l * 24 * 3600 * 1000 - 2209017600000L).toString(),scale,DmdbDateTime.DMDT_DATE);
				retObj = dt;
				bs = Convertion.DateToByteArray(dt);
			}
			else if (mem instanceof String)
			{
				String str = ((String) mem);
				if (str.length() > 0)
				{
					// Surrounding blanks are trimmed before parsing. An empty string instead gives
					// a null value with no bytes, which typeDataToBytes writes as a null member.
					dt = new DmdbDateTime(str.trim(),scale,DmdbDateTime.DMDT_DATE);
					retObj = dt;
					bs = Convertion.DateToByteArray(dt);
				}
				else
				{
					retObj = null;
					bs = null;
				}
			}
			else if (mem instanceof Timestamp)
			{
				Timestamp ts = (Timestamp) mem;
				// The deprecated field getters keep only the year, month and day, so the time of
				// day in the Timestamp is dropped.
				Date date = new Date(ts.getYear(), ts.getMonth(), ts.getDate());
				dt = new DmdbDateTime(date.toString(),scale,DmdbDateTime.DMDT_DATE);
				retObj = dt;
				bs = Convertion.DateToByteArray(dt);
			}
			else if (mem instanceof Date)
			{
				Date date = (Date) mem;
				dt = new DmdbDateTime(date.toString(),scale,DmdbDateTime.DMDT_DATE);
				retObj = dt;
				bs = Convertion.DateToByteArray(dt);
			}
			else if(mem instanceof java.util.Date)
			{
                java.util.Date udt = (java.util.Date)mem;
                // A plain java.util.Date is narrowed to java.sql.Date, so its toString gives only
                // the date part.
                Date date = new Date(udt.getTime());
				dt = new DmdbDateTime(date.toString(),scale,DmdbDateTime.DMDT_DATE);
				retObj = dt;
				bs = Convertion.DateToByteArray(dt);
            }
			else
			{
				DBError.throwSQLException(6007);
			}
			break;
		}
		case 15:
			// A Long is taken as milliseconds since the epoch and rendered through java.sql.Time
			// before becoming a DmdbTime with the descriptor's scale.
			if (mem instanceof Long)
			{
				retObj = new DmdbTime(String.valueOf(new Time(((Long) mem).longValue())), scale);
				bs = Convertion.TimeToByteArray((DmdbTime)retObj);
			}
			else if (mem instanceof String)
			{
				String str = (String) mem;
				if (str.length()>0)
				{
					retObj = new DmdbTime(str.trim(), scale);
					bs = Convertion.TimeToByteArray((DmdbTime)retObj);
				}
				else
				{
					retObj = null;
					bs = null;
				}
			}
			else if (mem instanceof Timestamp)
			{
				Timestamp ts = (Timestamp) mem;
				// Only hours, minutes and seconds survive; the Timestamp's date and fractional
				// seconds are dropped.
				Time time = new Time(ts.getHours(), ts.getMinutes(), ts.getSeconds());
				retObj = new DmdbTime(String.valueOf(time), scale);
				bs = Convertion.TimeToByteArray((DmdbTime)retObj);
			}
			else if (mem instanceof Time)
			{
				Time time = (Time) mem;
				retObj = new DmdbTime(String.valueOf(time), scale);
				bs = Convertion.TimeToByteArray((DmdbTime)retObj);
			}
			else
			{
				DBError.throwSQLException(6007);
			}
			break;
		case 16:
			// Timestamp code 16 also takes a day count, with the same limit and arithmetic as code
			// 14.
			if (mem instanceof Long)
			{
				long l = ((Long) mem).longValue();
				if(l > 2958463L)
					DBError.throwSQLException(-2512);
				retObj = new Date(l * 24 * 3600 * 1000 - 2209017600000L);
				// The second argument of TimeStampToByteArray is 14 for sources built from Long,
				// java.sql.Date and java.util.Date, and 16 for sources built from String and
				// Timestamp.
				bs = Convertion.TimeStampToByteArray(new DmdbDateTime(new Timestamp(((Date)retObj).getTime()).toString(),scale,DmdbDateTime.DMDT_TIMESTAMP),14,scale,dbTz,ltz);
			}
			else if (mem instanceof String)
			{
				String str = ((String) mem);
				if (str.length() > 0)
				{
					// Strings are parsed with the local time-zone offset, then normalized through
					// Timestamp.toString before encoding.
					Timestamp timestamp = DmdbDateTime.getTimestampByString(str.trim(), dtype, scale, ltz);
					retObj = new DmdbDateTime(timestamp.toString(),scale,DmdbDateTime.DMDT_TIMESTAMP);
					bs = Convertion.TimeStampToByteArray((DmdbDateTime)retObj,16,scale,dbTz,ltz);
				}
				else
				{
					retObj = null;
					bs = null;
				}
			}
			else if (mem instanceof Date)
			{
				Date date = (Date) mem;
				Timestamp timestamp = new Timestamp(date.getTime());				
				retObj = new DmdbDateTime(timestamp.toString(),scale,DmdbDateTime.DMDT_TIMESTAMP);
				bs = Convertion.TimeStampToByteArray((DmdbDateTime)retObj,14,scale,dbTz,ltz);
			}
			else if (mem instanceof Timestamp)
			{
				Timestamp timestamp = (Timestamp) mem;
				retObj = new DmdbDateTime(timestamp.toString(),scale,DmdbDateTime.DMDT_TIMESTAMP);
				bs = Convertion.TimeStampToByteArray((DmdbDateTime)retObj,16,scale,dbTz,ltz);
			}
			else if (mem instanceof java.util.Date)
            {
                java.util.Date udt = (java.util.Date)mem;
				Date date = new Date(udt.getTime());
				Timestamp timestamp = new Timestamp(date.getTime());				
				retObj = new DmdbDateTime(timestamp.toString(),scale,DmdbDateTime.DMDT_TIMESTAMP);
				bs = Convertion.TimeStampToByteArray((DmdbDateTime)retObj,14,scale,dbTz,ltz);
            }
			else
			{
				DBError.throwSQLException(6007);
			}
			break;
		case 20:
		{
			if (mem instanceof String)
			{
				// The scale packs the leading precision in its high nibble. A scale of 0x25 gives
				// loadPrec 2.
				int loadPrec = (scale>>4) & 0x0F;
				String str = ((String) mem);
				if (str.length() > 0)
				{
					retObj = new DmdbIntervalYM(str, loadPrec);
					// A parsed string is encoded with its own getPrecForSvr, while a ready
					// DmdbIntervalYM is encoded with the descriptor's prec.
					bs = Convertion.InterYMToByteArray((DmdbIntervalYM)retObj,((DmdbIntervalYM)retObj).getPrecForSvr());
				}
				else
				{
					retObj = null;
					bs = null;
				}
			}
			else if (mem instanceof DmdbIntervalYM)
			{
				retObj = mem;
				bs = Convertion.InterYMToByteArray((DmdbIntervalYM)retObj,prec);
			}
			else
			{
				DBError.throwSQLException(6007);
			}
			break;
		}
		case 21:
			if (mem instanceof String)
			{
				// The low nibble of scale is the seconds precision and the next nibble is the
				// leading precision. A scale of 0x26 gives secPrec 6 and loadPrec 2; the full
				// scale goes to the encoder.
				int secPrec =(scale) & 0x0F;
				int loadPrec =(scale>>4) & 0x0F;
				String str = ((String) mem);
				if (str.length() > 0)
				{
					retObj = new DmdbIntervalDT(str, loadPrec,secPrec);
					bs = Convertion.InterDtToByteArray((DmdbIntervalDT)retObj,scale);
				}
				else
				{
					retObj = null;
					bs = null;
				}
			}
			else if (mem instanceof DmdbIntervalDT)
			{
				retObj = mem;
				bs = Convertion.InterDtToByteArray((DmdbIntervalDT)retObj,scale);
			}
			else
			{
				DBError.throwSQLException(6007);
			}
			break;
		case 22:
			if (mem instanceof String)
			{
				String str = (String) mem;
				if (str.length() > 0)
				{
					// Time-zone strings are parsed relative to the connection's offset; a ready
					// DmdbTimeZone is encoded as it is.
					retObj = Convertion.stringToTimeZone(str, desc.m_conn.getTz());
					bs = Convertion.TimeZoneToByteArray((DmdbTimeZone)retObj);
				}
				else
				{
					retObj = null;
					bs = null;
				}
			}
			else if (mem instanceof DmdbTimeZone)
			{
				retObj = mem;
				bs = Convertion.TimeZoneToByteArray((DmdbTimeZone)retObj);
			}
			else
			{
				DBError.throwSQLException(6007);
			}
			break;
		
		case 23:
			if (mem instanceof String)
			{
				String str = (String) mem;
				if (str.length() > 0)
				{
					// Same as code 22 but through the date-time-zone parser and encoder; the value
					// must still be a DmdbTimeZone.
					retObj = Convertion.stringToDateTimeZone(str, desc.m_conn.getTz());
					bs = Convertion.DateTimeZoneToByteArray((DmdbTimeZone)retObj);
				}
				else
				{
					retObj = null;
					bs = null;
				}
			}
			else if (mem instanceof DmdbTimeZone)
			{
				retObj = mem;
				bs = Convertion.DateTimeZoneToByteArray((DmdbTimeZone)retObj);
			}
			else
			{
				DBError.throwSQLException(6007);
			}
			break;
		default:
			// Any type code not listed above, including composite codes, is rejected as
			// unsupported.
			DBError.throwUnsupportedSQLException();
			break;

		}
		
		return new TypeData(retObj, bs);
	}

	/**
	 * Converts a numeric string into a TypeData of the given numeric type.
	 */
	private static TypeData stringNumToNumer(String strNum, boolean num, int dType, int prec, int scale)
			throws SQLException
	{
		// The num flag says whether strNum parsed as a number; only the single-byte codes 3 and 5
		// use it.
		Object obj = null;
		byte[] buf = null;
		switch (dType)
		{
		case 3:
		case 5:
		{
			byte bt = 1;
			char c = '0';
			if (strNum!=null && strNum.length() > 0)
				c = strNum.charAt(0);
			// A numeric string maps to 0 only when its first character is '0', so "0.5" gives 0
			// and "-1" gives 1. A non-numeric string maps to 1 only when it starts with '1', so
			// "yes" gives 0.
			if((num && c == '0') || (!num && c != '1'))
				bt=0;
			obj = new Byte(bt);
			buf = new byte[1];
			buf[0] = bt;
			break;
		}
		case 6:
		{
			// An empty string defaults to zero. A string these parsers reject, such as "1.5" for a
			// Short, throws an unchecked NumberFormatException rather than SQLException.
			if (strNum!=null && strNum.length() > 0)
				obj = new Short(strNum);
			else
				obj = new Short((short) 0);
			buf = Convertion.shortToByteArray((Short)obj);
			break;
		}
		case 7:
		{
			if (strNum!=null && strNum.length() > 0)
				obj = new Integer(strNum);
			else
				obj = new Integer(0);
			buf = Convertion.IntToByteArray((Integer) obj);
			break;
		}
		case 8:
		{
			if (strNum!=null && strNum.length() > 0)
				obj = new Long(strNum);
			else
				obj = new Long(0);
			buf = Convertion.longToByteArray((Long) obj);
			break;
		}
		case 9:
		case 24:
		{
			if (strNum!=null && strNum.length() > 0)
				obj = new BigDecimal(strNum);
			else
				obj = new BigDecimal(0.0);
			// The bytes are built from the string with prec and scale, not from the BigDecimal
			// object created just above.
			buf = Convertion.BigDecimalToByteArray(strNum, prec, scale);
			break;
		}
		case 10:
		{
			if (strNum!=null && strNum.length() > 0)
				obj = new Float(strNum);
			else
				obj = new Float(0.0F);
			buf = Convertion.floatToByteArray((Float) obj);
			break;
		}
		case 11:
		{
			if (strNum!=null && strNum.length() > 0)
				obj = new Double(strNum);
			else
				obj = new Double(0);
			buf = Convertion.doubleToByteArray((Double) obj);
			break;
		}
		case 13:
		{
			boolean b = false;
			// Any non-empty text other than "0" is true, so "0.0" and "false" both become true.
			if(strNum!=null && strNum.length() > 0)
			{
				if(!strNum.equalsIgnoreCase("0"))
					b = true;
			}
			obj = new Boolean(b);
			buf = new byte[1];
			buf[0] = (byte) (b ? 1 : 0) ;
			break;
		}
		default:
			// Codes outside the numeric set handled by toMemberObj raise error 6007.
			DBError.throwSQLException(6007);
		}

		return new TypeData(obj, buf);
	}

	private static byte[] typeDataToBytes(TypeData data,TypeDescriptor desc) throws SQLException
	{
		// Every member starts with a zero byte and then a null flag. Absent values stop after
		// these two bytes. Scalars add a 2-byte length and their bytes: an Integer with a 4-byte
		// buffer becomes 0, 1, length 4, data, which is 8 bytes. bytesToTypeData reads the same
		// header back.
		int dType = desc.getDType();
		byte[] innerData = null;
		// A null value writes only the two-byte header; the flag 0 tells the reader that no
		// payload follows.
		if (data.m_dumyData == null)
		{
			if(dType == 13)
			{
				innerData = realocBuffer(null,0,2);
				Convertion.setByte(innerData,0,(byte)0);
				boolean b = ((Boolean)data.m_dumyData).booleanValue();
				if(b)
				    Convertion.setByte(innerData,1,(byte)1);
				else
				    Convertion.setByte(innerData,1,(byte)0);
			}
			else
			{
				innerData = realocBuffer(null,0,2);
				Convertion.setByte(innerData,0,(byte)0);
				Convertion.setByte(innerData,1,(byte)0);
			}
			return innerData;
		}

		byte[] result = null;
		int offset = 0;
		switch (dType)
		{
		// Composite and LOB payloads already start with their own length field, so only the zero
		// byte and the flag 1 are prepended, with no 2-byte length.
		case 117:
		{
			innerData = arrayToBytes((ARRAY)data.m_dumyData,desc);
			result = realocBuffer(null,0,innerData.length + 1 + 1);
			Convertion.setByte(result,0,(byte)0);
			offset = 1;
			Convertion.setByte(result,offset,(byte)1);
			offset++;
			System.arraycopy(innerData,0,result,offset,innerData.length);
			return result;
		}
		case 119:
			innerData = objToBytes((STRUCT)data.m_dumyData,desc);
			result = realocBuffer(null,0,innerData.length + 1 + 1);
			Convertion.setByte(result,0,(byte)0);
			offset = 1;
			Convertion.setByte(result,offset,(byte)1);
			offset++;
			System.arraycopy(innerData,0,result,offset,innerData.length);
			return result;
		case 12:
		case 19:
			{
				innerData = convertLobToBytes(data.m_dumyData,desc.getDTypeInfo(),desc.getServerEncoding());
				result = realocBuffer(null,0,innerData.length + 1 + 1);
				Convertion.setByte(result,0,(byte)0);
				offset = 1;
				Convertion.setByte(result,offset,(byte)1);
				offset++;
				System.arraycopy(innerData,0,result,offset,innerData.length);
				return result;
			}
		case 121:
			{
				innerData = recordToBytes((STRUCT)data.m_dumyData,desc);
				result = realocBuffer(null,0,innerData.length + 1 + 1);
				Convertion.setByte(result,0,(byte)0);
				offset = 1;
				Convertion.setByte(result,offset,(byte)1);
				offset++;
				System.arraycopy(innerData,0,result,offset,innerData.length);
				return result;
			}
		case 122:
			{
				innerData = sarrayToBytes((ARRAY)data.m_dumyData,desc);
				result = realocBuffer(null,0,innerData.length + 1 + 1);
				Convertion.setByte(result,0,(byte)0);
				offset = 1;
				Convertion.setByte(result,offset,(byte)1);
				offset++;
				System.arraycopy(innerData,0,result,offset,innerData.length);
				return result;
			}
		case 13:
			// Booleans carry their value in the flag byte itself, and the reader turns any nonzero
			// flag into true.
			innerData = realocBuffer(null,0,2);
			Convertion.setByte(innerData,0,(byte)0);
			boolean b = ((Boolean)data.m_dumyData).booleanValue();
			if(b)
				Convertion.setByte(innerData,1,(byte)1);
			else
				Convertion.setByte(innerData,1,(byte)0);
			return innerData;
		default:
			// Scalars reuse the bytes prepared by toMemberObj. The length field is a short, and
			// convertBytes2BaseData reads it back.
			innerData = data.m_dataBuf;
			result = realocBuffer(null,0,innerData.length + 1 + 1 + 2);
			Convertion.setByte(result,0,(byte)0);
			offset = 1;
			Convertion.setByte(result,offset,(byte)1);
			offset ++;
			Convertion.setShort(result,offset,(short)innerData.length);
			offset += 2;
			System.arraycopy(innerData,0,result,offset,innerData.length);
			return result;
		}
	}

	/**
	 * Writes a 4-byte length followed by the content. For CLOBs the text is first encoded in the
	 * server encoding, so the prefix counts bytes, not characters.
	 */
	private static byte[] convertLobToBytes(Object value, DTypeInfo dtypeInfo, String serverEncoding) throws SQLException
	{
		byte[] tmp = null;
		byte[] ret = null;
		int len = 0;
		if(dtypeInfo.getDType() == 12)
		{
			DmdbBlob lob = (DmdbBlob)value;
			len = (int)lob.getLobLen();
			tmp = lob.getBytes(1,len);
			ret = new byte[len + 4];
			Convertion.setInt(ret,0,len);
			System.arraycopy(tmp,0,ret,4,len);
			return ret;
		}
		else if(dtypeInfo.getDType() == 19)
		{
			DmdbClob lob = (DmdbClob)value;
			len = (int)lob.getLobLen();
			String subString = lob.getSubString(1,len);
			tmp = Convertion.getBytes(subString, serverEncoding);
			ret = new byte[tmp.length + 4];
			Convertion.setInt(ret, 0, tmp.length);
			System.arraycopy(tmp,0,ret,4,tmp.length);
			return ret;
		}
		else
		{
			// Codes other than 12 and 19 raise error 6007; the null return after the throw call
			// only satisfies the compiler.
			DBError.throwSQLException(6007);
		return null;
		}
	}

	/**
	 * Collections, marked by object id 4, use the ctlnToBytes layout. Otherwise the layout is a
	 * 4-byte total length, a 2-byte length from the array descriptor, then the members; two 8-byte
	 * members give 16 + 6 = 22 bytes.
	 */
	public static byte[] sarrayToBytes(ARRAY data,TypeDescriptor desc) throws SQLException
	{
		int realLen = data.m_arrData.length;
		byte[][] results = new byte[realLen][];
		byte[] rdata = null;
		if(desc.getObjId() == 4)
			return ctlnToBytes(data,desc);

		int totalLen = 0;
		for(int i=0;i<realLen;i++)
		{
			results[i] = typeDataToBytes(data.m_arrData[i],desc.m_arrObj);
			totalLen += results[i].length;
		}
		// The 6 covers the 4-byte total and the 2-byte length field, so the stored total includes
		// its own header.
		totalLen += 6;
		rdata = realocBuffer(null,0,totalLen);
		int off = 0;
		Convertion.setInt(rdata, off, totalLen);
		off += 4;
		Convertion.setShort(rdata, off, (short)data.m_arrDesc.getLength());
		off += 2;
		for(int i=0;i<realLen;i++)
		{
			System.arraycopy(results[i],0,rdata,off,results[i].length);
			off += results[i].length;
		}
		
		return rdata;
	}

	/**
	 * Layout: a zero byte, a 4-byte length, a 2-byte collection type, a 2-byte element code, a
	 * 4-byte count, then the elements. bytesToObj reads it back through checkObjExist, bytesToClnt
	 * and bytesToNestTab.
	 */
	public static byte[] ctlnToBytes(ARRAY data,TypeDescriptor desc) throws SQLException
	{
		byte[][] results = new byte[data.m_arrData.length][];
		byte[] rdata = null;
		int offset = 0;
		int totalLen = 0;
		offset ++;
		offset += 4;
		// The fixed header is 1 + 4 + 2 + 2 + 4 = 13 bytes; the cursor already counts 5, so 8 more
		// are added.
		totalLen = offset + 8;
		for(int i=0;i<data.m_arrData.length;i++)
		{
			results[i] = typeDataToBytes(data.m_arrData[i],desc.m_arrObj);
			totalLen += results[i].length;
		}
		rdata = realocBuffer(null,0,totalLen);
		offset = 0;
		Convertion.setByte(rdata,offset,(byte)0);
		offset ++;
		offset += 4;
		Convertion.setShort(rdata,offset,(short)desc.getCltnType());
		offset += 2;
		Convertion.setShort(rdata,offset,(short)desc.m_arrObj.getDType());
		offset += 2;
		Convertion.setInt(rdata,offset,data.m_arrData.length);
		offset += 4;
		for(int i=0;i<data.m_arrData.length;i++)
		{
			System.arraycopy(results[i],0,rdata,offset,results[i].length);
			offset += results[i].length;
		}
		// The final cursor equals the bytes written. It is stored at position 1 only after the
		// elements are copied, when the total is known.
		Convertion.setInt(rdata,1,offset);		
		return rdata;	
	}
	/**
	 * Header of a 4-byte total length, then the element count, a zero item size, the object count
	 * and the string count as shorts, then one offset per object or string, then the elements.
	 * bytesToArray mirrors this order.
	 */
	public static byte[] arrayToBytes(ARRAY data,TypeDescriptor desc) throws SQLException
	{
		byte[][] results = new byte[data.m_arrData.length][];
		byte[] rdata = null;
		if(desc.getObjId() == 4)
			return ctlnToBytes(data,desc);

		int totalLen = 0;
		for(int i=0;i<data.m_arrData.length;i++)
		{
			results[i] = typeDataToBytes(data.m_arrData[i],desc.m_arrObj);
			totalLen += results[i].length;
		}
		totalLen += 12; // 4-byte length plus four 2-byte header fields
		int total = data.m_objCount + data.m_strCount;
		if(total > 0)
			totalLen += 2*total; // one 2-byte offset per object/string item
		rdata = realocBuffer(null,0,totalLen);
		Convertion.setInt(rdata,0,totalLen);
		int offset = 4;
		Convertion.setShort(rdata,offset,(short)data.m_arrData.length);
		offset += 2;
		Convertion.setShort(rdata,offset,(short)0);
		offset += 2;
		Convertion.setShort(rdata,offset,(short)data.m_objCount);
		offset += 2;
		Convertion.setShort(rdata,offset,(short)data.m_strCount);
		offset += 2;
		for(int i=0; i<total; i++)
		{
			Convertion.setShort(rdata,offset,(short)data.m_objStrOffs[i]);
			offset += 2;
		}
		for(int i=0;i<data.m_arrData.length;i++)
		{
			System.arraycopy(results[i],0,rdata,offset,results[i].length);
			offset += results[i].length;
		}
		return rdata;
	}

	/**
	 * A leading zero byte marks the object as new rather than a back-reference, followed by a
	 * 4-byte total including this 5-byte header, then every member in descriptor order.
	 */
	public static byte[] objToBytes(STRUCT data,TypeDescriptor desc) throws SQLException
	{
		int size = desc.getStrctMemSize();
		byte[][] results = new byte[size][];
		byte[] rdata = null;
		int totalLen = 0;
		for(int i=0;i<size;i++)
		{
			results[i] = typeDataToBytes(data.m_attribs[i],desc.m_fieldsObj[i]);
			totalLen += results[i].length;
		}
		totalLen += 5;
		rdata = realocBuffer(null,0,totalLen);
		int offset = 0;
		Convertion.setByte(rdata,offset,(byte)0);
		offset++;
		Convertion.setInt(rdata,offset,totalLen);
		offset += 4;
		for(int i=0;i<desc.getStrctMemSize();i++)
		{
			System.arraycopy(results[i],0,rdata,offset,results[i].length);
			offset += results[i].length;
		}
		return rdata;
	}

	/**
	 * Records have no exist flag, only a 4-byte total length including itself, then the members;
	 * bytesToRecord reads this layout.
	 */
	public static byte[] recordToBytes(STRUCT data,TypeDescriptor desc) throws SQLException
	{
		int size = desc.getStrctMemSize();
		byte[][] results = new byte[size][];
		byte[] rdata = null;
		int totalLen = 0;
		for(int i=0;i<size;i++)
		{
			results[i] = typeDataToBytes(data.m_attribs[i],desc.m_fieldsObj[i]);
			totalLen += results[i].length;
		}
		totalLen += 4;
		rdata = realocBuffer(null,0,totalLen);
		Convertion.setInt(rdata,0,totalLen);
		int offset = 4;
		for(int i=0;i<desc.getStrctMemSize();i++)
		{
			System.arraycopy(results[i],0,rdata,offset,results[i].length);
			offset += results[i].length;
		}
		return rdata;
	}

	/**
	 * Reads a 4-byte length at the cursor, checks it against the buffer, copies that many bytes
	 * and advances the cursor past them. The copied bytes are both the DmdbBlob content and the
	 * data buffer.
	 */
	private static TypeData bytesToBlob(byte[] val, TypeData out, TypeDescriptor desc) throws SQLException
	{
		int offset = out.m_offset;
		int len = Convertion.getInt(val,offset);
		offset += 4;
		checkBufferRange(val, offset, len);
		byte[] tmp = Convertion.getBytes(val,offset,len);
		offset += len;
		out.m_offset = offset;
		return new TypeData(new DmdbBlob(tmp, desc.m_conn),tmp);
	}

	/**
	 * Same steps as bytesToBlob. The bytes are passed to DmdbClob as read, and the encoding
	 * argument is not used here.
	 */
	private static TypeData bytesToClob(byte[] val, TypeData out, TypeDescriptor desc, String serverEncoding) throws SQLException
	{
		int offset = out.m_offset;
		int len = Convertion.getInt(val,offset);
		offset += 4;
		checkBufferRange(val, offset, len);
		byte[] tmp = Convertion.getBytes(val,offset,len);
		offset += len;
		out.m_offset = offset;
		return new TypeData(new DmdbClob(tmp, desc.m_conn),tmp);
	}

	/**
	 * Skips the zero byte and reads the null flag, then moves the shared cursor past both before
	 * branching, so every nested reader starts at the payload.
	 */
	private static TypeData bytesToTypeData(byte[] val,TypeData out, TypeDescriptor desc) throws SQLException
	{
		int offset = out.m_offset;
		offset++;
		byte null_flag = Convertion.getByte(val,offset);
 		offset++;
 		out.m_offset = offset;
		if(desc.getDType() == 13)
		{
			boolean b = false;
			if(null_flag != 0)
				b = true;
			// The data buffer for a boolean is the flag byte itself, which sits one position
			// before the cursor.
			return new TypeData(new Boolean(b),Convertion.getBytes(val,offset-1,1));
		}
		Object retObj = null;
		byte[] retDataBuf = null;
		switch (desc.getDType())
		{
		case 12:
			{
 				// Bit 0 of the flag marks a present value; an absent one consumes nothing further
 				// and yields a TypeData with null value and buffer.
 				if((null_flag&0x01) != 0)
 					return bytesToBlob(val,out,desc);
 				else 
 					return new TypeData(null, null);
			}
		case 19:
			{
 				if((null_flag&0x01) != 0)
 					return bytesToClob(val,out,desc,desc.getServerEncoding());
 				else 
 					return new TypeData(null, null);
			}
		case 117:
		{
			if((null_flag&0x01) != 0){
                retObj = bytesToArray(val,out,desc);
                // The composite's data buffer is the slice its reader consumed, from just after
                // the header to the new cursor. If nothing was consumed, it stays null.
                if(out.m_offset > offset)
                    retDataBuf = Convertion.getBytes(val,offset,out.m_offset - offset);
                return new TypeData(retObj, retDataBuf);
            }
			else
				return new TypeData(null,null);
		}
		case 119:
			{
				if((null_flag&0x01) != 0)
				{
					retObj = bytesToObj(val,out,desc);
					if(out.m_offset > offset)
                        retDataBuf = Convertion.getBytes(val,offset,out.m_offset - offset);
                    return new TypeData(retObj, retDataBuf);
				}
				else
					return new TypeData(null,null);
			}
		case 121:
			{
 				if((null_flag&0x01) != 0){
                    retObj = bytesToRecord(val,out,desc);
                    if(out.m_offset > offset)
                        retDataBuf = Convertion.getBytes(val,offset,out.m_offset - offset);
                    return new TypeData(retObj, retDataBuf);
                }
				else
					return new TypeData(null,null);
			}
		case 122:
			{
 				if((null_flag&0x01) != 0) {
					retObj = bytesToSArray(val,out,desc);
                    if(out.m_offset > offset)
                        retDataBuf = Convertion.getBytes(val,offset,out.m_offset - offset);
                    return new TypeData(retObj, retDataBuf);
                }
				else
					return new TypeData(null,null);
			}
		
		default:
			if((null_flag&0x01) != 0)
				return convertBytes2BaseData(desc.getDTypeInfo(), val, out, desc.m_conn.getCnvtInfo());
			else
				return new TypeData(null,null);
		}
	}

	/**
	 * A flag of 1 marks a back-reference whose 4-byte pack id follows. Any other value marks a new
	 * object, and the 4-byte length that objToBytes and ctlnToBytes write after it is skipped.
	 */
	private static boolean checkObjExist(byte[] val,TypeData out)
	{
		int offset = out.m_offset;
		byte exist_flag = Convertion.getByte(val,offset);
		offset++;
		out.m_offset = offset;
		if(exist_flag == 1)
			return true;
		else
		{ 
			out.m_offset+=4;
			return false;
		}
	}

	/**
	 * The pack id must lie between 0 and m_packid, the ids registered so far; otherwise error 6007
	 * is raised before the lookup.
	 */
	private static STRUCT findObjByPackId(byte[] val,TypeData out) throws SQLException
	{
		int offset = out.m_offset;
		int pack_id = Convertion.getInt(val,offset);
		offset += 4;
		out.m_offset = offset;
		if (pack_id < 0 || pack_id > out.m_packid)
			DBError.throwSQLException(6007);
		return (STRUCT)out.m_objRefArr.get(pack_id);
	}

	/**
	 * Appends and increments together, so m_packid always equals the last index of m_objRefArr.
	 */
	private static void addObjToRefArr(TypeData out,Object objToAdd)
	{
		out.m_objRefArr.add(objToAdd);
		out.m_packid ++;
	}

	/**
	 * Object id 4 marks a collection here, matching the branch taken by sarrayToBytes and
	 * arrayToBytes.
	 */
	private static boolean checkObjClnt(TypeDescriptor desc)
	{
		if(desc.m_objId == 4)
			return true;
		return false;
	}

	/**
	 * Decodes each member in descriptor order through the shared cursor, then keeps the consumed
	 * byte range as the struct's data buffer.
	 */
	private static STRUCT bytesToObj_EXACT(byte[] val, TypeData out, TypeDescriptor desc) throws SQLException
	{
		STRUCT strOut = new STRUCT(null,desc);
		int offset = out.m_offset;
		int size = desc.getStrctMemSize();
		out.m_offset = offset;
		strOut.m_attribs = new TypeData[size];
		for(int i=0;i<size;i++)
		{
			TypeDescriptor sub_desc = desc.m_fieldsObj[i];
			strOut.m_attribs[i] = bytesToTypeData(val,out,sub_desc);
		}
		strOut.m_dataBuf = Convertion.getBytes(val,offset,out.m_offset - offset);
		return strOut;
	}

	private static ARRAY bytesToNestTab(byte[] val, TypeData out, TypeDescriptor desc) throws SQLException
	{
		int offset = out.m_offset;

		// element type, read and skipped
		Convertion.getShort(val,offset);
		offset += 2;
		// The element count is a 4-byte value here, unlike the 2-byte counts of plain arrays.
		int count = Convertion.getInt(val,offset);
		offset += 4;
		// Checking the count against the bytes left rejects absurd counts before the array is
		// allocated. A count of 1000000 with 100 bytes left raises 6007.
		checkBufferRange(val, offset, count);
		out.m_offset = offset;
		ARRAY arrOut = new ARRAY(null,desc);
		arrOut.m_itemCount = count;
		arrOut.m_arrData = new TypeData[count];
		for(int i=0;i< count;i++)
		{
			arrOut.m_arrData[i] = bytesToTypeData(val,out,desc.m_arrObj);
		}
		arrOut.m_dataBuf = Convertion.getBytes(val, offset, out.m_offset - offset);
		return arrOut;
	}

	private static ARRAY bytesToClnt(byte[] val, TypeData out,TypeDescriptor desc) throws SQLException
	{
		ARRAY array = null;
		int offset = out.m_offset;
		// Types 1 and 2 are both read as nested tables, and type 3 is rejected as unsupported. Any
		// other type returns null with the cursor past the 2-byte type.
		int cltn_type = Convertion.getShort(val,offset);
		offset += 2;
		out.m_offset = offset;
		switch (cltn_type)
		{
		case 1:
		case 2:
			{
				array = bytesToNestTab(val,out,desc);
				break;
			}
		case 3:
			{
				DBError.throwUnsupportedSQLException();
				break;
			}
		default:
		}
		return array;
	}

	public static Object bytesToObj(byte[] val,TypeData out,TypeDescriptor desc) throws SQLException
	{	
		Object retObj = null;
		// Without shared state, decoding starts at position 0 with an empty reference table.
		if(out == null)
			out = new TypeData(null,null);
		if(checkObjExist(val,out))
			retObj = findObjByPackId(val,out);
		else
		{
			// The slot is reserved with a placeholder before the members are read. This object
			// therefore gets a lower pack id than any object nested inside it, and the ids follow
			// the order of appearance. The decoded value replaces the placeholder afterwards.
			addObjToRefArr(out,retObj);
			int packid = out.m_packid;
			if(checkObjClnt(desc))
				retObj = bytesToClnt(val,out,desc);
			else
				retObj = bytesToObj_EXACT(val,out,desc);
			out.m_objRefArr.set(packid, retObj);
		}
		return retObj;
	}
	
	public static ARRAY bytesToArray(byte[] val, TypeData out,TypeDescriptor desc) throws SQLException
	{
		// Reads back the arrayToBytes header: total length, item count, item size, object and
		// string counts, then the offset table.
		ARRAY arrOut = new ARRAY(null,desc);
		if(out == null)
			out = new TypeData(null,null);
		int offset = out.m_offset;
		arrOut.m_bufLen = Convertion.getInt(val,offset);
		offset += 4;
		arrOut.m_itemCount = Convertion.getShort(val,offset);
		offset += 2;
		arrOut.m_itemSize = Convertion.getShort(val,offset);
		offset += 2;
		arrOut.m_objCount = Convertion.getShort(val,offset);
		offset += 2;
		arrOut.m_strCount = Convertion.getShort(val,offset);
		offset += 2;
		int total = arrOut.m_objCount + arrOut.m_strCount;
		// The offset table needs 2 bytes per entry, so its full size must fit in the remaining
		// buffer before it is allocated.
		checkBufferRange(val, offset, total);
		checkBufferRange(val, offset, 2 * total);
		arrOut.m_objStrOffs = new int[total];
		for(int i = 0; i < total; ++i)
		{
			arrOut.m_objStrOffs[i] = Convertion.getShort(val,offset);
			offset += 2;
		}
		out.m_offset = offset;
		// The item count is checked against the bytes left, so a corrupt header fails with 6007
		// before allocation.
		checkBufferRange(val, offset, arrOut.m_itemCount);
		arrOut.m_arrData = new TypeData[arrOut.m_itemCount];
		for(int i = 0; i < arrOut.m_itemCount; ++ i)
		{
			arrOut.m_arrData[i] = bytesToTypeData(val,out,desc.m_arrObj);
		}
		// The data buffer starts after the offset table, so it covers only the elements.
		arrOut.m_dataBuf = Convertion.getBytes(val, offset, out.m_offset - offset);
		return arrOut;
	}

	/**
	 * Mirror of sarrayToBytes: a 4-byte total and a 2-byte item count, then the elements, each
	 * through bytesToTypeData.
	 */
	public static ARRAY bytesToSArray(byte[] val, TypeData out,TypeDescriptor desc) throws SQLException
	{
		if(out == null)
			out = new TypeData(null,null);
		int offset = out.m_offset;
		ARRAY arrOut = new ARRAY(null,desc);
		arrOut.m_bufLen = Convertion.getInt(val,offset);
		offset += 4;
		arrOut.m_itemCount = Convertion.getShort(val,offset);
		offset += 2;
		out.m_offset = offset;
		checkBufferRange(val, offset, arrOut.m_itemCount);
		arrOut.m_arrData = new TypeData[arrOut.m_itemCount];
		for(int i = 0; i < arrOut.m_itemCount; ++ i)
			arrOut.m_arrData[i] = bytesToTypeData(val,out,desc.m_arrObj); 
		arrOut.m_dataBuf = Convertion.getBytes(val, offset, out.m_offset - offset);
		return arrOut;
	}

	/**
	 * Reads the 4-byte total written by recordToBytes, then one member per descriptor field.
	 */
	public static STRUCT bytesToRecord(byte[] val,TypeData out, TypeDescriptor desc) throws SQLException
	{
		if(out == null)
			out = new TypeData(null,null);
		int offset = out.m_offset;
		STRUCT strOut = new STRUCT(null,desc);
		strOut.m_bufLen = Convertion.getInt(val,offset);
		offset += 4;
		out.m_offset = offset;
		strOut.m_attribs = new TypeData[desc.getStrctMemSize()];
		for(int i = 0; i < desc.getStrctMemSize(); i++)
		{
			strOut.m_attribs[i] = bytesToTypeData(val,out,desc.m_fieldsObj[i]); 
		}
		strOut.m_dataBuf = Convertion.getBytes(val, offset, out.m_offset - offset);
		return strOut;
	}

	/**
	 * The blob starts with a 4-byte marker and a 4-byte description length, followed by the
	 * description bytes. With a description length of 10, the cursor ends at 18, where the object
	 * data begins.
	 */
	private static  void objBlob_GetChkBuf(byte[] buf, TypeData typeData)
	{
		int offset = 4;
		int len = Convertion.getInt(buf,offset);
		offset += 4;
		typeData.m_objBlobDescBuf = Convertion.getBytes(buf,offset,len);
		offset += len;
		
		typeData.m_isFromBlob = true;
		typeData.m_offset = offset;
	}

	/**
	 * Checks that the 8-byte header and the described check bytes fit in the blob before parsing,
	 * then decodes the object from the cursor left by objBlob_GetChkBuf.
	 */
	public static Object objBlobToObj(Blob lob, TypeDescriptor desc) throws SQLException
	{
		TypeData typeData = new TypeData(null, null);
		int loblen = (int)lob.length();
		byte[] buf = lob.getBytes(1, loblen);
		checkBufferRange(buf, 0, 8);
		checkBufferRange(buf, 8, Convertion.getInt(buf, 4));
		
		objBlob_GetChkBuf(buf, typeData);
		
		return bytesToObj(buf, typeData, desc);
	}
	
	/**
	 * Strips the object-blob header and returns the bytes after it. A 100-byte blob with a 12-byte
	 * description returns 100 - 8 - 12 = 80 bytes.
	 */
	public static byte[] objBlobToBytes(byte[] lobBuf, TypeDescriptor desc) throws SQLException
	{
		int len = lobBuf.length;
		byte[] buf = lobBuf;

		int offset = 0;
		int magic = Convertion.getInt(buf,offset);
		offset += 4;
		// A leading 4-byte value other than the expected constant raises error.invalidObjBlob.
		if(78111999 != magic)
			DBError.throwSQLException(Const.res.getString("error.invalidObjBlob"));
		
		int descLen = Convertion.getInt(buf,offset);
		offset += 4;
		checkBufferRange(buf, offset, descLen);
		byte[] descBuf = Convertion.getBytes(buf,offset,descLen);
		
		// The stored check bytes must equal the descriptor's getClassDescChkInfo, otherwise the
		// blob is rejected with error.invalidObjBlob.
		if(Comparison.compareBytes(descBuf, desc.getClassDescChkInfo()) != 0)
			DBError.throwSQLException(Const.res.getString("error.invalidObjBlob"));
		
		offset += descLen;
		
		byte[] ret = new byte[len - offset];
		System.arraycopy(buf, offset, ret, 0, ret.length);
		return ret;
	}


	private static void checkBufferRange(byte[] buf, int offset, int len) throws SQLException
	{
		// Comparing len with buf.length - offset avoids overflowing offset + len. With offset 10
		// and len Integer.MAX_VALUE the sum would wrap negative, but the subtraction cannot,
		// because offset is already known to be within the buffer.
		if (buf == null || len < 0 || offset < 0 || offset > buf.length || len > buf.length - offset)
			DBError.throwSQLException(6007);
	}

	/**
	 * With a null old buffer, it just allocates needLen zeroed bytes, and that is the only way
	 * this class calls it. Otherwise it grows by needLen, keeping the first offset bytes.
	 */
	private static byte[] realocBuffer(byte[] oldBuf, int offset, int needLen)
	{
		byte[] retBuf = null;
		if(oldBuf == null)
			return new byte[needLen];
		if(needLen + offset > oldBuf.length)
		{
			retBuf = new byte[oldBuf.length + needLen];
			System.arraycopy(oldBuf,0,retBuf,0,offset);
		}
		else
			retBuf = oldBuf;		
		return retBuf;
	}

	private static TypeData convertBytes2BaseData(DTypeInfo dtypeInfo, byte[] val, TypeData out, CnvtInfo cvtInfo) throws SQLException
	{		
		int dType = dtypeInfo.getDType();
		int prec = dtypeInfo.getPrec();
		int scale = dtypeInfo.getScale();		
		String serverEncoding = cvtInfo.getServerEncoding();
		short dbTz = cvtInfo.getDbTz();
		short lTz = cvtInfo.getTimeZone();
		int offset = out.m_offset;
		boolean isNull = false;
		// The 2-byte length has two special values: -2 (0xFFFE) marks a null scalar, and -1 means
		// a 4-byte length follows.
		int valueLen = Convertion.getShort(val,offset);
		offset += 2;
		if((short)0xFFFE == valueLen)
		{
			valueLen = 0;
			isNull = true;
		}

		if(-1 == valueLen)
		{	
			valueLen = Convertion.getInt(val,offset);
			offset += 4;
		}

		if(isNull)
		{
			out.m_offset = offset;
			return new TypeData(null,null);
		}

		Object tmpObj = null;
		checkBufferRange(val, offset, valueLen);
		byte[] temp = Convertion.getBytes(val,offset,valueLen);
		offset += valueLen;
		// The cursor moves past the value before conversion, so the next member is read from the
		// right place regardless of the type branch.
		out.m_offset = offset;
		switch (dType)
		{
		case 0:
		case 1:
		case 2:
			// Character bytes pass through checkVarchar2 for the type and precision, then are
			// decoded with the server encoding.
			byte[] temp1 = CType2JType.checkVarchar2(temp, dType, prec);
			tmpObj = Convertion.getString(temp1,0,temp1.length,serverEncoding);
			break;
		case 3:
		case 5:
			tmpObj = new Byte(temp[0]);
			break;
		case 4:
		case 17:
		case 18:
			// Binary codes return the raw bytes as both the value and the data buffer.
			tmpObj = temp;
			break;
		case 6:
			tmpObj = new Short(Convertion.twoByteToShort(temp));
			break;
		case 7:
			tmpObj = new Integer(Convertion.fourByteToInt(temp));
			break;
		case 8:
			tmpObj = new Long(Convertion.eightByteToLong(temp));
			break;
		case 9:
		case 24:
			tmpObj = Convertion.bytesToBigDecimal(temp, scale, prec);
			break;
		case 10:
			tmpObj = new Float(Convertion.bytesToFloat(temp));
			break;
		case 11:
			tmpObj = new Double(Convertion.bytesToDouble(temp));
			break;
		case 14:
			// Date and time codes are decoded with scale and both time-zone offsets; the interval
			// and zone codes below use only scale or prec.
			tmpObj = Convertion.bytesToDate(temp, scale, dbTz, lTz);
			break;
		case 15:
			tmpObj = Convertion.bytesToTime(temp, scale, dbTz, lTz);
			break;
		case 16:
			tmpObj = Convertion.bytesToTimeStamp(temp,scale, dbTz, lTz);
			break;
		case 20:
		{
			tmpObj = Convertion.bytesToInterYM(temp, prec);
			break;
		}
		case 21:
		{
			tmpObj = Convertion.bytesToInterDT(temp, scale);
			break;
		}
		case 22:
			tmpObj = Convertion.bytesToTimeZone(temp, scale);
			break;
		case 23:
			tmpObj = Convertion.bytesToDateTimeZone(temp, scale);
			break;
		default:
			DBError.throwUnsupportedSQLException();
			tmpObj = null;
			break;
		}
		return new TypeData(tmpObj, temp);
	}

	public Object toJavaArray(ARRAY arr,int len,int dType) throws SQLException
{
	// Delegates with a start index of 1, so the copy begins at the first element.
	return toJavaArray(arr,1L,len,dType);
}

	/**
	 * Copies array elements starting at the 1-based index into a Java array of the given type.
	 */
	public Object toJavaArray(ARRAY arr,long index,int len,int dType) throws SQLException
	{
		// A cached Java array is returned as it is, whatever index, len and dType are passed.
		if(arr.m_objArray != null)
			return arr.m_objArray;
		Object nr = null;
		// The index is 1-based, so index 1 reads element 0, and realIdx + len must not exceed the
		// element count.
		int realIdx = (int)(index-1);
		TypeData tempData = null;
		switch(dType)
		{
		case 0:
		case 1:
		case 2:
			nr = new String[len];
			for(int i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				// Missing strings stay null, while the boxed numeric and boolean cases below
				// substitute 0 or false.
				if(tempData != null && tempData.m_dumyData != null)
					((String[])nr)[i] = new String((String)tempData.m_dumyData);
			}
			break;
		case 3:
		case 5:
			nr = new Byte[len];
			for(int i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
					((Byte[])nr)[i] = new Byte(((Byte)tempData.m_dumyData).byteValue());
				else
					((Byte[])nr)[i] = new Byte((byte)0);
			}
			break;
		case 4:
		case 17:
		case 18:
			// Each binary element contributes only its first byte to a primitive byte array; a
			// missing or empty element leaves 0.
			nr = new byte[len];
			int i=0;
			for(;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
				{
					byte[] temp = (byte[])tempData.m_dumyData;
					if(temp.length > 0)
						((byte[])nr)[i] = temp[0];
				}
			}
			break;
		case 6:
			nr = new Short[len];
			for(i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
					((Short[])nr)[i] = new Short(((Short)tempData.m_dumyData).shortValue());
				else
					((Short[])nr)[i] = new Short((short)0);
			}
			break;	
		case 7:
			nr = new Integer[len];
			for(i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
					((Integer[])nr)[i] = new Integer(((Integer)tempData.m_dumyData).intValue());
				else
					((Integer[])nr)[i] = new Integer(0);
			}
			break;
		case 8:
			nr = new Long[len];
			for(i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
					((Long[])nr)[i] = new Long(((Long)tempData.m_dumyData).longValue());
				else
					((Long[])nr)[i] = new Long(0);
			}
			break;
		case 9:
		case 24:
			nr = new BigDecimal[len];
			for(i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
					((BigDecimal[])nr)[i] = new BigDecimal(String.valueOf(tempData.m_dumyData));	
				else
					((BigDecimal[])nr)[i] = new BigDecimal(0.0);		
			}
			break;	
		case 10:
			nr = new Float[len];
			for(i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
					((Float[])nr)[i] = new Float(((Float)tempData.m_dumyData).floatValue());	
				else
					((Float[])nr)[i] = new Float(0.0F);		
			}
			break;
		case 11:
			nr = new Double[len];
			for(i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
					((Double[])nr)[i] = new Double(((Double)tempData.m_dumyData).doubleValue());
				else
					((Double[])nr)[i] = new Double(0);
			}
			break;
		case 12:
			nr = new DmdbBlob[len];
			for(i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
					((DmdbBlob[])nr)[i] = (DmdbBlob)((DmdbBlob)tempData.m_dumyData).clone();
				else
					((DmdbBlob[])nr)[i] = null;
			}
			break;
		case 13:
			nr = new Boolean[len];
			for(i = 0; i < len; ++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
					((Boolean[])nr)[i] = new Boolean(((Boolean)tempData.m_dumyData).booleanValue());
				else
					((Boolean[])nr)[i] = new Boolean(false);
			}
			break;
		case 14:
			nr = new java.sql.Date[len];
			for(i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
					((Date[])nr)[i] = (Date)tempData.m_dumyData;
			}
			break;
		case 15:
			nr = new java.sql.Time[len];
			for(i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
					((Time[])nr)[i] = (Time)tempData.m_dumyData;
			}
			break;
		case 16:
			nr = new Timestamp[len];
			for(i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
					((Timestamp[])nr)[i] = (Timestamp)tempData.m_dumyData;
			}
			break;
		case 19:
			nr = new DmdbClob[len];
			for(i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
					((DmdbClob[])nr)[i] = (DmdbClob)((DmdbClob)tempData.m_dumyData).clone();
				else
					((DmdbClob[])nr)[i] = null;
			}
			break;
		case 20:
		{
			nr = new DmdbIntervalYM[len];
			for(i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
					((DmdbIntervalYM[])nr)[i] = (DmdbIntervalYM)tempData.m_dumyData;
			}
			break;
		}
		case 21:
			nr = new DmdbIntervalDT[len];
			for(i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
					((DmdbIntervalDT[])nr)[i] = (DmdbIntervalDT)tempData.m_dumyData;
			}
			break;
		case 22:
		case 23:
			nr = new DmdbTimeZone[len];
			for(i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
					((DmdbTimeZone[])nr)[i] = (DmdbTimeZone)tempData.m_dumyData;
				
			}
			break;
		// Nested composites are returned as the stored ARRAY or STRUCT objects; a missing element
		// becomes null.
		case 117:
		case 122:
			nr = new ARRAY[len];
			for(i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData != null && tempData.m_dumyData != null)
					((ARRAY[])nr)[i] = (ARRAY)tempData.m_dumyData;
				else 
					((ARRAY[])nr)[i] = null;
			}
			break;
		case 119:
		case 121:
			nr = new STRUCT[len];
			for(i=0;i<len;++i)
			{
				tempData = arr.m_arrData[realIdx+i];
				if(tempData!= null && tempData.m_dumyData != null)
					((STRUCT[])nr)[i] = (STRUCT)tempData.m_dumyData;
				else
					((STRUCT[])nr)[i] = null;
			}
			break;
		default:
			// Unlisted type codes raise an unsupported-operation error; the return only satisfies
			// the compiler.
			DBError.throwUnsupportedSQLException();
			return null;
		}
		return nr;
	}

	Object toNumericArray(ARRAY arr,long index,int len,int flag) throws SQLException
	{
		// Works only on the cached primitive array and returns null when there is none.
		if(arr.m_objArray == null)
			return null;
		int realIdx = (int)(index - 1);
		Object retObj = null;
		// Flags 1 to 5 select short, int, long, float and double, and the cached array must have
		// that exact type, or error 6007 is raised. With index 2 and len 3, elements 1 to 3 are
		// copied.
		if(flag == 1 && arr.m_objArray instanceof short[])
		{
			short[] ret = new short[len];
			System.arraycopy(arr.m_objArray,realIdx,ret,0,len);
			retObj = ret;
		}
		else if(flag == 2 && arr.m_objArray instanceof int[])
		{
			int[] ret = new int[len];
			System.arraycopy(arr.m_objArray,realIdx,ret,0,len);
			retObj = ret; 
		}
		else if(flag == 3 && arr.m_objArray instanceof long[])
		{
			long[] ret = new long[len];
			System.arraycopy(arr.m_objArray,realIdx,ret,0,len);
			retObj = ret;
		}
		else if(flag == 4 && arr.m_objArray instanceof float[])
		{
			float[] ret = new float[len];
			System.arraycopy(arr.m_objArray,realIdx,ret,0,len);
			retObj = ret;
		}
		else if(flag == 5 && arr.m_objArray instanceof double[])
		{
			double[] ret = new double[len];
			System.arraycopy(arr.m_objArray,realIdx,ret,0,len);
			retObj = ret;
		}
		else
			DBError.throwSQLException(6007);
		return retObj;
	}

	Object toJava(Object value,Map map)
	{
		// Returns the value unchanged; the type map is ignored.
		return value;
	}

	Object[] toJavaArray(STRUCT struct) throws SQLException
	{
		TypeData[] attrsData = struct.getAttribsTypeData();
		Object[] out;
		TypeDescriptor[] fields;

		// A struct with no attributes gives null rather than an empty array.
		if (struct.getAttribsTypeData() == null || struct.getAttribsTypeData().length <= 0)
		{
			return null;
		}
		else
		{
			fields = struct.m_strctDesc.getItemsDesc();
			// The attribute count must equal the descriptor's item count, or
			// error.structMemNotMatch is raised.
			if (attrsData.length != fields.length)
				throw new SQLException(Const.res.getString("error.structMemNotMatch"));
			out = new Object[fields.length];
			for (int i = 0; i < fields.length; i++)
			{
				// Each output slot holds the attribute's stored Java value, as returned by toJava.
				out[i] = toJava(attrsData[i].m_dumyData,null);
			}
			return out;
		}
	}

}
