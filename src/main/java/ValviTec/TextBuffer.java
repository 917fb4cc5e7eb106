/*
 * Holds bytes in an array that grows on demand, with size marking how many are in use; the text
 * methods encode and decode those bytes as UTF-8, and each text operation rebuilds a String from
 * the whole buffer. Setting and assigning reset size and reuse append, and clear keeps the array's
 * capacity.
 */
package ValviTec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer that also serves as a text buffer (text is held as UTF-8).
 */
class TextBuffer {
    private byte[] data = new byte[16];
    private int size = 0;

    byte[] getBytes() {
        // Returns a copy of only the used bytes, so later changes to the buffer don't show in it.
        return Arrays.copyOf(data, size);
    }

    int length() {
        return size;
    }

    void clear() {
        size = 0;
    }

    void setBytes(byte[] bytes) {
        setBytes(bytes, bytes.length);
    }

    void setBytes(byte[] bytes, int len) {
        size = 0;
        append(bytes, len);
    }

    boolean equalsBytes(byte[] bytes, int len) {
        // Only the first len bytes of the given array are compared.
        return len == size && Arrays.equals(data, 0, size, bytes, 0, len);
    }

    void append(byte b) {
        ensure(size + 1);
        data[size++] = b;
    }

    void append(byte[] bytes, int len) {
        ensure(size + len);
        System.arraycopy(bytes, 0, data, size, len);
        size += len;
    }

    /** The bytes from index to the end. */
    byte[] bytesFrom(int index) {
        // index may range from 0 to length(); beyond that copyOfRange throws.
        return Arrays.copyOfRange(data, index, size);
    }

    void assign(TextBuffer other) {
        setBytes(other.data, other.size);
    }

    void setText(String text) {
        setBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    void appendText(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        append(b, b.length);
    }

    void appendNumber(int n) {
        appendText(Integer.toString(n));
    }

    String getText() {
        return new String(data, 0, size, StandardCharsets.UTF_8);
    }

    boolean textEquals(String text) {
        return equalsText(text);
    }

    boolean equalsText(String text) {
        return getText().equals(text);
    }

    void append(String text) {
        appendText(text);
    }

    /** Replaces every occurrence of target in the text. */
    void replace(String target, String replacement) {
        // Decodes, replaces and re-encodes the whole text.
        setText(getText().replace(target, replacement));
    }

    boolean contains(String text) {
        return getText().contains(text);
    }

    /** Whether the text is exactly the given one. */
    boolean matches(String text) {
        return getText().equals(text);
    }

    private void ensure(int capacity) {
        if (capacity > data.length) {
            // Grows to at least double: with 16 bytes, needing 20 gives 32, while needing 100
            // gives 100.
            data = Arrays.copyOf(data, Math.max(capacity, 2 * data.length));
        }
    }
}
