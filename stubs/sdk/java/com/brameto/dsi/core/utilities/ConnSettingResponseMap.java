/* Stand-in for the host framework: the connection settings a connection still needs. */
package com.brameto.dsi.core.utilities;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Settings still needed, by name. */
public class ConnSettingResponseMap
{
    private final Map<String, ConnectionSetting> m_settings = new LinkedHashMap<>();

    /** @return the setting names in the order they were set. */
    public Iterator<String> getKeysIterator()
    {
        return m_settings.keySet().iterator();
    }

    /** @return the setting, or null if absent. */
    public ConnectionSetting getProperty(String key)
    {
        return m_settings.get(key);
    }

    /** Stores a setting. */
    public void setProperty(String key, ConnectionSetting setting)
    {
        m_settings.put(key, setting);
    }
}
