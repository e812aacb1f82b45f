package com.brameto.client.protocol.slick.column;

import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.slick.SlickColumn;
import com.brameto.slick.SlickUtil;

import java.util.Arrays;

/* 
 * Column Container for types using a float[] to store values.
 */
public class FloatColumnContainer extends DefaultColumnContainer
{
    private float[] m_primitiveArray;

    /**
     * Creates a FloatColumnContainer instance.
     */
    public FloatColumnContainer()
    {
        m_primitiveArray = new float[32];

        m_slickColumnType = SlickColumn.ColumnType.FLT;
        m_slickColumn = SlickUtil.createSlickColumn(m_slickColumnType);
    }

    @Override
    public void compress(final ResizableByteBuffer buf)
    {
        // Base-class data is written first and read first in decompress, so both sides keep the
        // same order.
        super.compress(buf);

        buf.position(m_slickColumn.compress(buf.getBuffer().array(),
            buf.position(), m_primitiveArray, m_numRows, m_isNulls));

        // Clears the rows once they are written, so the container can be refilled.
        this.clear();
    }

    @Override
    public void decompress(final ResizableByteBuffer buf, 
        final int numberOfRows)
    {
        super.decompress(buf, numberOfRows);

        // The position moves to the offset returned by decompress, ready for the next column.
        buf.position(m_slickColumn.decompress(buf.getBuffer().array(),
            buf.position(), m_primitiveArray, numberOfRows, m_isNulls));
    }

    @Override
    public void putFloat(final float value)
    {
        super.appendRow();
        m_primitiveArray[m_arrayPos++] = value;
    }

    @Override
    public float getFloat()
    {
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
            // Arrays.copyOf keeps the stored values and zero-fills the new slots.
            m_primitiveArray = Arrays.copyOf(m_primitiveArray, newSize);
        }
    }
}
