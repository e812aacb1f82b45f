package com.brameto.client.core;

/**
 * Branding values: the defaults for the Kerberos service principal names and the server port.
 */
public final class SCDriverBranding
{
    private static final String SERVICE_CLASS = "razor";
    private static final String SERVICE_NAME = "sc";
    private static final int DEFAULT_PORT = 5436;

    /** @return the default service class of the principal names. */
    public static String getServiceClass()
    {
        return SERVICE_CLASS;
    }

    /** @return the default service name of the principal names. */
    public static String getServiceName()
    {
        return SERVICE_NAME;
    }

    /** @return whether a server entry may omit its port. */
    public static boolean supportsDefaultPort()
    {
        return true;
    }

    /** @return the port of a server entry that names none. */
    public static int getDefaultPort()
    {
        return DEFAULT_PORT;
    }
}
