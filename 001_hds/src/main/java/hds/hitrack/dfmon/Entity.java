/*
 * Represents one row of the SNMP entity table as a fixed-layout DataStore record. The record is
 * either read back from a file or newly allocated under a parent system object. processResponse
 * matches each varbind for the row against columnDefs and writes it into one of the 16 fields.
 * FRU, sensor and threshold varbinds go instead to a FruEntry, a Sensor and that sensor's
 * SensorReading map, each created on first use. Reporting, dirty marking and release handle the
 * entity and then follow both child links. For a record read from a file, onLoaded is what sets
 * the parent, by resolving the address in field 0 and registering the entity with it.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.HashMap;

//==============================================================
final class Entity extends DataObject {

	/**
	 * Handed together with SIGNATURE to FieldSet.toBytes in getRawData and to FieldSet.toHtml in
	 * htmlReport, and holds 16 entries.
	 */
	private static final short [] mapCodes = {
		2, 1, 6, 3, 4, 5, 16, 7,
		8, 9, 10, 11, 12, 13, 14, 15,
	};

	/**
	 * Labels for the Class field, with a null first entry. describeField(3) text is compared
	 * against these labels, as with "Power Supply" in applyIgnoredStatus.
	 */
	private static final String [] classNames = {
		null, "Other", "Unknown", "Chassis",
		"Backplane", "Container", "Power Supply", "Fan",
		"Sensor", "Module", "Port", "Stack",
		"CPU",
	};

	/**
	 * Labels for the Is FRU field, again with a null first entry.
	 */
	private static final String [] yesNoNames = { null, "no", "yes", };

	/**
	 * Entry 0 is null, as in classNames; statusLevels pairs one code with each entry here, so both
	 * arrays must stay the same length.
	 */
	private static final String [] statusNames = {
		null, "Other", "Supported", "Unsupported",
		"Incompatible", "Absent", "Ignored",
	};

	static final int [] statusLevels = { 2, 2, 1, 3, 3, 4, 4, };

	/**
	 * Filled by processSensorResponse on the first sensor varbind and reset to null by
	 * initDefaults and clearSecondarySensor.
	 */
	private Sensor secondarySensor;
	/**
	 * Despite its name this holds the FruEntry, created by processFruResponse on the first FRU
	 * varbind.
	 */
	private FruEntry sensor;

	/**
	 * Each range in this chain extends the one before it by one sub-identifier: 47 under the
	 * management root, then table, row and index. entityColumns is the base for every column in
	 * columnDefs except the status entry, which hangs off FruEntry.physicalEntry.
	 */
	private static RevisionRange rootRef = new RevisionRange(RevisionRange.mgmtRoot, 47);
	private static RevisionRange entityTable = new RevisionRangeFactory(rootRef, 1);
	private static RevisionRange entityRow = new RevisionRangeFactory(entityTable, 1);
	private static RevisionRange entityIndex = new RevisionRange(entityRow, 1);
	private static RevisionRange entityColumns = new RevisionRangeFactory(entityIndex, 1);

	// each entry maps a MIB column to the index of the field it fills
	static final RevisionRange [] columnDefs = {
		new RevisionRangeImpl(entityColumns, 2, 7, 2), // description
		new RevisionRangeImpl(entityColumns, 4, 1, 2), // parent number
		new RevisionRangeImpl(entityColumns, 5, 3, 2), // class
		new RevisionRangeImpl(entityColumns, 6, 6, 2), // relative position
		new RevisionRangeImpl(entityColumns, 7, 8, 2), // name
		new RevisionRangeImpl(entityColumns, 8, 9, 2), // hardware revision
		new RevisionRangeImpl(entityColumns, 9, 10, 2), // firmware revision
		new RevisionRangeImpl(entityColumns, 10, 11, 2), // software revision
		new RevisionRangeImpl(entityColumns, 11, 12, 2), // serial number
		new RevisionRangeImpl(entityColumns, 12, 13, 2), // manufacturer
		new RevisionRangeImpl(entityColumns, 13, 14, 2), // model name
		new RevisionRangeImpl(entityColumns, 15, 15, 2), // asset ID
		new RevisionRangeImpl(entityColumns, 16, 4, 2), // is FRU
		new RevisionRangeImpl(FruEntry.physicalEntry, 1, 5), // status
	};

	//-----------------------------------
	Entity(RandomAccessFile stream) throws IOException {
		super('R');
		// The field objects must exist before FieldSet.readFrom can fill them from the stream.
		// initDefaults then derives the name and ifIndex from the loaded index.
		createColumns();
		FieldSet.readFrom(fields, stream);
		initDefaults();
	}

	//===================================
	Entity(int entIndex, CiscoSys cisco) {
		super('R');
		this.parent = cisco;
		// Finding space and writing the first record share the DataStore lock, so the position
		// found here is written before another writer can claim it.
		synchronized (DataStore.lock) {
			position = DataStore.findSpace(entryType);
			createColumns();
			((AddressField) fields[0]).setValue(parent.getAddress());
			((IntField) fields[2]).setValue(entIndex);
			// Only the parent address and index are set at this point; every other column is
			// written later as varbinds arrive.
			DataStore.writeRecord(this);
		}
		initDefaults();
	}

	private static final int ERROR_BASE = 90000;
	/**
	 * INDEX_n equals n and selects either fields[n] or columnDefs[n].
	 */
	static private int INDEX_0 = 0;
	static private int INDEX_1 = 1;
	static private int INDEX_2 = 2;
	static private int INDEX_3 = 3;
	static private int INDEX_4 = 4;
	static private int INDEX_5 = 5;
	static private int INDEX_6 = 6;
	static private int INDEX_7 = 7;
	static private int INDEX_8 = 8;
	static private int INDEX_9 = 9;
	static private int INDEX_10 = 10;
	static private int INDEX_11 = 11;
	static private int INDEX_12 = 12;
	static private int INDEX_13 = 13;
	static private int INDEX_14 = 14;
	static private int INDEX_15 = 15;
	static private int INDEX_16 = 16;
	static private int ALT_INDEX_16 = 16;
	static private int INDEX_17 = 17;

	/**
	 * Written at the start of every raw record by getRawData and shown in the second htmlReport
	 * table.
	 */
	private static final String SIGNATURE = "CEMA";

	/**
	 * These are compared with describeField text: powerSupplyLabel and ignoredLabel in
	 * applyIgnoredStatus, and absentLabel in processResponse.
	 */
	static private String chassisLabel = "Chassis";
	static private String moduleLabel = "Module";
	static private String powerSupplyLabel = "Power Supply";
	static private String fanLabel = "Fan";
	static private String absentLabel = "Absent";
	static private String otherLabel = "Other";
	static private String sensorLabel = "Sensor";
	static private String ignoredLabel = "Ignored";

	//-----------------------------------
	private void initDefaults() {
		// Both child links are cleared, and the name and ifIndex come from the index field's text.
		// For example, index 1001 gives the name "Entity [1001]" and ifIndex 1001. A non-numeric
		// text makes the Integer constructor throw NumberFormatException.
		secondarySensor = null;
		sensor = null;
		name = "Entity [" + describeField(2) + "]";
		ifIndex = new Integer(describeField(2));
		// onLoaded registers the entity with its parent under this slot number.
		slotIndex = 0;
	}

	//-----------------------------------
	private void createColumns() {
		// The order here fixes the field positions named by the INDEX constants and by the third
		// argument of each columnDefs entry. Fields 0 and 2 appear in no column entry; they come
		// from the constructor or from the stored record.
		fields = new FieldSet[16];
		fields[0] = new AddressField("Parent DataStore Address");
		fields[1] = new IntField("Parent Number");
		fields[2] = new IntField("Index");
		fields[3] = new EnumField("Class", classNames);
		fields[4] = new EnumField("Is FRU", yesNoNames);
		fields[5] = new EnumField("Status", statusNames, statusLevels);
		fields[6] = new IntField("Relative Position");
		fields[7] = new StringField("Description", 40);
		fields[8] = new StringField("Name", 40);
		fields[9] = new StringField("Hardware Revision", 40);
		fields[10] = new StringField("Firmware Revision", 40);
		fields[11] = new StringField("Software Revision", 40);
		fields[12] = new StringField("Serial Number", 40);
		fields[13] = new StringField("Manufacturer", 40);
		fields[14] = new StringField("Model Name", 40);
		fields[15] = new StringField("Asset Id.", 40);
	}

	//-----------------------------------
	private FieldSet [] getColumns() {
		// The 61-character pad is appended only to the raw record copy, so fields itself keeps 16
		// entries.
		FieldSet [] retMe = new FieldSet[17];
		for (int i = 0; i < 16; i++)
			retMe[i] = fields[i];
		retMe[16] = new StringField("pad", 61);
		return retMe;
	}

	//-----------------------------------
	final void applyIgnoredStatus() {
		// Status is rewritten to Ignored only when three conditions hold: the parent class's
		// ignore flag is set, the class text is Power Supply, and setDefaultType(5) returns 3. In
		// every other case status is left as it is.
		if (!CiscoSys.ciscoIgnored)
			return;
		if (!describeField(3).equals(powerSupplyLabel))
			return;
		if (setDefaultType(5) != 3)
			return;
		setField(5, ignoredLabel);
	}

	//===================================
	@Override
	final void writeTo(AlarmReport report) {
		// The entity's own fields are reported first, then the FRU entry, then the sensor.
		super.writeTo(report);
		if (sensor != null)
			sensor.writeTo(report);
		if (secondarySensor != null)
			secondarySensor.writeTo(report);
	}

	//===================================
	@Override
	final void markDirty() {
		// Both children are marked before the entity itself.
		if (sensor != null)
			sensor.markDirty();
		if (secondarySensor != null)
			secondarySensor.markDirty();
		super.markDirty();
	}

	//===================================
	final void clearSensor() { sensor = null; }

	//===================================
	final void clearSecondarySensor() { secondarySensor = null; }

	//===================================
	final void deleteUnscanned() {
		// A child that was not scanned in the latest pass is logged as deleted and marked dirty. A
		// scanned sensor is committed, while a scanned FRU entry is left untouched. The entity
		// record is rewritten only when at least one child was marked.
		boolean dirtyEntity = false;
		if ((sensor != null) && !sensor.isScanned()) {
			Logger.log(90103, "Delete " + sensor + ": Not Scanned");
			sensor.markDirty();
			dirtyEntity = true;
		}
		if (secondarySensor != null) {
			if (!secondarySensor.isScanned()) {
				Logger.log(90103, "Delete " + secondarySensor + ": Not Scanned");
				secondarySensor.markDirty();
				dirtyEntity = true;
			} else
				secondarySensor.commit();
		}
		if (dirtyEntity)
			DataStore.writeRecord(this);
	}

	//===================================
	@Override
	final String formatAll(String prefix) {
		// Each field error is prefixed with the description (field 7), and the same description is
		// passed as the prefix to both children. The builder is created only on the first error,
		// so the method returns null when nothing is found.
		ErrorReport fieldErrors;
		String subErrors;
		StringBuilder retMe = null;

		for (FieldSet field : fields) {
			if ((field != null)
			 && (fieldErrors = field.getErrorReport()).present) {
				fieldErrors.text = describeField(7) + " " + fieldErrors.text;
				if (retMe == null)
					retMe = new StringBuilder();
				retMe.append(fieldErrors.format());
			}
		}

		if (sensor != null) {
			if ((subErrors = sensor.formatAll(describeField(7))) != null) {
				if (retMe == null)
					retMe = new StringBuilder();
				retMe.append(subErrors);
			}
		}

		if (secondarySensor != null) {
			if ((subErrors = secondarySensor.formatAll(describeField(7))) != null) {
				if (retMe == null)
					retMe = new StringBuilder();
				retMe.append(subErrors);
			}
		}
		return (retMe == null) ? null : retMe.toString();
	}

	//===================================
	final FruEntry getFruEntry(boolean ignored) {
		// Returns the FruEntry link; the argument has no effect on the result.
		return sensor;
	}

	//===================================
	final Sensor getSensor(boolean ignored) {
		return secondarySensor;
	}

	//===================================
	@Override
	final int [] getFieldIndexes() {
		// Field positions listed in the first htmlReport table, in this order: index, description,
		// status, then the revision, serial, model and asset fields.
		return new int [] {
			INDEX_2, INDEX_7, INDEX_5, INDEX_9,
			INDEX_10, INDEX_11, INDEX_12, INDEX_14, INDEX_15,
		};
	}
	//===================================
	@Override
	final void onLoaded() {
		// The cast requires the record at the stored address to be the parent system type.
		parent = (CiscoSys) DataStore.getSpecific2(fields[0].getValue());
		parent.addSubObject(slotIndex, this);
	}

	@Override
	final String toXml() { return null; }

	//===================================
	@Override
	final byte [] getRawData() {
		// The pad from getColumns makes the raw record longer than the 16 fields alone.
		return FieldSet.toBytes(SIGNATURE, getColumns(), mapCodes);
	}

	//===================================
	final void releaseChildren() {

		// The entity's own record is written first, then the sensor with each of its readings
		// (skipped when the list is null), then the FRU entry.
		DataStore.writeRecord(this);

		if (secondarySensor != null) {
			DataStore.writeRecord(secondarySensor);
			Collection <SensorReading> readings = secondarySensor.getReadingList();
			if (readings != null)
				for (SensorReading reading : readings)
					DataStore.writeRecord(reading);
		}
		if (sensor != null)
			DataStore.writeRecord(sensor);

	}

	//===================================
	private static String htmlReport(int tableNo) {
		// Any exception thrown while building the specimen is swallowed, and the fallback
		// paragraph is returned instead.
		Entity specimen = null;
		try {
			specimen = new Entity(null);
		} catch(Exception e) {
		}

		if (specimen == null)
			return "<p>No EntityMib object!</p>\n";

		// Table 0 lists the fields chosen by getFieldIndexes, and table 1 uses mapCodes and
		// SIGNATURE; any other number produces the Bad Type paragraph.
		switch (tableNo) {
		case 0:
			return FieldSet.toHtml(specimen.fields,
				specimen.getFieldIndexes(), "Entity MIB");
		case 1:
			return FieldSet.toHtml(specimen.fields,
				Entity.mapCodes, Entity.SIGNATURE, "Entity MIB");
		default:
			return "<p>Bad Type: " + tableNo + "</p>\n";
		}
	}

	//===================================
	final void setSensor(FruEntry newSensor) {
		sensor = newSensor;
	}

	//===================================
	final void setSecondarySensor(Sensor newSensor) {
		secondarySensor = newSensor;
	}

	//===================================
	final void markChanged() {
		// Unlike markDirty, this leaves both children untouched.
		dirty = true;
	}

	//===================================
	final void printSummary() {
		// The FRU entry is logged on one line here, while the sensor prints its own summary.
		if (sensor != null)
			Logger.log(202,
				"      " + sensor.describe() + " " + sensor);
		if (secondarySensor != null)
			secondarySensor.printSummary();
	}

	//===================================
	final boolean processResponse(int [] oid, String varValue, int [] trimmed) {

		// findInstanceIn matches the OID against columnDefs and fills trimmed with the remaining
		// indexes. A negative result means no column matched; that case is logged only when
		// ConfigManager flag 64 is set.
		int column = RevisionRange.findInstanceIn(oid, columnDefs, trimmed);
		if (column < 0) {
			if (ConfigManager.hasFlags(64))
				Logger.log(90401, "Invalid Object: "
					+ SnmpOid.formatOid(oid));
			return false;
		}

		// an absent status is never overwritten
		if ((column != INDEX_5)
		 || !absentLabel.equals(describeField(column)))
			fields[column].setText(varValue);
		// applyIgnoredStatus runs after every status varbind, even when an absent status was kept.
		if (column == INDEX_5)
			applyIgnoredStatus();
		// The record is flagged dirty even when an absent status was kept unchanged.
		dirty = true;
		// Returns false only when the column equals getInstance() of columnDefs[13], the status
		// entry, and true otherwise.
		return (column == columnDefs[INDEX_13].getInstance()) ? false : true;
	}

	//===================================
	final boolean processFruResponse(int [] oid, String value, int [] trimmed) {
		// The FruEntry is created from this entity's index and owner on the first FRU varbind;
		// that varbind and every later one are passed to it.
		if (sensor == null)
			sensor = new FruEntry((int) fields[2].getValue(), this);
		return sensor.applyVarbind(oid, value, trimmed);
	}

	//===================================
	final boolean processSensorResponse(int [] oid, String value, int [] trimmed) {
		// The same lazy creation as for the FruEntry, here for the Sensor.
		if (secondarySensor == null)
			secondarySensor = new Sensor((int) fields[2].getValue(), this);
		return secondarySensor.applyVarbind(oid, value, trimmed);
	}

	//===================================
	final boolean processThresholdResponse(int [] oid, String value, int [] trimmed) {
		// Threshold varbinds are accepted only after a sensor varbind has created the Sensor. The
		// readings map is created with room for two entries.
		if (secondarySensor != null) {
			if (secondarySensor.readings == null)
				secondarySensor.readings = new HashMap<>(2);
			// readings are keyed by the second index of the trimmed OID
			int channel = trimmed[1];
			// The reading for the channel is fetched or created. For example, trimmed {x, 3}
			// selects reading 3 and creates it if the map has no entry for that key.
			SensorReading reading = (SensorReading) secondarySensor.readings.get(channel);
			if (reading == null) {
				reading = new SensorReading(channel, secondarySensor);
				secondarySensor.readings.put(channel, reading);
			}
			return reading.applyVarbind(oid, value, trimmed);
		}
		// Without a sensor the varbind is dropped, but true is still returned.
		Logger.log(90602, "NO SENSOR OBJECT: " + SnmpOid.formatOid(oid));
		return true;
	}

	//===================================
	@Override
	public final String toString() {
		// The text shows the index field and the description field.
		return "EntityMib[" + fields[2] + "] = " + fields[7];
	}
}
