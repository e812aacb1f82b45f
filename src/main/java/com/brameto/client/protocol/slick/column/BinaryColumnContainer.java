package com.brameto.client.protocol.slick.column;

import com.brameto.client.dataengine.SCColumn;
import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.slick.SlickColumn;
import com.brameto.slick.SlickUtil;

import java.nio.charset.Charset;
import java.util.Arrays;

/* 
 * Column Container for data types that support binaries and store the data 
 * on an array of byte[].
 */
public class BinaryColumnContainer extends DefaultColumnContainer
{
    private final long m_maxColLength; // max column length property
    private final Charset m_charset;  // character encoding from the SCColumn metadata property
    private byte[][] m_primitiveArray;

    /**
     * Creates a BinaryColumnContainer instance for the given column.
     * @param column metadata information
     */
    public BinaryColumnContainer(final SCColumn column) {
        m_primitiveArray = new byte[32][];

        m_slickColumnType = SlickColumn.ColumnType.ETC;
        m_slickColumn = SlickUtil.createSlickColumn(m_slickColumnType);
        final long columnLength = column.getColumnLength();
        // A non-positive column length means no limit, so the length assertion in putBinary cannot
        // fail for such columns.
        m_maxColLength = columnLength > 0 ? columnLength : Long.MAX_VALUE;
        m_charset = column.getEncoding().getCharset();
    }

    @Override
    public void compress(final ResizableByteBuffer buf) {
        // Reserves room for the encoded rows first, because compress writes straight into the
        // buffer's backing array from the current position.
        buf.allow(SlickUtil.Presize(m_primitiveArray, m_numRows, m_isNulls));

        // The position moves to the offset returned by compress, so later writes follow the
        // encoded rows.
        buf.position(m_slickColumn.compress(buf.getBuffer().array(),
            buf.position(), m_primitiveArray, m_numRows, m_isNulls));

        // Clears the rows once they are written, so the next compress starts from an empty column.
        this.clear();
    }

    @Override
    public void decompress(final ResizableByteBuffer buf,
        final int numberOfRows) {
        super.decompress(buf, numberOfRows);

        buf.position(m_slickColumn.decompress(buf.getBuffer().array(),
            buf.position(), m_primitiveArray, numberOfRows, m_isNulls));
    }

    @Override
    public void putString(final String value) {
        // Strings are stored as bytes in the column's charset. getString decodes with the same
        // charset, so values round-trip.
        putBinary(value.getBytes(m_charset));
    }

    @Override
    public void putBinary(final byte[] value) {
        assert value.length <= m_maxColLength;

        super.appendRow();
        m_primitiveArray[m_arrayPos++] = value;
    }

    /**
     * {@inheritDoc}
     * @exception NullPointerException if the value of the column is null.
     */
    @Override
    public String getString() {
        return new String(getBinary(), m_charset);
    }

    @Override
    public byte[] getBinary() {
        assert !m_isNulls.get(m_currentRow);
        return m_primitiveArray[m_arrayPos];
    }

    /**
     * Grows the internal primitive array if necessary.
     * @param requiredNumberOfRows Required minimum number of extra rows which the grown array must
     *                             be able to handle.
     */
    @Override
    protected void grow(final int requiredNumberOfRows) {
        final int newSize = calculateNewLength(m_primitiveArray.length, requiredNumberOfRows);
        if (newSize > m_primitiveArray.length) {
            // Arrays.copyOf keeps the stored rows and fills the new slots with null.
            m_primitiveArray = Arrays.copyOf(m_primitiveArray, newSize);
        }
    }
}
