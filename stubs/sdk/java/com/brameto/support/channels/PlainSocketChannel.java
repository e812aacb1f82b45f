/* Stand-in for the host framework: the unencrypted socket channel wrapper. */
package com.brameto.support.channels;

import com.brameto.support.ILogger;
import com.brameto.support.exceptions.ErrorException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/** Reads and writes the socket channel as it is. */
public class PlainSocketChannel extends AbstractSocketChannel
{
    private final ByteBuffer m_readBuffer = ByteBuffer.allocate(64 * 1024);

    /** Wraps the channel and makes it non-blocking. */
    public PlainSocketChannel(SocketChannel channel, ISocketChannelReadCallback callback, ILogger logger)
        throws ErrorException
    {
        super(channel, callback, logger);
        try
        {
            channel.configureBlocking(false);
        }
        catch (IOException e)
        {
            throw new ErrorException("SOCKET_ERROR", "Cannot make the socket non-blocking: " + e, e);
        }
    }

    /** Reads once and hands the bytes to the callback. */
    @Override
    public void read() throws ErrorException
    {
        int n;
        try
        {
            n = m_channel.read(m_readBuffer);
        }
        catch (IOException e)
        {
            throw new ErrorException("SOCKET_ERROR", "Socket read failed: " + e, e);
        }
        if (n < 0)
        {
            throw new ErrorException("SOCKET_ERROR", "The peer closed the connection.", null);
        }
        if (0 < m_readBuffer.position())
        {
            m_readBuffer.flip();
            m_callback.read(m_readBuffer);
        }
    }

    /** Writes what the socket takes now; always true, nothing is kept inside. */
    @Override
    public boolean write(ByteBuffer[] srcs, int offset, int length) throws ErrorException
    {
        try
        {
            m_channel.write(srcs, offset, length);
            return true;
        }
        catch (IOException e)
        {
            throw new ErrorException("SOCKET_ERROR", "Socket write failed: " + e, e);
        }
    }
}
