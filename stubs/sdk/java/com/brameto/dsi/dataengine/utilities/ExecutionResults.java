/* Stand-in for the host framework: a list of results handed out in order. */
package com.brameto.dsi.dataengine.utilities;

import com.brameto.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.brameto.dsi.dataengine.interfaces.IResultSet;
import com.brameto.dsi.dataengine.interfaces.IResults;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** Results kept in a list and handed out in order. */
public class ExecutionResults implements IResults
{
    private final List<ExecutionResult> m_results = new ArrayList<>();
    private int m_next;

    /** Adds a result set. */
    public void addResultSet(IResultSet resultSet)
    {
        m_results.add(new ExecutionResult(resultSet));
    }

    /** Adds a row count. */
    public void addRowCountResult(DSISimpleRowCountResult rowCount)
    {
        m_results.add(new ExecutionResult(rowCount));
    }

    @Override
    public boolean hasNext()
    {
        return m_next < m_results.size();
    }

    @Override
    public ExecutionResult next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException("No more results.");
        }
        return m_results.get(m_next++);
    }
}
