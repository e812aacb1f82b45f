/* Stand-in for the host framework: the connection base class with the listeners the host sets
   and the helpers for connection settings. */
package com.brameto.dsi.core.impl;

import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.dsi.core.interfaces.ITransactionStateListener;
import com.brameto.dsi.core.utilities.AttributeDataMap;
import com.brameto.dsi.core.utilities.ConnSettingRequestMap;
import com.brameto.dsi.core.utilities.ConnSettingResponseMap;
import com.brameto.dsi.core.utilities.ConnectionSetting;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.support.ILogger;
import com.brameto.support.IWarningListener;
import com.brameto.support.exceptions.ErrorException;

import java.util.Locale;

/** A connection of a data store. */
public abstract class DSIConnection
{
    /** The connection properties by key. */
    protected AttributeDataMap m_connectionProperties = new AttributeDataMap();
    /** Told of transaction changes; set by the host. */
    protected ITransactionStateListener m_transactionListener;

    private final DSIEnvironment m_environment;
    private IWarningListener m_warningListener;

    /** Creates a connection of the environment. */
    protected DSIConnection(DSIEnvironment env) throws ErrorException
    {
        m_environment = env;
    }

    /** @return the environment that created this connection. */
    public DSIEnvironment getParentEnvironment()
    {
        return m_environment;
    }

    /** @return the listener the host set for warnings. */
    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    /** Sets the listener for warnings. */
    public void setWarningListener(IWarningListener listener)
    {
        m_warningListener = listener;
    }

    /** Sets the listener for transaction changes. */
    public void setTransactionStateListener(ITransactionStateListener listener)
    {
        m_transactionListener = listener;
    }

    /** @return the locale of the connection (the JVM default). */
    public Locale getLocale()
    {
        return Locale.getDefault();
    }

    /** Marks the setting as optional in resp when req has no value for it. */
    protected void verifyOptionalSetting(String key, ConnSettingRequestMap req, ConnSettingResponseMap resp)
    {
        if (null == req.getProperty(key))
        {
            resp.setProperty(key, new ConnectionSetting(false));
        }
    }

    /** @return the value of the setting in req, or null. */
    protected Variant getOptionalSetting(String key, ConnSettingRequestMap req)
    {
        return req.getProperty(key);
    }

    /** Starts a transaction. */
    public abstract void beginTransaction() throws ErrorException;

    /** Commits the transaction. */
    public abstract void commit() throws ErrorException;

    /** Rolls the transaction back. */
    public abstract void rollback() throws ErrorException;

    /** Closes the connection. */
    public abstract void close();

    /** Connects with the settings. */
    public abstract void connect(ConnSettingRequestMap settings) throws ErrorException;

    /** @return a new statement. */
    public abstract IStatement createStatement() throws ErrorException;

    /** Disconnects. */
    public abstract void disconnect();

    /** @return the value of a custom property. */
    public abstract Variant getCustomProperty(int key) throws ErrorException;

    /** @return the type code of a custom property. */
    public abstract int getCustomPropertyType(int key) throws ErrorException;

    /** @return the value of a standard property. */
    public abstract Variant getProperty(int key) throws ErrorException;

    /** @return the log of the connection. */
    public abstract ILogger getConnectionLog();

    /** @return true when the key is not a standard property key. */
    public abstract boolean isCustomProperty(int key);

    /** Sets a custom property. */
    public abstract void setCustomProperty(int key, Variant value) throws ErrorException;

    /** Sets a standard property. */
    public abstract void setProperty(int key, Variant value) throws ErrorException;

    /** @return the SQL in the server's native form. */
    public abstract String toNativeSQL(String sql) throws ErrorException;

    /** @return the settings still needed to connect. */
    public abstract ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap settings)
        throws ErrorException;

    /** Resets the connection to its initial state. */
    protected abstract void doReset() throws ErrorException;
}
