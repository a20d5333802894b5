package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** A management module of a Symphony (CB2000) chassis; laid out like SymphonySwitchRecord. */
final class SymphonyMmRecord extends DataObject
{
	private static final int PARENT = 0, INDEX = 1, SLOT = 2, PRODUCT = 3, MODEL = 4, SERIAL = 5, MAKER = 6,
		VERSION = 7, BOARD_PRODUCT = 8, BOARD_SERIAL = 9, BOARD_MAKER = 10, BOARD_PART = 11, HEALTH = 12, POWER = 13;
	/** Displayed and reported fields, in order; the parent address is left out. */
	private static final int[] PRINTED = { INDEX, SLOT, PRODUCT, MODEL, SERIAL, MAKER, VERSION, BOARD_PRODUCT,
		BOARD_SERIAL, BOARD_MAKER, BOARD_PART, HEALTH, POWER };
	private static final String XML_TAG = "Mgmt";

	private static RevisionRange slots = new RevisionRange(new RevisionRange(SymphonySys.typeOid, 1), 1);
	/** Status column of the module slot table: SymphonySys asks it for each module up to the maximum count. */
	static final RevisionRange discovery = new RevisionRange(slots, 3);
	private static RevisionRange boards = new RevisionRangeFactory(new RevisionRange(SymphonySys.switchOid, 1), 1);
	private static RevisionRange status = new RevisionRangeFactory(new RevisionRange(SymphonySys.nodeLedOid, 1), 1);
	/** Board table columns 2 to 11 and status columns 3 and 4, each mapped to its field. */
	static final RevisionRange[] objects = {
		new RevisionRangeImpl(boards, 2, SLOT), new RevisionRangeImpl(boards, 3, PRODUCT),
		new RevisionRangeImpl(boards, 4, MODEL), new RevisionRangeImpl(boards, 5, SERIAL),
		new RevisionRangeImpl(boards, 6, MAKER), new RevisionRangeImpl(boards, 7, VERSION),
		new RevisionRangeImpl(boards, 8, BOARD_PRODUCT), new RevisionRangeImpl(boards, 9, BOARD_SERIAL),
		new RevisionRangeImpl(boards, 10, BOARD_MAKER), new RevisionRangeImpl(boards, 11, BOARD_PART),
		new RevisionRangeImpl(status, 3, HEALTH), new RevisionRangeImpl(status, 4, POWER) };

	SymphonyMmRecord(int index, SymphonySys parent)
	{
		super('9');
		this.parent = parent;
		synchronized (DataStore.lock)
		{
			position = DataStore.findSpace(entryType);
			createFields();
			((ParentAddressField) fields[PARENT]).setValue(parent.getPosition());
			((IndexField) fields[INDEX]).setValue(index);
			DataStore.writeRecord(this);
		}
		setNames();
	}

	SymphonyMmRecord(RandomAccessFile file) throws IOException
	{
		super('9');
		parent = null; // set by onLoaded
		createFields();
		FieldSet.readFields(fields, file);
		setNames();
	}

	private void setNames()
	{
		ifIndex = setDefaultType(INDEX);
		name = toString();
		slotIndex = 1; // management modules are list 1 of the parent
	}

	private void createFields()
	{
		fields = new FieldSet[14];
		fields[PARENT] = new ParentAddressField("Parent DataStore Address");
		fields[INDEX] = new IndexField("Index");
		fields[SLOT] = new IndexField("Slot Nr");
		String[] labels = { null, null, null, "Product Name", "Product Part Model", "Serial", "Manufacturer", "Version",
			"Board Product Name", "Board Serial", "Board Manufacturer", "Board Part Number" };
		for (int i = PRODUCT; i <= BOARD_PART; i++)
			fields[i] = new TextField(labels[i], 40);
		fields[HEALTH] = new EnumField("Health Status", SymphonySys.statusLabels, SymphonySys.tempLevelMap);
		fields[POWER] = new EnumField("Power Status", SymphonySys.powerStateLabels);
	}

	@Override
	final int[] getFieldIndexes()
	{
		return PRINTED.clone();
	}

	@Override
	final void onLoaded()
	{
		parent = (SymphonySys) DataStore.getSpecific2(fields[PARENT].getValue());
		parent.addSubObject(slotIndex, this);
	}

	@Override
	final String toXml()
	{
		StringBuffer sb = new StringBuffer(1000);
		sb.append("<" + XML_TAG + ">\r\n");
		for (int i : PRINTED)
			sb.append(StringUtil.formatField(fields[i]));
		sb.append("</" + XML_TAG + ">\r\n");
		return sb.toString();
	}

	@Override
	final byte[] getRawData()
	{
		return null;
	}

	/** Record layout page: 0 the field form, 1 the list of reported fields. */
	static String describe(int type)
	{
		SymphonyMmRecord record = null;
		try { record = new SymphonyMmRecord((RandomAccessFile) null); }
		catch (Exception e) { }
		if (record == null) return "<p>No SymphonyMm object!</p>\n";
		switch (type)
		{
			case 0: return FieldSet.buildHtml(record.fields, record.getEntryTypeChar(), "Symphony Management Module");
			case 1: return FieldSet.buildHtml(record.fields, PRINTED, XML_TAG, "MgmtList");
		}
		return "<p>Bad Type: " + type + "</p>\n";
	}

	/** Stores a polled column value; true when the record should be written back (the power status). */
	final boolean store(int[] indexes, String value)
	{
		indexes[indexes.length - 1] = 0; // rows match their column's entry
		int index = RevisionRange.findInstance(indexes, objects);
		if (index < 0)
		{
			if (ConfigManager.hasFlags(64)) Logger.log(90612, "SymphonyMm.store() ILLEGAL INDEX: " + index);
			return false;
		}
		dirty = true;
		fields[index].setValue(value);
		return index == POWER;
	}

	@Override
	public final String toString()
	{
		return "SymphonyMm [" + fields[INDEX] + "]-" + fields[SLOT];
	}
}
