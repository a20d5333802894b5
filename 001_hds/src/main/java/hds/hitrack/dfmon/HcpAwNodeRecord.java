package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**  Subordinate to the HCP-AW DataStore class.
*    Represents the status of one HCP-AW node.
*    Displays the values returned by the MIB.
*/
final class HcpAwNodeRecord extends DataObject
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
	private static int CONST_9 = 9;
   private static int CONST_10 = 10;
   private static int CONST_11 = 11;
   private static int CONST_12 = 12;
   private static int CONST_13 = 13;
   private static int CONST_14 = 14;
   private static int CONST_15 = 15;

	private static String roleNames[] = { "None", "Db", "App", "Db and App" };
	/**
	 * Slot 0 has no name.
	 */
	private static String statusNames[] = { null, "Available", "Synchronizing", "Unavailable" };
	private static String nicFailedNames[] = { null, "Yes", "No" };
	/**
	 * These codes run parallel to statusNames: Available and Synchronizing map to 1, Unavailable
	 * to 3, and the unnamed slot 0 to 0.
	 */
	private static final int statusCodes[] = { 0, CONST_1, CONST_1, CONST_3 };
	/**
	 * These codes run parallel to nicFailedNames: "Yes" maps to 2 and "No" to 1.
	 */
	private static final int nicFailedCodes[] = { 0, CONST_2, CONST_1 };

	// Fields to create and the order to display them.
	private static final int fieldOrder[] = {
		CONST_1, CONST_2, CONST_3, CONST_4, CONST_5, CONST_6, CONST_7, CONST_8, CONST_9, CONST_10, CONST_11, CONST_12, CONST_13, CONST_14
	};

	// Collected data nodes from this DataStore
	private static final String nodeRule = "Node";

	// Fields we read from this AW system:
	private static RevisionRange nodeTypeSelector = new RevisionRange(JpSystemData.NODE_METRIC_ROOT, CONST_1);

	// Address field in store objects:
	private static RevisionRange nodeSelector = new RevisionRangeFactory(nodeTypeSelector, CONST_1);

	// Read in all fields.
	static final RevisionRange storeRules[] = {
		new RevisionRangeImpl(nodeSelector, CONST_2, CONST_2),	// IP Address
		new RevisionRangeImpl(nodeSelector, CONST_3, CONST_3),	// Role
		new RevisionRangeImpl(nodeSelector, CONST_4, CONST_4),	// Status
		new RevisionRangeImpl(nodeSelector, CONST_5, CONST_5),	// Boot Time
		new RevisionRangeImpl(nodeSelector, CONST_6, CONST_6),	// Used Storage
		new RevisionRangeImpl(nodeSelector, CONST_7, CONST_7),	// Total Storage
		new RevisionRangeImpl(nodeSelector, CONST_8, CONST_8),	// Used Memory
		new RevisionRangeImpl(nodeSelector, CONST_9, CONST_9),	// Total Memory
		new RevisionRangeImpl(nodeSelector, CONST_10, CONST_10),	// Load 1 Minute
		new RevisionRangeImpl(nodeSelector, CONST_11, CONST_11),	// Load 5 Minutes
		new RevisionRangeImpl(nodeSelector, CONST_12, CONST_12),	// Load 15 Minutes
		new RevisionRangeImpl(nodeSelector, CONST_13, CONST_13),	// NIC Failed
		new RevisionRangeImpl(nodeSelector, CONST_14, CONST_14)	// Hardware
	};

	/** Creates a new, persistent node record.
	*   @param parent record this node belongs to.
	*   @param index node index within the parent.
	*/
	HcpAwNodeRecord(int index, JpSystemData parent) {
		// Both constructors pass the same record type, so a record read back from the file matches
		// the one written here.
		super('\u01c1');
		this.parent = parent;
		// The address is taken and the record written under one lock, after the parent address and
		// index are set.
		synchronized(DataStore.lock) {
			position = DataStore.findSpace(entryType);
			createFields();
			((ParentAddressField)fields[0]).setValue(parent.getAddress());
			((IndexField)fields[1]).setValue(index);
			DataStore.writeRecord(this);
		}
		initValues();
	}
	/** Reads a node record from the file. */
	HcpAwNodeRecord(RandomAccessFile file) throws IOException {
		super('\u01c1');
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
		// Nodes register with the parent under key 0, apart from local storage (1), clients (3),
		// data storage (2) and IPMI (4).
		slotIndex = 0;
	}

	private void createFields() {
		// There are fifteen slots: 0 is the parent address, 1 the index, and 2 to 14 match the MIB
		// columns in storeRules.
		fields = new FieldSet[15];
		fields[CONST_0] = new ParentAddressField("Parent DataStore Address");
		fields[CONST_1] = new IndexField("Index");
		fields[CONST_2] = new TextField("IP Address", 40, 2);
		fields[CONST_3] = new EnumField("Role", roleNames);
		fields[CONST_4] = new EnumField("Status", statusNames, statusCodes);
		fields[CONST_5] = new TextField("Boot Time", 25, 2);
		fields[CONST_6] = new ByteCounter("Used Storage", ByteCounter.UNIT_BYTES);
		fields[CONST_7] = new ByteCounter("Total Storage", ByteCounter.UNIT_BYTES);
		fields[CONST_8] = new ByteCounter("Used Memory", ByteCounter.UNIT_BYTES);
		fields[CONST_9] = new ByteCounter("Total Memory", ByteCounter.UNIT_BYTES);
		fields[CONST_10] = new TextField("Load 1 Minute", 20, 2);
		fields[CONST_11] = new TextField("Load 5 Minutes", 20, 2);
		fields[CONST_12] = new TextField("Load 15 Minutes", 20, 2);
		fields[CONST_13] = new EnumField("NIC Failed", nicFailedNames, nicFailedCodes);
		fields[CONST_14] = new TextField("Hardware", 40, 2);
	}

	/** Writes all fields to the file. */
	@Override
	final void dataStoreWrite(RandomAccessFile file) throws IOException {
		// This writes the same array that the file-reading constructor reads back.
		FieldSet.writeFields(fields, file);
	}

	/** Returns the order in which this object's fields should display by default
	*   in an application.
	*/
	@Override
	final int[] getFieldIndexes() {
		// Boot Time and Hardware are shown right after the role, and Status is shown after NIC
		// Failed, ahead of the load averages.
		return new int[] { CONST_1, CONST_2, CONST_3, CONST_5, CONST_14, CONST_6, CONST_7, CONST_8, CONST_9, CONST_13, CONST_4, CONST_10, CONST_11, CONST_12 };
	}


	@Override
	final void onLoaded() {
		// Rebuilds the parent from the stored address after a file load, then registers this node
		// with it.
		parent = (JpSystemData)DataStore.getSpecific2(fields[0].getValue());
		parent.register(slotIndex, this);
	}

	/** Converts this record to XML. */
	@Override
	final String toXml() {
		StringBuffer buffer = new StringBuffer(1000);
		buffer.append("<Node>\r\n");
		// The bound 14 matches the length of fieldOrder. The parent address (field 0) is not
		// written.
		for(int i = 0; i < 14; i++) {
			buffer.append(ByteUtils.toXmlField(fields[fieldOrder[i]]));
		}
		buffer.append("</Node>\r\n");
		return buffer.toString();
	}

	/** This record type has no raw data. */
	@Override
	final byte[] getRawData() {
		return null;
	}

	/** Returns an HTML description of this object. */
	private static String describe(int type) {
		HcpAwNodeRecord store = null;
		// A null file selects the file-reading constructor to build a field template, and any
		// exception falls through to the message below.
		try { store = new HcpAwNodeRecord(null); }
		catch(Exception ignore) { }
		if(store == null) return "<p>No HcpAwNode object!</p>\n";
		switch(type) {
			case 0:
				return FieldSet.buildHtml(store.fields, store.getKey(), "HCP-AW Node");
			case 1:
				// Unlike the other HCP-AW records, the node table is listed under "NodeList".
				return FieldSet.buildTable(store.fields, fieldOrder, "Node", "NodeList");
		}
		return "<p>Bad Type: " + type + "</p>\n";
	}

	/** Store the SNMP field into the specified element but only if it's a matching index. */
	final boolean store(int index[], String line) {

		// Clear the last index element before matching.
		index[index.length - 1] = 0;
		int which;

		// Part of node group?
		if((which = RevisionRange.findInstance(index, storeRules)) >= 0) {
			dirty = true;
			fields[which].setValue(line);
			if(which == CONST_14) return true;	// last field in group
			else return false;
		}

		// Reached only when no rule matched. Logged with code 90612 when configuration flag 64 is
		// set.
		if(ConfigManager.hasFlags(64))
			Logger.log(BASE_CODE + 612, "HcpAwNode.store() ILLEGAL INDEX: " + which);

		return false;
	}

	@Override
	public final String toString() {
		// The IP address (field 2) is empty until the MIB fills it, so new records get a label
		// without one.
		return "HCP-AW Node" + " [" + fields[1] + "] " + fields[2];
	}

}
