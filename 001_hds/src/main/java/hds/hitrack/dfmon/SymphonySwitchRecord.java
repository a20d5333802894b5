package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

// Defines a Symphony switch record.
final class SymphonySwitchRecord extends DataObject
{   private static final int ERROR_BASE= 90000;
	/**
	 * Slots run 0 to 13 and must match createFields and fieldMap, because store() indexes fields
	 * with the matched value.
	 */
	private static int fieldParentAddress= 0; // parent's DataStore address
	private static int fieldIndex= 1; 
	private static int fieldSlotNr= 2; 
	private static int fieldProductName= 3;
	private static int fieldProductPartModel= 4;
	private static int fieldSerial= 5;
	private static int fieldManufacturer= 6;
	private static int fieldVersion= 7;
	private static int fieldBoardProductName= 8;
	private static int fieldBoardSerial= 9;
	private static int fieldBoardManufacturer= 10;
	private static int fieldBoardPartNumber= 11;
    private static int fieldHealthStatus= 12;
    private static int fieldPowerStatus= 13;
    private static int fieldReserved= 14;
	/**
	 * Same fields and order as getFieldIndexes, so the XML, the printed list and the display
	 * agree. The parent address is excluded.
	 */
	private static int printedFieldIndexes[]= {	fieldIndex, fieldSlotNr,
		fieldProductName, fieldProductPartModel, fieldSerial, fieldManufacturer,
		fieldVersion, fieldBoardProductName, fieldBoardSerial, fieldBoardManufacturer,
		fieldBoardPartNumber, fieldHealthStatus, fieldPowerStatus };
	private static final String xmlTag= "Switch"; // xml tag for this entry
	private static RevisionRange enclosureNode= new RevisionRange(SymphonySys.chassisIdOid, 1);
	private static RevisionRange slotsNode= new RevisionRange(enclosureNode, 1);
	static final RevisionRange rootNode= new RevisionRange(slotsNode, 3);
	private static RevisionRange boardsNode= new RevisionRange(SymphonySys.ioaOid, 1);
	private static RevisionRange boardTableNode= new RevisionRangeFactory(boardsNode, 1);
	private static RevisionRange statusNode= new RevisionRange(SymphonySys.switchLedOid, 1);
	private static RevisionRange statusTableNode= new RevisionRangeFactory(statusNode, 1);
	/**
	 * Board table columns 2 to 11 map in order onto Slot Nr through Board Part Number. Status
	 * columns 3 and 4 map onto Health and Power Status.
	 */
	static final RevisionRange[] fieldMap= {
        new RevisionRangeImpl(boardTableNode, 2, fieldSlotNr),
        new RevisionRangeImpl(boardTableNode, 3, fieldProductName),
        new RevisionRangeImpl(boardTableNode, 4, fieldProductPartModel),
        new RevisionRangeImpl(boardTableNode, 5, fieldSerial),
        new RevisionRangeImpl(boardTableNode, 6, fieldManufacturer),
        new RevisionRangeImpl(boardTableNode, 7, fieldVersion),
        new RevisionRangeImpl(boardTableNode, 8, fieldBoardProductName),
        new RevisionRangeImpl(boardTableNode, 9, fieldBoardSerial),
        new RevisionRangeImpl(boardTableNode, 10, fieldBoardManufacturer),
        new RevisionRangeImpl(boardTableNode, 11, fieldBoardPartNumber),
	    new RevisionRangeImpl(statusTableNode, 3, fieldHealthStatus),
	    new RevisionRangeImpl(statusTableNode, 4, fieldPowerStatus), };

	/** Creating a new Symphony Switch record */
	SymphonySwitchRecord(int index, SymphonySys parent)
	{  super(':'); // superclass sets entryType
		this.parent= parent;

        // Position choice and the write are kept under one lock so another writer on
        // DataStore.lock cannot add a record between them.
        synchronized(DataStore.lock) // synchronize adding to DataStore
		{   position = DataStore.findSpace(entryType); // set the record position
            createFields(); // get all the FieldSets
			( (ParentAddressField)fields[fieldParentAddress]).setValue(parent.getPosition());
			( (IndexField)fields[fieldIndex]).setValue(index);
			DataStore.writeRecord(this); // write the new record to the store
		}
		// Must come after createFields, because name is built from the Index and Slot Nr fields.
		initState();
	}

	/** Loading an existing record */
	SymphonySwitchRecord(RandomAccessFile file) throws IOException
	{  super(':'); // superclass sets entryType
		// Filled in by onLoaded, once the parent SymphonySys exists in the store.
		parent= null; // these have not yet been loaded!!
		createFields(); // get all the FieldSets
		FieldSet.readFields(fields, file); // read the record into the FieldSets
		initState();
	}

	private void initState()
	{	ifIndex= setDefaultType(1);
		name= toString();
		// Switches use slot 2 of the parent. It is assigned on load too, since onLoaded attaches
		// with it.
		slotIndex= 2; // used to attach this to parent's Slot tree
	}

	private void createFields()
	{  fields= new FieldSet[14]; // index starts at 0
	   fields[fieldParentAddress]= new ParentAddressField("Parent DataStore Address");
	   fields[fieldIndex]= new IndexField("Index");
	   fields[fieldSlotNr]= new IndexField("Slot Nr");
	   fields[fieldProductName]= new TextField("Product Name", 40);
	   fields[fieldProductPartModel]= new TextField("Product Part Model", 40);
	   fields[fieldSerial]= new TextField("Serial", 40);
	   fields[fieldManufacturer]= new TextField("Manufacturer", 40);
	   fields[fieldVersion]= new TextField("Version", 40);
	   fields[fieldBoardProductName]= new TextField("Board Product Name", 40);
	   fields[fieldBoardSerial]= new TextField("Board Serial", 40);
	   fields[fieldBoardManufacturer]= new TextField("Board Manufacturer", 40);
	   fields[fieldBoardPartNumber]= new TextField("Board Part Number", 40);
       fields[fieldHealthStatus]= new EnumField("Health Status",
			SymphonySys.statusLabels, SymphonySys.tempLevelMap);
       fields[fieldPowerStatus]= new EnumField("Power Status",
			SymphonySys.powerStateLabels);
	}

	/** Returns an array of indexes of the displayed fields. */
	@Override
	final int[] getFieldIndexes()
	{	int[] indexes= { fieldIndex, fieldSlotNr,
			fieldProductName, fieldProductPartModel, fieldSerial,
			fieldManufacturer, fieldVersion, fieldBoardProductName, fieldBoardSerial,
			fieldBoardManufacturer, fieldBoardPartNumber,
			fieldHealthStatus, fieldPowerStatus };
		return indexes;
	}
	
	/** do adjustments after loaded by DataStore */
	@Override
	final void onLoaded()
	{ parent= (SymphonySys)DataStore.getSpecific2( fields[fieldParentAddress].getValue() );
        // The stored address must yield a loaded SymphonySys. Another type fails the cast, and a
        // null result fails on this call.
        parent.attachChild(slotIndex, this);
	}
	
	/** Returns the xml string for this entry. */
	@Override
	final String toXml()
	{	StringBuffer sb= new StringBuffer(1000);
		sb.append("<" + xmlTag + ">\r\n");
        for (int i= 0; i < printedFieldIndexes.length; i++)
			sb.append(StringUtil.formatField(fields[printedFieldIndexes[i]]));
		sb.append("</" + xmlTag + ">\r\n");
		return sb.toString();
	}

    /**
     * Get the  raw data from DS for this record, if any.
     */
    @Override
    final byte[] getRawData()
    {   return null; // there is no data field
    }

	/** Get the Html display form for the Symphony Switch class.
@param type 0 for the field form, or 1 for the list of printed fields
	*/
	static String getHtml(int type)
	{  SymphonySwitchRecord myInstance= null;
		// Null as the only argument matches just the file-loading constructor. The instance only
		// provides fields for the form; an exception leads to the fallback paragraph.
		try { myInstance= new SymphonySwitchRecord(null); }
		catch(Exception e) { ; }

		if (myInstance == null) return "<p>No SymphonySwitch object!</p>\n";

		switch(type)
		{	case 0: return FieldSet.buildHtml(myInstance.fields,
				myInstance.getEntryTypeChar(), "Symphony Switch");
			case 1: return FieldSet.buildHtml(myInstance.fields, printedFieldIndexes,
					xmlTag, "SwitchList");
		}
		return "<p>Bad Type: " + type + "</p>\n";
	}

    /**
     * This is used to store data from MIBs for polled objects.
     * Just look in the fieldMap table and if the indexes[] argument
     * matches, set the value for that field.
     * Returns true if the object needs to be written back to the DataStore.
     */
    final boolean store(int[] indexes, String valueString)
    {   int index;
		// The caller's array is changed in place and needs at least one element. Its instance
		// number becomes 0 so every row of a column matches its one fieldMap entry.
		indexes[indexes.length - 1]= 0; // zero off last index to match to fieldset table
		// A negative result means no fieldMap entry matched.
		index= RevisionRange.findInstance(indexes, fieldMap);
	   if (index >= 0)
	   {  dirty= true;
	   	fields[index].setValue(valueString);
	   	// Only a Power Status update returns true for a write-back. Every other matched field
	   	// marks the record dirty and returns false.
	   	if (index == fieldPowerStatus) return true; // always write this back to the store
	   }
	   else
	   {  if (ConfigManager.hasFlags(64))
   	   	Logger.log(90612, "SymphonySwitch.store() ILLEGAL INDEX: " + index);
	   }
	   return false;
    }

	/** Returns a string interpretation of this entry by printing the key fields */
	@Override
	public final String toString()
	{ return "SymphonySwitch [" + fields[fieldIndex] + "]-" + fields[fieldSlotNr];
	}
}
