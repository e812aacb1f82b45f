package com.brameto.client.communication;

import com.brameto.client.protocol.Razor;

/**
 * The decoded 12-byte header of an incoming message.
 */
public class MessageHeader
{
    private long m_requestId;
    private Razor.OpCode m_opCode;
    private int m_byteCount;

    /**
     * Sets the request id, the opcode and the body length.
     */
    public void set(long requestId, Razor.OpCode opCode, int byteCount)
    {
        m_requestId = requestId;
        m_opCode = opCode;
        m_byteCount = byteCount;
    }

    /**
     * @return the body length in bytes.
     */
    public int getByteCount()
    {
        return m_byteCount;
    }

    /**
     * @return the opcode.
     */
    public Razor.OpCode getOpCode()
    {
        return m_opCode;
    }

    /**
     * @return the id of the request the message answers.
     */
    public long getRequestId()
    {
        return m_requestId;
    }
}
