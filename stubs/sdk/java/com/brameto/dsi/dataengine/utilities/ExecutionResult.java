/* Stand-in for the host framework: one result of an execute, a result set or a row count. */
package com.brameto.dsi.dataengine.utilities;

import com.brameto.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.brameto.dsi.dataengine.interfaces.IResultSet;

/** A result set or a row count. */
public class ExecutionResult
{
    private final IResultSet m_resultSet;
    private final DSISimpleRowCountResult m_rowCount;

    /** Creates a result set result. */
    public ExecutionResult(IResultSet resultSet)
    {
        m_resultSet = resultSet;
        m_rowCount = null;
    }

    /** Creates a row count result. */
    public ExecutionResult(DSISimpleRowCountResult rowCount)
    {
        m_resultSet = null;
        m_rowCount = rowCount;
    }

    /** @return the result set, or null for a row count. */
    public IResultSet getResultSet()
    {
        return m_resultSet;
    }

    /** @return the row count, or -1 for a result set. */
    public long getRowCount()
    {
        return null == m_rowCount ? -1 : m_rowCount.getRowCount();
    }
}
