/* Stand-in for the host framework: the environment base class; answers the host's API type and
   version and creates connections. */
package com.brameto.dsi.core.impl;

import com.brameto.dsi.core.utilities.Variant;
import com.brameto.dsi.exceptions.BadPropertyKeyException;
import com.brameto.support.exceptions.ErrorException;

/** The environment of a data store; creates its connections. */
public abstract class DSIEnvironment
{
    /** @return key 4: the API type "JDBC"; key 7: the JDBC version of the JVM. */
    public Variant getProperty(int key) throws BadPropertyKeyException
    {
        if (4 != key && 7 != key)
        {
            throw new BadPropertyKeyException("Unknown environment property " + key);
        }
        try
        {
            // Java 9 and later, the project's Java 17 included, offer JDBC 4.3.
            return new Variant(Variant.TYPE_WSTRING, 4 == key ? "JDBC" : "4.3");
        }
        catch (ErrorException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** @return a new connection. */
    public abstract DSIConnection createConnection() throws ErrorException;
}
