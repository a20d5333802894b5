/*
 * Keeps one persistent record of type 'V' with ten call-home settings and a 16-slot list of action
 * responses, and maps incoming object-identifier paths onto them. The static block builds a tree
 * of RevisionRange nodes under arc 300 of CiscoSys.ciscoMgmtNode. alertNodes links each
 * configuration scalar to a field index, and actionNodes links the action-table columns to
 * negative action codes. storeAlert and storeAction take a path and a value, match the path
 * against those arrays, and write into a field or into a response slot. A new instance claims
 * space and is written through DataStore while holding DataStore.lock; a loaded instance fills its
 * fields from a RandomAccessFile.
 */
package hds.hitrack.dfmon;

import telbeno.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

final class CallHomeConfig extends DataObject
{
	private static final int SNMP_PORT = 27000;

	/**
	 * Positions in the fields array. FIELD_COUNT sets the array length. Each index from 0 to 9 is
	 * also the third argument of the matching alertNodes entry, so a path match picks the field to
	 * write.
	 */
	private static int FIELD_ENABLE = 0;
	private static int FIELD_PHONE = 1;
	private static int FIELD_EMAIL = 2;
	private static int FIELD_ADDRESS = 3;
	private static int FIELD_CUSTOMER_ID = 4;
	private static int FIELD_CONTRACT_ID = 5;
	private static int FIELD_SITE_ID = 6;
	private static int FIELD_SERVICE_PRIORITY = 7;
	private static int FIELD_ACTION_STATUS = 8;
	private static int FIELD_FAILURE_CAUSE = 9;
	private static int FIELD_COUNT = 10;
	
	/**
	 * These codes are negative, so they lie outside the field range 0 to 9 that alertNodes yields.
	 * storeAction switches on the literal values -101 to -104, so those case labels must change if
	 * these values change.
	 */
	private static int ACTION_NONE = -101;
	private static int ACTION_CODE_WRITE = -102;
	private static int ACTION_CODE_READ = -103;
	private static int ACTION_CODE_DELETE = -104;
	
	private static String[] FEATURE_NAMES;

	/**
	 * Slot 0 is null in this table and in the name tables below, so the named values start at 1.
	 */
	private static final String[] STATUS_NAMES =
	{ null, "Unknown", "Successful", "In Progress", "Failed" };
	private static String[] ACTION_NAMES =
	{ null, "NoOp", "Test", "Inventory" };
	private static String[] EMAIL_NAMES =
	{ null, "Email", "HTTP" };
	private static String[] SMTP_STATUS_NAMES =
		{ null, "Unknown", "Successful", "In Progress", "Failed", "No SMTP Server Configured" };
	private static String[] FREQUENCY_NAMES =
	{ null, "Daily", "Weekly", "Monthly" };
	private static String[] ROWSTATUS_NAMES =
	{ null, "Active", "Not in Service", "Not Ready", "Create and Go",
		"Create and Wait", "Destroy"
	};

	private static RevisionRange callHomeRoot;
	private static RevisionRange callHomeObjects;
	private static RevisionRange configGroup, statusGroup;
	private static RevisionRange enableNode;
	/**
	 * Package-visible because ProfileEntry roots its own node tree under this node, at arc 1.
	 */
	static final RevisionRange baseNode;
	private static RevisionRange columnTable, columnEntry;
	private static RevisionRange actionTable, actionEntry;
	private static RevisionRange extensionGroup,
		firstExtTable, secondExtTable, fourthExtTable,
		sixthExtGroup, seventhExtGroup,
		firstExtEntry, secondExtEntry, fourthExtEntry,
		sixthExtEntry, seventhExtEntry;
	private static RevisionRange listGroup, listTable, listEntry;
	
	private static RevisionRange[] alertNodes;
	private static RevisionRange[] actionNodes;

	/**
	 * Sixteen slots indexed by the last arc of an action path. initFields sizes the Vector to 16
	 * so that set() works for slots 0 to 15; any other slot makes Vector.set throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private Vector responses;

	private Snmpmgr snmpManager;
	
	/**
	 * Each node is built from its parent and an arc number, so parents must be built first. Nodes
	 * whose result is not kept are still constructed under their parent, so keep the order of
	 * these statements.
	 */
	static
	{
		callHomeRoot = new RevisionRangeFactory(CiscoSys.ciscoMgmtNode, 300);
		new RevisionRange(callHomeRoot, 0);
		callHomeObjects = new RevisionRangeFactory(callHomeRoot, 1);
		new RevisionRange(callHomeRoot, 2);
		
		configGroup = new RevisionRangeFactory(callHomeObjects, 1);
		statusGroup = new RevisionRangeFactory(callHomeObjects, 2);
		new RevisionRangeFactory(callHomeObjects, 3);
		
		// Arc 1 holds the enable flag, field 0. The same object is reused as alertNodes[0].
		enableNode = new RevisionRangeImpl(configGroup, 1, 0);
		
		// Arc 9 is not a field node. alertNodes maps arcs 2 to 8 to fields 1 to 7, and arcs 10 and
		// 11 to fields 8 and 9.
		new RevisionRange(configGroup, 9);
		baseNode = new RevisionRange(configGroup, 12);
		new RevisionRange(configGroup, 13);
		columnTable = new RevisionRange(configGroup, 14);
		new RevisionRange(configGroup, 15);
		new RevisionRange(configGroup, 16);
		new RevisionRange(configGroup, 17);
		new RevisionRange(configGroup, 18);
		new RevisionRange(configGroup, 19);
		new RevisionRange(configGroup, 20);
		new RevisionRange(configGroup, 21);
		new RevisionRange(configGroup, 22);
		new RevisionRange(configGroup, 23);
		new RevisionRange(configGroup, 24);
		actionTable = new RevisionRange(configGroup, 25);
		new RevisionRange(configGroup, 26);
		new RevisionRange(configGroup, 27);
		new RevisionRange(configGroup, 28);
		new RevisionRange(configGroup, 29);
		extensionGroup = new RevisionRangeFactory(configGroup, 30);
		listGroup = new RevisionRange(configGroup, 31);
		new RevisionRange(configGroup, 32);
		
		columnEntry = new RevisionRangeFactory(columnTable, 1);
		new RevisionRange(columnEntry, 1);
		new RevisionRange(columnEntry, 2);
		new RevisionRange(columnEntry, 3);
		new RevisionRange(columnEntry, 4);
		new RevisionRange(columnEntry, 5);

		new RevisionRange(statusGroup, 1);
		new RevisionRange(statusGroup, 2);
		new RevisionRange(statusGroup, 3);
		new RevisionRange(statusGroup, 4);

		actionEntry = new RevisionRangeFactory(actionTable, 1);

		firstExtTable = new RevisionRange(extensionGroup, 1);
		secondExtTable = new RevisionRange(extensionGroup, 2);
		new RevisionRange(extensionGroup, 3);
		fourthExtTable = new RevisionRange(extensionGroup, 4);
		new RevisionRange(extensionGroup, 5);
		sixthExtGroup = new RevisionRangeFactory(extensionGroup, 6);
		seventhExtGroup = new RevisionRangeFactory(extensionGroup, 7);

		firstExtEntry = new RevisionRangeFactory(firstExtTable, 1);
		new RevisionRange(firstExtEntry, 1);

		secondExtEntry = new RevisionRangeFactory(secondExtTable, 1);
		new RevisionRange(secondExtEntry, 1);
		new RevisionRange(secondExtEntry, 2);
		new RevisionRange(secondExtEntry, 3);
		new RevisionRange(secondExtEntry, 4);
		new RevisionRange(secondExtEntry, 5);
		new RevisionRange(secondExtEntry, 7);

		fourthExtEntry = new RevisionRangeFactory(fourthExtTable, 1);
		new RevisionRange(fourthExtEntry, 1);
		new RevisionRange(fourthExtEntry, 2);
		new RevisionRange(fourthExtEntry, 3);
		new RevisionRange(fourthExtEntry, 4);

		sixthExtEntry = new RevisionRangeFactory(sixthExtGroup, 1);
		new RevisionRange(sixthExtEntry, 1);
		new RevisionRange(sixthExtEntry, 2);
		new RevisionRange(sixthExtEntry, 3);

		seventhExtEntry = new RevisionRangeFactory(seventhExtGroup, 1);
		new RevisionRange(seventhExtEntry, 1);
		new RevisionRange(seventhExtEntry, 2);

		listTable = new RevisionRange(listGroup, 1);
		listEntry = new RevisionRangeFactory(listTable, 1);
		new RevisionRange(listEntry, 1);
		new RevisionRange(listEntry, 2);
		new RevisionRange(listEntry, 3);
		new RevisionRange(listEntry, 4);

		// maps each scalar to the index of its field
		alertNodes = new RevisionRange[]
		{
			enableNode,
			new RevisionRangeImpl(configGroup, 2, 1),
			new RevisionRangeImpl(configGroup, 3, 2),
			new RevisionRangeImpl(configGroup, 4, 3),
			new RevisionRangeImpl(configGroup, 5, 4),
			new RevisionRangeImpl(configGroup, 6, 5),
			new RevisionRangeImpl(configGroup, 7, 6),
			new RevisionRangeImpl(configGroup, 8, 7),
			new RevisionRangeImpl(configGroup, 10, 8),
			new RevisionRangeImpl(configGroup, 11, 9)
		};
		
		// Columns 2, 3 and 4 of the action entry map to the write, read and delete codes.
		// ACTION_NONE is not among them.
		actionNodes = new RevisionRange[]
		{
			new RevisionRangeImpl(actionEntry, 2, ACTION_CODE_WRITE),
			new RevisionRangeImpl(actionEntry, 3, ACTION_CODE_READ),
			new RevisionRangeImpl(actionEntry, 4, ACTION_CODE_DELETE),
		};
	}
	
	/***
	 * Construct an instance.
	 */
	private CallHomeConfig(CiscoSys cs)
	{
		// Calls initFields before the record is written, so DataStore.writeRecord sees all ten
		// fields. findSpace and writeRecord both run under DataStore.lock, so the space found is
		// written before another holder of the lock can search again.
		super('V');
		this.initFields();
		this.parent = cs;
		synchronized (DataStore.lock)
		{
			position =
				DataStore.findSpace(entryType);
			DataStore.writeRecord(this);
		}
	}
	
	/**
	 * Loading constructor. The fields must exist before FieldSet.readFields fills them in array
	 * order. The parent stays unset here, and this class's onLoaded does nothing.
	 */
	private CallHomeConfig(RandomAccessFile fund) throws IOException
	{
		super('V');
		this.initFields();
		FieldSet.readFields(fields, fund);
	}
	
	private void initFields()
	{
		// Ten slots, all filled below. The TextField widths (24, 40 and 20) set the size of each
		// text value.
		this.fields = new FieldSet[FIELD_COUNT];
		this.fields[FIELD_ENABLE] =
			new EnumField("CallHome Enable", Sensor.BOOL_STRINGS);
		this.fields[FIELD_PHONE] = new TextField("Contact Phone Nr.", 24);
		this.fields[FIELD_EMAIL] = new TextField("Contact Email", 40);
		this.fields[FIELD_ADDRESS] = new TextField("Street Address", 40);
		this.fields[FIELD_CUSTOMER_ID] = new TextField("Customer ID.", 20);
		this.fields[FIELD_CONTRACT_ID] = new TextField("Contract ID.", 20);
		this.fields[FIELD_SITE_ID] = new TextField("Call Home Site ID.", 20);
		this.fields[FIELD_SERVICE_PRIORITY] =
			new ShortField("Service Priority");
		this.fields[FIELD_ACTION_STATUS] =
			new EnumField("Action Status", STATUS_NAMES);
		this.fields[FIELD_FAILURE_CAUSE] =
			new TextField("Failure Cause", 40);
		
		// setSize(16) fills the Vector with nulls. Vector.set only accepts an index below the
		// current size, so without it storeAction could not write slot 0 to 15.
		this.responses = new Vector(16);
		responses.setSize(16);
	}
	
	@Override
	final void markDirty()
	{
	}
	
	private String[] getResponseArray()
	{
		// Returns a copy of all 16 slots. Slots that were never written are null.
		return (String[]) this.responses.toArray(new String[0]);
	}
	
	@Override
	final int[] getFieldIndexes()
	{
		int[] result =
		{ -1 };
		return result;
	}
	
	@Override
	final DataCell getProperty(int propertyIndex)
	{
		// propertyIndex must lie between 0 and 9, or the array access throws.
		return new DataCell(this.fields[propertyIndex]);
	}

	@Override
	final void onLoaded()
	{
	}
	
	@Override
	final String toXml()
	{
		return null;
	}
	
	@Override
	final byte[] getRawData()
	{
		return null;
	}
	
	private static String getEmptyValue()
	{
		return null;
	}
	
	private boolean storeAlert(int[] path, String data)
	{
		// For a matching path, findInstance gives the third constructor argument of the matching
		// alertNodes entry, which is the field index. A negative result means no match.
		int fieldIndex = RevisionRange.findInstance(path, alertNodes);
		if (fieldIndex >= 0)
		{
			this.dirty = true;

			this.fields[fieldIndex].setValue(data);
			// Returns false only when the field written is the one whose index equals the instance
			// of the failure-cause node; any other matched field returns true.
			if (fieldIndex != alertNodes[FIELD_FAILURE_CAUSE].getInstance())
				return true;
			else
				return false;
		}
		else
		{
			// An unmatched path is logged with its negative index. The result is still true, and
			// dirty is left unchanged.
			Logger.log(27500,
				"Invalid Fx: " + fieldIndex);
			return true;
		}
	}
	
	/**
	 * Changes the caller's array: the last arc is read as a response slot and then set to 0, so
	 * the path can match the column nodes. Example: a path ending in 2.5 gives connectCode 5, ends
	 * in 2.0 for matching, and on the write code stores data in responses slot 5. The path needs
	 * at least one arc. dirty becomes true and the method returns true even for an unmatched path.
	 */
	private boolean storeAction(int[] path, String data)
	{
		// the last arc is the response slot
		int connectCode = path[path.length - 1];
		path[path.length - 1] = 0;

		int fIndex = RevisionRange.findInstance(path, actionNodes);
		switch (fIndex)
		{
		case -104:
			break;
		case -103:
			break;
		case -102:
			this.responses.set(connectCode, data);
			break;
		case -101:
			break;
		default:
			Logger.log(27500,
					"Invalid Fx: " + fIndex);
			break;
		}
		this.dirty = true;
		return true;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
	{
		// A fixed label; no field value is included.
		return "Call Home";
	}
}
