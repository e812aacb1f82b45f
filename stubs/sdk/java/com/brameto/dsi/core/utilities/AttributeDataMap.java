/* Stand-in for the host framework: property values by integer key. */
package com.brameto.dsi.core.utilities;

import java.util.HashMap;
import java.util.Map;

/** Property values by integer key. */
public class AttributeDataMap
{
    private final Map<Integer, Variant> m_values = new HashMap<>();

    /** Removes every value. */
    public void clear()
    {
        m_values.clear();
    }

    /** @return the value of the key, or null if absent. */
    public Variant getProperty(int key)
    {
        return m_values.get(key);
    }

    /** Stores the value of the key. */
    public void setProperty(int key, Variant value)
    {
        m_values.put(key, value);
    }
}
