/*
 * Checks that ReferenceEqualityWrapper compares and hashes by object identity, so equal but
 * distinct objects stay separate keys and later changes to a wrapped object's contents do not lose
 * it.
 */
package com.brameto.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** ReferenceEqualityWrapper keys by identity. */
public class ReferenceEqualityWrapperTest
{
    @Test
    public void keysByIdentity()
    {
        // new String gives two distinct objects with equal contents, which a map keyed by the
        // plain strings would merge into one entry.
        String first = new String("key");
        String second = new String("key");
        Map<ReferenceEqualityWrapper, String> map = new HashMap<>();
        map.put(new ReferenceEqualityWrapper(first), "first");
        map.put(new ReferenceEqualityWrapper(second), "second");
        map.put(new ReferenceEqualityWrapper(null), "null");

        assertEquals(3, map.size());
        assertEquals("first", map.get(new ReferenceEqualityWrapper(first)));
        assertEquals("second", map.get(new ReferenceEqualityWrapper(second)));
        assertEquals("null", map.get(new ReferenceEqualityWrapper(null)));
        assertNotEquals(new ReferenceEqualityWrapper(first), new ReferenceEqualityWrapper(second));
        // A wrapper is not equal to the raw object it wraps.
        assertNotEquals(new ReferenceEqualityWrapper(first), first);

        List<Object> list = new ArrayList<>();
        Set<ReferenceEqualityWrapper> set = new HashSet<>(List.of(new ReferenceEqualityWrapper(list)));
        // A list that contains itself gets a different hashCode after the add, and
        // ArrayList.hashCode on it would recurse without end, so finding it shows the wrapper's
        // hash ignores the contents.
        list.add(list);
        assertTrue(set.contains(new ReferenceEqualityWrapper(list)));
    }
}
