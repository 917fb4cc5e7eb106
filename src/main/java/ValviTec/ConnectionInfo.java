package ValviTec;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The driver's internal connection: the connection properties, looked up by name in any case,
 * and the state the JDBC objects share (trial mode, runtime key check, logging).
 */
public class ConnectionInfo
{
    /** Connection property naming the connection a request belongs to. */
    public static final String CONNECTION_ID = "_userconnection";
    /** Connection value that is forwarded to each request when set. */
    public static final String SHARED_PROPERTY = "_warnings";

    public String url;
    public boolean runtimeChecked = false;
    /** No licence is installed, so every connection runs in trial mode. */
    public boolean trialMode = true;
    /** In trial mode, text values of rows past this count read "N/A-Trial Version". */
    public int trialRowLimit = 100;

    private final String product;
    private final Hashtable<String, String> properties = new Hashtable<String, String>();
    private boolean open = false;

    public ConnectionInfo() {
        this("");
    }

    public ConnectionInfo(String product) {
        this.product = product;
    }

    public void setProperty(String name, String value) {
        properties.put(name.toLowerCase(), value == null ? "" : value);
    }

    /** Returns the property's value, or null when it is not set. */
    public String getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    /**
     * Runs once every property is in place, and opens the connection.
     */
    public void initialize() throws Exception {
        open();
    }

    public void open() throws Exception {
        open = true;
        log(product + " connection opened.", 2);
    }

    public void close() {
        open = false;
    }

    /**
     * Appends the message to the Logfile when the connection's Verbosity is at least the
     * message's level.
     */
    public void log(String message, int level) {
        String logfile = getProperty("logfile");
        if (logfile == null || logfile.length() == 0 || level > verbosity()) {
            return;
        }
        try (FileWriter w = new FileWriter(logfile, true)) {
            w.write(message + System.lineSeparator());
        } catch (IOException e) {
            // Logging never fails the operation that logs.
        }
    }

    private int verbosity() {
        try {
            return Integer.parseInt(getProperty("verbosity").trim());
        } catch (Exception e) {
            return 1;
        }
    }
}
