package com.brameto.client.dataengine;

import com.brameto.client.communication.Message;
import com.brameto.client.communication.ResponseQueue;
import com.brameto.client.core.SCStatement;
import com.brameto.client.protocol.IClientProtocol;
import com.brameto.client.protocol.Razor.OpCode;
import com.brameto.client.protocol.slick.DeslickerV1;
import com.brameto.client.protocol.slick.column.ColumnContainerFactory;
import com.brameto.dsi.dataengine.interfaces.IResultSet;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * A result set streamed by the server as ROWS messages (slick blocks) on the execute request's
 * queue until DONE. Closing it early cancels the request and drains the queue.
 */
public class SCResultSet implements IResultSet
{
    private static final String PACKAGE = SCResultSet.class.getPackage().toString();
    private static final String CLASS = "SCResultSet";

    private final SCStatement m_statement;
    private final List<SCColumn> m_columns;
    private final ResponseQueue m_queue;
    private final DeslickerV1 m_deslicker;
    private final List<DataWrapper> m_row = new ArrayList<>();
    private boolean m_done;

    /**
     * Creates the result set and loads the first block.
     * @param firstRows the first ROWS message, null when DONE came first (no rows)
     * @param rowCount the row count of the RESULT message; not read, since the server announces
     *            UNKNOWN for result sets
     */
    public SCResultSet(SCStatement statement, List<SCColumn> columns, ResponseQueue queue,
                       Message firstRows, long rowCount)
        throws ErrorException
    {
        m_statement = statement;
        m_columns = columns;
        m_queue = queue;
        for (SCColumn column : columns)
        {
            m_row.add(new DataWrapper());
        }
        m_deslicker = new DeslickerV1(columns, ColumnContainerFactory.createContainers(columns));
        m_done = null == firstRows;
        if (!m_done)
        {
            m_deslicker.load(firstRows.getBuffer());
        }
    }

    @Override
    public List<SCColumn> getSelectColumns()
    {
        return m_columns;
    }

    /** Moves to the next row, reading the next ROWS messages as needed; false after DONE. */
    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        IClientProtocol protocol = m_statement.getProtocolTools().getProtocol();
        while (!m_deslicker.move())
        {
            if (m_done)
            {
                return false;
            }
            Message msg = m_queue.poll(0);
            if (OpCode.ROWS == msg.m_opCode)
            {
                m_deslicker.load(msg.getBuffer());
            }
            else
            {
                m_done = protocol.handleDefaultMessages(msg, m_statement.getWarningListener(), true);
            }
        }
        m_deslicker.deslickRow(m_row);
        return true;
    }

    /** @return the value of the given zero-based column in the current row. */
    @Override
    public DataWrapper getData(int column)
    {
        return m_row.get(column);
    }

    @Override
    public void close()
    {
        m_deslicker.clear();
        if (m_done)
        {
            return;
        }
        m_done = true;
        m_statement.getParentConnection().cancel(m_statement, m_queue.getRequestId());
        try
        {
            // Unread messages would keep the channel's reads blocked, so read up to DONE.
            Message msg;
            do
            {
                msg = m_queue.poll(0);
            }
            while (OpCode.DONE != msg.m_opCode);
        }
        catch (ErrorException e)
        {
            m_statement.getParentConnection().getConnectionLog().logError(PACKAGE, CLASS, "close", e);
        }
    }
}
