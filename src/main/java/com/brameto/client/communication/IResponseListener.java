package com.brameto.client.communication;

import com.brameto.support.exceptions.ErrorException;

/**
 * Receives the responses to a request.
 */
public interface IResponseListener
{
    /**
     * Receives the DONE message that ends the responses.
     */
    void handleDone(Message message) throws ErrorException;

    /**
     * Receives a response other than DONE.
     */
    void handleResponse(Message message) throws ErrorException;
}
