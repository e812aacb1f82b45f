package com.brameto.client.communication;

import com.brameto.client.core.SCDriver;
import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.client.protocol.ChimeRecord;
import com.brameto.client.protocol.Razor;
import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.support.ILogger;
import com.brameto.support.Pair;
import com.brameto.support.exceptions.ErrorException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends CHIME requests to the cluster monitors and picks a server address from the returned chime records.
 */
public class ChimeManager
{

    /**
     * Each match is one line of the form "h=<host> p=<port> r=<capacity>"; MULTILINE lets ^ and $
     * anchor on every line of a multi-record response.
     */
    private static final Pattern CHIME_PATTERN = Pattern.compile("^h=(.+)\\s+p=(.+)\\s+r=(.+)$", Pattern.MULTILINE);
    private static final Charset CHARSET_US_ASCII = Charset.forName("US-ASCII");

    private ChimeManager()
    {
        // Prevent instantiation
    }

    /**
     * Any socket, lookup or I/O failure during the chime is logged and rethrown as a
     * CONNECT_FAILURE naming all monitors. UnresolvedAddressException is unchecked and comes from
     * connecting to a host that did not resolve.
     */
    public static List<ChimeRecord> getServerAddressList(List<Pair<String, Integer>> monitors, long timeout, ILogger logger)
            throws ErrorException
    {
        try
        {
            // Send the CHIME request.
            return sendChimeMessage(monitors, timeout);
        }
        catch (SocketException e)
        {
            logger.logError(PACKAGE, CLASS, "getServerAddress", "SocketException during chime: " + e.getMessage());
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.CONNECT_FAILURE.name(), formatMonitors(monitors), e);
        }
        catch (UnknownHostException e)
        {
            logger.logError(PACKAGE, CLASS, "getServerAddress", "UnknownHostException during chime: " + e.getMessage());
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.CONNECT_FAILURE.name(), formatMonitors(monitors), e);
        }
        catch (IOException e)
        {
            logger.logError(PACKAGE, CLASS, "getServerAddress", "IOException during chime: " + e.getMessage());
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.CONNECT_FAILURE.name(), formatMonitors(monitors), e);
        }
        catch (UnresolvedAddressException e)
        {
            logger.logError(PACKAGE, CLASS, "getServerAddress", "UnresolvedAddressException during chime: " + e.getMessage());
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.CONNECT_FAILURE.name(), formatMonitors(monitors), e);
        }
    }

    /**
     * Picks one record at random, weighted by its metric, and removes it from the given list, so
     * repeated calls on the same list never return the same record twice. An empty list is not
     * accepted: remove(0) throws.
     */
    public static Pair<String, Integer> getServerAddress(List<ChimeRecord> chimeRecords)
    {
        Range[] ranges = new Range[chimeRecords.size()];
        double totalMetric = 0;
        for (int i = 0; i < chimeRecords.size(); i++)
        {
            double newMetric = chimeRecords.get(i).getMetric();
            // Ranges are contiguous and ascending, which the binary search below relies on;
            // metrics must not be negative. For metrics 1 and 3 the ranges are [0,1) and [1,4).
            ranges[i] = new Range(totalMetric, totalMetric + newMetric);
            totalMetric += newMetric;
        }

        // nextDouble is in [0,1), so the value lies in [0, total). With a total of 4, a draw of
        // 0.625 gives 2.5, which selects the second record.
        double randomValue = totalMetric * new Random().nextDouble();

        // Binary search over the sorted ranges to find the one holding randomValue.
        for (int begin = 0, end = ranges.length, middle; begin < end;)
        {
            middle = (begin + end) / 2;
            final int comparison = ranges[middle].compare(randomValue);
            // Early termination if the generated value is contained in the Range
            if (0 == comparison)
            {
                return chimeRecords.remove(middle).getConnectInfo();
            }
            else if (0 < comparison)
            {
                begin = middle + 1;
            }
            else
            {
                end = middle;
            }
        }
        // randomValue is larger than all the ranges.
        return chimeRecords.remove(0).getConnectInfo();
    }

    /**
     * Send a CHIME message to the cluster monitors to get the list of addresses for the current cluster.
     */
    private static List<ChimeRecord> sendChimeMessage(List<Pair<String, Integer>> monitors, long timeout)
            throws IOException, ErrorException
    {
        Selector selector = null;
        List<DatagramChannel> channels = null;

        try
        {
            selector = Selector.open();

            channels = new ArrayList<DatagramChannel>(monitors.size());
            for (Pair<String, Integer> monitor : monitors)
            {
                // Create datagram channel and add to list to be closed later.
                channels.add(DatagramChannel.open());
                // Set up datagram channel for non-blocking.
                DatagramChannel channel = channels.get(channels.size() - 1);
                // An unresolved host makes connect throw UnresolvedAddressException, which
                // getServerAddressList turns into CONNECT_FAILURE.
                channel.connect(new InetSocketAddress(monitor.key(), monitor.value()));
                channel.configureBlocking(false);
                channel.register(selector, SelectionKey.OP_READ);
            }

            // Write CHIME message to be sent.
            ResizableByteBuffer writeBuffer = new ResizableByteBuffer();
            writeChimeMessage(writeBuffer);

            boolean isTimeoutSet = timeout > 0;
            // The timeout is in seconds. A timeout of zero or less means the loop only ends on a
            // valid reply or an exception.
            long deadline = System.currentTimeMillis() + timeout * 1000;
            while (true)
            {
                // Check for timeout.
                if (isTimeoutSet && System.currentTimeMillis() > deadline)
                {
                    throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.COMM_MESSAGE_TIMEOUT.name());
                }

                // Send message.
                for (DatagramChannel channel : channels)
                {
                    // Each pass re-sends the message to every monitor, about once a second. A lost
                    // datagram is therefore retried until a reply arrives or the deadline passes.
                    writeBuffer.flip();
                    while (writeBuffer.hasRemaining())
                    {
                        channel.write(writeBuffer.getBuffer());
                    }
                }

                // Try to get response.
                selector.select(1000);

                Iterator<SelectionKey> selectedKeyIterator = selector.selectedKeys().iterator();
                while (selectedKeyIterator.hasNext())
                {
                    SelectionKey key = selectedKeyIterator.next();
                    // Selected keys stay in the set until removed, so without this the same key
                    // would be handled again on the next select.
                    selectedKeyIterator.remove();

                    if (!key.isValid() || !key.isReadable())
                    {
                        continue;
                    }
                    else
                    {
                        // Note: Datagram packets have a maximum size of 64 KB, so the buffer
                        // holds any reply; receive drops what does not fit.
                        ByteBuffer responseBuffer = ByteBuffer.allocate(64 * 1024);
                        ((DatagramChannel)key.channel()).receive(responseBuffer);

                        // Check for terminating character of \0 as the last byte received
                        if (0 < responseBuffer.position() && responseBuffer.get(responseBuffer.position()-1) == 0)
                        {
                            // Flip the response buffer.
                            responseBuffer.flip();

                            // Parse response and return if valid CHIMERESPONSE received.
                            return parseChimeResponse(new ResizableByteBuffer(responseBuffer));
                        }
                    }
                }
            }
        }
        finally
        {
            // Clean up.
            if (null != channels)
            {
                // Closing a channel also cancels its registration with the selector.
                for (DatagramChannel channel : channels)
                {
                    channel.close();
                }
            }
            if (null != selector)
            {
                selector.close();
            }
        }
    }

    /**
     * Parse a chime response into a list of chime records.
     */
    private static List<ChimeRecord> parseChimeResponse(ResizableByteBuffer reader) throws ErrorException
    {
        // Read a byte and assert the response received is of correct type.
        short opcode = reader.getUInt8();
        // The check only runs when assertions are enabled.
        assert opcode == Razor.OB_OpCode.CHIME.getShortValue();

        // Read the response as a string, dropping its last character.
        String response = getNullTerminatedString(reader.getBuffer());

        List<ChimeRecord> chimeRecords = new ArrayList<ChimeRecord>();

        // Search for matching each chimeRecord in this response.
        Matcher m = CHIME_PATTERN.matcher(response);
        while (m.find())
        {
            String host = m.group(1);
            // A non-numeric port or capacity throws NumberFormatException, which
            // getServerAddressList does not convert.
            Integer port = Integer.parseInt(m.group(2));
            Double relativeIdleResourceCapacity = Double.parseDouble(m.group(3));

            ChimeRecord chimeRecord = new ChimeRecord(host, port, relativeIdleResourceCapacity);
            chimeRecords.add(chimeRecord);
        }

        // If no valid chime record was found, throw.
        if (chimeRecords.isEmpty())
        {
            // A response without any well-formed record line counts as invalid.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INVALID_CHIME_RESPONSE.name());
        }

        return chimeRecords;
    }

    /**
     * Get the null terminated string from a series of characters read from a byte buffer. The last character of the
     * buffer is always excluded, as it is expected to be \0.
     */
    private static String getNullTerminatedString(ByteBuffer buffer)
    {
        // Exclude the last character.
        buffer.limit(buffer.limit() - 1);

        // Decode the character into String format.
        String response = CHARSET_US_ASCII.decode(buffer).toString();

        // Trim and return the String.
        return response.trim();
    }

    /**
     * Write a UInt8 CHIME OpCode followed by a SInt8 '0' to terminate string.
     */
    private static void writeChimeMessage(ResizableByteBuffer buffer)
    {
        // The request is two bytes: the CHIME opcode followed by a zero byte.
        buffer.putUInt8(Razor.OB_OpCode.CHIME.getShortValue()).putSInt8((byte)0);
    }

    /**
     * Helper for formatting the cluster monitor addresses and ports as a comma-separated list.
     */
    private static String formatMonitors(List<Pair<String, Integer>> monitors)
    {
        StringBuilder monitorString = new StringBuilder();
        for (int i=0; i<monitors.size(); i++)
        {
            monitorString.append(monitors.get(i));
            if (i < monitors.size() - 1)
            {
                monitorString.append(", ");
            }
        }
        return monitorString.toString();
    }

    private final static String CLASS = ChimeManager.class.getSimpleName();
    private final static String PACKAGE = ChimeManager.class.getPackage().toString();

    /**
     * Half-open interval [start, end) on the cumulative metric scale.
     */
    private static class Range
    {
        private double m_start;
        private double m_end;

        public Range(double start, double end)
        {
            m_start = start;
            m_end = end;
        }

        /**
         * Compares a given point with the range.
         * @return 0: in range, 1 : after range, -1: before range.
         */
        public int compare(double point)
        {
            if (point < m_start)
            {
                return -1;
            }
            else if (point >= m_end)
            {
                return 1;
            }
            return 0;
        }
    }
}
