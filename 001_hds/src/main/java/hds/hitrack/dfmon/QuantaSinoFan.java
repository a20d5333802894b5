/*
 * Holds one fan entry under a QuantaSino system record: four stored fields (parent address, index,
 * status, location) plus a ThresholdTable. Each record lives in DataStore and is filled one column
 * at a time from OID and value pairs. store maps each OID through indexRules to a field or a
 * threshold slot, and toXml and getProperty read back through the same split. The stream
 * constructor and dataStoreWrite keep the fields-then-thresholds order on disk. onLoaded links a
 * loaded record back to its parent at slot 2.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class QuantaSinoFan extends FoundryRecord
{

    private static final int MAX_SIZE = 90000;

	private static int slot0 = 0;
	private static int slot1 = 1; // index
	private static int slot2 =2 ;	private static int slot3 =3 ;	private static int slot4 =4 ;
	private static int slot5 =5 ;	private static int slot6 =6 ;	private static int slot7 =7 ;
	private static int slot8 =8 ;	private static int slot9 =9 ;
	private static int slot10 =10 ;	private static int slot11 =11 ;

	// The list of fields we want to report from this object.
	private static final int[] fieldIndices = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

	private static final String typeName = "Fan";

	private static RevisionRange parentRule = new RevisionRange(QuantaSinoSysRecord.sensorOid, 3);
	private static RevisionRange indexRule = new RevisionRangeFactory(parentRule, 1);

	/**
	 * One rule per column, 2 through 10; store treats the index that findInstance returns as that
	 * column number.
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
		};

	/**
	 * Holds columns 4 to 10 as slots 0 to 6. Only initState creates it, so every constructor must
	 * call initState before the table is used.
	 */
	private ThresholdTable thresholds;

	/**
	 * Allocates DataStore space and writes the record under DataStore.lock; initState runs before
	 * writeRecord, so the name and thresholds exist when the record is written.
	 */
	QuantaSinoFan(int ifIndex, QuantaSinoSysRecord parent)
	{
		super('\u0096');

		this.parent = parent;

		synchronized(DataStore.lock)
		{
			position = DataStore.findSpace(entryType);

			createFields();

			((AddressField) fields[0]).setAddress(parent.getAddress());
			((IntField) fields[1]).setInt(ifIndex);

			initState();
			DataStore.writeRecord(this);
		}
	}

	/**
	 * Builds a record that is neither stored nor linked to a parent; only the index field is set.
	 */
	QuantaSinoFan(int ifIndex)
	{
		super('\u0096');

		parent = null;

		createFields();

		((IntField) fields[1]).setInt(ifIndex);

		initState();
	}

	QuantaSinoFan(RandomAccessFile inStream) throws IOException
	{
		super('\u0096');

		parent = null;
		createFields();
		FieldSet.readAll(fields, inStream);
		// Runs after readAll so that ifIndex and name come from the loaded fields, and creates
		// the threshold table before it is loaded from the stream below.
		initState();

		thresholds.load(inStream);
	}

	/**
	 * Copies the index from field 1, caches toString as the name and fixes the parent slot at 2;
	 * each call replaces thresholds with a new empty table.
	 */
	private void initState()
	{
		ifIndex = getValue(1);
		name = toString();
		slotIndex = 2;

		thresholds = new ThresholdTable(1);
	}

	/**
	 * The field order sets both the on-disk layout and the column mapping: 0 parent address, 1
	 * index, 2 status, 3 location; columns 4 and up live in thresholds.
	 */
	private void createFields()
	{
		fields = new FieldSet[4];
		int i = 0;

		fields[i++] = new AddressField("Parent DataStore Address");
		fields[i++] = new IntField("Index");
		fields[i++] = new EnumField("Status", QuantaSinoSysRecord.detailStatusNames,
		        QuantaSinoSysRecord.fieldWidths);
		fields[i++] = new StringField("Location", 64, 2);
	}

	@Override
	final void writeTo(AlarmReport output)
	{
	}

	/**
	 * Writes the fields and then the thresholds, the same order the stream constructor reads them.
	 */
	@Override
	final void dataStoreWrite(RandomAccessFile outStream) throws IOException
	{
		FieldSet.writeAll(fields, outStream);
		thresholds.save(outStream);
	}

	/**
	 * Tokens 4 to 10 are answered from threshold slot tokenId − 4, so token 7 reads slot 3; other
	 * tokens go to FoundryRecord.
	 */
	@Override
	final DataCell getProperty(int tokenId)
	{
		super.getProperty(tokenId);

		switch(tokenId)
		{
			
		case 4:	case 5:  case 6:
		case 7: case 8:  case 9:
		case 10:
			return thresholds.getThreshold(tokenId - 4);
			}

		return super.getProperty(tokenId);
	}

	@Override
	final int[] getFieldIndexes()
	{
		return new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
	}

	/**
	 * Resolves the parent from the address in field 0 and registers this record in the parent's
	 * slot; the record at that address must be a QuantaSinoSysRecord or the cast fails.
	 */
	@Override
	final void onLoaded()
	{
		parent = (QuantaSinoSysRecord) DataStore.getRecord(fields[0].getValue());
		parent.setChild(slotIndex, this);
	}

	@Override
	final String toXml()
	{
		StringBuffer buffer;
		int index;

		(buffer = new StringBuffer(1000)).append("<" + typeName + ">\r\n");

		// Indexes below 4 come from fields and the rest from thresholds, so the output lists
		// index, status and location, then seven threshold values; field 0 is not reported.
		for(int i = 0; i < fieldIndices.length; i++)
		{
			if((index = fieldIndices[i]) < 4)
			{
				buffer.append(StringUtil.fieldToXml(fields[index]));
			}
			else
			{
				buffer.append(thresholds.getValueText(index - 4));
			}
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
	 * name 2, and any other style a Bad Type paragraph.
	 */
	private static String buildReport(int style)
	{
		QuantaSinoFan template = null;
		try
		{
			template = new QuantaSinoFan(null);
		}
		catch(Exception e)
		{
		}

		if(template == null)
		{
			return "<p>No QuantaSinoFan object!</p>\n";
		}

		switch(style)
		{
		case 0:
			return FieldSet.buildFieldTable(template.fields, template.getAllFieldIndexes(),
			        "QuantaSino [2U] Fan");

		case 1:
			return FieldSet.buildListTable(template.fields, fieldIndices, typeName,
			        QuantaSinoSysRecord.listNames[2]);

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
				Logger.log(90600, "QuantaSinoFan.store() ILLEGAL INDEX: " + index);
			}

			return false;
		}

		dirty = true;

		// Column 2 goes to status and 3 to location; columns 4 to 10 go to threshold slots 0 to 6,
		// so column 9 sets slot 5.
		if(index < 4)
		{
			fields[index].setValue(content);
		}
		else
		{
			thresholds.setValue(index - 4, content);
		}

		// Returns true only after column 10, the highest column in indexRules; every other column,
		// accepted or rejected, returns false.
		if(index == 10)
		{
			return true;
		}

		return false;
	}

	@Override
	public final String toString()
	{
		return "QuantaSinoFan [" + fields[1] + "]";
	}

}
