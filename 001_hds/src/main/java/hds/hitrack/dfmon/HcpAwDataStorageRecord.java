package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One data storage entry of an HCP-AW system, filled from the data storage MIB table and
 * registered with its parent under typeCode 2.
 */
final class HcpAwDataStorageRecord extends DataObject
{
   private static final int BASE_CODE = 90000;

   private static int CONST_0 = 0;
   private static int CONST_1 = 1;
   private static int CONST_2 = 2;
   private static int CONST_3 = 3;
   private static int CONST_4 = 4;
   private static int CONST_5 = 5;
   private static int CONST_6 = 6;
   private static int CONST_7 = 7;
   private static int CONST_8 = 8;

	/**
	 * These names label the Type enum field (index 2), not the Status field, which is plain text.
	 */
	private static String statusNames[] = { "Unknown", "HCP" };

	// Fields to create and the order to display them.
	private static final int fieldOrder[] = {
		CONST_1, CONST_2, CONST_3, CONST_4, CONST_5, CONST_6, CONST_7
	};

	// Collected data storage from this DataStore
	private static final String typeName = "DataStorage";

	// Fields we read from this AW system:
	private static RevisionRange typeRule;		// Index of OID to read
	static final RevisionRange typeSelector;	// Address field in store objects
	static final RevisionRange storeRules[];	// Rules for looking for fields in MIB.

	// Initialization....
	static {

		// Rules for storing information in this class.
		typeRule = new RevisionRange(JpSystemData.THIRD_METRIC, CONST_1);

		// The address field (index 1) of this class.
		typeSelector = new RevisionRangeFactory(typeRule, CONST_1);

		// Read in all fields.
		storeRules = new RevisionRange[] {
			new RevisionRangeImpl(typeSelector, CONST_2, CONST_2),	// Type
			new RevisionRangeImpl(typeSelector, CONST_3, CONST_3),	// Status
			new RevisionRangeImpl(typeSelector, CONST_4, CONST_4),	// URI
			new RevisionRangeImpl(typeSelector, CONST_5, CONST_5),	// Total Space
			new RevisionRangeImpl(typeSelector, CONST_6, CONST_6),	// Used Space
			new RevisionRangeImpl(typeSelector, CONST_7, CONST_7)	// Objects
		};
	}

	/** Creates a new, persistent data storage record.
	*   @param parent record this storage belongs to.
	*   @param index storage index within the parent.
	*/
	HcpAwDataStorageRecord(int index, JpSystemData parent) {
		// Both constructors pass the same record type, so a record read back from the file matches
		// the one written here.
		super('\u01c3');
		this.parent = parent;
		// The address is taken and the record written under one lock, after the parent address and
		// index fields are set.
		synchronized(DataStore.lock) {
			position = DataStore.findSpace(entryType);
			createFields();
			((ParentAddressField)fields[0]).setValue(parent.getAddress());
			((IndexField)fields[1]).setValue(index);
			DataStore.writeRecord(this);
		}
		initValues();
	}
	/** Reads a data storage record from the file. */
	HcpAwDataStorageRecord(RandomAccessFile file) throws IOException {
		super('\u01c3');
		parent = null;
		createFields();
		// The field objects must exist before readFields fills them. parent stays null until
		// link().
		FieldSet.readFields(fields, file);
		initValues();
	}

	private void initValues() {
		ifIndex = getNumber(1);
		name = toString();
		slotIndex = 2;
	}

	/** Creates the array of fields for this class. */
	private void createFields() {
		fields = new FieldSet[8];
		fields[CONST_0] = new ParentAddressField("Parent DataStore Address");
		fields[CONST_1] = new IndexField("Index");
		fields[CONST_2] = new EnumField("Type", statusNames);
		fields[CONST_3] = new TextField("Status", 40, 2);
		fields[CONST_4] = new TextField("URI", 60);
		fields[CONST_5] = new ByteCounter("Total Space", ByteCounter.UNIT_BYTES);
		fields[CONST_6] = new ByteCounter("Used Space", ByteCounter.UNIT_BYTES);
		fields[CONST_7] = new ParentAddressField("Objects Count");
	}

	/** Returns the order in which this object's fields should display by default
	*   in an application.
	*/
	@Override
	final int[] getFieldIndexes() {
		// Status (3) is moved to the end of the display, after the space and object counts.
		return new int[] { CONST_1, CONST_2, CONST_4, CONST_5, CONST_6, CONST_7, CONST_3 };
	}


	@Override
	final void onLoaded() {
		parent = (JpSystemData)DataStore.getSpecific2(fields[0].getValue());
		parent.register(slotIndex, this);
	}

	/** Converts this record to XML. */
	@Override
	final String toXml() {
		StringBuffer buffer = new StringBuffer(1000);
		buffer.append("<DataStorage>\r\n");
		// The bound 7 matches fieldOrder. The parent address (field 0) is left out.
		for(int i = 0; i < 7; i++) {
			buffer.append(ByteUtils.toXmlField(fields[fieldOrder[i]]));
		}
		buffer.append("</DataStorage>\r\n");
		return buffer.toString();
	}

	/** This record type has no raw data. */
	@Override
	final byte[] getRawData() {
		return null;
	}

	/** Returns an HTML description of this object. */
	private static String describe(int type) {
		HcpAwDataStorageRecord store = null;
		// A null file selects the file-reading constructor to build a field template, and any
		// exception falls through to the message below.
		try { store = new HcpAwDataStorageRecord(null); }
		catch(Exception ignore) { }
		if(store == null) return "<p>No HcpAwDataStorage object!</p>\n";
		switch(type) {
			case 0:
				return FieldSet.buildHtml(store.fields, store.getKey(), "HCP-AW Data Storage");
			case 1:
				return FieldSet.buildTable(store.fields, fieldOrder, "DataStorage", "LocalStorageList");
		}
		return "<p>Bad Type: " + type + "</p>\n";
	}

	/** Store the SNMP field into the specified element but only if it's a matching index. */
	final boolean store(int index[], String line) {

		// Clear the last index element before matching.
		index[index.length - 1] = 0;
		int which;

		// Part of storage group?
		if((which = RevisionRange.findInstance(index, storeRules)) >= 0) {
			dirty = true;
			fields[which].setValue(line);
			// Returns true only after Objects (field 7), the last rule, is stored.
			if(which == CONST_7) return true;
			else return false;
		}

		// Reached only when no rule matched. Logged with code 90612 when configuration flag 64 is
		// set.
		if(ConfigManager.hasFlags(64))
			Logger.log(BASE_CODE + 612, "HcpAwDataStorage.store() ILLEGAL INDEX: " + which);

		return false;
	}

	@Override
	public final String toString() {
		return "HCP-AW DataStorage" + " [" + fields[1] + "] ";
	}

}
