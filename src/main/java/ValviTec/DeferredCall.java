package ValviTec;

/**@desc Encapsulates a deferred call for later processing.
 */
class DeferredCall {

	/**@desc The interface to call later.
	 */
	private DeferredCallTarget resource = null;

	/**@desc The object handed on once the call has run.
	 */
	private Object owner = null;

	/**@desc 0 means no pending call; 1 to 4 select which target call runs.
	 */
	private int kind = 0;

	/**@desc The index integer.
	 */
	private int index = 0;
	private String firstText = "";
	private String secondText = "";
	private boolean flag = false;
	private long lengthValue = 0;
	private long offset = 0;
	private byte[] data = Defaults.BYTE_ARRAY;
	private String extra = "";

	/**@desc Initializes the data member values.
	 */
	DeferredCall(DeferredCallTarget re, Object ie) {
		this.resource = re;
		this.owner = ie;
	}

	void perform() {
		// kind is cleared before dispatch, so a call scheduled from inside the handler is kept. If
		// the handler throws, the call stays cleared and CallTracker.complete is skipped.
		int temp = this.kind;
		this.kind = 0;

		switch (temp) {
			case 1:
				this.resource.handleSingle(this.index);
				break;

			case 2:
				this.resource.handleNamed(this.firstText, this.secondText,
					this.flag, this.lengthValue, this.extra);
				break;

			case 3:
				this.resource.handleData(
					this.index, this.offset, this.data);
				break;

			case 4:
				this.resource.handleIndexed(this.index);
		}

		// This runs even when nothing was pending.
		CallTracker.complete(this.owner);
	}

	boolean isIdle() {
		return this.kind == 0;
	}

	/**
	 * Each schedule method overwrites any pending call, so only the latest one runs. Fields left
	 * by earlier schedules stay set.
	 */
	void scheduleSingle(int id) {
		this.index = id;
		this.kind = 1;
	}

	void scheduleNamed(String type, String id,
		boolean viewHint, long lt, String where) {
		this.firstText = type;
		this.secondText = id;
		this.flag = viewHint;
		this.lengthValue = lt;
		this.extra = where;
		this.kind = 2;
	}

	void scheduleData(int action, long offset, byte[] dat) {
		this.index = action;
		this.offset = offset;
		// The array is kept by reference, not copied.
		this.data = dat;

		this.kind = 3;
	}

	void scheduleIndexed(int idx) {
		this.index = idx;
		this.kind = 4;
	}

}
