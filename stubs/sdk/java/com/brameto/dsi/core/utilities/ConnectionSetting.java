/* Stand-in for the host framework: a connection setting that is still needed or optional. */
package com.brameto.dsi.core.utilities;

/** A needed or optional connection setting. */
public class ConnectionSetting
{
    private final boolean m_isRequired;

    /** Creates the setting. */
    public ConnectionSetting(boolean isRequired)
    {
        m_isRequired = isRequired;
    }

    /** @return true when the connection cannot be made without it. */
    public boolean isRequired()
    {
        return m_isRequired;
    }
}
