package com.brameto.client.communication;

import com.brameto.client.protocol.Razor;
import com.brameto.support.ArgValidator;

/**
 * The SSL settings of a connection.
 */
public class SSLInfo
{
    /**
     * Whether SSL is disabled, optional or required.
     */
    public final Razor.SSLOptions m_requirement;

    /**
     * Whether a trust store path was given.
     */
    public final boolean m_haveTrustStore;

    /**
     * The path of the trust store (JKS or PKCS12).
     */
    public final String m_trustStorePath;

    /**
     * The password of the trust store ("" when none was given).
     */
    public final String m_trustStorePass;

    /**
     * The path of a file of trusted CA certificates (PEM or DER), or null.
     */
    public final String m_certificatePath;

    /**
     * Whether a server certificate chain that is only expired (or not yet valid) is accepted.
     */
    public final boolean m_allowExpired;

    /**
     * Whether a server certificate that does not name the host is accepted.
     */
    public final boolean m_allowHostMismatch;

    /**
     * Creates the settings of a connection without SSL.
     */
    public SSLInfo()
    {
        this(null, null, null, false, false, Razor.SSLOptions.SSL_DIABLED);
    }

    /**
     * Creates the settings of a connection with optional or required SSL.
     */
    public SSLInfo(String trustedStorePath, String trustedStorePass, String certificateFile,
                   boolean allowHostMismatch, boolean allowExpired, Razor.SSLOptions requirement)
    {
        m_requirement = requirement;
        m_haveTrustStore = !ArgValidator.isNullOrEmpty(trustedStorePath);
        m_trustStorePath = trustedStorePath;
        m_trustStorePass = null == trustedStorePass ? "" : trustedStorePass;
        m_certificatePath = certificateFile;
        m_allowExpired = allowExpired;
        m_allowHostMismatch = allowHostMismatch;
    }
}
