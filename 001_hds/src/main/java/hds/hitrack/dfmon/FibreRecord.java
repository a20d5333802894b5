package hds.hitrack.dfmon;

import java.util.Date;

/** One row of the fibre port error counters that FibreLogger writes; rows sort by time, then by port. */
final class FibreRecord implements Comparable {

	Date date;
	int port;
	String lossOfSigCount, badRecvCharCount, lossOfSyncCount, linkFailureCount, receivedEofaCount,
		discardedFrameCount, badCrcCount, protocolErrorCount, expiredFrameCount, uncorrectableFecCount;

	@Override
	public final int compareTo(Object o) {
		FibreRecord rhs = (FibreRecord) o;
		int c = this.date.compareTo(rhs.date);
		return c != 0 ? c : this.port - rhs.port;
	}
}
