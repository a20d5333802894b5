package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Record for Symphony fan sub object
 */
final class SymphonyFanRecord extends DataObject
{
	private static final int LOG_CODE_BASE = 90000;

	// Fields within our document
	private static int PARENT_INDEX = 0;
	private static int INDEX_INDEX = 1;
	private static int SLOT_INDEX = 2;
	private static int TYPE_INDEX = 3;
	private static int STATUS_INDEX = 4;
	private static int POWER_INDEX = 5;
	private static int EXTRA_INDEX = 6;
	/**
	 * Columns shown in tables and XML. The parent address is stored but never displayed.
	 */
	private static final int[] DISPLAY_INDEXES = {
		INDEX_INDEX, SLOT_INDEX, TYPE_INDEX,
		STATUS_INDEX, POWER_INDEX };

	private static final String FAN_LABEL = "Fan";

	private static RevisionRange
	PARENT_FIELD = new RevisionRange(SymphonySys.serialOid, 1);

	private static RevisionRange
	INDEX_FIELD = new RevisionRange(PARENT_FIELD, 1);
	static final RevisionRange
	PARENT_ADDRESS_FIELD = new RevisionRange(INDEX_FIELD, 3);

	private static RevisionRange
	STATUS_FIELD_ROOT = new RevisionRange(SymphonySys.psOid, 1);
	private static RevisionRange
	STATUS_FIELD = new RevisionRangeFactory(STATUS_FIELD_ROOT, 1);

	private static RevisionRange
	POWER_FIELD_ROOT = new RevisionRange(SymphonySys.fanLedOid, 1);
	private static RevisionRange
	POWER_FIELD = new RevisionRangeFactory(POWER_FIELD_ROOT, 1);

	 /**
	  * Maps each status and LED column to a field slot. Parent and index have no mapping, so they
	  * are set only by the new-item constructor or read from file.
	  */
	 static final RevisionRange[] FIELD_MAPPINGS = {
			new RevisionRangeImpl(STATUS_FIELD, 2, SLOT_INDEX),
			new RevisionRangeImpl(STATUS_FIELD, 3, TYPE_INDEX),
			new RevisionRangeImpl(POWER_FIELD, 3, STATUS_INDEX),
			new RevisionRangeImpl(POWER_FIELD, 4, POWER_INDEX),
	};

	/**
	 * <b>constructor for new item</b>
	 * @param index mib index number
	 * @param parent parent record
	 */
	SymphonyFanRecord(int index, SymphonySys parent)
	{
		super('<');

		this.parent = parent;
		// Type name, field values and the write all happen under one lock, so the persisted record
		// already holds the parent address and index.
		synchronized(DataStore.lock)
		{
			position = DataStore.findSpace(entryType);
			initFields();
			((ParentAddressField)fields[PARENT_INDEX]).setValue(parent.getAddress());
			((IndexField)fields[INDEX_INDEX]).setValue(index);
			DeviceLookup.writeRecord(SymphonyFanRecord.this);
		}
		// Must come after the fields are filled, because the key and text are derived from the
		// index and slot fields.
		initState();
	}

	/**
	 * <b>constructor for existing item</b>
	 */
	SymphonyFanRecord(RandomAccessFile file)
	throws IOException
	{
		super('<');
		// Stays null until onLoaded resolves it from the stored parent address.
		parent = null;
		initFields();
		// Fields are read in array order, so initFields defines the file layout and must run
		// first.
		FieldSet.readFields(fields, file);
		initState();
	}

	/**
	 * set key, display text and register type
	 */
	private void initState()
	{
		ifIndex = getValue(1);
		name = toString();
		slotIndex = 3;
	}

	private void initFields()
	{
		fields = new FieldSet[6];
		fields[PARENT_INDEX] = new ParentAddressField("Parent DataStore Address");
		fields[INDEX_INDEX] = new IndexField("Index");
		fields[SLOT_INDEX] = new IndexField("Slot Nr");
		fields[TYPE_INDEX] = new TextField("Type", 12);
		fields[STATUS_INDEX] = new EnumField(
				"Status", SymphonySys.statusLabels, SymphonySys.tempLevelMap);
		fields[POWER_INDEX] = new EnumField("Power Status", SymphonySys.powerStateLabels);
	}

	/**
	 * return list of indexes for fields to be rendered for device table
	 */
	@Override
	final int[] getFieldIndexes()
	{
		// A fresh array on each call, so callers can alter it without touching DISPLAY_INDEXES.
		return new int[] { INDEX_INDEX, SLOT_INDEX, TYPE_INDEX, STATUS_INDEX, POWER_INDEX };
	}

	/**
	 * hook to locate the parent record and attach to it
	 */
	@Override
	final void onLoaded()
	{
		// The cast assumes the stored address resolves to a SymphonySysRecord. This fan is then
		// attached under register type 3, which initState set.
		parent = (SymphonySys)DeviceLookup.getSpecific2(fields[PARENT_INDEX].getKey());
		parent.attach(slotIndex, this);
	}

	/**
	 * generate XML representation of object content
	 */
	@Override
	final String toXml()
	{
		StringBuffer xml = new StringBuffer(0x3e8);

		xml.append("<");
		xml.append(FAN_LABEL );
		xml.append(">\r\n");
		for(int col = 0; col < DISPLAY_INDEXES.length; col++)
		{
			xml.append(ByteUtils.formatField(fields[DISPLAY_INDEXES[col]]));
		}
		xml.append("</");
		xml.append(FAN_LABEL);
		xml.append(">\r\n");

		return xml.toString();
	}

	@Override
	final byte[] getRawData()
	{
		return null;
	}

	static String buildReport(int style)
	{
		SymphonyFanRecord sample = null;
		try
		{
			// Only the file constructor takes one argument. Any exception leaves sample null and
			// yields the fallback paragraph.
			sample = new SymphonyFanRecord(null);
		}
		catch(Exception e)
		{
		}

		if(sample == null) return "<p>No SymphonyFan object!</p>\n";

		switch(style)
		{
		case 0:
			return FieldSet.renderTable(
				sample.fields, sample.getFieldIndexes(), "Symphony Fan");

		case 1:
			return FieldSet.renderTable(
				sample.fields, DISPLAY_INDEXES, FAN_LABEL, "FanList");
		}

		return "<p>Bad Type: "+style+"</p>\n";
	}

	/**
	 * <b>validate and save</b>
	 * @param indexes OID instance indexes
	 * @param response string to be rendered as value for this field
	 * @return true when the power status field was stored
	 */
	final boolean store(int[] indexes, String response)
	{
		// Zeroes the instance number in the caller's array, so the lookup matches the column
		// whichever instance answered. The caller sees this change.
		indexes[indexes.length-1] = 0;
		int fieldId;
		if((fieldId = RevisionRange.findInstance(indexes, FIELD_MAPPINGS)) >= 0)
		{
			dirty = true;
			fields[fieldId].setValue(response);
			// True only for power status, the last column in FIELD_MAPPINGS.
			return (fieldId == POWER_INDEX);
		}
		// Debug logging happens only when settings flag 64 is on. fieldId is negative here.
		if(Settings.hasFlags(64))
			Logger.log(90612, "SymphonyFan.store() ILLEGAL INDEX: "+fieldId);
		return false;
	}

	@Override
	public final String toString()
	{
		return "SymphonyFan ["+fields[INDEX_INDEX]+"]-"+fields[SLOT_INDEX];
	}
}
