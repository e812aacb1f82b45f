/*
 * Each test builds a ClusterMonitor over live test servers and extra listed addresses, connects
 * with the settings that monitor returns, and checks where sessions landed by each server's
 * open-session count. monitor() sets the field, and stopMonitor stops it after every test,
 * including a failed one. The last test binds a bare UDP socket in place of a monitor, so the
 * driver meets first silence and then a malformed reply.
 */
package com.brameto.client;

import static org.junit.Assert.assertEquals;

import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.server.ClusterMonitor;
import com.brameto.server.StandInServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The clustering jobs: with EnableClustering the driver asks the cluster monitors named in
 * URLServers for the servers (CHIME over UDP) and tries them in an order drawn by capacity.
 */
public class ClusterJobsTest extends ServerJobTestBase
{
    /**
     * Null until a test calls monitor; not every test starts one, hence the null check in
     * stopMonitor.
     */
    private ClusterMonitor m_monitor;

    /** @return the settings of a clustered connection through a new monitor of the servers. */
    private String[] monitor(List<StandInServer> servers, List<String> others) throws Exception
    {
        // Port 0 lets the monitor take any free port, which getPort then reports.
        m_monitor = new ClusterMonitor(0, servers, others);
        m_monitor.start();
        return new String[] { "EnableClustering=true", "URLServers=127.0.0.1:" + m_monitor.getPort() };
    }

    @After
    public void stopMonitor()
    {
        if (null != m_monitor)
        {
            m_monitor.stop();
        }
    }

    @Test
    public void connectsOnlyToServersWithIdleCapacity() throws Exception
    {
        StandInServer full = server("maxsessions=1");
        StandInServer idle = server();
        // Takes the only session the full server allows, so that server has no idle capacity once
        // the monitor starts.
        connect("URLServers=127.0.0.1:" + full.getPort());
        String[] settings = monitor(List.of(full, idle), List.of());
        for (int i = 1; i <= 8; i++)
        {
            // Each connection is left open, so idle's session count rises by one per pass: after
            // pass 3 it holds 3.
            run(connect(settings), "SELECT 1");
            assertEquals(i, idle.getOpenSessions());
        }
        // The full server still has only the session that was opened directly, before the monitor
        // existed.
        assertEquals(1, full.getOpenSessions());
    }

    @Test
    public void readsTheReplyOfALargeCluster() throws Exception
    {
        StandInServer idle = server();
        // A hundred more copies of the same address make the monitor's reply large; one successful
        // query through it is the whole check.
        run(connect(monitor(List.of(idle), Collections.nCopies(100, "127.0.0.1:" + idle.getPort()))), "SELECT 1");
    }

    @Test
    public void skipsAListedServerThatRefuses() throws Exception
    {
        StandInServer idle = server();
        // Nothing listens on this port, so a connect to it is refused.
        int refusing = freePort();
        String[] settings = monitor(List.of(idle), List.of("127.0.0.1:" + refusing));
        for (int i = 1; i <= 8; i++)
        {
            run(connect(settings), "SELECT 1");
        }
        // All eight sessions reach the working server, so the refusing address was passed over
        // each time instead of failing the connect.
        assertEquals(8, idle.getOpenSessions());
    }

    @Test
    public void failsOnSilentBadOrUnknownMonitors() throws Exception
    {
        // Until the thread below starts, nothing answers this loopback socket, so it acts as a
        // monitor that never replies.
        try (DatagramSocket monitor = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            String silent = "URLServers=127.0.0.1:" + monitor.getLocalPort();
            // Keeps the wait for a silent monitor to about one second.
            System.setProperty("LoginTimeout", "1");
            try
            {
                assertEquals(SCMessageKey.COMM_MESSAGE_TIMEOUT.name(),
                    error(() -> connect("EnableClustering=true", silent)).getMessageKey());
            }
            finally
            {
                System.clearProperty("LoginTimeout");
            }
            // Answers every request (the timed-out connect's too) with no well-formed line.
            new Thread(() ->
            {
                try
                {
                    // Only the sender's address is used, so a small buffer that truncates the
                    // request is enough.
                    DatagramPacket request = new DatagramPacket(new byte[16], 16);
                    while (true)
                    {
                        monitor.receive(request);
                        monitor.send(new DatagramPacket(new byte[] { 1, 'h', '=', 0 }, 4, request.getSocketAddress()));
                    }
                }
                catch (Exception e)
                {
                    // the monitor closed
                }
            }).start();
            // EnableClustering=1 also turns clustering on, and the malformed reply gives
            // INVALID_CHIME_RESPONSE.
            assertEquals(SCMessageKey.INVALID_CHIME_RESPONSE.name(),
                error(() -> connect("EnableClustering=1", silent)).getMessageKey());
        }
        // An invalid IPv6 literal does not resolve, without asking a name server.
        assertEquals(SCMessageKey.CONNECT_FAILURE.name(),
            error(() -> connect("EnableClustering=true", "URLServers=[::g]:9")).getMessageKey());
    }
}
