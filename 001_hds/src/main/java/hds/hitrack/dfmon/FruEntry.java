package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * FRU control data of one Cisco entity (CISCO-ENTITY-FRU-CONTROL-MIB, 1.3.6.1.4.1.9.9.117.1):
 * power supply group, FRU power status, power values, module status and fan tray status, all
 * indexed by the entity's physical index. The field numbers are the columns the detail page shows.
 */
final class FruEntry extends DataObject {

	private static final String SIGNATURE = "CEFC";
	private static final int PARENT = 8, INDEX = 11;

	private static final String[] redundancyNames = { null, "Not Supported", "Redundant", "Combined" };
	private static final String[] adminNames = { null, "On", "Off", "Inline Auto", "Inline On", "Power Cycle" };
	private static final String[] operNames = { null, "Off (Other)", "On", "Off (Admin)", "Off (Denied)",
		"Off (Env Power)", "Off (Env Temp)", "Off (Env Fan)", "Failed", "On (Fan Fail)", "Off (Cooling)",
		"Off (Connector Rating)", "On (Inline Power Fail)", "Absent" };
	/** Page status (1 good, 2 warning, 3 error, 4 not counted) of each power state; the console marks a failing supply "Absent". */
	private static final int[] operLevels = { 4, 3, 1, 2, 3, 3, 3, 3, 3, 2, 3, 3, 2, 4 };
	private static final int ABSENT = 13;
	private static final String[] fanNames = { null, "Unknown", "Up", "Down", "Warning" };
	private static final String[] moduleAdminNames = { null, "Enabled", "Disabled", "Reset", "Out Of Service" };
	private static final String[] moduleOperNames = { null, "Unknown", "OK", "Disabled", "OK (Diag Failed)", "Boot",
		"Self Test", "Failed", "Missing", "Mismatch With Parent", "Mismatch Config", "Diag Failed", "Dormant",
		"Out Of Service (Admin)", "Out Of Service (Temp)", "Powered Down", "Powered Up", "Power Denied",
		"Power Cycled", "OK (Power Over Warning)", "OK (Power Over Critical)", "Sync In Progress" };

	/** cefcMIBObjects: the FRU walk starts here and ends when an answer leaves it. */
	static final RevisionRange fruRoot = new RevisionRangeFactory(CiscoSys.entityFruControlMib, 1);
	static final RevisionRange fruMatch = fruRoot;
	/** cefcPhysicalEntry: its column 1 (cefcPhysicalStatus) is each entity's status. */
	static final RevisionRange physicalEntry = new RevisionRangeFactory(new RevisionRange(new RevisionRange(fruRoot, 5), 1), 1);
	private static RevisionRange power = new RevisionRangeFactory(fruRoot, 1);
	private static RevisionRange groupEntry = new RevisionRangeFactory(new RevisionRange(power, 1), 1);
	private static RevisionRange statusEntry = new RevisionRangeFactory(new RevisionRange(power, 2), 1);
	private static RevisionRange valueEntry = new RevisionRangeFactory(new RevisionRange(power, 4), 1);
	private static RevisionRange moduleEntry = new RevisionRangeFactory(new RevisionRange(new RevisionRange(fruRoot, 2), 1), 1);
	private static RevisionRange fanEntry = new RevisionRangeFactory(new RevisionRange(new RevisionRange(fruRoot, 4), 1), 1);
	/** Box-wide scalars (instance 0), mapped to CiscoSys fields: 1 is the default inline power. */
	static final RevisionRange[] fruNodes = { new RevisionRangeImpl(power, 3, 1) };
	/** Entity-indexed columns mapped to fields. */
	private static final RevisionRange[] columns = {
		new RevisionRangeImpl(groupEntry, 1, 0), new RevisionRangeImpl(groupEntry, 2, 19), new RevisionRangeImpl(groupEntry, 3, 5),
		new RevisionRangeImpl(groupEntry, 4, 6), new RevisionRangeImpl(groupEntry, 5, 7),
		new RevisionRangeImpl(statusEntry, 1, 1), new RevisionRangeImpl(statusEntry, 2, 2), new RevisionRangeImpl(statusEntry, 3, 3),
		new RevisionRangeImpl(valueEntry, 1, 9), new RevisionRangeImpl(valueEntry, 2, 10), new RevisionRangeImpl(valueEntry, 3, 16),
		new RevisionRangeImpl(valueEntry, 4, 18),
		new RevisionRangeImpl(moduleEntry, 1, 12), new RevisionRangeImpl(moduleEntry, 2, 13), new RevisionRangeImpl(moduleEntry, 3, 14),
		new RevisionRangeImpl(moduleEntry, 6, 17), new RevisionRangeImpl(moduleEntry, 8, 15),
		new RevisionRangeImpl(fanEntry, 1, 4) };
	private static final short[] mapCodes = { 11, 0, 19, 5, 6, 7, 1, 2, 3, 9, 10, 16, 18, 12, 13, 14, 17, 15, 4 };

	private Entity owner;
	private boolean scanned;

	FruEntry(int entIndex, Entity owner) {
		super('Q');
		this.owner = owner;
		synchronized (DataStore.lock) {
			position = DataStore.findSpace(entryType);
			createFields();
			((AddressField) fields[PARENT]).setValue(owner.getPosition());
			((IntField) fields[INDEX]).setValue(entIndex);
			DataStore.writeRecord(this);
		}
		initDefaults();
	}

	FruEntry(RandomAccessFile stream) throws IOException {
		super('Q');
		createFields();
		FieldSet.readFrom(fields, stream);
		initDefaults();
	}

	private void initDefaults() {
		name = "FRU [" + describeField(INDEX) + "]";
		slotIndex = 0;
	}

	private void createFields() {
		fields = new FieldSet[20];
		fields[0] = new EnumField("Redundancy", redundancyNames);
		fields[1] = new EnumField("Power Admin", adminNames);
		fields[2] = new EnumField("Power Oper.", operNames, operLevels);
		fields[3] = new IntField("FRU Current");
		fields[4] = new EnumField("Fan Tray Status", fanNames);
		fields[5] = new IntField("Total Avail. Current");
		fields[6] = new IntField("Total Drawn Current");
		fields[7] = new EnumField("Redundancy Oper.", redundancyNames);
		fields[PARENT] = new AddressField("Parent DataStore Address");
		fields[9] = new IntField("Total System Current");
		fields[10] = new IntField("Drawn System Current");
		fields[INDEX] = new IntField("Index");
		fields[12] = new EnumField("Module Admin", moduleAdminNames);
		fields[13] = new EnumField("Module Status", moduleOperNames);
		fields[14] = new IntField("Reset Reason");
		fields[15] = new IntField("Module Up Time");
		fields[16] = new IntField("Total Inline Current");
		fields[17] = new StringField("Reset Description", 80, 2);
		fields[18] = new IntField("Drawn Inline Current");
		fields[19] = new IntField("Power Units");
	}

	/**
	 * Stores one answer of the FRU walk; an answer for a column this record does not keep is
	 * skipped. True while the walk should go on.
	 */
	final boolean applyVarbind(int[] oid, String value, int[] trimmed) {
		scanned = true;
		int field = RevisionRange.findInstanceIn(oid, columns, trimmed);
		if (field >= 0 && (field != 2 || fields[2].getValue() != ABSENT)) { // a supply marked absent stays so
			fields[field].setText(value);
			dirty = true;
		} else if (ConfigManager.hasFlags(64)) {
			Logger.log(90401, "FRU column not kept: " + SnmpOid.formatOid(oid));
		}
		return true;
	}

	/** The console's Mark Absent (true) and Monitor (false): an absent supply no longer counts as failed until taken back. */
	final void setAbsent(boolean absent) {
		((EnumField) fields[2]).setValue(absent ? ABSENT : 0);
		DataStore.writeRecord(this);
	}

	/** True when an answer arrived since the last call, which starts the next scan. */
	final boolean isScanned() {
		boolean was = scanned;
		scanned = false;
		return was;
	}

	/** An FRU entry hangs off its entity, not a polled system: deleting it just marks it deleted. */
	@Override
	final void markDirty() {
		deleteBase();
	}

	@Override
	final int[] getFieldIndexes() {
		return new int[] { 11, 0, 19, 5, 6, 1, 2, 3, 9, 10, 12, 13, 14, 17, 4 };
	}

	@Override
	final void onLoaded() {
		owner = (Entity) DataStore.getSpecific2(fields[PARENT].getValue());
		owner.setSensor(this);
	}

	@Override
	final String toXml() { return null; }

	@Override
	final byte[] getRawData() {
		return FieldSet.toBytes(SIGNATURE, fields, mapCodes);
	}

	/** Dump form of this entry, as the entity writes its own. */
	final byte[] toReport() {
		return getRawData();
	}

	/** One-line summary for the poll log. */
	final String describe() {
		return "FRU " + describeField(INDEX) + ": power " + describeField(2) + ", module " + describeField(13);
	}

	/** Record layout page: 0 the field table, 1 the dump layout. */
	static String describe(int tableNo) {
		FruEntry specimen;
		try {
			specimen = new FruEntry((RandomAccessFile) null);
		} catch (Exception e) {
			return "<p>No FruEntry object!</p>\n";
		}
		switch (tableNo) {
		case 0:
			return FieldSet.toHtml(specimen.fields, specimen.getFieldIndexes(), "Cisco FRU Control");
		case 1:
			return FieldSet.toHtml(specimen.fields, mapCodes, SIGNATURE, "Cisco FRU Control");
		default:
			return "<p>Bad Type: " + tableNo + "</p>\n";
		}
	}

	@Override
	public final String toString() {
		return "FruEntry[" + fields[INDEX] + "]";
	}
}
