package com.brameto.client.protocol;

import com.brameto.client.communication.Message;
import com.brameto.client.core.SCDriver;
import com.brameto.client.dataengine.SCColumn;
import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.client.protocol.slick.DeslickerV1;
import com.brameto.client.protocol.slick.SlickerV1;
import com.brameto.client.protocol.slick.column.ColumnContainerFactory;
import com.brameto.dsi.core.utilities.ConnSettingResponseMap;
import com.brameto.dsi.core.utilities.ConnectionSetting;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.ExecutionContext;
import com.brameto.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.support.IWarningListener;
import com.brameto.support.Pair;
import com.brameto.support.Warning;
import com.brameto.support.WarningCode;
import com.brameto.support.exceptions.ErrorException;

import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Version 1 of the Razor message bodies. All values are little-endian; "String" is a VarUInt32
 * byte length plus UTF-8, "Bytes" a VarUInt32 length plus the bytes. Shared layouts:
 * <ul>
 * <li>Variant: UInt8 type, then 0: String; 3: UInt32; 6: SInt32; 8: nothing.</li>
 * <li>RazorVariantKey: UInt8 custom flag (0/1), SInt32 key.</li>
 * <li>Map&lt;String,String&gt;: VarUInt32 n, n x (String key, String value).</li>
 * <li>ParamMeta list: VarUInt32 n, n x (SInt32 parameter number, SInt16 sql type, String type
 * name, UInt8 signed, UInt8 output).</li>
 * <li>Slick block: as SlickerV1 writes and DeslickerV1 reads it.</li>
 * </ul>
 * Every message starts with the 12-byte header (UInt32 request id, SInt32 opcode, SInt32 body
 * length, see MessageSerializer). SSL, TEST, DONE and NEED have empty bodies; ROWS is one slick
 * block.
 */
public class ClientProtocolV1 implements IClientProtocol
{
    private static final int IV_SIZE = 16;
    private static final SecureRandom s_random = new SecureRandom();

    /**
     * EXEC: SInt64 handle, UInt32 total parameter set count, ParamMeta list, then when the list
     * is not empty a slick block of this chunk's parameter rows (one column per parameter, in
     * order; a NULL value is a null). The reply to an EXEC or PARAMS request that is not the last
     * of an execute is NEED, DONE; see parseExecResponse for the reply to the last one.
     */
    @Override
    public PARAM_STATE writeExecMessage(ResizableByteBuffer buffer, long handle, int paramCount,
        List<ParameterMetadata> metadata, List<ExecutionContext> contexts) throws ErrorException
    {
        buffer.putSInt64(handle).putUInt32(paramCount);
        writeList(buffer, metadata, ClientProtocolV1::writeParamMeta);
        PARAM_STATE state = PARAM_STATE.INPUT;
        for (ParameterMetadata param : metadata)
        {
            if (param.isOutput())
            {
                state = PARAM_STATE.INPUT_OUTPUT;
            }
        }
        if (!metadata.isEmpty())
        {
            writeRows(buffer, metadata, contexts);
        }
        return state;
    }

    /**
     * PARAMS: SInt64 handle, slick block of the next chunk's parameter rows (columns as in EXEC,
     * taken from the parameter metadata of the first row's inputs).
     */
    @Override
    public void writeParamsMessage(ResizableByteBuffer buffer, long handle,
        List<ExecutionContext> contexts) throws ErrorException
    {
        List<ParameterMetadata> metadata = new ArrayList<ParameterMetadata>();
        for (ParameterInputValue input : contexts.get(0).getInputs())
        {
            metadata.add(input.getMetadata());
        }
        buffer.putSInt64(handle);
        writeRows(buffer, metadata, contexts);
    }

    /**
     * Reply to the last EXEC/PARAMS request of an execute, in this order: one EXEC status message
     * and then any PARAMS status messages (together one status per parameter set, in row order),
     * INFO for a failed row, optional TRANS, RESULT, COLS + ROWS... when it has a result set,
     * DONE. A status message: VarUInt32 n, n x UInt8 status (0 ok, 1 failed), then, when some
     * parameter is an output parameter, a slick block of n rows holding the output values (one
     * column per output parameter, in order). Output values of ok rows go into the next n output
     * lists.
     */
    @Override
    public int parseExecResponse(Message message, List<ParameterMetadata> metadata,
        Iterator<ExecutionContext> params, Iterator<ArrayList<DataWrapper>> outParams)
        throws ErrorException
    {
        return read(message, b ->
        {
            int count = (int) b.getVarUInt32();
            BitSet failed = new BitSet();
            for (int i = 0; i < count; ++i)
            {
                failed.set(i, 0 != b.getUInt8());
                if (!params.hasNext())
                {
                    throw protocolError("More statuses than parameter sets");
                }
                params.next();
            }
            List<SCColumn> outputs = columnsOf(metadata, true);
            if (!outputs.isEmpty())
            {
                DeslickerV1 deslicker =
                    new DeslickerV1(outputs, ColumnContainerFactory.createContainers(outputs));
                deslicker.load(b);
                if (deslicker.getNumRows() != count)
                {
                    throw protocolError("Output rows do not match the statuses");
                }
                for (int i = 0; i < count; ++i)
                {
                    deslicker.move();
                    ArrayList<DataWrapper> row = outParams.next();
                    if (!failed.get(i))
                    {
                        deslicker.deslickRow(row);
                    }
                }
            }
            return count;
        });
    }

    /**
     * PARAMS status message: the layout of the EXEC status message (see parseExecResponse).
     */
    @Override
    public int parseParamsResponse(Message message, List<ParameterMetadata> metadata,
        Iterator<ExecutionContext> params, Iterator<ArrayList<DataWrapper>> outParams)
        throws ErrorException
    {
        return parseExecResponse(message, metadata, params, outParams);
    }

    /**
     * RESULT: UInt8 has result set (0/1), UInt32 row count (Razor.UNKNOWN when not known).
     */
    @Override
    public Pair<Boolean, Long> parseResultResponse(Message message) throws ErrorException
    {
        return read(message, b -> new Pair<Boolean, Long>(0 != b.getUInt8(), b.getUInt32()));
    }

    /**
     * COLS: VarUInt32 n, n x (String name, SInt16 sql type, String type name, UInt8 signed,
     * UInt32 column length (0 = no limit)).
     */
    @Override
    public List<SCColumn> parseColsResponse(Message message) throws ErrorException
    {
        return read(message, b -> readList(b, c -> new SCColumn(c.getString(),
            new TypeMetadata(c.getSInt16(), c.getString(), 0 != c.getUInt8()), c.getUInt32())));
    }

    /**
     * TRANS (server to client, inside an EXEC reply): UInt8 Razor.TransactionState ordinal.
     */
    @Override
    public Razor.TransactionState parseTransResponse(Message message) throws ErrorException
    {
        return read(message, b -> Razor.TransactionState.values()[b.getUInt8()]);
    }

    /**
     * INFO: SInt32 native code, String SQLSTATE, String text. DONE: empty.
     */
    @Override
    public boolean handleDefaultMessages(Message message, IWarningListener listener,
        boolean errorIsFatal) throws ErrorException
    {
        switch (message.m_opCode)
        {
            case DONE:
                return true;
            case INFO:
                ErrorException error = read(message, b ->
                {
                    int nativeCode = b.getSInt32();
                    return new ErrorException(b.getString(), nativeCode, b.getString());
                });
                if (errorIsFatal)
                {
                    throw error;
                }
                if (null != listener)
                {
                    listener.postWarning(
                        new Warning(WarningCode.GENERAL_WARNING, error.getMessage()));
                }
                return false;
            default:
                throw protocolError("Unexpected message " + message.m_opCode);
        }
    }

    /**
     * PREPARE: SInt64 handle, String sql. Reply: PREPARE, then COLS when it returns rows, DONE.
     */
    @Override
    public void writePrepareMessage(ResizableByteBuffer buffer, long handle, String sql)
    {
        buffer.putSInt64(handle).putString(sql);
    }

    /**
     * PREPARE reply: UInt32 parameter count, UInt8 returns rows (0/1).
     */
    @Override
    public PrepareResult parsePrepareResponse(Message message) throws ErrorException
    {
        return read(message, b -> new PrepareResult((int) b.getUInt32(), 0 != b.getUInt8()));
    }

    /**
     * DESCARGS: SInt64 handle. Reply: ARGS, DONE.
     */
    @Override
    public void writeDescArgsMessage(ResizableByteBuffer buffer, long handle)
    {
        buffer.putSInt64(handle);
    }

    /**
     * ARGS reply: ParamMeta list.
     */
    @Override
    public List<ParameterMetadata> parseArgsResponse(Message message) throws ErrorException
    {
        return read(message, b -> readList(b, c -> new ParameterMetadata(c.getSInt32(),
            new TypeMetadata(c.getSInt16(), c.getString(), 0 != c.getUInt8()), 0 != c.getUInt8())));
    }

    /**
     * ARGS (before the pushed data of a parameter): SInt64 handle, ParamMeta list. Reply: DONE.
     */
    @Override
    public void writeArgsMessage(ResizableByteBuffer buffer, long handle,
        List<ParameterMetadata> metadata) throws ErrorException
    {
        buffer.putSInt64(handle);
        writeList(buffer, metadata, ClientProtocolV1::writeParamMeta);
    }

    /**
     * DATA: SInt64 handle, UInt32 parameter set index, UInt32 parameter number, UInt8 kind
     * (0 binary, 1 character), Bytes piece (character data in UTF-8). Reply: DONE.
     */
    @Override
    public void writeDataMessage(ResizableByteBuffer buffer, long handle, int paramSetIndex,
        int paramNumber, byte[] data)
    {
        writeData(buffer, handle, paramSetIndex, paramNumber, 0, data);
    }

    /**
     * DATA with character data: see the binary overload (kind 1).
     */
    @Override
    public void writeDataMessage(ResizableByteBuffer buffer, long handle, int paramSetIndex,
        int paramNumber, String data)
    {
        writeData(buffer, handle, paramSetIndex, paramNumber, 1,
            data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * CANCELEXEC: SInt64 handle. Reply: DONE.
     */
    @Override
    public void writeCancelExecuteMessage(ResizableByteBuffer buffer, long handle)
    {
        buffer.putSInt64(handle);
    }

    /**
     * FREE: SInt64 handle. Reply: DONE.
     */
    @Override
    public void writeFreeMessage(ResizableByteBuffer buffer, long handle)
    {
        buffer.putSInt64(handle);
    }

    /**
     * CLONE: Bytes client token ("conn" of the login), Bytes clone key. Reply: CLONE, DONE.
     */
    @Override
    public void writeCloneMessage(ResizableByteBuffer buffer, byte[] clientToken, byte[] cloneKey)
    {
        buffer.putBytes(clientToken).putBytes(cloneKey);
    }

    /**
     * CLONE reply: Bytes the next clone key.
     */
    @Override
    public byte[] parseCloneResponse(Message message) throws ErrorException
    {
        return read(message, ResizableByteBuffer::getBytes);
    }

    /**
     * CANCEL datagram: see writeOutOfBand.
     */
    @Override
    public void writeCancelMessage(ResizableByteBuffer buffer, byte[] workerToken,
        byte[] clientToken, List<Long> requestIds, byte[] encryptKey, byte[] signKey)
        throws ErrorException
    {
        writeOutOfBand(buffer, Razor.OB_OpCode.CANCEL, workerToken, clientToken, requestIds,
            encryptKey, signKey);
    }

    /**
     * STOP datagram: see writeOutOfBand.
     */
    @Override
    public void writeStopMessage(ResizableByteBuffer buffer, byte[] workerToken,
        byte[] clientToken, List<Long> requestIds, byte[] encryptKey, byte[] signKey)
        throws ErrorException
    {
        writeOutOfBand(buffer, Razor.OB_OpCode.STOP, workerToken, clientToken, requestIds,
            encryptKey, signKey);
    }

    /**
     * NSQL: String sql. Reply: NSQL, DONE.
     */
    @Override
    public void writeNativeSQLMessage(ResizableByteBuffer buffer, String sql)
    {
        buffer.putString(sql);
    }

    /**
     * NSQL reply: String native sql.
     */
    @Override
    public String parseNativeSQLResponse(Message message) throws ErrorException
    {
        return read(message, ResizableByteBuffer::getString);
    }

    /**
     * KERB: Bytes token. Reply: KERB, DONE.
     */
    @Override
    public void writeKerberosMessage(ResizableByteBuffer buffer, byte[] token)
    {
        buffer.putBytes(token);
    }

    /**
     * KERB reply: Bytes token.
     */
    @Override
    public byte[] parseKerbResponse(Message message) throws ErrorException
    {
        return read(message, ResizableByteBuffer::getBytes);
    }

    /**
     * LOGIN: Map&lt;String,String&gt; of settings. Reply: LOGIN, DONE.
     */
    @Override
    public void writeLoginMessage(ResizableByteBuffer buffer, Map<String, String> settings)
        throws ErrorException
    {
        writeMap(buffer, settings, ResizableByteBuffer::putString, ResizableByteBuffer::putString);
    }

    /**
     * LOGIN reply: VarUInt32 n, n x (String key, Bytes value); keys "worker" (16 bytes), "conn",
     * "cloneKey", "encryptKey" (16 bytes, AES) and "signKey" (32 bytes).
     */
    @Override
    public Map<String, byte[]> parseLoginResponse(Message message) throws ErrorException
    {
        return read(message,
            b -> readMap(b, ResizableByteBuffer::getString, ResizableByteBuffer::getBytes));
    }

    /**
     * PRESET: VarUInt32 n, n x (String key, Variant). Reply: PRESET, DONE.
     */
    @Override
    public void writePreSetMessage(ResizableByteBuffer buffer, Map<String, Variant> values)
        throws ErrorException
    {
        writeMap(buffer, values, ResizableByteBuffer::putString, ClientProtocolV1::writeVariant);
    }

    /**
     * PRESET reply: VarUInt32 n, n x (String key, Variant).
     */
    @Override
    public Map<String, Variant> parsePreSetResponse(Message message) throws ErrorException
    {
        return read(message,
            b -> readMap(b, ResizableByteBuffer::getString, ClientProtocolV1::readVariant));
    }

    /**
     * PREGET: VarUInt32 n, n x String. Reply: PREGET, DONE.
     */
    @Override
    public void writePreGetMessage(ResizableByteBuffer buffer, List<String> names)
        throws ErrorException
    {
        writeList(buffer, names, ResizableByteBuffer::putString);
    }

    /**
     * PREGET reply: VarUInt32 n, n x (String key, Variant).
     */
    @Override
    public Map<String, Variant> parsePreGetResponse(Message message) throws ErrorException
    {
        return parsePreSetResponse(message);
    }

    /**
     * SET: SInt64 handle (0 = the connection), VarUInt32 n, n x (RazorVariantKey, Variant).
     * Reply: SET, DONE.
     */
    @Override
    public void writeSetMessage(ResizableByteBuffer buffer, long handle,
        Map<RazorVariantKey, Variant> values) throws ErrorException
    {
        buffer.putSInt64(handle);
        writeMap(buffer, values, ClientProtocolV1::writeKey, ClientProtocolV1::writeVariant);
    }

    /**
     * SET reply: VarUInt32 n, n x (RazorVariantKey, Variant); a null-typed value marks a key that
     * is not supported.
     */
    @Override
    public Map<RazorVariantKey, Variant> parseSetResponse(Message message) throws ErrorException
    {
        return read(message, b -> readMap(b, c -> new RazorVariantKey(0 != c.getUInt8(),
            c.getSInt32()), ClientProtocolV1::readVariant));
    }

    /**
     * GET: SInt64 handle (0 = the connection), VarUInt32 n, n x RazorVariantKey (key 0, not
     * custom, asks for all properties). Reply: GET, DONE.
     */
    @Override
    public void writeGetMessage(ResizableByteBuffer buffer, long handle,
        List<RazorVariantKey> keys) throws ErrorException
    {
        buffer.putSInt64(handle);
        writeList(buffer, keys, ClientProtocolV1::writeKey);
    }

    /**
     * GET reply: the layout of the SET reply.
     */
    @Override
    public Map<RazorVariantKey, Variant> parseGetResponse(Message message) throws ErrorException
    {
        return parseSetResponse(message);
    }

    /**
     * BROWSE: Map&lt;String,String&gt; of settings. Reply: BROWSE, DONE.
     */
    @Override
    public void writeBrowseMessage(ResizableByteBuffer buffer, Map<String, String> settings)
        throws ErrorException
    {
        writeLoginMessage(buffer, settings);
    }

    /**
     * BROWSE reply: VarUInt32 n, n x (String key, UInt8 required (0/1)): the settings the server
     * still needs.
     */
    @Override
    public ConnSettingResponseMap parseBrowseResponse(Message message) throws ErrorException
    {
        ConnSettingResponseMap settings = new ConnSettingResponseMap();
        read(message, b -> readMap(b, ResizableByteBuffer::getString,
            c -> new ConnectionSetting(0 != c.getUInt8()))).forEach(settings::setProperty);
        return settings;
    }

    /**
     * TRANS: UInt8 Razor.TransactionType ordinal. Reply: DONE (INFO first on error).
     */
    @Override
    public void writeTransMessage(ResizableByteBuffer buffer, Razor.TransactionType type)
    {
        buffer.putUInt8((short) type.ordinal());
    }

    /**
     * Reads one value of a message body.
     */
    private interface Reader<T>
    {
        T read(ResizableByteBuffer buffer) throws ErrorException;
    }

    /**
     * Writes one value of a message body.
     */
    private interface Writer<T>
    {
        void write(ResizableByteBuffer buffer, T value) throws ErrorException;
    }

    /**
     * Reads a message body; a body that is too short or holds an unknown code is a protocol
     * error.
     */
    private static <T> T read(Message message, Reader<T> reader) throws ErrorException
    {
        try
        {
            return reader.read(null == message.getBuffer()
                ? new ResizableByteBuffer(0) : message.getBuffer());
        }
        catch (BufferUnderflowException | IndexOutOfBoundsException e)
        {
            throw protocolError("Malformed " + message.m_opCode + " message");
        }
    }

    private static ErrorException protocolError(String detail)
    {
        return SCDriver.s_SCExceptionBuilder.createGeneralException(
            SCMessageKey.COMM_PROTOCOL_ERR.name(), detail);
    }

    private static <T> List<T> readList(ResizableByteBuffer buffer, Reader<T> reader)
        throws ErrorException
    {
        List<T> list = new ArrayList<T>();
        for (long i = buffer.getVarUInt32(); i > 0; --i)
        {
            list.add(reader.read(buffer));
        }
        return list;
    }

    private static <T> void writeList(ResizableByteBuffer buffer, List<T> list, Writer<T> writer)
        throws ErrorException
    {
        buffer.putVarUInt32(list.size());
        for (T value : list)
        {
            writer.write(buffer, value);
        }
    }

    private static <K, V> Map<K, V> readMap(ResizableByteBuffer buffer, Reader<K> keyReader,
        Reader<V> valueReader) throws ErrorException
    {
        Map<K, V> map = new HashMap<K, V>();
        for (long i = buffer.getVarUInt32(); i > 0; --i)
        {
            map.put(keyReader.read(buffer), valueReader.read(buffer));
        }
        return map;
    }

    private static <K, V> void writeMap(ResizableByteBuffer buffer, Map<K, V> map,
        Writer<K> keyWriter, Writer<V> valueWriter) throws ErrorException
    {
        buffer.putVarUInt32(map.size());
        for (Map.Entry<K, V> entry : map.entrySet())
        {
            keyWriter.write(buffer, entry.getKey());
            valueWriter.write(buffer, entry.getValue());
        }
    }

    private static void writeKey(ResizableByteBuffer buffer, RazorVariantKey key)
    {
        buffer.putUInt8((short) (key.m_isCustom ? 1 : 0)).putSInt32(key.m_key);
    }

    private static void writeVariant(ResizableByteBuffer buffer, Variant value)
        throws ErrorException
    {
        buffer.putUInt8((short) value.getType());
        switch (value.getType())
        {
            case Variant.TYPE_WSTRING:
                buffer.putString(value.getString());
                break;
            case Variant.TYPE_UINT32:
                buffer.putUInt32(value.getLong());
                break;
            case Variant.TYPE_INT32:
                buffer.putSInt32(value.getInt());
                break;
            case Variant.TYPE_NULL:
                break;
            default:
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.INCORRECT_TYPE.name(), String.valueOf(value.getType()));
        }
    }

    private static Variant readVariant(ResizableByteBuffer buffer) throws ErrorException
    {
        int type = buffer.getUInt8();
        switch (type)
        {
            case Variant.TYPE_WSTRING:
                return new Variant(type, buffer.getString());
            case Variant.TYPE_UINT32:
                return new Variant(type, buffer.getUInt32());
            case Variant.TYPE_INT32:
                return new Variant(type, buffer.getSInt32());
            case Variant.TYPE_NULL:
                return new Variant(type, null);
            default:
                throw protocolError("Unknown variant type " + type);
        }
    }

    private static void writeParamMeta(ResizableByteBuffer buffer, ParameterMetadata param)
    {
        TypeMetadata type = param.getTypeMetadata();
        buffer.putSInt32(param.getParameterNumber()).putSInt16(type.getType())
            .putString(null == type.getTypeName() ? "" : type.getTypeName())
            .putUInt8((short) (type.isSigned() ? 1 : 0))
            .putUInt8((short) (param.isOutput() ? 1 : 0));
    }

    /**
     * @return one column per parameter (only the output parameters when outputOnly), named by
     *         the parameter number, without a length limit.
     */
    private static List<SCColumn> columnsOf(List<ParameterMetadata> metadata, boolean outputOnly)
    {
        List<SCColumn> columns = new ArrayList<SCColumn>();
        for (ParameterMetadata param : metadata)
        {
            if (!outputOnly || param.isOutput())
            {
                columns.add(new SCColumn(String.valueOf(param.getParameterNumber()),
                    param.getTypeMetadata(), 0));
            }
        }
        return columns;
    }

    /**
     * Writes the parameter rows as a slick block, one column per parameter.
     */
    private static void writeRows(ResizableByteBuffer buffer, List<ParameterMetadata> metadata,
        List<ExecutionContext> contexts) throws ErrorException
    {
        SlickerV1 slicker = new SlickerV1(columnsOf(metadata, false));
        for (ExecutionContext context : contexts)
        {
            List<Object> row = new ArrayList<Object>();
            for (ParameterInputValue input : context.getInputs())
            {
                row.add(input.isNull() ? null : input.getData().getObject());
            }
            slicker.appendRow(row);
        }
        slicker.write(buffer);
    }

    private static void writeData(ResizableByteBuffer buffer, long handle, int paramSetIndex,
        int paramNumber, int kind, byte[] piece)
    {
        buffer.putSInt64(handle).putUInt32(paramSetIndex).putUInt32(paramNumber)
            .putUInt8((short) kind).putBytes(piece);
    }

    /**
     * Out-of-band CANCEL / STOP datagram: UInt8 OB opcode, 16-byte worker token (in clear),
     * 16-byte random IV, AES/CBC/PKCS5Padding ciphertext (key = encryptKey) of (Bytes client
     * token, VarUInt32 n, n x UInt32 request id), then a 32-byte HMAC-SHA256 (key = signKey) over
     * every byte before it.
     */
    private static void writeOutOfBand(ResizableByteBuffer buffer, Razor.OB_OpCode opCode,
        byte[] workerToken, byte[] clientToken, List<Long> requestIds, byte[] encryptKey,
        byte[] signKey) throws ErrorException
    {
        ResizableByteBuffer plain = new ResizableByteBuffer();
        plain.putBytes(clientToken).putVarUInt32(requestIds.size());
        for (long id : requestIds)
        {
            plain.putUInt32(id);
        }
        byte[] iv = new byte[IV_SIZE];
        s_random.nextBytes(iv);
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptKey, "AES"),
                new IvParameterSpec(iv));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
            int start = buffer.position();
            buffer.putUInt8(opCode.getShortValue()).put(workerToken).put(iv)
                .put(cipher.doFinal(plain.getBuffer().array(), 0, plain.position()));
            mac.update(buffer.getBuffer().array(), start, buffer.position() - start);
            buffer.put(mac.doFinal());
        }
        catch (GeneralSecurityException e)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.COMM_PROTOCOL_ERR.name(), e);
        }
    }
}
