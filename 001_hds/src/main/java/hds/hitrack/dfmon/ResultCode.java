package hds.hitrack.dfmon;

/** PollResult codes under the names HcpSystem uses; UNKNOWN is the state before any response. */
final class ResultCode {
	static final int SUCCESS = PollResult.SUCCESS, FAILURE = PollResult.FAILED, UNKNOWN = 0;

	private ResultCode() {
	}
}
