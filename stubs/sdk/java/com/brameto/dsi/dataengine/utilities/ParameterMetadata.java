/* Stand-in for the host framework: the description of one statement parameter. */
package com.brameto.dsi.dataengine.utilities;

/** A parameter's number (1-based), type and direction. */
public class ParameterMetadata
{
    private final int m_parameterNumber;
    private final TypeMetadata m_typeMetadata;
    private final boolean m_isOutput;

    /** Creates the description. */
    public ParameterMetadata(int parameterNumber, TypeMetadata typeMetadata, boolean isOutput)
    {
        m_parameterNumber = parameterNumber;
        m_typeMetadata = typeMetadata;
        m_isOutput = isOutput;
    }

    /** @return the 1-based parameter number. */
    public int getParameterNumber()
    {
        return m_parameterNumber;
    }

    /** @return the type. */
    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }

    /** @return true for an output parameter. */
    public boolean isOutput()
    {
        return m_isOutput;
    }
}
