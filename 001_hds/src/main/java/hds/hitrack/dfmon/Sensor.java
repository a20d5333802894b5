package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.HashMap;

/**
 * Sensor value of one Cisco entity (CISCO-ENTITY-SENSOR-MIB entSensorValueTable,
 * 1.3.6.1.4.1.9.9.91.1.1.1.1), indexed by the entity's physical index. Its thresholds are
 * SensorReading records keyed by threshold index.
 */
final class Sensor extends DataObject {

	private static final String SIGNATURE = "CESV";
	private static final int PARENT = 0, INDEX = 1, TYPE = 2, STATUS = 3, VALUE = 4, SCALE = 5, PRECISION = 6;

	/** SNMP TruthValue: 1 true, 2 false. */
	static final String[] BOOL_STRINGS = { null, "true", "false" };
	private static final String[] typeNames = { null, "Other", "Unknown", "Volts AC", "Volts DC", "Amperes",
		"Watts", "Hertz", "Celsius", "Percent RH", "RPM", "CMM", "Truth Value", "Special Enum", "dBm" };
	private static final String[] unitNames = { "", "", "", "V AC", "V DC", "A", "W", "Hz", "C", "%RH", "RPM",
		"CMM", "", "", "dBm" };
	private static final String[] scaleNames = { null, "yocto", "zepto", "atto", "femto", "pico", "nano",
		"micro", "milli", "units", "kilo", "mega", "giga", "tera", "exa", "peta", "zetta", "yotta" };
	private static final String[] statusNames = { null, "OK", "Unavailable", "Non-operational" };
	/** Page status code (1 good, 2 warning, 3 error, 4 unknown) of each sensor status. */
	static final int[] statusLevels = { 4, 1, 2, 3 };

	/** entitySensorMIBObjects: the value table (1) and the threshold table (2, SensorReading) */
	static final RevisionRange sensorObjects = new RevisionRangeFactory(CiscoSys.entitySensorMib, 1);
	private static RevisionRange valueEntry = new RevisionRangeFactory(new RevisionRange(
		new RevisionRange(sensorObjects, 1), 1), 1);
	private static final RevisionRange[] columns = {
		new RevisionRangeImpl(valueEntry, 1, TYPE), new RevisionRangeImpl(valueEntry, 2, SCALE),
		new RevisionRangeImpl(valueEntry, 3, PRECISION), new RevisionRangeImpl(valueEntry, 4, VALUE),
		new RevisionRangeImpl(valueEntry, 5, STATUS), new RevisionRangeImpl(valueEntry, 6, 7), new RevisionRangeImpl(valueEntry, 7, 8) };
	/** The columns CiscoSys walks in its sensor state. */
	static final RevisionRange[] sensorNodes = columns;
	private static final short[] mapCodes = { 1, 2, 3, 4, 5, 6, 7, 8 };

	private Entity owner;
	private boolean scanned;
	/** SensorReading records by threshold index; null until the first threshold arrives */
	HashMap readings;

	Sensor(int entIndex, Entity owner) {
		super('S');
		this.owner = owner;
		synchronized (DataStore.lock) {
			position = DataStore.findSpace(entryType);
			createFields();
			((AddressField) fields[PARENT]).setValue(owner.getPosition());
			((IntField) fields[INDEX]).setValue(entIndex);
			DataStore.writeRecord(this);
		}
		name = "Sensor [" + describeField(INDEX) + "]";
	}

	Sensor(RandomAccessFile stream) throws IOException {
		super('S');
		createFields();
		FieldSet.readFrom(fields, stream);
		name = "Sensor [" + describeField(INDEX) + "]";
	}

	private void createFields() {
		fields = new FieldSet[9];
		fields[PARENT] = new AddressField("Parent DataStore Address");
		fields[INDEX] = new IntField("Index");
		fields[TYPE] = new EnumField("Type", typeNames);
		fields[STATUS] = new EnumField("Status", statusNames, statusLevels);
		fields[VALUE] = new IntField("Value");
		fields[SCALE] = new EnumField("Scale", scaleNames);
		fields[PRECISION] = new IntField("Precision");
		fields[7] = new IntField("Value Time Stamp");
		fields[8] = new IntField("Update Rate");
	}

	/** Stores one answer of the sensor walk. True while the walk should go on. */
	final boolean applyVarbind(int[] oid, String value, int[] trimmed) {
		scanned = true;
		int field = RevisionRange.findInstanceIn(oid, columns, trimmed);
		if (field >= 0) {
			fields[field].setText(value);
			dirty = true;
		}
		return field >= 0 && field != 8; // the update rate ends the row
	}

	/** True when an answer arrived since the last call, which starts the next scan. */
	final boolean isScanned() {
		boolean was = scanned;
		scanned = false;
		return was;
	}

	/** Writes the threshold readings after a complete scan. */
	final void commit() {
		if (readings != null)
			for (Object r : readings.values())
				DataStore.writeRecord((SensorReading) r);
		DataStore.writeRecord(this);
	}

	final int getInt(int index) {
		return getValue(index);
	}

	/** Field text; -1 gives the reading with its precision and units, e.g. "35 C" or "3.30 V DC". */
	@Override
	final String describeField(int index) {
		if (index != -1)
			return super.describeField(index);
		return formatValue(getValue(VALUE)) + " " + unitNames[Math.max(0, Math.min(getValue(TYPE), unitNames.length - 1))];
	}

	/** A raw sensor number shown with this sensor's precision (digits after the point). */
	final String formatValue(long raw) {
		int precision = getValue(PRECISION);
		if (precision <= 0 || precision > 9)
			return Long.toString(raw);
		return java.math.BigDecimal.valueOf(raw, precision).toPlainString();
	}

	final Collection getReadings() {
		return readings == null ? null : readings.values();
	}

	final Collection<SensorReading> getReadingList() {
		return readings == null ? null : (Collection<SensorReading>) readings.values();
	}

	final Collection getThresholds() {
		return getReadings();
	}

	final void printSummary() {
		Logger.log(202, "      " + this + " " + describeField(-1) + " " + describeField(STATUS));
	}

	/** A sensor hangs off its entity: deleting it marks it and its readings deleted. */
	@Override
	final void markDirty() {
		if (readings != null)
			for (Object r : readings.values())
				((SensorReading) r).deleteBase();
		deleteBase();
	}

	@Override
	final void writeTo(AlarmReport report) {
		super.writeTo(report);
		if (readings != null)
			for (Object r : readings.values())
				((SensorReading) r).writeTo(report);
	}

	@Override
	final int[] getFieldIndexes() {
		return new int[] { INDEX, TYPE, STATUS, VALUE, SCALE, PRECISION };
	}

	@Override
	final void onLoaded() {
		owner = (Entity) DataStore.getSpecific2(fields[PARENT].getValue());
		owner.setSecondarySensor(this);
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

	/** Record layout page: 0 the field table, 1 the dump layout. */
	static String describe(int tableNo) {
		Sensor specimen;
		try {
			specimen = new Sensor((RandomAccessFile) null);
		} catch (Exception e) {
			return "<p>No Sensor object!</p>\n";
		}
		switch (tableNo) {
		case 0:
			return FieldSet.toHtml(specimen.fields, specimen.getFieldIndexes(), "Cisco Sensor");
		case 1:
			return FieldSet.toHtml(specimen.fields, mapCodes, SIGNATURE, "Cisco Sensor");
		default:
			return "<p>Bad Type: " + tableNo + "</p>\n";
		}
	}

	@Override
	public final String toString() {
		return "Sensor[" + fields[INDEX] + "]";
	}
}
