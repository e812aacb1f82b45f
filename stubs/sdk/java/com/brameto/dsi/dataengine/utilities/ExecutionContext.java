/* Stand-in for the host framework: one parameter row of an execute. */
package com.brameto.dsi.dataengine.utilities;

import java.util.List;

/** The input values of one parameter row. */
public class ExecutionContext
{
    private final List<ParameterInputValue> m_inputs;

    /** Creates the row. */
    public ExecutionContext(List<ParameterInputValue> inputs)
    {
        m_inputs = inputs;
    }

    /** @return the input values in parameter order. */
    public List<ParameterInputValue> getInputs()
    {
        return m_inputs;
    }
}
