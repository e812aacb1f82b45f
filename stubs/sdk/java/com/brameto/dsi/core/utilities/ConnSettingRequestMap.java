/* Stand-in for the host framework: the connection settings a host hands to a connection. */
package com.brameto.dsi.core.utilities;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Connection settings by name. */
public class ConnSettingRequestMap
{
    private final Map<String, Variant> m_settings = new LinkedHashMap<>();

    /** Stores a setting. */
    public void setProperty(String key, Variant value)
    {
        m_settings.put(key, value);
    }

    /** @return the setting, or null if absent. */
    public Variant getProperty(String key)
    {
        return m_settings.get(key);
    }

    /** @return the setting names in the order they were set. */
    public Iterator<String> getKeysIterator()
    {
        return m_settings.keySet().iterator();
    }
}
