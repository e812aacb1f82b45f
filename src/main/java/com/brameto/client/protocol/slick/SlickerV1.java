package com.brameto.client.protocol.slick;

import com.brameto.client.core.SCDriver;
import com.brameto.client.dataengine.SCColumn;
import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.client.protocol.slick.column.ColumnContainerFactory;
import com.brameto.client.protocol.slick.column.IColumnContainer;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.dsi.exceptions.IncorrectTypeException;
import com.brameto.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Writes rows as a slick block, the mirror of DeslickerV1: the containers of each column come
 * from ColumnContainerFactory, and each value is split into one part per container.
 */
public class SlickerV1
{
    private final List<SCColumn> m_columns;
    private final List<List<IColumnContainer>> m_containers;
    private int m_numRows;

    /**
     * Creates a writer for rows of the given columns.
     * @param columns the columns, in row order
     */
    public SlickerV1(List<SCColumn> columns)
    {
        m_columns = columns;
        m_containers = ColumnContainerFactory.createContainers(columns);
    }

    /**
     * Appends one row. The row is checked whole before any of it is stored.
     * @param values one value per column, null = NULL: Boolean (BOOLEAN, BIT), any Number
     *            (integers as their long bit pattern, REAL, DOUBLE / FLOAT), BigDecimal, LocalDate,
     *            LocalTime, LocalDateTime, UUID (GUID), String (character types), byte[] (binary)
     * @throws ErrorException INCORRECT_TYPE for a value of the wrong kind, INVALID_SLICK_DATA for
     *            a wrong value count or a decimal wider than 14 words
     */
    public void appendRow(List<?> values) throws ErrorException
    {
        if (values.size() != m_columns.size())
        {
            throw invalid("row of " + values.size() + " values for " + m_columns.size() + " columns");
        }
        List<Object[]> row = new ArrayList<>(values.size());
        for (int i = 0; i < values.size(); i++)
        {
            Object[] parts = new Object[m_containers.get(i).size()];
            if (null != values.get(i))
            {
                split(m_columns.get(i).getTypeMetadata(), values.get(i), parts);
            }
            row.add(parts);
        }
        try
        {
            for (int i = 0; i < row.size(); i++)
            {
                for (int j = 0; j < row.get(i).length; j++)
                {
                    put(m_containers.get(i).get(j), row.get(i)[j]);
                }
            }
        }
        catch (IncorrectTypeException e)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), e);
        }
        m_numRows++;
    }

    /** @return the number of rows appended since the last write. */
    public int getNumRows()
    {
        return m_numRows;
    }

    /**
     * Writes the appended rows as a slick block (VarUInt32 row count, then each column's
     * containers compressed in order) and starts an empty block.
     */
    public void write(ResizableByteBuffer buf)
    {
        buf.putVarUInt32(m_numRows);
        for (List<IColumnContainer> containers : m_containers)
        {
            for (IColumnContainer container : containers)
            {
                container.compress(buf);
            }
        }
        m_numRows = 0;
    }

    /** Splits a non-NULL value into the parts of its containers (Long, Double, Float, String, byte[]). */
    private static void split(TypeMetadata meta, Object value, Object[] parts) throws ErrorException
    {
        switch (meta.getType())
        {
            case Types.BOOLEAN:
            case Types.BIT:
                parts[0] = as(Boolean.class, value, meta) ? 1L : 0L;
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                parts[0] = as(Number.class, value, meta).longValue();
                break;
            case Types.REAL:
                parts[0] = as(Number.class, value, meta).floatValue();
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                parts[0] = as(Number.class, value, meta).doubleValue();
                break;
            case Types.DATE:
                fill(parts, 0, as(LocalDate.class, value, meta));
                break;
            case Types.TIME:
                fill(parts, 0, as(LocalTime.class, value, meta));
                break;
            case Types.TIMESTAMP:
                LocalDateTime timestamp = as(LocalDateTime.class, value, meta);
                fill(parts, fill(parts, 0, timestamp.toLocalDate()), timestamp.toLocalTime());
                break;
            case -11:
                UUID guid = as(UUID.class, value, meta);
                long msb = guid.getMostSignificantBits();
                parts[0] = msb >>> 32;
                parts[1] = (msb >>> 16) & 0xFFFF;
                parts[2] = msb & 0xFFFF;
                parts[3] = ByteBuffer.allocate(8).putLong(guid.getLeastSignificantBits()).array();
                parts[4] = 1L;
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                BigDecimal decimal = as(BigDecimal.class, value, meta);
                BigInteger magnitude = decimal.unscaledValue().abs();
                int words = (magnitude.bitLength() + 31) / 32;
                if (words > ColumnContainerFactory.DECIMAL_WORDS)
                {
                    throw invalid("decimal of " + words + " words");
                }
                for (int i = 0; i < words; i++)
                {
                    parts[i] = magnitude.shiftRight(32 * i).longValue() & 0xFFFFFFFFL;
                }
                int at = ColumnContainerFactory.DECIMAL_WORDS;
                parts[at] = (long) words;
                parts[at + 1] = (long) decimal.signum();
                parts[at + 2] = 0L;
                parts[at + 3] = -(long) decimal.scale();
                break;
            default:
                if (meta.isCharacterType())
                {
                    parts[0] = as(String.class, value, meta);
                }
                else if (meta.isBinaryType())
                {
                    parts[0] = as(byte[].class, value, meta);
                }
                else
                {
                    throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.INCORRECT_TYPE.name(), meta.getTypeName());
                }
                break;
        }
    }

    /** Puts year, month (1-12), day from index at; returns the next index. */
    private static int fill(Object[] parts, int at, LocalDate date)
    {
        parts[at] = (long) date.getYear();
        parts[at + 1] = (long) date.getMonthValue();
        parts[at + 2] = (long) date.getDayOfMonth();
        return at + 3;
    }

    /** Puts hour, minute, second, nanosecond from index at. */
    private static void fill(Object[] parts, int at, LocalTime time)
    {
        parts[at] = (long) time.getHour();
        parts[at + 1] = (long) time.getMinute();
        parts[at + 2] = (long) time.getSecond();
        parts[at + 3] = (long) time.getNano();
    }

    private static <T> T as(Class<T> kind, Object value, TypeMetadata meta) throws ErrorException
    {
        if (!kind.isInstance(value))
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INCORRECT_TYPE.name(),
                meta.getTypeName() + " (given " + value.getClass().getSimpleName() + ")");
        }
        return kind.cast(value);
    }

    private static ErrorException invalid(String what)
    {
        return SCDriver.s_SCExceptionBuilder.createGeneralException(
            SCMessageKey.INVALID_SLICK_DATA.name(), new String[] { what });
    }

    private static void put(IColumnContainer container, Object part) throws IncorrectTypeException
    {
        if (null == part)
        {
            container.putNull();
        }
        else if (part instanceof Long)
        {
            container.putLong((Long) part);
        }
        else if (part instanceof Double)
        {
            container.putDouble((Double) part);
        }
        else if (part instanceof Float)
        {
            container.putFloat((Float) part);
        }
        else if (part instanceof String)
        {
            container.putString((String) part);
        }
        else
        {
            container.putBinary((byte[]) part);
        }
    }
}
