/*
 * Checks that queueing a request on a RazorChannel reports the outstanding EXEC as stopped only
 * when a PREPARE follows it, not when a TEST follows. The test serves as both listener arguments
 * of the channel and of each request, and only the stopped callback records anything.
 */
package com.brameto.client.communication;

import static org.junit.Assert.assertEquals;

import com.brameto.client.protocol.Razor.OpCode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** RazorChannel.queueRequest: a new request stops the outstanding EXEC, the idle TEST does not. */
public class RazorChannelTest implements IRequestStateListener
{
    private final List<Request> m_stopped = new ArrayList<>();

    @Test
    public void onlyANewRequestStopsTheOutstandingExec() throws Exception
    {
        RazorChannel channel = new RazorChannel(this, this, new ServerConnection.RequestIdGenerator(), new SSLInfo(),
            0, null, null, null, null);
        Request exec = new Request(this, 1, this, OpCode.EXEC, null, 0, true);
        channel.queueRequest(exec);
        // The TEST request, queued with false as its last flag, leaves the EXEC in place.
        channel.queueRequest(new Request(this, 2, this, OpCode.TEST, null, 0, false));
        assertEquals(List.of(), m_stopped);
        channel.queueRequest(new Request(this, 3, this, OpCode.PREPARE, null, 0, true));
        // Exactly the queued EXEC object must be reported, and only once.
        assertEquals(List.of(exec), m_stopped);
    }

    @Override
    public void handleSatisfiedRequest(Object requester)
    {
    }

    @Override
    public void handleUnsatisfiedRequest(Object requester)
    {
    }

    @Override
    public void handleStoppedRequest(Request request)
    {
        m_stopped.add(request);
    }
}
