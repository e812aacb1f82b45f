/*
 * Checks that ChimeManager.getServerAddress picks from a list of records using the third
 * constructor value as weight, and removes each pick so repeated calls drain the list. The first
 * test follows one list until it is empty; the second counts the picks taken from many fresh
 * lists.
 */
package com.brameto.client.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brameto.client.protocol.ChimeRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** ChimeManager.getServerAddress: a weighted pick that removes what it returns. */
public class ChimeManagerTest
{
    @Test
    public void picksByWeightAndDrainsTheList()
    {
        // Two hundred rounds cover the random orders the picks can come in.
        for (int round = 0; round < 200; round++)
        {
            // Only b and d have nonzero weights, so the first two picks must be those two in
            // either order; the zero-weight a and c follow, checked through their values 1 and 3.
            List<ChimeRecord> records = new ArrayList<>(Arrays.asList(new ChimeRecord("a", 1, 0.0),
                new ChimeRecord("b", 2, 3.0), new ChimeRecord("c", 3, 0.0), new ChimeRecord("d", 4, 1.0)));
            Set<String> weighted = new HashSet<>();
            weighted.add(ChimeManager.getServerAddress(records).key());
            weighted.add(ChimeManager.getServerAddress(records).key());
            assertEquals(new HashSet<>(Arrays.asList("b", "d")), weighted);
            Set<Integer> idle = new HashSet<>();
            idle.add(ChimeManager.getServerAddress(records).value());
            idle.add(ChimeManager.getServerAddress(records).value());
            assertEquals(new HashSet<>(Arrays.asList(1, 3)), idle);
            assertTrue(records.isEmpty());
        }
    }

    @Test
    public void heavierRecordsArePickedMoreOften()
    {
        // With weights 1 and 9, heavy should win 9 of 10 picks; the standard deviation is
        // sqrt(2000 × 0.9 × 0.1), about 13.4.
        int heavy = 0;
        for (int round = 0; round < 2000; round++)
        {
            List<ChimeRecord> records = new ArrayList<>(Arrays.asList(new ChimeRecord("light", 1, 1.0),
                new ChimeRecord("heavy", 2, 9.0)));
            heavy += "heavy".equals(ChimeManager.getServerAddress(records).key()) ? 1 : 0;
        }
        // Expected 1800; the bounds are more than ten standard deviations away.
        assertTrue(String.valueOf(heavy), 1650 < heavy && heavy < 1950);
    }
}
