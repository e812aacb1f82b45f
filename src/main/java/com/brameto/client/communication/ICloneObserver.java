package com.brameto.client.communication;

/**
 * Receives the clone key that the reply to a CLONE request carries.
 */
public interface ICloneObserver
{
    /**
     * Stores the key for the next clone request.
     */
    void setCloneKey(byte[] key);
}
