/* Stand-in for the host framework: one input value of a parameter. */
package com.brameto.dsi.dataengine.utilities;

/** A parameter and its input value. */
public class ParameterInputValue
{
    private final ParameterMetadata m_metadata;
    private final DataWrapper m_data;

    /** Creates the value. */
    public ParameterInputValue(ParameterMetadata metadata, DataWrapper data)
    {
        m_metadata = metadata;
        m_data = data;
    }

    /** @return the parameter. */
    public ParameterMetadata getMetadata()
    {
        return m_metadata;
    }

    /** @return the value. */
    public DataWrapper getData()
    {
        return m_data;
    }

    /** @return true when the value is missing or SQL NULL. */
    public boolean isNull()
    {
        return null == m_data || m_data.isNull();
    }
}
