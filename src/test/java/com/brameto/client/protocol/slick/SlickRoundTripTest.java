/*
 * Encodes rows of every supported column type with SlickerV1 into one byte buffer, then decodes
 * them with DeslickerV1 into DataWrappers through the containers ColumnContainerFactory makes for
 * each column, checking value and type per cell. column() fills the shared column and sample lists
 * that value() reads both for encoding and for the expected results, so the two sides agree on the
 * data. Two further tests check the encoded size of small integers and that bad rows throw without
 * being counted.
 */
package com.brameto.client.protocol.slick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brameto.client.dataengine.SCColumn;
import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.client.protocol.slick.column.ColumnContainerFactory;
import com.brameto.client.protocol.slick.column.IColumnContainer;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.junit.Test;

/** Rows through SlickerV1, a byte buffer, the factory's containers and DeslickerV1. */
public class SlickRoundTripTest
{
    private final List<SCColumn> m_columns = new ArrayList<>();
    private final List<Object[]> m_samples = new ArrayList<>();

    private void column(int type, boolean signed, Object... samples)
    {
        // Columns are named c0, c1 and so on in the order they are added, with type name "T"
        // followed by the type code.
        m_columns.add(new SCColumn("c" + m_columns.size(), new TypeMetadata((short) type, "T" + type, signed), 0));
        m_samples.add(samples);
    }

    /** Row r of column c: a sample, or NULL on every (c % 5 + 3)-th row. */
    private Object value(int r, int c)
    {
        Object[] samples = m_samples.get(c);
        // Row 0 is null in every column. Otherwise column c is null every c % 5 + 3 rows, for
        // example column 0 on rows 3 and 6 and column 2 on rows 5 and 10, and other rows cycle
        // through the samples by r % length.
        return 0 == r % (c % 5 + 3) ? null : samples[r % samples.length];
    }

    private List<Object> row(int r)
    {
        List<Object> row = new ArrayList<>();
        for (int c = 0; c < m_columns.size(); c++)
        {
            row.add(value(r, c));
        }
        return row;
    }

    @Test
    public void everyTypeRoundTrips() throws ErrorException
    {
        column(Types.BOOLEAN, false, true, false);
        column(Types.BIT, false, false, true);
        // Samples use the exact Java class the decoded wrapper returns for each type, such as
        // Short here, Integer for SMALLINT and Long for INTEGER, because Objects.deepEquals
        // compares with equals and a Short never equals an Integer.
        column(Types.TINYINT, true, (short) -128, (short) 127, (short) -5);
        column(Types.TINYINT, false, (short) 200, (short) 255, (short) 0);
        column(Types.SMALLINT, true, -32768, 32767, 1);
        column(Types.SMALLINT, false, 65535, 40000);
        column(Types.INTEGER, true, (long) Integer.MIN_VALUE, (long) Integer.MAX_VALUE, -1L);
        column(Types.INTEGER, false, 4000000000L, 4294967295L, 7L);
        column(Types.BIGINT, true, Long.MIN_VALUE, Long.MAX_VALUE, 0L);
        column(Types.BIGINT, false, new BigInteger("18446744073709551615"), BigInteger.valueOf(3));
        column(Types.REAL, true, 1.5f, -0.0f, Float.MAX_VALUE);
        column(Types.DOUBLE, true, -2.25, Double.MIN_VALUE, 1e300);
        column(Types.FLOAT, true, 3.0, -7.5);
        // The fourth sample is 2^400 minus 10, scaled by 30 decimal places and negated, a value
        // far beyond a long.
        column(Types.DECIMAL, true, new BigDecimal("-123.45"), new BigDecimal("0.00"), new BigDecimal("1E+3"),
            new BigDecimal(BigInteger.ONE.shiftLeft(400).subtract(BigInteger.TEN), 30).negate(), new BigDecimal("42"));
        column(Types.NUMERIC, true, new BigDecimal("4294967296.5"), new BigDecimal("-0.000001"));
        column(Types.DATE, true, LocalDate.of(2024, 1, 31), LocalDate.of(1999, 12, 1), LocalDate.of(-44, 3, 15));
        column(Types.TIME, true, LocalTime.of(23, 59, 58, 123456789), LocalTime.MIDNIGHT);
        column(Types.TIMESTAMP, true, LocalDateTime.of(2000, 1, 1, 0, 0), LocalDateTime.of(2038, 12, 19, 3, 14, 7, 999999999));
        column(-11, false, new UUID(0xFEDCBA9876543210L, 0x8123456789ABCDEFL), UUID.randomUUID());
        column(Types.CHAR, false, "abc", "");
        column(Types.VARCHAR, false, "héllo €", "x");
        column(-9, false, "wide ÄÖÜ 日本 \uD83D\uDE00", "w");
        column(Types.VARBINARY, false, new byte[] { 0, -1, 127 }, new byte[0]);

        SlickerV1 slicker = new SlickerV1(m_columns);
        ResizableByteBuffer out = new ResizableByteBuffer(16);
        // The 137 rows split into a block of 100, written when the hundredth row is appended, and
        // a block of 37 written after the loop.
        for (int r = 0; r < 137; r++)
        {
            slicker.appendRow(row(r));
            if (99 == r)
            {
                assertEquals(100, slicker.getNumRows());
                slicker.write(out);
            }
        }
        slicker.write(out);
        // write empties the slicker's rows, so the second block holds only the 37 rows appended
        // after the first write.
        assertEquals(0, slicker.getNumRows());
        out.flip();
        byte[] bytes = new byte[out.remaining()];
        out.getBuffer().get(bytes);
        // ISO-8859-1 maps each byte to one char, so contains searches for a byte sequence: the
        // VARCHAR text must appear as UTF-8 bytes and the text of column type -9 as UTF-16LE
        // bytes.
        String block = new String(bytes, StandardCharsets.ISO_8859_1);
        for (Charset charset : new Charset[] { StandardCharsets.UTF_8, StandardCharsets.UTF_16LE })
        {
            String text = charset.equals(StandardCharsets.UTF_8) ? "héllo €" : "wide ÄÖÜ";
            assertTrue(charset.name(), block.contains(new String(text.getBytes(charset), StandardCharsets.ISO_8859_1)));
        }

        List<List<IColumnContainer>> containers = new ArrayList<>();
        List<DataWrapper> wrappers = new ArrayList<>();
        for (SCColumn column : m_columns)
        {
            containers.add(ColumnContainerFactory.createContainers(column));
            // One wrapper per column is reused for every row and overwritten by each deslickRow.
            wrappers.add(new DataWrapper());
        }
        DeslickerV1 deslicker = new DeslickerV1(m_columns, containers);
        ResizableByteBuffer in = new ResizableByteBuffer(ByteBuffer.wrap(bytes));
        int r = 0;
        for (int rows : new int[] { 100, 37 })
        {
            // Each load reads one written block, so the counts must come as 100 and then 37, in
            // write order.
            deslicker.load(in);
            assertEquals(rows, deslicker.getNumRows());
            while (deslicker.move())
            {
                deslicker.deslickRow(wrappers);
                for (int c = 0; c < m_columns.size(); c++)
                {
                    Object expected = value(r, c);
                    DataWrapper got = wrappers.get(c);
                    assertEquals(m_columns.get(c).getTypeMetadata().getType(), got.getType());
                    assertTrue("row " + r + " column " + c + ": " + got.getObject(),
                        Objects.deepEquals(expected, got.getObject()));
                }
                r++;
            }
        }
        // r runs across both blocks, so all 137 rows were decoded and no bytes remain after the
        // second block.
        assertEquals(137, r);
        assertFalse(in.hasRemaining());
    }

    @Test
    public void integersAreCompressed() throws ErrorException
    {
        // All four samples lie between -63 and 60, small enough for one byte per value as the
        // count below assumes; the BIGINT column holds 5 in every row.
        column(Types.INTEGER, true, 1L, -2L, 60L, -63L);
        column(Types.BIGINT, true, 5L);
        column(Types.BOOLEAN, true, true);
        SlickerV1 slicker = new SlickerV1(m_columns);
        for (int r = 0; r < 100; r++)
        {
            // The boolean is true on every third row, starting with row 0.
            slicker.appendRow(Arrays.asList(m_samples.get(0)[r % 4], 5L, 0 == r % 3));
        }
        ResizableByteBuffer out = new ResizableByteBuffer();
        // 100 booleans take 13 bytes because eight fit in a byte and 100 / 8 rounds up to 13.
        slicker.write(out);
        // 100 + 100 bytes of values, 13 bytes of booleans, 3 flags, 1 row count
        assertEquals(217, out.position());
    }

    @Test
    public void wrongValuesAreRejectedWholeRows()
    {
        column(Types.INTEGER, true, 1L);
        column(Types.DECIMAL, true, BigDecimal.ONE);
        SlickerV1 slicker = new SlickerV1(m_columns);
        // A string for the DECIMAL column here, and for the INTEGER column on the next line, gives
        // INCORRECT_TYPE.
        expect(slicker, SCMessageKey.INCORRECT_TYPE, 1L, "1.0");
        expect(slicker, SCMessageKey.INCORRECT_TYPE, "1", BigDecimal.ONE);
        // 2^448 as a decimal is rejected as invalid data, while the round trip accepts values near
        // 2^400; a row with fewer values than columns gets the same key.
        expect(slicker, SCMessageKey.INVALID_SLICK_DATA, 1L, new BigDecimal(BigInteger.ONE.shiftLeft(448)));
        expect(slicker, SCMessageKey.INVALID_SLICK_DATA, 1L);
        // None of the four rejected rows is counted, even those whose first value was valid.
        assertEquals(0, slicker.getNumRows());
    }

    private static void expect(SlickerV1 slicker, SCMessageKey key, Object... row)
    {
        try
        {
            slicker.appendRow(Arrays.asList(row));
            // fail throws an AssertionError, which the ErrorException catch lets through, so an
            // accepted row fails the test.
            fail("accepted " + Arrays.toString(row));
        }
        catch (ErrorException e)
        {
            assertEquals(key.name(), e.getMessageKey());
        }
    }
}
