package com.brameto.client.protocol.slick.column;

import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.dsi.exceptions.IncorrectTypeException;
import com.brameto.slick.SlickColumn;
import com.brameto.slick.SlickUtil;

import java.math.BigInteger;
import java.util.BitSet;

/**
 * Row bookkeeping shared by the containers. Values are stored densely: the subclass array holds
 * the non-NULL rows only. While writing, m_arrayPos counts the stored values; while reading, it is
 * the index of the current row's value. Getters and puts that a subclass does not override throw
 * IncorrectTypeException.
 */
public abstract class DefaultColumnContainer implements IColumnContainer
{
    /** The slick kind of this column. */
    protected SlickColumn.ColumnType m_slickColumnType;

    /** The codec of this column. */
    protected SlickColumn m_slickColumn;

    /** Bit i set = row i is NULL. */
    protected final BitSet m_isNulls = new BitSet();

    /** Stored values (writing) or index of the current row's value (reading). */
    protected int m_arrayPos;

    /** The number of rows put or decompressed. */
    protected int m_numRows;

    /** The current row while reading, -1 before the first. */
    protected int m_currentRow = -1;

    @Override
    public boolean move()
    {
        if (m_currentRow + 1 >= m_numRows)
        {
            return false;
        }
        if (!m_isNulls.get(++m_currentRow))
        {
            m_arrayPos++;
        }
        return true;
    }

    @Override
    public boolean isNull()
    {
        return m_isNulls.get(m_currentRow);
    }

    /** Reserves room for the worst case of a fixed-width column; subclasses then write the column. */
    @Override
    public void compress(ResizableByteBuffer buf)
    {
        buf.allow(SlickUtil.Presize(m_slickColumnType, m_numRows));
    }

    /** Resets the rows and grows the value array; subclasses then read the column. */
    @Override
    public void decompress(ResizableByteBuffer buf, int numberOfRows)
    {
        clear();
        grow(numberOfRows);
        m_numRows = numberOfRows;
        m_arrayPos = -1;
    }

    @Override
    public void putNull()
    {
        m_isNulls.set(m_numRows++);
    }

    /** Adds a non-NULL row; the caller then stores its value at m_arrayPos++. */
    protected void appendRow()
    {
        grow(1);
        m_numRows++;
    }

    /**
     * @return the array length that holds extraRows more values after m_arrayPos: the current
     *         length if it suffices, else at least double it.
     */
    protected int calculateNewLength(int currentLength, int extraRows)
    {
        int needed = m_arrayPos + extraRows;
        return needed <= currentLength ? currentLength : Math.max(needed, 2 * currentLength);
    }

    /** Empties the container. */
    protected void clear()
    {
        m_isNulls.clear();
        m_numRows = 0;
        m_arrayPos = 0;
        m_currentRow = -1;
    }

    /** Grows the value array so that it holds requiredNumberOfRows more values after m_arrayPos. */
    protected abstract void grow(int requiredNumberOfRows);

    /** @return the error of a getter or put that does not fit this column's kind. */
    private IncorrectTypeException incorrectType(String member)
    {
        return new IncorrectTypeException(member + " does not fit a " + m_slickColumnType + " column");
    }

    @Override
    public void putLong(long value) throws IncorrectTypeException
    {
        throw incorrectType("putLong");
    }

    @Override
    public void putDouble(double value) throws IncorrectTypeException
    {
        throw incorrectType("putDouble");
    }

    @Override
    public void putFloat(float value) throws IncorrectTypeException
    {
        throw incorrectType("putFloat");
    }

    @Override
    public void putString(String value) throws IncorrectTypeException
    {
        throw incorrectType("putString");
    }

    @Override
    public void putBinary(byte[] value) throws IncorrectTypeException
    {
        throw incorrectType("putBinary");
    }

    @Override
    public boolean getBoolean() throws IncorrectTypeException
    {
        throw incorrectType("getBoolean");
    }

    @Override
    public double getDouble() throws IncorrectTypeException
    {
        throw incorrectType("getDouble");
    }

    @Override
    public float getFloat() throws IncorrectTypeException
    {
        throw incorrectType("getFloat");
    }

    @Override
    public byte getSInt8() throws IncorrectTypeException
    {
        throw incorrectType("getSInt8");
    }

    @Override
    public short getUInt8() throws IncorrectTypeException
    {
        throw incorrectType("getUInt8");
    }

    @Override
    public short getSInt16() throws IncorrectTypeException
    {
        throw incorrectType("getSInt16");
    }

    @Override
    public int getUInt16() throws IncorrectTypeException
    {
        throw incorrectType("getUInt16");
    }

    @Override
    public int getSInt32() throws IncorrectTypeException
    {
        throw incorrectType("getSInt32");
    }

    @Override
    public long getUInt32() throws IncorrectTypeException
    {
        throw incorrectType("getUInt32");
    }

    @Override
    public long getSInt64() throws IncorrectTypeException
    {
        throw incorrectType("getSInt64");
    }

    @Override
    public BigInteger getUInt64() throws IncorrectTypeException
    {
        throw incorrectType("getUInt64");
    }

    @Override
    public byte[] getBinary() throws IncorrectTypeException
    {
        throw incorrectType("getBinary");
    }

    @Override
    public String getString() throws IncorrectTypeException
    {
        throw incorrectType("getString");
    }
}
