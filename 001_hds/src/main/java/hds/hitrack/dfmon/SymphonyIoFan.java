/*
 * Holds one IO fan status row linked to a PzSystemData parent. Field 0 keeps the parent's
 * DataStore address and field 1 the slot. storeValue fills fields 2 to 13 by matching index paths
 * against fieldSpecs. The slot constructor creates a record and writes it to DataStore. The
 * RandomAccessFile constructor reads a stored one, whose parent stays null until onLoaded resolves
 * and attaches it. toXml and renderPage output fields 1 to 13.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** 
* Symphony system IO fan status record.
*/
final class SymphonyIoFan extends DataObject
{
    private static final int RECORD_TIMEOUT      = 300 * 300;

    // Table index values:
    private static int indexZero         = 0;
    private static int indexOne          = 1;
    private static int indexTwo          = 2;
    private static int indexThree        = 3;
    private static int indexFour         = 4;
    private static int indexFive         = 5;
    private static int indexSix          = 6;
    private static int indexSeven        = 7;
    private static int indexSevenAlt     = 7;
    private static int indexEight        = 8;
    private static int indexNine         = 9;
    private static int indexTen          = 10;
    private static int indexEleven       = 11;
    private static int indexTwelve       = 12;
    private static int indexThirteen     = 13;
    private static int indexFourteen    = 14;

    private static final String[] typeNames =
    {
        null, "Standard"
    };

    /**
     * Slots emitted by toXml and by the list form of renderPage; slot 0, the parent address, is
     * left out.
     */
    private static int[] fanFieldIds =
    {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13
    };

    private static final String TAG = "IOFan";

    // MIB objects:
    static final RevisionRange rootSpec = new RevisionRangeFactory(PzSystemData.TYPE_PARENT_FIELD, 1);
    /**
     * The specs chain parent to child: rows under the table spec carry the slot columns, while a
     * second branch through baseSpec and validSpec leads to the RPM columns.
     */
    private static RevisionRange groupSpec = new RevisionRange(rootSpec, 2); // table
    private static RevisionRange slotSpec = new RevisionRangeFactory(groupSpec, 1); // rows
    static final RevisionRange statusSpec = new RevisionRange(slotSpec, 2);
    private static RevisionRange baseSpec = new RevisionRange(PzSystemData.TYPE_PARENT_FIELD, 2);
    private static RevisionRange validSpec = new RevisionRange(baseSpec, 1);
    /**
     * slotSpec columns 3 to 7 map to fields 2 to 6, and rpmSpec columns 2 to 8 map to fields 7 to
     * 13.
     */
    private static RevisionRange rpmSpec = new RevisionRangeFactory(validSpec, 1);
    // MIB instances mapped to field indexes:
    static final RevisionRange[] fieldSpecs =
    {
        new RevisionRangeImpl(slotSpec, 3, indexTwo),
        new RevisionRangeImpl(slotSpec, 4, indexThree),
        new RevisionRangeImpl(slotSpec, 5, indexFour),
        new RevisionRangeImpl(slotSpec, 6, indexFive),
        new RevisionRangeImpl(slotSpec, 7, indexSix),
        new RevisionRangeImpl(rpmSpec, 2, indexSeven),
        new RevisionRangeImpl(rpmSpec, 3, indexEight),
        new RevisionRangeImpl(rpmSpec, 4, indexNine),
        new RevisionRangeImpl(rpmSpec, 5, indexTen),
        new RevisionRangeImpl(rpmSpec, 6, indexEleven),
        new RevisionRangeImpl(rpmSpec, 7, indexTwelve),
        new RevisionRangeImpl(rpmSpec, 8, indexThirteen)
    };



    ///////////////////////////////////////////////////////////////////////////
    // Constructors

    SymphonyIoFan(int slot, PzSystemData parent)
    {
        // Holding DataStore.lock from findSpace through writeRecord keeps other code that takes
        // the lock from claiming the same space in between. The fields must exist before the
        // address and slot are set, and both are set before the write so the stored record carries
        // them.
        super('D');
        this.parent = parent;
        synchronized (DataStore.lock)
        {
            position = DataStore.findSpace(entryType);
            initFields();
            ((AddressField) fields[0]).setValue(parent.getAddress());
            ((IntField) fields[1]).setValue(slot);
            DataStore.writeRecord(this);
        }
        // Runs after the fields are filled because it reads field 1.
        initClient();
    }



    SymphonyIoFan(RandomAccessFile idx) throws IOException
    {
        super('D');
        // The parent is resolved later from the address read into field 0.
        parent = null;
        initFields();
        FieldSet.readFields(fields, idx);
        initClient();
    }



    private void initClient()
    {
        // ifIndex and the name both come from field 1; slotIndex 1 is the position this record
        // takes in its parent through attach.
        ifIndex = getValue(1);
        name = toString();
        slotIndex = 1;
    }



    private void initFields()
    {
        // Fourteen slots: 0 and 1 come from a constructor or the stored record, 2 to 13 from
        // storeValue.
        fields = new FieldSet[14];
        fields[0] = new AddressField("Parent DataStore Address");
        fields[1] = new IntField("Index");
        fields[2] = new EnumField("Type", typeNames);
        fields[3] = new IntField("Max RPM");
        fields[4] = new IntField("Max Airflow");
        fields[5] = new EnumField("Group", PzSystemData.GROUP_LABELS);
        fields[6] = new IntField("Slot Number");
        fields[7] = new EnumField("Status", PzSystemData.POWER_LABELS);
        fields[8] = new EnumField("Health", PzSystemData.HEALTH_LABELS, PzSystemData.STATUS_LABEL_MAP);
        fields[9] = new IntField("Fan Count");
        fields[10] = new IntField("Fan 0 RPM");
        fields[11] = new EnumField("Fan 0 Valid", PzSystemData.VALID_LABELS);
        fields[12] = new IntField("Fan 1 RPM");
        fields[13] = new EnumField("Fan 1 Valid", PzSystemData.VALID_LABELS);
    }



    ///////////////////////////////////////////////////////////////////////////
    // ArrayItem Methods 
    
    @Override
    int[] getFieldIndexes()         { return new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 }; }
    
    @Override
    void onLoaded()
    {
        // getSpecific2 must return a PzSystemData for the stored address; a null result makes
        // attach throw NullPointerException.
        parent = (PzSystemData) DataStore.getSpecific2(fields[0].getValue());
        parent.attach(slotIndex, this);
    }



    ///////////////////////////////////////////////////////////////////////////
    // XML Output 

    @Override
    String toXml( )
    {
        StringBuffer sb;
        
        sb = new StringBuffer(1000);
        sb.append("<IOFan>\r\n");
        for(int ii=0; ii<SymphonyIoFan.fanFieldIds.length; ii++)
        {
            // Emits fields 1 to 13 in order between IOFan tags; 1000 is only the buffer's starting
            // capacity.
            sb.append(ByteUtils.fieldToXml(fields[SymphonyIoFan.fanFieldIds[ii]]));
        }
        sb.append("</IOFan>\r\n");
        
        return sb.toString();
    }


    @Override
    byte[] getRawData()    { return null; }



    ///////////////////////////////////////////////////////////////////////////
    // Static page output 
    
    static String renderPage(int type)
    {
        String html;
        SymphonyIoFan entry;

        html = null;
        
        try
        {
            // A null argument selects the RandomAccessFile constructor. The entry serves only as a
            // template for its field layout. Any exception during construction yields the 'No
            // SymphonyIOFan object' paragraph instead.
            entry = new SymphonyIoFan(null);
        }
        catch (Exception ex)
        {
            entry = null;
        }
        if (entry == null)
        {
            html = "<p>No SymphonyIOFan object!</p>\n";
            
        }
        else
        {
            // Type 0 builds a table from getFieldIndexes and type 1 a list from fanFieldIds, both
            // 1 to 13; any other value gives a 'Bad Type' paragraph.
            switch (type)
            {
                case 0:
                    html = FieldSet.buildTable(entry.fields, entry.getFieldIndexes(),"Symphony IO Fan");
                    break;
                case 1:
                    html = FieldSet.buildList(entry.fields, SymphonyIoFan.fanFieldIds, "IOFan","IOFanList");
                    break;
                default:
                    html = "<p>Bad Type: " + type + "</p>\n";
                    break;
            }
        }
        
        return html;
    }

  
    ///////////////////////////////////////////////////////////////////////////
    // Field Storage Methods 

    boolean storeValue(int indices[], String val)
    {
        int ndx;
        boolean updateOnly;
        
        // The last element of the caller's array is zeroed in place before matching; an empty
        // array throws ArrayIndexOutOfBoundsException.
        indices[indices.length-1] = 0;
        updateOnly = false;
        ndx = RevisionRange.findInstance(indices, fieldSpecs);
        // A non-negative result is used directly as a fields index and marks the record dirty; a
        // negative one is logged only under flag 64.
        if (ndx >= 0)
        {
            dirty = true;
            fields[ndx].setValue(val);
            // Update on last field set:
            if (ndx == 13)
            {
                // Slot 13, Fan 1 Valid, is the highest field, so true comes back only when that
                // value is stored.
                updateOnly = true;
            }
        }
        else 
        {
            if (ConfigManager.hasFlags(64))
                Logger.log(90612, "SymphonyIOFan.store() ILLEGAL INDEX: " + ndx);
        }
            
        return updateOnly;
    }



    @Override
    public final String toString()
    {
        return "SymphonyIOFan [" + fields[1] + "]";
    }
}
