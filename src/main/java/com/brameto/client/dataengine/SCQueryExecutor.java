package com.brameto.client.dataengine;

import static com.brameto.client.protocol.Razor.RAZOR_SUPPORTED_TYPES;

import com.brameto.client.communication.Message;
import com.brameto.client.communication.ResponseQueue;
import com.brameto.client.core.SCDriver;
import com.brameto.client.core.SCStatement;
import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.client.protocol.IClientProtocol;
import com.brameto.client.protocol.PrepareResult;
import com.brameto.client.protocol.Razor;
import com.brameto.client.protocol.Razor.OpCode;
import com.brameto.client.protocol.Razor.TransactionState;
import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.dsi.dataengine.impl.DSIMetadataOnlyResultSet;
import com.brameto.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.brameto.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.dsi.dataengine.interfaces.IResults;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.ExecutionContext;
import com.brameto.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.dsi.dataengine.utilities.ExecutionResults;
import com.brameto.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.dsi.exceptions.BadDefaultParamException;
import com.brameto.dsi.exceptions.ExecutingException;
import com.brameto.dsi.exceptions.OperationCanceledException;
import com.brameto.dsi.exceptions.ParsingException;
import com.brameto.support.ILogger;
import com.brameto.support.IWarningListener;
import com.brameto.support.LogUtilities;
import com.brameto.support.Pair;
import com.brameto.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * implements a SCQueryExecutor object which encapsulates the current query to be executed
 */
public class SCQueryExecutor implements IQueryExecutor
{

    /** For logging */
    private static final String PACKAGE = SCQueryExecutor.class.getPackage().toString();
    private static final String CLASS = "SCQueryExecutor";
    /** Target size in bytes of a single parameters request. */
    private static final int TARGET_RQ_SIZE = 64 * 1024;
    /** rough upper bound on the number of parameter rows in a chunk. */
    private static final int UPPER_BOUND_CHUNK_SIZE = 10_000;

    private final Object m_cancelLock;
    private final int m_numParams;
    private final ResizableByteBuffer m_buff;
    private ILogger m_logger;
    private ExecutionResults m_preExecResults;
    private SCResults m_dataResults = null;
    private ArrayList<ParameterMetadata> m_parameters;
    private SCStatement m_statement;
    private boolean m_cancelled;
    private IWarningListener m_listener;
    /**
     * One flag per parameter, indexed by parameter number minus 1. It records whether that
     * parameter's ARGS metadata has been sent for pushed data.
     */
    private boolean[] m_sentParamMeta;
    /**
     * an estimated number of rows (or an upper bound of the number of rows) to send at a time.
     * This is dynamically adjusted based on the encoding of sent parameters.
     */
    private int m_paramChunkSize = 101; // arbitrarily start with something small and add more later.

    public SCQueryExecutor(ILogger logger,
                           PrepareResult result,
                           List<SCColumn> columns,
                           SCStatement stmt)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, result, columns);

        m_logger = logger;
        m_cancelLock = new Object();
        m_statement = stmt;
        m_cancelled = false;
        m_numParams = result.m_argCount;
        m_parameters = new ArrayList<>();
        m_listener = m_statement.getWarningListener();
        m_sentParamMeta = new boolean[m_numParams];
        m_buff = new ResizableByteBuffer();
        m_preExecResults = new ExecutionResults();

        if (result.m_isResultSet)
        {
            // Store a result set with metadata only
            List<SCColumn> cols = new ArrayList<>(columns);
            m_preExecResults.addResultSet(new DSIMetadataOnlyResultSet(cols));
        }
        else
        {
            // Store a row count result
            m_preExecResults.addRowCountResult(new DSISimpleRowCountResult(0));
        }

    }

    @Override
    public void cancelExecute()
        throws ErrorException
    {
        // The flag is set under the lock that throwIfCancelled reads under, so a call that starts
        // after this sees it.
        synchronized (m_cancelLock)
        {
            m_cancelled = true;
            m_statement.getParentConnection().cancel(m_statement);
        }
    }

    @Override
    public void clearCancel()
    {
        synchronized (m_cancelLock)
        {
            m_cancelled = false;
            reset();
        }
    }

    @Override
    public void clearPushedParamData()
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Pushed data is sent as soon as it is pushed, so there is nothing local to clear.
        m_logger.logInfo(PACKAGE, CLASS, "clearPushedParamData", "Clearing pushed param data isn't possible after it's sent to the server.");
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized (m_cancelLock)
        {
            reset();
        }
    }

    @Override
    public void execute(ExecutionContexts contexts,
                        IWarningListener warningListener)
        throws BadDefaultParamException,
               ParsingException,
               ExecutingException,
               ErrorException,
               OperationCanceledException
    {
        LogUtilities.logFunctionEntrance(m_logger, contexts, warningListener);
        throwIfCancelled();

        List<ResponseQueue> responseQueues = new ArrayList<>();
        ResponseQueue dataQueue;
        IClientProtocol protocol = m_statement.getProtocolTools().getProtocol();

        try
        {

            List<ParameterMetadata> metadata = Collections.unmodifiableList(contexts.getMetadata());

            int paramCount = contexts.getCount();
            // m_paramChunkSize keeps whatever the last adjustment left, so a later execute starts
            // its first chunk at that size, not at 101.
            List<ExecutionContext> paramList = new ArrayList<>(m_paramChunkSize);
            Iterator<ExecutionContext> paramIter = contexts.contextIterator();
            // Move the parameters from the context to the paramsList chunk by chunk.

            // need to track the state as returned by the excec so we can make an informed decision about sending follow up params messages
            IClientProtocol.PARAM_STATE state;

            //Initialize the list of parameters to be the size of a chunk.
            for (int i = 0; i < m_paramChunkSize && paramIter.hasNext(); ++i)
            {
                paramList.add(paramIter.next());
            }

            // The EXEC message carries the total row count and the first chunk. The returned state
            // decides whether follow-up PARAMS messages may be sent at all. A failed call leaves
            // its request in the buffer, so the buffer is emptied first.
            m_buff.clear();
            state = protocol.writeExecMessage(m_buff, m_statement.getHandle(), paramCount, metadata, paramList);
            m_buff.flip();

            // After flip() the limit equals the bytes written, which gives the size of the EXEC
            // message and its first chunk of rows.
            int execBytes = m_buff.limit();
            dataQueue = m_statement.sendRequest(m_buff, OpCode.EXEC, true);
            // Queues are kept in send order. The last one added carries the execution results, so
            // when no PARAMS are sent it is the EXEC queue.
            responseQueues.add(dataQueue);

            if (paramIter.hasNext() && (IClientProtocol.PARAM_STATE.INPUT == state || IClientProtocol.PARAM_STATE.INPUT_OUTPUT == state))
            {
                // After the PARAMS are sent, every queue but the last is drained of its NEED reply
                // so that warnings on those replies reach the listener.
                adjustParamChunkSize(execBytes);
                // Send the Params Messages
                sendParamsMsgs(protocol, responseQueues, paramIter);
                // Unblock any NEEDS messages on the input queues that might be in waiting.
                checkInitialExecResponses(responseQueues, protocol);
            }

            // The last queue sent carries the execution results.
            handleExecResponse(metadata,
                               contexts.contextIterator(),
                               contexts.outputIterator(),
                               protocol,
                               responseQueues.get(responseQueues.size() - 1),
                               paramCount);

            m_buff.clear();

            // Clears the sent-metadata flags so the next round of pushed data sends its ARGS
            // again.
            reset();
        }
        catch (ErrorException e)
        {
            // Cancels only if at least one request went out; the original exception is then
            // rethrown.
            sendCancelExecute(protocol, responseQueues);
            throw e;
        }
        catch (Throwable t)
        {
            sendCancelExecute(protocol, responseQueues);
            // Anything that is not an ErrorException reaches the caller wrapped in a
            // RuntimeException.
            throw new RuntimeException(t);
        }
    }

    @Override
    public void finalizePushedParamData()
        throws ErrorException
    {
        // it's a no op
    }

    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters()
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        throwIfCancelled();

        if (0 == m_numParams)
        {
            return new ArrayList<>();
        }

        // Cache the parameter metadata, so the server is asked only while nothing is cached.
        if (m_parameters.isEmpty())
        {
            IClientProtocol protocol = m_statement.getProtocolTools().getProtocol();

            m_buff.clear();
            protocol.writeDescArgsMessage(m_buff, m_statement.getHandle());
            m_buff.flip();
            ResponseQueue dataQueue = m_statement.sendRequest(m_buff, OpCode.DESCARGS, true);

            ResponseQueue.DefaultLoop<List<ParameterMetadata>> loop = new ResponseQueue.DefaultLoop<List<ParameterMetadata>>()
            {
                @Override
                protected List<ParameterMetadata> conditionTrue(Message in)
                    throws ErrorException
                {
                    return protocol.parseArgsResponse(in);
                }
            };
            List<ParameterMetadata> fromServer = loop.loop(dataQueue, OpCode.ARGS, protocol, m_listener);
            m_buff.clear();
            // On a count mismatch the cache stays empty, so a later call asks the server again.
            if (fromServer.size() != m_numParams)
            {
                String errorMessage = String.format("server returned metadata for %d parameters when %d was expected", fromServer.size(), m_numParams);
                m_logger.logError(PACKAGE, CLASS, "getMetadataForParameters", errorMessage);
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(), errorMessage);
            }

            m_parameters.addAll(fromServer);

        }
        // The cached list itself is returned, not a copy.
        return m_parameters;
    }

    @Override
    public int getNumParams()
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        throwIfCancelled();
        return m_numParams;
    }

    @Override
    public IResults getResults()
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Execution results are returned only while they have a next result. Otherwise the
        // metadata-only or zero row-count result from the constructor is returned.
        if (null != m_dataResults && m_dataResults.hasNext())
        {
            return m_dataResults;
        }
        else
        {
            return m_preExecResults;
        }
    }

    @Override
    public void pushParamData(int paramSetIndex,
                              ParameterInputValue value)
        throws BadDefaultParamException,
               ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, paramSetIndex, value);
        throwIfCancelled();

        // A null value is rejected before anything is sent.
        if (value.isNull())
        {
            m_logger.logError(PACKAGE, CLASS, "pushParamData", "Attempt to stream null data");
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name());
        }

        // Send the parameter metadata if this is the first chunk for this parameter, and mark that we've
        // sent the metadata for this parameter. A failed call leaves its request in the buffer.
        m_buff.clear();
        if (!m_sentParamMeta[value.getMetadata().getParameterNumber() - 1])
        {
            m_statement.getProtocolTools()
                .getProtocol()
                .writeArgsMessage(m_buff, m_statement.getHandle(), Arrays.asList(value.getMetadata()));
            m_buff.flip();
            ResponseQueue dataQueue = m_statement.sendRequest(m_buff, OpCode.ARGS, true);
            ResponseQueue.DefaultLoop.loop(dataQueue, m_statement.getProtocolTools().getProtocol(), m_listener);
            m_sentParamMeta[value.getMetadata().getParameterNumber() - 1] = true;
            m_buff.clear();
        }

        TypeMetadata typeMeta = value.getMetadata().getTypeMetadata();
        // Currently we don't support pushing non-character or non-binary data.
        // Although this would be a valid optimization.
        assert typeMeta.isCharacterOrBinaryType();
        IClientProtocol protocol = m_statement.getProtocolTools().getProtocol();
        try
        {
            if (typeMeta.isBinaryType())
            {
                // Binary parameters must hold a byte[] and the others a String. A wrong type
                // surfaces as an INTERNAL_ERROR through the catch below.
                protocol.writeDataMessage(m_buff, m_statement.getHandle(), paramSetIndex, value.getMetadata().getParameterNumber(), (byte[]) value.getData().getObject());
            }
            else
            {
                // send the object as text
                protocol.writeDataMessage(m_buff, m_statement.getHandle(), paramSetIndex, value.getMetadata().getParameterNumber(), (String) value.getData().getObject());
            }
        }
        catch (Exception e)
        {
            m_logger.logError(PACKAGE, CLASS, "pushParamData", "Internal error accessing pushed data.");
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), e);
        }

        m_buff.flip();
        ResponseQueue dataQueue = m_statement.sendRequest(m_buff, OpCode.DATA, true);
        ResponseQueue.DefaultLoop.loop(dataQueue, protocol, m_listener);
        m_buff.clear();
    }

    @Override
    public void pushMappedParamTypes(Map<Integer, TypeMetadata> paramTypes)
        throws ErrorException
    {
        // not currently supported.
    }

    /**
     * re-calculate the param chunk size based on the size of the sent buffer.
     * 
     * @param bytesSent the number of bytes sent for the last chunk.
     */
    private void adjustParamChunkSize(int bytesSent)
    {
        // Average bytes per row under the current estimate. For example, 6565 bytes over 101 rows
        // gives 65, and 65536 / 65 sets the next chunk to 1008 rows. Fewer bytes than the estimate
        // gives 0, which must not be used as a divisor. Rows of more than 64 KB keep the chunk at
        // 2, so that every chunk, and every PARAMS message, carries at least one row.
        int rowSize = bytesSent / m_paramChunkSize;
        if (0 < rowSize)
        {
            m_paramChunkSize = Math.max(2, TARGET_RQ_SIZE / rowSize);
        }
        else
        {
            // Rows are smaller than a byte on average; use the upper bound.
            m_paramChunkSize = UPPER_BOUND_CHUNK_SIZE;
        }
    }

    /**
     * finish the outstanding EXEC and PARAMS responses.
     * 
     * @param responseQueues
     * @param protocol
     * @throws ErrorException
     */
    private void checkInitialExecResponses(List<ResponseQueue> responseQueues,
                                           IClientProtocol protocol)
        throws ErrorException
    {
        ResponseQueue.DefaultLoop<Void> loop = new ResponseQueue.DefaultLoop<Void>()
        {
            @Override
            protected Void conditionTrue(Message message)
                throws ErrorException
            {
                // A NEED reply is expected to carry no payload.
                assert (((null == message.getBuffer()) || (message.getBuffer().limit() == 0)));
                // noop
                return null;
            }
        };

        // All these messages are NEED messages.
        // Check them to ensure that warnings from them are handled correctly.
        for (int i = 0; i < responseQueues.size() - 1; ++i)
        {
            ResponseQueue q = responseQueues.get(i);
            loop.loop(q, OpCode.NEED, protocol, m_listener);
        }

    }

    /**
     * params and outParams must start at the first row, because status parsing walks them from
     * there. execute passes fresh iterators from the contexts.
     */
    private void handleExecResponse(List<ParameterMetadata> paramMetadata,
                                    Iterator<ExecutionContext> params,
                                    Iterator<ArrayList<DataWrapper>> outParams,
                                    IClientProtocol protocol,
                                    ResponseQueue dataQueue,
                                    int paramCount)
        throws ErrorException
    {
        Message firstRowsMessage = null;
        List<SCColumn> columns = null;
        boolean hasRS = false;
        long rowCount = 0;
        int statusCodesReceived = 0;
        boolean done = false;

        // We assume that when we get a result over the control queue that it
        // will be for a resultset when the result is a row set.
        while (!done)
        {
            // The loop ends on the first ROWS message, or when the protocol's default handling
            // reports that it is done.
            Message msg = dataQueue.poll(0);

            switch (msg.m_opCode)
            {
                case EXEC:
                    assert 0 == statusCodesReceived;
                    statusCodesReceived = protocol.parseExecResponse(msg, paramMetadata, params, outParams);
                    break;

                case PARAMS:
                    statusCodesReceived += protocol.parseParamsResponse(msg, paramMetadata, params, outParams);
                    break;

                case RESULT:
                    Pair<Boolean, Long> result = protocol.parseResultResponse(msg);
                    hasRS = result.key();
                    rowCount = result.value();
                    // An unknown count is reported as -1.
                    if (rowCount == Razor.UNKNOWN)
                    {
                        rowCount = -1;
                    }
                    break;

                case COLS:
                    columns = protocol.parseColsResponse(msg);
                    break;

                case ROWS:
                    done = true;
                    //Store the last message to ensure it doesn't get lost
                    firstRowsMessage = msg;
                    break;

                case TRANS:
                    TransactionState transState = protocol.parseTransResponse(msg);
                    m_statement.getParentConnection().notifyTransactionState(transState);
                    break;

                default:
                    done = protocol.handleDefaultMessages(msg, m_listener, true);
                    break;
            }
        }

        // Each sent row must get exactly one status across the EXEC and PARAMS replies. Any other
        // count is a protocol error, and no results are stored.
        if (paramCount != statusCodesReceived)
        {
            String errMessage = "Did not receive statuses for all parameters that were sent to the server.";
            LogUtilities.logError(errMessage, m_logger);
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(), errMessage);
        }

        m_dataResults = new SCResults(m_statement);
        if (hasRS)
        {
            // A result set needs the COLS message to have arrived before ROWS, since the columns
            // are walked here.
            verifySupportedTypes(columns);

            m_dataResults.setFirstResult(new ExecutionResult(new SCResultSet(m_statement, columns, dataQueue, firstRowsMessage, rowCount)));
        }
        else
        {
            // A row-count result never comes with a ROWS message.
            assert (null == firstRowsMessage);
            m_dataResults.setFirstResult(new ExecutionResult(new DSISimpleRowCountResult(rowCount)));
        }
    }

    private void reset()
    {
        Arrays.fill(m_sentParamMeta, false);
    }

    /**
     * sends an cancel exec message which handles all the in flight exec and param messages.
     * 
     * @param protocol
     * @param responseQueues
     * @throws ErrorException
     */

    private void sendCancelExecute(IClientProtocol protocol,
                                   List<ResponseQueue> responseQueues)
        throws ErrorException
    {
        try
        {
            if (!responseQueues.isEmpty())
            {
                // A buffer of its own keeps out anything a failed step left in m_buff. The reply
                // to CANCELEXEC is not read here.
                ResizableByteBuffer buff = new ResizableByteBuffer();
                protocol.writeCancelExecuteMessage(buff, m_statement.getHandle());
                buff.flip();
                m_statement.sendRequest(buff, OpCode.CANCELEXEC, true);
            }
        }
        finally
        {
            // The flags are cleared even if sending the cancel fails.
            reset();
        }
    }

    /**
     * send (maybe several) params messages.
     * 
     * @param protocol
     * @param responseQueues
     * @param paramIter
     * @throws ErrorException
     */
    private void sendParamsMsgs(IClientProtocol protocol,
                                List<ResponseQueue> responseQueues,
                                Iterator<ExecutionContext> paramIter)
        throws ErrorException
    {
        // A chunk is flushed once it holds m_paramChunkSize - 1 rows, and the pass that flushes
        // takes no row from the iterator. With a chunk size of 101, each full PARAMS message
        // carries 100 rows. Whatever is left is sent after the loop, without resizing.
        List<ExecutionContext> paramList = new ArrayList<>(m_paramChunkSize);
        // There are more parameters to add so add a PARAMS message.
        while (paramIter.hasNext())
        {
            // Send a full chunk and start collecting the next one.
            if (paramList.size() == m_paramChunkSize - 1)
            {
                // The next chunk is sized from this message's byte count, divided by the current
                // m_paramChunkSize rather than by the rows actually in the chunk.
                adjustParamChunkSize(sendParamsMsg(protocol, responseQueues, paramList));
                paramList.clear();
            }
            // Add another parameter to the list and repeat.
            else
            {
                paramList.add(paramIter.next());
            }
        }

        // send the remaining batch, if it exists:
        if (paramList.size() > 0)
        {
            sendParamsMsg(protocol, responseQueues, paramList);
            paramList.clear();
        }

    }

    /**
     * @param protocol
     * @param responseQueues
     * @param paramList
     * @return number of bytes send down the connection.
     * @throws ErrorException
     */

    private int sendParamsMsg(IClientProtocol protocol,
                              List<ResponseQueue> responseQueues,
                              List<ExecutionContext> paramList)
        throws ErrorException
    {
        ResponseQueue dataQueue;
        ResizableByteBuffer buff = new ResizableByteBuffer();
        protocol.writeParamsMessage(buff, m_statement.getHandle(), paramList);
        // prepare the buffer for reading, but we need to read the position.
        int bytes = buff.position();
        buff.flip();
        dataQueue = m_statement.sendRequest(buff, OpCode.PARAMS, true);
        responseQueues.add(dataQueue);
        return bytes;
    }

    private void throwIfCancelled()
        throws ErrorException
    {
        synchronized (m_cancelLock)
        {
            if (m_cancelled)
            {
                m_logger.logError(PACKAGE, CLASS, "throwIfCancelled", "execute was cancelled.");
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.EXECUTION_CANCELLED.name());
            }
        }
    }

    /**
     * goes through list of columns and throws if any aren't supported
     * 
     * @param columns
     * @throws ErrorException
     */
    private void verifySupportedTypes(List<SCColumn> columns)
        throws ErrorException
    {
        for (SCColumn col : columns)
        {
            short type = col.getTypeMetadata().getType();
            // The (int) cast makes the boxed key an Integer; a boxed Short is never equal to an
            // Integer.
            if (!RAZOR_SUPPORTED_TYPES.contains((int) type))
            {
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INCORRECT_TYPE.name(), col.getTypeMetadata().getTypeName());
            }

        }
    }
}
