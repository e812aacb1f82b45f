/* Stand-in for the host framework: the data engine of a statement, which prepares SQL. */
package com.brameto.dsi.dataengine.interfaces;

import com.brameto.support.exceptions.ErrorException;

/** Prepares SQL. */
public interface IDataEngine
{
    /** @return the executor of the prepared SQL. */
    IQueryExecutor prepare(String sql) throws ErrorException;
}
