package com.brameto.slick;

import java.util.Arrays;
import java.util.BitSet;
import java.util.function.IntPredicate;

/**
 * Encodes and decodes one column of a slick block. Layout: UInt8 flags (bit 0 = the column has
 * NULLs), then, when flagged, a null bitmap of ceil(numRows / 8) bytes (bit i % 8 of byte i / 8 set
 * = row i is NULL), then the non-NULL values in row order: ETC as VarUInt32 length + bytes, DBL and
 * FLT as 8 and 4 little-endian bytes, BOOL bit-packed the same way as the bitmap, I8..I64 as the
 * zig-zag VarUInt64 of the value sign-extended from its width. The value arrays are dense: they
 * hold the non-NULL rows only.
 */
public final class SlickColumn
{
    /**
     * The kinds of column, each with the worst-case bytes of one encoded value (ETC: its length
     * prefix only) and, for the integer kinds, the value width in bits.
     */
    public enum ColumnType
    {
        ETC(5, 0), DBL(8, 0), FLT(4, 0), BOOL(1, 0), I8(2, 8), I16(3, 16), I32(5, 32), I64(10, 64);

        final int m_maxBytes;
        final int m_bits;

        ColumnType(int maxBytes, int bits)
        {
            m_maxBytes = maxBytes;
            m_bits = bits;
        }
    }

    private final ColumnType m_type;

    /** The read position while decompressing. */
    private int m_pos;

    SlickColumn(ColumnType type)
    {
        m_type = type;
    }

    /**
     * Writes an ETC column at pos of out, which must have room (see SlickUtil.Presize).
     * @return the position after the column.
     */
    public int compress(byte[] out, int pos, byte[][] values, int numRows, BitSet isNulls)
    {
        int count = valueCount(numRows, isNulls);
        pos = putNulls(out, pos, numRows, isNulls);
        for (int i = 0; i < count; i++)
        {
            pos = putVar(out, pos, values[i].length);
            System.arraycopy(values[i], 0, out, pos, values[i].length);
            pos += values[i].length;
        }
        return pos;
    }

    /**
     * Writes a DBL column at pos of out.
     * @return the position after the column.
     */
    public int compress(byte[] out, int pos, double[] values, int numRows, BitSet isNulls)
    {
        int count = valueCount(numRows, isNulls);
        pos = putNulls(out, pos, numRows, isNulls);
        for (int i = 0; i < count; i++)
        {
            pos = putFixed(out, pos, Double.doubleToRawLongBits(values[i]), 8);
        }
        return pos;
    }

    /**
     * Writes a FLT column at pos of out.
     * @return the position after the column.
     */
    public int compress(byte[] out, int pos, float[] values, int numRows, BitSet isNulls)
    {
        int count = valueCount(numRows, isNulls);
        pos = putNulls(out, pos, numRows, isNulls);
        for (int i = 0; i < count; i++)
        {
            pos = putFixed(out, pos, Float.floatToRawIntBits(values[i]), 4);
        }
        return pos;
    }

    /**
     * Writes a BOOL (non-zero = true) or I8..I64 column at pos of out.
     * @return the position after the column.
     */
    public int compress(byte[] out, int pos, long[] values, int numRows, BitSet isNulls)
    {
        int count = valueCount(numRows, isNulls);
        pos = putNulls(out, pos, numRows, isNulls);
        if (ColumnType.BOOL == m_type)
        {
            return putBits(out, pos, count, i -> 0 != values[i]);
        }
        int shift = 64 - m_type.m_bits;
        for (int i = 0; i < count; i++)
        {
            long value = values[i] << shift >> shift;
            pos = putVar(out, pos, (value << 1) ^ (value >> 63));
        }
        return pos;
    }

    /**
     * Reads an ETC column from pos of in into isNulls and values (sized for numRows).
     * @return the position after the column.
     */
    public int decompress(byte[] in, int pos, byte[][] values, int numRows, BitSet isNulls)
    {
        int count = getNulls(in, pos, numRows, isNulls);
        for (int i = 0; i < count; i++)
        {
            int length = (int) getVar(in);
            values[i] = Arrays.copyOfRange(in, m_pos, m_pos + length);
            m_pos += length;
        }
        return m_pos;
    }

    /**
     * Reads a DBL column from pos of in.
     * @return the position after the column.
     */
    public int decompress(byte[] in, int pos, double[] values, int numRows, BitSet isNulls)
    {
        int count = getNulls(in, pos, numRows, isNulls);
        for (int i = 0; i < count; i++)
        {
            values[i] = Double.longBitsToDouble(getFixed(in, 8));
        }
        return m_pos;
    }

    /**
     * Reads a FLT column from pos of in.
     * @return the position after the column.
     */
    public int decompress(byte[] in, int pos, float[] values, int numRows, BitSet isNulls)
    {
        int count = getNulls(in, pos, numRows, isNulls);
        for (int i = 0; i < count; i++)
        {
            values[i] = Float.intBitsToFloat((int) getFixed(in, 4));
        }
        return m_pos;
    }

    /**
     * Reads a BOOL (as 0 / 1) or I8..I64 column from pos of in.
     * @return the position after the column.
     */
    public int decompress(byte[] in, int pos, long[] values, int numRows, BitSet isNulls)
    {
        int count = getNulls(in, pos, numRows, isNulls);
        if (ColumnType.BOOL == m_type)
        {
            for (int i = 0; i < count; i++)
            {
                values[i] = getBit(in, m_pos, i) ? 1 : 0;
            }
            return m_pos + (count + 7) / 8;
        }
        for (int i = 0; i < count; i++)
        {
            long zigZag = getVar(in);
            values[i] = (zigZag >>> 1) ^ -(zigZag & 1);
        }
        return m_pos;
    }

    /** The number of non-NULL values among the first numRows rows. */
    static int valueCount(int numRows, BitSet isNulls)
    {
        return numRows - isNulls.get(0, numRows).cardinality();
    }

    private static int putNulls(byte[] out, int pos, int numRows, BitSet isNulls)
    {
        boolean hasNulls = valueCount(numRows, isNulls) < numRows;
        out[pos] = (byte) (hasNulls ? 1 : 0);
        return hasNulls ? putBits(out, pos + 1, numRows, isNulls::get) : pos + 1;
    }

    private static int putBits(byte[] out, int pos, int count, IntPredicate bit)
    {
        int length = (count + 7) / 8;
        Arrays.fill(out, pos, pos + length, (byte) 0);
        for (int i = 0; i < count; i++)
        {
            if (bit.test(i))
            {
                out[pos + i / 8] |= (byte) (1 << (i % 8));
            }
        }
        return pos + length;
    }

    private static int putVar(byte[] out, int pos, long value)
    {
        while (0 != (value & ~0x7FL))
        {
            out[pos++] = (byte) ((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out[pos++] = (byte) value;
        return pos;
    }

    private static int putFixed(byte[] out, int pos, long value, int bytes)
    {
        for (int i = 0; i < bytes; i++)
        {
            out[pos + i] = (byte) (value >>> (8 * i));
        }
        return pos + bytes;
    }

    private static boolean getBit(byte[] in, int start, int i)
    {
        return 0 != (in[start + i / 8] & (1 << (i % 8)));
    }

    /** Reads the flags and the null bitmap; leaves m_pos at the first value. */
    private int getNulls(byte[] in, int pos, int numRows, BitSet isNulls)
    {
        isNulls.clear();
        m_pos = pos + 1;
        if (0 != (in[pos] & 1))
        {
            for (int i = 0; i < numRows; i++)
            {
                isNulls.set(i, getBit(in, m_pos, i));
            }
            m_pos += (numRows + 7) / 8;
        }
        return numRows - isNulls.cardinality();
    }

    private long getVar(byte[] in)
    {
        long value = 0;
        for (int shift = 0;; shift += 7)
        {
            byte b = in[m_pos++];
            value |= (long) (b & 0x7F) << shift;
            if (0 == (b & 0x80))
            {
                return value;
            }
        }
    }

    private long getFixed(byte[] in, int bytes)
    {
        long value = 0;
        for (int i = 0; i < bytes; i++)
        {
            value |= (in[m_pos + i] & 0xFFL) << (8 * i);
        }
        m_pos += bytes;
        return value;
    }
}
