package hds.hitrack.dfmon;

/**
 * What a system record's store or state call tells SnmpPoller, in PollResult codes: the value was
 * stored (go on), nothing was stored (stop quietly, or keep waiting when asked for the state), or
 * the walk is over and the poll complete.
 */
final class StoreResult {
	static final int STORED = PollResult.OK, OK = STORED, SUCCESS = STORED;
	static final int REJECTED = PollResult.RETRY, UNSUPPORTED = REJECTED;
	static final int COMPLETE = PollResult.DONE, STOP = COMPLETE, FAILURE = COMPLETE;

	private StoreResult() {
	}
}
