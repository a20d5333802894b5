package hds.hitrack.dfmon;

/**
 * The data store under the name that the device records use to place, write and find
 * themselves; they hold DataStore.lock while a new record takes its position.
 */
final class DeviceLookup {
	private DeviceLookup() {
	}

	/** A free position for a new record of the given kind. */
	static long typeName(char kind) {
		return DataStore.findSpace(kind);
	}

	static long lookup(char kind) {
		return DataStore.findSpace(kind);
	}

	static DataStoreEntry lookup(long position) {
		return DataStore.getSpecific2(position);
	}

	static DataStoreEntry getSpecific2(long position) {
		return DataStore.getSpecific2(position);
	}

	static DataStoreEntry find(long position) {
		return DataStore.getSpecific2(position);
	}

	static DataStoreEntry nextRecord(DataStoreEntry after, char[] kinds) {
		return DataStore.nextRecord(after, kinds);
	}

	static long writeRecord(DataStoreEntry record) {
		return DataStore.writeRecord(record);
	}

	static long register(DataStoreEntry record) {
		return DataStore.writeRecord(record);
	}

	static long add(DataStoreEntry record) {
		return DataStore.writeRecord(record);
	}
}
