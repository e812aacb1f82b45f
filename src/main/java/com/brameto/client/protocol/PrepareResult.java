package com.brameto.client.protocol;

/**
 * The answer to a PREPARE request.
 */
public final class PrepareResult
{
    /**
     * The number of parameters of the statement.
     */
    public final int m_argCount;

    /**
     * Whether the statement returns rows.
     */
    public final boolean m_isResultSet;

    /**
     * Creates the result.
     */
    public PrepareResult(int argCount, boolean isResultSet)
    {
        m_argCount = argCount;
        m_isResultSet = isResultSet;
    }

    @Override
    public String toString()
    {
        return "PrepareResult(" + m_argCount + ", " + m_isResultSet + ")";
    }
}
