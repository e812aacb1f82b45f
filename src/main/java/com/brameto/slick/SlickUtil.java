package com.brameto.slick;

import java.util.BitSet;

/**
 * Factory and buffer sizing for slick columns.
 */
public final class SlickUtil
{
    /** Creates the codec of one column of the given kind. */
    public static SlickColumn createSlickColumn(SlickColumn.ColumnType type)
    {
        return new SlickColumn(type);
    }

    /** Worst-case bytes of an ETC column holding the dense values of numRows rows. */
    public static int Presize(byte[][] values, int numRows, BitSet isNulls)
    {
        int size = Presize(SlickColumn.ColumnType.ETC, numRows);
        for (int i = SlickColumn.valueCount(numRows, isNulls) - 1; i >= 0; i--)
        {
            size += values[i].length;
        }
        return size;
    }

    /** Worst-case bytes of a column of numRows rows (for ETC without the value bytes). */
    public static int Presize(SlickColumn.ColumnType type, int numRows)
    {
        return 1 + (numRows + 7) / 8 + numRows * type.m_maxBytes;
    }
}
