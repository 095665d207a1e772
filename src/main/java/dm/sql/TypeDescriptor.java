package dm.sql;

import dm.jdbc.dataConvertion.Convertion;
import dm.jdbc.desc.DTypeInfo;
import dm.jdbc.driver.DmdbConnection;

import java.io.ByteArrayOutputStream;

/**
 * Describes one type: a scalar, an array or collection of one element type, or a struct (119) or
 * record (121) of member types.
 */
public class TypeDescriptor
{
	DTypeInfo m_dTypeInfo;
	DmdbConnection m_conn;
	// the members of a struct or record
	TypeDescriptor[] m_fieldsObj = null;
	// the element of an array or collection
	TypeDescriptor m_arrObj = null;
	// the length of a static array (122)
	int m_length = 0;
	// 4 marks a collection
	int m_objId = 0;
	// a collection's kind: 1 and 2 are nested tables
	int m_cltnType = 0;

	/**
	 * A scalar.
	 */
	public TypeDescriptor(int dtype, int prec, int scale, DmdbConnection conn)
	{
		m_dTypeInfo = new DTypeInfo(dtype, prec, scale);
		m_conn = conn;
	}

	/**
	 * An array (117, or 122 of length elements) of arrObj; a cltnType other than 0 makes it a
	 * collection of that kind.
	 */
	public TypeDescriptor(int dtype, TypeDescriptor arrObj, int length, int cltnType, DmdbConnection conn)
	{
		// An array has precision and scale 0; its element carries its own.
		this(dtype, 0, 0, conn);
		m_arrObj = arrObj;
		m_length = length;
		m_cltnType = cltnType;
		// Any non-zero cltnType marks a collection by setting m_objId to 4.
		if (cltnType != 0)
			m_objId = 4;
	}

	/**
	 * A struct (119) or record (121) of the given members.
	 */
	public TypeDescriptor(int dtype, TypeDescriptor[] fieldsObj, DmdbConnection conn)
	{
		this(dtype, 0, 0, conn);
		m_fieldsObj = fieldsObj;
	}

	public int getDType()
	{
		return m_dTypeInfo.getDType();
	}

	public DTypeInfo getDTypeInfo()
	{
		return m_dTypeInfo;
	}

	public String getServerEncoding()
	{
		// m_conn must not be null here.
		return m_conn.getServerEncoding();
	}

	public int getStrctMemSize()
	{
		// Only a struct or record has members; on any other descriptor m_fieldsObj is null, and
		// this throws NullPointerException.
		return m_fieldsObj.length;
	}

	public TypeDescriptor[] getItemsDesc()
	{
		return m_fieldsObj;
	}

	public int getLength()
	{
		return m_length;
	}

	public int getObjId()
	{
		return m_objId;
	}

	public int getCltnType()
	{
		return m_cltnType;
	}

	/**
	 * The check bytes that an object blob of this class carries. With no server to hand them over
	 * they are derived from the description: the type code, precision and scale of the class, then
	 * of its element and members in order, 4 bytes each.
	 */
	public byte[] getClassDescChkInfo()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		addClassDescChkInfo(out);
		return out.toByteArray();
	}

	private void addClassDescChkInfo(ByteArrayOutputStream out)
	{
		// The example's INT array gives 24 bytes: 117, 0, 0, then 7, 10, 0.
		out.writeBytes(Convertion.IntToByteArray(getDType()));
		out.writeBytes(Convertion.IntToByteArray(m_dTypeInfo.getPrec()));
		out.writeBytes(Convertion.IntToByteArray(m_dTypeInfo.getScale()));
		// The element comes before the members and each is walked depth first, so equal
		// descriptions give equal bytes.
		if (m_arrObj != null)
			m_arrObj.addClassDescChkInfo(out);
		if (m_fieldsObj != null)
			for (TypeDescriptor field : m_fieldsObj)
				field.addClassDescChkInfo(out);
	}
}
