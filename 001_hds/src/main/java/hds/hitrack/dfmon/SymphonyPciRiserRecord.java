package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Define a Symphony Pci Riser record.
* Create/Edit/Show fields store/retrieve riser data.
* The parent (a SymphonySys) is attached after the record is loaded.
*/
final class SymphonyPciRiserRecord extends DataObject
{   private static final int ERROR_BASE= 90000;
	/**
	 * Slots run 0 to 6 with no gap, matching the seven-entry array in createFields.
	 */
	private static int fieldParentAddress= 0; // parent's DataStore address
	private static int fieldIndex= 1;
	private static int fieldSlotNr= 2; // slot #
	private static int fieldName= 3;
	private static int fieldModel= 4;
	private static int fieldManufacturer= 5;
    private static int fieldPowerStatus= 6;
    private static int fieldReserved= 7;
	/**
	 * Power Status is shown by getFieldIndexes but is not listed here, so it is absent from toXml
	 * and the printed-field HTML.
	 */
	private static final int printedFieldIndexes[]= { fieldIndex, fieldSlotNr,
        fieldName, fieldModel, fieldManufacturer, };
	private static final String xmlTag= "PciRiser"; // xml tag for this entry
	private static RevisionRange enclosureNode= new RevisionRange(SymphonySys.intakeTempOid, 1);
	private static RevisionRange slotsNode= new RevisionRange(enclosureNode, 1);
	static final RevisionRange rootNode= new RevisionRange(slotsNode, 3);
	private static RevisionRange boardsNode= new RevisionRange(SymphonySys.fanSpeedOid, 1);
	private static RevisionRange boardTableNode= new RevisionRangeFactory(boardsNode, 1);
	private static RevisionRange statusNode= new RevisionRange(SymphonySys.deviceLedOid, 1);
	private static RevisionRange statusTableNode= new RevisionRange(statusNode, 1);
	static final RevisionRange[] fieldMap= {
        new RevisionRangeImpl(boardTableNode, 2, fieldSlotNr),
        new RevisionRangeImpl(boardTableNode, 3, fieldName),
	    new RevisionRangeImpl(boardTableNode, 4, fieldModel),
        new RevisionRangeImpl(boardTableNode, 6, fieldManufacturer),
	    new RevisionRangeImpl(statusTableNode, 3, fieldPowerStatus),
    };

	/** Creating a new Symphony Pci Riser record */
	SymphonyPciRiserRecord(int index, SymphonySys parent)
	{  super('?'); // superclass sets entryType
		this.parent= parent;

        // Position choice and the write happen under one lock, so no other writer on
        // DataStore.lock adds a record in between.
        synchronized(DataStore.lock) // synchronize adding to DataStore
		{   position = DataStore.findSpace(entryType); // set the record position
            createFields(); // get all the FieldSets
			( (ParentAddressField)fields[fieldParentAddress]).setValue(parent.getPosition());
			( (IndexField)fields[fieldIndex]).setValue(index);
			DataStore.writeRecord(this); // write the new record to the store
		}
		// Must follow createFields, because name is built from the Index and Slot Nr fields.
		initState();
	}

	/** Loading an existing record */
	SymphonyPciRiserRecord(RandomAccessFile file) throws IOException
	{  super('?'); // superclass sets entryType
		// Resolved in onLoaded after the parent SymphonySys is loaded.
		parent= null; // these have not yet been loaded!!
		createFields(); // get all the FieldSets
		FieldSet.readFields(fields, file); // read the record into the FieldSets
		initState();
	}

	private void initState()
	{	ifIndex= setDefaultType(1);
		name= toString();
		// Risers hang from slot 5 of the parent. It is set on load as well, because onLoaded
		// attaches with it.
		slotIndex= 5; // used to attach this to parent's Slot tree
	}

	private void createFields()
	{  fields= new FieldSet[7]; // first index is 0
	   fields[fieldParentAddress]= new ParentAddressField("Parent DataStore Address");
	   fields[fieldIndex]= new IndexField("Index");
	   fields[fieldSlotNr]= new IndexField("Slot Nr");
	   fields[fieldName]= new TextField("Name", 40);
	   fields[fieldModel]= new TextField("Model", 40);
	   fields[fieldManufacturer]= new TextField("Manufacturer", 40);
	   fields[fieldPowerStatus]= new EnumField("Power Status", SymphonySys.powerStateLabels);
	}

	/** Returns an array of indexes of the displayed fields. */
	@Override
	final int[] getFieldIndexes()
	{	int[] indexes= { fieldIndex, fieldSlotNr,
                         fieldName, fieldModel, fieldManufacturer, fieldPowerStatus, };
		return indexes;
	}
	
	/** do adjustments after loaded by DataStore */
	@Override
	final void onLoaded()
	{ parent= (SymphonySys)DataStore.getSpecific2( fields[fieldParentAddress].getValue() );
        // The stored address must give a loaded SymphonySys. Another type fails the cast, and null
        // fails on this call.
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

	/** Get the Html display form for the Symphony Riser class.
@param type 0 for the field form, or 1 for the list of printed fields
	*/
	static String getHtml(int type)
	{  SymphonyPciRiserRecord myInstance= null;
		// A single null picks the file-loading constructor. If it throws, the "No SymphonyRiser
		// object" paragraph is returned instead of a form.
		try { myInstance= new SymphonyPciRiserRecord(null); }
		catch(Exception e) { ; }

		if (myInstance == null) return "<p>No SymphonyRiser object!</p>\n";

		switch(type)
		{	case 0: return FieldSet.buildHtml(myInstance.fields,
				myInstance.getEntryTypeChar(), "Symphony Riser");
			case 1: return FieldSet.buildHtml(myInstance.fields, printedFieldIndexes,
					xmlTag, "PciRiserList");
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
    {	indexes[indexes.length - 1]= 0; // zero off last index to match to fieldset table
		// The caller's array is modified and cannot be empty. Zeroing its last element lets any
		// row of a column match one fieldMap entry. A negative result means no match.
		int index= RevisionRange.findInstance(indexes, fieldMap);
	   if (index >= 0)
	   {  dirty= true;
	   	fields[index].setValue(valueString);
	   	// Only Power Status requests a write-back. Other matched fields set dirty and fall through
	   	// to false.
	   	if (index == fieldPowerStatus) return true; // always write this back to the store
	   }
	   else
	   {  if (ConfigManager.hasFlags(64))
   	   	Logger.log(90612, "SymphonyRiser.store() ILLEGAL INDEX: " + index);
	   }
	   return false;
    }

	/** Returns a string interpretation of this entry by printing the key fields */
	@Override
	public final String toString()
	{ return "SymphonyRiser [" + fields[fieldIndex] + "]-" + fields[fieldSlotNr];
	}
}
