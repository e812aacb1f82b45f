/* Stand-in for the host framework: receives the plain bytes a socket channel wrapper has read. */
package com.brameto.support.channels;

import com.brameto.support.exceptions.ErrorException;

import java.nio.ByteBuffer;

/** Receives the bytes read; it consumes them and clears the buffer. */
public interface ISocketChannelReadCallback
{
    /** Consumes the readable bytes of the buffer and clears it. */
    void read(ByteBuffer buf) throws ErrorException;
}
