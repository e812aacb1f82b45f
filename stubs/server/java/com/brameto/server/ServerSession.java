/* Stand-in for the database server: one client session (its H2 connection, tokens and keys,
   properties, prepared statements, transaction state and running requests), and the handling of
   the CANCEL / STOP datagrams aimed at it. */
package com.brameto.server;

import com.brameto.client.protocol.Razor.OB_OpCode;
import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.client.protocol.RazorVariantKey;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.dsi.dataengine.utilities.ParameterMetadata;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** One session of the stand-in server, shared by its connection and its clones. */
final class ServerSession
{
    private static final SecureRandom s_random = new SecureRandom();

    /** A prepared statement and the execute it is collecting. */
    static final class Handle
    {
        PreparedStatement m_ps;
        String m_sql;
        long m_total;
        List<ParameterMetadata> m_meta;
        final List<Object[]> m_rows = new ArrayList<>();
        /** Pushed bytes and their kind (0 binary, 1 character) by set index << 32 | number. */
        final Map<Long, ByteArrayOutputStream> m_pushed = new ConcurrentHashMap<>();
        final Map<Long, Integer> m_pushedKind = new ConcurrentHashMap<>();

        /** Drops the collected parameter rows and pushed data. */
        void reset()
        {
            m_rows.clear();
            m_pushed.clear();
            m_pushedKind.clear();
        }
    }

    /** A request being handled; datagrams set its flags. */
    static final class Running
    {
        volatile boolean m_cancelled;
        volatile boolean m_stopped;
        volatile Statement m_statement;
    }

    final StandInServer m_server;
    final Map<RazorVariantKey, Variant> m_props = new ConcurrentHashMap<>();
    final Map<Long, Handle> m_handles = new ConcurrentHashMap<>();
    private final Map<Long, Running> m_running = new ConcurrentHashMap<>();
    private final Set<Long> m_earlyCancels = new LinkedHashSet<>();
    volatile Connection m_h2;
    volatile boolean m_kerberos;
    byte[] m_worker;
    byte[] m_conn;
    byte[] m_encryptKey;
    byte[] m_signKey;
    private byte[] m_cloneKey;
    private int m_refs;
    /** In a transaction begun with TRANS BEGIN; m_started once a statement ran in it. */
    volatile boolean m_inTrans;
    volatile boolean m_started;

    ServerSession(StandInServer server)
    {
        m_server = server;
    }

    /** Counts a connection of this session. */
    synchronized void attach()
    {
        m_refs++;
    }

    /** Ends the session when its last connection closes. */
    void detach()
    {
        synchronized (this)
        {
            if (--m_refs > 0 || null == m_h2)
            {
                return;
            }
        }
        m_server.m_sessions.remove(StandInServer.key(m_worker));
        m_server.m_openSessions.decrementAndGet();
        ServerChannel.closeQuietly(m_h2);
    }

    /**
     * Opens the H2 session and makes the session's tokens and keys.
     * @return the LOGIN values, or null at the session limit
     */
    Map<String, byte[]> login() throws SQLException
    {
        if (m_server.m_openSessions.incrementAndGet() > m_server.m_maxSessions)
        {
            m_server.m_openSessions.decrementAndGet();
            return null;
        }
        try
        {
            m_h2 = DriverManager.getConnection(m_server.m_dbUrl);
        }
        catch (SQLException e)
        {
            m_server.m_openSessions.decrementAndGet();
            throw e;
        }
        m_worker = random(16);
        m_conn = random(16);
        m_cloneKey = random(16);
        m_encryptKey = random(16);
        m_signKey = random(32);
        m_server.m_sessions.put(StandInServer.key(m_worker), this);
        return Map.of("worker", m_worker, "conn", m_conn, "cloneKey", m_cloneKey,
            "encryptKey", m_encryptKey, "signKey", m_signKey);
    }

    /** @return the next clone key when the client token and clone key match, else null. */
    synchronized byte[] clone(byte[] conn, byte[] cloneKey)
    {
        if (!Arrays.equals(conn, m_conn) || !Arrays.equals(cloneKey, m_cloneKey))
        {
            return null;
        }
        m_cloneKey = random(16);
        return m_cloneKey;
    }

    /** Registers a request that starts; null when a CANCEL named it before. */
    Running begin(long id)
    {
        synchronized (m_earlyCancels)
        {
            if (m_earlyCancels.remove(id))
            {
                return null;
            }
            Running running = new Running();
            m_running.put(id, running);
            return running;
        }
    }

    void end(long id)
    {
        m_running.remove(id);
    }

    /** Cancels (CANCEL) or stops (STOP) the named requests. */
    private void signal(boolean cancel, List<Long> ids)
    {
        for (long id : ids)
        {
            Running running;
            synchronized (m_earlyCancels)
            {
                running = m_running.get(id);
                if (null == running && cancel)
                {
                    m_earlyCancels.add(id);
                    if (m_earlyCancels.size() > 1000)
                    {
                        m_earlyCancels.remove(m_earlyCancels.iterator().next());
                    }
                }
            }
            if (null != running && cancel)
            {
                running.m_cancelled = true;
                Statement statement = running.m_statement;
                try
                {
                    if (null != statement)
                    {
                        statement.cancel();
                    }
                }
                catch (SQLException e)
                {
                    // the statement ended meanwhile
                }
            }
            else if (null != running)
            {
                running.m_stopped = true;
            }
        }
    }

    /**
     * Handles a datagram: UInt8 opcode, worker token, IV, AES ciphertext of (Bytes client token,
     * VarUInt32 n, n x UInt32 request id), HMAC-SHA256. Anything that does not check is dropped.
     */
    static void datagram(StandInServer server, byte[] data, int length) throws Exception
    {
        boolean cancel = OB_OpCode.CANCEL.getShortValue() == data[0];
        ServerSession session = server.m_sessions.get(StandInServer.key(Arrays.copyOfRange(data, 1, 17)));
        if ((!cancel && OB_OpCode.STOP.getShortValue() != data[0]) || length < 81 || null == session)
        {
            return;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(session.m_signKey, "HmacSHA256"));
        mac.update(data, 0, length - 32);
        if (!MessageDigest.isEqual(mac.doFinal(), Arrays.copyOfRange(data, length - 32, length)))
        {
            return;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(session.m_encryptKey, "AES"),
            new IvParameterSpec(data, 17, 16));
        ResizableByteBuffer plain = new ResizableByteBuffer(
            ByteBuffer.wrap(cipher.doFinal(data, 33, length - 65)));
        if (!Arrays.equals(plain.getBytes(), session.m_conn))
        {
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (long n = plain.getVarUInt32(); n > 0; n--)
        {
            ids.add(plain.getUInt32());
        }
        session.signal(cancel, ids);
    }

    private static byte[] random(int size)
    {
        byte[] bytes = new byte[size];
        s_random.nextBytes(bytes);
        return bytes;
    }
}
