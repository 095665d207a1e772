package dm.sql;

/**
 * A struct or record value: its attributes as TypeData, as described by m_strctDesc.
 */
public class STRUCT extends TypeData
{
	TypeData[] m_attribs;
	TypeDescriptor m_strctDesc;

	public STRUCT(TypeData[] attributes, TypeDescriptor desc)
	{
		super(null, null);
		// Held as given, not copied; getAttribsTypeData returns this same array.
		m_attribs = attributes;
		m_strctDesc = desc;
	}

	public TypeData[] getAttribsTypeData()
	{
		return m_attribs;
	}
}
