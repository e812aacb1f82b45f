package com.brameto.client;

import static org.junit.Assert.fail;

import com.brameto.client.core.SCDriver;
import com.brameto.dsi.core.impl.DSIConnection;
import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.dsi.core.interfaces.ITransactionStateListener;
import com.brameto.dsi.core.utilities.ConnSettingRequestMap;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.dsi.dataengine.interfaces.IResultSet;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.ExecutionContext;
import com.brameto.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.server.StandInServer;
import com.brameto.support.exceptions.ErrorException;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.Timeout;

/**
 * Starts stand-in servers on free loopback ports and joins the driver to them as the example
 * does; records warnings and transaction states; closes everything after each test.
 */
public abstract class ServerJobTestBase implements ITransactionStateListener
{
    /** A call that is expected to fail. */
    protected interface Call
    {
        void run() throws Exception;
    }

    /** A test that hangs fails instead of stalling the build. */
    @Rule
    public final Timeout m_timeout = Timeout.seconds(60);
    protected final List<String> m_warnings = Collections.synchronizedList(new ArrayList<>());
    protected final List<String> m_transactions = Collections.synchronizedList(new ArrayList<>());
    private final List<StandInServer> m_servers = new ArrayList<>();
    private final List<DSIConnection> m_connections = new ArrayList<>();

    /** @return a loopback port that nothing listens on, so it refuses connections. */
    protected static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /** Starts a server with the given key=value settings (port 0 unless given). */
    protected StandInServer server(String... settings) throws Exception
    {
        Map<String, String> map = new HashMap<>();
        for (String setting : settings)
        {
            map.put(setting.split("=", 2)[0], setting.split("=", 2)[1]);
        }
        StandInServer server = new StandInServer(map);
        m_servers.add(server);
        server.start();
        return server;
    }

    /** @return a new connection with this test as its warning and transaction listener. */
    protected DSIConnection connection() throws ErrorException
    {
        DSIConnection connection = new SCDriver().createEnvironment().createConnection();
        connection.setWarningListener(w -> m_warnings.add(w.getMessage()));
        connection.setTransactionStateListener(this);
        m_connections.add(connection);
        return connection;
    }

    /** @return the key=value pairs as connection settings. */
    protected static ConnSettingRequestMap settings(String... settings) throws ErrorException
    {
        ConnSettingRequestMap map = new ConnSettingRequestMap();
        for (String setting : settings)
        {
            map.setProperty(setting.split("=", 2)[0],
                new Variant(Variant.TYPE_WSTRING, setting.split("=", 2)[1]));
        }
        return map;
    }

    /** @return a connection after updateConnectionSettings and connect with the settings. */
    protected DSIConnection connect(String... settings) throws ErrorException
    {
        DSIConnection connection = connection();
        ConnSettingRequestMap map = settings(settings);
        connection.updateConnectionSettings(map);
        connection.connect(map);
        return connection;
    }

    /** @return the error the call fails with. */
    protected static ErrorException error(Call call) throws Exception
    {
        try
        {
            call.run();
        }
        catch (ErrorException e)
        {
            return e;
        }
        fail("no error");
        return null;
    }

    /** @return the executor of the SQL prepared on a new statement of the connection. */
    protected static IQueryExecutor prepare(DSIConnection connection, String sql) throws ErrorException
    {
        return connection.createStatement().createDataEngine().prepare(sql);
    }

    /**
     * Prepares and executes the SQL without parameters on a new statement.
     * @return the rows of its result set (getObject per column), or one row with the row count.
     */
    protected static List<List<Object>> run(DSIConnection connection, String sql) throws Exception
    {
        IStatement statement = connection.createStatement();
        try
        {
            IQueryExecutor executor = statement.createDataEngine().prepare(sql);
            executor.execute(new ExecutionContexts(List.of()), connection.getWarningListener());
            return rows(executor.getResults().next());
        }
        finally
        {
            statement.close();
        }
    }

    /** Executes the parameter rows (Long, String, byte[] or null values) and returns the result. */
    protected static ExecutionResult execute(DSIConnection connection, IQueryExecutor executor, Object[]... rows) throws Exception
    {
        List<ParameterMetadata> params = executor.getMetadataForParameters();
        ExecutionContexts contexts = new ExecutionContexts(params);
        for (Object[] row : rows)
        {
            List<ParameterInputValue> inputs = new ArrayList<>();
            for (ParameterMetadata p : params)
            {
                inputs.add(new ParameterInputValue(p, wrap(p.getTypeMetadata().getType(), row[inputs.size()])));
            }
            contexts.addContext(new ExecutionContext(inputs));
        }
        executor.execute(contexts, connection.getWarningListener());
        return executor.getResults().next();
    }

    protected static DataWrapper wrap(int sqlType, Object value) throws Exception
    {
        short type = (short) sqlType;
        DataWrapper data = new DataWrapper();
        if (value instanceof Long)
        {
            data.setInteger((Long) value);
        }
        else if (value instanceof String)
        {
            data.setData(type, (String) value);
        }
        else if (value instanceof byte[])
        {
            data.setData(type, (byte[]) value);
        }
        else
        {
            data.setNull(type);
        }
        return data;
    }

    /** @return the rows of a result set, or one row holding the row count. */
    protected static List<List<Object>> rows(ExecutionResult result) throws ErrorException
    {
        List<List<Object>> rows = new ArrayList<>();
        IResultSet rs = result.getResultSet();
        if (null == rs)
        {
            rows.add(List.of(result.getRowCount()));
        }
        while (null != rs && rs.moveToNextRow())
        {
            List<Object> row = new ArrayList<>();
            for (int i = 0; i < rs.getSelectColumns().size(); i++)
            {
                row.add(rs.getData(i).getObject());
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    public void notifyBeginTransaction()
    {
        m_transactions.add("begin");
    }

    @Override
    public void notifyCommit()
    {
        m_transactions.add("commit");
    }

    @Override
    public void notifyRollback()
    {
        m_transactions.add("rollback");
    }

    @After
    public void closeAll()
    {
        m_connections.forEach(DSIConnection::close);
        m_servers.forEach(StandInServer::stop);
    }
}
