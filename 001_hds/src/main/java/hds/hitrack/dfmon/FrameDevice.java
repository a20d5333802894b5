package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Page code data of an HUS (DF850) array, data store type 10. */
final class FrameDevice extends DeviceLink {
	/** Option bit of page 0x33 that a firmware with multi-drive support sets. */
	static final int multiDriveOption = 1;
	/** Multi-drive error reporting is supported by this agent. */
	static boolean multiDriveEnabled = true;
	private static final int[] POLL_PAGES = { 48, 51, 52, 58, 62 };


	FrameDevice() {
		super('\n');
	}

	FrameDevice(byte[] reply) {
		super('\n', reply);
	}

	FrameDevice(RandomAccessFile in) throws IOException {
		super('\n', in);
	}

	static int[] pageIndexes() {
		return POLL_PAGES.clone();
	}

	static String typeLabel() {
		return "HUS";
	}

	@Override
	String modelName() {
		String name = super.modelName();
		return name.length() > 0 ? name : typeLabel();
	}

	@Override
	String fileRoot() {
		return "htdf85";
	}
}
