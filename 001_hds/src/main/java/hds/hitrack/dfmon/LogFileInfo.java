package hds.hitrack.dfmon;

/**
 * A file available to be viewed and downloaded.
 * 
 * The flags int holds the controller number in bits 8-11
 * and the status value in bits 12-15.
 */
final class LogFileInfo {
	/* convenience constants for filling out the flags int */
	
	/** low-order byte mask. */
	private static int MASK_LOW_BYTE = 0x000000FF; 
	private static int FLAG_ONE = 0x00000001; 
	private static int FLAG_TWO = 0x00000002; 
	private static int FLAG_THREE = 0x00000003; 
	private static int FLAG_FIVE = 0x00000005; 
	private static int MASK_CONTROLLER = 0x00000F00;
	private static int MASK_STATUS = 0x0000F000; 
	private static int STATUS_NONE = 0x00000000; 
	private static int STATUS_NEVER = 0x00001000; 
	private static int STATUS_SUCCESS = 0x00002000; 
	private static int STATUS_FAILED = 0x00003000; 
	private static int STATUS_INVALID = 0x00004000; 
	private static int FLAG_HIGH = 0x00010000; 
	private static int MASK_ALL = 0x7FFF0000; 

	/** Flags. */
	private int flags;
	/** Name of the file. */
	private String fileName;
	/** Path of the file. */
	private String path;

	/**
	 * Simple constructor only.
	 * @param flagsInit int default flags
	 * @param fnInit String file name
	 * @param pathInit String path to file
	 */
	LogFileInfo(int flagsInit, String fnInit, String pathInit) {
		flags = flagsInit;
		fileName = fnInit;
		path = pathInit;
	}

	/**
	 * Pull a controller number out of the flags int.
	 * @return int controller number 1-16
	 */
	final int getInterfaceNumber() {
		// Bits 8-11 hold a 0-based number, so flags 0x0300 give controller 4.
		int i = (flags & MASK_CONTROLLER) >> 8;
		return i + 1;
	}

	/**
	 * Get the text to display for the path.
	 * 
	 * @param dfl DeviceLogFetcher whose getFieldString(-33) gives the directory of the file.
	 */
	final String getPath(DeviceLogFetcher dfl) {
		StringBuffer sb = new StringBuffer();
		sb.append(dfl.getFieldString(-33));
		sb.append(path);
		return sb.toString();
	}

	/** Flags word accessor method. */
	final int getState() { return flags; }
	
	/** Convert the status bits in the bitfield to a string. */
	final String getStatusText() {
		// pull out the status chunk
		int i = flags & MASK_STATUS;
		// These cases are 0x1000 through 0x4000. STATUS_NONE and any other value fall through to
		// "Never".
		switch (i) {
			case 4096 : 
				return "Never";
			case 8192 : 
				return "Success";
			case 12288 : 
				return "Failed";
			case 16384 : 
				return "Invalid";
		}
		return "Never";
	}
	
	/** Text of my file name accessor. */
	final String getUrlPath() { return fileName; }
	
	/**
	 * Write this entry as an XML File element.
	 * @param sb StringBuilder to append my data to.
	 */
	final void appendStatus(StringBuilder sb) {
		sb.append("<File Name=\"" + fileName);
		// The controller is written as the raw 0-based value, one less than getInterfaceNumber()
		// returns.
		sb.append("\" Controller=\"" + ((flags & MASK_CONTROLLER) >> 8));
		sb.append("\" Status=\"" + getStatusText());
		sb.append("\"/>\r\n");
	}
	
	private static void reserved() { }
	

	/**
	 * Clear the bits in the mask, then OR in the given value.
	 * @param iMask int mask of bits to clear before OR-ing in the _values_ given.
	 * @param iVal int value to or into the existing bits.
	 * 
	 */
	final void setState(int iMask, int iVal) {
		// iVal is not limited to iMask. For example, setState(MASK_STATUS, STATUS_SUCCESS)
		// turns 0x1300 into 0x2300.
		flags &= ~ (iMask);
		flags |= iVal;
	}
}
