package com.brameto.client.communication;

/**
 * Told when a request's unread responses pile up or drain, and when a request is stopped.
 */
public interface IRequestStateListener
{
    /**
     * Enough responses of the requester wait unread: reading for it may pause.
     */
    void handleSatisfiedRequest(Object requester);

    /**
     * The requester has read its waiting responses: reading for it may resume.
     */
    void handleUnsatisfiedRequest(Object requester);

    /**
     * The request was stopped: the server should stop sending its responses.
     */
    void handleStoppedRequest(Request request);
}
