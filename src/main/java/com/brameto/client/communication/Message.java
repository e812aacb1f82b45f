package com.brameto.client.communication;

import com.brameto.client.protocol.Razor;
import com.brameto.client.protocol.ResizableByteBuffer;

/**
 * A message received from the server: opcode, request id and body.
 */
public class Message
{
    /**
     * The opcode of the message.
     */
    public final Razor.OpCode m_opCode;

    /**
     * The id of the request the message answers.
     */
    public final long m_requestId;

    private ResizableByteBuffer m_buffer;

    /**
     * Creates a message without a body.
     */
    public Message(Razor.OpCode opCode, long requestId)
    {
        m_opCode = opCode;
        m_requestId = requestId;
    }

    /**
     * Attaches the body, positioned at its first byte.
     */
    public void attach(ResizableByteBuffer buffer)
    {
        m_buffer = buffer;
    }

    /**
     * @return the body, or null when none is attached.
     */
    public ResizableByteBuffer getBuffer()
    {
        return m_buffer;
    }
}
