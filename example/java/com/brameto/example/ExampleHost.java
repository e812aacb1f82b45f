/* Does the host's part: what the host (a JDBC layer that loads this driver; it is not available
   here) would do, as direct calls of the driver's classes, one input line per call. */
package com.brameto.example;

import com.brameto.client.core.SCDriver;
import com.brameto.dsi.core.impl.DSIConnection;
import com.brameto.dsi.core.interfaces.*;
import com.brameto.dsi.core.utilities.*;
import com.brameto.dsi.dataengine.interfaces.*;
import com.brameto.dsi.dataengine.utilities.*;
import com.brameto.support.exceptions.ErrorException;

import java.io.*;
import java.math.*;
import java.sql.Types;
import java.time.*;
import java.util.*;

/** Connects with the key=value arguments as settings, then makes one call per input line. */
public final class ExampleHost implements ITransactionStateListener
{
    private final DSIConnection m_connection;
    private IStatement m_statement;
    private IQueryExecutor m_executor;
    private Thread m_background;

    /** A call that may fail. */
    private interface Call
    {
        void run() throws Exception;
    }

    private ExampleHost() throws ErrorException
    {
        m_connection = new SCDriver().createEnvironment().createConnection();
        m_connection.setWarningListener(
            w -> System.out.println("WARNING: " + w.getMessage() + " (" + w.getCode() + ")"));
        m_connection.setTransactionStateListener(this);
    }

    /** Connects (exit status 2 when settings are required, 1 on an error), then runs the input. */
    public static void main(String[] args) throws Exception
    {
        ConnSettingRequestMap settings = new ConnSettingRequestMap();
        for (String arg : args)
        {
            String[] pair = arg.split("=", 2);
            settings.setProperty(pair[0], new Variant(Variant.TYPE_WSTRING, pair[1]));
        }
        ExampleHost host = new ExampleHost();
        if (!attempt(() ->
        {
            ConnSettingResponseMap response = host.m_connection.updateConnectionSettings(settings);
            List<String> required = new ArrayList<>();
            response.getKeysIterator().forEachRemaining(required::add);
            required.removeIf(key -> !response.getProperty(key).isRequired());
            required.forEach(key -> System.out.println("REQUIRED: " + key));
            if (!required.isEmpty())
            {
                System.exit(2);
            }
            host.m_connection.connect(settings);
            System.out.println("connected");
        }))
        {
            System.exit(1);
        }
        new BufferedReader(new InputStreamReader(System.in)).lines().filter(line -> !line.isBlank())
            .forEach(line -> attempt(() -> host.call(line.trim())));
        host.call("close");
    }

    /** Makes the call that the command word names. */
    private void call(String line) throws Exception
    {
        String[] words = line.split("\\s+", 2);
        String rest = 1 < words.length ? words[1] : "";
        String[] pair = rest.split("\\s+", 2);
        switch (words[0])
        {
        case "prepare" ->
        {
            Optional.ofNullable(m_statement).ifPresent(IStatement::close);
            m_executor = null;
            m_statement = m_connection.createStatement();
            m_executor = m_statement.createDataEngine().prepare(rest);
            System.out.println("parameters: " + m_executor.getNumParams());
        }
        case "params" ->
        {
            for (ParameterMetadata p : m_executor.getMetadataForParameters())
            {
                TypeMetadata type = p.getTypeMetadata();
                System.out.printf("%d %s %d %s%n", p.getParameterNumber(), type.getTypeName(), type.getType(),
                    p.isOutput() ? "output" : "input");
            }
        }
        case "execute" -> execute(rest);
        case "wait" -> m_background.join();
        case "push" ->
        {
            ParameterMetadata p = m_executor.getMetadataForParameters().get(Integer.parseInt(pair[0]) - 1);
            m_executor.pushParamData(0, new ParameterInputValue(p, wrap(p.getTypeMetadata(), pair[1])));
        }
        case "results" -> print(m_executor.getResults());
        case "cancel" -> m_executor.cancelExecute();
        case "clear" -> m_executor.clearCancel();
        case "begin" -> m_connection.beginTransaction();
        case "commit" -> m_connection.commit();
        case "rollback" -> m_connection.rollback();
        case "native" -> System.out.println(m_connection.toNativeSQL(rest));
        case "get" -> System.out.println(show(m_connection.getProperty(Integer.parseInt(rest)).getObject()));
        case "set" -> m_connection.setProperty(Integer.parseInt(pair[0]), new Variant(Variant.TYPE_WSTRING, pair[1]));
        case "getcustom" ->
            System.out.println(show(m_connection.getCustomProperty(Integer.parseInt(rest)).getObject()));
        case "setcustom" ->
            m_connection.setCustomProperty(Integer.parseInt(pair[0]), new Variant(Variant.TYPE_WSTRING, pair[1]));
        case "close" ->
        {
            Optional.ofNullable(m_statement).ifPresent(IStatement::close);
            m_connection.close();
            System.out.println("closed");
            System.exit(0);
        }
        default -> System.out.println("ERROR unknown command: " + words[0]);
        }
    }

    /** Executes the rows "v,v,... | v,v,..." and prints the results; with a last "&" it does not wait. */
    private void execute(String rest) throws Exception
    {
        boolean background = rest.endsWith("&");
        String rows = background ? rest.substring(0, rest.length() - 1).trim() : rest;
        List<ParameterMetadata> params = m_executor.getMetadataForParameters();
        ExecutionContexts contexts = new ExecutionContexts(params);
        for (String row : rows.isEmpty() ? new String[0] : rows.split("\\|"))
        {
            String[] values = row.split(",", -1);
            List<ParameterInputValue> inputs = new ArrayList<>();
            for (ParameterMetadata p : params)
            {
                String value = values[p.getParameterNumber() - 1].trim();
                inputs.add(new ParameterInputValue(p, wrap(p.getTypeMetadata(), value)));
            }
            contexts.addContext(new ExecutionContext(inputs));
        }
        IQueryExecutor executor = m_executor;
        m_background = new Thread(() -> attempt(() ->
        {
            executor.execute(contexts, m_connection.getWarningListener());
            print(executor.getResults());
        }));
        m_background.start();
        if (!background)
        {
            m_background.join();
        }
    }

    /** @return the text as a value of the type: NULL, 0x.. hex for binary, ISO text for dates. */
    private static DataWrapper wrap(TypeMetadata type, String text) throws ErrorException
    {
        DataWrapper data = new DataWrapper();
        short code = "NULL".equals(text) ? Types.NULL : type.getType();
        switch (code)
        {
        case Types.NULL -> data.setNull(type.getType());
        case Types.BOOLEAN, Types.BIT -> data.setData(code, Boolean.parseBoolean(text));
        case Types.TINYINT -> data.setTinyInt(Short.parseShort(text));
        case Types.SMALLINT -> data.setSmallInt(Integer.parseInt(text));
        case Types.INTEGER -> data.setInteger(Long.parseLong(text));
        case Types.BIGINT -> data.setBigInt(new BigInteger(text));
        case Types.REAL -> data.setReal(Float.parseFloat(text));
        case Types.FLOAT, Types.DOUBLE -> data.setData(code, Double.parseDouble(text));
        case Types.DECIMAL, Types.NUMERIC -> data.setData(code, new BigDecimal(text));
        case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY ->
            data.setData(code, HexFormat.of().parseHex(text.substring(2)));
        case -11 -> data.setGuid(UUID.fromString(text));
        case Types.DATE ->
        {
            LocalDate d = LocalDate.parse(text);
            data.setDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        }
        case Types.TIME ->
        {
            LocalTime t = LocalTime.parse(text);
            data.setTime(t.getHour(), t.getMinute(), t.getSecond(), t.getNano());
        }
        case Types.TIMESTAMP ->
        {
            LocalDateTime s = LocalDateTime.parse(text.replace(' ', 'T'));
            data.setTimestamp(s.getYear(), s.getMonthValue() - 1, s.getDayOfMonth(), s.getHour(), s.getMinute(),
                s.getSecond(), s.getNano());
        }
        default -> data.setData(code, text);
        }
        return data;
    }

    /** Prints each result: a result set as column names and tab-separated rows, else the row count. */
    private static void print(IResults results) throws ErrorException
    {
        while (results.hasNext())
        {
            ExecutionResult result = results.next();
            IResultSet rs = result.getResultSet();
            System.out.println(null == rs ? "rows: " + result.getRowCount()
                : String.join("\t", rs.getSelectColumns().stream().map(IColumn::getName).toList()));
            while (null != rs && rs.moveToNextRow())
            {
                StringJoiner row = new StringJoiner("\t");
                for (int i = 0; i < rs.getSelectColumns().size(); i++)
                {
                    row.add(show(rs.getData(i).getObject()));
                }
                System.out.println(row);
            }
            if (null != rs)
            {
                rs.close();
            }
        }
    }

    /** @return NULL, 0x.. hex for bytes, else the value's text. */
    private static String show(Object value)
    {
        return null == value ? "NULL"
            : value instanceof byte[] ? "0x" + HexFormat.of().formatHex((byte[]) value) : value.toString();
    }

    /** Makes the call; @return false when it failed, after printing its error. */
    private static boolean attempt(Call call)
    {
        try
        {
            call.run();
            return true;
        }
        catch (Exception e)
        {
            System.out.println(e instanceof ErrorException
                ? "ERROR [" + ((ErrorException) e).getSqlState() + "] " + e.getMessage() : "ERROR " + e);
            return false;
        }
    }

    @Override
    public void notifyBeginTransaction()
    {
        System.out.println("TRANSACTION: begin");
    }

    @Override
    public void notifyCommit()
    {
        System.out.println("TRANSACTION: commit");
    }

    @Override
    public void notifyRollback()
    {
        System.out.println("TRANSACTION: rollback");
    }
}
