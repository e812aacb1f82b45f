package com.brameto.client.exceptions;

/**
 * Keys of the driver's error messages; the texts are in SCMessages.properties of this package.
 */
public enum SCMessageKey
{
    /** The link to the server failed. */
    COMMUNICATION_ERROR,
    /** A reply did not arrive in time. */
    COMM_MESSAGE_TIMEOUT,
    /** The server broke the protocol ({0} = what). */
    COMM_PROTOCOL_ERR,
    /** The connection is closed. */
    CONNECTION_DEAD,
    /** No server could be reached ({0} = the servers). */
    CONNECT_FAILURE,
    /** The execution was cancelled. */
    EXECUTION_CANCELLED,
    /** Integrated security sign-in failed. */
    FAILED_IS_AUTH,
    /** A data type is not supported or a value does not fit it ({0} = the type). */
    INCORRECT_TYPE,
    /** An unexpected driver state. */
    INTERNAL_ERROR,
    /** A cluster monitor answered no server record. */
    INVALID_CHIME_RESPONSE,
    /** A required argument or setting is missing ({0} = its name). */
    INVALID_NULL_ARG_ERR,
    /** A server entry cannot be parsed ({0} = the entry). */
    INVALID_SERVERS,
    /** A slick block is malformed ({0} = what). */
    INVALID_SLICK_DATA,
    /** The server requires Kerberos, which the client did not enable. */
    KERBEROS_NOT_ENABLED,
    /** The client requires Kerberos, which the server does not support. */
    KERBEROS_NOT_SUPPORTED,
    /** The server does not support a property ({0} = the key). */
    PROPERTY_NOT_SUPPORTED,
    /** The ConnectionTimeout setting is not a number. */
    PROPERTY_SERVER_TIMEOUT,
    /** The server requires another slick version ({0} = that version). */
    SLICK_VERSION_NOT_SUPPORTED,
    /** The TLS setup failed ({0} = the cause). */
    SSL_SETUP_ERR
}
