package com.brameto.client.protocol;

import com.brameto.client.communication.MessageHeader;
import com.brameto.client.core.SCDriver;
import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.support.exceptions.ErrorException;

/**
 * Reads and writes the 12-byte message header: UInt32 request id, SInt32 opcode, SInt32 body
 * length.
 */
public class MessageSerializer
{
    /**
     * Reads a header from the buffer into the given header object.
     *
     * @throws ErrorException COMM_PROTOCOL_ERR for an unknown opcode or a negative length.
     */
    public void deserializeMessageHeader(ResizableByteBuffer buffer, MessageHeader header)
        throws ErrorException
    {
        long requestId = buffer.getUInt32();
        Razor.OpCode opCode = Razor.OpCode.fromIntValue(buffer.getSInt32());
        int length = buffer.getSInt32();
        if (length < 0)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.COMM_PROTOCOL_ERR.name(), "Negative message length " + length);
        }
        header.set(requestId, opCode, length);
    }

    /**
     * Writes a header into the buffer.
     */
    public void serializeMessageHeader(ResizableByteBuffer buffer, long requestId,
                                       Razor.OpCode opCode, int length)
    {
        buffer.putUInt32(requestId).putSInt32(opCode.getIntValue()).putSInt32(length);
    }
}
