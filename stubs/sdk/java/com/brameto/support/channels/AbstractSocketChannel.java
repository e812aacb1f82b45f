/* Stand-in for the host framework: a wrapper of a non-blocking SocketChannel that reads into a
   callback and writes what the socket takes now. */
package com.brameto.support.channels;

import com.brameto.support.ILogger;
import com.brameto.support.exceptions.ErrorException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/** A wrapper of a non-blocking socket channel. */
public abstract class AbstractSocketChannel
{
    protected final SocketChannel m_channel;
    protected final ISocketChannelReadCallback m_callback;
    protected final ILogger m_logger;

    /** Wraps the channel; read bytes go to the callback. */
    protected AbstractSocketChannel(SocketChannel channel, ISocketChannelReadCallback callback, ILogger logger)
    {
        m_channel = channel;
        m_callback = callback;
        m_logger = logger;
    }

    /** @return the wrapped socket channel, e.g. to register it with a selector. */
    public SocketChannel getSocketChannel()
    {
        return m_channel;
    }

    /** Closes the socket channel; a failure is logged. */
    public void close()
    {
        try
        {
            m_channel.close();
        }
        catch (IOException e)
        {
            m_logger.logError("com.brameto.support.channels", getClass().getSimpleName(), "close", e.toString());
        }
    }

    /** Reads what is available and hands the plain bytes to the callback; end of stream throws. */
    public abstract void read() throws ErrorException;

    /** Writes what the socket takes now; true when nothing is left pending inside the channel. */
    public boolean write(ByteBuffer src) throws ErrorException
    {
        return write(new ByteBuffer[] { src }, 0, 1);
    }

    /** Writes what the socket takes now; true when nothing is left pending inside the channel. */
    public abstract boolean write(ByteBuffer[] srcs, int offset, int length) throws ErrorException;

    /** @return true if any of the first length buffers has bytes remaining. */
    public boolean arrayHasRemaining(ByteBuffer[] bufs, int length)
    {
        for (int i = 0; i < length; ++i)
        {
            if (bufs[i].hasRemaining())
            {
                return true;
            }
        }
        return false;
    }
}
