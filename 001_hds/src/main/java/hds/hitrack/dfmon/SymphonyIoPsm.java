/*
 * Holds one IO PSM status row linked to a PzSystemData parent. Field 0 keeps the parent's
 * DataStore address and field 1 the slot. Fields 2 to 7 are filled by storeValue matching index
 * paths against fieldSpecs. New records are claimed and written under DataStore.lock. Stored ones
 * are read from an index file and attached to their parent at slot position 0 in onLoaded. toXml
 * and renderPage cover fields 1 to 7.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** 
 * Symphony system IO PSM status record.
 */
final class SymphonyIoPsm extends DataObject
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
    private static int indexSixAlt       = 6;
    private static int indexSeven        = 7;
    private static int indexEight        = 8;

    private static String[] typeNames =
    {
        null, "100", "200", "Unknown"
    };

    /**
     * Slots emitted by toXml and the list form of renderPage; slot 0 is not output.
     */
    private static int[] psmFieldIds =
    {
        1, 2, 3, 4, 5, 6, 7
    };

    private static final String TAG = "IOPsm";
    
    // MIB objects:
    static final RevisionRange rootSpec = new RevisionRangeFactory(PzSystemData.MODEL_PARENT_FIELD, 1);
    private static RevisionRange groupSpec = new RevisionRange(rootSpec, 2); // table
    private static RevisionRange slotSpec = new RevisionRangeFactory(groupSpec, 1); // rows
    static final RevisionRange statusSpec = new RevisionRange(slotSpec, 2);
    private static RevisionRange baseSpec = new RevisionRange(PzSystemData.MODEL_PARENT_FIELD, 2);
    private static RevisionRange validSpec = new RevisionRange(baseSpec, 1);
    /**
     * errorSpec columns 2 and 3 fill fields 6 and 7; slotSpec columns 3 to 6 fill fields 2 to 5.
     */
    private static RevisionRange errorSpec = new RevisionRangeFactory(validSpec, 1);
    // MIB instances mapped to field indexes:
    static final RevisionRange[] fieldSpecs =
    {
        new RevisionRangeImpl(slotSpec, 3, indexTwo),
        new RevisionRangeImpl(slotSpec, 4, indexThree),
        new RevisionRangeImpl(slotSpec, 5, indexFour),
        new RevisionRangeImpl(slotSpec, 6, indexFive),
        new RevisionRangeImpl(errorSpec, 2, indexSix),
        new RevisionRangeImpl(errorSpec, 3, indexSeven)
    };
    
    
    // Constructors
    
    SymphonyIoPsm(int slot, PzSystemData parent)
    {
        // The lock spans findSpace to writeRecord, and the address and slot are set in between so
        // the written record includes them.
        super('C');
        this.parent = parent;
        synchronized (DataStore.lock)
        {
            position = DataStore.findSpace(entryType);
            initFields();
            ((AddressField) fields[0]).setValue(parent.getAddress());
            ((IntField) fields[1]).setValue(slot);
            DataStore.writeRecord(this);
        }
        initClient();
    }



    SymphonyIoPsm(RandomAccessFile idx) throws IOException
    {
        super('C');
        // Resolved later by onLoaded from the address in field 0.
        parent = null;
        initFields();
        FieldSet.readFields(fields, idx);
        initClient();
    }



    private void initClient()
    {
        // slotIndex 0 is this record's position in the parent, used by attach.
        ifIndex = getValue(1);
        name = toString();
        slotIndex = 0;
    }



    private void initFields()
    {
        // Eight slots; field 4 is a string of length 40, the rest are integer or enumerated
        // values.
        fields = new FieldSet[8];
        fields[0] = new AddressField("Parent DataStore Address");
        fields[1] = new IntField("Index");
        fields[2] = new EnumField("Current Type", PzSystemData.CURRENT_TYPE_LABELS);
        fields[3] = new EnumField("Voltage Type", typeNames);
        fields[4] = new StringField("Serial", 40);
        fields[5] = new IntField("Slot Number");
        fields[6] = new EnumField("Status", PzSystemData.POWER_LABELS);
        fields[7] = new EnumField("Health", PzSystemData.HEALTH_LABELS, PzSystemData.STATUS_LABEL_MAP);
    }
    
    
    
    ///////////////////////////////////////////////////////////////////////////
    // ArrayItem Methods 
    
    @Override
    int[] getFieldIndexes()         { return new int[] { 1, 2, 3, 4, 5, 6, 7 }; }
    
    @Override
    void onLoaded()
    {
        // getSpecific2 must return a PzSystemData; a null result makes attach throw
        // NullPointerException.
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
        sb.append("<IOPsm>\r\n");
        for(int ii=0; ii<SymphonyIoPsm.psmFieldIds.length; ii++)
        {
            // Writes fields 1 to 7 between IOPsm tags.
            sb.append(ByteUtils.fieldToXml(fields[SymphonyIoPsm.psmFieldIds[ii]]));
        }
        sb.append("</IOPsm>\r\n");
        
        return sb.toString();
    }



    @Override
    byte[] getRawData()    { return null; }
    

    
    // Static page output
    
    static String renderPage(int type)
    {
        String html;
        SymphonyIoPsm entry;
        
        html = null;
        
        try
        {
            // A null argument picks the RandomAccessFile constructor; if it throws, the 'No
            // SymphonyIOPsm object' paragraph is returned.
            entry = new SymphonyIoPsm(null);
        }
        catch (Exception ex)
        {
            entry = null;
        }
        if (entry == null)
        {
            html = "<p>No SymphonyIOPsm object!</p>\n";
            
        }
        else
        {
            // 0 builds a table, 1 a list over psmFieldIds, and other values report the bad type.
            switch (type)
            {
                case 0:
                    html = FieldSet.buildTable(entry.fields, entry.getFieldIndexes(),"Symphony IO Psm");
                    break;
                case 1:
                    html = FieldSet.buildList(entry.fields, SymphonyIoPsm.psmFieldIds, "IOPsm","IOPsmList");
                    break;
                default:
                    html = "<p>Bad Type: " + type + "</p>\n";
                    break;
            }
        }
        
        return html;
    }
  
    
    
    // Field Storage Methods 
    
    boolean storeValue(int indices[], String val)
    {
        int ndx;
        boolean updateOnly;

        // The caller's last element is set to 0 in place; an empty array throws
        // ArrayIndexOutOfBoundsException.
        indices[indices.length-1] = 0;
        updateOnly = false;
        ndx = RevisionRange.findInstance(indices, fieldSpecs);
        
        // A non-negative result indexes fields directly and marks the record dirty; a miss is
        // logged only under flag 64.
        if (ndx >= 0)
        {
            dirty = true;
            fields[ndx].setValue(val);
            // Update on last field set:
            if (ndx == SymphonyIoPsm.indexSeven)
            {
                // indexSeven is 7, the highest slot, so true means the Health value was just
                // stored.
                updateOnly = true;
            }
        }
        else 
        {
            if (ConfigManager.hasFlags(64))
                Logger.log(90612, "SymphonyIOPsm.store() ILLEGAL INDEX: " + ndx);
        }
        
        return updateOnly;
    }



    @Override
    public final String toString()
    {
        return "SymphonyIOPsm [" + fields[1] + "]";
    }
}
