/*
 * Holds the Kerberos settings for a connection: a client requirement fixed at construction, a
 * server requirement that stays null until set, an ordered list of principal names, and a fallback
 * rule that starts as UNKNOWN.
 */
package com.brameto.client.communication;

import com.brameto.client.protocol.Razor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KerberosInfo
{
    public enum FallBack
    {
        /**
         * It's ok to fall back if credential is unavailable.
         */
        ALLOWED,
        /**
         * It's not allowed to fall back if credential is unavailable.
         */
        DISALLOWED,
        /**
         * Initial value assigned by the constructor, kept until setFallbackRule is called.
         */
        UNKNOWN
    }

    /**
     * Kept in insertion order; duplicate names are not filtered out.
     */
    private final List<String> m_spns;

    private final Razor.KerberosOptions m_clientRequirement;
    private Razor.KerberosOptions m_serverRequirement = null;

    private FallBack m_fallbackRule;

    public KerberosInfo(Razor.KerberosOptions clientRequirement)
    {
        m_clientRequirement = clientRequirement;
        m_spns = new ArrayList<String>();
        setFallbackRule(FallBack.UNKNOWN);
    }

    public Iterator<String> principalNameItr()
    {
        // Iterates the live list, so adding a principal name mid-iteration makes this iterator
        // throw ConcurrentModificationException.
        return m_spns.iterator();
    }

    public void addPrincipalName(String principal)
    {
        m_spns.add(principal);
    }

    public Razor.KerberosOptions getClientRequirement()
    {
        return m_clientRequirement;
    }

    public Razor.KerberosOptions getServerRequirement()
    {
        return m_serverRequirement;
    }

    public void setServerRequirement(Razor.KerberosOptions serverRequirement)
    {
        m_serverRequirement = serverRequirement;
    }

    public FallBack getFallbackRule()
    {
        return m_fallbackRule;
    }

    public void setFallbackRule(FallBack fallbackRule)
    {
        m_fallbackRule = fallbackRule;
    }
}
