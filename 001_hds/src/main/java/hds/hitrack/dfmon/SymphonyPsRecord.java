package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Define a Symphony Power Supply Unit record.
* Create/Edit/Show fields store/retrieve PSU data.
* The parent (a SymphonySys) is attached after the record is loaded.
*/
final class SymphonyPsRecord extends DataObject
{   private static final int ERROR_BASE= 90000;
	/**
	 * Field slot numbers index the fields array directly. store() writes to fields[index] from a
	 * fieldMap match, so each value here must agree with createFields and fieldMap.
	 */
	private static int fieldParentAddress= 0; // parent's DataStore address
	private static int fieldIndex= 1;
	private static int fieldSlotNr= 2; // slot #
	private static int fieldBoardSerial= 4;
	private static int fieldName= 5;
	private static int fieldModel= 6;
	private static int fieldManufacturer= 7;
    private static int fieldStatus= 8;
    private static int fieldPowerStatus= 9;
    private static int fieldReserved= 10;
	/**
	 * This order sets the element order in toXml and the printed-field HTML list. The parent
	 * address is left out.
	 */
	private static final int printedFieldIndexes[]= { fieldIndex, fieldSlotNr,
        fieldBoardSerial, fieldName, fieldModel, fieldManufacturer, fieldStatus, fieldPowerStatus, };
	private static final String xmlTag= "PS"; // xml tag for this entry
	private static RevisionRange enclosureNode= new RevisionRange(SymphonySys.svpRedundancyOid, 1);
	private static RevisionRange slotsNode= new RevisionRange(enclosureNode, 1);
	static final RevisionRange rootNode= new RevisionRange(slotsNode, 3);
	private static RevisionRange boardsNode= new RevisionRange(SymphonySys.pciOid, 1);
	private static RevisionRange boardTableNode= new RevisionRangeFactory(boardsNode, 1);
	private static RevisionRange statusNode= new RevisionRange(SymphonySys.tempLedOid, 1);
	private static RevisionRange statusTableNode= new RevisionRangeFactory(statusNode, 1);
	static final RevisionRange[] fieldMap= {
        new RevisionRangeImpl(boardTableNode, 2, fieldSlotNr),
	    new RevisionRangeImpl(boardTableNode, 3, fieldBoardSerial),
        new RevisionRangeImpl(boardTableNode, 4, fieldName),
        new RevisionRangeImpl(boardTableNode, 5, fieldModel),
	    new RevisionRangeImpl(boardTableNode, 7, fieldManufacturer),
	    new RevisionRangeImpl(statusTableNode, 3, fieldStatus),
	    new RevisionRangeImpl(statusTableNode, 4, fieldPowerStatus),
    };

	/** Creating a new Symphony PSU record */
	SymphonyPsRecord(int index, SymphonySys parent)
	{  super('='); // superclass sets entryType
		this.parent= parent;

        // Choosing the position and writing the record share one lock, so no other writer on
        // DataStore.lock can add a record in between.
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
	SymphonyPsRecord(RandomAccessFile file) throws IOException
	{  super('='); // superclass sets entryType
		// Resolved in onLoaded once the SymphonySys at the stored address has been loaded.
		parent= null; // these have not yet been loaded!!
		createFields(); // get all the FieldSets
		FieldSet.readFields(fields, file); // read the record into the FieldSets
		initState();
	}

	private void initState()
	{	ifIndex= setDefaultType(1);
		name= toString();
		// PSUs take slot 4 of the parent, risers 5 and switches 2. It is set on load too, so
		// onLoaded can attach with it.
		slotIndex= 4; // used to attach this to parent's Slot tree
	}

	private void createFields()
	{  fields= new FieldSet[10]; // first index is 0
	   fields[fieldParentAddress]= new ParentAddressField("Parent DataStore Address");
	   fields[fieldIndex]= new IndexField("Index");
	   fields[fieldSlotNr]= new IndexField("Slot Nr");
	   fields[fieldBoardSerial]= new TextField("Board Serial", 40);
	   fields[fieldName]= new TextField("Name", 40);
	   fields[fieldModel]= new TextField("Model", 40);
	   fields[fieldManufacturer]= new TextField("Manufacturer", 40);
	   fields[fieldStatus]= new EnumField("Status", SymphonySys.statusLabels, SymphonySys.tempLevelMap);
	   fields[fieldPowerStatus]= new EnumField("Power Status", SymphonySys.powerStateLabels);
	}

	/** Returns an array of indexes of the displayed fields. */
	@Override
	final int[] getFieldIndexes()
	{	int[] indexes= { fieldIndex, fieldSlotNr,
                         fieldBoardSerial, fieldName, fieldModel, fieldManufacturer, fieldStatus, fieldPowerStatus, };
		// A new array on each call, so a caller changing it does not alter this class's layout.
		return indexes;
	}
	
	/** do adjustments after loaded by DataStore */
	@Override
	final void onLoaded()
	{ parent= (SymphonySys)DataStore.getSpecific2( fields[fieldParentAddress].getValue() );
        // The stored address must resolve to a loaded SymphonySys. Any other type fails the cast,
        // and a null result fails at this call.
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

	/** Get the Html display form for the Symphony Power Supply class.
@param type 0 for the field form, or 1 for the list of printed fields
	*/
	static String getHtml(int type)
	{  SymphonyPsRecord myInstance= null;
		// A lone null argument selects only the file-loading constructor. The instance only
		// supplies a fields array for the form; if construction throws, the fallback paragraph is
		// returned.
		try { myInstance= new SymphonyPsRecord(null); }
		catch(Exception e) { ; }

		if (myInstance == null) return "<p>No SymphonyPs object!</p>\n";

		switch(type)
		{	case 0: return FieldSet.buildHtml(myInstance.fields,
				myInstance.getEntryTypeChar(), "Symphony Ps");
			case 1: return FieldSet.buildHtml(myInstance.fields, printedFieldIndexes,
					xmlTag, "PsList");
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
		// The caller's array is changed in place and must hold at least one element. Its trailing
		// instance number is set to 0 so every row of a column matches its single fieldMap entry.
		// A negative result means no match.
		int index= RevisionRange.findInstance(indexes, fieldMap);
	   if (index >= 0)
	   {  dirty= true;
	   	fields[index].setValue(valueString);
	   	// Only a Power Status update asks the caller to write back. Other fields are marked dirty
	   	// and return false.
	   	if (index == fieldPowerStatus) return true; // always write this back to the store
	   }
	   else
	   {  if (ConfigManager.hasFlags(64))
   	   	Logger.log(90612, "SymphonyPs.store() ILLEGAL INDEX: " + index);
	   }
	   return false;
    }

	/** Returns a string interpretation of this entry by printing the key fields */
	@Override
	public final String toString()
	{ return "SymphonyPs [" + fields[fieldIndex] + "]-" + fields[fieldSlotNr];
	}
}
