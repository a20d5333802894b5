/*
 * Holds one temperature sample, its out-of-range flag and the time it was taken.
 */
package hds.hitrack.dfmon;

import java.util.Date;

//==============================================================
final class TempSample {
	short temperature;
	boolean outOfRange;
	Date sampleTime;
}
