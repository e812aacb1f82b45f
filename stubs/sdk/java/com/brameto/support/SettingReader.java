/* Stand-in for the host framework: reads driver settings, here from Java system properties. */
package com.brameto.support;

/** Reads driver settings. */
public final class SettingReader
{
    /** @return the system property of that name, or null. */
    public static String readSetting(String name)
    {
        return System.getProperty(name);
    }
}
