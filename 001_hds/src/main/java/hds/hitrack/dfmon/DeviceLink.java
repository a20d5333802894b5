package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Page code data of a DF800 / DF850 array: the page code 0x33 (51) configuration page and one
 * DataBlock for each other page read from the array. Layout used here:
 * <ul>
 * <li>page 0x33: byte 3 model, 5 bit 0 the controller that answered, 8..15 microcode, 16..23
 * next microcode, 24..31 pair controller microcode, 32..39 serial, 0x30..0x33 option bits
 * (big-endian), 192..199 model name;</li>
 * <li>status page 48: sections of a 4-byte header (component type, units, slots, cell size 1 or
 * 2) followed by units x slots big-endian cells, ended by type 0.</li>
 * </ul>
 */
abstract class DeviceLink extends DataStoreEntry {

	/** Component names by component type. */
	static final String[] componentNames = { "", "Controller", "Battery", "Loop", "Power Supply", "Fan",
		"Cache", "Drive", "Enclosure", "Host Port", "Drive Port", "UPS", "Bus", "SFP", "Interface Board",
		"Path", "Memory", "Host Connector", "Drive Box", "Side Enclosure" };
	static final int STATUS_PAGE = 48;
	private static final int FAIL = 2;

	/** A stored record keeps this room (page 0x33 at its reply size, page codes held), so a rewrite stays in its place. */
	private static final int PAGE_ROOM = 512, BLOCK_ROOM = 16;
	private byte[] page = new byte[PAGE_ROOM];
	/** DataBlock position of each page read, by page code */
	private final TreeMap<Integer, Long> blockRefs = new TreeMap<Integer, Long>();
	private final TreeMap<Integer, DataBlock> blocks = new TreeMap<Integer, DataBlock>();
	char portLetter = 'A';
	private boolean complete;
	/** Set from the last disk data: a drive carries the multi-drive error bit. */
	boolean multiDriveErrors, hasMultiDriveErrors;

	DeviceLink(char type) {
		super(type);
		synchronized (DataStore.lock) {
			position = DataStore.findSpace(entryType);
			DataStore.writeRecord(this);
		}
	}

	/**
	 * From a page code 0x33 reply: the page starts at the code byte after the 16-byte header. The
	 * reply gets a data store place only when it becomes a device's page code (getRecordId).
	 */
	DeviceLink(char type, byte[] reply) {
		super(type);
		int index = 16;
		while (index < reply.length && reply[index] != 51)
			index++;
		if (index + 2 < reply.length) {
			int size = ((reply[index + 1] & 0xff) << 8) + (reply[index + 2] & 0xff);
			setPage(java.util.Arrays.copyOfRange(reply, index, index + Math.max(size, 64)));
			complete = size > 0 && index + size <= reply.length;
		}
	}

	DeviceLink(char type, RandomAccessFile in) throws IOException {
		super(type);
		page = new byte[in.readInt()];
		in.readFully(page);
		for (int n = in.readInt(); n > 0; n--)
			blockRefs.put(in.readInt(), in.readLong());
		in.skipBytes(12 * (BLOCK_ROOM - blockRefs.size()));
		portLetter = (char) ('A' + (page.length > 5 ? page[5] & 1 : 0));
	}

	@Override
	synchronized void dataStoreWrite(RandomAccessFile out) throws IOException {
		out.writeInt(page.length);
		out.write(page);
		out.writeInt(blockRefs.size());
		for (java.util.Map.Entry<Integer, Long> e : blockRefs.entrySet()) {
			out.writeInt(e.getKey());
			out.writeLong(e.getValue());
		}
		out.write(new byte[12 * (BLOCK_ROOM - blockRefs.size())]);
	}

	final void setPage(byte[] data) {
		page = java.util.Arrays.copyOf(data, PAGE_ROOM);
		portLetter = (char) ('A' + (page[5] & 1));
		if (position != 0)
			DataStore.writeRecord(this);
	}

	final byte[] getPage() { return page; }
	final byte[] getRawData() { return page; }
	final byte[] getRawBytes() { return page; }
	final byte[] getData() { return page; }
	final byte[] getBytes() { return page; }

	final long getRecordId() { return position != 0 ? position : allocatePosition(); }

	final void logDetails(String label) {
		Logger.log(17212, "  " + label + ": " + getClass().getSimpleName() + " x" + Long.toHexString(position)
			+ " " + modelName() + " " + blockRefs.keySet());
	}

	/** Microcode version. */
	final String getSystemName() { return text(8, 8); }

	String modelName() { return text(192, 8); }
	final String getModelName() { return modelName(); }
	final String getFamilyName() { return modelName(); }

	abstract String fileRoot();

	private String text(int offset, int length) {
		return new String(page, offset, Math.min(length, Math.max(0, page.length - offset))).trim();
	}

	final boolean hasOption(int flag) {
		int options = ((page[0x30] & 0xff) << 24) | ((page[0x31] & 0xff) << 16) | ((page[0x32] & 0xff) << 8) | (page[0x33] & 0xff);
		return (options & flag) != 0;
	}

	/** Size of the reply to a page code; a config page (62 << 8 | sub-page) or 62 is 4096. */
	final int pageLength(int code) {
		if (code == 62 || code >> 8 == 62 || code == STATUS_PAGE)
			return 4096;
		return code == 51 ? 512 : 1024;
	}

	final int getPageLength(byte code) { return pageLength(code & 0xff); }

	/** The block that keeps a page, made on first use. */
	final synchronized DataBlock getBlock(int code) {
		DataBlock b = blocks.get(code);
		if (b == null && blockRefs.containsKey(code))
			b = (DataBlock) DataStore.lookup(blockRefs.get(code));
		if (b == null) {
			b = new DataBlock(pageLength(code));
			blockRefs.put(code, b.getPosition());
			if (position != 0)
				DataStore.writeRecord(this);
		}
		blocks.put(code, b);
		return b;
	}

	/** The block of a page already read, or null. */
	final synchronized DataBlock getSection(int code) {
		return blocks.containsKey(code) || blockRefs.containsKey(code) ? getBlock(code) : null;
	}

	final DataBlock getPageRecord(byte code) { return getBlock(code & 0xff); }
	final DataBlock getRecord(int code) { return getBlock(code); }
	final DataBlock getDataBlock(int code) { return getBlock(code); }

	/** Readies the block of a page read by handle (62 and its sub-pages); returns the page code. */
	final int openHandle(byte code) {
		getBlock(code & 0xff);
		return code & 0xff;
	}

	/** Codes of the pages held, page 51 first. */
	final synchronized int[] pageCodes() {
		int[] codes = new int[blockRefs.size() + 1];
		codes[0] = 51;
		int i = 1;
		for (int c : blockRefs.keySet())
			codes[i++] = c;
		return codes;
	}

	// ---- the result of a poll: a reply compared with the device's stored page code

	/** 'A' or 'B': the drive layout the device flags. */
	char driveType = 'A';
	private int deviceType;
	private String status = "No Error";
	private String message = "";
	private final List<String> warnings = new ArrayList<String>();
	/** Components failed at the last analysis of this (stored) page code. */
	private List<String> failures = new ArrayList<String>();

	/** Pages a device of an unknown model is polled for. */
	static int[] defaultIndexes() {
		return new int[] { STATUS_PAGE, 51 };
	}

	/** The reply held the whole page code 0x33 page. */
	final boolean isComplete() { return complete; }

	/** A stored page code is ready once it holds a page 0x33. */
	final boolean isReady() { return page[0] == 51; }

	final void setDeviceType(int type) { deviceType = type; }

	final void fillFrom(DeviceRecord device) { load(device); }

	final void setMessageBytes(byte[] inquiry) {
		if (inquiry != null && inquiry.length > 0)
			setData(inquiry);
	}

	final String getStatus() { return status; }
	final String getMessage() { return message; }
	final void setMessage(String text) { message = text; }
	final void addWarning(String text) { warnings.add(text); }

	/**
	 * Finds the failed components (low nibble 2) in the status data and compares them with those
	 * the stored page code had. The status is "No Error", "<component> Failure" or "<n> Failures",
	 * the message lists them. True when the set of failures changed.
	 */
	final boolean analyze(DeviceLink stored, NetworkAddress port, byte[] snapshot, byte[] statusData) {
		List<String> found = new ArrayList<String>();
		byte[] data = statusData != null ? statusData : statusData();
		for (int type : componentTypesOf(data)) {
			ComponentCount cc = countOf(data, type);
			for (int r = 1; r <= cc.rows; r++)
				for (int c = 1; c <= cc.columns; c++)
					if ((readCell(type, r, c, data) & 0x0f) == FAIL)
						found.add(componentName(type, r, c));
		}
		status = found.isEmpty() ? "No Error" : found.size() == 1 ? found.get(0) + " Failure" : found.size() + " Failures";
		List<String> text = new ArrayList<String>(found);
		text.addAll(warnings);
		message = String.join(", ", text);
		List<String> before = stored == null ? new ArrayList<String>() : stored.failures;
		boolean changed = !before.equals(found);
		if (stored != null) {
			stored.failures = found;
			stored.setPage(page);
		}
		failures = found;
		return changed;
	}

	/**
	 * Takes the pages of the device's current link, so a page shows the latest poll; a poll result
	 * keeps its own page 0x33.
	 */
	final void load(DeviceRecord device) {
		DeviceLink current = device.getPageCode();
		if (current != null && current != this) {
			if (!isReady()) {
				page = current.page;
				portLetter = current.portLetter;
			}
			synchronized (this) {
				blockRefs.putAll(current.blockRefs);
				blocks.putAll(current.blocks);
			}
		}
	}

	final void readFrom(DeviceRecord device) { load(device); }

	private byte[] statusData() {
		return getBlock(STATUS_PAGE).getData();
	}

	/** Offset of the header of a component type's section in the status data, or -1. */
	private static int section(byte[] data, int type) {
		int p = 0;
		while (data != null && p + 4 <= data.length && data[p] != 0) {
			if ((data[p] & 0xff) == type)
				return p;
			p += 4 + (data[p + 1] & 0xff) * (data[p + 2] & 0xff) * Math.max(1, data[p + 3] & 0xff);
		}
		return -1;
	}

	final ComponentCount getComponentCount(int type) {
		return countOf(statusData(), type);
	}

	private static ComponentCount countOf(byte[] data, int type) {
		int p = section(data, type);
		return p < 0 ? new ComponentCount(0, 0) : new ComponentCount(data[p + 1] & 0xff, data[p + 2] & 0xff);
	}

	final ComponentCount getArrayStatus(int type) { return getComponentCount(type); }

	/** Component types that have a section, in page order. */
	final int[] componentTypes() {
		return componentTypesOf(statusData());
	}

	private static int[] componentTypesOf(byte[] data) {
		List<Integer> types = new ArrayList<Integer>();
		int p = 0;
		while (p + 4 <= data.length && data[p] != 0) {
			types.add(data[p] & 0xff);
			p += 4 + (data[p + 1] & 0xff) * (data[p + 2] & 0xff) * Math.max(1, data[p + 3] & 0xff);
		}
		int[] out = new int[types.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = types.get(i);
		return out;
	}

	/** Status cell of unit (row) and slot (column), both from 1, in the given status data; 0 when absent. */
	final int readCell(int type, int unit, int slot, byte[] data) {
		int p = section(data, type);
		if (p < 0)
			return 0;
		int units = data[p + 1] & 0xff, slots = data[p + 2] & 0xff, size = Math.max(1, data[p + 3] & 0xff);
		if (unit < 1 || unit > units || slot < 1 || slot > slots)
			return 0;
		int at = p + 4 + ((unit - 1) * slots + slot - 1) * size;
		return size == 1 ? data[at] & 0xff : ((data[at] & 0xff) << 8) | (data[at + 1] & 0xff);
	}

	final int readCell(int type, int unit, int slot) { return readCell(type, unit, slot, statusData()); }
	final int getStatus(int type, int unit, int slot) { return readCell(type, unit, slot); }
	final int getStatus(int type, int unit, int slot, byte[] data) { return readCell(type, unit, slot, data); }
	final int getComponentStatus(int type, int unit, int slot) { return readCell(type, unit, slot); }
	final int getDiskStatus(int type, int unit, int slot, byte[] data) { return readCell(type, unit, slot, data); }
	final int componentStatus(int type, int unit, int slot, byte[] data) { return readCell(type, unit, slot, data); }

	final String componentName(int type, int unit, int slot) {
		return (type < componentNames.length ? componentNames[type] : "Component " + type) + " " + (unit - 1) + "-" + (slot - 1);
	}

	/** Component types with at least one failed cell (low nibble 2). */
	final int[] getErrorIndexes() {
		byte[] data = statusData();
		List<Integer> found = new ArrayList<Integer>();
		for (int type : componentTypes()) {
			ComponentCount cc = getComponentCount(type);
			search:
			for (int r = 1; r <= cc.rows; r++)
				for (int c = 1; c <= cc.columns; c++)
					if ((readCell(type, r, c, data) & 0x0f) == FAIL) {
						found.add(type);
						break search;
					}
		}
		int[] out = new int[found.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = found.get(i);
		return out;
	}

	/** Takes the disk (status page) data: does a drive cell carry the multi-drive error bit (0x1000)? */
	final void setData(byte[] diskInfo) {
		boolean found = false;
		ComponentCount cc = diskInfo == null ? new ComponentCount(0, 0) : countOf(diskInfo, 7);
		for (int r = 1; r <= cc.rows && !found; r++)
			for (int c = 1; c <= cc.columns && !found; c++)
				found = (readCell(7, r, c, diskInfo) & 0x1000) != 0;
		multiDriveErrors = hasMultiDriveErrors = found;
	}

	final void loadDiskInfo(byte[] diskInfo) { setData(diskInfo); }
}
