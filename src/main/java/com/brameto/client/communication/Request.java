package com.brameto.client.communication;

import com.brameto.client.protocol.Razor;
import com.brameto.support.exceptions.ErrorException;

import java.nio.ByteBuffer;

/**
 * A Request holds everything needed to send one message to the server and
 * receive its responses. Responses are passed to the registered response
 * listener, initially the request's own ResponseQueue.
 */
public final class Request
{
    /**
     * Creates a new Request object that abstracts its intent and necessary
     * objects for passing to a channel itneracting with the server.
     *
     * @param reqListener
     *            The Object to trigger new events within the channel.
     * @param id
     *            The specific identification for this request
     * @param requester
     *            The requester of the ServerListener.
     * @param opCode
     *            The code used to describe the request.
     * @param body
     *            The optional body that should be sent along with the request.
     * @param timeout
     *            The optional timeout in seconds to trigger a request
     *            cancellation.
     * @param canBatchCancel
     *            Whether this Request may be cancelled in a batch cancel.
     */
    public Request(IRequestStateListener reqListener, long id,
            Object requester, Razor.OpCode opCode, ByteBuffer body,
            long timeout, boolean canBatchCancel)
    {
        m_id = id;
        m_opCode = opCode;
        m_body = body;
        m_canBatchCancel = canBatchCancel;
        m_requester = requester;

        // Initialized by us.
        m_isCancelled = false;
        m_isStopped = false;
        m_isLive = false;
        m_responseQueue = new ResponseQueue(m_id, reqListener, m_requester);

        // Register the response queue as the initial listener to this response.
        m_responseListener = m_responseQueue;

        if (timeout > 0)
        {
            m_deadline = System.currentTimeMillis() + (timeout * 1000);
        }
        else
        {
            // No deadline.
            m_deadline = 0;
        }
    }

    /**
     * Returns whether this request may be cancelled as part of a batch cancel.
     *
     * @return Returns true if the request can be batch cancelled.
     */
    public boolean canBatchCancel()
    {
        return m_canBatchCancel;
    }

    /**
     * Retrieves the queue that may be used to block on received Messages.
     *
     * @return Returns the associated response queue.
     */
    public ResponseQueue getResponseQueue()
    {
        return m_responseQueue;
    }

    /**
     * Returns the deadline used for cancel operations.
     *
     * @return Returns the deadline, or 0 if there is none.
     */
    public long getCancelDeadline()
    {
        return m_deadline;
    }

    /**
     * Retrieves the unique id for this request.
     *
     * @return Returns the id for this request such that there is no other
     *         request mapped to that same id.
     */
    public long getId()
    {
        return m_id;
    }

    /**
     * Returns the requester that was given on creation.
     *
     * @return Returns the requester that was given on creation.
     */
    public Object getRequester()
    {
        return m_requester;
    }

    /**
     * Retrieves the buffer to be sent as the body. If no buffer was set the
     * passed in object will be null.
     *
     *
     * @return Returns null or the buffer that represents a message body.
     */
    public ByteBuffer getRequestBody()
    {
        return m_body;
    }

    /**
     * Returns the code associated with this request order.
     *
     * @return Returns the code associated with this request order.
     */
    public Razor.OpCode getOpCode()
    {
        return m_opCode;
    }

    /**
     * Returns true if the request has been cancelled or has timed out.
     *
     * @return Returns true if the request has been cancelled or has timed out.
     */
    public boolean isCancelled()
    {
        return m_isCancelled;
    }

    /**
     * Returns true if the request has been sent off but has not yet terminated.
     *
     * @return Returns true if the request has been sent off but has not yet
     *         terminated.
     */
    public boolean isLive()
    {
        return m_isLive;
    }

    /**
     * Returns true if the request has been disconnected from the response
     * stream.
     *
     * @return Returns true if the request has been disconnected.
     */
    public boolean isStopped()
    {
        return m_isStopped;
    }

    /**
     * Marks the request as cancelled. It is an error for the caller to set the
     * request as cancelled once the request has been sent off.
     */
    public void markCancelled()
    {
        assert !m_isLive;

        m_responseQueue.setExceptionType(ResponseQueue.ExceptionType.CANCELLED);
        m_isCancelled = true;
    }

    /**
     * Marks that the request should not consider any future messages on its
     * associated response queue as valid messages.
     */
    public void markStopped()
    {
        m_isStopped = true;
    }

    /**
     * Marks that this Request has live for too long and should be mark as
     * dead/cancelled.
     */
    public void markTimedOut()
    {
        assert !m_isLive;

        // A timed out request is also treated as cancelled.
        m_responseQueue.setExceptionType(ResponseQueue.ExceptionType.TIMEOUT);
        m_isCancelled = true;
    }

    /**
     * Adds this response as data this request has obtained.
     *
     * @param message
     *            A message given by the server.
     *
     * @throws ErrorException
     *             Thros an error if we encountered a non-recoverable error.
     */
    public void postResponse(Message message) throws ErrorException
    {
        if (Razor.OpCode.DONE == message.m_opCode)
        {
            m_responseListener.handleDone(message);
        }
        else
        {
            m_responseListener.handleResponse(message);
        }
    }

    /**
     * Register an object that will handle handle all incoming messages.
     *
     * @param responseListener
     *            The listener to add all message to.
     */
    public void registerResponseListener(IResponseListener responseListener)
    {
        m_responseListener = responseListener;
    }

    /**
     * Immediately mark the request as live. This must be set to true when it
     * has been sent off and is unable to be cancelled.
     */
    public void setLive()
    {
        m_isLive = true;
    }

    /**
     * Updates the deadline to termiante this request.
     *
     * @param time
     *            The new time to enforce cancelation.
     */
    public void updateCancelDeadline(long time)
    {
        m_deadline = time;
    }

    /**
     * Marks the response queue as failed because the communication link was
     * closed.
     */
    public void close()
    {
        m_responseQueue.setExceptionType(ResponseQueue.ExceptionType.COMMLINK);
    }

    /**
     * The necessary request data to write out an Razor message.
     */
    private final ByteBuffer m_body;

    /**
     * Unique id given to thsi request.
     */
    private final long m_id;

    /**
     * The queue receiving the responses to this request.
     */
    private final ResponseQueue m_responseQueue;

    /**
     * The current responder who will handle all responses.
     */
    private IResponseListener m_responseListener;

    /**
     * True if this request may be cancelled as part of a batch cancel.
     */
    private final boolean m_canBatchCancel;

    /**
     * The OpCode of the message we need to write.
     */
    private final Razor.OpCode m_opCode;

    /**
     * Whether the request was cancelled or timed out.
     */
    private boolean m_isCancelled;

    /**
     * Whether the request was disconnected from its source.
     */
    private boolean m_isStopped;

    /**
     * Determines whether the request has been sent to the server but not fully
     * received.
     */
    private boolean m_isLive;

    /**
     * The Object that created this class.
     */
    private final Object m_requester;

    /**
     * A timeout deadline, or 0 if there is none.
     */
    private long m_deadline;
}
