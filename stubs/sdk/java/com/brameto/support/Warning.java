/* Stand-in for the host framework: a warning posted to an IWarningListener. */
package com.brameto.support;

/** A warning with its code and text. */
public final class Warning
{
    private final WarningCode m_code;
    private final String m_message;

    /** Creates the warning. */
    public Warning(WarningCode code, String message)
    {
        m_code = code;
        m_message = message;
    }

    /** @return the code. */
    public WarningCode getCode()
    {
        return m_code;
    }

    /** @return the text. */
    public String getMessage()
    {
        return m_message;
    }
}
