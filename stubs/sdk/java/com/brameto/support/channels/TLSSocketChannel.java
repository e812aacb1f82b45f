/* Stand-in for the host framework: the client side of TLS, an SSLEngine over the non-blocking
   SocketChannel. The constructor does the handshake and checks the server's names. */
package com.brameto.support.channels;

import com.brameto.support.ILogger;
import com.brameto.support.exceptions.ErrorException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.TrustManager;

/** A TLS client channel over a non-blocking socket channel. */
public class TLSSocketChannel extends AbstractSocketChannel
{
    private static final long HANDSHAKE_TIMEOUT_SECONDS = 30;
    private static final ByteBuffer[] NONE = { ByteBuffer.allocate(0) };

    private final SSLEngine m_engine;
    /** Encrypted bytes received and not unwrapped yet (filling). */
    private ByteBuffer m_netIn;
    /** Encrypted bytes not written yet (draining). */
    private ByteBuffer m_netOut;
    /** Plain bytes not handed to the callback yet (filling). */
    private ByteBuffer m_appIn;

    /**
     * Runs the TLS handshake as a client (at most 30 s) and, when verifyHost is set, checks the
     * server certificate's names against host (a host name or an IP literal) with the validator.
     */
    public TLSSocketChannel(SocketChannel channel, ISocketChannelReadCallback callback, String host, int port,
        HostNameValidator validator, boolean verifyHost, KeyManager[] keyManagers, TrustManager[] trustManagers,
        ILogger logger) throws ErrorException
    {
        super(channel, callback, logger);
        try
        {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, trustManagers, null);
            m_engine = context.createSSLEngine(host, port);
            m_engine.setUseClientMode(true);
            m_netIn = ByteBuffer.allocate(m_engine.getSession().getPacketBufferSize());
            m_netOut = ByteBuffer.allocate(m_engine.getSession().getPacketBufferSize()).flip();
            m_appIn = ByteBuffer.allocate(m_engine.getSession().getApplicationBufferSize());
            handshake();
            if (verifyHost)
            {
                validator.validate(host, (X509Certificate) m_engine.getSession().getPeerCertificates()[0]);
            }
        }
        catch (GeneralSecurityException | IOException e)
        {
            throw new ErrorException("SSL_ERROR", "TLS setup failed: " + e, e);
        }
    }

    /** Reads what is available, unwraps it and hands the plain bytes to the callback. */
    @Override
    public void read() throws ErrorException
    {
        try
        {
            fill();
            while (true)
            {
                SSLEngineResult result = unwrap();
                if (HandshakeStatus.NEED_TASK == result.getHandshakeStatus())
                {
                    runTasks();
                }
                else if (HandshakeStatus.NEED_WRAP == result.getHandshakeStatus() && flush())
                {
                    wrap(NONE, 0, 1);
                    flush();
                }
                else if (Status.BUFFER_UNDERFLOW == result.getStatus() || 0 == result.bytesConsumed())
                {
                    break;
                }
            }
        }
        catch (IOException e)
        {
            throw new ErrorException("SSL_ERROR", "TLS read failed: " + e, e);
        }
        if (0 < m_appIn.position())
        {
            m_appIn.flip();
            m_callback.read(m_appIn);
        }
    }

    /** Encrypts and writes what the socket takes now; false while encrypted bytes are pending. */
    @Override
    public boolean write(ByteBuffer[] srcs, int offset, int length) throws ErrorException
    {
        try
        {
            while (flush())
            {
                if (0 == wrap(srcs, offset, length).bytesProduced())
                {
                    return true;
                }
            }
            return false;
        }
        catch (IOException e)
        {
            throw new ErrorException("SSL_ERROR", "TLS write failed: " + e, e);
        }
    }

    private void handshake() throws IOException, ErrorException
    {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(HANDSHAKE_TIMEOUT_SECONDS);
        try (Selector selector = Selector.open())
        {
            SelectionKey key = m_channel.register(selector, 0);
            m_engine.beginHandshake();
            HandshakeStatus status = m_engine.getHandshakeStatus();
            while (HandshakeStatus.NOT_HANDSHAKING != status && HandshakeStatus.FINISHED != status
                || m_netOut.hasRemaining())
            {
                if (!flush())
                {
                    await(selector, key, SelectionKey.OP_WRITE, deadline);
                }
                else if (HandshakeStatus.NEED_TASK == status)
                {
                    runTasks();
                }
                else if (HandshakeStatus.NEED_WRAP == status)
                {
                    wrap(NONE, 0, 1);
                }
                else if (HandshakeStatus.NOT_HANDSHAKING != status && HandshakeStatus.FINISHED != status
                    && Status.BUFFER_UNDERFLOW == unwrap().getStatus() && 0 == fill())
                {
                    await(selector, key, SelectionKey.OP_READ, deadline);
                }
                status = m_engine.getHandshakeStatus();
            }
        }
    }

    private static void await(Selector selector, SelectionKey key, int ops, long deadline)
        throws IOException, ErrorException
    {
        long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
        if (left <= 0)
        {
            throw new ErrorException("SSL_ERROR", "The TLS handshake timed out.", null);
        }
        key.interestOps(ops);
        selector.select(left);
        selector.selectedKeys().clear();
    }

    /** Reads encrypted bytes into m_netIn; the end of the stream throws. */
    private int fill() throws IOException, ErrorException
    {
        int n = m_channel.read(m_netIn);
        if (n < 0)
        {
            throw new ErrorException("SSL_ERROR", "The peer closed the connection.", null);
        }
        return n;
    }

    /** Writes pending encrypted bytes; true when none is left. */
    private boolean flush() throws IOException
    {
        while (m_netOut.hasRemaining())
        {
            if (0 == m_channel.write(m_netOut))
            {
                return false;
            }
        }
        return true;
    }

    /** Unwraps one record from m_netIn into m_appIn, growing either buffer when it is too small. */
    private SSLEngineResult unwrap() throws IOException, ErrorException
    {
        while (true)
        {
            m_netIn.flip();
            SSLEngineResult result = m_engine.unwrap(m_netIn, m_appIn);
            m_netIn.compact();
            switch (result.getStatus())
            {
            case BUFFER_OVERFLOW:
                m_appIn = grow(m_appIn, m_engine.getSession().getApplicationBufferSize());
                break;
            case BUFFER_UNDERFLOW:
                if (!m_netIn.hasRemaining())
                {
                    m_netIn = grow(m_netIn, m_engine.getSession().getPacketBufferSize());
                }
                return result;
            case CLOSED:
                throw new ErrorException("SSL_ERROR", "The peer closed the TLS session.", null);
            default:
                return result;
            }
        }
    }

    /** Wraps the sources into the empty m_netOut. */
    private SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length) throws IOException, ErrorException
    {
        while (true)
        {
            m_netOut.clear();
            SSLEngineResult result = m_engine.wrap(srcs, offset, length, m_netOut);
            m_netOut.flip();
            if (Status.BUFFER_OVERFLOW == result.getStatus())
            {
                m_netOut = ByteBuffer.allocate(m_netOut.capacity() + m_engine.getSession().getPacketBufferSize());
            }
            else if (Status.CLOSED == result.getStatus())
            {
                throw new ErrorException("SSL_ERROR", "The TLS session is closed.", null);
            }
            else
            {
                if (HandshakeStatus.NEED_TASK == result.getHandshakeStatus())
                {
                    runTasks();
                }
                return result;
            }
        }
    }

    private void runTasks()
    {
        for (Runnable task = m_engine.getDelegatedTask(); null != task; task = m_engine.getDelegatedTask())
        {
            task.run();
        }
    }

    /** @return a larger buffer holding the filled part of buf, still filling. */
    private static ByteBuffer grow(ByteBuffer buf, int more)
    {
        return ByteBuffer.allocate(buf.position() + more).put(buf.flip());
    }
}
