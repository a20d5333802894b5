/*
 * Report-mode constants numbered 1 to 3; values() returns a copy, so the shared array cannot be
 * altered.
 */
package hds.hitrack.dfmon;

final class ReportMode4 {
	
	public static final int UNSET = 1;
	public static final int DISMETRICS = 2;
	public static final int BASIC = 3;
	private static final int[] VALUES = new int[] {UNSET, DISMETRICS, BASIC} ;
	
	public static int[] values() {
		return VALUES.clone() ;
	}
}
