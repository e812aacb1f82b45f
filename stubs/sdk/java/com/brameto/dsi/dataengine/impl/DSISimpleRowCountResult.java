/* Stand-in for the host framework: the row count of a statement without a result set. */
package com.brameto.dsi.dataengine.impl;

import com.brameto.support.exceptions.ErrorException;

/** A row count result. */
public class DSISimpleRowCountResult
{
    private final long m_rowCount;

    /** Creates the result. */
    public DSISimpleRowCountResult(long rowCount) throws ErrorException
    {
        m_rowCount = rowCount;
    }

    /** @return the number of rows affected. */
    public long getRowCount()
    {
        return m_rowCount;
    }
}
