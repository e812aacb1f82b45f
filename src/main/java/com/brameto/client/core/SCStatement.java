package com.brameto.client.core;

import com.brameto.client.communication.ResponseQueue;
import com.brameto.client.dataengine.SCDataEngine;
import com.brameto.client.protocol.ProtocolTools;
import com.brameto.client.protocol.Razor;
import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.support.IWarningListener;
import com.brameto.support.exceptions.ErrorException;

/**
 * A statement of a connection, known to the server by its handle.
 */
public class SCStatement implements IStatement
{
    private final SCConnection m_connection;
    private final long m_handle;

    /**
     * Creates a statement.
     * @param connection the parent connection
     * @param handle the statement handle that the connection generated
     */
    public SCStatement(SCConnection connection, long handle)
    {
        m_connection = connection;
        m_handle = handle;
    }

    /** @return the statement handle. */
    public long getHandle()
    {
        return m_handle;
    }

    /** @return the parent connection. */
    public SCConnection getParentConnection()
    {
        return m_connection;
    }

    /** @return the parent connection's warning listener. */
    public IWarningListener getWarningListener()
    {
        return m_connection.getWarningListener();
    }

    /** @return the protocol tools of the parent connection. */
    public ProtocolTools getProtocolTools()
    {
        return m_connection.getProtocolTools();
    }

    /**
     * Sends a request owned by this statement with the connection timeout.
     * @return the queue of its replies
     */
    public ResponseQueue sendRequest(ResizableByteBuffer request, Razor.OpCode code, boolean cancelable)
        throws ErrorException
    {
        return m_connection.sendRequest(this, request, code, m_connection.getConnectionTimeout(), cancelable);
    }

    @Override
    public IDataEngine createDataEngine()
    {
        return new SCDataEngine(this);
    }

    /** Frees the statement handle on the server. */
    @Override
    public void close()
    {
        m_connection.releaseStatement(this);
    }
}
