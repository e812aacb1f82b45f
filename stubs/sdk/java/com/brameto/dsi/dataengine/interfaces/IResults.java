/* Stand-in for the host framework: the sequence of results of an execute. */
package com.brameto.dsi.dataengine.interfaces;

import com.brameto.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.support.exceptions.ErrorException;

/** The results of an execute, one after the other. */
public interface IResults
{
    /** @return true when a next result is there. */
    boolean hasNext() throws ErrorException;

    /** @return the next result, moving past it. */
    ExecutionResult next() throws ErrorException;
}
