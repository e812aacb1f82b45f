/*
 * Turns SQL text into an executor by sending a PREPARE request on its statement's handle and
 * reading the replies until DONE. The PREPARE reply gives the parameter count and whether rows
 * come back, and a COLS reply, when sent, gives the result columns.
 */
package com.brameto.client.dataengine;

import com.brameto.client.communication.Message;
import com.brameto.client.communication.ResponseQueue;
import com.brameto.client.core.SCDriver;
import com.brameto.client.core.SCStatement;
import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.client.protocol.IClientProtocol;
import com.brameto.client.protocol.PrepareResult;
import com.brameto.client.protocol.Razor.OpCode;
import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * Prepares SQL on the server for one statement.
 */
public class SCDataEngine implements IDataEngine
{
    private final SCStatement m_statement;

    /**
     * Creates the data engine of a statement.
     * @param statement the statement whose handle the prepared SQL gets
     */
    public SCDataEngine(SCStatement statement)
    {
        m_statement = statement;
    }

    /**
     * Sends PREPARE and reads its PREPARE and COLS replies up to DONE.
     * @return the executor of the prepared SQL
     */
    @Override
    public IQueryExecutor prepare(String sql) throws ErrorException
    {
        IClientProtocol protocol = m_statement.getProtocolTools().getProtocol();
        ResizableByteBuffer buf = new ResizableByteBuffer();
        // The body carries the statement handle and the SQL, and flip readies the written bytes
        // for sending.
        protocol.writePrepareMessage(buf, m_statement.getHandle(), sql);
        buf.flip();
        // True marks the request as cancelable.
        ResponseQueue queue = m_statement.sendRequest(buf, OpCode.PREPARE, true);

        PrepareResult result = null;
        // Stays empty when no COLS reply arrives, so SQL that returns no rows gets an executor
        // with no columns.
        List<SCColumn> columns = new ArrayList<>();
        for (boolean done = false; !done;)
        {
            Message msg = queue.poll(0);
            if (OpCode.PREPARE == msg.m_opCode)
            {
                result = protocol.parsePrepareResponse(msg);
            }
            else if (OpCode.COLS == msg.m_opCode)
            {
                columns = protocol.parseColsResponse(msg);
            }
            else
            {
                // DONE returns true and ends the loop; because errorIsFatal is true, an INFO reply
                // is thrown as the server's error, and any other opcode is a protocol error.
                done = protocol.handleDefaultMessages(msg, m_statement.getWarningListener(), true);
            }
        }
        // A DONE with no PREPARE reply before it means the server broke the protocol.
        if (null == result)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(),
                "No PREPARE reply.");
        }
        return new SCQueryExecutor(m_statement.getParentConnection().getConnectionLog(), result, columns, m_statement);
    }
}
