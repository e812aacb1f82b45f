/*
 * Supplies the driver's environment, which here only creates connections; each connection gets its
 * own new TokenCredentials instance.
 */
package com.brameto.client.core;

import com.brameto.dsi.core.impl.DSIConnection;
import com.brameto.dsi.core.impl.DSIEnvironment;
import com.brameto.support.exceptions.ErrorException;
import com.brameto.support.security.TokenCredentials;

/**
 * The driver's environment, which creates connections.
 */
public class SCEnvironment extends DSIEnvironment
{
    @Override
    public DSIConnection createConnection() throws ErrorException
    {
        return new SCConnection(this, new TokenCredentials());
    }
}
