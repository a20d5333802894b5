package hds.hitrack.dfmon;

/** Maps a PollResult code (at code - 1) to the case SnmpPoller takes for it. */
final class PollStateMap {
	static final int[] codes = new int[PollResult.values().length];

	static {
		codes[PollResult.OK - 1] = 1;
		// the records give RETRY once their last table ends (BrocadeSys, CiscoSys): the poll is complete
		codes[PollResult.RETRY - 1] = 3;
		codes[PollResult.DONE - 1] = 3;
		codes[PollResult.FAILED - 1] = 4;
	}
}
