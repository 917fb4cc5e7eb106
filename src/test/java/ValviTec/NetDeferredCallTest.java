/*
 * Tests DeferredCall, which holds one pending call for a DeferredCallTarget. A new schedule
 * replaces the one before it, and perform runs the pending call and leaves the object idle. When
 * run on another thread, perform wakes a thread waiting on the owner object. Calling perform with
 * nothing pending runs nothing.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class NetDeferredCallTest {

    /**
     * Records each call as a string so both the order and the arguments of calls can be asserted.
     */
    static class Recorder implements DeferredCallTarget {
        final List<String> calls = new ArrayList<>();
        public void handleSingle(int id) { calls.add("single " + id); }
        public void handleNamed(String type, String id, boolean viewHint, long lt, String where) {
            calls.add("named " + type + " " + id + " " + viewHint + " " + lt + " " + where);
        }
        public void handleData(int action, long offset, byte[] data) { calls.add("data " + action + " " + offset + " " + data.length); }
        public void handleIndexed(int idx) { calls.add("indexed " + idx); }
    }

    @Test
    void runsTheLatestCallOnAnotherThreadAndWakesTheOwner() throws Exception {
        Recorder target = new Recorder();
        Object owner = new Object();
        DeferredCall call = new DeferredCall(target, owner);
        call.scheduleSingle(1);
        // Replaces the pending single call, so only this named call should run.
        call.scheduleNamed("file", "a.txt", true, 42L, "/tmp");
        assertFalse(call.isIdle());
        // The owner's monitor is held before the worker starts, so a notify on owner cannot happen
        // before wait releases the monitor. The 5000 ms timeout bounds the wait.
        synchronized (owner) {
            new Thread(call::perform).start();
            owner.wait(5000);
        }
        assertEquals(List.of("named file a.txt true 42 /tmp"), target.calls);
        assertTrue(call.isIdle());
        call.scheduleData(3, 7L, new byte[] {1, 2});
        call.perform();
        call.scheduleIndexed(9);
        call.perform();
        // Nothing is pending at this point, so this call must not add to the record.
        call.perform();
        assertEquals(List.of("named file a.txt true 42 /tmp", "data 3 7 2", "indexed 9"), target.calls);
    }
}
