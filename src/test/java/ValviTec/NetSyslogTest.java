/*
 * Checks SyslogClient sending and receiving UDP syslog messages on 127.0.0.1. A client bound to a
 * port and aimed at that same port hears its own packets, and a plain DatagramSocket injects
 * handwritten ones. The listener queues each onMessage call as an array in parameter order, so the
 * tests index it: 0 facility, 2 severity, 4 timestamp, 5 hostname, 6 message, 7 hasYear, 8 raw
 * packet text, 9 and 10 source address and port. getOption both sets a value, given as
 * "Name=value" and returning an empty string, and reads one back.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class NetSyslogTest {

    static class Received implements SyslogListener {
        final LinkedBlockingQueue<Object[]> messages = new LinkedBlockingQueue<>();
        public void onError(int errorCode, String errorDescription) {}
        public void onMessage(int facility, String facilityName, int severity, String severityName,
                String timestamp, String hostname, String message, boolean hasYear,
                byte[] buffer, String srcAddress, int srcPort) {
            messages.add(new Object[] {facility, facilityName, severity, severityName, timestamp, hostname,
                message, hasYear, new String(buffer, StandardCharsets.UTF_8), srcAddress, srcPort});
        }
        Object[] next() throws InterruptedException { return messages.poll(5, TimeUnit.SECONDS); }
    }

    /**
     * Asks the operating system for an unused UDP port by binding to port 0, then releases it so
     * the client can bind it.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** A client whose remote end is its own local port on 127.0.0.1, so it receives what it sends. */
    private static SyslogClient loopbackClient(Received listener, int port) {
        SyslogClient client = new SyslogClient(listener);
        client.setPort(port);
        client.setHost("127.0.0.1");
        client.setTimeout(port);
        return client;
    }

    @Test
    void sendsAndReceivesRfc3164Messages() throws Exception {
        Received listener = new Received();
        int port = freePort();
        SyslogClient client = loopbackClient(listener, port);
        try {
            assertEquals("127.0.0.1", client.getSource());
            client.sendPacket(4, 2, "disk full");
            Object[] m = listener.next();
            assertEquals(4, m[0]);
            assertEquals("Security/authorization", m[1]);
            assertEquals(2, m[2]);
            assertEquals("Critical Condition", m[3]);
            // The timestamp pads a one-digit day with a space, hence the [ \d] in the pattern.
            assertTrue(((String) m[4]).matches("[A-Z][a-z]{2} [ \\d]\\d \\d{2}:\\d{2}:\\d{2}"), (String) m[4]);
            assertEquals("disk full", m[6]);
            assertEquals(false, m[7]);
            // The priority is facility times eight plus severity: 4 * 8 + 2 = 34.
            assertTrue(((String) m[8]).startsWith("<34>"));
            assertEquals("127.0.0.1", m[9]);
            assertEquals(port, m[10]);

            // After this the hostname field carries the local host's address, as checked below.
            assertEquals("", client.getOption("UseHostname=false"));
            assertEquals("false", client.getOption("UseHostname"));
            client.getOption("UseLocalTime=yes");
            assertEquals("true", client.getOption("UseLocalTime"));
            client.sendPacket(23, 7, "debug line");
            m = listener.next();
            assertEquals(23, m[0]);
            assertEquals("Local Use 7", m[1]);
            assertEquals("Debug-level Messages", m[3]);
            assertEquals(InetAddress.getLocalHost().getHostAddress(), m[5]);
            assertEquals("debug line", m[6]);
        } finally {
            client.close();
        }
    }

    @Test
    void malformedAndYearStampedPacketsFromOutside() throws Exception {
        Received listener = new Received();
        int port = freePort();
        SyslogClient client = loopbackClient(listener, port);
        try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            byte[] bad = "no priority here".getBytes(StandardCharsets.UTF_8);
            sender.send(new DatagramPacket(bad, bad.length, lo, port));
            Object[] m = listener.next();
            // A packet without a priority still reaches the listener with zero facility and
            // severity and empty parsed fields, and the raw text and the sender are kept.
            assertArrayEquals(new Object[] {0, "Kernel", 0, "Emergency: System Is Unusable", "", "", "", false,
                "no priority here", "127.0.0.1", sender.getLocalPort()}, m);

            // 190 = 23 * 8 + 6 gives facility 23 and severity 6; the year after the day sets
            // hasYear and stays part of the timestamp.
            byte[] dated = "<190>Jan  5 2024 10:30:00 gw7 link up".getBytes(StandardCharsets.UTF_8);
            sender.send(new DatagramPacket(dated, dated.length, lo, port));
            m = listener.next();
            assertEquals(23, m[0]);
            assertEquals(6, m[2]);
            assertEquals("Jan  5 2024 10:30:00", m[4]);
            assertEquals("gw7", m[5]);
            assertEquals("link up", m[6]);
            assertEquals(true, m[7]);
        } finally {
            client.close();
        }
        // An unknown option name is raised as a WrappedException, even after close.
        assertThrows(WrappedException.class, () -> client.getOption("NoSuchSetting"));
    }
}
