/*
 * Locks owner because notifyAll needs its monitor; a null owner is ignored.
 */
package ValviTec;

/**
 * Wakes the threads waiting on an owner for its deferred call to finish.
 */
class CallTracker {
	static void complete(Object owner) {
		if (owner != null) {
			synchronized (owner) {
				owner.notifyAll();
			}
		}
	}
}
