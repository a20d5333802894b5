package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Extension of FoundryRecord for Foundry Stacking Chassis */
final class FoundryStChassisRecord extends FoundryRecord {
// Class Constants Values for Unique Error Codes
private static final int CODE_BASE							= 90000;
// Data String Value Constants
private static int INDEX_0									= 0;
private static int FIELD_INDEX								= 1;
private static int FIELD_SERIAL								= 2;
private static int FIELD_SLOT_COUNT							= 3;
private static int FIELD_CURRENT_TEMP						= 4;
private static int FIELD_WARNING_TEMP						= 5;
private static int FIELD_SHUTDOWN_TEMP						= 6;
private static int FIELD_PART_NUMBER						= 7;
private static int INDEX_8									= 8;

// Index Numbers for Fields Included in the Summary
/** Chassis Index Values */
private static final int[] CHASSIS_FIELDS 					=
							{ FIELD_INDEX, FIELD_SERIAL, FIELD_PART_NUMBER, FIELD_SLOT_COUNT,
							  FIELD_CURRENT_TEMP, FIELD_WARNING_TEMP, FIELD_SHUTDOWN_TEMP };

/** Type Name for Foundry Stacking Chassis */
private static String CHASSIS_NAME							= "StackingChassis";

/** Range of StackingChassis */
private static RevisionRange chassisRange =
									new RevisionRange(FoundrySysRecord.PRODUCT_OID, 4);

/** Range of Stacking Unit Entries */
private static RevisionRange stackRange						=
									new RevisionRange(chassisRange, 1);

/** Range of Slot Entries */
private static RevisionRange slotRange 						=
									new RevisionRangeFactory(stackRange, 1);

/** Stacking Range Array */
static final RevisionRange[] SLOT_RANGES					=
		new RevisionRange[] { new RevisionRangeImpl(slotRange, 2, 2),
							  new RevisionRangeImpl(slotRange, 3, 3),
							  new RevisionRangeImpl(slotRange, 4, 4),
							  new RevisionRangeImpl(slotRange, 5, 5),
							  new RevisionRangeImpl(slotRange, 6, 6),
							  new RevisionRangeImpl(slotRange, 7, 7) };

/** Construct a New Entry
  * @param index Index of New to Add
  * @param parent Physical Interface that Contains this Entry */
FoundryStChassisRecord(int index, FoundrySysRecord parent) { // 1
	// Same creation pattern as the other Foundry records: the position is assigned and the write
	// done under DataStore.lock after parent and index are set.
	super('K');
	// Save Parent Reference
	this.parent = parent;
	// Synchronize around Stacking Chassis
	synchronized(DataStore.lock) {
		// Set Position of Record in File
		position = DataStore.findSpace(entryType);
		// Create Fields
		createFields();
		// Set Parent Address for Lookup
		((ParentAddressField)fields[0]).setValue(parent.getAddress());
		// Set Index
		((IndexField)fields[1]).setValue(index);
		// Write Record in DataStore
		DeviceLookup.writeRecord(this);
	} // end syncronized()
	// Init Key and Type
	initPointers();
} // end of FoundryStChassisRecord()

/** Construct a New Record from a File
  * @param file File to Read From */
FoundryStChassisRecord(RandomAccessFile file) throws IOException { // 1
	// parent stays null until restoreParent looks it up by fields[0].
	super('K');
	// No Parent Reference at this Time
	parent = null;
	// Create Fields
	createFields();
	// Read from Existing File
	FieldSet.readAll(fields, file);
	// Init Key and Type
	initPointers();
} // end of FoundryStChassisRecord()

/** Init Key and Type Pointers */
private void initPointers() { // 1
	// Set Key to Index
	ifIndex = fieldValue(FIELD_INDEX);
	// Set Type
	name = toString();
	// Set Pointer for Type
	slotIndex = 1;
} // end of initPointers()

/** Create Fields */
private void createFields() { // 1
	// Field order is the DataStore layout. The INDEX_n and FIELD_ constants equal these positions.
	fields = new FieldSet[8];
	// Create Each Field
	fields[0] = new ParentAddressField("Parent DataStore Address");
	fields[1] = new IndexField("Index");		// FIELD_INDEX
	fields[2] = new TextField("Serial"		, 128,	2); // FIELD_SERIAL
	fields[3] = new IndexField("Slot Count");		// FIELD_SLOT_COUNT
	// checkTemperature compares this against fields 5 and 6. Exceeding either adds one "Over
	// Temperature" alarm.
	fields[4] = new IndexField("Current Temperature", 2, 999); // FIELD_CURRENT_TEMP
	fields[5] = new IndexField("Warning Temperature", 2, 999); // FIELD_WARNING_TEMP
	fields[6] = new IndexField("Shutdown Temperature", 2, 999); // FIELD_SHUTDOWN_TEMP
	// In store, a value starting with "error:" becomes "N/A", and only this field makes store
	// return true.
	fields[7] = new TextField("Part Number" , 30, 2);	// FIELD_PART_NUMBER
} // end of createFields()

/** Check Temperatures
  * @param alarms Alarm Report for this Entry */
@Override
final void writeTo(AlarmReport alarms) {
	// Check Warning Temperature
	if(fieldValue(FIELD_CURRENT_TEMP) > fieldValue(FIELD_WARNING_TEMP)
	// Check Shutdown Temperature
	|| fieldValue(FIELD_CURRENT_TEMP) > fieldValue(FIELD_SHUTDOWN_TEMP)) {
		// Set Temperature Alarm
		alarms.addAlarm("Over Temperature");
	} //end if()
} // end of checkTemperature()

/** Get Index Path for this Entry
  * @return Index Path Values */
@Override
final int[] getFieldIndexes() { // 1
	// Same order as CHASSIS_FIELDS, with part number third.
	return new int[] { FIELD_INDEX, FIELD_SERIAL, FIELD_PART_NUMBER,
					   FIELD_SLOT_COUNT, FIELD_CURRENT_TEMP, FIELD_WARNING_TEMP, FIELD_SHUTDOWN_TEMP };
} // end of indexPath()

/** Look Up Parent Reference After Entry is Read from DataStore */
@Override
final void onLoaded() { // 1
	// A null lookup result fails at registerChild.
	parent = (FoundrySysRecord)DeviceLookup.getSpecific2(fields[0].getValue());
	// Register Child
	parent.addChild(slotIndex, this);
} // end of restoreParent()

/** Get XML for this Entry
  * @return XML Element as String */
@Override
final String toXml() { // 1
	// Create String Buffer
	StringBuffer xml = new StringBuffer(1000);
		// Append Entry Start Tag
		xml.append("<" + CHASSIS_NAME + ">\r\n");
		// Append All Fields from This Entry
		for(int i = 0; i < 7; ++i)
			xml.append(ByteUtils.fieldToXml(fields[CHASSIS_FIELDS[i]]));
		// Append Entry End Tag
		xml.append("</" + CHASSIS_NAME + ">\r\n");
	// Return XML as String
	return xml.toString();
} // end of toXml()

/** Get Bytes that Represent this Entry
  * @return null */
@Override
final byte[] getRawData() { // 0
	return null;
} // end of toBytes()

/** Return Fields of Stacking Chassis as HTML Table
  * @param reportType 0 for Full Table, 1 for Summary Table
  * @return HTML Table as String */
private static String report(int reportType) { // 1+
	// Create Default
	FoundryStChassisRecord record = null;
	// Create Non-Static Instance
	try {
		// A failed construction is swallowed and reported as the placeholder below.
		record = new FoundryStChassisRecord(null);
	} catch(Exception ex) {;}
	if(record == null) return "<p>No FoundryStackingChassis object!</p>\n";
	// Compose Report
	switch(reportType) {
		case 0:
			// FieldSet Summary Table for Chassis Info
			return FieldSet.htmlTable(
						record.fields, record.getFieldIndexes(), "Foundry Stacking Chassis");
		// The summary lists CHASSIS_FIELDS in their order.
		case 1:
			// FieldSet Summary Table for Chassis Info
			return FieldSet.htmlTable(record.fields, CHASSIS_FIELDS,
																CHASSIS_NAME, "FAN/PS");
		default:
			return "<p>Bad Type: " + reportType + "</p>\n";
	} // end switch
} // end of report()

/** Store in DataStore
  * @param indexes Indexes within Unit
  * @param value Value for Data Object
  * @return true if Part Number Field was Stored */
final boolean store(int[] indexes, String value) { // 1+
	// Clear Last Index
	indexes[indexes.length - 1] = 0;
	// Get Field Index
	int index = RevisionRange.findInstance(indexes, SLOT_RANGES);
	// Check Index
	if(index >= 0) {
		// Set Changed Flag
		dirty = true;
		// Check Value
		if(index == 7) {
			// Check Blank
			if(value.startsWith("error:"))
				// Set as NA
				value = "N/A";
		} // end if
		// Set Value for Field
		fields[index].setValue(value);
		// Check for Part Number
		if(index == 7) return true;
		// The caller's array has already had its last element zeroed before the range lookup.
		return false;
	} // end if
	// Log Report if Flag 64 is Set
	if(Settings.hasFlags(64)) {
		// Log Value for Index
		Logger.log(90600, "FoundryStackingChassis.store() ILLEGAL INDEX: "+index);
	} // end if
	// A negative index stores nothing and leaves updated unchanged. It is logged only when
	// settings flag 64 is set.
	return false;
} // end of store()

/** Get Entry Descriptor from Object
  * @return Unique String Identifying this Entry */
@Override
public final String toString() { // 1
	// Used as the label by initPointers, so the label includes the chassis index.
	return "Stacking Chassis [" + fields[1] + "]";
} // end of toString()
} // end of class FoundryStChassisRecord
