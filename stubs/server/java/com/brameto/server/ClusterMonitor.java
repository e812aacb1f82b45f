/* Stand-in for the database server's cluster monitor: answers CHIME datagrams on a loopback UDP
   port with the servers of the cluster and their idle capacity. */
package com.brameto.server;

import com.brameto.client.protocol.Razor.OB_OpCode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Lists the given servers (capacity from their open sessions) and other addresses (capacity 1). */
public class ClusterMonitor
{
    private final int m_port;
    private final List<StandInServer> m_servers;
    private final List<String> m_others;
    private DatagramSocket m_socket;

    /** Creates the monitor; port 0 takes a free port, others are "host:port" entries. */
    public ClusterMonitor(int port, List<StandInServer> servers, List<String> otherAddresses)
    {
        m_port = port;
        m_servers = servers;
        m_others = otherAddresses;
    }

    /** Opens the UDP socket on 127.0.0.1 and starts answering. */
    public void start() throws IOException
    {
        m_socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), m_port));
        StandInServer.daemon(this::serve, "ClusterMonitor " + getPort());
    }

    /** @return the UDP port. */
    public int getPort()
    {
        return m_socket.getLocalPort();
    }

    /** Closes the socket. */
    public void stop()
    {
        m_socket.close();
    }

    /** Answers UInt8 CHIME, lines "h=host p=port r=capacity", a zero byte, to each CHIME request. */
    private void serve()
    {
        byte[] data = new byte[512];
        while (!m_socket.isClosed())
        {
            try
            {
                DatagramPacket packet = new DatagramPacket(data, data.length);
                m_socket.receive(packet);
                if (0 == packet.getLength() || OB_OpCode.CHIME.getShortValue() != data[0])
                {
                    continue;
                }
                StringBuilder answer = new StringBuilder().append((char) OB_OpCode.CHIME.getShortValue());
                for (StandInServer server : m_servers)
                {
                    double capacity = Math.max(0.0, (server.m_maxSessions - server.getOpenSessions())
                        / (double) server.m_maxSessions);
                    answer.append("h=127.0.0.1 p=").append(server.getPort()).append(" r=").append(capacity)
                        .append('\n');
                }
                for (String other : m_others)
                {
                    int colon = other.lastIndexOf(':');
                    answer.append("h=").append(other, 0, colon).append(" p=").append(other.substring(colon + 1))
                        .append(" r=1\n");
                }
                byte[] reply = answer.append('\0').toString().getBytes(StandardCharsets.US_ASCII);
                m_socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
            catch (IOException e)
            {
                // closed by stop, or a failed send
            }
        }
    }
}
