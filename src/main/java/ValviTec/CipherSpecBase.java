package ValviTec;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base of the XML security components: the listener and context they were made with, the key
 * wrapping settings (RSA-OAEP instead of PKCS#1 v1.5; the id under which an EncryptedKey is kept
 * apart from the EncryptedData, empty to embed it), the XML input and output, the hash algorithm,
 * progress within a range, and the log that goes to reportMessage.
 */
class CipherSpecBase implements ProcessListener {
    protected final Object listener;
    protected final Object context;
    protected boolean oaep = false;
    protected String encryptedKeyId = "";

    // The XML to work on: a String, a byte[] (UTF-8) or an InputStream; read by readInput.
    Object dataSource = null;
    // With true, input comes in blocks through setPendingData and readInput adds dataSource to it.
    boolean blockMode = false;
    // Name of the selected hash algorithm (SHA1, SHA256, SHA512).
    protected TextBuffer hashName = new TextBuffer();

    private final TextBuffer input = new TextBuffer();
    private final TextBuffer output = new TextBuffer();
    private String result = "";
    private String contextPath = "";
    private boolean writeMode = false;
    private int options = 0;
    private int rangeLow = 0;
    private int rangeHigh = 100;
    private int start = 0;
    private int end = 100;

    CipherSpecBase(Object listener, Object context) {
        this.listener = listener;
        this.context = context;
    }

    public boolean isOaep() {
        return oaep;
    }

    public String getEncryptedKeyId() {
        return encryptedKeyId;
    }

    protected String getProperty(ConnectionParam property) throws CrmException2 {
        throw new CrmException2(601, "Unknown property: " + property.getValue());
    }

    public void fireStatus(int position, String message) {
    }

    public void reportMessage(String message) {
    }

    public void reportProgress(long stepsCompleted, int totalSteps, int bytesProcessed, boolean[] stop) {
    }

    public void reset() throws CrmException2 {
        input.clear();
        output.clear();
        result = "";
        contextPath = "";
        writeMode = false;
        rangeLow = 0;
        rangeHigh = 100;
    }

    /** 0 for SHA1, 2 for SHA256, 4 for SHA512, -1 for any other name. */
    int hashIdFor(String name) {
        return sameAlgorithm(name, "SHA1") ? 0 : sameAlgorithm(name, "SHA256") ? 2 : sameAlgorithm(name, "SHA512") ? 4 : -1;
    }

    void lookupHashName(int id, TextBuffer name) {
        if (id != 0 && id != 2 && id != 4) {
            throw new CrmException2(602, "The hash algorithm " + id + " is not supported.");
        }
        name.setText(id == 0 ? "SHA1" : id == 2 ? "SHA256" : "SHA512");
    }

    void selectHash(int id) {
        lookupHashName(id, hashName);
    }

    /** Names are the same ignoring case and dashes: RSA-SHA256 and rsasha256. */
    boolean sameAlgorithm(String a, String b) {
        return a.replace("-", "").equalsIgnoreCase(b.replace("-", ""));
    }

    int getOptions() {
        return options;
    }

    /** Reads dataSource as text into data, after the input already pending when in block mode. */
    void readInput(TextBuffer data) throws CrmException2 {
        String text;
        try {
            if (dataSource instanceof InputStream) {
                text = new String(((InputStream) dataSource).readAllBytes(), StandardCharsets.UTF_8);
            } else if (dataSource instanceof byte[]) {
                text = new String((byte[]) dataSource, StandardCharsets.UTF_8);
            } else {
                text = dataSource == null ? "" : dataSource.toString();
            }
        } catch (java.io.IOException e) {
            throw new CrmException2(e, 304, "Cannot read the input: " + CrmException2.messageOf(e));
        }
        data.setText((blockMode ? input.getText() : "") + text);
    }

    /** Clears the output of an earlier run. */
    void prepareInput() {
        output.clear();
    }

    void setPendingData(String data) {
        input.setText(data);
    }

    public String getPendingData() {
        return input.getText();
    }

    void setResult(String result) {
        this.result = result;
    }

    /** The XML the last run wrote. */
    String getResult() {
        return output.getText();
    }

    void setContext(String path) {
        this.contextPath = path;
    }

    TextBuffer getInputOptions() {
        return input;
    }

    TextBuffer getOutputOptions() {
        return output;
    }

    void setWriteMode(boolean writeMode) {
        this.writeMode = writeMode;
    }

    /** Reports percent of the way from low to high. */
    void updateProgress(int low, int high, int percent, int bytes) {
        reportProgress(low + (long) (high - low) * percent / 100, 100, bytes, new boolean[1]);
    }

    void setStart(int start) {
        this.start = start;
    }

    void setEnd(int end) {
        this.end = end;
    }

    void setRangeLow(int low) {
        rangeLow = low;
    }

    void setRangeHigh(int high) {
        rangeHigh = high;
    }

    int getRangeLow() {
        return rangeLow;
    }

    int getRangeHigh() {
        return rangeHigh;
    }

    void setStepProgress(int percent, int bytes) {
        updateProgress(rangeLow, rangeHigh, percent, bytes);
    }

    public void log(String message) {
        reportMessage(message);
    }

    void logDetail(String message) {
        reportMessage(message);
    }

    String formatNumber(String format, int value) {
        return format.replace("{0}", Integer.toString(value));
    }

    String formatText(String format, String value) {
        return format.replace("{0}", value);
    }

    boolean hasCertificate(Certificate2 cert) {
        return cert != null && cert.getX509() != null;
    }
}
