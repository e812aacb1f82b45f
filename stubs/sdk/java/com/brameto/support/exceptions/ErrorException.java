/* Stand-in for the host framework: the checked error of the framework, with message key, SQLSTATE
   and native error code. */
package com.brameto.support.exceptions;

/** A checked error carrying a message key, a SQLSTATE and a native error code. */
public class ErrorException extends Exception
{
    private final String m_messageKey;
    private final String m_sqlState;
    private final int m_nativeErrorCode;

    /** Creates an error for a message key with SQLSTATE "HY000" and native code 0. */
    public ErrorException(String messageKey, String message, Throwable cause)
    {
        this(messageKey, "HY000", 0, message, cause);
    }

    /** Creates an error that a server reported; it has no message key. */
    public ErrorException(String sqlState, int nativeErrorCode, String message)
    {
        this(null, sqlState, nativeErrorCode, message, null);
    }

    ErrorException(String messageKey, String sqlState, int nativeErrorCode, String message, Throwable cause)
    {
        super(message, cause);
        m_messageKey = messageKey;
        m_sqlState = sqlState;
        m_nativeErrorCode = nativeErrorCode;
    }

    /** @return the message key, or null for an error a server reported. */
    public String getMessageKey()
    {
        return m_messageKey;
    }

    /** @return the SQLSTATE. */
    public String getSqlState()
    {
        return m_sqlState;
    }

    /** @return the native error code. */
    public int getNativeErrorCode()
    {
        return m_nativeErrorCode;
    }
}
