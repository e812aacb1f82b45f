/*
 * Runs statements through prepared executors on a connection opened before each test and compares
 * the rows returned, mostly after text has flattened them into one string. Tests create their own
 * tables, and their expected values depend on the SQL they ran earlier in the same test, such as
 * the running row counts in the parameter tests. Failures are checked by message key or SQLSTATE.
 */
package com.brameto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.dsi.core.impl.DSIConnection;
import com.brameto.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.dsi.dataengine.interfaces.IResultSet;
import com.brameto.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.dsi.dataengine.utilities.ParameterMetadata;

import java.sql.Types;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The query jobs through a statement's data engine and SCQueryExecutor against the stand-in
 * server: execute, every column type, large results, parameter rows, parameter metadata, pushed
 * data, results before and after execute.
 */
public class QueryJobsTest extends ServerJobTestBase
{
    private DSIConnection m_c;

    @Before
    public void connect() throws Exception
    {
        m_c = connect("URLServers=127.0.0.1:" + server().getPort());
    }

    /** @return the rows as text: NULL, hex for bytes, else toString. */
    private static String text(List<List<Object>> rows)
    {
        // Each value is followed by '|' and each row by a newline, so the rows (1, x) and (2,
        // NULL) give "1|x|\n2|NULL|\n"; HexFormat.of() writes lowercase digits, so X'CAFE' reads
        // back as cafe.
        StringBuilder text = new StringBuilder();
        for (List<Object> row : rows)
        {
            for (Object value : row)
            {
                text.append(null == value ? "NULL" : value instanceof byte[]
                    ? HexFormat.of().formatHex((byte[]) value) : value).append('|');
            }
            text.append('\n');
        }
        return text.toString();
    }

    @Test
    public void executesWithoutParameters() throws Exception
    {
        // A DDL statement returns a single row count of 0; the insert that follows returns 2.
        assertEquals(List.of(List.of(0L)), run(m_c, "CREATE TABLE t(a INT, b VARCHAR(5))"));
        assertEquals(List.of(List.of(2L)), run(m_c, "INSERT INTO t VALUES (1, 'x'), (2, NULL)"));
        ExecutionResult result = execute(m_c, prepare(m_c, "SELECT a, b AS bee FROM t ORDER BY a"));
        // An unquoted alias comes back upper-cased, so bee is named BEE.
        assertEquals("BEE", result.getResultSet().getSelectColumns().get(1).getName());
        assertEquals("1|x|\n2|NULL|\n", text(rows(result)));
    }

    @Test
    public void decodesEveryColumnType() throws Exception
    {
        run(m_c, "CREATE TABLE v(bo BOOLEAN, ti TINYINT, si SMALLINT, i INT, bi BIGINT, r REAL, d DOUBLE,"
            + " de DECIMAL(30,3), nu NUMERIC(5), da DATE, tm TIME(9), ts TIMESTAMP(9), u UUID, c CHAR(3),"
            + " vc VARCHAR(9), b BINARY(2), vb VARBINARY(9))");
        run(m_c, "INSERT INTO v VALUES (TRUE, -7, -300, -70000, -5000000000, 1.5, -2.25,"
            + " -123456789012345678901234.567, 42, DATE '2024-01-31', TIME '23:59:58.123456789',"
            + " TIMESTAMP '1999-12-31 01:02:03.000000004', 'a1b2c3d4-0000-4000-8000-00000000000f', 'ab',"
            + " 'h\u00e9llo', X'CAFE', X'00FF')");
        // A row of all defaults is NULL in each of the 17 columns, hence "NULL|" repeated
        // seventeen times.
        run(m_c, "INSERT INTO v DEFAULT VALUES");
        // CHAR(3) pads 'ab' to "ab ", and the timestamp prints with a T; the 30-digit DECIMAL and
        // the nanosecond TIME and TIMESTAMP must come back without losing any digits.
        assertEquals("true|-7|-300|-70000|-5000000000|1.5|-2.25|-123456789012345678901234.567|42|2024-01-31|"
            + "23:59:58.123456789|1999-12-31T01:02:03.000000004|a1b2c3d4-0000-4000-8000-00000000000f|ab |h\u00e9llo|"
            + "cafe|00ff|\n" + "NULL|".repeat(17) + "\n", text(run(m_c, "SELECT * FROM v")));

        // No column type is supported for an array, so the select fails with INCORRECT_TYPE.
        assertEquals(SCMessageKey.INCORRECT_TYPE.name(),
            error(() -> run(m_c, "SELECT ARRAY[1, 2]")).getMessageKey());
    }

    @Test
    public void streamsAResultManyMessagesLong() throws Exception
    {
        // Each of the 100000 rows carries a 20-character string, so the result spans many
        // messages; the loop checks that no row is lost or reordered.
        List<List<Object>> rows = run(m_c, "SELECT X, SPACE(20) FROM SYSTEM_RANGE(1, 100000)");
        assertEquals(100000, rows.size());
        for (int i = 0; i < rows.size(); i++)
        {
            assertEquals(i + 1L, rows.get(i).get(0));
        }
    }

    @Test
    public void executesParameterRows() throws Exception
    {
        run(m_c, "CREATE TABLE p(id INT PRIMARY KEY, name VARCHAR(9))");
        IQueryExecutor insert = prepare(m_c, "INSERT INTO p VALUES (?, ?)");
        assertEquals(1L, execute(m_c, insert, new Object[] { 0L, null }).getRowCount());
        Object[][] rows = new Object[1000][];
        for (int i = 0; i < rows.length; i++)
        {
            rows[i] = new Object[] { i + 1L, "n" + i };
        }
        // With the earlier id-0 row the count becomes 1001, and MAX(name) is n999 because, as
        // text, "n999" sorts above "n1000" and every other name.
        assertEquals(1000L, execute(m_c, insert, rows).getRowCount());
        assertEquals("1001|n999|\n", text(run(m_c, "SELECT COUNT(*), MAX(name) FROM p")));
        // The first row is new but id 1 already exists, so the second row breaks the primary key;
        // 23505 is the SQLSTATE for a unique violation.
        assertEquals("23505", error(() -> execute(m_c, insert, new Object[] { 5000L, "a" },
            new Object[] { 1L, "dup" })).getSqlState());
    }

    @Test
    public void describesParameters() throws Exception
    {
        run(m_c, "CREATE TABLE m(id BIGINT, name VARCHAR(9))");
        List<ParameterMetadata> params = prepare(m_c, "SELECT * FROM m WHERE id = ? AND name = ?")
            .getMetadataForParameters();
        assertEquals(2, params.size());
        assertEquals(Types.BIGINT, params.get(0).getTypeMetadata().getType());
        assertEquals(Types.VARCHAR, params.get(1).getTypeMetadata().getType());
        assertEquals(2, params.get(1).getParameterNumber());
    }

    @Test
    public void pushesLongValuesInPieces() throws Exception
    {
        run(m_c, "CREATE TABLE d(id INT, txt VARCHAR(100000), bin VARBINARY(100000))");
        IQueryExecutor insert = prepare(m_c, "INSERT INTO d VALUES (?, ?, ?)");
        List<ParameterMetadata> params = insert.getMetadataForParameters();
        byte[] bytes = new byte[30000];
        Arrays.fill(bytes, (byte) 7);
        for (int piece = 0; piece < 3; piece++)
        {
            // Three pushes of 20000 characters and three of 30000 bytes add up, per parameter, to
            // 60000 characters and 90000 bytes.
            insert.pushParamData(0, new ParameterInputValue(params.get(1), wrap(Types.VARCHAR, "x".repeat(20000))));
            insert.pushParamData(0, new ParameterInputValue(params.get(2), wrap(Types.VARBINARY, bytes)));
        }
        // The nulls given for the pushed parameters do not replace the pushed data, as the lengths
        // read back show.
        execute(m_c, insert, new Object[] { 1L, null, null });
        assertEquals("60000|90000|\n", text(run(m_c, "SELECT LENGTH(txt), OCTET_LENGTH(bin) FROM d")));
        // Pushing a null value fails with INTERNAL_ERROR.
        assertEquals(SCMessageKey.INTERNAL_ERROR.name(), error(() -> insert.pushParamData(0,
            new ParameterInputValue(params.get(1), wrap(Types.VARCHAR, null)))).getMessageKey());
        // Rows of more than 64 KB each, then a later execute of more than one row.
        Object[][] rows = new Object[102][];
        // Every slot holds the same row array, which the execute only reads.
        Arrays.fill(rows, new Object[] { 2L, "y".repeat(70000), null });
        execute(m_c, insert, rows);
        execute(m_c, insert, new Object[] { 3L, null, null }, new Object[] { 4L, null, null });
        // 1 + 102 + 2 = 105 rows, and the text lengths add to 60000 + 102 × 70000 = 7200000,
        // because rows 3 and 4 have a NULL txt.
        assertEquals("105|7200000|\n", text(run(m_c, "SELECT COUNT(*), SUM(LENGTH(txt)) FROM d")));
    }

    @Test
    public void givesResultsBeforeAndAfterExecute() throws Exception
    {
        run(m_c, "CREATE TABLE r(a INT)");
        IQueryExecutor select = prepare(m_c, "SELECT a FROM r");
        // Before any execute, the select already offers a result whose columns describe it, and
        // the insert offers a row count of 0.
        IResultSet before = select.getResults().next().getResultSet();
        assertEquals("A", before.getSelectColumns().get(0).getName());
        IQueryExecutor insert = prepare(m_c, "INSERT INTO r VALUES (5)");
        assertEquals(0L, insert.getResults().next().getRowCount());
        assertEquals(1L, execute(m_c, insert).getRowCount());
        // After the insert of 5, the select finds a row.
        assertTrue(execute(m_c, select).getResultSet().moveToNextRow());
    }
}
