/*
 * Drives ResponseQueue directly with Message objects and records its listener callbacks as strings
 * carrying the requester, so each test compares the exact sequence of signals. The queue must not
 * report a stopped request here, so that callback fails the test.
 */
package com.brameto.client.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.client.protocol.Razor.OpCode;
import com.brameto.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The response queue's flow control (satisfied once enough messages wait, unsatisfied when
 * drained or done) and the errors a poll gives once the request ended without its messages.
 */
public class ResponseQueueTest implements IRequestStateListener
{
    private final List<String> m_signals = new ArrayList<>();

    @Override
    public void handleSatisfiedRequest(Object requester)
    {
        m_signals.add("satisfied " + requester);
    }

    @Override
    public void handleUnsatisfiedRequest(Object requester)
    {
        m_signals.add("unsatisfied " + requester);
    }

    @Override
    public void handleStoppedRequest(Request request)
    {
        fail("not a request state of the queue");
    }

    @Test
    public void pausesReadingWhileManyMessagesWaitUnread() throws Exception
    {
        ResponseQueue queue = new ResponseQueue(1, this, "r");
        for (int i = 0; i < 20; i++)
        {
            // Twenty unread messages give a single satisfied signal, not one for each message past
            // the threshold.
            queue.handleResponse(new Message(OpCode.ROWS, 1));
        }
        assertEquals(List.of("satisfied r"), m_signals);
        for (int i = 0; i < 19; i++)
        {
            // While one message still waits no unsatisfied signal comes; it fires only when the
            // twentieth poll empties the queue.
            queue.poll(0);
        }
        assertEquals(List.of("satisfied r"), m_signals);
        queue.poll(0);
        assertEquals(List.of("satisfied r", "unsatisfied r"), m_signals);

        ResponseQueue done = new ResponseQueue(2, this, "d");
        for (int i = 0; i < 16; i++)
        {
            done.handleResponse(new Message(OpCode.ROWS, 2));
        }
        // Sixteen waiting messages were enough for satisfied, and handleDone signals unsatisfied
        // even though all sixteen remain unread.
        done.handleDone(new Message(OpCode.DONE, 2));
        assertEquals(List.of("satisfied r", "unsatisfied r", "satisfied d", "unsatisfied d"), m_signals);
    }

    @Test
    public void failsAPollOnceTheRequestEndedWithoutItsMessages() throws Exception
    {
        String[][] cases = { { "CANCELLED", SCMessageKey.EXECUTION_CANCELLED.name() },
            { "TIMEOUT", SCMessageKey.COMM_MESSAGE_TIMEOUT.name() },
            { "COMMLINK", SCMessageKey.COMMUNICATION_ERROR.name() } };
        for (String[] c : cases)
        {
            ResponseQueue queue = new ResponseQueue(3, null, "q");
            Message info = new Message(OpCode.INFO, 3);
            queue.handleResponse(info);
            queue.setExceptionType(ResponseQueue.ExceptionType.valueOf(c[0]));
            // A message queued before the request ended is still handed out first; only the poll
            // that finds the queue empty throws, with the key mapped from the exception type.
            assertSame(info, queue.poll(0));
            assertEquals(c[1], pollError(queue, 0));
        }
        // An empty queue with no exception type and a timeout of 1 gives the message timeout
        // error.
        assertEquals(SCMessageKey.COMM_MESSAGE_TIMEOUT.name(), pollError(new ResponseQueue(4, null, "q"), 1));
    }

    private static String pollError(ResponseQueue queue, int timeout)
    {
        try
        {
            // Returning the key, or "no error", lets assertEquals show which key came instead of
            // the expected one.
            queue.poll(timeout);
        }
        catch (ErrorException e)
        {
            return e.getMessageKey();
        }
        return "no error";
    }
}
