package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One Fibre Channel interface of a Cisco switch (CISCO-FC-FE-MIB fcIfEntry, 1.3.6.1.4.1.9.9.289.1.1.5.1),
 * keyed by ifIndex. Field n (2 and up) holds column n + 2 of the entry, so field 5 is the
 * operational status cause (29 = FCOT not present).
 */
final class Port extends DataObject {

	private static final String SIGNATURE = "CFCP";
	private static final int FIRST_COLUMN = 4, FIELD_COUNT = 28, LAST = FIELD_COUNT - 1;
	private static final String[] names = { "Parent DataStore Address", "Index", "Admin Speed", "Beacon Mode",
		"Port Channel", "Status Cause", "Status Cause Descr.", "Admin Trunk Mode", "Oper. Trunk Mode",
		"Allowed VSANs (1-2047)", "Allowed VSANs (2048-4095)", "Active VSANs (1-2047)", "Active VSANs (2048-4095)",
		"BB Credit Model", "Hold Time", "Transmitter Type", "Connector Type", "Serial", "Revision", "Vendor",
		"SFP Serial Data", "Part Number", "Admin Rx BB Credit", "Admin Rx BB Credit ISL", "Admin Rx BB Credit Fx",
		"Oper. Rx BB Credit", "Rx Data Field Size", "Active Up VSANs (1-2047)" };
	/** Text columns; every other one is a number or an enumeration code. */
	private static final String TEXT_FIELDS = " 6 9 10 11 12 17 18 19 20 21 27 ";

	private static RevisionRange fcIfEntry = new RevisionRangeFactory(new RevisionRange(new RevisionRange(new RevisionRange(CiscoSys.fcFeMib, 1), 1), 5), 1);
	/** Entry columns mapped to fields 2 to 27; the first is asked for with GetNext to find the next interface. */
	static final RevisionRange[] portNodes = new RevisionRange[FIELD_COUNT - 2];
	/** Dump layout: fields 1 to 27 in order. */
	private static final short[] CODES = new short[FIELD_COUNT - 1];
	static {
		for (int field = 2; field < FIELD_COUNT; field++)
			portNodes[field - 2] = new RevisionRangeImpl(fcIfEntry, field + FIRST_COLUMN - 2, field);
		for (short i = 1; i < FIELD_COUNT; i++)
			CODES[i - 1] = i;
	}

	Port(int ifIndex, CiscoSys cisco) {
		super('U');
		this.parent = cisco;
		synchronized (DataStore.lock) {
			position = DataStore.findSpace(entryType);
			createFields();
			((AddressField) fields[0]).setValue(cisco.getPosition());
			((IntField) fields[1]).setValue(ifIndex);
			DataStore.writeRecord(this);
		}
		initDefaults();
	}

	Port(RandomAccessFile stream) throws IOException {
		super('U');
		createFields();
		FieldSet.readFrom(fields, stream);
		initDefaults();
	}

	private void initDefaults() {
		ifIndex = (int) fields[1].asLong();
		name = "Port [" + describeField(1) + "]";
		slotIndex = 1; // CiscoSys keeps ports in its second map
	}

	private void createFields() {
		fields = new FieldSet[FIELD_COUNT];
		fields[0] = new AddressField(names[0]);
		for (int i = 1; i < FIELD_COUNT; i++)
			fields[i] = TEXT_FIELDS.contains(" " + i + " ") ? new StringField(names[i], 80, 2) : new IntField(names[i]);
	}

	@Override
	final void onLoaded() {
		parent = (CiscoSys) DataStore.getSpecific2(fields[0].getValue());
		parent.addSubObject(slotIndex, this);
	}

	/** Field -1 is the interface index as the page lists it. */
	@Override
	final String describeField(int index) {
		return index == -1 ? String.valueOf(ifIndex) : super.describeField(index);
	}

	/** Stores one column of the row; false after the last column, so the poller looks for the next interface. */
	final boolean processResponse(int[] oid, String value, int[] indexes) {
		int field = RevisionRange.findInstanceIn(oid, portNodes, indexes);
		if (field < 0) {
			if (ConfigManager.hasFlags(64))
				Logger.log(90401, "Invalid Object: " + SnmpOid.formatOid(oid));
			return false;
		}
		fields[field].setText(value);
		dirty = true;
		return field != LAST;
	}

	@Override
	final int[] getFieldIndexes() {
		return new int[] { 1, 2, 5, 6, 7, 8, 22, 25, 17, 19 };
	}

	@Override
	final String toXml() { return null; }

	@Override
	final byte[] getRawData() {
		return FieldSet.toBytes(SIGNATURE, fields, CODES);
	}

	/** Dump form of this port. */
	final byte[] toReport() {
		return getRawData();
	}

	/** Record layout page: 0 the field table, 1 the dump layout. */
	static String describe(int tableNo) {
		Port specimen;
		try {
			specimen = new Port((RandomAccessFile) null);
		} catch (Exception e) {
			return "<p>No Port object!</p>\n";
		}
		switch (tableNo) {
		case 0:
			return FieldSet.toHtml(specimen.fields, specimen.getFieldIndexes(), "Cisco FC Port");
		case 1:
			return FieldSet.toHtml(specimen.fields, CODES, SIGNATURE, "Cisco FC Port");
		default:
			return "<p>Bad Type: " + tableNo + "</p>\n";
		}
	}

	@Override
	public final String toString() {
		return "Port[" + describeField(1) + "]";
	}
}
