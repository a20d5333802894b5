/*
 * Holds one temperature sensor entry under a QuantaSinoSysRecord: four fields (parent address,
 * index, status, location) plus a threshold table that serves properties 4 to 10. The parent
 * constructor reserves space and writes the record to DataStore at once. A record read from a file
 * finds its parent by the stored address in onLoaded and attaches to slot 3. Values arrive through
 * store, which matches an index path against ranges to pick a field or a threshold slot.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class QuantaSinoTempRecord extends DataObject
{
	private static final int ERROR_BASE = 90000;

	private static int INDEX_0 = 0;

	private static int INDEX_1 = 1;

	private static int INDEX_2 = 2;

	private static int INDEX_3 = 3;

	private static int INDEX_4 = 4;

	private static int INDEX_5 = 5;

	private static int INDEX_6 = 6;

	private static int INDEX_7 = 7;

	private static int INDEX_8 = 8;

	private static int INDEX_9 = 9;

	private static int INDEX_10 = 10;

	private static int INDEX_11 = 11;
	
	/**
	 * Property numbers used by toXml and the type-1 report: 1-3 are field slots, and 4-10 are
	 * threshold slots offset by 4.
	 */
	private static final int[] TEMP_INDICES =
	{
		INDEX_1,
		INDEX_2,
		INDEX_3,
		INDEX_4,
		INDEX_5,
		INDEX_6,
		INDEX_7,
		INDEX_8,
		INDEX_9,
		INDEX_10
	};

	private static final String TYPE_NAME = "Temperature";

	// /////////////////////////////////////////////////////////////////////////////

	private static RevisionRange rootRange = new RevisionRange(QuantaSinoSysRecord.sensorOid, 4);
	
	private static RevisionRange tableRange = new RevisionRangeFactory(rootRange, 1);

	/**
	 * Nine single-index ranges under tableRange, which store searches with
	 * RevisionRange.findInstance.
	 */
	static final RevisionRange[] ranges = new RevisionRange[]
	{
		new RevisionRangeImpl(tableRange, INDEX_2, INDEX_2), 
		new RevisionRangeImpl(tableRange, INDEX_3, INDEX_3), 
		new RevisionRangeImpl(tableRange, INDEX_4, INDEX_4), 
		new RevisionRangeImpl(tableRange, INDEX_5, INDEX_5), 
		new RevisionRangeImpl(tableRange, INDEX_6, INDEX_6), 
		new RevisionRangeImpl(tableRange, INDEX_7, INDEX_7), 
		new RevisionRangeImpl(tableRange, INDEX_8, INDEX_8), 
		new RevisionRangeImpl(tableRange, INDEX_9, INDEX_9), 
		new RevisionRangeImpl(tableRange, INDEX_10, INDEX_10)
	};

	private ThresholdTable extraTable;

	// //////////////////// constructors ////////////////////
	
	QuantaSinoTempRecord(final int index, final QuantaSinoSysRecord par)
	{
		super('\u009c');
		parent = par;
		// Holding DataStore.lock keeps findSpace and writeRecord together, so other code taking
		// the same lock cannot claim this position in between. The index is set before initState
		// because initState reads field 1.
		synchronized (DataStore.lock)
		{
			position = DataStore.findSpace(entryType);
			initParts();
			((ParentAddressField) fields[0]).setValue(par.getAddress());
			((IndexField) fields[1]).setValue(index);
			initState();
			DataStore.writeRecord(this);
		}
	}

	QuantaSinoTempRecord(final int index)
	{
		super('\u009c');
		parent = null;
		// Builds the record in memory only; no DataStore position is reserved and nothing is
		// written.
		initParts();
		((IndexField) fields[1]).setValue(index);
		initState();
		
	}

	QuantaSinoTempRecord(final RandomAccessFile file) throws IOException
	{
		super('\u009c');
		parent = null;
		initParts();
		// Fields are read before the threshold table, the same order dataStoreWrite saves them;
		// initState runs between, so that ifIndex and name come from the loaded fields and
		// extraTable exists.
		FieldSet.readFields(fields, file);
		initState();
		extraTable.load(file);
	}

	// //////////////////// other inits ////////////////////

	private void initState()
	{
		ifIndex = getValue(1);
		name = toString();
		// onLoaded attaches this record to its parent at slot 3.
		slotIndex = 3;
		extraTable = new ThresholdTable(-10);
	}
	
	private void initParts()
	{
		fields = new FieldSet[4];
		fields[0] = new ParentAddressField("Parent DataStore Address");	
		fields[1] = new IndexField("Index");
		fields[2] = new EnumField("Status", QuantaSinoSysRecord.detailStatusNames, QuantaSinoSysRecord.fieldWidths);
		fields[3] = new TextField("Location", 64, 2);
	}

	// //////////////////// storage ////////////////////

	@Override
	final void writeTo(AlarmReport alarm)
	{
		return;
	}

	@Override
	final void dataStoreWrite(RandomAccessFile file) throws IOException
	{
		FieldSet.writeFields(fields, file);
		extraTable.save(file);
	}

	@Override
	final DataCell getProperty(final int index)
	{
		super.getProperty(index);
		switch (index)
		{
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				// Properties 4-10 map to threshold slots 0-6, so property 7 reads slot 3; the base
				// class handles every other property.
				DataCell toValue = extraTable.getThreshold(index - 4);
				return toValue;
			default:
				return super.getProperty(index);
		}
	}
	
	// //////////////////// data access ////////////////////

	@Override
	final int[] getFieldIndexes()
	{
		return new int[]
		{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	}

	@Override
	final void onLoaded()
	{
		// restore parent reference and register with it
		parent = (QuantaSinoSysRecord) DataStore.getSpecific2(fields[0].getValue());
		parent.attachChild(slotIndex, this);
	}


	// //////////////////// print ////////////////////

	@Override
	final String toXml()
	{
		StringBuffer sb = new StringBuffer(1000);
		sb.append("<Temperature>\r\n");
		int fIndex;
		for (int i = 0; i < 10; i++)
		{
			// Field 0, the parent address, is never emitted. For example, i = 5 gives fIndex 6,
			// which is 4 or more, so threshold slot 2 is appended.
			if ((fIndex = TEMP_INDICES[i]) < 4)
				sb.append(ByteUtils.describeField(fields[fIndex]));
			else
				sb.append(extraTable.getValueText(fIndex - 4));
		}
		sb.append("</Temperature>\r\n");
		return sb.toString();
	}

	@Override
	final byte[] getRawData()
	{
		return null;
	}

	// /////////////////////////////////////////////////////////////////////////////

	private static String buildReport(final int reportType)
	{
		QuantaSinoTempRecord obj = null;
		try
		{
			// A throwaway instance read from a null file supplies the field layout for the HTML
			// table; any exception produces the fallback paragraph.
			obj = new QuantaSinoTempRecord((RandomAccessFile) null);
		}
		catch (final Exception e)
		{
			obj = null;
		}
		if (obj == null) return "<p>No QuantaSinoTemp object!</p>\n";
		switch (reportType)
		{
			// Type 0 tables every field under the record index, and type 1 tables only
			// TEMP_INDICES under list name 3.
			case 0:
				return FieldSet.buildHtmlTable(obj.fields, obj.getRecordIndex(), "QuantaSino [2U] " + TYPE_NAME);
			case 1:
				return FieldSet.buildHtmlTable(obj.fields, TEMP_INDICES, TYPE_NAME, QuantaSinoSysRecord.listNames[3]);
			default:
				return "<p>Bad Type: " + reportType + "</p>\n";
		}
	}

	// /////////////////////////////////////////////////////////////////////////////

	final boolean store(final int[] index, final String value)
	{
		// Writes 0 into the last element of the caller's own array before matching, so the caller
		// sees the change.
		index[index.length - 1] = 0;
		int offset = RevisionRange.findInstance(index, ranges);
		if (offset >= 0)
		{
			dirty = true;
			// Offsets 0-3 set a field directly and higher offsets set threshold slot offset - 4;
			// only offset 10 returns true.
			if (offset < 4)
				fields[offset].setValue(value);
			else
				extraTable.setValue(offset - 4, value);
			if (offset == 10)
				return true;
		}
		else
		{
			// An unmatched index is logged as code 90600 only when config flag 64 is set, and
			// store returns false.
			if (ConfigManager.hasFlags(64)) 
				Logger.log(ERROR_BASE + 600, "QuantaSinoTemp.store() ILLEGAL INDEX: " + offset);
		}
		return false;
	}

	@Override
	public final String toString()
	{
		return "QuantaSinoTemp [" + fields[1] + "]";
	}

}
