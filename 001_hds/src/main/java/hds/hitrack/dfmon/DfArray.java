package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Page code data of an AMS2000 (DF800) array, data store type 9. */
final class DfArray extends DeviceLink {
	/** Option bit of page 0x33 that a firmware with multi-drive support sets. */
	static final int MULTI_DRIVE_FLAG = 1;
	/** Multi-drive error reporting is supported by this agent. */
	static boolean multiDriveOption = true;
	private static final int[] POLL_PAGES = { 48, 51, 52, 58, 62 };


	DfArray() {
		super('\t');
	}

	DfArray(byte[] reply) {
		super('\t', reply);
	}

	DfArray(RandomAccessFile in) throws IOException {
		super('\t', in);
	}

	static int[] pageIndexes() {
		return POLL_PAGES.clone();
	}

	static String typeLabel() {
		return "AMS2000";
	}

	@Override
	String modelName() {
		String name = super.modelName();
		return name.length() > 0 ? name : typeLabel();
	}

	@Override
	String fileRoot() {
		return (getPage()[3] & 0x80) == 0 ? "htdf8" : "htdf8h";
	}
}
