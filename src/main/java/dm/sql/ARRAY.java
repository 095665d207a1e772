package dm.sql;

import java.lang.reflect.Array;
import java.sql.SQLException;

/**
 * An array or collection value: its elements as TypeData, as described by m_arrDesc.
 */
public class ARRAY extends TypeData
{
	TypeDescriptor m_arrDesc;
	TypeData[] m_arrData;
	// a Java array of primitives standing for the elements, when there is one
	Object m_objArray = null;
	int m_itemCount = 0;
	int m_itemSize = 0;
	int m_objCount = 0;
	int m_strCount = 0;
	int[] m_objStrOffs = null;

	public ARRAY(TypeData[] elements, TypeDescriptor desc)
	{
		super(null, null);
		m_arrData = elements;
		m_arrDesc = desc;
		// A null elements leaves m_itemCount at 0.
		if (elements != null)
			m_itemCount = elements.length;
	}

	/**
	 * From a Java array of primitives: it is kept in m_objArray, and its elements, boxed, become
	 * the TypeData that are written.
	 */
	public ARRAY(Object javaArray, TypeDescriptor desc) throws SQLException
	{
		super(null, null);
		// A non-array argument throws IllegalArgumentException. Primitives are boxed: an int[] {1,
		// 2} gives Integer 1 and 2.
		Object[] elements = new Object[Array.getLength(javaArray)];
		for (int i = 0; i < elements.length; i++)
			elements[i] = Array.get(javaArray, i);
		// Kept as given, not copied.
		m_objArray = javaArray;
		m_arrData = TypeData.toArray(elements, desc);
		m_arrDesc = desc;
		m_itemCount = elements.length;
	}
}
