/* Stand-in for the host framework: the keys of the framework's standard connection properties. */
package com.brameto.dsi.core.utilities;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** The standard connection property keys, 1 to 170. */
public final class ConnPropertyKey
{
    private static final Set<Integer> s_keys =
        IntStream.rangeClosed(1, 170).boxed().collect(Collectors.toUnmodifiableSet());

    /** @return the unmodifiable set of standard keys. */
    public static Set<Integer> keySet()
    {
        return s_keys;
    }
}
