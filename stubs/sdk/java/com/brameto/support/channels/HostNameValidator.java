/* Stand-in for the host framework: checks that a server certificate names the host it was
   reached at (subjectAltName DNS / IP entries, else the CN). */
package com.brameto.support.channels;

import com.brameto.support.exceptions.ErrorException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/** Checks a certificate's names against a host. */
public class HostNameValidator
{
    /**
     * Passes when host, a host name or an IP literal, matches a subjectAltName of the
     * certificate, DNS names with a leading "*." wildcard for one label, or the CN when there are
     * no SANs of that kind.
     */
    public void validate(String host, X509Certificate cert) throws ErrorException
    {
        InetAddress address = literal(host);
        boolean hasDns = false;
        boolean hasIp = false;
        try
        {
            Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            for (List<?> san : null == sans ? List.<List<?>>of() : sans)
            {
                String value = san.get(1).toString();
                if (2 == (Integer) san.get(0))
                {
                    hasDns = true;
                    if (dnsMatches(host, value))
                    {
                        return;
                    }
                }
                else if (7 == (Integer) san.get(0))
                {
                    hasIp = true;
                    if (null != address && address.equals(literal(value)))
                    {
                        return;
                    }
                }
            }
        }
        catch (CertificateParsingException e)
        {
            throw new ErrorException("SSL_HOST_MISMATCH", "Cannot read the certificate names: " + e, e);
        }
        String cn = commonName(cert);
        if (null != cn && (!hasDns && dnsMatches(host, cn) || !hasIp && null != address && address.equals(literal(cn))))
        {
            return;
        }
        throw new ErrorException("SSL_HOST_MISMATCH",
            "The server certificate does not name the host " + host + ".", null);
    }

    private static boolean dnsMatches(String name, String pattern)
    {
        String n = name.toLowerCase(Locale.ROOT);
        String p = pattern.toLowerCase(Locale.ROOT);
        if (p.startsWith("*."))
        {
            int dot = n.indexOf('.');
            return 0 < dot && n.substring(dot).equals(p.substring(1));
        }
        return !n.isEmpty() && n.equals(p);
    }

    /** @return the address of an IP literal, or null for anything else (nothing is looked up). */
    private static InetAddress literal(String text)
    {
        try
        {
            return text.matches("\\d{1,3}(\\.\\d{1,3}){3}") || text.contains(":") ? InetAddress.getByName(text) : null;
        }
        catch (UnknownHostException e)
        {
            return null;
        }
    }

    /** @return the most specific CN of the subject, or null. */
    private static String commonName(X509Certificate cert)
    {
        try
        {
            String cn = null;
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns())
            {
                if ("CN".equalsIgnoreCase(rdn.getType()))
                {
                    cn = rdn.getValue().toString();
                }
            }
            return cn;
        }
        catch (InvalidNameException e)
        {
            return null;
        }
    }
}
