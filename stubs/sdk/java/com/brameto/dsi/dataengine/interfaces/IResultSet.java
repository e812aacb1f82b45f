/* Stand-in for the host framework: rows of a result, read forward. */
package com.brameto.dsi.dataengine.interfaces;

import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.support.exceptions.ErrorException;

import java.util.List;

/** A result set read forward one row at a time. */
public interface IResultSet
{
    /** @return the columns. */
    List<? extends IColumn> getSelectColumns();

    /** @return true when it moved to a next row. */
    boolean moveToNextRow() throws ErrorException;

    /** @return the value of a column (0-based) in the current row. */
    DataWrapper getData(int column) throws ErrorException;

    /** Releases the result set. */
    void close();
}
