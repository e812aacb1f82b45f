/* Stand-in for the host framework: the SQL type of a column or parameter. */
package com.brameto.dsi.dataengine.utilities;

import java.sql.Types;

/** A SQL type code with its name and signedness; -8, -9, -10 are the wide character types. */
public class TypeMetadata
{
    private final short m_sqlType;
    private final String m_typeName;
    private final boolean m_isSigned;

    /** Creates the type. */
    public TypeMetadata(short sqlType, String typeName, boolean isSigned)
    {
        m_sqlType = sqlType;
        m_typeName = typeName;
        m_isSigned = isSigned;
    }

    /** @return the java.sql.Types code. */
    public short getType()
    {
        return m_sqlType;
    }

    /** @return the type name. */
    public String getTypeName()
    {
        return m_typeName;
    }

    /** @return true for a signed number type. */
    public boolean isSigned()
    {
        return m_isSigned;
    }

    /** @return true for CHAR, VARCHAR, LONGVARCHAR and the wide -8, -9, -10. */
    public boolean isCharacterType()
    {
        return Types.CHAR == m_sqlType || Types.VARCHAR == m_sqlType || Types.LONGVARCHAR == m_sqlType
            || (-10 <= m_sqlType && m_sqlType <= -8);
    }

    /** @return true for BINARY, VARBINARY and LONGVARBINARY. */
    public boolean isBinaryType()
    {
        return Types.BINARY == m_sqlType || Types.VARBINARY == m_sqlType || Types.LONGVARBINARY == m_sqlType;
    }

    /** @return true for a character or binary type. */
    public boolean isCharacterOrBinaryType()
    {
        return isCharacterType() || isBinaryType();
    }
}
