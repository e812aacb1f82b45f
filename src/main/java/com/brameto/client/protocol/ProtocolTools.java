package com.brameto.client.protocol;

import com.brameto.client.core.SCDriver;
import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.dsi.core.utilities.ConnPropertyKey;
import com.brameto.support.exceptions.ErrorException;

/**
 * The protocol implementation and header serializer of one protocol version.
 */
public class ProtocolTools
{
    private static final String VERSION_1 = "1";

    private final IClientProtocol m_protocol;
    private final MessageSerializer m_serializer;

    /**
     * Creates the tools of a protocol version.
     *
     * @throws ErrorException COMM_PROTOCOL_ERR for a version this client does not know.
     */
    public ProtocolTools(String version) throws ErrorException
    {
        if (!VERSION_1.equals(version))
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.COMM_PROTOCOL_ERR.name(), "Unknown protocol version " + version);
        }
        m_protocol = new ClientProtocolV1();
        m_serializer = new MessageSerializer();
    }

    /**
     * @return the writer and parser of message bodies.
     */
    public IClientProtocol getProtocol()
    {
        return m_protocol;
    }

    /**
     * @return the header serializer.
     */
    public MessageSerializer getSerializer()
    {
        return m_serializer;
    }

    /**
     * @return whether the key is a standard connection property key.
     */
    public boolean isKnownConnProp(int key)
    {
        return ConnPropertyKey.keySet().contains(key);
    }

    /**
     * @return the opcode this version uses for a request (one version: the opcode itself).
     */
    public Razor.OpCode getLatest(Razor.OpCode opCode)
    {
        return opCode;
    }

    /**
     * @return the lowest protocol version this client speaks.
     */
    public static String getLowestVersion()
    {
        return VERSION_1;
    }

    /**
     * @return the highest protocol version this client speaks.
     */
    public static String getHighestVersion()
    {
        return VERSION_1;
    }
}
