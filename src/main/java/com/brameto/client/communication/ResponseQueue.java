package com.brameto.client.communication;

import com.brameto.client.core.SCDriver;
import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.client.protocol.IClientProtocol;
import com.brameto.client.protocol.Razor;
import com.brameto.support.IWarningListener;
import com.brameto.support.exceptions.ErrorException;

import java.util.ArrayDeque;

/**
 * Holds the responses to one request until the requester polls them. When HIGH_WATER_MARK
 * responses wait unread, the request state listener is told the request is satisfied (reading
 * may pause); when a poll then empties the queue, or DONE arrives, it is told the request is
 * unsatisfied again.
 */
public class ResponseQueue implements IResponseListener
{
    private static final int HIGH_WATER_MARK = 16;

    /**
     * Why a request ended without its responses.
     */
    public enum ExceptionType
    {
        CANCELLED, TIMEOUT, COMMLINK
    }

    private final long m_requestId;
    private final IRequestStateListener m_listener;
    private final Object m_requester;
    private final ArrayDeque<Message> m_messages;

    /**
     * Guards m_satisfied and orders the listener calls like the state changes they report; the
     * listener is called while holding it, outside the lock of the messages (this).
     */
    private final Object m_signalLock;
    private boolean m_satisfied;
    private ExceptionType m_exceptionType;

    /**
     * Creates the queue of a request.
     *
     * @param listener The listener of the flow control, or null for none.
     */
    public ResponseQueue(long requestId, IRequestStateListener listener, Object requester)
    {
        m_requestId = requestId;
        m_listener = listener;
        m_requester = requester;
        m_messages = new ArrayDeque<Message>();
        m_signalLock = new Object();
    }

    /**
     * @return the id of the request.
     */
    public long getRequestId()
    {
        return m_requestId;
    }

    /**
     * Marks the request as failed; pollers get the error once no message is left.
     */
    public synchronized void setExceptionType(ExceptionType type)
    {
        m_exceptionType = type;
        notifyAll();
    }

    /**
     * Queues the DONE message.
     */
    @Override
    public void handleDone(Message message)
    {
        add(message);
    }

    /**
     * Queues the message.
     */
    @Override
    public void handleResponse(Message message)
    {
        add(message);
    }

    /**
     * Takes the next message, waiting for one.
     *
     * @param timeoutSeconds The longest wait in seconds, 0 for no limit.
     * @throws ErrorException EXECUTION_CANCELLED, COMM_MESSAGE_TIMEOUT or COMMUNICATION_ERROR
     *         when no message is left and the request ended so; COMM_MESSAGE_TIMEOUT when the
     *         wait times out.
     */
    public Message poll(int timeoutSeconds) throws ErrorException
    {
        Message message;
        synchronized (this)
        {
            long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
            while (m_messages.isEmpty())
            {
                if (null != m_exceptionType)
                {
                    throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        ExceptionType.CANCELLED == m_exceptionType
                            ? SCMessageKey.EXECUTION_CANCELLED.name()
                            : ExceptionType.TIMEOUT == m_exceptionType
                                ? SCMessageKey.COMM_MESSAGE_TIMEOUT.name()
                                : SCMessageKey.COMMUNICATION_ERROR.name());
                }
                long wait = 0;
                if (0 < timeoutSeconds)
                {
                    wait = deadline - System.currentTimeMillis();
                    if (0 >= wait)
                    {
                        throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                            SCMessageKey.COMM_MESSAGE_TIMEOUT.name());
                    }
                }
                try
                {
                    wait(wait);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.INTERNAL_ERROR.name(), e);
                }
            }
            message = m_messages.poll();
        }
        synchronized (m_signalLock)
        {
            boolean empty;
            synchronized (this)
            {
                empty = m_messages.isEmpty();
            }
            signal(m_satisfied && !empty);
        }
        return message;
    }

    private void add(Message message)
    {
        synchronized (m_signalLock)
        {
            int size;
            synchronized (this)
            {
                m_messages.add(message);
                size = m_messages.size();
                notifyAll();
            }
            // A request that is done needs no more reading, so DONE ends the satisfied state.
            signal(Razor.OpCode.DONE != message.m_opCode
                && (m_satisfied || HIGH_WATER_MARK <= size));
        }
    }

    /**
     * Records the satisfied state and tells the listener when it changed. The caller holds
     * m_signalLock.
     */
    private void signal(boolean satisfied)
    {
        if (satisfied != m_satisfied)
        {
            m_satisfied = satisfied;
            if (null != m_listener && satisfied)
            {
                m_listener.handleSatisfiedRequest(m_requester);
            }
            else if (null != m_listener)
            {
                m_listener.handleUnsatisfiedRequest(m_requester);
            }
        }
    }

    /**
     * Reads a request's responses until the protocol's default handling reports DONE, handing
     * the messages of an expected opcode to conditionTrue.
     */
    public abstract static class DefaultLoop<T>
    {
        /**
         * Handles a message of the expected opcode.
         *
         * @return the result that loop returns if this is the last such message.
         */
        protected abstract T conditionTrue(Message message) throws ErrorException;

        /**
         * Polls until DONE; INFO messages throw.
         *
         * @return the result of the last conditionTrue call, or null when there was none.
         */
        public T loop(ResponseQueue queue, Razor.OpCode expected, IClientProtocol protocol,
            IWarningListener listener) throws ErrorException
        {
            T result = null;
            while (true)
            {
                Message message = queue.poll(0);
                if (expected == message.m_opCode)
                {
                    result = conditionTrue(message);
                }
                else if (protocol.handleDefaultMessages(message, listener, true))
                {
                    return result;
                }
            }
        }

        /**
         * Polls until DONE with the default handling only; INFO messages throw.
         */
        public static void loop(ResponseQueue queue, IClientProtocol protocol,
            IWarningListener listener) throws ErrorException
        {
            boolean done = false;
            while (!done)
            {
                done = protocol.handleDefaultMessages(queue.poll(0), listener, true);
            }
        }
    }
}
