package com.brameto.client.core;

import com.brameto.dsi.core.impl.DSIDriver;
import com.brameto.dsi.core.impl.DSIEnvironment;
import com.brameto.support.exceptions.ExceptionBuilder;

/**
 * The driver: the entry point that the host creates.
 */
public class SCDriver extends DSIDriver
{
    /** Builds the driver's errors from the texts of SCMessageKey. */
    public static final ExceptionBuilder s_SCExceptionBuilder =
        new ExceptionBuilder("com.brameto.client.exceptions.SCMessages");

    @Override
    public DSIEnvironment createEnvironment()
    {
        return new SCEnvironment();
    }
}
