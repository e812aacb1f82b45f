package com.brameto.client.protocol;

import com.brameto.client.communication.Message;
import com.brameto.client.dataengine.SCColumn;
import com.brameto.dsi.core.utilities.ConnSettingResponseMap;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.ExecutionContext;
import com.brameto.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.support.IWarningListener;
import com.brameto.support.Pair;
import com.brameto.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes request bodies and parses response bodies of one protocol version. The write methods
 * write the body only (the channel writes the header); the parse methods read a message's body.
 */
public interface IClientProtocol
{
    /**
     * Whether an executed statement has output parameters.
     */
    enum PARAM_STATE
    {
        INPUT, INPUT_OUTPUT
    }

    /** Writes EXEC with the first chunk of parameter rows; tells whether outputs are expected. */
    PARAM_STATE writeExecMessage(ResizableByteBuffer buffer, long handle, int paramCount,
        List<ParameterMetadata> metadata, List<ExecutionContext> contexts) throws ErrorException;

    /** Writes PARAMS with the next chunk of parameter rows. */
    void writeParamsMessage(ResizableByteBuffer buffer, long handle,
        List<ExecutionContext> contexts) throws ErrorException;

    /** Parses the EXEC status message; returns the number of statuses read. */
    int parseExecResponse(Message message, List<ParameterMetadata> metadata,
        Iterator<ExecutionContext> params, Iterator<ArrayList<DataWrapper>> outParams)
        throws ErrorException;

    /** Parses a PARAMS status message; returns the number of statuses read. */
    int parseParamsResponse(Message message, List<ParameterMetadata> metadata,
        Iterator<ExecutionContext> params, Iterator<ArrayList<DataWrapper>> outParams)
        throws ErrorException;

    /** Parses RESULT: whether a result set follows, and the row count. */
    Pair<Boolean, Long> parseResultResponse(Message message) throws ErrorException;

    /** Parses COLS: the result columns. */
    List<SCColumn> parseColsResponse(Message message) throws ErrorException;

    /** Parses a TRANS message the server sends inside an EXEC reply. */
    Razor.TransactionState parseTransResponse(Message message) throws ErrorException;

    /** Handles DONE (returns true) and INFO (throws or warns); other opcodes are errors. */
    boolean handleDefaultMessages(Message message, IWarningListener listener,
        boolean errorIsFatal) throws ErrorException;

    /** Writes PREPARE. */
    void writePrepareMessage(ResizableByteBuffer buffer, long handle, String sql);

    /** Parses the PREPARE reply. */
    PrepareResult parsePrepareResponse(Message message) throws ErrorException;

    /** Writes DESCARGS. */
    void writeDescArgsMessage(ResizableByteBuffer buffer, long handle);

    /** Parses the ARGS reply: the parameter metadata. */
    List<ParameterMetadata> parseArgsResponse(Message message) throws ErrorException;

    /** Writes ARGS, sent before pushed data. */
    void writeArgsMessage(ResizableByteBuffer buffer, long handle,
        List<ParameterMetadata> metadata) throws ErrorException;

    /** Writes DATA with a piece of pushed binary data. */
    void writeDataMessage(ResizableByteBuffer buffer, long handle, int paramSetIndex,
        int paramNumber, byte[] data);

    /** Writes DATA with a piece of pushed character data. */
    void writeDataMessage(ResizableByteBuffer buffer, long handle, int paramSetIndex,
        int paramNumber, String data);

    /** Writes CANCELEXEC. */
    void writeCancelExecuteMessage(ResizableByteBuffer buffer, long handle);

    /** Writes FREE. */
    void writeFreeMessage(ResizableByteBuffer buffer, long handle);

    /** Writes CLONE. */
    void writeCloneMessage(ResizableByteBuffer buffer, byte[] clientToken, byte[] cloneKey);

    /** Parses the CLONE reply: the next clone key. */
    byte[] parseCloneResponse(Message message) throws ErrorException;

    /** Writes an out-of-band CANCEL datagram. */
    void writeCancelMessage(ResizableByteBuffer buffer, byte[] workerToken, byte[] clientToken,
        List<Long> requestIds, byte[] encryptKey, byte[] signKey) throws ErrorException;

    /** Writes an out-of-band STOP datagram. */
    void writeStopMessage(ResizableByteBuffer buffer, byte[] workerToken, byte[] clientToken,
        List<Long> requestIds, byte[] encryptKey, byte[] signKey) throws ErrorException;

    /** Writes NSQL. */
    void writeNativeSQLMessage(ResizableByteBuffer buffer, String sql);

    /** Parses the NSQL reply: the native SQL. */
    String parseNativeSQLResponse(Message message) throws ErrorException;

    /** Writes KERB. */
    void writeKerberosMessage(ResizableByteBuffer buffer, byte[] token);

    /** Parses the KERB reply: the server token. */
    byte[] parseKerbResponse(Message message) throws ErrorException;

    /** Writes LOGIN. */
    void writeLoginMessage(ResizableByteBuffer buffer, Map<String, String> settings)
        throws ErrorException;

    /** Parses the LOGIN reply: the session values by name. */
    Map<String, byte[]> parseLoginResponse(Message message) throws ErrorException;

    /** Writes PRESET. */
    void writePreSetMessage(ResizableByteBuffer buffer, Map<String, Variant> values)
        throws ErrorException;

    /** Parses the PRESET reply. */
    Map<String, Variant> parsePreSetResponse(Message message) throws ErrorException;

    /** Writes PREGET. */
    void writePreGetMessage(ResizableByteBuffer buffer, List<String> names) throws ErrorException;

    /** Parses the PREGET reply. */
    Map<String, Variant> parsePreGetResponse(Message message) throws ErrorException;

    /** Writes SET. */
    void writeSetMessage(ResizableByteBuffer buffer, long handle,
        Map<RazorVariantKey, Variant> values) throws ErrorException;

    /** Parses the SET reply. */
    Map<RazorVariantKey, Variant> parseSetResponse(Message message) throws ErrorException;

    /** Writes GET. */
    void writeGetMessage(ResizableByteBuffer buffer, long handle, List<RazorVariantKey> keys)
        throws ErrorException;

    /** Parses the GET reply. */
    Map<RazorVariantKey, Variant> parseGetResponse(Message message) throws ErrorException;

    /** Writes BROWSE. */
    void writeBrowseMessage(ResizableByteBuffer buffer, Map<String, String> settings)
        throws ErrorException;

    /** Parses the BROWSE reply: the settings the server still needs. */
    ConnSettingResponseMap parseBrowseResponse(Message message) throws ErrorException;

    /** Writes TRANS. */
    void writeTransMessage(ResizableByteBuffer buffer, Razor.TransactionType type);
}
