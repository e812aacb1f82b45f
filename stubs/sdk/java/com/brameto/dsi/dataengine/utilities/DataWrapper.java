/* Stand-in for the host framework: one SQL value with its type code; the setters check that the
   type code fits the value. */
package com.brameto.dsi.dataengine.utilities;

import com.brameto.dsi.exceptions.IncorrectTypeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.UUID;

/** A SQL value (null = SQL NULL) and its java.sql.Types code. */
public class DataWrapper
{
    private short m_type = Types.NULL;
    private Object m_value;

    /** @return the type code. */
    public short getType()
    {
        return m_type;
    }

    /** @return true for SQL NULL. */
    public boolean isNull()
    {
        return null == m_value;
    }

    /**
     * @return the value (Boolean, Double, byte[], String, BigDecimal, Float, Short, Integer, Long,
     *         BigInteger, LocalDate, LocalTime, LocalDateTime or UUID), or null.
     */
    public Object getObject()
    {
        return m_value;
    }

    /** Sets SQL NULL of the type. */
    public void setNull(short type)
    {
        set(type, null);
    }

    /** Sets a BOOLEAN or BIT value. */
    public void setData(short type, boolean value) throws IncorrectTypeException
    {
        check(type, Types.BOOLEAN == type || Types.BIT == type);
        set(type, value);
    }

    /** Sets a DOUBLE or FLOAT value. */
    public void setData(short type, double value) throws IncorrectTypeException
    {
        check(type, Types.DOUBLE == type || Types.FLOAT == type);
        set(type, value);
    }

    /** Sets a value of a binary type. */
    public void setData(short type, byte[] value) throws IncorrectTypeException
    {
        check(type, new TypeMetadata(type, null, false).isBinaryType());
        set(type, value);
    }

    /** Sets a value of a character type. */
    public void setData(short type, String value) throws IncorrectTypeException
    {
        check(type, new TypeMetadata(type, null, false).isCharacterType());
        set(type, value);
    }

    /** Sets a DECIMAL or NUMERIC value. */
    public void setData(short type, BigDecimal value) throws IncorrectTypeException
    {
        check(type, Types.DECIMAL == type || Types.NUMERIC == type);
        set(type, value);
    }

    /** Sets a REAL value. */
    public void setReal(float value)
    {
        set(Types.REAL, value);
    }

    /** Sets a TINYINT value. */
    public void setTinyInt(short value)
    {
        set(Types.TINYINT, value);
    }

    /** Sets a SMALLINT value. */
    public void setSmallInt(int value)
    {
        set(Types.SMALLINT, value);
    }

    /** Sets an INTEGER value. */
    public void setInteger(long value)
    {
        set(Types.INTEGER, value);
    }

    /** Sets a BIGINT value. */
    public void setBigInt(long value)
    {
        set(Types.BIGINT, value);
    }

    /** Sets an unsigned BIGINT value. */
    public void setBigInt(BigInteger value)
    {
        set(Types.BIGINT, value);
    }

    /** Sets a DATE; month0 is zero-based (0 = January). */
    public void setDate(int year, int month0, int day) throws IncorrectTypeException
    {
        try
        {
            set(Types.DATE, LocalDate.of(year, month0 + 1, day));
        }
        catch (DateTimeException e)
        {
            throw new IncorrectTypeException("Invalid date: " + e.getMessage());
        }
    }

    /** Sets a TIME. */
    public void setTime(int hour, int minute, int second, int nanos) throws IncorrectTypeException
    {
        try
        {
            set(Types.TIME, LocalTime.of(hour, minute, second, nanos));
        }
        catch (DateTimeException e)
        {
            throw new IncorrectTypeException("Invalid time: " + e.getMessage());
        }
    }

    /** Sets a TIMESTAMP; month0 is zero-based (0 = January). */
    public void setTimestamp(int year, int month0, int day, int hour, int minute, int second, int nanos)
        throws IncorrectTypeException
    {
        try
        {
            set(Types.TIMESTAMP, LocalDateTime.of(year, month0 + 1, day, hour, minute, second, nanos));
        }
        catch (DateTimeException e)
        {
            throw new IncorrectTypeException("Invalid timestamp: " + e.getMessage());
        }
    }

    /** Sets a GUID (type -11). */
    public void setGuid(UUID value)
    {
        set(-11, value);
    }

    private void set(int type, Object value)
    {
        m_type = (short) type;
        m_value = value;
    }

    private static void check(short type, boolean fits) throws IncorrectTypeException
    {
        if (!fits)
        {
            throw new IncorrectTypeException("The value does not fit SQL type " + type);
        }
    }
}
