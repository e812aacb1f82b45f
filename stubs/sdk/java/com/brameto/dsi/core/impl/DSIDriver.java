/* Stand-in for the host framework: the driver base class, entry point of a data store. */
package com.brameto.dsi.core.impl;

import com.brameto.support.exceptions.ErrorException;
import com.brameto.support.exceptions.ExceptionBuilder;

/** The driver of a data store; creates its environment. */
public abstract class DSIDriver
{
    /** Creates the errors of the framework's own messages (DSIMessageKey). */
    public static final ExceptionBuilder s_DSIMessages = new ExceptionBuilder("com.brameto.dsi.DSIMessages");

    /** @return a new environment. */
    public abstract DSIEnvironment createEnvironment() throws ErrorException;
}
