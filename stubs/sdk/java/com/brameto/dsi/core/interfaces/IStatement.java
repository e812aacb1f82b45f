/* Stand-in for the host framework: a statement of a connection. */
package com.brameto.dsi.core.interfaces;

import com.brameto.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.support.exceptions.ErrorException;

/** A statement: gives the data engine that prepares SQL. */
public interface IStatement
{
    /** @return a data engine of this statement. */
    IDataEngine createDataEngine() throws ErrorException;

    /** Releases the statement. */
    void close();
}
