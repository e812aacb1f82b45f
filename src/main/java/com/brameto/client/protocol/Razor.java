package com.brameto.client.protocol;

import com.brameto.client.core.SCDriver;
import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.Set;

/**
 * Constants of the Razor protocol: opcodes, options and transaction codes.
 */
public final class Razor
{
    /**
     * The java.sql.Types codes that result columns may have (the ones DeslickerV1 decodes).
     */
    public static final Set<Integer> RAZOR_SUPPORTED_TYPES = Set.of(Types.BOOLEAN, Types.BIT,
        Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.REAL, Types.BIGINT, Types.DECIMAL,
        Types.NUMERIC, Types.FLOAT, Types.DOUBLE, Types.DATE, Types.TIME, Types.TIMESTAMP, -11, -10,
        Types.NVARCHAR, -8, Types.LONGVARBINARY, Types.VARBINARY, Types.BINARY, Types.LONGVARCHAR,
        Types.CHAR, Types.VARCHAR);

    /**
     * The UInt32 row count of a RESULT message when the count is not known.
     */
    public static final long UNKNOWN = 0xFFFFFFFFL;

    /**
     * Opcodes of the messages on a TCP channel, with their wire values.
     */
    public enum OpCode
    {
        SSL, PRESET, PREGET, KERB, BROWSE, LOGIN, CLONE, SET, GET, NSQL, TRANS, PREPARE, DESCARGS,
        ARGS, DATA, EXEC, PARAMS, NEED, RESULT, COLS, ROWS, FETCH, CANCELEXEC, FREE, TEST, INFO,
        DONE;

        private static final OpCode[] s_values = values();

        /**
         * @return the wire value (SSL is 1, each following opcode one more).
         */
        public int getIntValue()
        {
            return ordinal() + 1;
        }

        /**
         * @return the opcode of a wire value.
         * @throws ErrorException COMM_PROTOCOL_ERR for an unknown value.
         */
        public static OpCode fromIntValue(int value) throws ErrorException
        {
            if (value < 1 || value > s_values.length)
            {
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.COMM_PROTOCOL_ERR.name(), "Unknown opcode " + value);
            }
            return s_values[value - 1];
        }
    }

    /**
     * Opcodes of the out-of-band datagrams.
     */
    public enum OB_OpCode
    {
        CHIME, CANCEL, STOP;

        /**
         * @return the wire value (CHIME is 1, CANCEL 2, STOP 3).
         */
        public short getShortValue()
        {
            return (short) (ordinal() + 1);
        }
    }

    /**
     * Kerberos requirement of the client or the server.
     */
    public enum KerberosOptions
    {
        KERBEROS_DISABLED, KERBEROS_OPTIONAL, KERBEROS_REQUIRED
    }

    /**
     * SSL requirement of the client.
     */
    public enum SSLOptions
    {
        SSL_DIABLED, SSL_OPTIONAl, SSL_REQUIRED
    }

    /**
     * Transaction requests; the ordinal goes on the wire as UInt8.
     */
    public enum TransactionType
    {
        BEGIN, COMMIT, ROLLBACK
    }

    /**
     * Transaction states the server reports; the ordinal goes on the wire as UInt8.
     */
    public enum TransactionState
    {
        COMMITTED_NOMETA, COMMITTED_META, ROLLBACK_NOMETA, ROLLBACK_META, STARTED
    }
}
