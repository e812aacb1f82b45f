/*
 * Exercises cancellation and overlapping requests on one connection: a cancel issued from another
 * thread while a long count runs, a timeout that ends an execute, a second execute that stops an
 * unread result, and three results read in lockstep. The bound parameter of COUNT decides whether
 * the query runs for a long time (10^10) or returns at once (10). Tests that set a system property
 * clear it in a finally block so that later tests see the default.
 */
package com.brameto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.dsi.core.impl.DSIConnection;
import com.brameto.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.dsi.dataengine.interfaces.IResultSet;
import com.brameto.support.exceptions.ErrorException;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/**
 * Cancel, timeouts, stop of a streaming request and concurrent statements over cloned channels,
 * against the stand-in server.
 */
public class CancelJobsTest extends ServerJobTestBase
{
    /** A count that H2 checks for cancellation as it runs: long below 10^10, quick below 10. */
    private static final String COUNT = "SELECT COUNT(*) FROM SYSTEM_RANGE(1, 10000000000) WHERE MOD(X, 7) = 3 AND X < ?";
    /**
     * Opened anew before each test and shared by every step of that test.
     */
    private DSIConnection m_c;

    @Before
    public void connect() throws Exception
    {
        m_c = connect("URLServers=127.0.0.1:" + server().getPort());
    }

    @Test
    public void cancelsARunningExecuteUntilCleared() throws Exception
    {
        IQueryExecutor count = prepare(m_c, COUNT);
        // Runs the long count on a pool thread so that this thread is free to cancel it; the
        // future holds the error that the execute threw.
        CompletableFuture<ErrorException> running =
            CompletableFuture.supplyAsync(() -> uncheckedError(() -> execute(m_c, count, new Object[] { 10000000000L })));
        // Gives the execute half a second to reach the server, so the cancel hits a request that
        // is already running.
        Thread.sleep(500);
        count.cancelExecute();
        // HY008 is the SQLSTATE for a cancelled operation; the 20-second bound keeps a missed
        // cancel from hanging the test.
        assertEquals("HY008", running.get(20, TimeUnit.SECONDS).getSqlState());
        // The cancel stays in force: even a quick count on the same executor fails with
        // EXECUTION_CANCELLED until clearCancel is called.
        assertEquals(SCMessageKey.EXECUTION_CANCELLED.name(),
            error(() -> execute(m_c, count, new Object[] { 10L })).getMessageKey());
        count.clearCancel();
        // With the bound 10, only X = 3 meets MOD(X, 7) = 3 and X < 10, because 10 itself is
        // excluded, so the count is 1.
        assertEquals(1L, rows(execute(m_c, count, new Object[] { 10L })).get(0).get(0));
    }

    /**
     * supplyAsync needs a lambda that throws no checked exception, so any checked exception from
     * error is rethrown as an IllegalStateException, which then completes the future
     * exceptionally.
     */
    private static ErrorException uncheckedError(Call call)
    {
        try
        {
            return error(call);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void cancelsARequestThatOutlivesTheConnectionTimeout() throws Exception
    {
        IQueryExecutor count = prepare(m_c, COUNT);
        // A one-second timeout, set only around the long execute.
        System.setProperty("ConnectionTimeout", "1");
        long start = System.currentTimeMillis();
        try
        {
            assertEquals("HY008", error(() -> execute(m_c, count, new Object[] { 10000000000L })).getSqlState());
        }
        finally
        {
            System.clearProperty("ConnectionTimeout");
        }
        // Failing in under ten seconds, far sooner than the count would finish, shows that the
        // timeout ended the request.
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void stopsTheUnreadResultWhenTheStatementRunsAgain() throws Exception
    {
        IQueryExecutor range = prepare(m_c, "SELECT X FROM SYSTEM_RANGE(1, ?)");
        // The bound is passed as text; a million rows leave most of the result unread when the
        // statement runs again.
        IResultSet first = execute(m_c, range, new Object[] { "1000000" }).getResultSet();
        assertTrue(first.moveToNextRow());
        assertEquals(List.of(List.of(1L), List.of(2L), List.of(3L)), rows(execute(m_c, range, new Object[] { "3" })));
        int rest = 0;
        while (first.moveToNextRow())
        {
            rest++;
        }
        // One row was already read, so reading the rest in full would give exactly 999999; fewer
        // means the first result was cut off.
        assertTrue("the first result was not stopped", rest < 999999);
        // The connection is still usable after the stop.
        assertEquals(List.of(List.of(1L)), run(m_c, "SELECT 1"));
    }

    @Test
    public void readsThreeOpenResultsAtOnce() throws Exception
    {
        IResultSet[] results = new IResultSet[3];
        for (int i = 0; i < results.length; i++)
        {
            results[i] = execute(m_c, prepare(m_c, "SELECT X * CAST(? AS INT) FROM SYSTEM_RANGE(1, 30000)"),
                new Object[] { String.valueOf(i + 1) }).getResultSet();
        }
        // Reads one row from each result per pass, so no result is read to its end before the
        // others; on pass 5, result index 2 must give 15.
        for (long row = 1; row <= 30000; row++)
        {
            for (int i = 0; i < results.length; i++)
            {
                assertTrue(results[i].moveToNextRow());
                assertEquals(row * (i + 1), results[i].getData(0).getObject());
            }
        }
        for (IResultSet rs : results)
        {
            assertFalse(rs.moveToNextRow());
        }
    }
}
