package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Subordinate to the HCP-AW DataStore class.
*   Represents the status of one local storage entry.
*   Displays the values returned by the MIB.
*/
final class HcpAwLocalStorageRecord extends DataObject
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
	 * INDEX_MASK keeps the low 10 bits, matching INDEX_SHIFT, so both must change together.
	 */
	private static int INDEX_SHIFT = 10;
	private static int INDEX_MASK = 1023;

	private static String statusNames[] = { "Unavailable", "Degraded", "Available" };
	/**
	 * These codes run parallel to statusNames: Unavailable and Degraded map to 3, and Available
	 * maps to 1.
	 */
	private static final int statusCodes[] = { CONST_3, CONST_3, CONST_1 };

	// Fields to create and the order to display them.
	private static final int fieldOrder[] = {
		CONST_2, CONST_3, CONST_4, CONST_5, CONST_6
	};

	// Collected local storage from this DataStore
	private static final String typeName = "LocalStorage";

	// Rules for storing information in this class.
	private static RevisionRange typeRule;		// Index of OID to read
	static final RevisionRange typeSelector;	// Address field in store objects
	static final RevisionRange storeRules[];	// Rules for looking for fields in MIB.

	// Initialization....
	static {

		typeRule = new RevisionRange(JpSystemData.SECOND_METRIC, CONST_1);
		typeSelector = new RevisionRangeFactory(typeRule, CONST_1);

		// Read in all fields.
		storeRules = new RevisionRange[] {
			new RevisionRangeImpl(typeSelector, CONST_2, CONST_2),	// IP Address
			new RevisionRangeImpl(typeSelector, CONST_3, CONST_3),	// Used space
			new RevisionRangeImpl(typeSelector, CONST_4, CONST_4),	// Total space
			new RevisionRangeImpl(typeSelector, CONST_5, CONST_5),	// Volume name
			new RevisionRangeImpl(typeSelector, CONST_6, CONST_6)	// Status
		};
	}

	/** Creates a new, persistent local storage record. */
	HcpAwLocalStorageRecord(int index, JpSystemData parent) {
		super('\u01c2');
		this.parent = parent;
		synchronized(DataStore.lock) {
			position = DataStore.findSpace(entryType);
			createFields();
			((ParentAddressField)fields[0]).setValue(parent.getAddress());
			((IndexField)fields[1]).setValue(index);
			DataStore.writeRecord(this);
		}
		initValues();
	}
	/** Reads a local storage record from the file. */
	HcpAwLocalStorageRecord(RandomAccessFile file) throws IOException {
		super('\u01c2');
		parent = null;
		createFields();
		FieldSet.readFields(fields, file);
		initValues();
	}

	private void initValues() {
		ifIndex = getNumber(1);
		name = toString();
		// This is the key used when registering with the parent in link().
		slotIndex = 1;
	}


	private void createFields() {
		fields = new FieldSet[7];
		fields[CONST_0] = new ParentAddressField("Parent DataStore Address");
		fields[CONST_1] = new IndexField("Index");
		fields[CONST_2] = new TextField("IP Address", 40, 2);
		fields[CONST_3] = new ByteCounter("Used Space", ByteCounter.UNIT_BYTES);
		fields[CONST_4] = new ByteCounter("Total Space", ByteCounter.UNIT_BYTES);
		fields[CONST_5] = new TextField("Volume Name", 40, 2);
		fields[CONST_6] = new EnumField("Status", statusNames, statusCodes);
	}

	/** Return the pseudo-index (storage host index) from a store path index. */
	static int decodeIndex(int index[]) {
		// For example, 3 and 5 give 3<<10 | 5 = 3077, and the Index cell shows 3077 & 1023 = 5.
		// index[1] must stay below 1024 to keep the parts apart.
		return(index[0] << INDEX_SHIFT | index[1]);
	}

	/** Returns a DataCell for the pseudo index field (8), otherwise the default cell. */
	@Override
	final DataCell getProperty(int which) {
		// 8 lies beyond the seven real fields and serves as a pseudo field showing only the low
		// bits of the index.
		if(which == CONST_8) {
			DataCell aCell = new DataCell("Index");
			aCell.value = Integer.toString(getNumber(CONST_1) & INDEX_MASK);
			aCell.alignment = 4;
			return aCell;
		} else {
			return super.getProperty(which);
		}
	}

	/** Returns the order in which this object's fields should display by default*/
	@Override
	final int[] getFieldIndexes() {
		// The 8 here brings in the pseudo Index cell from getInfo.
		return new int[] { CONST_2, CONST_8, CONST_3, CONST_4, CONST_5, CONST_6 };
	}


	@Override
	final void onLoaded() {
		parent = (JpSystemData)DataStore.getSpecific2(fields[0].getValue());
		parent.register(slotIndex, this);
	}

	@Override
	final String toXml() {
		StringBuffer buffer = new StringBuffer(1000);
		buffer.append("<LocalStorage>\r\n");
		// The masked index is written in place of field 1, which the loop below never reaches.
		buffer.append(ByteUtils.toXmlValue("Index", Integer.toString(getNumber(1) & INDEX_MASK))); // Really a virtual field
		// The bound 5 matches the length of fieldOrder.
		for(int i = 0; i < 5; i++) {
			buffer.append(ByteUtils.toXmlField(fields[fieldOrder[i]]));
		}
		buffer.append("</LocalStorage>\r\n");
		return buffer.toString();
	}

	/** This record type has no raw data. */
	@Override
	final byte[] getRawData() {
		return null;
	}

	/** Returns an HTML description of this object. */
	private static String describe(int type) {
		HcpAwLocalStorageRecord store = null;
		// A null file selects the file-reading constructor to build a field template, and any
		// exception falls through to the message below.
		try { store = new HcpAwLocalStorageRecord(null); }
		catch(Exception ignore) { }
		if(store == null) return "<p>No HcpAwLocalStorage object!</p>\n";
		switch(type) {
			case 0:
				return FieldSet.buildHtml(store.fields, store.getKey(), "HCP-AW Local Storage");
			case 1:
				return FieldSet.buildTable(store.fields, fieldOrder, "LocalStorage", "LocalStorageList");
		}
		return "<p>Bad Type: " + type + "</p>\n";
	}

	/** Store the SNMP field into the specified element but only if it's a matching index. */
	final boolean store(int index[], String line) {

		// Clear the last two index elements before matching.
		index[index.length - 1] = 0;
		// Two trailing elements are cleared here, so the index must have at least two.
		index[index.length - 2] = 0;
		int which;

		// Part of storage group?
		if((which = RevisionRange.findInstance(index, storeRules)) >= 0) {
			dirty = true;
			fields[which].setValue(line);
			// Returns true only after Status (field 6), the last rule, is stored.
			if(which == CONST_6) return true;
			else return false;
		}

		// Reached only when no rule matched. Logged with code 90612 when configuration flag 64 is
		// set.
		if(ConfigManager.hasFlags(64))
			Logger.log(BASE_CODE + 612, "HcpAwLocalStorage.store() ILLEGAL INDEX: " + which);

		return false;
	}

	/** Returns a name for this record. */
	@Override
	public final String toString() {
		// The IP address (field 2) is empty until the MIB fills it, so new records get a label
		// without one.
		return "HCP-AW " + typeName + " [" + fields[1] + "] " + fields[2];
	}

}
