/*
 * Holds the shared state of an XML security run and streams its XML through overridable hooks.
 * processInput gets the text from readInput, or from the pending input when that is empty, and
 * cuts it at each '<' into Chunks. It hands each Chunk to startElement through chunk, which sets
 * currentChunk so that getCurrentRule and getCurrentElementName can look at it during the call.
 * The default startElement copies every chunk to output unchanged; after the last chunk, validate
 * runs and output goes to outputPath when one is set. Progress and messages end in reportProgress
 * and reportMessage, which do nothing here.
 */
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

    /**
     * Pending block-mode input, set by setPendingData and put before dataSource by readInput; it
     * is also the fallback text of processInput.
     */
    private final TextBuffer input = new TextBuffer();
    /**
     * The XML a run writes, appended by writeText; processInput and prepareInput clear it before a
     * run.
     */
    private final TextBuffer output = new TextBuffer();
    private String result = "";
    private String contextPath = "";
    private boolean writeMode = false;
    private int options = 0;
    /**
     * The part of the 0 to 100 progress scale that setStepProgress maps a step's percent into;
     * reset restores the full scale.
     */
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
        // The base knows no property, so every call throws 601 naming the property's value.
        throw new CrmException2(601, "Unknown property: " + property.getValue());
    }

    public void fireStatus(int position, String message) {
    }

    public void reportMessage(String message) {
    }

    public void reportProgress(long stepsCompleted, int totalSteps, int bytesProcessed, boolean[] stop) {
    }

    public void reset() throws CrmException2 {
        // Only the run buffers, context path, write mode and progress range go back to their
        // defaults; dataSource, blockMode, hashName, targets, outputPath and the key wrapping
        // settings are kept.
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
        // Names go through sameAlgorithm, so "sha-256" gives 2, while "SHA384" gives -1.
        return sameAlgorithm(name, "SHA1") ? 0 : sameAlgorithm(name, "SHA256") ? 2 : sameAlgorithm(name, "SHA512") ? 4 : -1;
    }

    void lookupHashName(int id, TextBuffer name) {
        // Accepts only the ids hashIdFor yields, so -1 or 1 throws 602 and the name is left
        // unchanged.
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
        // Only dashes are removed, so underscores or spaces still make names differ.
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
                // The stream is read to its end, so a second run on the same InputStream gets
                // empty text.
                text = new String(((InputStream) dataSource).readAllBytes(), StandardCharsets.UTF_8);
            } else if (dataSource instanceof byte[]) {
                text = new String((byte[]) dataSource, StandardCharsets.UTF_8);
            } else {
                text = dataSource == null ? "" : dataSource.toString();
            }
        } catch (java.io.IOException e) {
            throw new CrmException2(e, 304, "Cannot read the input: " + CrmException2.messageOf(e));
        }
        // Outside block mode the pending input is ignored here, and dataSource alone becomes the
        // text.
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
        // Multiplies before dividing so that small fractions survive: low 20, high 60 and 50
        // percent give 20 + 40 * 50 / 100 = 40, whereas dividing first would give 20.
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
        // Maps percent into the range set by setRangeLow and setRangeHigh, which is 0 to 100 after
        // reset.
        updateProgress(rangeLow, rangeHigh, percent, bytes);
    }

    public void log(String message) {
        reportMessage(message);
    }

    void logDetail(String message) {
        reportMessage(message);
    }

    String formatNumber(String format, int value) {
        // Every "{0}" is replaced: "Step {0} of {0}" with 3 gives "Step 3 of 3".
        return format.replace("{0}", Integer.toString(value));
    }

    String formatText(String format, String value) {
        return format.replace("{0}", value);
    }

    boolean hasCertificate(Certificate2 cert) {
        return cert != null && cert.getX509() != null;
    }

    // ---- streaming the XML input chunk by chunk (XML encryption)

    /** A piece of the input: 1 start tag, 2 end tag, 3 text, 4 anything else (comment, PI, declaration). */
    static class Chunk {
        /**
         * name is the qualified tag name for kinds 1 and 2 and null for text and other chunks,
         * which getCurrentRule uses to tell them apart.
         */
        final int kind;
        final String text;
        final String name;

        Chunk(int kind, String text, String name) {
            this.kind = kind;
            this.text = text;
            this.name = name;
        }

        int getKind() {
            return kind;
        }
    }

    // A file the output is also written to; empty for none.
    String outputPath = "";
    /**
     * Element names from setTargetElements, matched by getCurrentRule against both local and
     * qualified names.
     */
    private final java.util.Set<String> targets = new java.util.HashSet<>();
    private int processMode = 0;
    private long bytesDone = 0;
    /**
     * Set only while startElement runs for a chunk; null otherwise.
     */
    private Chunk currentChunk = null;
    /**
     * Element nesting: the document element's start and end tags both see depth 1, because start
     * tags increment before their chunk and end tags decrement after it.
     */
    private int depth = 0;

    void logInfo(String message) {
        log(message);
    }

    void logDebug(String message) {
        logDetail(message);
    }

    String formatMessage(String format, String value) {
        return formatText(format, value);
    }

    String getOutputPath() {
        return outputPath;
    }

    /** Comma-separated names of the elements to process; "/" is the document element. */
    void setTargetElements(String names) {
        targets.clear();
        IntArray list = new IntArray();
        // For example, "Body, soap:Header,,/" gives Body, soap:Header and /.
        splitText(names, ",", list);
        for (int i = 0; i < list.size(); i++) {
            targets.add(list.get(i));
        }
    }

    void setProcessMode(int mode) {
        processMode = mode;
    }

    void setProgress(int percent, int bytes) {
        // Unlike setStepProgress, percent goes out as is, not mapped into the range.
        reportProgress(percent, 100, bytes, new boolean[1]);
    }

    void addProgress(long bytes, int percent) {
        bytesDone += bytes;
    }

    /**
     * Reads the input and passes it chunk by chunk to startElement; an empty element tag comes as a
     * start tag and an empty end tag. Then validate runs, and the output goes to the output path if
     * one is set.
     */
    void processInput() throws CrmException2 {
        TextBuffer data = new TextBuffer();
        readInput(data);
        if (data.length() == 0) {
            data.assign(getInputOptions());
        }
        String xml = data.getText();
        // Output and depth start fresh, so a repeated run neither appends to nor nests under the
        // previous one.
        output.clear();
        depth = 0;
        int i = 0;
        while (i < xml.length()) {
            // Everything up to the next '<', or to the end, is one text chunk: for "ab<x/>" the
            // chunk is "ab" and scanning resumes at the '<'.
            int lt = xml.indexOf('<', i);
            if (lt != i) {
                int end = lt < 0 ? xml.length() : lt;
                chunk(new Chunk(3, xml.substring(i, end), null), "", "");
                i = end;
                continue;
            }
            String close = xml.startsWith("<!--", i) ? "-->" : xml.startsWith("<![CDATA[", i) ? "]]>"
                    : xml.startsWith("<?", i) ? "?>" : null;
            if (close != null || xml.startsWith("<!", i)) {
                // end lies just past the closing sequence, or past the first '>' for other
                // declarations such as DOCTYPE.
                int end = close != null ? xml.indexOf(close, i) + close.length() : xml.indexOf('>', i) + 1;
                if (end <= i) {
                    throw new CrmException2(603, "Invalid XML at offset " + i + ".");
                }
                // CDATA sections are passed as text with their markers included; comments,
                // processing instructions and declarations are passed as kind 4.
                chunk(new Chunk(xml.startsWith("<![CDATA[", i) ? 3 : 4, xml.substring(i, end), null), "", "");
                i = end;
                continue;
            }
            int end = tagEnd(xml, i);
            String tag = xml.substring(i, end);
            boolean endTag = tag.startsWith("</");
            boolean empty = tag.endsWith("/>");
            // For "<a:b x='1'/>" the body is a:b x='1', giving qName a:b and atts x='1'; for
            // "</a:b>" the body is just a:b.
            String body = tag.substring(endTag ? 2 : 1, tag.length() - (empty ? 2 : 1)).trim();
            int sp = 0;
            while (sp < body.length() && !Character.isWhitespace(body.charAt(sp))) {
                sp++;
            }
            String qName = body.substring(0, sp);
            String atts = body.substring(sp).trim();
            if (endTag) {
                // The end tag is handed over before depth drops, so it sees the same depth as its
                // start tag.
                chunk(new Chunk(2, tag, qName), qName, "");
                depth--;
            } else {
                depth++;
                chunk(new Chunk(1, tag, qName), qName, atts);
                if (empty) {
                    // The added end tag carries empty text, so the default writer emits the
                    // original self-closing tag once and adds nothing.
                    chunk(new Chunk(2, "", qName), qName, "");
                    depth--;
                }
            }
            i = end;
        }
        // validate runs before the file is written, so a failure there leaves outputPath
        // untouched.
        validate();
        if (!outputPath.isEmpty()) {
            try {
                java.nio.file.Files.write(java.nio.file.Paths.get(outputPath), output.getBytes());
            } catch (java.io.IOException e) {
                throw new CrmException2(e, 304, "Cannot write to file: " + CrmException2.messageOf(e));
            }
        }
    }

    private static int tagEnd(String xml, int i) {
        // Tracks the open quote so that a '>' inside an attribute value does not end the tag: <a
        // t="x>y"> ends after the last '>'.
        char quote = 0;
        for (int k = i + 1; k < xml.length(); k++) {
            char c = xml.charAt(k);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return k + 1;
            }
        }
        throw new CrmException2(603, "Invalid XML: unterminated tag at offset " + i + ".");
    }

    private void chunk(Chunk chunk, String qName, String atts) {
        currentChunk = chunk;
        // The prefix is dropped at the first colon, so soap:Body gives Body; text chunks pass an
        // empty qName and get an empty local name.
        String local = qName.indexOf(':') >= 0 ? qName.substring(qName.indexOf(':') + 1) : qName;
        startElement(chunk.kind, chunk.text, local, qName, atts);
        // Cleared afterwards, so getCurrentRule called outside a callback returns null.
        currentChunk = null;
    }

    /** Handles one chunk (kind as in Chunk); by default writes it out unchanged. */
    protected void startElement(int kind, String text, String localName, String qName, String atts) {
        writeText(kind, text);
    }

    protected void writeText(int kind, String text) {
        output.appendText(text);
    }

    /** Checks the run once all input is processed; nothing to check here. */
    protected void validate() {
    }

    /** For a start or end tag: whether it belongs to a target element. Null for other chunks. */
    EncryptionRule getCurrentRule() {
        // Text, CDATA and other chunks have no name, so they get no rule.
        if (currentChunk == null || currentChunk.name == null) {
            return null;
        }
        String local = getCurrentElementName();
        // A target matches by local or qualified name, so Body matches soap:Body; "/" matches only
        // tags at depth 1, the document element.
        return new EncryptionRule(targets.contains(local) || targets.contains(currentChunk.name)
                || targets.contains("/") && depth == 1);
    }

    String getCurrentElementName() {
        if (currentChunk == null || currentChunk.name == null) {
            return "";
        }
        String n = currentChunk.name;
        return n.indexOf(':') >= 0 ? n.substring(n.indexOf(':') + 1) : n;
    }

    Chunk getCurrentChunk() {
        return currentChunk;
    }

    /** Splits text at the separator into list, trimming each part and leaving out empty ones. */
    void splitText(String text, String separator, IntArray list) {
        list.clear();
        // Pattern.quote makes the separator literal, so "." or "|" split as themselves and not as
        // regular expressions.
        for (String part : text.split(java.util.regex.Pattern.quote(separator))) {
            if (!part.trim().isEmpty()) {
                list.add(part.trim());
            }
        }
    }

    int compareText(String a, String b) {
        return a.compareTo(b);
    }

    boolean containsText(String text, String part) {
        return text.contains(part);
    }

    int textLength(String text) {
        return text == null ? 0 : text.length();
    }

    /** The XML Encryption URI of an algorithm name (3DES, DES, AES128, AES192, AES256). */
    void setAlgorithm(String algorithm, EncryptedDataDocument.Value field) {
        // 3DES is tested before DES because "3DES" also contains "DES"; in the other order, 3DES
        // would map to des-cbc. A name that contains none of these, such as AES alone, throws 602.
        String uri = algorithm.contains("3DES") ? "tripledes-cbc" : algorithm.contains("AES128") ? "aes128-cbc"
                : algorithm.contains("AES192") ? "aes192-cbc" : algorithm.contains("AES256") ? "aes256-cbc"
                : algorithm.contains("DES") ? "des-cbc" : null;
        if (uri == null) {
            throw new CrmException2(602, "The algorithm '" + algorithm + "' is not supported.");
        }
        field.setValue(EncryptedDataDocument.XENC + uri);
    }

    /** 0 is an Element, 1 Content; anything else leaves the Type out. */
    void setEncryptionType(int type, EncryptedDataDocument.Value field) {
        field.setValue(type == 0 ? EncryptedDataDocument.XENC + "Element" : type == 1 ? EncryptedDataDocument.XENC + "Content" : "");
    }
}
