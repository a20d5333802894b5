package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Represents an IPMI sensor and its state. */
final class HcpAwIpmiRecord extends DataObject
{

	private static int CONST_0 = 0;
	private static int CONST_1 = 1;
	private static int CONST_2 = 2;
	private static int CONST_3 = 3;
	private static int CONST_4 = 4;
	private static int CONST_5 = 5;

	// These are pseudo SNMP Mib index offsets into the SNMP row table.  Be sure they don't conflict with real ones.
	private static final int TYPE_INDEX = -100;	// Sensor type (temp, fan, etc)
	/**
	 * The pseudo indexes are negative so they never collide with the real field positions 0 to 4.
	 */
	private static final int NODE_INDEX = -101;	// Numeric index of node name (cluster node number)
	private static final int NUMBER_INDEX = -102;	// Numeric index of sensor name

	// Names of the sensor types by type code
	private static String nameTable[] = {
		null,
		null,
		"Temperature",
		"Power",
		"Fan",
		"Processor",
		"Voltage"
	};

	// Field indexes to build the drill down table
	private static int fieldOrder[] = { 1, 2, 3 };

	// Short model name.
	private static final String recordName = "IPMI";

	/** Creates a new, persistent IPMI record.
	*   @param parent record this sensor belongs to.
	*   @param index combined sensor index.
	*/
	HcpAwIpmiRecord(int index, JpSystemData parent) {
		super('\u01c5');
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

	/** Reads an IPMI record from the file. */
	HcpAwIpmiRecord(RandomAccessFile file) throws IOException {
		super('\u01c5');
		parent = null;
		createFields();
		FieldSet.readFields(fields, file);
		initValues();
	}

	private void initValues() {
		ifIndex = getNumber(1);
		name = toString();
		slotIndex = 4;
	}

	//
	//  main field array:
	//  0 PARENT  -- Address of the parent record
	//  1 INDEX   -- All-in-one index combined from node number, type code and sensor number.
	//  2 NAME    -- text name of sensor
	//  3 VALUE   -- current value of sensor
	//  4 PREVIOUS   -- Previous value of sensor
	//
	private void createFields() {
		fields = new FieldSet[5];
		fields[CONST_0] = new ParentAddressField("Parent");
		fields[CONST_1] = new IndexField("Index");
		fields[CONST_2] = new TextField("Name", 40, 2);
		fields[CONST_3] = new TextField("Value", 40, 2);
		fields[CONST_4] = new TextField("Previous", 40, 2);
	}

	/** Combines the node, type and sensor numbers of an SNMP index into one index value. */
	static int decodeNodeBits(int index[]) {
		// Node goes in bits 10 and up, type in bits 5-9 and sensor in bits 0-4. For example, node
		// 2, type 4 and sensor 7 give 2<<10 | 4<<5 | 7 = 2183. Type and sensor must stay below 32
		// or they spill into the next part. The index needs at least 15 elements.
		return(index[13] << 10 | index[10] << 5 | index[14]);
	}

	/** Alarm if an error condition exists. */
	@Override
	final void writeTo(AlarmReport report) {
		if(classify() == 3) {
			// The report is marked changed only when the value differs from the one saved at the
			// last poll.
			if(!getText(CONST_3).equals(getText(CONST_4))) report.deviceAlarm = true;
			report.addLine("IPMI (Node " + getNumber(NODE_INDEX) + "-" + getText(CONST_2) + "): " + getText(CONST_3));
		}
		// The previous value is saved after the comparison and on every poll, so the next poll
		// compares against this one.
		fields[CONST_4].setValue(getText(CONST_3));
	}

	/** Get pseudo-fields. */
	@Override
	final String getText(int field) {
		switch(field) {
			case NUMBER_INDEX:
				// These split the combined index into 5-bit parts. For 2183, the number is 7, the
				// type is 4 and the node is 2.
				return Integer.toString(getNumber(CONST_1) & 0x1f);	// Just the bottom bits.
			case NODE_INDEX:
				return Integer.toString((getNumber(CONST_1) >> 10) & 0x1f);
			case TYPE_INDEX: {
					int type;
					// Codes 0 and 1 return null. Codes 7 to 31 return the "Invalid Type" text.
					if((type = (getNumber(CONST_1) >> 5) & 0x1f) >= 0 && type < nameTable.length)
						return nameTable[type];
					else return "Invalid Type: " + type;
				}
			default:
				return super.getText(field);
		}
	}

	/** Return a pseudo-index value. */
	@Override
	final int setDefaultType(int index) {
		switch(index) {
			// The numeric pseudo-values take the node from bits 10 and up and the type from bits
			// 5-9, as decodeNodeBits packs them. classify() and the alarm text read them here.
			case NODE_INDEX: return(getNumber(CONST_1) >> 10) & 0x1f;
			case TYPE_INDEX: return(getNumber(CONST_1) >> 5) & 0x1f;
			default: return super.setDefaultType(index);
		}
	}

	/** Returns an integer constant indicating the health level implied by the sensor state. */
	private int classify() {
		// 3 raises an alarm, 2 marks a fan reading that is nonzero or unparsable, 4 covers types
		// not checked here, and 1 is normal.
		switch(getNumber(TYPE_INDEX)) {
			case 3:
				// The three state texts are compared ignoring case.
				if(getText(CONST_3).equalsIgnoreCase("failure detected") ||
					getText(CONST_3).equalsIgnoreCase("predictive failure") ||
					getText(CONST_3).equalsIgnoreCase("power supply ac lost")) return 3;
				break;

			case 4:		// Fan
				// Only values starting with "0" are parsed. The text before the first space is
				// read as a number: "0 RPM" gives 3 and "0.5 RPM" gives 2. A value with no space
				// makes substring throw, which gives 2.
				if(getText(CONST_3).startsWith("0")) {
					try {
						String value = getText(CONST_3);
						int space = value.indexOf(' ');
						float rpms = Float.parseFloat(value.substring(0, space));
						if(rpms <= 0) return 3;
						else return 2;
					} catch(Exception e) {
						return 2;
					}
				}
				break;

			default:	// Otherwise just report its state.
				return 4;
		}
		return 1;
	}

	/** Returns a DataCell record with the informaton for the specified field. */
	@Override
	final DataCell getProperty(int field) {
		String title = null;
		switch(field) {
			case NODE_INDEX:  title = "Node"; break;
			case TYPE_INDEX:  title = "Type"; break;
			case NUMBER_INDEX: title = "Index"; break;
			default:  return super.getProperty(field);
		}
		DataCell aCell = new DataCell(title);
		aCell.value = getText(field);
		aCell.alignment = 4;
		return aCell;
	}

	/** Specifies the order in which this object's fields should display when showing the text data.
	*   The fields may be a combination of real and pseudo fields specified as negative values. The
	*   real fields may also be arranged in any order.
	*/
	@Override
	final int[] getFieldIndexes() {
		return new int[] {
			NODE_INDEX,
			NUMBER_INDEX,
			TYPE_INDEX,
			CONST_2,
			CONST_3
		};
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
		buffer.append("<IPMI>\r\n");
		buffer.append(ByteUtils.toXmlValue("Type", getText(TYPE_INDEX)));
		buffer.append(ByteUtils.toXmlValue("NodeId", getText(NODE_INDEX)));
		buffer.append(ByteUtils.toXmlValue("Index", getText(NUMBER_INDEX)));
		buffer.append(ByteUtils.toXmlField(fields[CONST_2]));
		buffer.append(ByteUtils.toXmlField(fields[CONST_3]));
		buffer.append("</IPMI>\r\n");
		return buffer.toString();
	}

		/** Reads all fields from the file. */
	private void readFields(RandomAccessFile file) throws IOException {
		FieldSet.readFields(fields, file);
	}

	/** This record type has no raw data. */
	@Override
	final byte[] getRawData() {
		return null;
	}

	/** Returns an HTML description of this object. */
	private static String describe(int type) {
		HcpAwIpmiRecord store = null;
		try {
			store = new HcpAwIpmiRecord(null);
		} catch(Exception ignore) {
		}
		if(store == null) return "<p>No HcpAwIpmi object!</p>\n";
		switch(type) {
			case 0:
				return FieldSet.buildHtml(store.fields, store.getKey(), "HCP-AW IPMI");
			case 1:
				return FieldSet.buildTable(store.fields, fieldOrder, "IPMI", "LocalStorageList");
		}
		return "<p>Bad Type: " + type + "</p>\n";

	}

	final void store(int index[], String line) {

		// The record is marked dirty even when the column is ignored.
		dirty = true;

		// The index must have at least 13 elements. Only columns 1 (name) and 2 (value) are kept.
		switch(index[12]) {	// index 12 is SNMP column number
			case 1: fields[CONST_2].setValue(line); break;	// Name
			case 2: fields[CONST_3].setValue(line); break;	// Value
			default: ;	// Ignore all others
		}

	}

	/** Returns a name for this record. */
	@Override
	public final String toString() {
		// While the name field is still empty, as when a record is first created, the label holds
		// only the type name.
		return "HCP-AW " + recordName + "-" + getText(TYPE_INDEX) + getText(CONST_2);
	}

	/** Writes all fields to the file. */
	private void saveFields(RandomAccessFile file) throws IOException {
		FieldSet.writeFields(fields, file);
	}

}
