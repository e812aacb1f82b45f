package com.brameto.client.protocol;

/**
 * The key of a connection property on the wire: a standard or a custom key number.
 */
public final class RazorVariantKey
{
    /**
     * Whether the key is a custom property key.
     */
    public final boolean m_isCustom;

    /**
     * The key number.
     */
    public final int m_key;

    /**
     * Creates the key.
     */
    public RazorVariantKey(boolean isCustom, int key)
    {
        m_isCustom = isCustom;
        m_key = key;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof RazorVariantKey
            && ((RazorVariantKey) other).m_isCustom == m_isCustom
            && ((RazorVariantKey) other).m_key == m_key;
    }

    @Override
    public int hashCode()
    {
        return 31 * m_key + (m_isCustom ? 1 : 0);
    }

    @Override
    public String toString()
    {
        return (m_isCustom ? "custom:" : "") + m_key;
    }
}
