/* Stand-in for the host framework: checks of method arguments. */
package com.brameto.support;

/** Argument checks. */
public final class ArgValidator
{
    /** @return true when the text is null or empty. */
    public static boolean isNullOrEmpty(String text)
    {
        return null == text || text.isEmpty();
    }
}
