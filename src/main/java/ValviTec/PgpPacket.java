/*
 * Holds one OpenPGP packet as a tag and a raw body, which is parsed only when needed and rebuilt
 * only after a change. A subclass sets its tag, implements readBody with the read helpers, which
 * advance the shared cursor pos through body, and implements writeBody with the write helpers.
 * After load, getEncoded returns the body unchanged until a setter calls markModified.
 */
package ValviTec;

import java.util.Arrays;

/**
 * Base of an OpenPGP packet. load takes an encoded packet and keeps its body, which readBody parses
 * on first use (ensureParsed); getEncoded writes the header and the body, which writeBody rebuilds
 * once a setter has changed the packet (markModified).
 */
public abstract class PgpPacket {
    protected static final byte[] emptyBytes = new byte[0];

    private int tag;
    private byte[] body = emptyBytes;
    private int pos = 0;
    /**
     * Both flags start true, so a packet that was never loaded never runs readBody and always gets
     * its body from writeBody.
     */
    private boolean parsed = true;
    private boolean modified = true;

    // Text that toString builds.
    protected TextBuffer text = new TextBuffer();

    protected void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    /** Takes one packet in the old or new header format. */
    public void load(byte[] packet) throws CrmException2 {
        if (packet.length < 2 || (packet[0] & 0x80) == 0) {
            throw new CrmException2(101, "Invalid packet header.");
        }
        int ptag = packet[0] & 0xff;
        int t;
        int len;
        int i;
        // Bit 0x40 selects the new format, whose tag is the low six bits; the old format keeps the
        // tag in bits 2 to 5 and the length size in bits 0 to 1.
        if ((ptag & 0x40) != 0) {
            t = ptag & 0x3f;
            int b = packet[1] & 0xff;
            if (b < 192) {
                len = b;
                i = 2;
            } else if (b < 224) {
                // Two-byte length example: first byte 197 and second byte 40 give ((197 - 192) <<
                // 8) + 40 + 192 = 1512.
                len = ((b - 192) << 8) + (packet[2] & 0xff) + 192;
                i = 3;
            } else if (b == 255) {
                len = ((packet[2] & 0xff) << 24) | ((packet[3] & 0xff) << 16) | ((packet[4] & 0xff) << 8) | (packet[5] & 0xff);
                i = 6;
            } else {
                throw new CrmException2(101, "Partial body lengths are not supported.");
            }
        } else {
            // Example: ptag 0x99 gives tag (0x99 >> 2) & 0x0f = 6 and length type 1, so n = 2
            // length bytes follow.
            t = (ptag >> 2) & 0x0f;
            int n = 1 << (ptag & 3);
            if ((ptag & 3) == 3) {
                throw new CrmException2(101, "Indeterminate packet length.");
            }
            len = 0;
            for (int k = 0; k < n; k++) {
                len = (len << 8) | (packet[1 + k] & 0xff);
            }
            i = 1 + n;
        }
        // The expected tag must already be set with setTag, because it is compared here.
        if (t != tag) {
            throw new CrmException2(101, "Packet tag " + t + " where " + tag + " was expected.");
        }
        if (i + len > packet.length) {
            throw new CrmException2(102, "Packet truncated.");
        }
        // Only the body is kept, and parsed = false holds readBody back until the first
        // ensureParsed.
        body = Arrays.copyOfRange(packet, i, i + len);
        parsed = false;
        modified = false;
    }

    /** The packet in the new header format. */
    public byte[] getEncoded() throws CrmException2 {
        if (modified) {
            TextBuffer b = new TextBuffer();
            writeBody(b);
            body = b.getBytes();
            modified = false;
        }
        TextBuffer out = new TextBuffer();
        out.append((byte) (0xc0 | tag));
        int len = body.length;
        // Example: a body of 1000 bytes gives 1000 - 192 = 808, written as the bytes 195 and 40;
        // 8383 is the largest length that two bytes can hold.
        if (len < 192) {
            out.append((byte) len);
        } else if (len < 8384) {
            out.append((byte) (((len - 192) >> 8) + 192));
            out.append((byte) (len - 192));
        } else {
            out.append((byte) 255);
            writeInt(out, len, 4);
        }
        out.append(body, body.length);
        return out.getBytes();
    }

    protected void ensureParsed() {
        if (!parsed) {
            parsed = true;
            pos = 0;
            // parsed is set before readBody runs, so the cursor starts at 0 and a getter called
            // during readBody does not start a second parse.
            readBody();
        }
    }

    /** A set value stands: the loaded body is no longer parsed over it, and is rebuilt on output. */
    protected void markModified() {
        parsed = true;
        modified = true;
    }

    protected int readInt(int nBytes) {
        need(nBytes);
        int v = 0;
        for (int k = 0; k < nBytes; k++) {
            v = (v << 8) | (body[pos++] & 0xff);
        }
        return v;
    }

    protected void readKeyId(TextBuffer out) {
        need(8);
        out.setBytes(Arrays.copyOfRange(body, pos, pos + 8));
        pos += 8;
    }

    /** Reads a multiprecision integer: a two-byte bit count, then the value bytes. */
    protected void readMpi(TextBuffer out) {
        int bits = readInt(2);
        // Example: a bit count of 1023 gives (1023 + 7) / 8 = 128 value bytes.
        int n = (bits + 7) / 8;
        need(n);
        out.setBytes(Arrays.copyOfRange(body, pos, pos + n));
        pos += n;
    }

    protected void writeInt(TextBuffer out, int value, int nBytes) {
        for (int k = nBytes - 1; k >= 0; k--) {
            out.append((byte) (value >>> (8 * k)));
        }
    }

    /** Writes a key ID of 8 bytes; a shorter one is padded with zeros in front. */
    protected void writeKeyId(TextBuffer out, byte[] keyId, int len) {
        for (int k = len; k < 8; k++) {
            out.append((byte) 0);
        }
        out.append(keyId, Math.min(len, 8));
    }

    protected void writeMpi(TextBuffer out, byte[] value, int len) {
        int i = 0;
        // Leading zero bytes are skipped and the count starts at the first set bit. For 00 01 FF,
        // i = 1 and bits = 16 - (31 - 24) = 9, so 00 09 is written, then 01 FF. An all-zero value
        // gives a count of 0 and no bytes.
        while (i < len && value[i] == 0) {
            i++;
        }
        int bits = (len - i) * 8;
        if (i < len) {
            bits -= Integer.numberOfLeadingZeros(value[i] & 0xff) - 24;
        }
        writeInt(out, bits, 2);
        out.append(Arrays.copyOfRange(value, i, len), len - i);
    }

    private void need(int n) {
        // Every read checks here, so a body shorter than its fields throws code 102 instead of
        // reading past the array.
        if (pos + n > body.length) {
            throw new CrmException2(102, "Packet truncated.");
        }
    }

    protected abstract void readBody();

    protected abstract void writeBody(TextBuffer stream);

    @Override
    public String toString() {
        // The shared buffer is cleared on every call, so earlier output does not pile up.
        text.clear();
        text.appendText("Packet tag: ");
        text.appendNumber(tag);
        return text.getText();
    }
}
