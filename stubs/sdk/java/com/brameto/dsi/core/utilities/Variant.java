/* Stand-in for the host framework: a typed property value (string, unsigned 32-bit, signed 32-bit
   or null) that converts and range-checks what it is given. */
package com.brameto.dsi.core.utilities;

import com.brameto.dsi.exceptions.IncorrectTypeException;
import com.brameto.dsi.exceptions.NumericOverflowException;

import java.math.BigDecimal;

/** A property value with a type code. */
public class Variant
{
    /** A String. */
    public static final int TYPE_WSTRING = 0;
    /** An unsigned 32-bit number held in a Long. */
    public static final int TYPE_UINT32 = 3;
    /** A signed 32-bit number held in an Integer. */
    public static final int TYPE_INT32 = 6;
    /** No value. */
    public static final int TYPE_NULL = 8;

    private final int m_type;
    private final Object m_value;

    /**
     * Creates a value of the type: 0 needs a String, 3 and 6 a Number or String that is a whole
     * number in range (else NumericOverflowException), 8 needs null.
     */
    public Variant(int type, Object value) throws IncorrectTypeException, NumericOverflowException
    {
        m_type = type;
        switch (type)
        {
        case TYPE_WSTRING:
            if (!(value instanceof String))
            {
                throw new IncorrectTypeException("A string variant needs a String, not " + value);
            }
            m_value = value;
            break;
        case TYPE_UINT32:
            m_value = Long.valueOf(toLong(value, 0, 0xFFFFFFFFL));
            break;
        case TYPE_INT32:
            m_value = Integer.valueOf((int) toLong(value, Integer.MIN_VALUE, Integer.MAX_VALUE));
            break;
        case TYPE_NULL:
            if (null != value)
            {
                throw new IncorrectTypeException("A null variant cannot hold " + value);
            }
            m_value = null;
            break;
        default:
            throw new IncorrectTypeException("Unknown variant type " + type);
        }
    }

    /** @return the type code. */
    public int getType()
    {
        return m_type;
    }

    /** @return the value (String, Long, Integer or null). */
    public Object getObject()
    {
        return m_value;
    }

    /** @return the value as text, null for the null type. */
    public String getString()
    {
        return null == m_value ? null : m_value.toString();
    }

    /** @return the value as a long; a string is parsed. */
    public long getLong() throws IncorrectTypeException, NumericOverflowException
    {
        return toLong(m_value, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /** @return the value as an int; a string is parsed. */
    public int getInt() throws IncorrectTypeException, NumericOverflowException
    {
        return (int) toLong(m_value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** @return the same as getString(). */
    @Override
    public String toString()
    {
        return getString();
    }

    private static long toLong(Object value, long min, long max)
        throws IncorrectTypeException, NumericOverflowException
    {
        BigDecimal number = null;
        if (value instanceof Number || value instanceof String)
        {
            try
            {
                number = new BigDecimal(value.toString().trim());
            }
            catch (NumberFormatException e)
            {
                number = null;
            }
        }
        if (null == number || 0 < number.stripTrailingZeros().scale())
        {
            throw new IncorrectTypeException("Not a whole number: " + value);
        }
        if (number.compareTo(BigDecimal.valueOf(min)) < 0 || number.compareTo(BigDecimal.valueOf(max)) > 0)
        {
            throw new NumericOverflowException(value + " is outside [" + min + ", " + max + "]");
        }
        return number.longValue();
    }
}
