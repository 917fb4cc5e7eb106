/*
 * Checks BerCodec as both writer and reader of nested BER. Writers take a tag and a definite or
 * indefinite length mode and collect child chunks; readers step through elements, with
 * openConstructed entering a child and closeConstructed returning to the parent. Indefinite
 * lengths appear in built data, in a BER file made by OpenSSL and in a small hand-made buffer, and
 * malformed input must raise a CrmException2 with a set error code.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

class PkiBerCodecTest {

    static byte[] data(String name) throws Exception {
        // The path is relative, so tests that use this must run with the project directory as the
        // working directory.
        return Files.readAllBytes(Paths.get("src/test/resources/pki/" + name));
    }

    @Test
    void writesAndReadsNestedDefiniteAndIndefiniteElements() {
        BerCodec w = new BerCodec();
        w.setSequenceTag();
        w.writeInteger(300);
        w.writeOidWithTag("1.2.840.113549.1.7.2", 6);
        w.writeNullWithTag(5);
        w.writeOctetString(new byte[] {1, 2});
        BerCodec inner = new BerCodec();
        inner.setTag(0xa0);
        inner.setDefiniteLength(false);
        inner.writeInteger(-1);
        w.writeChunk(inner.toChunk());
        byte[] out = w.toBytes();
        // an indefinite child makes the sequence indefinite too
        assertEquals(0x80, out[1] & 0xff);

        BerCodec seq = new BerCodec(out).openConstructed();
        assertEquals(300, seq.readInteger());
        assertEquals("1.2.840.113549.1.7.2", seq.readOid());
        seq.readNull();
        assertArrayEquals(new byte[] {1, 2}, seq.readContent());
        BerCodec tagged = seq.openConstructed();
        assertEquals(-1, tagged.readInteger());
        tagged.closeConstructed();
        seq.closeConstructed();
    }

    @Test
    void readsBerSignedDataFromOpenssl() throws Exception {
        BerCodec ci = new BerCodec(data("signed-ber.p7s")).openConstructed();
        assertEquals("1.2.840.113549.1.7.2", ci.readOid());
        // The first openConstructed enters the explicit [0] and the second the SignedData
        // SEQUENCE; readContent then skips the digest algorithm set.
        BerCodec sd = ci.openConstructed().openConstructed();
        assertEquals(1, sd.readInteger());
        sd.readContent();
        BerCodec encap = sd.openConstructed();
        assertEquals("1.2.840.113549.1.7.1", encap.readOid());
        // the content of the indefinite [0] and OCTET STRING, joined
        assertEquals("hello\r\n", new String(encap.readContent()));
        encap.closeConstructed();
        // After the encapsulated content is closed, the reader goes on with the next element of
        // SignedData.
        assertEquals(587, sd.readContent().length);
    }

    @Test
    void shortDefiniteElementAfterIndefiniteOne() {
        byte[] d = {0x30, (byte) 0x80, (byte) 0xa0, (byte) 0x80, 2, 1, 5, 0, 0, 4, 2, 7, 8, 0, 0};
        BerCodec seq = new BerCodec(d).openConstructed();
        BerCodec tagged = seq.openConstructed();
        assertEquals(5, tagged.readInteger());
        tagged.closeConstructed();
        // Closing the indefinite child must leave the parent at the short definite element that
        // follows it.
        assertArrayEquals(new byte[] {7, 8}, seq.readContent());
    }

    @Test
    void malformedInputGivesCodedErrors() {
        assertEquals(447, assertThrows(CrmException2.class,
                () -> new BerCodec(new byte[] {4, 5, 1}).readContent()).getErrorCode());
        assertEquals(305, assertThrows(CrmException2.class,
                () -> new BerCodec(new byte[] {0x1f, 1, 0}).readContent()).getErrorCode());
        assertEquals(446, assertThrows(CrmException2.class,
                () -> new BerCodec(new byte[] {2, 5, 1, 0, 0, 0, 0}).readInteger()).getErrorCode());
        assertEquals(446, assertThrows(CrmException2.class,
                () -> new BerCodec(new byte[] {6, 0}).readOid()).getErrorCode());
        // indefinite length on a primitive element
        assertEquals(446, assertThrows(CrmException2.class,
                () -> new BerCodec(new byte[] {4, (byte) 0x80, 4, 1, 9, 0, 0}).readContent()).getErrorCode());
    }

    @Test
    void integerWithZeroLeadingBytesReadsOnlyItsContent() {
        BerCodec codec = new BerCodec(new byte[] {2, 5, 0, 0, 0, 0, 7, 5, 0});
        assertEquals(7, codec.readInteger());
        // readNull succeeding shows the reader took exactly the five content bytes of the integer.
        codec.readNull();
    }
}
