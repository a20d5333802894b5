package hds.hitrack.dfmon;

import java.util.Vector;

/**
 * Small container class holding a name and a list of entries
 */

final class DeviceEntry {

	String name;
	Vector entries;

	private HitDFmon monitor;

	/**
	 * curPath becomes the name, and the entry list starts empty.
	 */
	DeviceEntry(HitDFmon dfm, String curPath) {
		monitor = dfm;
		name = curPath;
		entries = new Vector();
	}

}
