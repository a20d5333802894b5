/*
 * Records a category code and the moment the object was constructed, stored as epoch milliseconds.
 */
package hds.hitrack.dfmon;

import java.util.Date;

final class Stamp {

	private long timeMillis;
	private int  code;

	Stamp(int category) {
		this.code = category;
		timeMillis = new Date().getTime();
	}

	final int getCode() {
		return code;
	}
	
	final Date getDate() {
		// Builds a new Date on each call, so a caller that changes it leaves the stored time
		// untouched.
		return new Date(timeMillis);
	}
	
	final long getTimeMillis() {
		return timeMillis;
	}
	
	@Override
	public final String toString() {
		return "(" + code + ") at " + StringUtil.formatDate(new Date(timeMillis), StringUtil.DATE_FORMAT);
	}

}
