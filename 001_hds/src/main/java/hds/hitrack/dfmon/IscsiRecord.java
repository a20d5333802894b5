package hds.hitrack.dfmon;

import java.util.Date;

/** One row of the iSCSI error counters that IscsiCollector writes; rows sort by time, then by index. */
final class IscsiRecord implements Comparable {

	Date date;
	int index;
	String value1, value2, value3, value4, value5, value6;

	@Override
	public final int compareTo(Object o) {
		IscsiRecord rhs = (IscsiRecord) o;
		int c = this.date.compareTo(rhs.date);
		return c != 0 ? c : this.index - rhs.index;
	}
}
