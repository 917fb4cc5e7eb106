package ValviTec;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class represents a CRM connection.  It provides the connection-level
 * functions (such as connecting, tracing and reporting events).
 **/
public abstract class AbstractCrmConnection
        extends TcpServer {

    /**
     * The default timeout
     **/
    public static final int DEFAULT_TIMEOUT = 1000;

    /**
     * A tracker interface we'll use to notify of our status
     **/
    private ConnectionTracker tracker;

    /**
     * The databases this connection knows about
     **/
    private Vector<DatabaseEntry> databases;

    /**
     * The trace list this connection knows about
     **/
    private Vector<TraceEntry> traceEntries;

    /**
     * The current frame state, used by the sessions
     **/
    private int currentState;

    /**
     * Whether we've already done the one-time data
     * initialization
     **/
    private boolean initialized;

    /**
     * A mapping of sessions by connection id so we can update their
     * states when necessary
     **/
    private Hashtable sessions = new Hashtable();

    /**
     * Whether we were asked to log internal data trace information
     **/
    private boolean internalDataTrace;

    /**
     * A reference to our internal server settings.  This consolidates several
     * settings into a single object that this class can use to get its
     * information.
     **/
    private ServerSettings settings;

    /**
     * Whether transactions were enabled
     **/
    private boolean transactionsEnabled;

    /**
     * Whether grants were enabled
     **/
    private boolean grantEnabled;

    /**
     * Allow subclasses to construct this object
     **/
    protected AbstractCrmConnection(Object owner, Object session) {
        super(owner, session);

        // Cache the tracker if one was passed in

        if (owner instanceof ConnectionTracker)
            tracker = (ConnectionTracker) owner;

        // Initialization; a few of these fields will be set later
        databases = new Vector<DatabaseEntry>();
        traceEntries = null;
        currentState = -1;
        initialized = false;

        // One of our many duties is to 'translate' the properties associated
        // with this class into the language used internally by the server

        settings = new ServerSettings(this);

        internalDataTrace = false;

        transactionsEnabled = false;

        grantEnabled = false;

        // Select the connection mode

        setConnectionMode(2);
    }

    /**
     * The method returns the internal server settings that this class uses to
     * get a few values
     **/
    public ServerSettings getSettings() {
        return settings;
    }

    /**
     * Returns whether transactions were enabled
     **/
    public boolean isTransactionsEnabled() {
        return transactionsEnabled;
    }

    /**
     * Finds a database with the name passed in
     * @param databaseName The name of the database
     * @return A found database
     */
    public DatabaseEntry findDatabase(String databaseName) {
        if (null != databases) {
            for (int i = 0; i < databases.size(); i++) {
                DatabaseEntry oneDatabase =
                        databases.get(i);

                if (null == oneDatabase)
                    continue;

                if (databaseName.equalsIgnoreCase(oneDatabase.getName ()))
                    return oneDatabase;
            }
        }

        return null;
    }

    /**
     * Update the key value of specified database
     * @param databaseName The name of the database
     * @param keyValue The new key value of the database
     */
    public void setDatabaseValue(String databaseName, String keyValue) {
        DatabaseEntry proxiedDatabase =
                findDatabase(databaseName);

        if (null != proxiedDatabase)
            proxiedDatabase.setValue (keyValue);
    }

    /**
     * Add a trace entry to our list of entries
     * @param fileName The name of the file where entries will be stored
     * @param properties The properties of the entry
     */
    public void addTraceEntry(String fileName, String properties) {
        if (null == traceEntries)
            traceEntries = new Vector<TraceEntry>();

        TraceEntry oneTraceEntry =
                new TraceEntry("%", fileName,
                        TraceEntry.parseProperties (properties));

        traceEntries.add(oneTraceEntry);
    }

    /**
     * This method adds the specified database.
     * @param name The name of the database.
     * @param databaseName The name of the database on the server.
     */
    public void addDatabase(String name, String databaseName)
            throws CrmException2 {
        // First, check that we even have a name to check for

        if ((null == name) || ("" == name)) {
            throw new CrmException2(
                    MessageResources.format ("The database name cannot be empty."));
        }

        // Second, make sure it doesn't already exist:

        if (null != findDatabase(name)) {
            throw new CrmException2(
                    MessageResources.format ("The database '{0}' already exists.", new Object[]{name}));
        }

        DatabaseEntry oneDatabase = new DatabaseEntry(name, databaseName);

        databases.add(oneDatabase);
    }

    /**
     * It is necessary to perform some basic initialization tasks AFTER the
     * connection has been set but BEFORE any real actions occur
     * @throws CrmException2
     */
    public void initialize()
            throws CrmException2 {
        if (!initialized) {
            try {
                open(true);

                initialized = true;
            } catch (CrmException2 x) {
                throw new CrmException2(CrmException2.messageOf(x));
            }
        }
    }

    /**
     * Returns the value for the connection property requested
     * @param request The request naming the property to get or set
     * @return The value of the requested property, or an empty string
     */
    @Override
    protected String getConnectionProperty(ConnectionParam request) {
        // Before delegating up to our parent class, add or get any connection
        // properties that pertain to us

        if (request.nameMatches ("InternalDataTrace")) {
            // This is a boolean that determines whether sent/received messages
            // will be logged to the trace feature

            if (request.hasNoValue()) {
                return "" + internalDataTrace;
            }

            internalDataTrace = request.getBooleanValue();
        } else if (request.nameMatches ("EnableTransactions")) {
            // This is a Boolean property that indicates whether transactions
            // are enabled

            if (request.hasNoValue()) {
                return "" + transactionsEnabled;
            }

            transactionsEnabled = request.getBooleanValue();
        } else if (request.nameMatches ("RequireSSL")) {
            // This is a Boolean property that indicates whether the
            // connection uses SSL

            if (request.hasNoValue()) {
                return "" + isSslEnabled();
            }

            // Reset the SSL configuration when SSL is turned off

            if (!request.getBooleanValue())
                setSslSettings((SslSettings) null);
        } else if (request.nameMatches ("EnableGrant")) {
            // This is a Boolean property that indicates whether we
            // should take grants into account when returning the
            // database list

            if (request.hasNoValue()) {
                return "" + grantEnabled;
            }

            grantEnabled = request.getBooleanValue();
        } else {
            // It isn't one of our local properties, so give the connection settings
            // object a shot

            if (!settings.hasSetting(request.getName())) {
                // It doesn't appear to be one of our settings either, so give the
                // shared code a shot

                return super.getConnectionProperty(request);
            }

            settings.setSetting(request.getName(),
                    request.getValue());
        }

        return "";
    }

    /**
     * Returns "our" instance of the trace entry with the specified name
     * @param fileName The name of the file to locate; it will be compared
     *                 in a case-insensitive manner
     * @return The matching item or null if one can't be found
     */
    TraceEntry findTraceEntry(String fileName) {
        if ((null == traceEntries) || StringUtil.isNullOrEmpty (fileName))
            return null;

        synchronized (syncLock) {
            for (Iterator entries = traceEntries.iterator(); entries.hasNext();) {
                TraceEntry oneTraceEntry =
                        (TraceEntry) entries.next();

                if (fileName.equalsIgnoreCase(oneTraceEntry.getFileName()))
                    return oneTraceEntry;
            }
        }

        return null;
    }

    /**
     * Returns the list of databases available to the user
     * @param user The name of the user requesting the list
     * @return A list of databases
     */
    Vector<DatabaseEntry> listDatabases(String user) {
        Vector oneTableList = new Vector();

        if ((null == databases) || StringUtil.isNullOrEmpty(user))
            return oneTableList;

        synchronized (syncLock) {
            for (Iterator tables = databases.iterator(); tables.hasNext();) {
                DatabaseEntry oneDatabase =
                        (DatabaseEntry) tables.next();

                // If we are to take grants into account, we only return items
                // the current user has been granted access to; otherwise, they
                // all get returned

                if (grantEnabled && !oneDatabase.isGranted(user))
                    continue;

                oneTableList.add(oneDatabase);
            }
        }

        return oneTableList;
    }

    /**
     * Called when a server asks to be authorized; the certificate check's verdict in accepted stands
     * @param host The host making the request
     * @param type The type of request
     * @param subject The subject of the certificate
     * @param certificate The certificate
     * @param details The issuers of the certificate
     * @param accepted Whether we accept this server's certificate
     */
    public void authorizeServer(
            String host, String type, String subject, String certificate,
            String details, boolean[] accepted) {
    }

    /**
     * Empowers our tracker with the connection event
     * @param addr A human-readable formatted address in string form
     * @param code A status code indicating the success or failure of the
     *             event
     * @param message A status message for the event
     */
    @Override
    protected void onConnected(String addr, int code, String message) {
        if (null != tracker) {
            tracker.fireConnected(
                    addr,
                    code,
                    message);
        }
    }

    /**
     * Empowers our tracker with the connection request event
     * @param addr A human-readable formatted address in string form
     * @param code A status code for the event
     * @param accepted Whether we should accept the incoming connection
     */
    @Override
    protected void onConnectionRequest(String addr, int code, boolean[] accepted) {
        accepted[0] = true;

        if (null != tracker) {
            tracker.fireConnectionRequest
                    (addr, code, accepted);
        }
    }

    /**
     * Empowers our tracker with the disconnection event
     * @param addr A human-readable formatted address in string form
     * @param code A status code for the event
     * @param message A status message indicating details regarding the
     *                event
     */
    @Override
    protected void onDisconnected(String addr, int code, String message) {
        if (null != tracker) {
            tracker.fireDisconnected(
                    addr,
                    code,
                    message);
        }
    }

    /**
     * Empowers our tracker with the error event
     * @param addr A human-readable formatted address in string form
     * @param code A status code for the event
     * @param message A status message indicating details regarding the
     *                event
     */
    @Override
    protected void onError(String addr, int code, String message) {
        if (null != tracker) {
            tracker.fireError(
                    addr,
                    code,
                    message);
        }
    }

    /**
     * Empowers our tracker with the received data event
     * @param addr A human-readable formatted address in string form
     * @param data The received data
     */
    protected void onReceived(String addr, byte[] data) {
        if (null != tracker)
            tracker.fireReceived(addr, data);
    }

    /**
     * Empowers our tracker with the sent data event
     * @param addr A human-readable formatted address in string form
     * @param data The outgoing data
     */
    protected void onSent(String addr, byte[] data) {
        if (null != tracker)
            tracker.fireSent(addr, data);
    }

    public void logMessage(String addr, int direction, String message) {
        if (null != tracker) {
            if (0 == direction) {
                message = "Request: " + message;
            }
            else if (1 == direction) {
                message = "Response: " + message;
            }

            // Log the internal data trace entry

            tracker.fireLogs(3,
                    addr, 0, message, null, null);
        }
    }

    /**
     * Several methods along the way can attempt to set and/or query
     * session variables.  This event powers-up the tracker
     */
    public void onVariableChanged(String connId, String variable, String value) {
        synchronized (syncLock) {
            if (null != tracker) {
                tracker.fireVariableChanged
                    (connId, variable, value);
            }
        }
    }

    /**
     * Passes the client authentication event to the tracker
     */
    public void onClientAuthentication(String connId,
                                       byte[] requirements, String keyAlgorithm, String signatureAlgorithm,
                                       String subject, boolean[] authenticated) {
        if (null != tracker) {
            tracker.fireSSLClientAuthentication
                    (connId, requirements, keyAlgorithm, signatureAlgorithm, subject, authenticated);
        }
    }

    /**
     * Returns a connection/session derived from the base class connection; 
     * engines are responsible for creating an actual instance of the requested
     * session, which they can do with a call to newSession
     */
    @Override
    protected ConnectionWrapper createConnection(Socket socket, String addr) {
        // Create the session object

        ClientSession session = newSession(socket,
                addr);

        // Cache the session if it accepts the SSL setting

        if (session.enableSsl(isSslEnabled())) {
            // Cache the instance for future reference

            sessions.put(addr, session);
        }

        return session;
    }

    /**
     * Engines override this to create a new non-null session object
     */
    abstract ClientSession newSession(Socket socket, String addr);

    /**
     * Reset the initialization state if we're being torn-down
     * @throws CrmException2
     */
    @Override
    public void reset()
            throws CrmException2 {
        super.reset();

        synchronized (syncLock) {
            initialized = false;
        }
    }

    /**
     * Report the specified error both to our superclass and the tracker
     * @param connectionId The connection identifier used to derive the context
     * @param code A code indicating the type of error
     * @param message A description of the error
     */
    public void reportError(String connectionId, int code, String message) {
        super.onError(connectionId, code, message);

        if (null != tracker)
            tracker.fireError(connectionId, code, message);
    }

    /**
     * This should be called whenever a response is returned; the code then
     * logs it back
     * @param connId The connection identifier used to derive the context
     * @param data An object returned
     */
    public void logResponse(String connId, Object data) {
        if (data instanceof SqlErrorInfo) {
            // Report the error

            onError(connId, ((SqlErrorInfo) data).getCode(), ((SqlErrorInfo) data).getMessage());
        }

        // Trace, please?

        if (internalDataTrace) {
            if (data instanceof RawResponse) {
                // Get the original response
                Vector dataSet = ((RawResponse)data).getRawLines();

                StringBuilder buffer =
                        new StringBuilder();

                if (null != dataSet)
                {
                    for (int i = 0; i < dataSet.size(); i++) {
                        Object oneDataSet =
                                dataSet.get(i);

                        if (null != oneDataSet)
                            buffer.append(oneDataSet.toString()).append("\r\n");
                    }
                }

                if (buffer.length() > 0)
                    logMessage(connId, 1, buffer.toString());
            } else if (data instanceof UpdateResult) {
                logMessage(connId, 1, "OK");
            } else if (data instanceof CommandResult) {
                logMessage(connId, 1, "OK");
            }
        }
    }

    /**
     * Frame state is used across multiple sessions, so it must be updated
     * independently.
     * @param currentConnection The current connection identifier
     * @param state The state of the server
     */
    void updateState(String currentConnection, int state) {
        if (state != currentState) {
            // Update the internal state
            currentState = state;

            // Update all our sessions, except 'this' one

            for (Enumeration e = sessions.keys(); e.hasMoreElements();) {
                String connectionId =
                        (String) e.nextElement();

                if (!connectionId.equals(currentConnection)) {
                    ClientSession session =
                            (ClientSession) sessions.get(connectionId);

                    session.refreshState();
                }
            }
        }
    }

    /**
     * Returns whether we're doing SSL
     */
    private boolean isSslEnabled() {
        return (super.getSslSettings() != null);
    }

} // ABSTRACT CLASS
