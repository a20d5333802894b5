package hds.hitrack.dfmon;

/**
 * Results that a polled system record hands SnmpPoller for a stored value or for its state:
 * 1 stored (go on), 2 the last table ended, 3 poll complete, 4 poll failed; 2 and 3 both complete the poll. SnmpPoller reads them
 * through PollStateMap.codes[result - 1]. The enum constants size that table.
 */
enum PollResult {
	FIRST, SECOND, THIRD, FOURTH;

	static final int OK = 1, HANDLED = OK, SUCCESS = OK, ok = OK;
	static final int RETRY = 2;
	static final int DONE = 3, done = DONE;
	static final int FAILED = 4, failed = FAILED;
	/** state of a record that has no walk of its own once it has nothing left to request */
	static final int DEFAULT_TYPE = DONE;
}
