/* Stand-in for the database server: one TCP connection of a session. It reads the worker token,
   then the requests in order, and answers each with its messages and DONE, running the SQL on the
   session's H2 connection. */
package com.brameto.server;

import com.brameto.client.communication.MessageHeader;
import com.brameto.client.dataengine.SCColumn;
import com.brameto.client.protocol.ClientProtocolV1;
import com.brameto.client.protocol.MessageSerializer;
import com.brameto.client.protocol.Razor;
import com.brameto.client.protocol.Razor.OpCode;
import com.brameto.client.protocol.Razor.TransactionState;
import com.brameto.client.protocol.RazorVariantKey;
import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.client.protocol.slick.DeslickerV1;
import com.brameto.client.protocol.slick.SlickerV1;
import com.brameto.client.protocol.slick.column.ColumnContainerFactory;
import com.brameto.dsi.core.utilities.ConnPropertyKey;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.support.exceptions.ErrorException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

/** Serves the requests of one connection, in order, on the connection's thread. */
final class ServerChannel
{
    private static final int MAX_ROWS = 500;
    private static final int MAX_BYTES = 32 * 1024;
    private static final Pattern DDL =
        Pattern.compile("(?is)\\s*(CREATE|DROP|ALTER|TRUNCATE|COMMENT|GRANT|REVOKE)\\b.*");
    private static final Pattern END = Pattern.compile("(?is)\\s*(COMMIT|ROLLBACK)\\b.*");

    private final StandInServer m_server;
    private final Socket m_socket;
    private final MessageSerializer m_serializer = new MessageSerializer();
    private final ClientProtocolV1 m_protocol = new ClientProtocolV1();
    private DataInputStream m_in;
    private OutputStream m_out;
    private ServerSession m_session;
    /** A clone connection that has not sent its CLONE request yet. */
    private boolean m_cloning;
    private boolean m_upgrade;
    private boolean m_close;

    ServerChannel(StandInServer server, Socket socket)
    {
        m_server = server;
        m_socket = socket;
    }

    /** Serves the connection until it closes. */
    void run()
    {
        try
        {
            open(m_socket);
            byte[] token = new byte[16];
            m_in.readFully(token);
            m_cloning = !Arrays.equals(token, new byte[16]);
            m_session = m_cloning ? m_server.m_sessions.get(StandInServer.key(token)) : new ServerSession(m_server);
            if (null == m_session)
            {
                return;
            }
            m_session.attach();
            MessageHeader header = new MessageHeader();
            byte[] head = new byte[12];
            while (!m_close)
            {
                m_in.readFully(head);
                m_serializer.deserializeMessageHeader(new ResizableByteBuffer(ByteBuffer.wrap(head)), header);
                byte[] body = new byte[header.getByteCount()];
                m_in.readFully(body);
                request(header.getRequestId(), header.getOpCode(), new ResizableByteBuffer(ByteBuffer.wrap(body)));
            }
        }
        catch (Exception e)
        {
            // the connection closed or broke
        }
        finally
        {
            closeQuietly(m_socket);
            if (null != m_session)
            {
                m_session.detach();
            }
        }
    }

    static void closeQuietly(AutoCloseable closeable)
    {
        try
        {
            closeable.close();
        }
        catch (Exception e)
        {
            // nothing to do
        }
    }

    private void open(Socket socket) throws IOException
    {
        m_in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        m_out = new BufferedOutputStream(socket.getOutputStream(), 1 << 16);
    }

    /** Handles one request: its replies (INFO on error), then DONE. */
    private void request(long id, OpCode op, ResizableByteBuffer b) throws Exception
    {
        ServerSession.Running running = m_session.begin(id);
        try
        {
            if (null == running)
            {
                cancelled(id);
            }
            else if (m_cloning && OpCode.SSL != op && OpCode.TEST != op && OpCode.CLONE != op)
            {
                info(id, 0, "08004", "A clone connection must send CLONE first");
                m_close = true;
            }
            else if (op.ordinal() >= OpCode.NSQL.ordinal() && OpCode.TEST != op && null == m_session.m_h2)
            {
                info(id, 0, "08003", "Not logged in");
            }
            else
            {
                handle(id, op, b, running);
                if (running.m_cancelled)
                {
                    cancelled(id);
                }
            }
        }
        catch (SQLException e)
        {
            if (running.m_cancelled)
            {
                cancelled(id);
            }
            else
            {
                info(id, e.getErrorCode(), e.getSQLState(), e.getMessage());
            }
        }
        catch (ErrorException e)
        {
            info(id, e.getNativeErrorCode(), e.getSqlState(), e.getMessage());
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            info(id, 0, "HY000", e.toString());
        }
        finally
        {
            m_session.end(id);
        }
        send(id, OpCode.DONE, null);
        if (m_upgrade)
        {
            m_upgrade = false;
            SSLSocket ssl = (SSLSocket) m_server.m_ssl.getSocketFactory().createSocket(m_socket,
                "127.0.0.1", m_socket.getPort(), true);
            ssl.setUseClientMode(false);
            ssl.startHandshake();
            open(ssl);
        }
    }

    private void handle(long id, OpCode op, ResizableByteBuffer b, ServerSession.Running running)
        throws Exception
    {
        ServerSession s = m_session;
        ResizableByteBuffer r = new ResizableByteBuffer();
        switch (op)
        {
            case SSL:
                m_upgrade = null != m_server.m_ssl;
                if (!m_upgrade)
                {
                    info(id, 0, "08001", "SSL is not available");
                }
                return;
            case TEST:
                return;
            case PRESET:
                Map<String, Variant> offered = new HashMap<>();
                for (long n = b.getVarUInt32(); n > 0; n--)
                {
                    offered.put(b.getString(), variant(b));
                }
                Map<String, Variant> preset = new HashMap<>();
                if ("1".equals(Objects.toString(offered.get("RAZORVERSION"))))
                {
                    preset.put("RAZORVERSION", new Variant(Variant.TYPE_WSTRING, "1"));
                }
                m_protocol.writePreSetMessage(r, preset);
                send(id, op, r);
                return;
            case PREGET:
                Map<String, Variant> values = new HashMap<>();
                for (long n = b.getVarUInt32(); n > 0; n--)
                {
                    String key = b.getString();
                    values.put(key, "20".equals(key) ? new Variant(Variant.TYPE_UINT32, kerberosBits())
                        : new Variant(Variant.TYPE_NULL, null));
                }
                m_protocol.writePreSetMessage(r, values);
                send(id, op, r);
                return;
            case KERB:
                String token = new String(b.getBytes(), StandardCharsets.UTF_8);
                String principal = token.replaceFirst("^REQ ", "").replaceFirst(" DELEGATE$", "");
                if (token.startsWith("REQ ") && principal.equals(m_server.m_settings.get("principal")))
                {
                    s.m_kerberos = true;
                    send(id, op, r.putBytes(("ACK " + principal).getBytes(StandardCharsets.UTF_8)));
                }
                else
                {
                    info(id, 0, "28000", "Principal " + principal + " is not served");
                }
                return;
            case BROWSE:
                Map<String, String> settings = strings(b);
                List<String> needed = new ArrayList<>();
                for (String key : List.of("UID", "PWD"))
                {
                    if (!m_server.m_users.isEmpty() && !s.m_kerberos && !settings.containsKey(key))
                    {
                        needed.add(key);
                    }
                }
                r.putVarUInt32(needed.size());
                needed.forEach(key -> r.putString(key).putUInt8((short) 1));
                send(id, op, r);
                return;
            case LOGIN:
                login(id, strings(b));
                return;
            case CLONE:
                byte[] next = m_cloning ? s.clone(b.getBytes(), b.getBytes()) : null;
                if (null == next)
                {
                    info(id, 0, "08004", "Clone refused");
                    m_close = m_cloning;
                    return;
                }
                m_cloning = false;
                send(id, op, r.putBytes(next));
                return;
            case SET:
            case GET:
                properties(id, op, b);
                return;
            case NSQL:
                send(id, op, r.putString(s.m_h2.nativeSQL(b.getString())));
                return;
            case TRANS:
                Razor.TransactionType type = Razor.TransactionType.values()[b.getUInt8()];
                Connection h2 = s.m_h2;
                if (Razor.TransactionType.COMMIT == type)
                {
                    h2.commit();
                }
                else if (Razor.TransactionType.ROLLBACK == type)
                {
                    h2.rollback();
                }
                h2.setAutoCommit(Razor.TransactionType.BEGIN != type);
                s.m_inTrans = Razor.TransactionType.BEGIN == type;
                s.m_started = false;
                return;
            case PREPARE:
                long number = b.getSInt64();
                ServerSession.Handle h = new ServerSession.Handle();
                h.m_sql = b.getString();
                h.m_ps = s.m_h2.prepareStatement(h.m_sql);
                ServerSession.Handle old = s.m_handles.put(number, h);
                if (null != old)
                {
                    closeQuietly(old.m_ps);
                }
                ResultSetMetaData columns = h.m_ps.getMetaData();
                send(id, op, r.putUInt32(h.m_ps.getParameterMetaData().getParameterCount())
                    .putUInt8((short) (null == columns ? 0 : 1)));
                if (null != columns)
                {
                    send(id, OpCode.COLS, cols(columns(columns)));
                }
                return;
            case DESCARGS:
                ParameterMetaData params = handle(b).m_ps.getParameterMetaData();
                r.putVarUInt32(params.getParameterCount());
                for (int i = 1; i <= params.getParameterCount(); i++)
                {
                    int code = params.getParameterType(i);
                    String name = params.getParameterTypeName(i);
                    boolean unknown = (Types.NULL == code || Types.OTHER == code) && !"UUID".equals(name);
                    int mode = params.getParameterMode(i);
                    putParam(r, new ParameterMetadata(i, type(unknown ? Types.VARCHAR : code,
                        unknown ? "VARCHAR" : name, params.isSigned(i)),
                        ParameterMetaData.parameterModeOut == mode || ParameterMetaData.parameterModeInOut == mode));
                }
                send(id, OpCode.ARGS, r);
                return;
            case ARGS:
                // The pushed values need nothing of the metadata here: EXEC names the types.
                handle(b);
                return;
            case DATA:
                h = handle(b);
                long key = b.getUInt32() << 32 | b.getUInt32();
                h.m_pushedKind.put(key, (int) b.getUInt8());
                h.m_pushed.computeIfAbsent(key, k -> new ByteArrayOutputStream()).writeBytes(b.getBytes());
                return;
            case EXEC:
            case PARAMS:
                exec(id, op, b, running);
                return;
            case CANCELEXEC:
                handle(b).reset();
                return;
            case FREE:
                h = s.m_handles.remove(b.getSInt64());
                if (null != h)
                {
                    h.m_ps.close();
                }
                return;
            default:
                info(id, 0, "HYC00", "Request " + op + " is not supported");
        }
    }

    private long kerberosBits()
    {
        String mode = m_server.m_settings.getOrDefault("kerberos", "disabled");
        return ("required".equals(mode) ? 0x80000001L : "optional".equals(mode) ? 1L : 0L)
            | (Boolean.parseBoolean(m_server.m_settings.get("fallback")) ? 0x40000000L : 0L);
    }

    private void login(long id, Map<String, String> settings) throws Exception
    {
        ServerSession s = m_session;
        String user = settings.get("UID");
        String password = m_server.m_users.get(null == user ? "" : user);
        if (null != s.m_h2)
        {
            info(id, 0, "08002", "Already logged in");
        }
        else if (!s.m_kerberos && "required".equals(m_server.m_settings.get("kerberos")))
        {
            info(id, 0, "28000", "Kerberos sign-in is required");
        }
        else if (!s.m_kerberos && !m_server.m_users.isEmpty()
            && (null == password || !password.equals(settings.get("PWD"))))
        {
            info(id, 0, "28000", "Invalid user name or password");
        }
        else
        {
            Map<String, byte[]> values = s.login();
            if (null == values)
            {
                info(id, 0, "08004", "Too many sessions");
                return;
            }
            ResizableByteBuffer r = new ResizableByteBuffer().putVarUInt32(values.size());
            values.forEach((key, value) -> r.putString(key).putBytes(value));
            send(id, OpCode.LOGIN, r);
        }
    }

    /** SET stores and echoes the values; GET answers them. Unsupported keys come back null-typed. */
    private void properties(long id, OpCode op, ResizableByteBuffer b) throws Exception
    {
        b.getSInt64();
        Map<RazorVariantKey, Variant> answer = new LinkedHashMap<>();
        Map<RazorVariantKey, Variant> props = m_session.m_props;
        Variant none = new Variant(Variant.TYPE_NULL, null);
        Variant alive = new Variant(Variant.TYPE_UINT32, 0L);
        for (long n = b.getVarUInt32(); n > 0; n--)
        {
            RazorVariantKey key = new RazorVariantKey(0 != b.getUInt8(), b.getSInt32());
            boolean supported = key.m_isCustom ? m_server.m_customProps.contains(String.valueOf(key.m_key))
                : ConnPropertyKey.keySet().contains(key.m_key);
            if (OpCode.SET == op)
            {
                Variant value = variant(b);
                if (supported)
                {
                    props.put(key, value);
                }
                answer.put(key, supported ? value : none);
            }
            else if (!key.m_isCustom && 0 == key.m_key)
            {
                props.forEach((k, v) ->
                {
                    if (!k.m_isCustom)
                    {
                        answer.put(k, v);
                    }
                });
                answer.put(new RazorVariantKey(false, 20), alive);
            }
            else
            {
                answer.put(key, !supported ? none : !key.m_isCustom && 20 == key.m_key ? alive
                    : props.getOrDefault(key, none));
            }
        }
        ResizableByteBuffer r = new ResizableByteBuffer().putVarUInt32(answer.size());
        for (Map.Entry<RazorVariantKey, Variant> entry : answer.entrySet())
        {
            r.putUInt8((short) (entry.getKey().m_isCustom ? 1 : 0)).putSInt32(entry.getKey().m_key);
            put(r, entry.getValue());
        }
        send(id, op, r);
    }

    /** EXEC / PARAMS: collects a chunk of parameter rows; runs the statement on the last one. */
    private void exec(long id, OpCode op, ResizableByteBuffer b, ServerSession.Running running)
        throws Exception
    {
        ServerSession.Handle h = handle(b);
        try
        {
            if (OpCode.EXEC == op)
            {
                h.m_rows.clear();
                h.m_total = b.getUInt32();
                h.m_meta = new ArrayList<>();
                for (long n = b.getVarUInt32(); n > 0; n--)
                {
                    h.m_meta.add(param(b));
                }
            }
            if (!h.m_meta.isEmpty())
            {
                List<SCColumn> columns = new ArrayList<>();
                List<DataWrapper> row = new ArrayList<>();
                for (ParameterMetadata param : h.m_meta)
                {
                    columns.add(new SCColumn("", param.getTypeMetadata(), 0));
                    row.add(new DataWrapper());
                }
                DeslickerV1 deslicker = new DeslickerV1(columns, ColumnContainerFactory.createContainers(columns));
                deslicker.load(b);
                while (deslicker.move())
                {
                    deslicker.deslickRow(row);
                    h.m_rows.add(row.stream().map(DataWrapper::getObject).toArray());
                }
                if (h.m_rows.size() < h.m_total)
                {
                    send(id, OpCode.NEED, null);
                    return;
                }
            }
            run(id, op, h, running);
        }
        catch (Exception e)
        {
            h.reset();
            throw e;
        }
    }

    /** Runs every parameter set (or once without parameters) and answers the results. */
    private void run(long id, OpCode op, ServerSession.Handle h, ServerSession.Running running)
        throws Exception
    {
        PreparedStatement ps = h.m_ps;
        int sets = h.m_meta.isEmpty() ? 1 : h.m_rows.size();
        byte[] failed = new byte[(int) h.m_total];
        SQLException error = null;
        long count = 0;
        ResultSet rs = null;
        running.m_statement = ps;
        for (int i = 0; i < sets && !running.m_cancelled; i++)
        {
            try
            {
                for (int p = 0; p < h.m_meta.size(); p++)
                {
                    int number = h.m_meta.get(p).getParameterNumber();
                    long key = (long) i << 32 | number;
                    ByteArrayOutputStream pushed = h.m_pushed.get(key);
                    ps.setObject(number, null == pushed ? h.m_rows.get(i)[p] : 1 == h.m_pushedKind.get(key)
                        ? pushed.toString(StandardCharsets.UTF_8) : pushed.toByteArray());
                }
                if (ps.execute())
                {
                    rs = i == sets - 1 ? ps.getResultSet() : null;
                }
                else
                {
                    count += Math.max(0, ps.getLargeUpdateCount());
                }
            }
            catch (SQLException e)
            {
                if (i < failed.length)
                {
                    failed[i] = 1;
                }
                error = null == error ? e : error;
            }
        }
        if (running.m_cancelled)
        {
            throw new SQLException("Request cancelled", "HY008");
        }
        ResizableByteBuffer r = new ResizableByteBuffer().putVarUInt32(failed.length);
        for (byte status : failed)
        {
            r.putUInt8(status);
        }
        h.reset();
        send(id, op, r);
        if (null != error)
        {
            info(id, error.getErrorCode(), error.getSQLState(), error.getMessage());
        }
        trans(id, h.m_sql, null == error);
        send(id, OpCode.RESULT, new ResizableByteBuffer().putUInt8((short) (null == rs ? 0 : 1))
            .putUInt32(null == rs ? count : Razor.UNKNOWN));
        if (null != rs)
        {
            stream(id, rs, running);
        }
    }

    /** Reports the transaction state changes a statement makes inside a TRANS BEGIN transaction. */
    private void trans(long id, String sql, boolean ok) throws IOException
    {
        ServerSession s = m_session;
        if (!s.m_inTrans)
        {
            return;
        }
        Matcher end = END.matcher(sql);
        if (end.matches())
        {
            s.m_started = false;
            sendTrans(id, "COMMIT".equalsIgnoreCase(end.group(1)) ? TransactionState.COMMITTED_NOMETA
                : TransactionState.ROLLBACK_NOMETA);
            return;
        }
        if (!s.m_started)
        {
            s.m_started = true;
            sendTrans(id, TransactionState.STARTED);
        }
        if (ok && DDL.matcher(sql).matches())
        {
            s.m_started = false;
            sendTrans(id, TransactionState.COMMITTED_META);
        }
    }

    private void sendTrans(long id, TransactionState state) throws IOException
    {
        send(id, OpCode.TRANS, new ResizableByteBuffer().putUInt8((short) state.ordinal()));
    }

    /** Sends COLS and the rows in ROWS messages, until the end, a STOP or a CANCEL. */
    private void stream(long id, ResultSet rs, ServerSession.Running running) throws Exception
    {
        try (rs)
        {
            List<SCColumn> columns = columns(rs.getMetaData());
            send(id, OpCode.COLS, cols(columns));
            List<SCColumn> unlimited = new ArrayList<>();
            // A type the client cannot decode is written as text; the client rejects its column.
            columns.forEach(c -> unlimited.add(new SCColumn(c.getName(),
                Razor.RAZOR_SUPPORTED_TYPES.contains((int) c.getTypeMetadata().getType()) ? c.getTypeMetadata()
                    : new TypeMetadata((short) Types.VARCHAR, "VARCHAR", false), 0)));
            SlickerV1 slicker = new SlickerV1(unlimited);
            List<Object> row = new ArrayList<>();
            int bytes = 0;
            while (!running.m_stopped && !running.m_cancelled && rs.next())
            {
                row.clear();
                for (int i = 1; i <= columns.size(); i++)
                {
                    Object value = value(rs, i, columns.get(i - 1).getTypeMetadata().getType());
                    row.add(value);
                    bytes += value instanceof String ? 2 * ((String) value).length()
                        : value instanceof byte[] ? ((byte[]) value).length : 8;
                }
                slicker.appendRow(row);
                if (MAX_ROWS == slicker.getNumRows() || bytes >= MAX_BYTES)
                {
                    bytes = 0;
                    rows(id, slicker);
                }
            }
            if (running.m_cancelled)
            {
                throw new SQLException("Request cancelled", "HY008");
            }
            if (0 < slicker.getNumRows() && !running.m_stopped)
            {
                rows(id, slicker);
            }
        }
    }

    private void rows(long id, SlickerV1 slicker) throws IOException
    {
        ResizableByteBuffer r = new ResizableByteBuffer(MAX_BYTES);
        slicker.write(r);
        send(id, OpCode.ROWS, r);
    }

    private static Object value(ResultSet rs, int i, int type) throws SQLException
    {
        switch (type)
        {
            case Types.DATE:
                return rs.getObject(i, LocalDate.class);
            case Types.TIME:
                return rs.getObject(i, LocalTime.class);
            case Types.TIMESTAMP:
                return rs.getObject(i, LocalDateTime.class);
            case -11:
                return rs.getObject(i, UUID.class);
            default:
                return Razor.RAZOR_SUPPORTED_TYPES.contains(type) ? rs.getObject(i) : rs.getString(i);
        }
    }

    /** @return the column of each result column; the length is the precision. */
    private static List<SCColumn> columns(ResultSetMetaData md) throws SQLException
    {
        List<SCColumn> columns = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++)
        {
            columns.add(new SCColumn(md.getColumnLabel(i), type(md.getColumnType(i), md.getColumnTypeName(i),
                md.isSigned(i)), Math.min(0xFFFFFFFFL, Math.max(0L, md.getPrecision(i)))));
        }
        return columns;
    }

    private static TypeMetadata type(int code, String name, boolean signed)
    {
        return new TypeMetadata((short) ("UUID".equals(name) ? -11 : code), name, signed);
    }

    /** COLS: VarUInt32 n, n x (String name, SInt16 type, String type name, UInt8 signed, UInt32 length). */
    private static ResizableByteBuffer cols(List<SCColumn> columns)
    {
        ResizableByteBuffer r = new ResizableByteBuffer().putVarUInt32(columns.size());
        for (SCColumn c : columns)
        {
            TypeMetadata t = c.getTypeMetadata();
            r.putString(c.getName()).putSInt16(t.getType()).putString(t.getTypeName())
                .putUInt8((short) (t.isSigned() ? 1 : 0)).putUInt32(c.getColumnLength());
        }
        return r;
    }

    private ServerSession.Handle handle(ResizableByteBuffer b) throws SQLException
    {
        ServerSession.Handle h = m_session.m_handles.get(b.getSInt64());
        if (null == h)
        {
            throw new SQLException("The statement handle is not prepared", "HY010");
        }
        return h;
    }

    private static ParameterMetadata param(ResizableByteBuffer b)
    {
        return new ParameterMetadata(b.getSInt32(), new TypeMetadata(b.getSInt16(), b.getString(), 0 != b.getUInt8()),
            0 != b.getUInt8());
    }

    private static void putParam(ResizableByteBuffer r, ParameterMetadata p)
    {
        TypeMetadata t = p.getTypeMetadata();
        r.putSInt32(p.getParameterNumber()).putSInt16(t.getType()).putString(t.getTypeName())
            .putUInt8((short) (t.isSigned() ? 1 : 0)).putUInt8((short) (p.isOutput() ? 1 : 0));
    }

    private static Map<String, String> strings(ResizableByteBuffer b)
    {
        Map<String, String> map = new HashMap<>();
        for (long n = b.getVarUInt32(); n > 0; n--)
        {
            map.put(b.getString(), b.getString());
        }
        return map;
    }

    private static Variant variant(ResizableByteBuffer b) throws Exception
    {
        int type = b.getUInt8();
        return new Variant(type, Variant.TYPE_WSTRING == type ? b.getString() : Variant.TYPE_UINT32 == type
            ? (Object) b.getUInt32() : Variant.TYPE_INT32 == type ? (Object) b.getSInt32() : null);
    }

    private static void put(ResizableByteBuffer r, Variant v)
    {
        r.putUInt8((short) v.getType());
        if (Variant.TYPE_WSTRING == v.getType())
        {
            r.putString(v.getString());
        }
        else if (Variant.TYPE_UINT32 == v.getType())
        {
            r.putUInt32((Long) v.getObject());
        }
        else if (Variant.TYPE_INT32 == v.getType())
        {
            r.putSInt32((Integer) v.getObject());
        }
    }

    private void cancelled(long id) throws IOException
    {
        info(id, 0, "HY008", "Request cancelled");
    }

    private void info(long id, int code, String state, String text) throws IOException
    {
        send(id, OpCode.INFO, new ResizableByteBuffer().putSInt32(code).putString(Objects.toString(state, "HY000"))
            .putString(Objects.toString(text, "")));
    }

    /** Writes one message: the 12-byte header and the body written so far. */
    private void send(long id, OpCode op, ResizableByteBuffer body) throws IOException
    {
        int length = null == body ? 0 : body.position();
        ResizableByteBuffer header = new ResizableByteBuffer(12);
        m_serializer.serializeMessageHeader(header, id, op, length);
        m_out.write(header.getBuffer().array(), 0, 12);
        if (0 < length)
        {
            m_out.write(body.getBuffer().array(), 0, length);
        }
        m_out.flush();
    }
}
