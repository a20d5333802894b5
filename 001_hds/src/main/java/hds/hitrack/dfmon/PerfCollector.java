/*
 * Base for the dump collectors, driven as configure, readRecords per monitor point, flush, then
 * close; unoverridden methods return false or do nothing.
 */
package hds.hitrack.dfmon;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;

/********************************************************************
 * The superclass for a family of collectors
 ********************************************************************/
public abstract class PerfCollector {

	String fileName;
	String directory;
	ArrayList header;
	boolean configure(int code) {
		return false;
	}
	boolean readRecords(Date stamp, FileInputStream in) {
		return false;
	}
	boolean flush() {
		return false;
	}
	void close() {
	}
}
