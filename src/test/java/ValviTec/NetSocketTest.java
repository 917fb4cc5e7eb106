/*
 * Drives SocketConnectionWrapper against a loopback echo server and against a refused port,
 * observing it through a ConnectionListener that queues each event as "id:message". As the
 * assertions show, sendCommand connects on first use and appends CRLF. Connecting reports id 1
 * with host and port, echoed data arrives as id 2 events, and shutdown leads to id 3. The byte
 * counter, the idle timeout and errors raised as a WrappedException around a coded CrmException2
 * are checked along the way.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class NetSocketTest {

    static class Events implements ConnectionListener {
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
        public void notifyEvent(int eventId, String message) { queue.add(eventId + ":" + message); }
        public void notifyProgress(int eventId, String r, String i, int p, int b, int t, String d, boolean c) {}
        /**
         * Returns null if no event arrives within five seconds, so a missing event fails an
         * assertion instead of hanging the test.
         */
        String next() throws InterruptedException { return queue.poll(5, TimeUnit.SECONDS); }
    }

    @Test
    void connectsSendsReceivesAndCloses() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The echo loop ends when read reports end of stream, which lets join finish after the
            // client shuts down.
            Thread echo = new Thread(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] buf = new byte[64];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } catch (Exception e) {
                }
            });
            echo.start();
            Events events = new Events();
            SocketConnectionWrapper conn = new SocketConnectionWrapper(events);
            conn.setHost("127.0.0.1");
            conn.setPort(server.getLocalPort());
            conn.setTimeout(1);
            assertFalse(conn.isConnected());
            conn.sendCommand("PING");
            assertEquals("1:127.0.0.1:" + server.getLocalPort(), events.next());
            assertTrue(conn.isConnected());
            assertEquals("127.0.0.1", conn.getRemoteAddress());
            assertEquals("127.0.0.1", conn.getLocalAddress());
            assertEquals("2:PING\r\n", events.next());
            conn.sendCommand("SECOND");
            assertEquals("2:SECOND\r\n", events.next());
            // Six bytes for "PING\r\n" plus eight for "SECOND\r\n" make 14.
            assertEquals(14, conn.getBytesRead());
            // Idle past the timeout, then a character split across the 60-byte reads.
            Thread.sleep(1500);
            String text = "a".repeat(59) + "\u00e9\u20ac";
            conn.sendCommand(text);
            String got = "";
            // One sent line may come back split over several data events, so they are joined until
            // the trailing newline arrives.
            while (!got.endsWith("\n")) {
                String e = events.next();
                assertTrue(e.startsWith("2:"), e);
                got += e.substring(2);
            }
            assertEquals(text + "\r\n", got);
            conn.shutdown();
            assertEquals("3:", events.next());
            conn.close();
            assertFalse(conn.isConnected());
            echo.join(5000);
        }
    }

    @Test
    void refusedConnectionRaisesAndKeepsTheError() throws Exception {
        int port;
        // Binding and then closing the server leaves a port with no listener, so the connect
        // attempt is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        SocketConnectionWrapper conn = new SocketConnectionWrapper();
        conn.setRemoteAddress("127.0.0.1");
        conn.setPort(port);
        WrappedException e = assertThrows(WrappedException.class, () -> conn.sendCommand("X"));
        assertEquals(700, CrmException2.codeOf(e.getCause()));
        assertFalse(conn.getLastError().isEmpty());
        assertEquals("127.0.0.1", conn.resolveName("127.0.0.1"));
    }
}
