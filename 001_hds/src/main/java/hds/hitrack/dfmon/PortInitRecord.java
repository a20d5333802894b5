package hds.hitrack.dfmon;

import java.util.Date;

/** One row of the initiator port statistics that PortInitCollector writes; rows sort by time, then by index. */
final class PortInitRecord implements Comparable {

	Date timestamp;
	int index;
	String totalIoCount, inputIoCount, outputIoCount, totalTransferSize, inputTransferSize,
		outputTransferSize, totalResponseTime, inputResponseTime, outputResponseTime;

	@Override
	public final int compareTo(Object o) {
		PortInitRecord rhs = (PortInitRecord) o;
		int c = this.timestamp.compareTo(rhs.timestamp);
		return c != 0 ? c : this.index - rhs.index;
	}
}
