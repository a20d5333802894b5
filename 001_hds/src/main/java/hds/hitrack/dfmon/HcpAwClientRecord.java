package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Represents a Client node on an HCP-AW cluster.
*   Based on Active Client table. 
*/
final class HcpAwClientRecord extends DataObject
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

	private static String statusNames[];
	private static int numericCodes[];

	// Fields to create and the order to display them.
	private static final int fieldOrder[];

	// Collected active clients from this DataStore
	private static final String typeName = "ActiveClient";

	// Fields we read from this AW system:
	private static RevisionRange clientRule;
	static final RevisionRange clientSelector;
	static RevisionRange clientRules[];


	// Initialization....
	static {

		String[] statusLabels = { "Unavailable", "Degraded", "Available" };

		fieldOrder = new int[] {
			CONST_1, CONST_2, CONST_3, CONST_4, CONST_5, CONST_6, CONST_7
		};

		// Rules for storing information in this class.
		clientRule = new RevisionRange(JpSystemData.SYSTEM_METRIC_ROOT, CONST_2);

		// The address field (index 1) of this class.
		clientSelector = new RevisionRangeFactory(clientRule, CONST_1);

		// Read in all fields.
		clientRules = new RevisionRange[] {
			new RevisionRangeImpl(clientSelector, CONST_2, CONST_2),	// Type
			new RevisionRangeImpl(clientSelector, CONST_3, CONST_3),	// Count Of This Type
			new RevisionRangeImpl(clientSelector, CONST_4, CONST_4),	// Read Count
			new RevisionRangeImpl(clientSelector, CONST_5, CONST_5),	// Write Count
			new RevisionRangeImpl(clientSelector, CONST_6, CONST_6),	// Bytes Read
			new RevisionRangeImpl(clientSelector, CONST_7, CONST_7)	// Bytes Written
		};
	}

	/** Creates a new, persistent active client record.
	*   @param parent record this client belongs to.
	*   @param index client number within the parent.
	*/
	HcpAwClientRecord(int index, JpSystemData parent) {
		super('\u01c4');
		this.parent = parent;
		// The address is taken and the record written under one lock. The fields must exist and
		// hold the parent address and index before writeRecord runs.
		synchronized(DataStore.lock) {
			position = DataStore.findSpace(entryType);
			createFields();
			((ParentAddressField)fields[0]).setValue(parent.getAddress());
			((IndexField)fields[1]).setValue(index);
			DataStore.writeRecord(this);
		}
		initValues();
	}
	/** Reads an active client record from the file. */
	HcpAwClientRecord(RandomAccessFile file) throws IOException {
		super('\u01c4');
		parent = null;
		// readFields fills the field objects created here, so createFields must come first. parent
		// stays null until link() resolves it.
		createFields();
		FieldSet.readFields(fields, file);
		initValues();
	}

	private void initValues() {
		// entry and label are taken from the index field, so this must run after the fields are
		// filled, whether from the constructor arguments or from the file.
		ifIndex = getNumber(1);
		name = toString();
		slotIndex = 3;
	}

	private void createFields() {
		fields = new FieldSet[8];
		fields[CONST_0] = new ParentAddressField("Parent DataStore Address");
		fields[CONST_1] = new IndexField("Number");
		fields[CONST_2] = new TextField("Type", 40);
		fields[CONST_3] = new ParentAddressField("Count Of This Type");
		fields[CONST_4] = new ParentAddressField("Read Count");
		fields[CONST_5] = new ParentAddressField("Write Count");
		fields[CONST_6] = new ByteCounter("Bytes Read", ByteCounter.UNIT_BYTES);
		fields[CONST_7] = new ByteCounter("Bytes Written", ByteCounter.UNIT_BYTES);
	}

	/** Returns the order in which this object's fields should display by default
	*   in an application.
	*/
	@Override
	final int[] getFieldIndexes() {
		// Writes are shown before reads: write count (5) ahead of read count (4), and bytes
		// written (7) ahead of bytes read (6).
		return new int[] { CONST_1, CONST_2, CONST_3, CONST_5, CONST_4, CONST_7, CONST_6 };
	}


	@Override
	final void onLoaded() {
		// Rebuilds the parent from the stored address after a file load, then registers this
		// record with it under slot 3.
		parent = (JpSystemData)DataStore.getSpecific2(fields[0].getValue());
		parent.register(slotIndex, this);
	}

	/** Converts this record to XML. */
	@Override
	final String toXml() {
		StringBuffer buffer = new StringBuffer(1000);
		buffer.append("<ActiveClient>\r\n");
		// The bound 7 matches the length of fieldOrder. Field 0, the parent address, is never
		// written to the XML.
		for(int i = 0; i < 7; i++) {
			buffer.append(ByteUtils.toXmlField(fields[fieldOrder[i]]));
		}
		buffer.append("</ActiveClient>\r\n");
		return buffer.toString();
	}

	/** This record type has no raw data. */
	@Override
	final byte[] getRawData() {
		return null;
	}

	/** Returns an HTML description of this object. */
	private static String describe(int type) {
		HcpAwClientRecord store = null;
		// A null file selects the file-reading constructor. This only builds a field template for
		// the description, and any exception is reported as the message below.
		try { store = new HcpAwClientRecord(null); }
		catch(Exception ignore) { }
		if(store == null) return "<p>No HcpAwActiveClient object!</p>\n";
		switch(type) {
			case 0:
				return FieldSet.buildHtml(store.fields, store.getKey(), "HCP-AW Active Client");
			case 1:
				return FieldSet.buildTable(store.fields, fieldOrder, "ActiveClient", "LocalStorageList");
		}
		return "<p>Bad Type: " + type + "</p>\n";
	}

	/** Store the SNMP field into the specified element but only if it's a matching index. */
	final boolean store(int index[], String line) {

		// Clear the last index element before matching.
		index[index.length - 1] = 0;
		int which;

		// Part of clients group?
		if((which = RevisionRange.findInstance(index, clientRules)) >= 0) {
			// which is the field position of the matched rule, so only the column that arrived is
			// updated.
			dirty = true;
			fields[which].setValue(line);
			// Returns true only once Bytes Written, the last column in clientRules, has been
			// stored.
			if(which == CONST_7) return true;
			else return false;
		}

		// which is negative here. The message is logged only when configuration flag 64 is set,
		// with code 90612.
		if(ConfigManager.hasFlags(64))
			Logger.log(BASE_CODE + 612, "HcpAwActiveClient.store() ILLEGAL INDEX: " + which);

		return false;
	}

	@Override
	public final String toString() {
		return "HCP-AW ActiveClient" + " [" + fields[1] + "]";
	}

}
