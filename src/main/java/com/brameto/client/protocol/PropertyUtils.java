package com.brameto.client.protocol;

import com.brameto.client.communication.Message;
import com.brameto.client.communication.ResponseQueue;
import com.brameto.client.communication.ServerConnection;
import com.brameto.client.core.SCConnection;
import com.brameto.client.core.SCDriver;
import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.dsi.core.utilities.AttributeDataMap;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.support.ILogger;
import com.brameto.support.IWarningListener;
import com.brameto.support.exceptions.ErrorException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Gets and sets single connection or statement properties on the server (GET and SET requests).
 */
public final class PropertyUtils
{
    private static final String PACKAGE = PropertyUtils.class.getPackage().toString();
    private static final String CLASS = "PropertyUtils";

    /**
     * Asks the server for one property.
     *
     * @param handle The statement handle, 0 for the connection.
     * @return the value, or null when the server is not connected or does not know the key.
     */
    public static Variant getPropertyFromServer(RazorVariantKey key, SCConnection connection,
        int timeout, ServerConnection server, ILogger logger, IWarningListener listener,
        long handle) throws ErrorException
    {
        if (null == server || !server.isOpen())
        {
            return null;
        }
        ProtocolTools tools = server.getProtocolTools();
        ResizableByteBuffer buffer = new ResizableByteBuffer();
        tools.getProtocol().writeGetMessage(buffer, handle, Collections.singletonList(key));
        Variant value = request(key, connection, timeout, server, listener, buffer,
            tools.getLatest(Razor.OpCode.GET));
        if (null == value || Variant.TYPE_NULL == value.getType())
        {
            logger.logWarning(PACKAGE, CLASS, "getPropertyFromServer",
                "The server has no value for property " + key);
            return null;
        }
        return value;
    }

    /**
     * Sets one property on the server. A value the server answers is stored in the properties
     * under key.m_key; an unsupported key is recorded as PROPERTY_NOT_SUPPORTED in errors.
     *
     * @param handle The statement handle, 0 for the connection.
     */
    public static void setPropertyOnServer(RazorVariantKey key, Variant value,
        SCConnection connection, ServerConnection server, int timeout,
        HashMap<RazorVariantKey, ErrorException> errors, ILogger logger,
        IWarningListener listener, AttributeDataMap properties, long handle)
        throws ErrorException
    {
        ProtocolTools tools = server.getProtocolTools();
        ResizableByteBuffer buffer = new ResizableByteBuffer();
        tools.getProtocol().writeSetMessage(buffer, handle, Collections.singletonMap(key, value));
        Variant answer = request(key, connection, timeout, server, listener, buffer,
            tools.getLatest(Razor.OpCode.SET));
        if (null == answer || Variant.TYPE_NULL == answer.getType())
        {
            logger.logError(PACKAGE, CLASS, "setPropertyOnServer",
                "Setting: " + key.m_key + " not supported");
            errors.put(key, SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.PROPERTY_NOT_SUPPORTED.name(),
                new String[] {String.valueOf(key.m_key)}));
        }
        else
        {
            properties.setProperty(key.m_key, answer);
        }
    }

    /**
     * Sends a GET or SET request and returns the value its reply holds for the key.
     */
    private static Variant request(final RazorVariantKey key, SCConnection connection,
        int timeout, ServerConnection server, IWarningListener listener,
        ResizableByteBuffer buffer, Razor.OpCode opCode) throws ErrorException
    {
        final IClientProtocol protocol = server.getProtocolTools().getProtocol();
        buffer.flip();
        ResponseQueue queue = server.sendRequest(connection, opCode, buffer, timeout, true);
        return new ResponseQueue.DefaultLoop<Variant>()
        {
            @Override
            protected Variant conditionTrue(Message message) throws ErrorException
            {
                Map<RazorVariantKey, Variant> values = Razor.OpCode.GET == message.m_opCode
                    ? protocol.parseGetResponse(message) : protocol.parseSetResponse(message);
                return values.get(key);
            }
        }.loop(queue, opCode, protocol, listener);
    }
}
