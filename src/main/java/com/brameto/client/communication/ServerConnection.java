package com.brameto.client.communication;

import com.brameto.client.core.SCConnection;
import com.brameto.client.protocol.ProtocolTools;
import com.brameto.client.protocol.Razor;
import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.support.ILogger;
import com.brameto.support.IWarningListener;
import com.brameto.support.Pair;
import com.brameto.support.exceptions.ErrorException;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The link to one server: owns the Dispatcher thread, hands out request ids and sends requests.
 */
public class ServerConnection
{
    private static final String PACKAGE = ServerConnection.class.getPackage().toString();
    private static final String CLASS = "ServerConnection";

    private final Dispatcher m_dispatcher;
    private final RequestIdGenerator m_generator;
    private final ILogger m_logger;
    private final String m_host;
    private final int m_port;
    private volatile ProtocolTools m_tools;

    /**
     * Hands out request ids from 1 to 0xFFFFFFFF, then from 1 again. Thread safe.
     */
    public static class RequestIdGenerator
    {
        private final AtomicLong m_lastId = new AtomicLong();

        /**
         * @return the next request id.
         */
        public long getNextRequestId()
        {
            return m_lastId.updateAndGet(id -> 0xFFFFFFFFL <= id ? 1 : id + 1);
        }
    }

    /**
     * Connects to the server and starts the dispatcher thread with the highest protocol version.
     *
     * @throws ErrorException when the connection or the start fails.
     */
    public ServerConnection(Pair<String, Integer> address, IWarningListener listener,
                            ILogger logger, SCConnection connection, SSLInfo sslInfo)
        throws ErrorException
    {
        m_host = address.key();
        m_port = address.value();
        m_logger = logger;
        m_generator = new RequestIdGenerator();
        m_tools = new ProtocolTools(ProtocolTools.getHighestVersion());
        m_dispatcher = new Dispatcher(address, listener, logger, connection.getLoginTimeout(),
            sslInfo, m_generator, m_tools);
        Thread thread = new Thread(m_dispatcher, "Dispatcher " + address);
        thread.setDaemon(true);
        thread.start();
        try
        {
            m_dispatcher.waitForStart();
        }
        catch (ErrorException e)
        {
            m_dispatcher.stop();
            throw e;
        }
    }

    /**
     * Cancels all requests of a requester.
     */
    public void cancel(Object requester)
    {
        m_dispatcher.cancel(requester);
    }

    /**
     * Cancels one request of a requester.
     */
    public void cancel(Object requester, long requestId)
    {
        m_dispatcher.cancel(requester, requestId);
    }

    /**
     * Stops the dispatcher and waits until it has stopped.
     */
    public void close()
    {
        m_dispatcher.stop();
        try
        {
            m_dispatcher.waitForStopped();
        }
        catch (ErrorException e)
        {
            m_logger.logError(PACKAGE, CLASS, "close", e);
        }
    }

    /**
     * @return whether the dispatcher is running.
     */
    public boolean isOpen()
    {
        return !m_dispatcher.isStopped();
    }

    /**
     * @return the tools of the protocol version in use.
     */
    public ProtocolTools getProtocolTools()
    {
        return m_tools;
    }

    /**
     * Sends a request whose responses go to the given listener.
     *
     * @param timeout The timeout in seconds, 0 for none.
     * @param cancelable Whether a cancel of all the requester's requests covers this one.
     * @return the response queue of the request (it gets no responses).
     */
    public ResponseQueue sendRequest(IResponseListener listener, Object requester,
                                     Razor.OpCode opCode, ResizableByteBuffer body, int timeout,
                                     boolean cancelable) throws ErrorException
    {
        return m_dispatcher.queueRequest(listener, requester, m_generator.getNextRequestId(),
            opCode, body, timeout, cancelable);
    }

    /**
     * Sends a request whose responses go to the returned queue.
     *
     * @param timeout The timeout in seconds, 0 for none.
     * @param cancelable Whether a cancel of all the requester's requests covers this one.
     */
    public ResponseQueue sendRequest(Object requester, Razor.OpCode opCode,
                                     ResizableByteBuffer body, int timeout, boolean cancelable)
        throws ErrorException
    {
        return m_dispatcher.queueRequest(requester, m_generator.getNextRequestId(), opCode, body,
            timeout, cancelable);
    }

    /**
     * @return the host name or address the connection was made to.
     */
    public String getHost()
    {
        return m_host;
    }

    /**
     * @return the port the connection was made to.
     */
    public int getPort()
    {
        return m_port;
    }

    /**
     * Stores the session values of the login for clone and out-of-band requests.
     */
    public void setLoginSettings(byte[] worker, byte[] conn, byte[] cloneKey, byte[] encryptKey,
                                 byte[] signKey)
    {
        m_dispatcher.setLoginInfo(worker, conn, encryptKey, signKey, cloneKey);
    }

    /**
     * Switches to the given protocol version.
     *
     * @throws ErrorException COMM_PROTOCOL_ERR for an unknown version.
     */
    public void setProtocolVersion(String version) throws ErrorException
    {
        m_tools = new ProtocolTools(version);
        m_dispatcher.setProtocolTools(m_tools);
    }
}
