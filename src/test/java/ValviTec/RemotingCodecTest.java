/*
 * Unit-checks the wire-level helpers behind the remoting servers without opening sockets. This
 * covers the variable-length integers and strings of BinaryWriter, packet header sizes,
 * ValueConverter's date, GUID and number conversions, and CodedException status bytes. It also
 * covers big-endian header fields, three-part procedure names and the connection cache keyed by
 * name.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import org.junit.jupiter.api.Test;

class RemotingCodecTest {

    @Test
    void binaryWriterEncodesLengthsLowByteFirstWithMarkers() throws Exception {
        BinaryWriter w = new BinaryWriter();
        w.writeVarLong(250);
        w.writeVarLong(300);
        w.writeVarLong(70000);
        w.writeVarLong(20000000L);
        w.writeNull();
        w.writeString("é", 65001);
        // Traced: 250 fits in one byte; 300 is 252 then 0x012C low byte first; 70000 is 253 then
        // three bytes of 0x011170; 20000000 is 254 then eight bytes of 0x01312D00; null is 251;
        // "é" in code page 65001 (UTF-8) is length 2 then C3 A9.
        assertArrayEquals(new byte[] { (byte) 250, (byte) 252, 0x2C, 0x01, (byte) 253, 0x70, 0x11, 0x01,
            (byte) 254, 0x00, 0x2D, 0x31, 0x01, 0, 0, 0, 0, (byte) 251, 2, (byte) 0xC3, (byte) 0xA9 }, w.toByteArray());
        byte[] sized = w.toSizedBytes((byte) 5);
        // The sized form starts with a three-byte little-endian length, 21 for the 21 bytes above,
        // followed by the given sequence byte 5.
        assertArrayEquals(new byte[] { 21, 0, 0, 5 }, java.util.Arrays.copyOf(sized, 4));
        // Negative values have no encoding and throw IOException.
        assertThrows(java.io.IOException.class, () -> w.writeVarLong(-1));
    }

    @Test
    void mysqlHeaderSizeMustBeBetweenOneAndTheMaximum() throws Exception {
        assertEquals(300, MysqlConstants.readPacketSize(new byte[] { 0x2C, 0x01, 0, 0 }));
        // A zero size is refused, and validatePacketHeader refuses a three-byte header.
        assertThrows(ConnectorException.class, () -> MysqlConstants.readPacketSize(new byte[] { 0, 0, 0, 0 }));
        assertThrows(ConnectorException.class, () -> MysqlConstants.validatePacketHeader(new byte[3]));
        assertEquals("'it'", MysqlConstants.quote("it"));
    }

    @Test
    void tdsDateTimesRoundTripAndGuidsSwapTheirFirstGroups() throws Exception {
        Date when = new Date(1700000000000L);
        assertEquals(when, ValueConverter.decodeDateTicks(ValueConverter.encodeDateTicks(when)));
        // Minute encoding drops seconds and milliseconds, so the decoded time is the input rounded
        // down to a whole minute.
        assertEquals(1700000000000L / 60000 * 60000, ValueConverter.decodeDateMinutes(ValueConverter.encodeDateMinutes(when)).getTime());
        // 5 s past midnight (UTC) is 5000 at 3 fractional digits.
        assertArrayEquals(new byte[] { (byte) 0x88, 0x13, 0, 0 }, ValueConverter.encodeTimeShort(new Date(5000), (short) 3));
        byte[] guid = ValueConverter.toGuid("00112233-4455-6677-8899-aabbccddeeff");
        // The first three GUID groups are stored with their bytes reversed, and the remaining
        // bytes as written.
        assertArrayEquals(new byte[] { 0x33, 0x22, 0x11, 0x00, 0x55, 0x44, 0x77, 0x66, (byte) 0x88, (byte) 0x99 }, java.util.Arrays.copyOf(guid, 10));
        // 258 is 0x0102, given big-endian in two bytes.
        assertArrayEquals(new byte[] { 0x01, 0x02 }, ValueConverter.toBinary(258));
        assertTrue(ValueConverter.toBoolean(3));
        assertFalse(ValueConverter.toBoolean("yes"));
        // 4294967297 is 2^32 + 1, so keeping the low 32 bits gives 1.
        assertEquals(1, ValueConverter.toInt32(4294967297L));
        // An int is not converted to Double; the message names both the value and the target type.
        CodedException e = assertThrows(CodedException.class, () -> ValueConverter.toDouble(5));
        assertEquals("The Object '5' can't be converted to 'Double'.", e.getMessage());
        assertEquals(16, CodedException.toStatusByte(CodedException.RETRY_CODE_ONE));
        assertEquals(14, CodedException.toStatusByte(CodedException.CODE_THREE));
    }

    @Test
    void packetHeadersAreBigEndianAndProcedureNamesSplitInThree() {
        ProtocolBuffer header = new ProtocolBuffer(new byte[] { 4, 1, 0x01, 0x2C, 0, 0, 1, 0 });
        assertEquals(300, header.readNumber(2, 2));
        header.writeNumber(8, 2, 2);
        assertEquals(8, header.getData()[3]);
        // Brackets are stripped and the empty middle part becomes null; matching ignores case, and
        // null arguments match any part, as CRM is matched here by null.
        NameTriple name = CommandSpec.parseName("[CRM]..[sp_tables]");
        assertEquals("CRM", name.primary);
        assertNull(name.secondary);
        assertTrue(name.matches(null, null, "SP_TABLES"));
        // More than three parts is an error.
        assertThrows(IllegalArgumentException.class, () -> CommandSpec.parseName("a.b.c.d"));
    }

    @Test
    void databaseConnectionsAreCachedByNameUntilClosed() throws Exception {
        DatabaseConnectionCache cache = new DatabaseConnectionCache();
        ConnectionInfo first = cache.getConnection("crm", "Url=http://127.0.0.1:9/;User=a");
        // Names are looked up regardless of case, and the cached entry is returned even though the
        // connection string differs.
        assertSame(first, cache.getConnection("CRM", "Url=http://127.0.0.1:9/"));
        assertEquals("a", first.getProperty("user"));
        cache.closeAll();
        // closeAll empties the cache, so the next request builds a new ConnectionInfo.
        assertNotSame(first, cache.getConnection("crm", "Url=x"));
        assertThrows(ConnectorException.class, () -> cache.getConnection("", "Url=x"));
    }
}
