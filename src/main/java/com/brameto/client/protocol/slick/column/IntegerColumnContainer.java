/*
 * Holds one BOOL or I8..I64 slick column as a dense long[] of its non-NULL values plus the
 * inherited NULL bitmap. To write, call putLong or putNull per row, then compress; to read, call
 * decompress, then move and a getter per row.
 */
package com.brameto.client.protocol.slick.column;

import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.slick.SlickColumn;
import com.brameto.slick.SlickUtil;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Container for BOOL and I8..I64 columns, storing every value in a long[]. Signed getters
 * truncate, unsigned getters mask, so an unsigned value put as its bit pattern reads back.
 */
public class IntegerColumnContainer extends DefaultColumnContainer
{
    private long[] m_primitiveArray;

    /**
     * Creates a container of the given kind.
     * @param type BOOL or one of I8, I16, I32, I64
     */
    public IntegerColumnContainer(SlickColumn.ColumnType type)
    {
        m_primitiveArray = new long[32];

        m_slickColumnType = type;
        m_slickColumn = SlickUtil.createSlickColumn(type);
    }

    @Override
    public void compress(ResizableByteBuffer buf)
    {
        super.compress(buf);

        // The backing array is fetched after super.compress because allow may swap in a larger
        // buffer, and the codec's return value becomes the new position.
        buf.position(m_slickColumn.compress(buf.getBuffer().array(),
            buf.position(), m_primitiveArray, m_numRows, m_isNulls));

        this.clear();
    }

    @Override
    public void decompress(ResizableByteBuffer buf, int numberOfRows)
    {
        // super.decompress leaves m_arrayPos at -1, so the first move onto a non-NULL row makes it
        // 0.
        super.decompress(buf, numberOfRows);

        buf.position(m_slickColumn.decompress(buf.getBuffer().array(),
            buf.position(), m_primitiveArray, numberOfRows, m_isNulls));
    }

    @Override
    public void putLong(long value)
    {
        // appendRow grows the array before the store; at 32 stored values with length 32, the
        // length becomes max(33, 64) = 64.
        super.appendRow();
        m_primitiveArray[m_arrayPos++] = value;
    }

    @Override
    public boolean getBoolean()
    {
        return 0 != value();
    }

    @Override
    public byte getSInt8()
    {
        return (byte) value();
    }

    @Override
    public short getUInt8()
    {
        return (short) (value() & 0xFF);
    }

    @Override
    public short getSInt16()
    {
        return (short) value();
    }

    @Override
    public int getUInt16()
    {
        return (int) (value() & 0xFFFF);
    }

    @Override
    public int getSInt32()
    {
        return (int) value();
    }

    @Override
    public long getUInt32()
    {
        return value() & 0xFFFFFFFFL;
    }

    @Override
    public long getSInt64()
    {
        return value();
    }

    @Override
    public BigInteger getUInt64()
    {
        // Reads the bit pattern as unsigned, so a stored -1 returns 18446744073709551615.
        return new BigInteger(Long.toUnsignedString(value()));
    }

    @Override
    protected void grow(int requiredNumberOfRows)
    {
        int newSize = calculateNewLength(m_primitiveArray.length, requiredNumberOfRows);
        if (newSize > m_primitiveArray.length)
        {
            m_primitiveArray = Arrays.copyOf(m_primitiveArray, newSize);
        }
    }

    private long value()
    {
        assert !m_isNulls.get(m_currentRow);
        // For rows non-NULL, NULL, non-NULL, m_arrayPos moves -1→0, stays 0, then becomes 1.
        return m_primitiveArray[m_arrayPos];
    }
}
