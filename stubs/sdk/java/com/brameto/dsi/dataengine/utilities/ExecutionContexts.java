/* Stand-in for the host framework: the parameter rows of an execute, with room for the output
   values of each row. */
package com.brameto.dsi.dataengine.utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Parameter rows with their metadata and output values. */
public class ExecutionContexts
{
    private final List<ParameterMetadata> m_metadata;
    private final List<ExecutionContext> m_contexts = new ArrayList<>();
    private final List<ArrayList<DataWrapper>> m_outputs = new ArrayList<>();

    /** Creates the rows of parameters with that metadata. */
    public ExecutionContexts(List<ParameterMetadata> metadata)
    {
        m_metadata = metadata;
    }

    /** Adds a row, and a list of empty output values for it. */
    public void addContext(ExecutionContext context)
    {
        m_contexts.add(context);
        ArrayList<DataWrapper> outputs = new ArrayList<>();
        for (ParameterMetadata parameter : m_metadata)
        {
            if (parameter.isOutput())
            {
                outputs.add(new DataWrapper());
            }
        }
        m_outputs.add(outputs);
    }

    /** @return the parameter metadata. */
    public List<ParameterMetadata> getMetadata()
    {
        return m_metadata;
    }

    /** @return the number of rows. */
    public int getCount()
    {
        return m_contexts.size();
    }

    /** @return a new iterator over the rows. */
    public Iterator<ExecutionContext> contextIterator()
    {
        return m_contexts.iterator();
    }

    /** @return a new iterator over the rows' output values, one per output parameter in order. */
    public Iterator<ArrayList<DataWrapper>> outputIterator()
    {
        return m_outputs.iterator();
    }
}
