package com.brameto.client.dataengine;

import com.brameto.client.core.SCStatement;
import com.brameto.dsi.dataengine.interfaces.IResults;
import com.brameto.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.support.ILogger;
import com.brameto.support.LogUtilities;

import java.util.NoSuchElementException;

/**
 * The results of one execution: the one result that the server announced.
 */
public class SCResults implements IResults
{
    private final ILogger m_log;
    private ExecutionResult m_next;

    /**
     * Creates empty results for a statement.
     * @param statement the executing statement, whose connection log is used
     */
    public SCResults(SCStatement statement)
    {
        m_log = statement.getParentConnection().getConnectionLog();
    }

    /** Sets the result that next() hands out first. */
    public void setFirstResult(ExecutionResult result)
    {
        m_next = result;
    }

    @Override
    public boolean hasNext()
    {
        return null != m_next;
    }

    @Override
    public ExecutionResult next()
    {
        LogUtilities.logFunctionEntrance(m_log);
        if (null == m_next)
        {
            throw new NoSuchElementException("No more results.");
        }
        ExecutionResult result = m_next;
        m_next = null;
        return result;
    }
}
