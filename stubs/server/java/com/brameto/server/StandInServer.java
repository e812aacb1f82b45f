/* Stand-in for the database server: a small loopback server that speaks the client's Razor
   protocol (TCP requests, UDP cancel/stop datagrams, optional TLS and token sign-in) and runs the
   SQL on an in-memory H2 database. Started by tests, or from the command line with key=value
   settings (see main). */
package com.brameto.server;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The stand-in database server: accepts connections and datagrams on one loopback port. */
public class StandInServer
{
    private static final AtomicInteger s_databases = new AtomicInteger();

    final Map<String, String> m_settings;
    final Map<String, String> m_users = new HashMap<>();
    final Set<String> m_customProps;
    final String m_dbUrl = "jdbc:h2:mem:standin" + s_databases.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
    final int m_maxSessions;
    final AtomicInteger m_openSessions = new AtomicInteger();
    final Map<String, ServerSession> m_sessions = new ConcurrentHashMap<>();
    private final Set<Socket> m_sockets = ConcurrentHashMap.newKeySet();
    SSLContext m_ssl;
    private ServerSocket m_server;
    private DatagramSocket m_udp;

    /** Creates the server from its settings (all optional, see the README's Settings). */
    public StandInServer(Map<String, String> settings)
    {
        m_settings = settings;
        for (String user : list(settings.get("users")))
        {
            int colon = user.indexOf(':');
            m_users.put(user.substring(0, colon), user.substring(colon + 1));
        }
        m_customProps = Set.copyOf(list(settings.get("customprops")));
        m_maxSessions = Integer.parseInt(settings.getOrDefault("maxsessions", "100"));
    }

    /** Opens the TCP and UDP sockets on 127.0.0.1 and starts serving. */
    public void start() throws IOException
    {
        if (null != m_settings.get("keystore"))
        {
            try
            {
                char[] pass = m_settings.getOrDefault("storepass", "").toCharArray();
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(java.security.KeyStore.getInstance(new File(m_settings.get("keystore")), pass), pass);
                m_ssl = SSLContext.getInstance("TLS");
                m_ssl.init(keys.getKeyManagers(), null, null);
            }
            catch (Exception e)
            {
                throw new IOException("Cannot load the key store", e);
            }
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int port = Integer.parseInt(m_settings.getOrDefault("port", "0"));
        for (int attempt = 0; null == m_udp; attempt++)
        {
            m_server = new ServerSocket(port, 50, loopback);
            try
            {
                m_udp = new DatagramSocket(new InetSocketAddress(loopback, m_server.getLocalPort()));
            }
            catch (IOException e)
            {
                m_server.close();
                if (0 != port || attempt > 10)
                {
                    throw e;
                }
            }
        }
        daemon(this::accept, "StandInServer accept " + getPort());
        daemon(this::receive, "StandInServer datagrams " + getPort());
    }

    /** @return the port of both sockets. */
    public int getPort()
    {
        return m_server.getLocalPort();
    }

    /** @return the number of logged-in sessions. */
    public int getOpenSessions()
    {
        return m_openSessions.get();
    }

    /** Closes the sockets and every connection, then shuts the database down. */
    public void stop()
    {
        ServerChannel.closeQuietly(m_server);
        m_udp.close();
        m_sockets.forEach(ServerChannel::closeQuietly);
        try (Connection c = DriverManager.getConnection(m_dbUrl))
        {
            c.createStatement().execute("SHUTDOWN");
        }
        catch (Exception e)
        {
            // already gone
        }
    }

    /** Runs the server: key=value settings; prints the ports, then serves until killed. */
    public static void main(String[] args) throws Exception
    {
        Map<String, String> settings = new HashMap<>();
        for (String arg : args)
        {
            int eq = arg.indexOf('=');
            settings.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        StandInServer server = new StandInServer(settings);
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getPort());
        if (null != settings.get("monitor"))
        {
            ClusterMonitor monitor = new ClusterMonitor(Integer.parseInt(settings.get("monitor")),
                List.of(server), list(settings.get("members")));
            monitor.start();
            System.out.println("monitor on 127.0.0.1:" + monitor.getPort());
        }
        System.out.flush();
        Thread.currentThread().join();
    }

    /** @return the comma-separated entries of a setting (none when absent). */
    static List<String> list(String value)
    {
        List<String> entries = new ArrayList<>();
        for (String entry : null == value ? new String[0] : value.split(","))
        {
            if (!entry.isBlank())
            {
                entries.add(entry.trim());
            }
        }
        return entries;
    }

    /** @return the map key of a worker token. */
    static String key(byte[] token)
    {
        return HexFormat.of().formatHex(token);
    }

    static void daemon(Runnable task, String name)
    {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept()
    {
        while (!m_server.isClosed())
        {
            try
            {
                Socket socket = m_server.accept();
                socket.setTcpNoDelay(true);
                m_sockets.add(socket);
                daemon(() ->
                {
                    new ServerChannel(this, socket).run();
                    m_sockets.remove(socket);
                }, "StandInServer channel " + socket.getPort());
            }
            catch (IOException e)
            {
                // closed by stop, or a failed accept
            }
        }
    }

    private void receive()
    {
        byte[] data = new byte[65536];
        while (!m_udp.isClosed())
        {
            DatagramPacket packet = new DatagramPacket(data, data.length);
            try
            {
                m_udp.receive(packet);
                ServerSession.datagram(this, data, packet.getLength());
            }
            catch (Exception e)
            {
                // closed by stop, or a malformed datagram (dropped)
            }
        }
    }
}
