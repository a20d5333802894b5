/*
 * Holds one IO PCIe status row linked to a PzSystemData parent. Field 0 keeps the parent's
 * DataStore address and field 1 the slot. Fields 2 to 16, the type, group, slot number, status and
 * eleven error counters, are filled by storeValue through fieldSpecs. New records are created and
 * written under DataStore.lock. Stored records are read back from an index file and attached to
 * their parent in onLoaded. toXml and both renderPage forms cover fields 1 to 16.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
* Symphony system IO PCIe status record.
*/
final class SymphonyIoPcie extends DataObject
{
    private static final int RECORD_TIMEOUT      = 300 * 300;

    // Table index values:
    private static int indexZero         = 0;
    private static int indexOne          = 1;
    private static int indexTwo          = 2;
    private static int indexThree        = 3;
    private static int indexFour         = 4;
    private static int indexFive         = 5;
    private static int indexFiveAlt      = 5;
    private static int indexSix          = 6;
    private static int indexSeven        = 7;
    private static int indexEight        = 8;
    private static int indexNine         = 9;
    private static int indexTen          = 10;
    private static int indexEleven       = 11;
    private static int indexTwelve       = 12;
    private static int indexThirteen     = 13;
    private static int indexFourteen    = 14;
    private static int indexFifteen      = 15;
    private static int indexSixteen      = 16;
    private static int indexSeventeen    = 17;

    private static String[] typeNames =
    {
        null, "Gigbit Ethernet", "Fibre Channel", null, "Serial Attached SCSI", null, null, "Unknown"
    };

    /**
     * Slots written by toXml and by renderPage's list form; the parent address in slot 0 is
     * excluded.
     */
    private static int[] pcieFieldIds =
    {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16
    };

    private static final String TAG = "IOPcie";

    // MIB objects:
    static final RevisionRange rootSpec = new RevisionRangeFactory(PzSystemData.CHASSIS_ID_PARENT_FIELD, 1);
    private static RevisionRange groupSpec = new RevisionRange(rootSpec, 2); // table
    private static RevisionRange slotSpec = new RevisionRangeFactory(groupSpec, 1); // rows
    private static RevisionRange baseSpec = new RevisionRange(PzSystemData.CHASSIS_ID_PARENT_FIELD, 2);
    private static RevisionRange validSpec = new RevisionRange(baseSpec, 1);
    /**
     * errorSpec, reached through baseSpec and validSpec, parents columns 3 to 14, which fill
     * fields 5 to 16; slotSpec columns 2 to 4 fill fields 2 to 4.
     */
    private static RevisionRange errorSpec = new RevisionRangeFactory(validSpec, 1);
    static final RevisionRange statusSpec = new RevisionRange(errorSpec, 2);
    // MIB instances mapped to field indexes:
    static final RevisionRange[] fieldSpecs =
    {
        new RevisionRangeImpl(slotSpec, 2, indexTwo),
        new RevisionRangeImpl(slotSpec, 3, indexThree),
        new RevisionRangeImpl(slotSpec, 4, indexFour),
        new RevisionRangeImpl(errorSpec, 3, indexFive),
        new RevisionRangeImpl(errorSpec, 4, indexSix),
        new RevisionRangeImpl(errorSpec, 5, indexSeven),
        new RevisionRangeImpl(errorSpec, 6, indexEight),
        new RevisionRangeImpl(errorSpec, 7, indexNine),
        new RevisionRangeImpl(errorSpec, 8, indexTen),
        new RevisionRangeImpl(errorSpec, 9, indexEleven),
        new RevisionRangeImpl(errorSpec, 10, indexTwelve),
        new RevisionRangeImpl(errorSpec, 11, indexThirteen),
        new RevisionRangeImpl(errorSpec, 12, indexFourteen),
        new RevisionRangeImpl(errorSpec, 13, indexFifteen),
        new RevisionRangeImpl(errorSpec, 14, indexSixteen)
    };



    ///////////////////////////////////////////////////////////////////////////
    // Constructors

    SymphonyIoPcie(int slot, PzSystemData parent)
    {
        // Inside the lock the space is claimed, the fields are built, the parent address and slot
        // are filled, and the record is written, so the stored copy already holds both values.
        super('E');
        this.parent = parent;
        synchronized (DataStore.lock)
        {
            position = DataStore.findSpace(entryType);
            initFields();
            ((AddressField) fields[0]).setValue(parent.getAddress());
            ((IntField) fields[1]).setValue(slot);
            DataStore.writeRecord(this);
        }
        // Needs field 1 set, since it derives ifIndex and the name from it.
        initClient();
    }



    SymphonyIoPcie(RandomAccessFile idx) throws IOException
    {
        super('E');
        // Left null here and resolved in onLoaded from field 0.
        parent = null;
        initFields();
        FieldSet.readFields(fields, idx);
        initClient();
    }



    private void initClient()
    {
        // slotIndex 2 is the position passed to the parent's attach in onLoaded.
        ifIndex = getValue(1);
        name = toString();
        slotIndex = 2;
    }



    private void initFields()
    {
        // Seventeen slots; the highest, 16, is the one whose store makes storeValue return true.
        fields = new FieldSet[17];
        fields[0] = new AddressField("Parent DataStore Address");
        fields[1] = new IntField("Index");
        fields[2] = new EnumField("Type", typeNames);
        fields[3] = new EnumField("Group", PzSystemData.GROUP_LABELS);
        fields[4] = new IntField("Slot Number");
        fields[5] = new EnumField("Status", PzSystemData.POWER_LABELS);
        fields[6] = new IntField("Receiver Errors");
        fields[7] = new IntField("FC Update Timeout Errors");
        fields[8] = new IntField("ECRC Errors");
        fields[9] = new IntField("Poisoned TLP Errors");
        fields[10] = new IntField("Bad TPL Errors");
        fields[11] = new IntField("Bad LLP Errors");
        fields[12] = new IntField("ReplayNum Rollover Errors");
        fields[13] = new IntField("Replay Timer Timeout Errors");
        fields[14] = new IntField("Rx Nack Dllp Count");
        fields[15] = new IntField("RxNg Deframing Pattern Event Count");
        fields[16] = new IntField("RxNg Deframing Pattern Buffer Overflow Count");
    }



    ///////////////////////////////////////////////////////////////////////////
    // ArrayItem Methods

    @Override
    int[] getFieldIndexes()         { return new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }; }

    @Override
    void onLoaded()
    {
        // Casts the record found at the stored address; a null result makes attach throw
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
        sb.append("<IOPcie>\r\n");
        for(int ii=0; ii<SymphonyIoPcie.pcieFieldIds.length; ii++)
        {
            // Appends fields 1 to 16 in pcieFieldIds order between IOPcie tags.
            sb.append(ByteUtils.fieldToXml(fields[SymphonyIoPcie.pcieFieldIds[ii]]));
        }
        sb.append("</IOPcie>\r\n");

        return sb.toString();
    }


    @Override
    byte[] getRawData()    { return null; }



    ///////////////////////////////////////////////////////////////////////////
    // Static page output

    static String renderPage(int type)
    {
        String html;
        SymphonyIoPcie entry;

        html = null;

        try
        {
            // With a null argument the RandomAccessFile constructor is chosen, and any exception
            // it raises turns into the 'No SymphonyIOPcie object' paragraph.
            entry = new SymphonyIoPcie(null);
        }
        catch (Exception ex)
        {
            entry = null;
        }
        if (entry == null)
        {
            html = "<p>No SymphonyIOPcie object!</p>\n";

        }
        else
        {
            // 0 gives a table over getFieldIndexes, 1 a list over pcieFieldIds; anything else
            // reports the bad type value.
            switch (type)
            {
                case 0:
                    html = FieldSet.buildTable(entry.fields, entry.getFieldIndexes(),"Symphony IO Pcie");
                    break;
                case 1:
                    html = FieldSet.buildList(entry.fields, SymphonyIoPcie.pcieFieldIds, "IOPcie","IOPcieList");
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

        // Zeroes the caller's final element in place before the lookup; an empty array throws
        // ArrayIndexOutOfBoundsException.
        indices[indices.length-1] = 0;
        updateOnly = false;
        ndx = RevisionRange.findInstance(indices, fieldSpecs);

        // A match writes the value into that slot and sets dirty; no match is logged only when
        // flag 64 is set.
        if (ndx >= 0)
        {
            dirty = true;
            fields[ndx].setValue(val);
            // Update on last field set:
            if (ndx == SymphonyIoPcie.indexSixteen)
            {
                // indexSixteen is 16, the final slot, so true is returned only when the last error
                // counter arrives.
                updateOnly = true;
            }
        }
        else
        {
            if (ConfigManager.hasFlags(64))
                Logger.log(90612, "SymphonyIOPcie.store() ILLEGAL INDEX: " + ndx);
        }

        return updateOnly;
    }



    @Override
    public final String toString()
    {
        return "SymphonyIOPcie [" + fields[1] + "]";
    }
}
