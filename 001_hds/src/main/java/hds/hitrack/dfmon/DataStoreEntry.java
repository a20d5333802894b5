/*
 * Holds the store bookkeeping shared by every persisted record: its file position, its stored
 * length, a type character and a deleted flag. markDirty and setValues keep the deleted flag and
 * bit 0x4000 of the type character in step. Fixed-width string helpers read and write UTF-16 text
 * of a set length.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

class DataStoreEntry {

	private static final int MAX_ENTRY_SIZE = 90000;
	private static int TYPE_BASE = 516;
	private static int TYPE_A = 517;
	private static int TYPE_B = 518;
	private static int TYPE_C = 519;
	private static int TYPE_D = 520;
	private static int TYPE_E = 521;
	private static int TYPE_F = 522;
	protected static int defaultType = TYPE_F;
	protected long position;
	private long length;
	protected char entryType;
	/**
	 * Set together with bit 0x4000 of entryType.
	 */
	private boolean deleted;// true if 'pending deletion'
	private boolean initialized;
	private QueueNode parentStore;

	DataStoreEntry(char entryType) {
		this.entryType = entryType;
		this.initialized = false;
		this.parentStore = null;
	}

	/**
	 * Subclasses override this to write their full data
	 */
	void dataStoreWrite(RandomAccessFile outstream) throws IOException {
		// Reached only if a subclass stores records without overriding this; it just logs.
		Logger.log(90701, "DataStoreEntry.dataStoreWrite() LOGIC ERROR");
	}

	/**
	 * Marks the entry deleted, not just changed. The bit and flag are set before writeRecord, so
	 * the rewritten record carries them, and the owning queue node is told first.
	 */
	void markDirty() {
		this.entryType |= 0x4000;// set bit
		this.deleted = true;
		if (this.parentStore != null) {
			this.parentStore.mark();
		}
		DataStore.writeRecord(this);
	}

	final QueueNode getParentStore() {
		return this.parentStore;
	}

	private long getLength() {
		return this.length;
	}

	private char getEntryType() {
		return this.entryType;
	}

	public long getPosition() {
		return this.position;
	}

	/** The record's address in the store, which also serves as its id. */
	public long getId() {
		return this.position;
	}

	long getRecordId() {
		return this.position;
	}

	void onLoaded() {
	}

	final boolean isDeleted() {
		return this.deleted;
	}

	/**
	 * Reads exactly maxChars two-byte chars, so 255 chars consume 510 bytes; trim strips the null
	 * padding that writeFixedString adds.
	 */
	static String readFixedString(RandomAccessFile instream, int maxChars) throws IOException {
		StringBuffer buf = new StringBuffer(maxChars);
		for (int index = 0; index < maxChars; index++) {
			buf.append(instream.readChar());
		}
		return buf.toString().trim();
	}

	long allocatePosition() {
		this.position = DataStore.findSpace(this.entryType);
		DataStore.writeRecord(this);
		return this.position;
	}

	private static void setDefaultType(int type) {
		DataStoreEntry.defaultType = type;
	}

	static void writeFixedString(RandomAccessFile outstream, String data, int maxChars) throws IOException {
		StringBuffer buf = new StringBuffer(maxChars);
		buf.append(data);
		buf.setLength(maxChars);// truncate or null-pad
		for (int index = 0; index < maxChars; index++) {
			outstream.writeChar(buf.charAt(index));
		}
	}

	final void setValues(long position, long length, boolean isDeleted) {
		this.position = position;
		this.length = length;
		this.deleted = isDeleted;
		// Restores the same bit markDirty sets, so a loaded deleted entry matches one deleted in
		// memory.
		if (this.deleted) {
			this.entryType |= 0x4000;// set bit
		}
		this.initialized = true;
	}

	final String describePosition() {
		return ((this.deleted) ? "*DELETED* " : "") + "0x" + StringUtil.toHex(this.position, 8);
	}

	public void reset() {
		// The deleted flag and entryType bits are left as they were.
		this.position = this.length = 0;
		this.initialized = false;
	}

	final void setParentStore(QueueNode parent) {
		this.parentStore = parent;
	}

	final char getEntryTypeChar() {
		return this.entryType;
	}

	final void clearDeleted() {
		// Clears only the flag; bit 0x4000 in entryType stays set.
		this.deleted = false;
	}
}
