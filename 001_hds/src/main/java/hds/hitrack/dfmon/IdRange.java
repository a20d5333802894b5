package hds.hitrack.dfmon;

/**
 * Folds ascending ids into runs of consecutive ids. extend refuses an id that does not continue
 * the run; first() and last() then give the finished run once (last() ends that), and the
 * refused id has started the next run.
 */
final class IdRange {
	private int start, end;
	private boolean empty = true;
	private int doneStart, doneEnd;
	private boolean done;

	IdRange(int start) {
		reset(start);
	}

	/** Starts over with an empty run; start is reported while no id was added. */
	void reset(int start) {
		this.start = end = start;
		empty = true;
		done = false;
	}

	boolean extend(int id) {
		done = false;
		if (empty || id == end + 1) {
			if (empty)
				start = id;
			end = id;
			empty = false;
			return true;
		}
		doneStart = start;
		doneEnd = end;
		done = true;
		start = end = id;
		return false;
	}

	int first() {
		return done ? doneStart : start;
	}

	int last() {
		int last = done ? doneEnd : end;
		done = false;
		return last;
	}
}
