package com.brameto.client.communication;

import com.brameto.client.core.SCDriver;
import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.client.protocol.ProtocolTools;
import com.brameto.client.protocol.Razor;
import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.support.ArgValidator;
import com.brameto.support.ILogger;
import com.brameto.support.IWarningListener;
import com.brameto.support.channels.AbstractSocketChannel;
import com.brameto.support.channels.HostNameValidator;
import com.brameto.support.channels.ISocketChannelReadCallback;
import com.brameto.support.channels.PlainSocketChannel;
import com.brameto.support.channels.TLSSocketChannel;
import com.brameto.support.exceptions.ErrorException;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Channel that writes queued requests to a server socket and dispatches the
 * response messages read back to the requests they belong to. It also sends
 * the worker token on connect and performs the optional upgrade to an SSL
 * channel.
 */
final class RazorChannel implements ISocketChannelReadCallback
{
    /**
     * Class name for tracing.
     */
    private static final String CLASS = RazorChannel.class.getSimpleName();

    /**
     * Package name for tracing.
     */
    private static final String PACKAGE = RazorChannel.class.getPackage()
            .toString();

    /**
     * Stores the size of the read buffer used to hold messages until they can
     * be dispatched.
     */
    private static final int BUFF_CAPACITY = 1024;

    /**
     * The max buffer size. The message buffer will revert to this size if it
     * grows beyond it.
     */
    private static final int MAX_BUFF = 65600;

    /**
     * The preset number of write buffers the conection will store to use for
     * its writes before it starts to allocate new write buffers.
     */
    private static final int WRITEBUFFER_DEFAULT = 5;

    /**
     * The maximum number of write buffers the connection will keep before
     * allowing the write buffer to be de-allocated.
     */
    private static final int MAX_WRITEBUFFER = 1000;

    /**
     * Logger used for tracing.
     */
    private final ILogger m_logger;

    /**
     * Map of outstanding Requests by request id.
     */
    private final Map<Long, Request> m_reqIdMap;

    /**
     * Queue of pending Requests.
     */
    private final Queue<Request> m_requestQueue;

    /**
     * Pre-allocated array of write buffers to write out the many requests. This
     * will be reused and cut back to MAX_WRITEBUFFER once a write completes.
     */
    private ByteBuffer[] m_currentWriteBuffers;

    /**
     * This stores the number of write buffers that it is currently holding.
     */
    private int m_currWriteBuffersLen;

    /**
     * The flag indicates whether the channel has sent its token.
     */
    private boolean m_tokenSent;

    /**
     * The generator used for all request IDs.
     */
    private final ServerConnection.RequestIdGenerator m_reqIdGenerator;

    /**
     * Keeps track of the state of the request to upgrade to an SSL channel.
     */
    private SSLRequestState m_sslState;

    /**
     * We use a byte buffer internally instead of ResizeableByteBuffer.
     */
    private ByteBuffer m_readBuff;

    /**
     * The object that represents the message header we will use to populate
     * this incoming message.
     */
    private final MessageHeader m_readMsgHeader;

    /**
     * Buffer used to accumulate the bytes of an incoming message header.
     */
    private ByteBuffer m_readHeaderBuff;

    /**
     * The token sent to the server once the channel is connected.
     */
    private Dispatcher.WorkerToken m_token;

    /**
     * Used to write our token out to our connection.
     */
    private ResizableByteBuffer m_tokenBuff;

    /**
     * This flag will be set to true once we have finished reading the header
     * from the last read operation. This means that once we read off the rest
     * of the Message, we can construct the actual Message for the Request to
     * input.
     */
    private boolean m_readHeaderValid;

    /**
     * Internal buffer used during clone operations to temporarily store
     * messages.
     */
    private ResponseQueue m_cloneResponse = null;

    /**
     * Observer to inform of the new clone key.
     */
    private ICloneObserver m_cloneObserver = null;

    /**
     * The tools used to write out/read in messages for this connection.
     */
    private ProtocolTools m_tools;

    /**
     * Messages that are involved only in the handshake process of switching to
     * an SSL channel. Hold onto these only during the authenticate phase.
     */
    private ResponseQueue m_sslResponse;
    private ByteBuffer m_sslRequest;

    /**
     * The channel currently used for I/O. m_channelWrapper switches to a TLS
     * channel after negotiation.
     */
    private AbstractSocketChannel m_channelWrapper;

    private final IRequestStateListener m_requestStateListener;

    /**
     * The enum of all possible states of the RazorChannel.
     */
    public static enum ChannelState
    {
        WANT_WRITE,
        WANT_READ,
        WANT_READ_WRITE,
        // Do not read or write on this iteration.
        BLOCKING,
        // Do not read or write on this iteration and all following iterations.
        DEAD,
    }

    /**
     * Keeps track of the SSL Request state
     */
    private static enum SSLRequestState
    {
        SSL_DONE,
        SSL_REQUEST_NOT_SENT,
        SSL_RESPONSE_NOT_RECEIVED,
    }

    /**
     * The Object that will represent this Razor channel in handling network
     * events.
     */

    private Object m_requester;

    private SSLInfo m_sslOptions;

    private long m_loginTimeout;

    private IWarningListener m_listener;

    /**
     * Creates a new channel.
     *
     * @param reqIdGenerator
     *            We use this object to get a valid ID for all requests
     * @param sslOptions
     *            All SSL options are given here
     * @param loginTimeout
     *            The timeout set in login
     * @param listener
     *            Warning listener for non-fatal errors while logging in
     * @param logger
     * @param tools
     *            The tools used to write out/read in messages for this channel.
     */
    public RazorChannel(IRequestStateListener reqListener, Object requester,
            ServerConnection.RequestIdGenerator reqIdGenerator,
            SSLInfo sslOptions, long loginTimeout, IWarningListener listener,
            ILogger logger, ProtocolTools tools, Dispatcher.WorkerToken token)
            throws ErrorException
    {
        m_requestStateListener = reqListener;
        m_requester = requester;
        m_reqIdGenerator = reqIdGenerator;
        m_sslOptions = sslOptions;
        m_loginTimeout = loginTimeout;
        m_listener = listener;

        m_logger = logger;

        m_requestQueue = new ArrayDeque<Request>();
        m_reqIdMap = new HashMap<Long, Request>();

        m_readHeaderValid = false;
        m_readBuff = ByteBuffer.allocate(BUFF_CAPACITY);
        m_readBuff.order(ByteOrder.LITTLE_ENDIAN);
        m_currentWriteBuffers = new ByteBuffer[WRITEBUFFER_DEFAULT];
        m_currWriteBuffersLen = 0;
        m_readMsgHeader = new MessageHeader();
        m_readHeaderBuff = ByteBuffer
                .wrap(new byte[12]);
        m_readHeaderBuff.order(ByteOrder.LITTLE_ENDIAN);

        m_tools = tools;

        m_sslState = SSLRequestState.SSL_REQUEST_NOT_SENT;
        m_tokenSent = false;
        m_token = token;

        m_blockNextRead = false;

        m_sslRequest = null;
    }

    /**
     * Returns the buffer if it is big enough to hold the size requested. If it
     * isn't big enough, a new ByteBuffer is allocated and returned.
     *
     * @param buff
     *            The buffer to check.
     * @param capacity
     *            The desired size of the buffer.
     * @return Returns the buffer if it is big enough to hold buff of size buff
     *         else allocates a new Buffer.
     */
    private static ByteBuffer allow(ByteBuffer buff, int capacity)
    {
        assert buff.position() == 0;
        if (buff.capacity() >= capacity)
        {
            return buff;
        }
        ByteBuffer retval = ByteBuffer.allocate(capacity);
        retval.order(ByteOrder.LITTLE_ENDIAN);
        return retval;
    }

    /**
     * Create a byte buffer to hold the header of the message for request. The
     * buffer will be flipped and ready for reading.
     *
     * @param request
     *            The request sending.
     * @param buff
     *            The buffer to write into.
     */
    private static void buildHeaderBuffer(Request request,
            ResizableByteBuffer buff)
    {
        assert buff.remaining() >= 12;

        int len = 0;
        if (null != request.getRequestBody())
        {
            len = request.getRequestBody().remaining();
        }

        buff.putUInt32(request.getId()).putSInt32(request.getOpCode().getIntValue())
                .putSInt32(len);
        buff.flip();
    }

    /**
     * Cancels the request given a request id. A request that is not yet live
     * is marked as cancelled.
     *
     * @param requestID
     *            The id of the request to cancel.
     * @return Returns true if the request is already live, false otherwise.
     */
    public boolean cancel(long requestID)
    {
        Request req = m_reqIdMap.get(requestID);
        if (null != req)
        {
            // Cannot cancel live requests.
            if (req.isLive())
            {
                return true;
            }
            req.markCancelled();
        }
        return false;
    }

    /**
     * Cancels all requests that can be batch cancelled. Returns the ids of the
     * live ones, which have already been written out and are still pending.
     *
     * @return Returns all live requests.
     */
    public List<Long> cancelAll()
    {
        List<Long> liveRequests = new ArrayList<Long>(m_requestQueue.size());

        for (Request request : m_reqIdMap.values())
        {
            if (request.canBatchCancel())
            {
                if (request.isLive())
                {
                    liveRequests.add(request.getId());
                }
                else
                {
                    request.markCancelled();
                }
            }
        }
        return liveRequests;
    }

    /**
     * Converts a connection over to a different Object.
     *
     * @param newRequester
     *            The requester will be from now on.
     */
    public void changeRequester(Object newRequester)
    {
        m_requester = newRequester;
    }

    /**
     * Closes the channel and marks all outstanding requests as closed.
     */
    public void close()
    {
        if (null != m_channelWrapper)
        {
            m_channelWrapper.close();
        }
        for (Request request : m_reqIdMap.values())
        {
            request.close();
        }
    }

    /**
     * Returns true only if the channel has negotiated any TLS if necessary and
     * has completed all requests.
     *
     * @return Returns true if the channel is done and can be shutdown by the
     *         listener.
     */
    public boolean isDone()
    {
        return m_tokenSent && m_sslState == SSLRequestState.SSL_DONE
                && m_reqIdMap.isEmpty();
    }

    /**
     * Returns the requester that was passed in during creation.
     *
     * @return Returns the requester that was passed in during creation.
     */
    public Object getRequester()
    {
        return m_requester;
    }

    /**
     * Returns the raw socket channel to be registered with a Selector.
     *
     * @return Returns the raw socket channel used in connecting, or a wrapped
     *         layer on top of the socket channel.
     */
    public SocketChannel getSocketChannel()
    {
        return m_channelWrapper.getSocketChannel();
    }

    /**
     * Queues the requests to be written out on a following write.
     *
     * @param requests
     *            A chain of requests to be chained together to write out
     *            asynchronously.
     */
    public void queueRequest(List<Request> requests)
    {
        // Stop all outstanding EXEC and FETCH requests.
        for (Request req : m_reqIdMap.values())
        {
            if (Razor.OpCode.EXEC == req.getOpCode()
                    || Razor.OpCode.FETCH == req.getOpCode())
            {
                req.markStopped();
                m_requestStateListener.handleStoppedRequest(req);
            }
        }

        // TEST requests are not tracked by id.
        for (Request request : requests)
        {
            m_requestQueue.add(request);
            if (Razor.OpCode.TEST != request.getOpCode())
            {
                m_reqIdMap.put(request.getId(), request);
            }
        }
    }

    /**
     * Queues the request to be written out on a following write.
     *
     * @param request
     *            The request to be queued.
     */
    public void queueRequest(Request request)
    {
        // Stop all outstanding EXEC and FETCH requests, unless this is the
        // dispatcher's TEST of an idle channel.
        for (Request req : m_reqIdMap.values())
        {
            if (Razor.OpCode.TEST != request.getOpCode()
                    && (Razor.OpCode.EXEC == req.getOpCode()
                    || Razor.OpCode.FETCH == req.getOpCode()))
            {
                req.markStopped();
                m_requestStateListener.handleStoppedRequest(req);
            }
        }

        m_requestQueue.add(request);
        if (Razor.OpCode.TEST != request.getOpCode())
        {
            m_reqIdMap.put(request.getId(), request);
        }
    }

    // ////////////
    // CONNECT
    // ///////////
    /**
     * Connect to the listeners asssociated with this channel.
     *
     * @param connectedChannel
     *            The successfully connected channel. This channel does not
     *            require to be connected. If not connected, a call to this
     *            method will block until the channel is connected.
     *
     * @return Returns the appropriate flag once the connect operation is
     *         finished. Most likely this will return WANT_READ_WRITE.
     *
     * @throws ErrorException
     *             Throws an error exception if we have failed to finish the
     *             connection.
     */
    public ChannelState connect(SocketChannel connectedChannel)
            throws ErrorException
    {
        while (connectedChannel.isConnectionPending())
        {
            try
            {
                connectedChannel.finishConnect();
            }
            catch(IOException e)
            {
                m_logger.logError(PACKAGE, CLASS, "connect", "Failed completing connection: " + e.getMessage());
                return ChannelState.DEAD;
            }
        }

        setConnectedChannel(connectedChannel);
        return ChannelState.WANT_READ_WRITE;
    }

    /**
     * Sets the connected channel, starts sending the token and prepares the
     * SSL request if SSL is not disabled.
     *
     * @param connection Connected socketchannel
     * @throws ErrorException  if we have failed to finish the
     *             connection.
     */
    public void setConnectedChannel(SocketChannel connection) throws ErrorException
    {
        assert null == m_channelWrapper;
        m_channelWrapper = new PlainSocketChannel(connection,
                this, m_logger);

        sendToken();

        // Unless SSL is disabled, construct the SSL Request.
        if (Razor.SSLOptions.SSL_DIABLED != m_sslOptions.m_requirement)
        {
            createSSLRequest();
        }
        else
        {
            m_sslState = SSLRequestState.SSL_DONE;
        }
    }

    // //////////
    // READ
    // /////////
    /**
     * Reads from the associate socket and redirects the message to the
     * appropriate user.
     *
     * @return Returns the appropriate flag once reading is finished. Most
     *         likely this will be WANT_READ.
     * @throws ErrorException
     *             Throws an error if the read or parsing has failed.
     */
    public ChannelState read() throws ErrorException
    {
        if (shouldBlockRead())
        {
            if (shouldBlockWrite())
            {
                // Cannot read on this iteration or write in this iteration.
                return ChannelState.BLOCKING;
            }
            else
            {
                return ChannelState.WANT_WRITE;
            }
        }
        else
        {
            /* Attempt to read if we aren't blocking */
            try
            {
                m_channelWrapper.read();
            }
            catch (ErrorException e)
            {
                m_logger.logError(PACKAGE, CLASS, "read", e);
                return ChannelState.DEAD;
            }

            if (shouldBlockWrite())
            {
                return ChannelState.WANT_READ;
            }
            else
            {
                return ChannelState.WANT_READ_WRITE;
            }
        }
    }

    /**
     * Called from the m_channelWrapper for every read.
     *
     * @param readBuff
     *            The buffer with all the bytes ready to be read.
     *
     * @throws ErrorException
     *             Throws an error if we failed to handle the incoming messages.
     */
    @Override
    public void read(ByteBuffer readBuff) throws ErrorException
    {
        while (readBuff.hasRemaining())
        {
            // Stage 1: Read the message header
            if (!m_readHeaderValid)
            {
                copyBytes(readBuff, m_readHeaderBuff,
                        12);

                if (m_readHeaderBuff.position() == 12)
                {
                    m_readHeaderBuff.flip();
                    createReadMsgHeader(m_readHeaderBuff);
                }
            }
            // Stage 2: Read the message body
            if (m_readHeaderValid)
            {
                /*
                 * Header has now been read in, set the I/O baffer to be big
                 * enough to handle the message
                 */
                if (m_readBuff.position() == 0)
                {
                    m_readBuff = allow(m_readBuff,
                            m_readMsgHeader.getByteCount());
                }

                /* Get the section of the buffer we want to read into */
                copyBytes(readBuff, m_readBuff,
                        m_readMsgHeader.getByteCount() - m_readBuff.position());

                if (m_readBuff.position() == m_readMsgHeader.getByteCount())
                {
                    /* Create a message object around our input buffer */
                    Message msg = new Message(m_readMsgHeader.getOpCode(),
                            m_readMsgHeader.getRequestId());
                    m_readBuff.flip();
                    msg.attach(new ResizableByteBuffer(m_readBuff));

                    /* Empty our I/O buffer for the next message */
                    m_readBuff = ByteBuffer.allocate(Math.min(m_readBuff
                            .capacity(), MAX_BUFF));
                    m_readBuff.order(ByteOrder.LITTLE_ENDIAN);

                    // Lookup the request and respond to it. Messages for
                    // request ids that are not tracked are dropped.
                    Request request = m_reqIdMap.get(msg.m_requestId);
                    if (null != request)
                    {
                        request.postResponse(msg);

                        // The request is finished; stop tracking it.
                        if (Razor.OpCode.DONE == msg.m_opCode)
                        {
                            m_reqIdMap.remove(request.getId());

                            if (m_sslResponse != null)
                            {
                                // A cloned channel already holds its CLONE request, unsent.
                                assert m_reqIdMap.values().stream().noneMatch(Request::isLive);
                                if (handleSSLResponse())
                                {
                                    initSSLChannel();
                                }
                            }
                            // Cloning is the same as SSL in that there is only
                            // one request at a time.
                            else if (m_cloneResponse != null)
                            {
                                assert m_reqIdMap.isEmpty();
                                handleCloneResponse();
                            }
                        }
                    }

                    m_readHeaderValid = false;
                }
            }
        }
        readBuff.clear();

        for (Request request : m_reqIdMap.values())
        {
            if (request.isStopped())
            {
                m_requestStateListener.handleStoppedRequest(request);
            }
        }
    }

    // /////////////////
    // Clone
    // ////////////////
    /**
     * Register this internal RazorChannel for cloning.
     *
     * @param cloneResponse
     *            The queue to read and handle incoming messages from.
     * @param observer
     *            Observer to notify with the new clone key.
     */
    public void setCloneResponse(ResponseQueue cloneResponse,
            ICloneObserver observer)
    {
        m_cloneResponse = cloneResponse;
        m_cloneObserver = observer;
    }

    /**
     * Set the protocol tools the RazorChannel will use to read and write
     * messages.
     *
     * @param tools
     *            How we should write and read messages.
     */
    public void setProtocolTools(ProtocolTools tools)
    {
        m_tools = tools;
    }

    // //////////
    // WRITE
    // //////////
    /**
     * Writes to the associated socket. Writes everything it is allowed to.
     *
     * @return Returns the appropriate flag once writing is finished, or DEAD if
     *         the write failed.
     */
    public ChannelState write()
    {
        try
        {
            if (!m_tokenSent)
            {
                sendToken();
                // Not yet done sending our token.
                if (!m_tokenSent)
                {
                    return ChannelState.WANT_READ_WRITE;
                }
            }

            if (SSLRequestState.SSL_REQUEST_NOT_SENT == m_sslState)
            {
                m_channelWrapper.write(m_sslRequest);
                if (m_sslRequest.hasRemaining())
                {
                    // The SSL request has not been fully written yet.
                    return ChannelState.WANT_WRITE;
                }
                m_sslRequest = null;
                m_sslState = SSLRequestState.SSL_RESPONSE_NOT_RECEIVED;
                return ChannelState.WANT_READ;
            }
            else if (SSLRequestState.SSL_RESPONSE_NOT_RECEIVED == m_sslState)
            {
                return ChannelState.WANT_READ;
            }
            // Check if we have messages left in our write buffer. If not
            // Re-fill the write buffer and create the write array.
            else if (0 == m_currWriteBuffersLen)
            {
                // Have sent all the data.
                if (m_requestQueue.isEmpty())
                {
                    if (shouldBlockRead())
                    {
                        return ChannelState.BLOCKING;
                    }
                    else
                    {
                        return ChannelState.WANT_READ;
                    }
                }

                // Allocate the new buffers before polling each request.
                allocateWriteBuffers(m_requestQueue.size() * 2);
                while (!m_requestQueue.isEmpty())
                {
                    Request request = m_requestQueue.poll();
                    if (!request.isCancelled())
                    {
                        // Once a request makes it past here, it can no longer
                        // be cancelled.
                        request.setLive();
                        ResizableByteBuffer buff = new ResizableByteBuffer(
                                12);
                        buildHeaderBuffer(request, buff);
                        m_currentWriteBuffers[m_currWriteBuffersLen++] = buff
                                .getBuffer();

                        ByteBuffer requestBody = request.getRequestBody();
                        if (null != requestBody)
                        {
                            m_currentWriteBuffers[m_currWriteBuffersLen++] = requestBody;
                        }
                    }
                }
            }

            if (0 < m_currWriteBuffersLen)
            {
                if (m_channelWrapper.write( m_currentWriteBuffers, 0,
                        m_currWriteBuffersLen )
                        && !m_channelWrapper.arrayHasRemaining( m_currentWriteBuffers, m_currWriteBuffersLen ))
                {
                    if (m_currentWriteBuffers.length > MAX_WRITEBUFFER)
                    {
                        m_currentWriteBuffers = new ByteBuffer[MAX_WRITEBUFFER];
                    }
                    else
                    {
                        Arrays.fill(m_currentWriteBuffers, 0,
                                m_currWriteBuffersLen, null);
                    }
                    m_currWriteBuffersLen = 0;
                }
            }

            if (shouldBlockWrite())
            {
                return ChannelState.WANT_READ;
            }
            else
            {
                return ChannelState.WANT_READ_WRITE;
            }
        }
        catch (ErrorException e)
        {
            m_logger.logError(PACKAGE, CLASS, "write", e);
            return ChannelState.DEAD;
        }
    }

    /**
     * Sets a flag to not read on the next read iteration.
     *
     * @param isBlocking
     *            Indicator of whether we should block reads.
     */
    public void setReadBlock(boolean isBlocking)
    {
        m_blockNextRead = isBlocking;
    }

    /**
     * Ensures the write buffer array can hold at least len buffers.
     *
     * @param len
     *            The number of write buffers needed.
     */
    private void allocateWriteBuffers(int len)
    {
        if (m_currentWriteBuffers.length < len)
        {
            m_currentWriteBuffers = new ByteBuffer[len * 2];
        }
    }

    /**
     * Writes out as much of the token as possible and marks it as sent once
     * it has been written completely.
     */
    private void sendToken()
    throws ErrorException
    {
        if (null == m_tokenBuff)
        {
            m_tokenBuff = new ResizableByteBuffer(m_token.size());
            m_tokenBuff.put(m_token.get());
            m_tokenBuff.flip();
        }

        if (m_channelWrapper.write(m_tokenBuff.getBuffer())
                && !m_tokenBuff.hasRemaining())
        {
            m_tokenSent = true;
            m_tokenBuff = null;
        }
    }

    /**
     * Helper function for copying bytes from the source buffer to the destination buffer.
     * This function will modify the src buffer as bytes are copied over.
     *
     * @param src Source to copy from
     * @param dest Output to copy to
     * @param max Max number of bytes we can write.
     */
    private void copyBytes(ByteBuffer src, ByteBuffer dest, int max)
    {
        int count = Math.min(dest.capacity() - dest.position(),
                Math.min(src.remaining(), max));

        for (int i = 0; i < count; i++)
        {
            dest.put(src.get());
        }
    }

    /**
     * Creates the m_readMsgHeader for the next request.
     *
     * @param header
     *            ByteBuffer representing the message's header
     */
    private void createReadMsgHeader(ByteBuffer header) throws ErrorException
    {
        ResizableByteBuffer headerBuffer = new ResizableByteBuffer(header);

        m_tools.getSerializer().deserializeMessageHeader(headerBuffer,
                m_readMsgHeader);

        m_readHeaderValid = true;
        m_readHeaderBuff.clear();
    }

    /**
     * Handles a response for a clonning request.
     *
     * @throws ErrorException
     *             Throws err exception if the clonning has failed.
     */
    private void handleCloneResponse() throws ErrorException
    {
        boolean complete = false;
        while (!complete)
        {
            Message msg = m_cloneResponse.poll(0);

            switch (msg.m_opCode)
            {
            case CLONE:
                byte[] key = m_tools.getProtocol().parseCloneResponse(msg);
                m_cloneObserver.setCloneKey(key);
                break;

            default:
                complete = m_tools.getProtocol().handleDefaultMessages(msg,
                        m_listener, true);
                break;
            }
        }

        m_cloneResponse = null;
        m_cloneObserver = null;
    }

    /**
     * Checks the response to the SSL request and figures out whether to start
     * up an SSL channel.
     *
     * @return Returns true if no INFO message was received and the SSL channel
     *         should be initialized.
     */
    private boolean handleSSLResponse() throws ErrorException
    {
        boolean sslAccepted = true;
        boolean complete = false;
        while (!complete)
        {
            Message msg = m_sslResponse.poll(0);
            if (Razor.OpCode.INFO == msg.m_opCode)
            {
                // Something failed.
                sslAccepted = false;
            }
            complete = m_tools.getProtocol().handleDefaultMessages(msg,
                    m_listener,
                    m_sslOptions.m_requirement == Razor.SSLOptions.SSL_REQUIRED);
        }
        m_sslResponse = null;
        m_sslState = SSLRequestState.SSL_DONE;

        return sslAccepted;
    }

    /**
     * Starts a new channel with the connection attached to it, and switches our
     * channel over to this channel.
     *
     * @throws ErrorException
     *             Throws error if we failed to construct an SSL connection.
     */
    private void initSSLChannel() throws ErrorException
    {
        try
        {
            KeyStore store = KeyStore.getInstance("JKS");

            if (m_sslOptions.m_haveTrustStore)
            {
                FileInputStream storeFile = null;
                try
                {
                    storeFile = new FileInputStream(
                            m_sslOptions.m_trustStorePath);
                    store.load(storeFile, m_sslOptions.m_trustStorePass.toCharArray());
                }
                finally
                {
                    if (null != storeFile)
                    {
                        storeFile.close();
                    }
                }
            }
            else
            {
                store.load(null, null);
            }

            if (!ArgValidator.isNullOrEmpty(m_sslOptions.m_certificatePath))
            {
                FileInputStream certFile = null;
                try
                {
                    certFile = new FileInputStream(m_sslOptions.m_certificatePath);

                    CertificateFactory cf = CertificateFactory
                            .getInstance("X.509");
                    Collection<? extends Certificate> caCerts = cf
                            .generateCertificates(certFile);
                    for (Certificate cert : caCerts)
                    {
                        store.setCertificateEntry(((X509Certificate) cert)
                                .getSubjectDN().getName(), cert);
                    }
                }
                finally
                {
                    if (null != certFile)
                    {
                        certFile.close();
                    }
                }
            }

            TrustManagerFactory tmFactory = TrustManagerFactory
                    .getInstance("PKIX");
            tmFactory.init(store);
            TrustManager[] trustManagers = tmFactory.getTrustManagers();

            for (int i = 0; i < trustManagers.length; ++i)
            {
                trustManagers[i] = new SCTrustManager((X509TrustManager) trustManagers[i],
                        m_sslOptions.m_allowExpired);
            }

            m_channelWrapper = new TLSSocketChannel(
                    m_channelWrapper.getSocketChannel(),
                    this,
                    ((InetSocketAddress) m_channelWrapper.getSocketChannel().socket()
                            .getRemoteSocketAddress()).getHostString(),
                    m_channelWrapper.getSocketChannel().socket().getPort(),
                    new HostNameValidator(),
                    !m_sslOptions.m_allowHostMismatch,
                    null,
                    trustManagers,
                    m_logger);
        }
        catch (Exception e)
        {
            m_logger.logError(PACKAGE, CLASS, "initSSLChannel",
                    "Failed SSL setup.");
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.SSL_SETUP_ERR.name(), e);
        }
    }

    /**
     * Creates a request to initialize an SSL request.
     */
    private void createSSLRequest()
    {
        Request request = new Request(null, m_reqIdGenerator.getNextRequestId(),
                this, Razor.OpCode.SSL, null, m_loginTimeout, true);
        m_sslResponse = request.getResponseQueue();
        assert m_reqIdMap.values().stream().noneMatch(Request::isLive);
        m_reqIdMap.put(request.getId(), request);

        ResizableByteBuffer buff = new ResizableByteBuffer(
                12);
        RazorChannel.buildHeaderBuffer(request, buff);
        m_sslRequest = buff.getBuffer();
        m_sslState = SSLRequestState.SSL_REQUEST_NOT_SENT;
    }

    private boolean shouldBlockRead()
    {
        if (m_blockNextRead)
        {
            return m_reqIdMap.size() == 1;
        }
        return false;
    }

    private boolean shouldBlockWrite()
    {
        if (0 == m_currWriteBuffersLen)
        {
            // Out of requests to write.
            if(m_requestQueue.isEmpty() || SSLRequestState.SSL_RESPONSE_NOT_RECEIVED == m_sslState)
            {
                return true;
            }
        }
        return false;
    }

    private boolean m_blockNextRead;
}
