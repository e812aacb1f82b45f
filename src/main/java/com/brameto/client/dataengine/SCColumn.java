package com.brameto.client.dataengine;

import com.brameto.dsi.dataengine.interfaces.IColumn;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Metadata of one result column or parameter: name, type and maximum length.
 */
public class SCColumn implements IColumn
{
    /** The character encoding of a column's text in slick blocks. */
    public enum Encoding
    {
        UTF8(StandardCharsets.UTF_8), UTF16LE(StandardCharsets.UTF_16LE);

        private final Charset m_charset;

        Encoding(Charset charset)
        {
            m_charset = charset;
        }

        /** @return the charset of this encoding. */
        public Charset getCharset()
        {
            return m_charset;
        }
    }

    private final String m_name;
    private final TypeMetadata m_typeMetadata;
    private final long m_columnLength;

    /**
     * Creates a column.
     * @param name the column name
     * @param meta the column type
     * @param columnLength the maximum length in bytes, 0 = no limit
     */
    public SCColumn(String name, TypeMetadata meta, long columnLength)
    {
        m_name = name;
        m_typeMetadata = meta;
        m_columnLength = columnLength;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }

    /** @return the maximum length in bytes, 0 = no limit. */
    public long getColumnLength()
    {
        return m_columnLength;
    }

    /** @return UTF16LE for the wide character types (-8, -9, -10), else UTF8. */
    public Encoding getEncoding()
    {
        switch (m_typeMetadata.getType())
        {
            case -8:
            case -9:
            case -10:
                return Encoding.UTF16LE;
            default:
                return Encoding.UTF8;
        }
    }
}
