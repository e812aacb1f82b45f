/*
 * Each test starts the test servers it needs, configured with strings such as users=, customprops=
 * or port=, and opens its own connections with settings such as URLServers=host:port. Failures are
 * checked by the message key or the SQLSTATE of the ErrorException that the call threw. The
 * transaction test also compares m_transactions, the transaction commands in the order the server
 * received them.
 */
package com.brameto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brameto.client.core.SCDriverBranding;
import com.brameto.client.core.SCStatement;
import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.dsi.core.impl.DSIConnection;
import com.brameto.dsi.core.utilities.ConnSettingResponseMap;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.support.exceptions.ErrorException;

import java.sql.DriverManager;
import java.util.List;

import org.junit.Test;

/**
 * The connection jobs against the stand-in server: connect and log in, credentials, properties,
 * transactions, native SQL, statement handles, close.
 */
public class ConnectionJobsTest extends ServerJobTestBase
{
    @Test
    public void connectsToTheFirstServerThatAccepts() throws Exception
    {
        int port = server().getPort();
        // Nothing listens on this port, so a connect there is refused and the driver must go on to
        // the next listed server.
        int refused = freePort();
        // The blank after the comma shows that spaces around list entries are accepted.
        DSIConnection c = connect("URLServers=127.0.0.1:" + refused + ", 127.0.0.1:" + port);
        assertEquals(List.of(List.of(1L)), run(c, "SELECT 1"));

        // A server on the branding's default port lets an entry without a port reach it.
        server("port=" + SCDriverBranding.getDefaultPort());
        assertEquals(List.of(List.of(2L)), run(connect("URLServers=127.0.0.1"), "SELECT 2"));

        // A non-numeric port, an empty list and an unclosed IPv6 bracket each give
        // INVALID_SERVERS.
        for (String servers : new String[] { "127.0.0.1:abc", "", "[::1" })
        {
            assertEquals(SCMessageKey.INVALID_SERVERS.name(),
                error(() -> connect("URLServers=" + servers)).getMessageKey());
        }
        int other = freePort();
        ErrorException e = error(() -> connect("URLServers=127.0.0.1:" + refused + ",127.0.0.1:" + other));
        assertEquals(SCMessageKey.CONNECT_FAILURE.name(), e.getMessageKey());
        // The message lists every address tried, joined by ", " even though the setting had no
        // space.
        assertTrue(e.getMessage(), e.getMessage().contains("127.0.0.1:" + refused + ", 127.0.0.1:" + other));
    }

    @Test
    public void asksForMissingCredentialsAndRefusesWrongOnes() throws Exception
    {
        String servers = "URLServers=127.0.0.1:" + server("users=alice:secret").getPort();
        // Without UID and PWD the settings update does not fail but marks both as required, so a
        // caller can ask for them.
        ConnSettingResponseMap answer = connection().updateConnectionSettings(settings(servers));
        assertTrue(answer.getProperty("UID").isRequired() && answer.getProperty("PWD").isRequired());

        ErrorException e = error(() -> connect(servers, "UID=alice", "PWD=wrong"));
        // 28000 is the SQLSTATE for invalid authorization.
        assertEquals("28000", e.getSqlState());
        assertEquals("Invalid user name or password", e.getMessage());
        connect(servers, "UID=alice", "PWD=secret");
    }

    @Test
    public void keepsPropertiesOnTheServerOrLocally() throws Exception
    {
        DSIConnection c = connect("URLServers=127.0.0.1:" + server("customprops=1001").getPort());
        c.setProperty(16, new Variant(Variant.TYPE_WSTRING, "server"));
        c.setProperty(5, new Variant(Variant.TYPE_INT32, 5));
        assertEquals("server", c.getProperty(16).getString());
        assertEquals(5, c.getProperty(5).getObject());
        // Id 1001 is supported because the server was started with customprops=1001.
        c.setCustomProperty(1001, new Variant(Variant.TYPE_WSTRING, "custom"));
        assertEquals("custom", c.getCustomProperty(1001).getString());
        assertEquals(Variant.TYPE_WSTRING, c.getCustomPropertyType(1001));

        c.setCustomProperty(1002, new Variant(Variant.TYPE_WSTRING, "unsupported"));
        ErrorException e = error(() -> c.getCustomProperty(1002));
        assertEquals(SCMessageKey.PROPERTY_NOT_SUPPORTED.name(), e.getMessageKey());
        // The failure is cached: a second read throws the very same exception object, and only
        // setting 1002 again makes the next read throw a new one.
        assertSame(e, error(() -> c.getCustomProperty(1002)));
        c.setCustomProperty(1002, new Variant(Variant.TYPE_WSTRING, "again"));
        assertNotSame(e, error(() -> c.getCustomProperty(1002)));

        assertEquals(0L, c.getProperty(20).getObject());
        c.close();
        // The close is visible through property 20, which reads 0 while the connection is open and
        // 1 afterwards.
        assertEquals(1L, c.getProperty(20).getObject());
    }

    @Test
    public void runsTransactions() throws Exception
    {
        DSIConnection c = connect("URLServers=127.0.0.1:" + server().getPort());
        run(c, "CREATE TABLE t(x INT)");
        c.beginTransaction();
        run(c, "INSERT INTO t VALUES (1)");
        c.rollback();
        assertEquals(List.of(List.of(0L)), run(c, "SELECT COUNT(*) FROM t"));
        c.beginTransaction();
        run(c, "INSERT INTO t VALUES (2)");
        c.commit();
        c.beginTransaction();
        run(c, "INSERT INTO t VALUES (3)");
        // ROLLBACK and COMMIT sent as SQL end the open transaction just as the rollback and commit
        // calls do; rows 1 and 3 are undone, rows 2 and 4 kept.
        run(c, "ROLLBACK");
        c.beginTransaction();
        run(c, "INSERT INTO t VALUES (4)");
        run(c, "COMMIT");
        c.commit();
        assertEquals(List.of(List.of(2L), List.of(4L)), run(c, "SELECT x FROM t ORDER BY x"));
        // There is one begin for each beginTransaction, but only the rollback and commit sent as
        // SQL text appear; the rollback and commit calls, including the final commit, add no
        // entry.
        assertEquals(List.of("begin", "begin", "begin", "rollback", "begin", "commit"), m_transactions);
    }

    @Test
    public void translatesToNativeSql() throws Exception
    {
        DSIConnection c = connect("URLServers=127.0.0.1:" + server().getPort());
        String sql = "SELECT {fn UCASE('a')}, {d '2024-01-31'}";
        // The expected text comes from H2's own nativeSQL on an in-memory database, so the
        // driver's escape translation must match H2's exactly.
        assertEquals(DriverManager.getConnection("jdbc:h2:mem:").nativeSQL(sql), c.toNativeSQL(sql));
    }

    @Test
    public void reusesAStatementHandleOnlyAfterItsFreeIsDone() throws Exception
    {
        DSIConnection c = connect("URLServers=127.0.0.1:" + server().getPort());
        SCStatement first = (SCStatement) c.createStatement();
        first.close();
        // A statement created right after the close gets a different handle, because the old
        // handle is not reused until its free is done.
        assertNotEquals(first.getHandle(), ((SCStatement) c.createStatement()).getHandle());
        // Polls every 10 ms for up to five seconds until a new statement receives the first handle
        // again; each polled statement stays open.
        long deadline = System.currentTimeMillis() + 5000;
        long handle;
        do
        {
            Thread.sleep(10);
            handle = ((SCStatement) c.createStatement()).getHandle();
        }
        while (handle != first.getHandle() && System.currentTimeMillis() < deadline);
        assertEquals(first.getHandle(), handle);
    }

    @Test
    public void failsEveryRequestAfterClose() throws Exception
    {
        DSIConnection c = connect("URLServers=127.0.0.1:" + server().getPort());
        c.close();
        // Every request after close fails with CONNECTION_DEAD, here a toNativeSQL call.
        assertEquals(SCMessageKey.CONNECTION_DEAD.name(), error(() -> c.toNativeSQL("SELECT 1")).getMessageKey());
    }
}
