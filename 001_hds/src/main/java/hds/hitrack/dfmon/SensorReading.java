/*
 * Holds one threshold row of a sensor and links it to its owning Sensor. The first constructor
 * reserves a DataStore slot and writes the new record under DataStore.lock. The stream constructor
 * only reads the fields, and onLoaded later resolves the parent Sensor and files this record in
 * its readings map. applyVarbind fills fields from answers of the SNMP walk. describeField and
 * writeTo borrow the owner's precision and units, so they need owner set.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * One threshold of a Cisco entity sensor (CISCO-ENTITY-SENSOR-MIB entSensorThresholdTable,
 * 1.3.6.1.4.1.9.9.91.1.2.1.1), indexed by the entity's physical index and the threshold index.
 * The evaluation column says whether the threshold is crossed now.
 */
final class SensorReading extends DataObject {

	private static final String SIGNATURE = "CEST";
	/**
	 * Field slots; slot 6, the notify column, has no constant. The columns table maps MIB columns
	 * 2 to 6 onto these slots, e.g. column 2 to SEVERITY (0).
	 */
	private static final int SEVERITY = 0, RELATION = 1, PARENT = 2, INDEX = 3, EVALUATION = 4, VALUE = 5;
	/**
	 * TruthValue codes, matching the positions in Sensor.BOOL_STRINGS.
	 */
	private static final int TRUE = 1, FALSE = 2;

	/**
	 * Severity codes are sparse (1, 10, 20, 30), so the table has 31 slots and the rest stay null.
	 */
	private static final String[] severityNames = new String[31];
	private static final String[] relationNames = { null, "<", "<=", ">", ">=", "=", "!=" };
	static {
		severityNames[1] = "Other";
		severityNames[10] = "Minor";
		severityNames[20] = "Major";
		severityNames[30] = "Critical";
	}

	private static RevisionRange thresholdEntry = new RevisionRangeFactory(new RevisionRange(
		new RevisionRange(Sensor.sensorObjects, 2), 1), 1);
	private static final RevisionRange[] columns = {
		new RevisionRangeImpl(thresholdEntry, 2, SEVERITY), new RevisionRangeImpl(thresholdEntry, 3, RELATION),
		new RevisionRangeImpl(thresholdEntry, 4, VALUE), new RevisionRangeImpl(thresholdEntry, 5, EVALUATION),
		new RevisionRangeImpl(thresholdEntry, 6, 6) };
	/** The columns CiscoSys walks in its threshold states. */
	static final RevisionRange[] thresholdNodes = columns;
	private static final short[] mapCodes = { 3, 0, 1, 5, 4, 6 };

	private Sensor owner;

	SensorReading(int channel, Sensor owner) {
		super('T');
		this.owner = owner;
		synchronized (DataStore.lock) {
			position = DataStore.findSpace(entryType);
			createFields();
			((AddressField) fields[PARENT]).setValue(owner.getPosition());
			((IntField) fields[INDEX]).setValue(channel);
			DataStore.writeRecord(this);
		}
		// The reloaded record has no owner yet, so the stream constructor names it by index alone.
		name = owner + " threshold " + channel;
	}

	SensorReading(RandomAccessFile stream) throws IOException {
		super('T');
		createFields();
		FieldSet.readFrom(fields, stream);
		name = "Threshold " + describeField(INDEX);
	}

	private void createFields() {
		fields = new FieldSet[7];
		fields[SEVERITY] = new EnumField("Severity", severityNames);
		fields[RELATION] = new EnumField("Relation", relationNames);
		fields[PARENT] = new AddressField("Parent DataStore Address");
		fields[INDEX] = new IntField("Index");
		fields[EVALUATION] = new EnumField("Crossed", Sensor.BOOL_STRINGS);
		fields[VALUE] = new IntField("Value");
		fields[6] = new EnumField("Notify", Sensor.BOOL_STRINGS);
	}

	final boolean applyVarbind(int[] oid, String value, int[] trimmed) {
		int field = RevisionRange.findInstanceIn(oid, columns, trimmed);
		if (field >= 0) {
			fields[field].setText(value);
			dirty = true;
		}
		// False ends the row: either the OID matched no column, or column 6, the last one, was
		// stored. dirty is set only when a field matched.
		return field >= 0 && field != 6; // the last column ends the row
	}

	/** The threshold is crossed now. */
	final boolean isFailed() {
		return getValue(EVALUATION) == TRUE;
	}

	/** The threshold is evaluated and not crossed. */
	final boolean isNormal() {
		// An evaluation that is neither 1 nor 2, such as an unset 0, makes both isFailed and
		// isNormal false.
		return getValue(EVALUATION) == FALSE;
	}

	/** Field text; the value is shown with the sensor's precision and units. */
	@Override
	final String describeField(int index) {
		if (index == VALUE && owner != null) {
			String reading = owner.describeField(-1);
			// Keeps the owner's unit text from its first space on. With owner text "3.30 V DC",
			// precision 2 and a raw value of 350, this gives "3.50 V DC".
			return owner.formatValue(getValue(VALUE)) + reading.substring(reading.indexOf(' '));
		}
		return super.describeField(index);
	}

	/** A crossed threshold adds an error with its severity. */
	@Override
	final void writeTo(AlarmReport report) {
		// Only a crossed threshold adds an alarm. An uncrossed one writes nothing, not even its
		// base fields.
		if (isFailed())
			report.addAlarm(owner + " " + describeField(SEVERITY) + " threshold " + describeField(RELATION) + " "
				+ describeField(VALUE));
	}

	@Override
	final void markDirty() {
		deleteBase();
	}

	@Override
	final int[] getFieldIndexes() {
		return new int[] { INDEX, SEVERITY, RELATION, VALUE, EVALUATION, 6 };
	}

	@Override
	final void onLoaded() {
		owner = (Sensor) DataStore.getSpecific2(fields[PARENT].getValue());
		// The map is made on the first threshold, with room for two. A second record with the same
		// index replaces the first.
		if (owner.readings == null)
			owner.readings = new HashMap<>(2);
		owner.readings.put(getValue(INDEX), this);
	}

	@Override
	final String toXml() { return null; }

	@Override
	final byte[] getRawData() {
		return FieldSet.toBytes(SIGNATURE, fields, mapCodes);
	}

	final byte[] toReport() {
		return getRawData();
	}

	@Override
	public final String toString() {
		return "Threshold[" + fields[INDEX] + "]";
	}
}
