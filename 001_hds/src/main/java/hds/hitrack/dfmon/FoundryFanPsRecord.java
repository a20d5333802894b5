package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Extension of FoundryRecord for Fan/PS Entries */
final class FoundryFanPsRecord extends FoundryRecord {
// Class Constants Values for Unique Error Codes
private static final int CODE_BASE							= 90000;
// Data String Value Constants
private static int VALUE_0									= 0;
private static int VALUE_1									= 1;
private static int VALUE_2									= 2;
private static int VALUE_3									= 3;
private static int VALUE_4									= 4;
private static int ERROR_CODE								= -201;

/** Unit Kind Values */
private static int KIND_0 									= 0;
private static int KIND_1									= 1;
private static int KIND_2									= 2;
private static int KIND_3									= 3;

/** Status Names */
private static final String[] TYPE_NAMES = { null, "Other", "Normal", "Failure" };

/** Names for Unit Kinds */
private static final String[] UNIT_KINDS 					= {
									"PS", "Fan", "Stacked PS", "Stacked Fan" };
/** Values for Status Names */
private static final int[] UNIT_KIND_INDEX 					= {0, 2, 1, 3};

/** Indexes of Fields to Be Shown in Summary */
private static final int[] FIELD_INDEXES					= { 1, 2, 3 };

/** Label for HTML Table */
private static final String AUX_LABEL						= "Aux";

/** Range of Unit Kind */
private static RevisionRange kindRange						=
											new RevisionRangeFactory(
													FoundrySysRecord.STACK_OID, 1);

/** Range of Fan/PS Entries */
static final RevisionRange FAN_PS_RANGE						=
											new RevisionRange(kindRange, 1);

/** Construct a New Entry
  * @param index Index of New to Add
  * @param parent Physical Interface that Contains this Entry */
FoundryFanPsRecord(int index, FoundrySysRecord parent) { // 1+
	// The position is assigned and the record written under DataStore.lock. Parent address and
	// index are set before the write, so the stored record carries both.
	super('J');
	// Save Parent Reference
	this.parent = parent;
	// Synchronize around Slot Creation
	synchronized(DataStore.lock) {
		// Set Position of Record in File
		position = DataStore.findSpace(entryType);
		// Create Fields
		createFields();
		// Set Parent Address
		((ParentAddressField)fields[0]).setValue(parent.getAddress());
		// Set Index
		((IndexField)fields[1]).setValue(index);
		// Write Record in DataStore
		DeviceLookup.writeRecord(this);
	} // end syncronized()
	// Init Key and Type
	initPointers();
} // end of FoundryFanPsRecord()

/** Construct a New Record from a File
  * @param file File to Read From */
FoundryFanPsRecord(RandomAccessFile file) throws IOException { // 1+
	// parent stays null until restoreParent resolves it from the address in fields[0].
	super('J');
	// No Parent Reference at this Time
	parent = null;
	// Create Fields
	createFields();
	// Read from Existing File
	FieldSet.readAll(fields, file);
	// Init Key and Type
	initPointers();
} // end of FoundryFanPsRecord()

/** Init Key and Type Pointers */
private void initPointers() { // 1
	// Set Key to Index
	ifIndex = fieldValue(1);
	// Set Type
	name = toString();
	// Set Pointer for Type
	slotIndex = 0;
} // end of initPointers()

/** Create Fields */
private void createFields() { // 1
	// Field order is the DataStore layout, shared by reading and writing. fields[1] is also the
	// key, and store writes only 2 and 3.
	fields = new FieldSet[4];
	// Create Each Field
	fields[0] = new ParentAddressField("Parent DataStore Address");
	// Holds the parseAddress value: bit 12 is subIndex, bit 13 is majIndex, and the low bits are
	// the last index.
	fields[1] = new IndexField("Index");
	fields[2] = new TextField("Description" , 128,	2);
	fields[3] = new EnumField("Status", TYPE_NAMES, UNIT_KIND_INDEX);
} // end of createFields()

/** Get Entry Index
  * @param indexes Array of Integers for Entry Indexes
  * @return Index of Fan/PS */
static int parseAddress(int[] indexes) { // 1+
	// Number used to Add Index to Address
	int number = 0;
	// Init Flags for Types
	int majIndex, subIndex;
	// Check Length
	if(indexes.length < 13) return -1;
	// Define Major Type: 0 = Unit, 1 = Stacked Unit
	if(indexes[10] == 2) majIndex = 0;
	else if(indexes[10] == 3) majIndex = 1;
	else return -1;
	// Define Unit Type: 0 = PS, 1 = Fan
	if(indexes[11] == 1) subIndex = 0;
	else if(indexes[11] == 2) {
		// Only fans also OR in the next-to-last index.
		subIndex = 1;
		// Add Next to Last Index
		number = indexes[indexes.length - 2];
	} else return -1;
	// Combine Kind Bits with Indexes
	number |= subIndex << 12 | majIndex << 13 | indexes[indexes.length - 1];
	// The parts are ORed, not added, so an index of 4096 or more runs into the kind bits. Example
	// with 14 indexes, [10]=3, [11]=2, [12]=1, [13]=4: 1 | 4096 | 8192 | 4 = 12293, a Stacked Fan.
	// Short arrays or unknown types give -1.
	return number;
} // end of parseAddress()

/** Get Unit Kind Index
  * @return Kind Index in Range 0-3 */
private int unitKind() { // 1
	int index = 0;
	index = (int)fields[1].getValue();
	// Bits 12-13 give 0 PS, 1 Fan, 2 Stacked PS, 3 Stacked Fan, matching the UNIT_KINDS order.
	// E.g. 12293 >> 12 = 3.
	return (index >> 12) & 0x3;
} // end of unitKind()

/** Get Unit Kind Name
  * @return Name of Kind */
private String kindName() { // 1
	// Get Unit Kind
	return UNIT_KINDS[(int)fields[1].getValue() >> 12 & 0x3];
} // end of kindName()

/** Get Index Path for this Entry
  * @return Index Path Values */
@Override
final int[] getFieldIndexes() { // 1
	return new int[] { -1 };
} // end of indexPath()

/** Look Up Parent Reference After Entry is Read from DataStore */
@Override
final void onLoaded() { // 1
	// A null lookup result fails at registerChild, so the parent must be resolvable when this
	// runs.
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
		// Append Open Tag
		xml.append("<" + kindName() + ">\r\n");
		// Append All Fields from This Entry
		for(int i = 0; i < 3; ++i)
			xml.append(ByteUtils.fieldToXml(fields[FIELD_INDEXES[i]]));
		// Append Close Tag
		xml.append("</" + kindName() + ">\r\n");
	// Return XML as String
	return xml.toString();
} // end of toXml()

/** Get Bytes that Represent this Entry
  * @return null */
@Override
final byte[] getRawData() { // 0
	// This record has no byte form, and callers get null.
	return null;
} // end of toBytes()

/** Return Fields of 'FOUNDRY FAN/PS' as HTML Table
  * @param fanType 0 for Full Table, 1 for Aux Table
  * @return HTML Table as String */
private static String report(int fanType) { // 1+
	// A failed construction is swallowed; record stays null and a placeholder paragraph is
	// returned.
	FoundryFanPsRecord record = null;
	// Create Non-Static Instance
	try { record = new FoundryFanPsRecord(null); } catch(Exception ex) { ; }
	// Check StorageRecord
	if(record == null) return "<p>No FoundryFanPs object!</p>\n";
	// Compose Report
	switch(fanType) {
		// Type 0 is the full table from getFieldIndexes.
		case 0:
			return FieldSet.htmlTable(
								record.fields, record.getFieldIndexes(), "Foundry Fan/PS");
		// Type 1 is the summary of fields 1-3 under the Aux label.
		case 1:
			return FieldSet.htmlTable(record.fields, FIELD_INDEXES, AUX_LABEL, "FAN/PS");
		default:
			return "<p>Bad Type: " + fanType + "</p>\n";
	} // end switch
} // end of report()

/** Store in DataStore
  * @param indexes Indexes within Unit
  * @param value Value for Data Object
  * @return false */
final boolean store(int[] indexes, String value) { // 1
	// Get Field Index
	int index = (indexes[11] == 1) ? indexes[indexes.length - 2] :
									 (indexes[indexes.length - 3] - 1);
	// Set Changed Flag
	dirty = true;
////////////////////////////////////////////////////////////////////////////////////////////
// Save Value in DataStore
	switch(index) {
		// The kind decides the index: PS uses the next-to-last index, others the third-from-last
		// minus one. Indexes 0 and 1 are the parent and key, fixed at creation, so those values
		// are dropped. Unmatched indexes are ignored, but updated is already set.
		case 0:
			// Not Stored
			break;
		case 1:
			// Not Stored
			break;
		case 2:
			// Set Description
			fields[2].setValue(value);
			break;
		case 3:
			// Set Value for Status Field
			fields[3].setValue(value);
			break;
	} // end switch()
	// Return false
	return false;
} // end of store()

/** Get Entry Descriptor from Object
  * @return Unique String Identifying this Entry */
@Override
public final String toString() { // 1
	// initPointers copies this into label, so the label carries both kind and index.
	return kindName() + " [" + fields[1] + "]";
} // end of toString()
} // end of class FoundryFanPsRecord
