/* Does the host's part: what the host (a JDBC layer that loads this driver; it is not available
   here) would do, as direct calls of the driver's classes, one input line per call. */
package com.brameto.example;

import com.brameto.client.core.SCDriver;
import com.brameto.dsi.core.impl.DSIConnection;
import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.dsi.core.interfaces.ITransactionStateListener;
import com.brameto.dsi.core.utilities.ConnSettingRequestMap;
import com.brameto.dsi.core.utilities.ConnSettingResponseMap;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.dsi.dataengine.interfaces.IColumn;
import com.brameto.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.dsi.dataengine.interfaces.IResultSet;
import com.brameto.dsi.dataengine.interfaces.IResults;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.ExecutionContext;
import com.brameto.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.support.exceptions.ErrorException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.UUID;

/** Connects with the key=value arguments as settings, then makes one call per input line. */
public final class ExampleHost implements ITransactionStateListener
{
    /**
     * The single connection; the constructor opens it and the "close" command closes it.
     */
    private final DSIConnection m_connection;
    /**
     * Statement of the latest "prepare". The next "prepare" closes it before making a new one, and
     * so does "close".
     */
    private IStatement m_statement;
    private IQueryExecutor m_executor;
    /**
     * Thread of the latest "execute"; "wait" joins it. Before any execute it is null, so "wait"
     * throws and attempt prints that as an error.
     */
    private Thread m_background;

    /** A call that may fail. */
    private interface Call
    {
        void run() throws Exception;
    }

    private ExampleHost() throws ErrorException
    {
        // Builds the driver, then its environment, then an unconnected connection; settings and
        // connect come later in main.
        m_connection = new SCDriver().createEnvironment().createConnection();
        m_connection.setWarningListener(
            w -> System.out.println("WARNING: " + w.getMessage() + " (" + w.getCode() + ")"));
        // With this host as transaction listener, begin, commit and rollback on the connection
        // print TRANSACTION lines through the notify methods below.
        m_connection.setTransactionStateListener(this);
    }

    /** Connects (exit status 2 when settings are required, 1 on an error), then runs the input. */
    public static void main(String[] args) throws Exception
    {
        ConnSettingRequestMap settings = new ConnSettingRequestMap();
        for (String arg : args)
        {
            // Each argument must contain "=". The limit of 2 keeps any further "=" in the value,
            // so "a=b=c" sets key "a" to "b=c".
            String[] pair = arg.split("=", 2);
            settings.setProperty(pair[0], new Variant(Variant.TYPE_WSTRING, pair[1]));
        }
        ExampleHost host = new ExampleHost();
        if (!attempt(() ->
        {
            // Sends the settings before connecting so the response names the keys still wanted.
            // Only keys whose response property is required are printed, and any of them ends the
            // program with status 2 before connect is tried.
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
        // Each nonblank line is trimmed and run inside attempt, so a failing command prints an
        // error and the next line still runs.
        new BufferedReader(new InputStreamReader(System.in)).lines().filter(line -> !line.isBlank())
            .forEach(line -> attempt(() -> host.call(line.trim())));
        // End of input runs "close", which exits with status 0. It is not inside attempt, so a
        // failure there leaves main with the exception.
        host.call("close");
    }

    /** Makes the call that the command word names. */
    private void call(String line) throws Exception
    {
        // The first word picks the command and rest holds the remainder. pair splits rest once
        // more: "set 12 abc def" gives pair[0] "12" and pair[1] "abc def".
        String[] words = line.split("\\s+", 2);
        String rest = 1 < words.length ? words[1] : "";
        String[] pair = rest.split("\\s+", 2);
        switch (words[0])
        {
            case "prepare":
                Optional.ofNullable(m_statement).ifPresent(IStatement::close);
                // Cleared before the new statement is made, so if createStatement or prepare
                // throws, later commands find no executor instead of one from the closed
                // statement.
                m_executor = null;
                m_statement = m_connection.createStatement();
                m_executor = m_statement.createDataEngine().prepare(rest);
                System.out.println("parameters: " + m_executor.getNumParams());
                break;

            case "params":
                for (ParameterMetadata p : m_executor.getMetadataForParameters())
                {
                    TypeMetadata type = p.getTypeMetadata();
                    System.out.printf("%d %s %d %s%n", p.getParameterNumber(), type.getTypeName(), type.getType(),
                        p.isOutput() ? "output" : "input");
                }
                break;

            case "execute":
                execute(rest);
                break;

            case "wait":
                m_background.join();
                break;

            case "push":
                // Parameter numbers are 1-based, so "push 2 abc" takes metadata entry 1 and wraps
                // "abc" for that parameter's type.
                ParameterMetadata pushed = m_executor.getMetadataForParameters().get(Integer.parseInt(pair[0]) - 1);
                m_executor.pushParamData(0, new ParameterInputValue(pushed, wrap(pushed.getTypeMetadata(), pair[1])));
                break;

            case "results":
                print(m_executor.getResults());
                break;

            case "cancel":
                m_executor.cancelExecute();
                break;

            case "clear":
                m_executor.clearCancel();
                break;

            case "begin":
                m_connection.beginTransaction();
                break;

            case "commit":
                m_connection.commit();
                break;

            case "rollback":
                m_connection.rollback();
                break;

            case "native":
                System.out.println(m_connection.toNativeSQL(rest));
                break;

            case "get":
                System.out.println(show(m_connection.getProperty(Integer.parseInt(rest)).getObject()));
                break;

            case "set":
                m_connection.setProperty(Integer.parseInt(pair[0]), new Variant(Variant.TYPE_WSTRING, pair[1]));
                break;

            case "getcustom":
                System.out.println(show(m_connection.getCustomProperty(Integer.parseInt(rest)).getObject()));
                break;

            case "setcustom":
                m_connection.setCustomProperty(Integer.parseInt(pair[0]), new Variant(Variant.TYPE_WSTRING, pair[1]));
                break;

            case "close":
                Optional.ofNullable(m_statement).ifPresent(IStatement::close);
                m_connection.close();
                System.out.println("closed");
                System.exit(0);
                break;

            default:
                System.out.println("ERROR unknown command: " + words[0]);
                break;
        }
    }

    /** Executes the rows "v,v,... | v,v,..." and prints the results; with a last "&" it does not wait. */
    private void execute(String rest) throws Exception
    {
        // A trailing "&" runs the execution without joining its thread; "&" is cut off and the
        // rows text trimmed.
        boolean background = rest.endsWith("&");
        String rows = background ? rest.substring(0, rest.length() - 1).trim() : rest;
        List<ParameterMetadata> params = m_executor.getMetadataForParameters();
        ExecutionContexts contexts = new ExecutionContexts(params);
        // Rows are split on "|" and each row becomes one ExecutionContext. An empty rows text adds
        // no context at all.
        for (String row : rows.isEmpty() ? new String[0] : rows.split("\\|"))
        {
            // The limit of -1 keeps trailing empty fields, so "1," gives two values and the second
            // wraps as an empty text.
            String[] values = row.split(",", -1);
            List<ParameterInputValue> inputs = new ArrayList<>();
            for (ParameterMetadata p : params)
            {
                // Values are picked by parameter number, not by list order, so parameter 3 always
                // reads the third comma field.
                String value = values[p.getParameterNumber() - 1].trim();
                inputs.add(new ParameterInputValue(p, wrap(p.getTypeMetadata(), value)));
            }
            contexts.addContext(new ExecutionContext(inputs));
        }
        // The thread keeps this executor even if a later "prepare" replaces m_executor while it
        // runs.
        IQueryExecutor executor = m_executor;
        // The thread is started in both modes. Only the foreground case joins here; otherwise
        // "wait" joins later. Errors inside are printed by attempt on the background thread.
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
        // The literal text NULL overrides the parameter type and gives a null of that type; other
        // text is parsed by the declared type.
        short code = "NULL".equals(text) ? Types.NULL : type.getType();
        switch (code)
        {
            case Types.NULL:
                data.setNull(type.getType());
                break;

            case Types.BOOLEAN:
            case Types.BIT:
                // parseBoolean gives true only for "true" in any case; every other text gives
                // false.
                data.setData(code, Boolean.parseBoolean(text));
                break;

            case Types.TINYINT:
                // Each integer setter takes a wider Java type than the SQL type's name implies, so
                // the text is parsed into that wider type.
                data.setTinyInt(Short.parseShort(text));
                break;

            case Types.SMALLINT:
                data.setSmallInt(Integer.parseInt(text));
                break;

            case Types.INTEGER:
                data.setInteger(Long.parseLong(text));
                break;

            case Types.BIGINT:
                data.setBigInt(new BigInteger(text));
                break;

            case Types.REAL:
                data.setReal(Float.parseFloat(text));
                break;

            case Types.FLOAT:
            case Types.DOUBLE:
                data.setData(code, Double.parseDouble(text));
                break;

            case Types.DECIMAL:
            case Types.NUMERIC:
                data.setData(code, new BigDecimal(text));
                break;

            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                // The first two characters are dropped as the "0x" prefix before the hex digits
                // are parsed; "0xff01" gives two bytes.
                data.setData(code, HexFormat.of().parseHex(text.substring(2)));
                break;

            // For this type code the text must be a UUID in its standard form, else fromString
            // throws and attempt prints the error.
            case -11:
                data.setGuid(UUID.fromString(text));
                break;

            case Types.DATE:
                LocalDate d = LocalDate.parse(text);
                // setDate takes a zero-based month, so March (month value 3) is passed as 2.
                data.setDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
                break;

            case Types.TIME:
                LocalTime t = LocalTime.parse(text);
                data.setTime(t.getHour(), t.getMinute(), t.getSecond(), t.getNano());
                break;

            case Types.TIMESTAMP:
                // A space between date and time is turned into the ISO "T" so both forms parse.
                // The month again becomes zero-based, and nanoseconds are passed through.
                LocalDateTime s = LocalDateTime.parse(text.replace(' ', 'T'));
                data.setTimestamp(s.getYear(), s.getMonthValue() - 1, s.getDayOfMonth(), s.getHour(), s.getMinute(),
                    s.getSecond(), s.getNano());
                break;

            default:
                // Any other type stores the text unchanged under the type code.
                data.setData(code, text);
                break;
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
            // A result without a result set prints its row count. Otherwise the column names form
            // a tab-separated header, and the rows follow.
            System.out.println(null == rs ? "rows: " + result.getRowCount()
                : String.join("\t", rs.getSelectColumns().stream().map(IColumn::getName).toList()));
            while (null != rs && rs.moveToNextRow())
            {
                StringJoiner row = new StringJoiner("\t");
                // Columns are read by zero-based index in select order, matching the header.
                for (int i = 0; i < rs.getSelectColumns().size(); i++)
                {
                    row.add(show(rs.getData(i).getObject()));
                }
                System.out.println(row);
            }
            if (null != rs)
            {
                // Each result set is closed once its rows are printed, before the next result is
                // taken.
                rs.close();
            }
        }
    }

    /** @return NULL, 0x.. hex for bytes, else the value's text. */
    private static String show(Object value)
    {
        // A byte array prints as "0x" plus lowercase hex, the same form wrap accepts for binary
        // input.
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
            // An ErrorException prints its SQL state in brackets before the message; any other
            // exception prints its toString.
            System.out.println(e instanceof ErrorException
                ? "ERROR [" + ((ErrorException) e).getSqlState() + "] " + e.getMessage() : "ERROR " + e);
            return false;
        }
    }

    /**
     * The connection calls these methods after it changes transaction state; each call prints one
     * TRANSACTION line.
     */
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
