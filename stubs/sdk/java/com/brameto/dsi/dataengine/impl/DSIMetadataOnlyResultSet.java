/* Stand-in for the host framework: a result set that has columns but no rows. */
package com.brameto.dsi.dataengine.impl;

import com.brameto.dsi.dataengine.interfaces.IColumn;
import com.brameto.dsi.dataengine.interfaces.IResultSet;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.support.exceptions.ErrorException;

import java.util.List;

/** Columns without rows, the shape of a result before it is executed. */
public class DSIMetadataOnlyResultSet implements IResultSet
{
    private final List<? extends IColumn> m_columns;

    /** Creates the result set of the columns. */
    public DSIMetadataOnlyResultSet(List<? extends IColumn> columns) throws ErrorException
    {
        m_columns = List.copyOf(columns);
    }

    @Override
    public List<? extends IColumn> getSelectColumns()
    {
        return m_columns;
    }

    /** @return false, there are no rows. */
    @Override
    public boolean moveToNextRow()
    {
        return false;
    }

    /** Throws IllegalStateException: there is no row. */
    @Override
    public DataWrapper getData(int column)
    {
        throw new IllegalStateException("A metadata-only result set has no rows.");
    }

    /** Nothing to release. */
    @Override
    public void close()
    {
    }
}
