package com.brameto.client.core;

import com.brameto.client.communication.ChimeManager;
import com.brameto.client.communication.IResponseListener;
import com.brameto.client.communication.KerberosInfo;
import com.brameto.client.communication.Message;
import com.brameto.client.communication.ResponseQueue;
import com.brameto.client.communication.SSLInfo;
import com.brameto.client.communication.ServerConnection;
import com.brameto.client.exceptions.SCMessageKey;
import com.brameto.client.protocol.ChimeRecord;
import com.brameto.client.protocol.PropertyUtils;
import com.brameto.client.protocol.ProtocolTools;
import com.brameto.client.protocol.Razor;
import com.brameto.client.protocol.RazorVariantKey;
import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.dsi.core.impl.DSIConnection;
import com.brameto.dsi.core.impl.DSIDriver;
import com.brameto.dsi.core.impl.DSILogger;
import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.dsi.core.utilities.AttributeDataMap;
import com.brameto.dsi.core.utilities.ConnPropertyKey;
import com.brameto.dsi.core.utilities.ConnSettingRequestMap;
import com.brameto.dsi.core.utilities.ConnSettingResponseMap;
import com.brameto.dsi.core.utilities.ConnectionSetting;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.dsi.exceptions.BadPropertyKeyException;
import com.brameto.dsi.exceptions.IncorrectTypeException;
import com.brameto.dsi.exceptions.NumericOverflowException;
import com.brameto.dsi.utilities.DSIMessageKey;
import com.brameto.support.ILogger;
import com.brameto.support.LogUtilities;
import com.brameto.support.Pair;
import com.brameto.support.SettingReader;
import com.brameto.support.Warning;
import com.brameto.support.WarningCode;
import com.brameto.support.exceptions.ErrorException;
import com.brameto.support.exceptions.ExceptionType;
import com.brameto.support.security.ICredentials;
import com.brameto.support.security.ISecurityContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class SCConnection extends DSIConnection
{
    private static final AtomicInteger s_logNumber = new AtomicInteger(1);
    /**
     * The prefix of the generated log file.
     */
    private static final String LOG_PREFIX_NAME = "JDBCClientDSII_connection_";
    private final static String PACKAGE = SCConnection.class.getPackage()
        .toString();
    private final static String CLASS = "SCConnection";
    private final static String SLASH = "/";

    /**
     * Client only connection settings.
     */
    private final HashSet<String> m_clientConnSettings;
    private final HashMap<RazorVariantKey, ErrorException> m_errorProperties;
    private final AttributeDataMap m_customProperties;
    private final StmtHandleGenerator m_hgen;
    private ILogger m_log;
    private ServerConnection m_connection = null;
    private ICredentials m_credentials;
    private boolean m_closed;
    private HashMap<RazorVariantKey, Variant> m_cachedProperties;
    private KerberosInfo m_kerbInfo;

    /**
     * Connection properties that are only set locally and never sent to the server.
     */
    private static HashSet<Integer> s_sendBlacklist = new HashSet<Integer>();

    protected SCConnection(SCEnvironment environment, 
                           ICredentials credentials) throws ErrorException
    {
        super(environment);

        m_credentials = credentials;
        m_closed = false;
        m_hgen = new StmtHandleGenerator();
        m_errorProperties = new HashMap<RazorVariantKey, ErrorException>();
        m_customProperties = new AttributeDataMap();
        m_cachedProperties = new HashMap<RazorVariantKey, Variant>();

        // Settings named here are used by the client only. formatConnectionSettings removes them
        // before the LOGIN and BROWSE requests.
        m_clientConnSettings = new HashSet<String>();
        m_clientConnSettings.add("LoginTimeout");
        m_clientConnSettings.add("UseSsl");
        m_clientConnSettings.add("SSLCACertFile");
        m_clientConnSettings.add("TrustedStorePath");
        m_clientConnSettings.add("TrustedStorePassword");
        m_clientConnSettings.add("LogLevel");
        m_clientConnSettings.add("ServicePrincipalName");
        m_clientConnSettings.add("ConnectionTimeout");
        m_clientConnSettings.add("SSLAllowHostMismatch");
        m_clientConnSettings.add("UseIntegratedSecurity");
        m_clientConnSettings.add("LogNamespace");
        m_clientConnSettings.add("LogPath");
        m_clientConnSettings.add("URLServers");
        m_clientConnSettings.add("EnableClustering");
        m_clientConnSettings.add("ServiceName");
        m_clientConnSettings.add("ServiceClass");
    }

    /**
     * @see com.brameto.dsi.core.impl.DSIConnection#beginTransaction()
     */
    @Override
    public void beginTransaction() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(this.getConnectionLog());

        // Execute the protocol level call
        processTransaction(Razor.TransactionType.BEGIN);
    }

    /**
     * @see com.brameto.dsi.core.impl.DSIConnection#commit()
     */
    @Override
    public void commit() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(this.getConnectionLog());

        // Execute the protocol level call
        processTransaction(Razor.TransactionType.COMMIT);
    }

    /**
     * @see com.brameto.dsi.core.impl.DSIConnection#rollback()
     */
    @Override
    public void rollback() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(this.getConnectionLog());

        // Execute the protocol level call
        processTransaction(Razor.TransactionType.ROLLBACK);
    }

    public void cancel(Object owner)
    {
        m_connection.cancel(owner);
    }

    public void cancel(Object owner, long itemId)
    {
        m_connection.cancel(owner, itemId);
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(this.getConnectionLog());

        if (null != m_connection)
        {
            m_connection.close();
        }
        // Clearing the caches and setting m_closed makes open() false for good. Every later
        // sendRequest or connect then fails with CONNECTION_DEAD.
        m_errorProperties.clear();
        m_cachedProperties.clear();
        m_customProperties.clear();
        m_closed = true;
    }

    /**
     * @see com.brameto.dsi.core.impl.DSIConnection#connect(com.brameto.dsi.core.utilities.ConnSettingRequestMap)
     */
    @Override
    public void connect(ConnSettingRequestMap connSettingReqMap)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(this.getConnectionLog());

        // Check that we aren't closed already
        throwIfClosed();

        // Client-only settings are removed here, so they are never sent in the login message.
        Map<String, String> settings = formatConnectionSettings(connSettingReqMap);

        // Login must finish before doPropertyTransfer, which sends the cached properties and reads
        // server values over this connection.
        doLogin(settings);
        
        doPropertyTransfer();
    }

    @Override
    public IStatement createStatement() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(this.getConnectionLog());

        // Each statement gets a handle from m_hgen. A handle is reused only after the server's
        // FREE reply for it is done.
        return new SCStatement(this, m_hgen.generateHandle());
    }

    @Override
    public void disconnect()
    {
        // Disconnecting is handled the same way as closing.
        close();
    }

    /**
     * @see com.brameto.dsi.core.impl.DSIConnection#getCustomProperty(int)
     */
    @Override
    public Variant getCustomProperty(int key) throws ErrorException
    {
        // The flag passed here keeps custom keys apart from standard keys with the same number in
        // m_errorProperties and m_cachedProperties.
        RazorVariantKey custom = new RazorVariantKey(true, key);
        Variant ret;
        if (m_errorProperties.containsKey(custom))
        {
            throw m_errorProperties.get(custom);
        }

        ret = m_customProperties.getProperty(key);
        if (null == ret)
        {
            // Unlike standard properties, any custom key not yet cached is requested from the
            // server.
            ret = PropertyUtils.getPropertyFromServer(custom, this,
                                                      this.getLoginTimeout(),
                                                      m_connection, 
                                                      m_log,
                                                      getWarningListener(), 0);
            // Add this to our cached custom properties.
            if (null != ret)
            {
                m_customProperties.setProperty(key, ret);
            }
        }

        // The property cannot be found on the server.
        if (null == ret)
        {
            throw DSIDriver.s_DSIMessages.createGeneralException(
                DSIMessageKey.INVALID_PROPKEY.name(),
                ExceptionType.DEFAULT);
        }

        return ret;
    }

    /**
     * @see com.brameto.dsi.core.impl.DSIConnection#getCustomPropertyType(int)
     */
    @Override
    public int getCustomPropertyType(int key) throws ErrorException
    {
        // getCustomProperty either returns a value or throws, so the type is always read from a
        // non-null value.
        Variant customProp = getCustomProperty(key);

        assert null != customProp;
        return customProp.getType();
    }

    /**
     * @see com.brameto.dsi.core.impl.DSIConnection#getProperty(int)
     */
    @Override
    public Variant getProperty(int key) throws ErrorException
    {
        Variant ret;
        RazorVariantKey standard = new RazorVariantKey(false, key);

        // Connection status property.
        if (20 == key)
        {
            // If the connection is not open a fixed status value is returned.
            if (null == m_connection || !m_connection.isOpen() || m_closed)
            {
                try
                {
                    ret = new Variant(Variant.TYPE_UINT32, Long.valueOf(1L));
                }
                catch (Exception e)
                {
                    throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.INTERNAL_ERROR.name(), e);
                }
            }
            else
            {
                // If we are already connected just return the connection
                // property list.
                ret = m_connectionProperties.getProperty(key);
            }
        }
        else
        {
            // See if the property was requested previously and in error.
            if (m_errorProperties.containsKey(standard))
            {
                // The stored exception instance is rethrown, so repeated reads of a failed
                // property fail the same way until a set clears it.
                throw m_errorProperties.get(standard);
            }

            // Check if the property is already in our cache.
            ret = m_connectionProperties.getProperty(key);

            // See if we need to get it from the server.
            if (null == ret &&
                m_connection.getProtocolTools().isKnownConnProp(key))
            {
                // Only keys the protocol knows are fetched. A fetched value is cached, so later
                // reads do not go to the server.
                ret = PropertyUtils.getPropertyFromServer(
                    standard, this, this.getLoginTimeout(), m_connection, m_log,
                    getWarningListener(), 0);
                // Add this to our cached properties.
                if (null != ret)
                {
                    m_connectionProperties.setProperty(key, ret);
                }
            }

            // The property cannot be found on the server.
            if (null == ret)
            {
                throw DSIDriver.s_DSIMessages.createGeneralException(
                    DSIMessageKey.INVALID_PROPKEY.name(),
                    ExceptionType.DEFAULT);
            }
        }
        return ret;
    }

    @Override
    public ILogger getConnectionLog()
    {
        if (null == m_log)
        {
            // The log is created once per connection, on first use. The shared counter gives each
            // connection its own file: the first is JDBCClientDSII_connection_1.log and the second
            // JDBCClientDSII_connection_2.log.
            m_log = new DSILogger(LOG_PREFIX_NAME + Integer.toString(
                s_logNumber.getAndIncrement()) + ".log");
            m_log.setLocale(this.getLocale());
        }

        return m_log;
    }

    /**
    * @see com.brameto.dsi.core.impl.DSIConnection#isCustomProperty(int)
    */
    @Override
    public boolean isCustomProperty(int key)
    {
        // Any key outside ConnPropertyKey's key set counts as custom.
        return !ConnPropertyKey.keySet().contains(key);
    }

    public void releaseStatement(SCStatement statement)
    {
        // The handle is not free when this returns. It becomes reusable only when the FREE reply
        // is done.
        m_hgen.freeHandle(statement);
    }

    public ResponseQueue sendRequest(IResponseListener client,
                                     Object owner,
                                     ResizableByteBuffer request,
                                     Razor.OpCode code,
                                     final int timeout,
                                     boolean statement) throws ErrorException
    {
        // This is checked before every send, so nothing goes out once close has run or the server
        // connection is no longer open.
        throwIfClosed();
        
        return m_connection.sendRequest(
            client, owner, code, request, 
            timeout, statement);
    }

    public ResponseQueue sendRequest(Object owner,
                                     ResizableByteBuffer request,
                                     Razor.OpCode code,
                                     final int timeout,
                                     boolean statement) throws ErrorException
    {
        throwIfClosed();
        return m_connection.sendRequest(
            owner, code, request, 
            timeout, statement);
    }

    /**
     * @see com.brameto.dsi.core.impl.DSIConnection#setCustomProperty(int,
     *      com.brameto.dsi.core.utilities.Variant)
     */
    @Override
    public void setCustomProperty(int key, Variant value)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), key, value);

        // Check that the value is valid
        if (null == value)
        {
            throw DSIDriver.s_DSIMessages.createGeneralException(
                DSIMessageKey.INVALID_PROPMAP.name(),
                ExceptionType.DEFAULT);
        }
        RazorVariantKey propKey = new RazorVariantKey(true, key);

        // A new set clears any recorded failure for this key, so reads stop rethrowing it.
        m_errorProperties.remove(propKey);
        
        // check if the connection is closed
        if (!open())   
        {
            // Before the connection opens, the value is stored locally and cached.
            // doPropertyTransfer sends the cache after login.
            m_cachedProperties.put(propKey, value);
            m_customProperties.setProperty(key, value);
        }
        else
        {
            // send the property to the server.
            PropertyUtils.setPropertyOnServer(propKey, value, this,
                                              m_connection, 
                                              this.getLoginTimeout(),
                                              m_errorProperties,
                                              m_log, getWarningListener(), 
                                              m_customProperties, 0);
        }
    }

    /**
     * @see com.brameto.dsi.core.impl.DSIConnection#setProperty(int,
     *      com.brameto.dsi.core.utilities.Variant)
     */
    @Override
    public void setProperty(int key, Variant value) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(this.getConnectionLog(), key, value);
        
        // Check that the value is valid
        if (null == value)
        {
            throw DSIDriver.s_DSIMessages.createGeneralException(
                DSIMessageKey.INVALID_PROPMAP.name(),ExceptionType.DEFAULT);
        }
        
        RazorVariantKey propKey = new RazorVariantKey(false, key);
        m_errorProperties.remove(propKey);
        ProtocolTools tools = m_connection.getProtocolTools();

        // If the property is not known by the server or is in the blacklist
        // then just set it locally
        if (!tools.isKnownConnProp(key)
            || s_sendBlacklist.contains(key))
        {
            // Set the new value.
            m_connectionProperties.setProperty(key, value);
        }
        else
        {
            if (!open())
            {
                // As with custom properties, values set before the connection opens are cached for
                // doPropertyTransfer.
                m_connectionProperties.setProperty(key, value);
                m_cachedProperties.put(propKey, value);
            }
            else
            {
                // Send this to the server.
                PropertyUtils.setPropertyOnServer(propKey, value,
                    this, m_connection, this.getLoginTimeout(), 
                    m_errorProperties, m_log, getWarningListener(), 
                    m_connectionProperties, 0);
            }
        }
    }

    /**
     * @see com.brameto.dsi.core.impl.DSIConnection#toNativeSQL(java.lang.String)
     */
    @Override
    public String toNativeSQL(String sql) throws ErrorException
    {
        // Build NSQL Request Message
        final ResizableByteBuffer request =
            new ResizableByteBuffer();
        m_connection.getProtocolTools().getProtocol().writeNativeSQLMessage(
            request, sql);
        request.flip();

        // Send NSQL message
        final ResponseQueue responseQueue =  sendRequest(this, request,
           Razor.OpCode.NSQL, getConnectionTimeout(), true /* We want the message to go out now*/);

        // Parse NSQL Response
        class NSQLLoop extends ResponseQueue.DefaultLoop<String>
        {
            @Override
            protected String conditionTrue(Message response)
                throws ErrorException
            {
                // Parse and return the result
                return m_connection.getProtocolTools().getProtocol()
                    .parseNativeSQLResponse(response);
            }
        }
        NSQLLoop loop = new NSQLLoop();
        return loop.loop(responseQueue, Razor.OpCode.NSQL,
                            m_connection.getProtocolTools().getProtocol(),
                            getWarningListener());
    }

    /**
     * @see com.brameto.dsi.core.impl.DSIConnection#updateConnectionSettings(ConnSettingRequestMap)
     */
    @Override
    public ConnSettingResponseMap updateConnectionSettings(
        ConnSettingRequestMap connSettingReqMap) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(this.getConnectionLog(),
                                         connSettingReqMap);
        // This is the list we are going to return.
        ConnSettingResponseMap ret = new ConnSettingResponseMap();

        verifyOptionalSetting("UID",
                              connSettingReqMap,
                              ret);

        verifyOptionalSetting("PWD",
                              connSettingReqMap,
                              ret);

        verifyOptionalSetting("DriverLocale",
                              connSettingReqMap,
                              ret);
        
        // These are driver specific elements that we verify and add to the
        // ConnectionSettingsResponseMap.
        verifyOptionalSetting("LoginTimeout",
                              connSettingReqMap, ret);
        verifyOptionalSetting("ConnectionTimeout",
                              connSettingReqMap, ret);
        verifyOptionalSetting("EnableClustering",
                              connSettingReqMap, ret);
        
        // Check if the connection is open.
        if (null == m_connection || !m_connection.isOpen())
        {
            // Clearing the field makes createServerConnection loop until a new connection is made
            // or every address has failed.
            m_connection = null;
            // The order matters. The SPN guesses in loadKerberosInfo need the connected host and
            // port. doPreLogin fixes the protocol version and records the server's Kerberos
            // requirement. doKerberos needs both the client and the server requirement.
            createServerConnection(connSettingReqMap);
            loadKerberosInfo(connSettingReqMap);

            doPreLogin();
            doKerberos();
        }

        // Check if there are any more settings to transfer
        doSettingsNegotiation(connSettingReqMap, ret);

        return ret;
    }

    /**
     * Gets the protocol tools relevant to this connection.
     */
    public ProtocolTools getProtocolTools()
    {
        return m_connection.getProtocolTools();
    }

    public int getConnectionTimeout()
    {
        // Default value is 0 which means there is no timeout
        int ret = 0;
        String val = 
            SettingReader.readSetting("ConnectionTimeout");
        
        // Check if there is a setting.
        if (null != val)
        {
            try
            {
                int timeout = Integer.valueOf(val);
                // Only a positive integer replaces the default. "30" gives 30, "0" or "-5" give 0,
                // and "abc" gives 0 after an error is logged.
                if (0 < timeout)
                {
                    ret = timeout;
                }
            }
            catch (NumberFormatException e)
            {
                LogUtilities.logError(SCDriver.s_SCExceptionBuilder
                        .createGeneralException(
                            SCMessageKey.PROPERTY_SERVER_TIMEOUT.name()),
                            this.getConnectionLog());
            }
        }
      
        return ret;
    }
    
    public int getLoginTimeout()
    {
        // Default value is 60 seconds.
        int ret = 60;
        String val = SettingReader.readSetting(
                "LoginTimeout");
        if (null != val)
        {
            try
            {
                // Unlike getConnectionTimeout, any parsed integer is used as is, including zero or
                // a negative value. Only unparsable text keeps 60.
                ret = Integer.valueOf(val);
            }
            catch (NumberFormatException e)
            {
                // Suppress the error, ret defaults to 60.
            }
        }
        
        return ret;
    }

    /**
     * Notifies the transaction listener of the given transaction state.
     *
     * @param state State of the transaction received from the server
     * @throws ErrorException
     */
    public void notifyTransactionState (Razor.TransactionState state)
            throws ErrorException
    {
        switch (state)
        {
            // The META and NOMETA variants of a state are handled the same. Any state not listed
            // is rejected as a protocol error.
            case COMMITTED_NOMETA:
            case COMMITTED_META:
                m_transactionListener.notifyCommit();
                break;
            case ROLLBACK_NOMETA:
            case ROLLBACK_META:
                m_transactionListener.notifyRollback();
                break;
            case STARTED:
                m_transactionListener.notifyBeginTransaction();
                break;
            default:
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.COMM_PROTOCOL_ERR.name(),
                        "Unexpected transaction state: " + state.name());
        }
    }
    
    /**
     * Gets the server connection specific to this connection.
     */
    public ServerConnection getServerConnection()
    {
        return m_connection;
    }

    private void createServerConnection(ConnSettingRequestMap connSettingReqMap)
        throws ErrorException
    {
        boolean clustering = false;

        // Check if the connection setting request map contains an
        // EnableClustering property
        Variant clustVar = 
            connSettingReqMap.getProperty(
                "EnableClustering");
        if (null != clustVar)
        {
            String clustStr = clustVar.getString();
            // Only "true" in any case, or exactly "1", enables clustering; "yes" does not.
            if (clustStr.equalsIgnoreCase("true")
                || clustStr.equals("1"))
            {
                clustering = true;
            }
        }

        // Get the server list and parse each entry into a host name
        // and port number
        List<Pair<String, Integer>> parsedServers = parseServers(connSettingReqMap);

        // Declare the externally owned server list
        List<ChimeRecord> serverList = null;

        // Check if clustering is enabled.
        if (clustering)
        {
            // Use the CHIME to get a list of servers in place of the
            // parsed server list.
            serverList = ChimeManager
                .getServerAddressList(parsedServers, getLoginTimeout(),
                                      getConnectionLog());
            // With the parsed list set to null, getAddress draws addresses only from the CHIME
            // list.
            parsedServers = null;
        }

        StringBuilder errorServers = new StringBuilder();
        // Loop through the server addresses and attempt to create a
        // connection to the host
        while (null == m_connection)
        {
            // getAddress returns null once the list in use is empty, which ends the loop. Parsed
            // servers are removed as they are tried, so each entry is tried once, in the given
            // order.
            Pair<String, Integer> address = getAddress(parsedServers, serverList);
            if (null == address)
            {
                break;
            }

            try
            {
                m_connection = new ServerConnection(address,
                                                    getWarningListener(),
                                                    getConnectionLog(), this,
                                                    createSSLInfo(connSettingReqMap));
            }
            catch (ErrorException e)
            {
                // Failed addresses are joined with ", " for the final error, for example "a:1,
                // b:2".
                if (0 != errorServers.length())
                {
                    errorServers.append(", ");
                }
                errorServers.append(address.toString());
                m_log.logWarning(PACKAGE, CLASS, "createServerConnection",
                                 "Attempt to connect to " + address + 
                                 " failed.");
            }
        }

        // This is reached when every address failed or the list was empty. In the empty case the
        // error text is empty.
        if (m_connection == null)
        {
            // Failed to connect.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.CONNECT_FAILURE.name(), errorServers.toString());
        }
    }

    private Pair<String, Integer> getAddress(List<Pair<String, Integer>> servers,
                                             List<ChimeRecord> serverList)
    {
        Pair<String, Integer> addressPair = null;

        if (null != serverList)
        {
            if (0 == serverList.size())
            {
                return null;
            }
            addressPair = ChimeManager.getServerAddress(serverList);
        }
        else
        {
            if (0 == servers.size())
            {
                return null;
            }
            // remove(0) consumes the list, so the same parsed entry is never retried.
            addressPair = servers.remove(0);
        }

        return addressPair;
    }
    
    /**
     * Get the kerberos setting requested by the user and also set the
     * Service Principle Name if provided.
     * 
     * @param connSettingReqMap The map containing all the connection settings,
     *            required for form connection to the server.
     */
    private void loadKerberosInfo(ConnSettingRequestMap connSettingReqMap)
    {
        // Get the current option setting.
        Variant optionValue = getOptionalSetting("UseIntegratedSecurity",
                                                 connSettingReqMap);
        // The option wasn't set, we go with the default kerberos disabled.
        if (null == optionValue)
        {
            m_kerbInfo = new KerberosInfo(Razor.KerberosOptions.KERBEROS_DISABLED);
            // With no UseIntegratedSecurity setting, no principal names are generated at all.
            return;
        }
        else
        {
            String option = optionValue.getString();
            // Get the Kerberos option setting.
            if (Boolean.TRUE.toString().equalsIgnoreCase(option) ||
                "t".equalsIgnoreCase(option) ||
                "1".equalsIgnoreCase(option) ||
                "yes".equalsIgnoreCase(option) ||
                "y".equalsIgnoreCase(option) ||
                "enabled".equalsIgnoreCase(option))
            {
                m_kerbInfo = new KerberosInfo(Razor.KerberosOptions.KERBEROS_OPTIONAL);
            }
            else if (option.equalsIgnoreCase("required"))
            {
                m_kerbInfo = new KerberosInfo(Razor.KerberosOptions.KERBEROS_REQUIRED);
            }
            else
            {
                // security is disabled for all other values.
                m_kerbInfo = new KerberosInfo(Razor.KerberosOptions.KERBEROS_DISABLED);
            }
        }

        // Get the SPN value.
        optionValue = getOptionalSetting("ServicePrincipalName",
                                         connSettingReqMap);
        // If we don't find an SPN then we need to try and guess at it.
        if (null == optionValue || null == optionValue.getString() ||
            optionValue.getString().isEmpty())
        {
            // SPN candidates are built from m_connection, so createServerConnection must have
            // succeeded before this runs.
            generateSPNPatterns(connSettingReqMap);
        }
        else
        {
            m_kerbInfo.addPrincipalName(optionValue.getString());
        }
    }

    /**
     * Generates candidate service principal names from the service class, the
     * host, the port and the service name, in case no SPN was specified in the
     * connection string.
     * 
     * @param connSettingReqMap The map containing all the connection settings.
     */
    private void generateSPNPatterns(ConnSettingRequestMap connSettingReqMap)
    {
        String serviceClass = null;
        Variant setting = connSettingReqMap.getProperty("ServiceClass");
        if (null != setting)
        {
            serviceClass = setting.getString();
        }

        // Verify the parsed string.
        if (null == serviceClass || serviceClass.isEmpty())
        {
            // An absent or empty ServiceClass falls back to the branding default.
            serviceClass = SCDriverBranding.getServiceClass();
        }

        StringBuffer buffer = new StringBuffer();
        // The same buffer is extended, so the second string contains the first. With service class
        // "svc", host "db1" and port 1234, the names are "svc/db1" and "svc/db1:1234". With
        // service name "n", "svc/db1/n" and "svc/db1:1234/n" are also added, in that order.
        String serviceHostString = buffer.append(serviceClass).append(SLASH)
            .append(m_connection.getHost()).toString();
        // Add the no port SPN.
        m_kerbInfo.addPrincipalName(serviceHostString);
        String serviceHostPortString = buffer.append(':')
            .append(m_connection.getPort()).toString();
        m_kerbInfo.addPrincipalName(serviceHostPortString);

        String serviceName = null;
        setting = connSettingReqMap
            .getProperty("ServiceName");
        if (null != setting)
        {
            serviceName = setting.getString();
        }

        if (null == serviceName || serviceName.isEmpty())
        {
            serviceName = SCDriverBranding.getServiceName();
        }

        // Name-based SPNs are added only if a service name exists after the branding fallback.
        if ((null != serviceName) && !serviceName.isEmpty())
        {
            // The first one we check is serviceHostString + serviceName.
            m_kerbInfo.addPrincipalName(serviceHostString + SLASH + serviceName);
            // And finally we add the serviceHostPortString + serviceName;
            m_kerbInfo.addPrincipalName(serviceHostPortString + SLASH + serviceName);
        }
    }

    /**
     * Creates a new SSL info object to manage the SSL related settings.
     * 
     * @param connSettingReqMap The map containing all the connection settings,
     *            required for form connection to the server.
     * @return A new SSLInfo object
     * @throws ErrorException
     */
    private SSLInfo createSSLInfo(ConnSettingRequestMap connSettingReqMap) throws ErrorException
    {
        // Get the SSL option setting.
        Variant optionValue = getOptionalSetting("UseSsl",
                                                 connSettingReqMap);

        boolean useSSL = false;
        // If the setting doesn't exist then we know that we don't use SSl.
        if (null == optionValue)
        {
            return new SSLInfo();
        }
        else
        {
            // Work out whether SSL is required or only enabled.
            String option = optionValue.getString();
            // Get the SSL option setting.
            if (Boolean.TRUE.toString().equalsIgnoreCase(option) ||
                "t".equalsIgnoreCase(option) ||
                "1".equalsIgnoreCase(option) ||
                "yes".equalsIgnoreCase(option) ||
                "y".equalsIgnoreCase(option) ||
                "required".equalsIgnoreCase(option))
            {
                useSSL = true;
            }

            boolean enabled = option.equalsIgnoreCase("ENABLED");

            // If we are not using SSL or not doing server enabled SSL then nothing more needs
            // to be done.
            if (!useSSL && !enabled)
            {
                // Any other value, such as "false", behaves as if UseSsl were absent.
                return new SSLInfo();
            }
        }

        // Get the option allowing a host name mismatch on the SSL certificate.
        boolean allowHostMismatch = false;
        optionValue = getOptionalSetting("SSLAllowHostMismatch",
                                         connSettingReqMap);
        if (null != optionValue)
        {
            // Only the exact string "1" sets the flag; "true" or "yes" leave it false.
            if (optionValue.getString().equals("1"))
            {
                allowHostMismatch = true;
            }
        }

        // We cannot do host name checking in Java 6 so we must check which version of Java
        // we are under.
        try
        {
            String version = System.getProperty("java.version");
            
            // If we are under Java 6 we must ignore any option.
            if (!allowHostMismatch && version.startsWith("1.6"))
            {
                m_log.logWarning(PACKAGE, CLASS, "createSSLInfo", 
                                 "Host name matching not supported for Java 6.");
                allowHostMismatch = true;
            }
        }
        catch (Exception e)
        {
            m_log.logError(PACKAGE, CLASS, "createSSLInfo", "There was an error retrieving java.version");
        }

        // Get the Certificate File.
        String certificateFile = null;
        optionValue = getOptionalSetting("SSLCACertFile",
                                         connSettingReqMap);
        if (null != optionValue)
        {
            certificateFile = optionValue.getString();
        }

        // Get trusted store path value.
        String trustedStorePath = null;
        optionValue = getOptionalSetting("TrustedStorePath", 
                                         connSettingReqMap);
        if (null != optionValue)
        {
            trustedStorePath = optionValue.getString();
        }

        // Get trusted store password value.
        String trustedStorePass = null;
        optionValue = getOptionalSetting("TrustedStorePassword", 
                                         connSettingReqMap);
        if (null != optionValue)
        {
            trustedStorePass = optionValue.getString();
        }
        
        boolean allowExpired = false;
        optionValue = getOptionalSetting("SSLAllowExpiredCert",
                                         connSettingReqMap);
        if (null != optionValue)
        {
            // As with SSLAllowHostMismatch, only the exact string "1" enables this.
            if (optionValue.getString().equals("1"))
            {
                allowExpired = true;
            }
        }

        return new SSLInfo(trustedStorePath, trustedStorePass, certificateFile,
                           allowHostMismatch, allowExpired, useSSL
                                   ? Razor.SSLOptions.SSL_REQUIRED
                                   : Razor.SSLOptions.SSL_OPTIONAl);
    }

    private void doKerberos() throws ErrorException
    {
        // If the client and server do not support kerberos, then
        // kerberos is disabled.
        if (Razor.KerberosOptions.KERBEROS_DISABLED == m_kerbInfo.getClientRequirement() &&
            (Razor.KerberosOptions.KERBEROS_DISABLED == m_kerbInfo.getServerRequirement() ||
            Razor.KerberosOptions.KERBEROS_OPTIONAL == m_kerbInfo.getServerRequirement()))
        {
            return;
        }
        else if (Razor.KerberosOptions.KERBEROS_DISABLED == m_kerbInfo.getServerRequirement() &&
            Razor.KerberosOptions.KERBEROS_REQUIRED == m_kerbInfo.getClientRequirement())
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.KERBEROS_NOT_SUPPORTED.name());
        }
        else if (Razor.KerberosOptions.KERBEROS_DISABLED == m_kerbInfo.getClientRequirement() &&
            Razor.KerberosOptions.KERBEROS_REQUIRED == m_kerbInfo.getServerRequirement())
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.KERBEROS_NOT_ENABLED.name());
        }
        else if (Razor.KerberosOptions.KERBEROS_DISABLED == m_kerbInfo.getClientRequirement() ||
            Razor.KerberosOptions.KERBEROS_DISABLED == m_kerbInfo.getServerRequirement())
        {
            getWarningListener().postWarning( new Warning(
                    WarningCode.GENERAL_WARNING, SCMessageKey.KERBEROS_NOT_SUPPORTED.name()));
            return;
        }

        boolean authenticationSucceed = false;

        // Iterator over the principal names and use it to try form authentication
        // against the server.
        Iterator<String> nameItr = m_kerbInfo.principalNameItr();
        // Principal names are tried one after another until one succeeds. An exception for one
        // name is logged and the next name is tried. If none succeeds, the connect fails, even
        // when both sides only made Kerberos optional.
        while (!authenticationSucceed && nameItr.hasNext())
        {
            try
            {
                ISecurityContext ic = null;
                String principalName = nameItr.next();
                ic = m_credentials.getSecurityContext(principalName);
                ic.setRequestDelegation(true);
                ic.setRequestMutualAuthentication(true);
                if (tryAuthentication(ic))
                {
                    authenticationSucceed = true;
                }
            }
            catch (Exception e)
            {
                // Consume the exception so the remaining principal names
                // are tried.
                m_log.logWarning(PACKAGE, CLASS,"tryAuthentication",
                                 "Kerberos authentication attempt failed.");
            }
        }

        // If no principal name led to a successful authentication, throw an exception.
        if (!authenticationSucceed)
        {
            m_log.logError(PACKAGE, CLASS,"doKerberos",
                             "All Kerberos authentication attempts failed.");
                        
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.FAILED_IS_AUTH.name());
        }
    }

    /**
     * This helpers method will attempt and try the authentication using the passe security
     * context. It will return true if the authentication succeeded and false otherwise.
     * 
     * @param secCont A security context to be used for the authentication.
     * @return true if authentication succeeded and false otherwise.
     */
    private boolean tryAuthentication(ISecurityContext secCont)
    {
        boolean authenticationSucceeded = true;

        try
        {
            boolean done = false;
            ResizableByteBuffer bb = null;
            // First token initialize the security context.
            byte[] tmpToken = secCont.getToken();

            // Each client token goes out in a KERB request, and the token in the server's reply is
            // fed back into the security context. updateToken returning null ends the exchange.
            // Any exception along the way makes this method return false.
            while (!done)
            {
                bb = new ResizableByteBuffer();
                m_connection.getProtocolTools().getProtocol().writeKerberosMessage(bb,
                                                                                   tmpToken);
                bb.flip();
                ResponseQueue queue = sendRequest(
                                        this, bb, 
                                        Razor.OpCode.KERB,
                                        this.getConnectionTimeout(),
                                        true /* We want the message to go out now*/); 
                boolean messageDone = false;
                Message message;
                while (!messageDone)
                {
                    // Process the response
                    message = queue.poll(0);
                    // Any other message goes to the default handler. An exception from that
                    // handler ends this attempt as failed through the catch below.
                    if (Razor.OpCode.KERB == message.m_opCode)
                    {
                        byte[] secToken = 
                            m_connection.getProtocolTools().getProtocol()
                            .parseKerbResponse(message);
                        // Reinitialize the security context with the new token
                        // data provided by the server.
                        tmpToken = secCont.updateToken(secToken);
                        // Null means that we have finished.
                        if (null == tmpToken)
                        {
                            done = true;
                        }
                    }
                    else
                    {
                        m_connection.getProtocolTools().getProtocol().handleDefaultMessages(
                            message, getWarningListener(), true);
                        
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // In case an exception occurs, we know that the login
            // failed, and we change authenticationSucceeded to false.
            authenticationSucceeded = false;
            m_log.logWarning(PACKAGE, CLASS, "tryAuthentication",
                             "Kerberos authentication attempt failed.");
        }
        return authenticationSucceeded;
    }

    private void doLogin(Map<String, String> connSettingsMap)
            throws ErrorException
    {
        ResizableByteBuffer bb = new ResizableByteBuffer();
        m_connection.getProtocolTools().getProtocol().writeLoginMessage(
            bb, connSettingsMap);
        bb.flip();
        ResponseQueue queue = sendRequest(
                                this, 
                                bb, 
                                Razor.OpCode.LOGIN,
                                this.getLoginTimeout(),
                                true /* We want the message to go out now*/); 

        class LoginLoop extends ResponseQueue.DefaultLoop<Void>
        {
            @Override
            protected Void conditionTrue(Message response)
                    throws ErrorException
            {
                // Get the server login settings into a map.
                Map<String, ?> loginResults =
                    m_connection.getProtocolTools().getProtocol().parseLoginResponse(
                        response);

                byte[] workerId =
                    (byte[]) loginResults.get("worker");

                byte[] connId =
                    (byte[]) loginResults.get("conn");

                byte[] cloneTokenKey =
                    (byte[]) loginResults.get("cloneKey");

                byte[] encryptKey =
                    (byte[]) loginResults.get("encryptKey");

                byte[] signKey =
                    (byte[]) loginResults.get("signKey");


                // All five values must be present. If any is missing, the login fails with a
                // protocol error and nothing is stored.
                if (null != workerId && null != connId && null != cloneTokenKey
                    && null != encryptKey && null != signKey)
                {
                    // Store the login settings on the server connection.
                    m_connection.setLoginSettings(workerId, connId,
                                                  cloneTokenKey, encryptKey,
                                                  signKey);
                }
                else
                {
                    throw SCDriver.s_SCExceptionBuilder
                        .createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR
                            .name(), "Received incorrect login values from "
                                     + "the server.");
                }
                return null;
            }            
        }
        LoginLoop loop = new LoginLoop();
        loop.loop(queue, Razor.OpCode.LOGIN, m_connection.getProtocolTools().getProtocol(),
                        getWarningListener());
    }

    private void doPreLogin() throws ErrorException
    {
        final ArrayList<String> expectedRazorProperties = new ArrayList<String>();
        HashMap<String, Variant> preSetMap = new HashMap<String, Variant>();

        updateGetSetValues(expectedRazorProperties, preSetMap);

        ResizableByteBuffer preSetRequestBuffer = new ResizableByteBuffer();
        ResizableByteBuffer preGetRequestBuffer = new ResizableByteBuffer();
        
        m_connection.getProtocolTools().getProtocol().writePreSetMessage(
                preSetRequestBuffer, preSetMap);
        m_connection.getProtocolTools().getProtocol().writePreGetMessage(
                preGetRequestBuffer, expectedRazorProperties);

        preSetRequestBuffer.flip();
        preGetRequestBuffer.flip();

        // PRESET and PREGET are both sent before either reply is read. The replies are then read
        // in that same order.
        final ResponseQueue preSetQueue = sendRequest(
                                            this, 
                                            preSetRequestBuffer, 
                                            Razor.OpCode.PRESET,
                                            this.getLoginTimeout(),
                                            true /* We want the message to go out now*/);
        final ResponseQueue preGetQueue = sendRequest(
                                            this, 
                                            preGetRequestBuffer, 
                                            Razor.OpCode.PREGET,
                                            this.getLoginTimeout(),
                                            true /* We want the message to go out now*/);

        class PreSetLoop extends ResponseQueue.DefaultLoop<Boolean>
        {
            @Override
            protected Boolean conditionTrue(Message response)
                    throws ErrorException
            {
                boolean validVersion = false;

                // parse the response
                Map<String, Variant> preSetResponse =
                    m_connection.getProtocolTools().getProtocol().parsePreSetResponse(
                            response);

                Iterator<Map.Entry<String, Variant>> razorProperties =
                                                preSetResponse.entrySet().iterator();
                
                while (razorProperties.hasNext())
                {
                    Map.Entry<String, Variant> cur = razorProperties.next();

                    String key = cur.getKey();
                    Variant value = cur.getValue();

                    // A SLICKVERSION key in the reply means the server rejected the offered value,
                    // so the pre-login stops here.
                    if ("SLICKVERSION".equals(key))
                    {
                        getConnectionLog().logError(
                            PACKAGE, CLASS, "doPreLogin", 
                            "Server requires slick version: " + value.getString());
                        throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                                    SCMessageKey.SLICK_VERSION_NOT_SUPPORTED.name(), 
                                    value.getString());
                    }
                    else if ("RAZORVERSION".equals(key))
                    {
                        // set the version used by this razor connection
                        m_connection.setProtocolVersion(value.getString());
                        validVersion = true;
                    }
                    else
                    {
                        getConnectionLog().logInfo(PACKAGE, CLASS, "doPreLogin", 
                            String.format("Server sent extra property '%s' with value '%s'", 
                            key, value.getString()));
                    }
                }
                
                return validVersion;
            }
        }
        PreSetLoop preSetLoop = new PreSetLoop();
        boolean validVersion = preSetLoop.loop(preSetQueue, 
                                               Razor.OpCode.PRESET, 
                                               m_connection.getProtocolTools().getProtocol(),
                                               getWarningListener());

        // A reply without RAZORVERSION leaves the version unset, so the lowest known protocol
        // version is used instead.
        if (!validVersion)
        {
            m_connection.setProtocolVersion(ProtocolTools.getLowestVersion()
                .toString());
        }

        class PreGetLoop extends ResponseQueue.DefaultLoop<Void>
        {
            @Override
            protected Void conditionTrue(Message response)
                    throws ErrorException
            {
                // parse the response
                Map<String, Variant> preGetResponse = 
                            m_connection.getProtocolTools().getProtocol().parsePreGetResponse(response);
                // The reply is checked before it is read, so handlePreLoginGetResponse can rely on
                // the expected key being present.
                errorCheckGetResults(expectedRazorProperties, preGetResponse);
                handlePreLoginGetResponse(preGetResponse);
                return null;
            }
        }

        PreGetLoop preGetLoop = new PreGetLoop();
        preGetLoop.loop(preGetQueue, Razor.OpCode.PREGET, 
                        m_connection.getProtocolTools().getProtocol(), getWarningListener());
    }
    
    /**
     * The exception is stored, not thrown. It surfaces on the next read of that key.
     */
    private void setErrorProperty(RazorVariantKey key)
    {
        getConnectionLog().logError(PACKAGE, CLASS, "doPreLogin", 
                                    String.format("Setting: %s not supported", key.m_key));
        m_errorProperties.put(
                key,
                SCDriver.s_SCExceptionBuilder
                        .createGeneralException(
                                    SCMessageKey.PROPERTY_NOT_SUPPORTED.name(),
                                    new String[] {String.valueOf(key.m_key)}));
    }

    private void updateGetSetValues(List<String> expectedProperties, 
                                    Map<String, Variant> preSetMap)
            throws ErrorException 
    {
        try
        {
            // Tell the server which API type and version this driver uses.
            preSetMap.put("APITYPE",
                          getParentEnvironment().getProperty(4));
            preSetMap.put("APIVERSION",
                          getParentEnvironment().getProperty(7));
            // The highest version this client knows is offered. The server names the version to
            // use in the PRESET reply.
            preSetMap.put("RAZORVERSION", new Variant(Variant.TYPE_WSTRING, 
                                                      ProtocolTools.getHighestVersion().toString()));
            preSetMap.put("SLICKVERSION", new Variant(Variant.TYPE_INT32, Integer.valueOf(0)));
    
            // for retrieving the kerberos option settings from the server.        
            expectedProperties.add(String.valueOf(20));
        }
        catch (BadPropertyKeyException e)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException
                (SCMessageKey.INTERNAL_ERROR.name(), e);
        }
        catch (IncorrectTypeException e)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException
                (SCMessageKey.INTERNAL_ERROR.name(), e);
        }
        catch (NumericOverflowException e)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException
                (SCMessageKey.INTERNAL_ERROR.name(), e);
        }
    }

    private void handlePreLoginGetResponse(Map<String, Variant> pregetResponse)
            throws ErrorException 
    {
        try
        {
            // This key must match the one added to expectedProperties in updateGetSetValues.
            // errorCheckGetResults has already made sure it is present in the reply.
            long kerbVal = pregetResponse.get(
                                String.valueOf(20)).getLong();
    
            boolean required = false;
            boolean enabled = false;
            boolean insecure = false;
            // Bit 0 marks the server as accepting Kerberos. The top bit makes Kerberos required
            // and takes precedence. 0x40000000 is only read when the top bit is clear. For
            // example, 0x80000001 gives REQUIRED with fallback disallowed, 0x40000001 gives
            // OPTIONAL with fallback allowed, and 0 gives DISABLED.
            if (1L == (kerbVal & 0x00000001L))
            {
                enabled = true;
            }
            // Figure out the security requirement of the server.
            if (0x80000000L == (kerbVal & 0x80000000L))
            {
                required = true;
            }
            else if (0x40000000L == (kerbVal & 0x40000000L))
            {
                insecure = true;
            }
            if (insecure)
            {
                m_kerbInfo.setFallbackRule(KerberosInfo.FallBack.ALLOWED);
            }
            else
            {
                m_kerbInfo.setFallbackRule(KerberosInfo.FallBack.DISALLOWED);
            }
    
            // Set the server requirement based on the values.
            if (required)
            {
                m_kerbInfo.setServerRequirement(Razor.KerberosOptions.KERBEROS_REQUIRED);
            }
            else if (enabled)
            {
                m_kerbInfo.setServerRequirement(Razor.KerberosOptions.KERBEROS_OPTIONAL);
            }
            else
            {
                m_kerbInfo.setServerRequirement(Razor.KerberosOptions.KERBEROS_DISABLED);
            }
        }
        catch (IncorrectTypeException e)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException
                (SCMessageKey.INTERNAL_ERROR.name(), e);
        }
        catch (NumericOverflowException e)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException
                (SCMessageKey.INTERNAL_ERROR.name(), e);
        }
    }

    private void errorCheckGetResults(List<String> properties,
                                      Map<String, Variant> response) 
        throws ErrorException 
    {
        // The reply must hold exactly the requested keys. A missing key or any extra key fails.
        // For example, requesting one key and receiving two raises COMMUNICATION_ERROR.
        if (properties.size() != response.size())
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException
                (SCMessageKey.COMMUNICATION_ERROR.name());
        }
    
        Iterator<String> propertyIterator = properties.iterator();
        while (propertyIterator.hasNext())
        {
            String property = propertyIterator.next(); 
            if (!response.containsKey(property))
            {
                throw SCDriver.s_SCExceptionBuilder.createGeneralException
                    (SCMessageKey.COMMUNICATION_ERROR.name()); 
            }
        }
    }    

    /**
     * Transfer all of the properties to the server.
     * 
     * @throws ErrorException
     */
    private void doPropertyTransfer() throws ErrorException
    {
        ResponseQueue setResp = null;
        // Set all of the connection properties we have cached before login
        // on the server.
        Razor.OpCode setOpCode = m_connection.getProtocolTools().getLatest(
            Razor.OpCode.SET);
        // Properties set before the connection opened were only cached. They go to the server in
        // one SET request, ahead of the GET below.
        if (!m_cachedProperties.isEmpty())
        {
            ResizableByteBuffer bb = new ResizableByteBuffer();
            m_connection.getProtocolTools().getProtocol().writeSetMessage(
                    bb, 0L, m_cachedProperties);
            bb.flip();
            setResp = sendRequest(
                this, bb, 
                setOpCode,
                this.getLoginTimeout(),
                true /* We want the message to be sent. */);
        }

        // Request the connection properties from the server.
        List<RazorVariantKey> allProps = new ArrayList<RazorVariantKey>();
        allProps.add(new RazorVariantKey(false, 0));

        ResizableByteBuffer bb = new ResizableByteBuffer();
        m_connection.getProtocolTools().getProtocol().writeGetMessage(
                bb, 0L, allProps);
        bb.flip();

        Razor.OpCode getOpCode = m_connection.getProtocolTools().getLatest(
            Razor.OpCode.GET);
        ResponseQueue getResp = sendRequest(
                                    this, bb, 
                                    getOpCode,
                                    this.getLoginTimeout(),
                                    true /* We want the message to be sent. */);


        // Handle the response to the cached property SET first.
        if (null != setResp)
        {
            // The SET reply is drained before the GET reply, so values reported by GET overwrite
            // those just applied from the cache.
            handleSetRespForCachedProps(setResp, setOpCode);
        }

        // Loop through the connection properties returned from the server
        // and set up local values.
        boolean done = false;
        while (!done)
        {
            // Process the get operation op code
            Message response = getResp.poll(0);
            if (response.m_opCode == getOpCode)
            {
                // Parse the response.
                Map<RazorVariantKey, Variant> getPropResp =
                    m_connection.getProtocolTools().getProtocol().parseGetResponse(response);
    
                Iterator<Map.Entry<RazorVariantKey, Variant>> propItr = getPropResp.entrySet().iterator();
                while (propItr.hasNext())
                {
                    Map.Entry<RazorVariantKey, Variant> curProp = propItr.next();

                    int key = curProp.getKey().m_key;
                    Variant variant = curProp.getValue();

                    // A missing value or a null typed value marks an unsupported property.
                    if (null == variant || Variant.TYPE_NULL == variant.getType())
                    {
                        // The recorded exception is rethrown by later reads of this key until a
                        // new set removes it.
                        setErrorProperty(curProp.getKey());
                    }
                    else if (!curProp.getKey().m_isCustom)
                    {
                        m_connectionProperties.setProperty(key, variant);
                    }
                    else
                    {
                        // Save the custom property to our list.
                        m_customProperties.setProperty(key, variant);
                    }
                }
            }
            else
            {
                done = m_connection.getProtocolTools().getProtocol().handleDefaultMessages(
                    response, getWarningListener(), true);
            }
        }
    }

    private void handleSetRespForCachedProps(ResponseQueue setResp, Razor.OpCode setOpCode)
        throws ErrorException
    {
        // Loop through the set response and remove each key from the
        // cachedProperties; keys not in the response are then set locally.
        boolean done = false;
        while (!done)
        {
            // Process the set operation op code
            Message response = setResp.poll(0);
            if (response.m_opCode == setOpCode)
            {
                // Get the response.
                Map<RazorVariantKey, Variant> setPropResp =
                    m_connection.getProtocolTools().getProtocol().parseSetResponse(
                            response);
    
                Iterator<Map.Entry<RazorVariantKey, Variant>> propItr = 
                    setPropResp.entrySet().iterator();
                while (propItr.hasNext())
                {
                    Map.Entry<RazorVariantKey, Variant> curProp = propItr.next();
    
                    // Every key the server reports is removed from the cache. The key counts as
                    // failed if the reply value is null or its type differs from the value sent.
                    RazorVariantKey key = curProp.getKey();
                    Variant variant = curProp.getValue();
                    // Remove the entry from our list of cached properties.
                    Variant sentValue = m_cachedProperties.remove(key);                
    
                    // Check if the property was set correctly.
                    if (null==variant || sentValue.getType() != variant.getType())
                    {
                        setErrorProperty(curProp.getKey());
                    }
                    else if (curProp.getKey().m_isCustom)
                    {
                        // Property set correctly, add it to our custom
                        // property lookup table.
                        m_customProperties.setProperty(
                            curProp.getKey().m_key,
                            variant);
                    }
                    else
                    {
                        m_connectionProperties.setProperty(
                            curProp.getKey().m_key,
                            variant);
                    }
                }

                // Go through cached properties and anything that is left,
                // that didn't error out earlier will need to be set once.
                // This handles issues where the server only returns properties
                // that have set errors.
                Iterator<Map.Entry<RazorVariantKey, Variant>> cachedItr = 
                    m_cachedProperties.entrySet().iterator();
                // Cached keys the server did not report are taken as set and applied locally,
                // unless an error is already recorded for them. For example, if keys A and B are
                // cached and the reply only names A with a wrong type, A stays in error and B is
                // applied.
                while (cachedItr.hasNext())
                {
                    Map.Entry<RazorVariantKey, Variant> curProp = cachedItr.next();
                    int key = curProp.getKey().m_key;
                    Variant variant = curProp.getValue();
    
                    if (!m_errorProperties.containsKey(curProp.getKey()))
                    {
                        if (!curProp.getKey().m_isCustom)
                        {
                            m_connectionProperties.setProperty(key, variant);
                        }
                        else
                        {
                            m_customProperties.setProperty(key, variant);
                        }
                    }
                }
                // Clearing the cache means a later reconnect does not resend these values.
                m_cachedProperties.clear();
            }
            else
            {
                done = m_connection.getProtocolTools().getProtocol().handleDefaultMessages(
                    response, getWarningListener(), true);
            }
        }
    }

    /**
     * @see com.brameto.dsi.core.impl.DSIConnection#doReset()
     */
    @Override
    protected void doReset() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);

        throw DSIDriver.s_DSIMessages.createGeneralException(
                DSIMessageKey.NOT_IMPLEMENTED.name(),
                ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    private void doSettingsNegotiation(ConnSettingRequestMap connSettingReqMap,
                                       final ConnSettingResponseMap ret)
        throws ErrorException
    {
        // The BROWSE request carries the same filtered settings as LOGIN. The server's reply
        // settings are added to ret, next to those verified locally.
        Map<String, String> settings =
            formatConnectionSettings(connSettingReqMap);

        // Send the browse message.
        ResizableByteBuffer bb = new ResizableByteBuffer();
        m_connection.getProtocolTools().getProtocol().writeBrowseMessage(bb,
                                                                         settings);
        bb.flip();
        ResponseQueue queue = sendRequest(
                                this, bb, 
                                Razor.OpCode.BROWSE,
                                this.getLoginTimeout(),
                                true /* We want the message to go out now*/);

        
        class SettingsNegotLoop extends ResponseQueue.DefaultLoop<Void>
        {
            @Override
            protected Void conditionTrue(Message response) throws ErrorException
            {
                // Parse the response.
                ConnSettingResponseMap responseMap = m_connection.getProtocolTools()
                    .getProtocol().parseBrowseResponse(response);

                // Copy every setting of the response into the returned map.
                Iterator<String> keyItr = responseMap.getKeysIterator();
                while (keyItr.hasNext())
                {
                    String key = keyItr.next();
                    
                    // Get the property.
                    ConnectionSetting connSetting = responseMap.getProperty(key);

                    // Keys whose setting is null are skipped rather than copied into ret.
                    if (null == connSetting)
                    {
                        continue;
                    }

                    ret.setProperty(key, connSetting);
                }
                return null;
            }
        }
        SettingsNegotLoop loop = new SettingsNegotLoop();
        loop.loop(queue, Razor.OpCode.BROWSE, m_connection.getProtocolTools().getProtocol(),
                        getWarningListener());
    }

    private Map<String, String> formatConnectionSettings(
        ConnSettingRequestMap connSettingReqMap)
    {
        Map<String, String> settings = new HashMap<String, String>();
        Iterator<String> keyItr = connSettingReqMap.getKeysIterator();
        while (keyItr.hasNext())
        {
            String key = keyItr.next();
            
            // Driver specific properties are discarded at this point
            if (!m_clientConnSettings.contains(key))
            {
                // Each remaining value is sent in its string form. The same filtered map feeds
                // both the LOGIN and the BROWSE request.
                settings.put(key,
                             connSettingReqMap.getProperty(key).getString());
            }
        }
        return settings;
    }
    
    private List<Pair<String, Integer>> parseServers(
        ConnSettingRequestMap connSettingReqMap) throws ErrorException
    {
        // Get the server list, the setting is required.
        Variant sv = connSettingReqMap.getProperty(
                "URLServers");
        // URLServers is required, and a missing setting is reported as a null argument.
        if (null == sv)
        {
            throw SCDriver.s_SCExceptionBuilder
                .createGeneralException(SCMessageKey.INVALID_NULL_ARG_ERR.name(), 
                                        "URLServers");
        }
        // Entries are comma separated, and each must parse or the whole setting is rejected. An
        // empty string yields one empty entry, which parseServerEntry rejects.
        String urlServers = sv.getString();

        // Split the string using a comma delimiter to get the servers
        String[] serverArray = urlServers.split(",");

        List<Pair<String, Integer>> ret = new ArrayList<Pair<String, Integer>>(serverArray.length);
        for (String current : serverArray)
        {
            ret.add(parseServerEntry(current));
        }
        return ret;
    }
    
    private Pair<String, Integer> parseServerEntry(String server) throws ErrorException
    {
        int firstColon = -1;
        int lastColon = -1;
        boolean bracketed = false;
        int closeBracket = -1;
        String host = "";
        String port;
        int bogus = -1;

        int start = 0;
        int end = server.length() - 1;
        // Leading and trailing whitespace is skipped by index. end is inclusive, so the host and
        // port substrings below use last + 1.
        while (start < end && Character.isWhitespace(server.charAt(start)))
        {
            ++start;
        }
        while (start < end && Character.isWhitespace(server.charAt(end)))
        {
            --end;
        }

        // if the entire string is whitespace, fail
        if (start < end)
        {
            // Check if the server entry is by name or IP Address
            // by searching for an opening bracket.
            if (server.charAt(start) == '[')
            {
                bracketed = true;
                ++start;
            }
            int hostStart = start;
            int last = end;

            // firstColon keeps the first colon and lastColon the last, so the two are equal only when the
            // entry has exactly one colon. "db1:5000" splits into host and port. An unbracketed
            // "fe80::1" has several colons and is taken whole as the host, with no port.
            while (start <= end)
            {
                if (':' == server.charAt(start))
                {
                    if (-1 == firstColon)
                    {
                        // Remember the first colon.
                        firstColon = start;
                    }
                    lastColon = start;
                }
                if (']' == server.charAt(start))
                {
                    closeBracket = start;
                }
                ++start;
            }

            // parse out the port and hostname.
            if (bracketed)
            {
                if (-1 != closeBracket)
                {
                    host = server.substring(hostStart, closeBracket);
                    // A port is taken only when a colon follows ']' directly. "[::1]:5000" gives
                    // host "::1" and port 5000, while "[::1]" has no port.
                    if (lastColon == closeBracket + 1)
                    {
                        port = server.substring(lastColon + 1, last + 1);
                    }
                    else
                    {
                        // There is not a port.
                        port = "";
                    }
                }
                else
                {
                    // Malformed IP.
                    host = "";
                    port = "";
                }
            }
            else if (-1 != lastColon && lastColon == firstColon)
            {
                // A single colon separates the host and the port.
                port = server.substring(lastColon + 1, last + 1);
                host = server.substring(hostStart, lastColon);
            }
            else
            {
                // No port, or an IPv6 address without brackets.
                port = "";
                host = server.substring(hostStart, last + 1);
            }

            if (host.isEmpty())
            {
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.INVALID_SERVERS.name(), server);
            }

            int portNum = bogus;
            // With no port, the branding default port is used if supported; otherwise the entry is
            // rejected. A non-numeric port, as in "db1:abc", is rejected with the parse error as
            // its cause.
            if (port.isEmpty())
            {
                // If the driver supports default port and one can be retrieved, use it.
                if (SCDriverBranding.supportsDefaultPort())
                {
                    portNum = SCDriverBranding.getDefaultPort();
                }
                else
                {
                    throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.INVALID_SERVERS.name(), server);
                }
            }
            else
            {
                try
                {
                    portNum = Integer.valueOf(port);
                }
                catch (NumberFormatException e)
                {
                    throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.INVALID_SERVERS.name(), server, e);
                }
            }
            return new Pair<String, Integer>(host, portNum);
        }
        else
        {
            // Reached for entries that are empty or all whitespace.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INVALID_SERVERS.name(), server);
        }
    }
    
    /**
     * Send a transaction message, parse the response, check for success.
     *
     * @param transactionType The type of transaction to process.  
     * @throws ErrorException
     */
    private void processTransaction(Razor.TransactionType transactionType) 
            throws ErrorException
    {

        // Build the transaction message.
        final ResizableByteBuffer request = new ResizableByteBuffer();
        // Transaction requests use the connection timeout, while requests sent during login use
        // the login timeout.
        m_connection.getProtocolTools().getProtocol().writeTransMessage(
                request, transactionType);
        request.flip();

        // Send the transaction message and wait for a response.
        final ResponseQueue responseQueue = sendRequest(this, request,
                Razor.OpCode.TRANS, this.getConnectionTimeout(),
                true /* We want the message to go out now*/);

        // Parse the response, check for errors.
        ResponseQueue.DefaultLoop.loop(responseQueue, 
                m_connection.getProtocolTools().getProtocol(),
                getWarningListener());
    }

    private void throwIfClosed() throws ErrorException
    {
        if (!open())
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.CONNECTION_DEAD.name());
        }
    }

    private boolean open()
    {
        return !m_closed && null != m_connection && m_connection.isOpen();
    }

    /**
    * Generates unique statement handles for a Connection.
    */
    private final class StmtHandleGenerator implements IResponseListener {
        /** List of previously generated, now available handles */
        private final Queue<Long> m_disposed;
        /** A mapping from an FREE request id to the statement handle */
        private final Map<Long, Long> m_idMap;
        /** The value of the next handle to be generated */
        private long m_next;

        /**
         * Constructs a new <code>StmtHandleGenerator</code> instance.
         */
        public StmtHandleGenerator() {
            // List of statement handles that can be reused.
            m_disposed = new ArrayDeque<>();
            // Mapping of freed statement handles to their associated request ID.
            m_idMap = new HashMap<>();
            // The next handle value to hand out, from 1 to 9,223,372,036,854,775,807.
            m_next = 1L;
        }

        /**
         * Generates a new handle for this connection.
         *
         * @return A long representing the handle for the statement.
         */
        public synchronized long generateHandle() {
            // check if we can reuse a previous handle.
            if (m_disposed.isEmpty()) {
                // m_next is a long that starts at 1. Once Long.MAX_VALUE has been handed out, the
                // increment wraps it to Long.MIN_VALUE, and this resets it so handles stay positive.
                if (m_next < 1L) {
                    m_next = 1L;
                }

                return m_next++;
            } else {
                // Previous handle is free to reuse, return it.
                return m_disposed.poll();
            }
        }

        /**
         * Safely deletes a generated handle.  This operation transfers ownership of the handle to the
         * ResponseHandler to ensure no handles are reused until the underlying connection is also ready
         * to use the handle.  This operation must be called to ensure that all handles get cleared up.
         *
         * @param statement The statement whose handle will be disposed.
         */
        @SuppressWarnings("boxing")
        public synchronized void freeHandle(SCStatement statement) {
            ResizableByteBuffer bb = new ResizableByteBuffer();
            // Construct a free message and write it to the connection.
            m_connection.getProtocolTools().getProtocol().writeFreeMessage(bb, statement.getHandle());
            bb.flip();

            try {
                // The generator itself is passed as the listener, so handleDone below receives the
                // FREE reply and only then returns the handle to m_disposed. If sending fails
                // here, the failure is logged and the handle never goes back to the pool.
                ResponseQueue response = SCConnection.this.sendRequest(this, statement, bb, Razor.OpCode.FREE, 0, false);

                // Tie the request id to the generated Statement handle for later use.
                m_idMap.put(response.getRequestId(), statement.getHandle());
            } catch (ErrorException e) {
                // Free message wasn't sent correctly.
                SCConnection.this.getConnectionLog().logError(PACKAGE, "StmtHandleGenerator", "freeHandle",
                                                              String.format("Cannot free statement handle %d do to "
                                                                            + "communication error.", statement.getHandle()));
            }
        }

        /**
         * Called when a {@link Message} is done being handled. Free handles can now be reused.
         *
         * @param message The message that's done.
         */
        @Override
        public synchronized void handleDone(Message message) throws ErrorException {
            // get the statement handle for this message
            Long handle = m_idMap.remove(message.m_requestId);

            // Only freeHandle puts request ids into m_idMap, so every done message reaching this
            // listener is expected to have an entry.
            assert(null != handle);

            // add the message handle back to the list of free handles
            m_disposed.add(handle);
        }

        @Override
        public synchronized void handleResponse(Message message) throws ErrorException {
            // Do nothing
        }
    }

    static
    {
        // add any unsupported server properties here, extreme care must
        // be taken when adding to this list
        s_sendBlacklist.add(1);
        s_sendBlacklist.add(2);
        s_sendBlacklist.add(3);
        s_sendBlacklist.add(4);
        s_sendBlacklist.add(5);
        s_sendBlacklist.add(6);
        s_sendBlacklist.add(7);
        s_sendBlacklist.add(8);
        s_sendBlacklist.add(9);
        s_sendBlacklist.add(10);
        s_sendBlacklist.add(11);
        s_sendBlacklist.add(12);
        s_sendBlacklist.add(13);
        s_sendBlacklist.add(14);
        s_sendBlacklist.add(15);
        s_sendBlacklist.add(17);
        s_sendBlacklist.add(18);
        s_sendBlacklist.add(25);
        s_sendBlacklist.add(27);
        s_sendBlacklist.add(28);
        s_sendBlacklist.add(29);
        s_sendBlacklist.add(30);
        s_sendBlacklist.add(31);
        s_sendBlacklist.add(32);
        s_sendBlacklist.add(33);
        s_sendBlacklist.add(34);
        s_sendBlacklist.add(35);
        s_sendBlacklist.add(36);
        s_sendBlacklist.add(40);
        s_sendBlacklist.add(43);
        s_sendBlacklist.add(44);
        s_sendBlacklist.add(46);
        s_sendBlacklist.add(47);
        s_sendBlacklist.add(48);
        s_sendBlacklist.add(49);
        s_sendBlacklist.add(50);
        s_sendBlacklist.add(51);
        s_sendBlacklist.add(52);
        s_sendBlacklist.add(53);
        s_sendBlacklist.add(54);
        s_sendBlacklist.add(55);
        s_sendBlacklist.add(56);
        s_sendBlacklist.add(57);
        s_sendBlacklist.add(58);
        s_sendBlacklist.add(59);
        s_sendBlacklist.add(60);
        s_sendBlacklist.add(62);
        s_sendBlacklist.add(63);
        s_sendBlacklist.add(64);
        s_sendBlacklist.add(65);
        s_sendBlacklist.add(66);
        s_sendBlacklist.add(67);
        s_sendBlacklist.add(68);
        s_sendBlacklist.add(69);
        s_sendBlacklist.add(70);
        s_sendBlacklist.add(71);
        s_sendBlacklist.add(72);
        s_sendBlacklist.add(73);
        s_sendBlacklist.add(74);
        s_sendBlacklist.add(75);
        s_sendBlacklist.add(76);
        s_sendBlacklist.add(77);
        s_sendBlacklist.add(78);
        s_sendBlacklist.add(79);
        s_sendBlacklist.add(80);
        s_sendBlacklist.add(81);
        s_sendBlacklist.add(82);
        s_sendBlacklist.add(83);
        s_sendBlacklist.add(84);
        s_sendBlacklist.add(85);
        s_sendBlacklist.add(87);
        s_sendBlacklist.add(88);
        s_sendBlacklist.add(89);
        s_sendBlacklist.add(90);
        s_sendBlacklist.add(91);
        s_sendBlacklist.add(92);
        s_sendBlacklist.add(93);
        s_sendBlacklist.add(94);
        s_sendBlacklist.add(96);
        s_sendBlacklist.add(97);
        s_sendBlacklist.add(98);
        s_sendBlacklist.add(99);
        s_sendBlacklist.add(100);
        s_sendBlacklist.add(101);
        s_sendBlacklist.add(102);
        s_sendBlacklist.add(103);
        s_sendBlacklist.add(104);
        s_sendBlacklist.add(105);
        s_sendBlacklist.add(106);
        s_sendBlacklist.add(107);
        s_sendBlacklist.add(108);
        s_sendBlacklist.add(109);
        s_sendBlacklist.add(110);
        s_sendBlacklist.add(111);
        s_sendBlacklist.add(112);
        s_sendBlacklist.add(113);
        s_sendBlacklist.add(114);
        s_sendBlacklist.add(115);
        s_sendBlacklist.add(116);
        s_sendBlacklist.add(117);
        s_sendBlacklist.add(118);
        s_sendBlacklist.add(119);
        s_sendBlacklist.add(120);
        s_sendBlacklist.add(121);
        s_sendBlacklist.add(122);
        s_sendBlacklist.add(123);
        s_sendBlacklist.add(124);
        s_sendBlacklist.add(125);
        s_sendBlacklist.add(126);
        s_sendBlacklist.add(127);
        s_sendBlacklist.add(128);
        s_sendBlacklist.add(129);
        s_sendBlacklist.add(130);
        s_sendBlacklist.add(131);
        s_sendBlacklist.add(132);
        s_sendBlacklist.add(133);
        s_sendBlacklist.add(134);
        s_sendBlacklist.add(135);
        s_sendBlacklist.add(138);
        s_sendBlacklist.add(154);
        s_sendBlacklist.add(155);
        s_sendBlacklist.add(156);
        s_sendBlacklist.add(157);
        s_sendBlacklist.add(158);
        s_sendBlacklist.add(159);
        s_sendBlacklist.add(160);
        s_sendBlacklist.add(161);
        s_sendBlacklist.add(162);
        s_sendBlacklist.add(163);
        s_sendBlacklist.add(164);
        s_sendBlacklist.add(167);
        s_sendBlacklist.add(169);
        s_sendBlacklist.add(170);
    }
}
