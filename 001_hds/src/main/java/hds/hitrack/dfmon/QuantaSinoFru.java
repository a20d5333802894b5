/*
 * Holds one FRU inventory entry under a QuantaSino system record as seventeen fields: parent
 * address, index, a short ID and fourteen text fields of up to 64 characters. A record can be
 * created and written to DataStore, or rebuilt from a stream. store fills it one column at a time,
 * and toXml emits it as XML. onLoaded ties a loaded record back to its parent at slot 5, the same
 * index buildReport uses for its list name.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class QuantaSinoFru extends FoundryRecord
{

    private static final int MAX_SIZE = 90000;

	private static int slot0 = 0;
	private static int slot1 = 1; // index
	private static int slot2 = 2;	 	private static int slot3 = 3;	 	private static int slot4 = 4;
	private static int slot5 = 5;	 	private static int slot6 = 6;	 	private static int slot7 = 7;
	private static int slot8 = 8;	 	private static int slot9 = 9;	 
	private static int slot10 = 10;	 	private static int slot11 = 11;	private static int slot12 = 12;
	private static int slot13 = 13;	 	private static int slot14 = 14;	 	private static int slot15 = 15;
	private static int slot16 = 16;	 	private static int slot17 = 17;
	

	// The list of fields we want to report from this object.
	private static final int[] fieldIndices = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
	        11, 12, 13, 14, 15, 16 };

	private static final String typeName = "Fru";

	private static RevisionRange parentRule = new RevisionRange(QuantaSinoSysRecord.sensorOid, 6);
	private static RevisionRange indexRule = new RevisionRangeFactory(parentRule, 1);

	/**
	 * One rule per column, 2 through 16; store uses the index that findInstance returns directly
	 * as a position in fields.
	 */
	static final RevisionRange[] indexRules = {
		new RevisionRangeImpl(indexRule, 2, 2),
		new RevisionRangeImpl(indexRule, 3, 3),
		new RevisionRangeImpl(indexRule, 4, 4),
		new RevisionRangeImpl(indexRule, 5, 5),
		new RevisionRangeImpl(indexRule, 6, 6),
		new RevisionRangeImpl(indexRule, 7, 7),
		new RevisionRangeImpl(indexRule, 8, 8),
		new RevisionRangeImpl(indexRule, 9, 9),
		new RevisionRangeImpl(indexRule, 10, 10),
		new RevisionRangeImpl(indexRule, 11, 11),
		new RevisionRangeImpl(indexRule, 12, 12),
		new RevisionRangeImpl(indexRule, 13, 13),
		new RevisionRangeImpl(indexRule, 14, 14),
		new RevisionRangeImpl(indexRule, 15, 15),
		new RevisionRangeImpl(indexRule, 16, 16),
		};

	/**
	 * Allocates space, sets the parent address and index, and writes the record under
	 * DataStore.lock; initState runs afterwards, outside the lock.
	 */
	QuantaSinoFru(int ifIndex, QuantaSinoSysRecord parent)
	{
		super('\u0097');

		this.parent = parent;

		synchronized(DataStore.lock)
		{
			position = DataStore.findSpace(entryType);

			createFields();

			((AddressField) fields[0]).setAddress(parent.getAddress());
			((IntField) fields[1]).setInt(ifIndex);

			DataStore.writeRecord(this);
		}

		initState();
	}

	/**
	 * Builds a record that is neither stored nor linked to a parent, setting only the index field.
	 */
	QuantaSinoFru(int ifIndex)
	{
		super('\u0097');

		parent = null;

		createFields();

		((IntField) fields[1]).setInt(ifIndex);

		initState();
	}

	/**
	 * Reads every field from the stream in createFields order, then derives the index and name
	 * from the loaded values.
	 */
	QuantaSinoFru(RandomAccessFile inStream) throws IOException
	{
		super('\u0097');

		parent = null;
		createFields();
		FieldSet.readAll(fields, inStream);
		initState();
	}

	/**
	 * The index comes from field 1, the name from toString, and the parent slot is 5.
	 */
	private void initState()
	{
		ifIndex = getValue(1);
		name = toString();
		slotIndex = slot5;
	}

	/**
	 * The field order sets both the stream layout and the store column mapping: 0 parent address,
	 * 1 index, 2 ID, 3 to 16 text fields.
	 */
	private void createFields()
	{
		fields = new FieldSet[17];
		int i = 0;

		fields[i++] = new AddressField("Parent DataStore Address");
		fields[i++] = new IntField("Index");
		fields[i++] = new ShortField("ID");
		fields[i++] = new StringField("Name", 64, 2);
		fields[i++] = new StringField("Chassis Type", 64, 2);
		fields[i++] = new StringField("Chassis Part Number", 64, 2);
		fields[i++] = new StringField("Chassis Serial", 64, 2);
		fields[i++] = new StringField("Board Manufacturer", 64, 2);
		fields[i++] = new StringField("Board Name", 64, 2);
		fields[i++] = new StringField("Board Serial", 64, 2);
		fields[i++] = new StringField("Board Part Number", 64, 2);
		fields[i++] = new StringField("Product Manufacturer", 64, 2);
		fields[i++] = new StringField("Product Name", 64, 2);
		fields[i++] = new StringField("Product Part Number", 64, 2);
		fields[i++] = new StringField("Product Version", 64, 2);
		fields[i++] = new StringField("Product Serial", 64, 2);
		fields[i++] = new StringField("Product Asset Tag", 64, 2);
	}

	/**
	 * Returns a new array on each call with the same values as fieldIndices, leaving out the
	 * parent address.
	 */
	@Override
	final int[] getFieldIndexes()
	{
		return new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
	}

	@Override
	final void onLoaded()
	{
		// Looks up the parent by the address in field 0 and registers this record in slot 5; the
		// record at that address must be a QuantaSinoSysRecord or the cast fails.
		parent = (QuantaSinoSysRecord) DataStore.getRecord(fields[0].getValue());
		parent.setChild(slotIndex, this);
	}

	@Override
	final String toXml()
	{
		StringBuffer buffer;

		(buffer = new StringBuffer(1000)).append("<" + typeName + ">\r\n");

		// Emits fields 1 through 16 in order, so the parent address in field 0 never appears in
		// the XML.
		for(int i = 0; i < fieldIndices.length; i++)
		{
			buffer.append(StringUtil.fieldToXml(fields[fieldIndices[i]]));
		}

		buffer.append("</" + typeName + ">\r\n");

		return buffer.toString();
	}

	@Override
	final byte[] getRawData()
	{
		return null;
	}

	/**
	 * The null argument selects the stream constructor, and if construction throws, the fallback
	 * paragraph is returned. Style 0 gives the full field table, style 1 the list table under list
	 * name 5, and any other style a Bad Type paragraph.
	 */
	private static String buildReport(int style)
	{
		QuantaSinoFru template = null;
		try
		{
			template = new QuantaSinoFru(null);
		}
		catch(Exception e)
		{
		}

		if(template == null)
		{
			return "<p>No QuantaSinoFru object!</p>\n";
		}

		switch(style)
		{
		case 0:
			return FieldSet.buildFieldTable(template.fields, template.getAllFieldIndexes(),
			        "QuantaSino [2U] FRU");

		case 1:
			return FieldSet.buildListTable(template.fields, fieldIndices, typeName,
			        QuantaSinoSysRecord.listNames[5]);

		default:
			break;
		}

		return "<p>Bad Type: " + style + "</p>\n";
	}

	final boolean store(int[] oid, String content)
	{
		int index;

		// Zeroes the last OID component in the caller's array before matching, so the lookup
		// ignores whatever value that component held.
		oid[oid.length - 1] = 0;

		if((index = RevisionRange.findInstance(oid, indexRules)) < 0)
		{
			if(ConfigManager.hasFlags(64))
			{
				Logger.log(90600, "QuantaSinoFru.store() ILLEGAL INDEX: " + index);
			}

			return false;
		}

		dirty = true;

		// The column number is the field position: column 3 sets Name and column 16 sets Product
		// Asset Tag.
		fields[index].setValue(content);

		// Returns true only after column 16, the highest column in indexRules; every other column,
		// accepted or rejected, returns false.
		if(index == 16)
		{
			return true;
		}

		return false;
	}

	/**
	 * Built from field 1's own string form; initState stores the result as the record name.
	 */
	@Override
	public final String toString()
	{
		return "QuantaSinoFru [" + fields[1] + "]";
	}

}
