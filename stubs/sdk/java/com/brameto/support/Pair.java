/* Stand-in for the host framework: an immutable pair of two values. */
package com.brameto.support;

/** Two values, a key and a value. */
public final class Pair<K, V>
{
    private final K m_key;
    private final V m_value;

    /** Creates the pair. */
    public Pair(K key, V value)
    {
        m_key = key;
        m_value = value;
    }

    /** @return the key. */
    public K key()
    {
        return m_key;
    }

    /** @return the value. */
    public V value()
    {
        return m_value;
    }

    /** @return "key:value". */
    @Override
    public String toString()
    {
        return m_key + ":" + m_value;
    }
}
