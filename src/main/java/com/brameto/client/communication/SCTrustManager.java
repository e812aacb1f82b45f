package com.brameto.client.communication;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that delegates, and that can accept a server chain which the delegate rejects
 * only because a certificate is expired or not yet valid.
 */
public class SCTrustManager implements X509TrustManager
{
    private final X509TrustManager m_delegate;
    private final boolean m_allowExpired;

    /**
     * Creates the trust manager.
     *
     * @param allowExpired Whether a chain that is only out of its validity period is accepted.
     */
    public SCTrustManager(X509TrustManager delegate, boolean allowExpired)
    {
        m_delegate = delegate;
        m_allowExpired = allowExpired;
    }

    /**
     * Delegates.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        m_delegate.checkClientTrusted(chain, authType);
    }

    /**
     * Delegates; when expired chains are allowed and the delegate rejected the chain for its
     * validity period, validates the chain again with PKIX at a time inside the validity of every
     * certificate and accepts it if that passes.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        try
        {
            m_delegate.checkServerTrusted(chain, authType);
        }
        catch (CertificateException e)
        {
            if (!m_allowExpired || !isValidityFailure(e) || !isValidAtSomeTime(chain))
            {
                throw e;
            }
        }
    }

    /**
     * Delegates.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return m_delegate.getAcceptedIssuers();
    }

    private static boolean isValidityFailure(Throwable error)
    {
        for (Throwable t = error; null != t; t = t.getCause())
        {
            if (t instanceof CertificateExpiredException
                || t instanceof CertificateNotYetValidException
                || (t instanceof CertPathValidatorException
                    && (CertPathValidatorException.BasicReason.EXPIRED
                            == ((CertPathValidatorException) t).getReason()
                        || CertPathValidatorException.BasicReason.NOT_YET_VALID
                            == ((CertPathValidatorException) t).getReason())))
            {
                return true;
            }
        }
        return false;
    }

    private boolean isValidAtSomeTime(X509Certificate[] chain)
    {
        // Trust anchors at the end of the chain are not part of the path PKIX validates.
        List<X509Certificate> issuers = Arrays.asList(getAcceptedIssuers());
        List<X509Certificate> path = new ArrayList<X509Certificate>(Arrays.asList(chain));
        while (1 < path.size() && issuers.contains(path.get(path.size() - 1)))
        {
            path.remove(path.size() - 1);
        }
        // PKIX checks every certificate of the path at this date, so it fails when no time lies
        // inside all validity periods.
        Date latestStart = path.get(0).getNotBefore();
        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        for (X509Certificate certificate : path)
        {
            latestStart = certificate.getNotBefore().after(latestStart)
                ? certificate.getNotBefore() : latestStart;
        }
        for (X509Certificate issuer : issuers)
        {
            anchors.add(new TrustAnchor(issuer, null));
        }
        try
        {
            PKIXParameters parameters = new PKIXParameters(anchors);
            parameters.setRevocationEnabled(false);
            parameters.setDate(latestStart);
            CertPathValidator.getInstance("PKIX").validate(
                CertificateFactory.getInstance("X.509").generateCertPath(path), parameters);
            return true;
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            return false;
        }
    }
}
