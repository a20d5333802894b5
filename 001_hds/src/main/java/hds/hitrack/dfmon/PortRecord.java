package hds.hitrack.dfmon;

import java.util.Date;

/** One row of the switch port statistics that SwitchCollector writes; rows sort by time, then by portIndex. */
final class PortRecord implements Comparable {

	Date date;
	int portIndex;
	String totalIoCount, inputIoCount, outputIoCount, totalTransferSize, inputTransferSize,
		outputTransferSize, totalResponseTime, inputResponseTime, outputResponseTime;

	@Override
	public final int compareTo(Object o) {
		PortRecord rhs = (PortRecord) o;
		int c = this.date.compareTo(rhs.date);
		return c != 0 ? c : this.portIndex - rhs.portIndex;
	}
}
