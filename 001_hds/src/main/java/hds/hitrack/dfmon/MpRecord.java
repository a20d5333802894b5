package hds.hitrack.dfmon;

import java.util.Date;

/********************************************************************
 * An internal class that holds all of the values stored in a single row
 * of MP.csv.
 ********************************************************************/
final class MpRecord implements Comparable {

	/********************************************************************
	 * An instance variable representing the date time stamp for this
	 * MpRecord
	 ********************************************************************/
	Date timestamp;

	/********************************************************************
	 * An instance variable representing the ordinal number of the MP.csv
	 * entry within the current performance report
	 ********************************************************************/
	int index;

	/********************************************************************
	 * An instance variable representing the kernel time value of the
	 * MpRecord
	 ********************************************************************/
	String kernelTime;
	/********************************************************************
	 * An instance variable representing the Op-Target Operation Time of the
	 * MpRecord
	 ********************************************************************/
	String opTargetTime;
	/********************************************************************
	 * An instance variable representing the Op-Initiator Operation Time value
	 * of the MpRecord
	 ********************************************************************/
	String opInitiatorTime;
	/********************************************************************
	 * An instance variable representing the Op-Ext Operation Time of the
	 * MpRecord
	 ********************************************************************/
	String opExtTime;
	/********************************************************************
	 * An instance variable representing the MF-Target Operation Time of the
	 * MpRecord
	 ********************************************************************/
	String mfTargetTime;
	/********************************************************************
	 * An instance variable representing the MF-Ext Operation Time of the
	 * MpRecord
	 ********************************************************************/
	String mfExtTime;
	/********************************************************************
	 * An instance variable representing the Backend Operation Time for the
	 * MpRecord
	 ********************************************************************/
	String backendTime;
	/********************************************************************
	 * An instance variable representing the Others Operation Time for the
	 * MpRecord
	 ********************************************************************/
	String othersTime;

	/********************************************************************
	 * Compares to another MpRecord
	 * 
	 * @return the comparison of the record dates if they differ,
	 * 		   otherwise the difference of the indices.
	 ********************************************************************/
	@Override
	public final int compareTo(Object o) {
		// Comparing against anything but an MpRecord throws ClassCastException, and a null
		// timestamp on either side throws NullPointerException.
		MpRecord rhs = (MpRecord) o;
		// Records are ordered by time first and then by MP index. Rows of one monitor point
		// therefore stay together in read order.
		if (this.timestamp.compareTo(rhs.timestamp) != 0) {
			return this.timestamp.compareTo(rhs.timestamp);
		} else {
			// MpCollector sets indices from a loop counter starting at 0, so this difference
			// cannot overflow. For example, at equal times, index 3 against index 5 gives -2.
			return this.index - rhs.index;
		}
	}

	/********************************************************************
	 * Tests whether or not all of the instance variables in this
	 * MpRecord represent zero-values.
	 * 
	 * @return true if all values are zero false otherwise.
	 ********************************************************************/
	public final boolean isAllZero() {
		// The test compares text, so it matches only the plain "0" that MpCollector produces from
		// a long. A null field throws NullPointerException.
		if (kernelTime.equals("0")
				&& opTargetTime.equals("0")
				&& opInitiatorTime.equals("0")
				&& opExtTime.equals("0")
				&& mfTargetTime.equals("0")
				&& mfExtTime.equals("0")
				&& backendTime.equals("0")
				&& othersTime.equals("0")) {
			return true;
		} else {
			return false;
		}
	}
}
