package hds.hitrack.dfmon;

/**
 * PollResult codes under the names HcpSystem uses: FAILURE is the end of its last table, which
 * completes the poll (as StoreResult's); UNKNOWN is the state before any response.
 */
final class ResultCode {
	static final int SUCCESS = PollResult.SUCCESS, FAILURE = PollResult.DONE, UNKNOWN = 0;

	private ResultCode() {
	}
}
