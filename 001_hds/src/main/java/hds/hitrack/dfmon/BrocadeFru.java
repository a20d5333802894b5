package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One FRU record belonging to a BrocadeSys. It is persisted in the DataStore and filled from
 * polled OID values.
 */
final class BrocadeFru extends DataObject
{
    private static final int ERROR_BASE = 40000;

    // FRU Name indexes (constants)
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

    // FRU Class labels (constants)

    private static String CLASS_COREBLADE = "Coreblade";
    private static String CLASS_CP        = "CP";

    // FRU Status labels (constants)

    private static String STATUS_ABSENT   = "Absent";

    // FRU Field Descriptions

    private static final String[] CLASS_NAMES =
    {
        null,               // 0
        "Other",
        "Unknown",
        "Chassis",
        "CP",
        "Other-CP",
        "Switchblade",
        "WWN",
        "Power Supply",
        "Fan",
        "Coreblade",
        "Applicationblade"
    };

    private static final String[] STATUS_NAMES =
    {
        null,       // status codes are 1-6
        "Other",
        "Unknown",
        "On",
        "Off",
        "Faulty",
        "Absent"
    };
    /**
     * Parallel to STATUS_NAMES; both arrays must keep the same length and index order.
     */
    private static final int[] STATUS_BITS =
    {
        4,      //unused
        2,      // Other
        2,      // Unknown
        1,      // On
        1,      // Off
        3,      // Faulty
        3       // Absent
    };

    /**
     * Fields shown in XML and list pages; field 0, the parent address, is left out. buildXml
     * assumes exactly eight entries.
     */
    private static final int[] FIELD_INDEXES = {1,2,3,4,5,6,7,8};

    private static final String TAG_NAME = "Fru";

    private static RevisionRange ROOT_NODE = new RevisionRange(BrocadeSys.sysDescrOid, 5);
    private static RevisionRange PARENT_NODE = new RevisionRangeFactory(ROOT_NODE, 1);

    // for dfmon, the FRU index is always 0
    static final RevisionRange[] FRU_NODES =
    {
        new RevisionRangeImpl(PARENT_NODE, 1, 2),
        new RevisionRangeImpl(PARENT_NODE, 2, 3),
        new RevisionRangeImpl(PARENT_NODE, 3, 4),
        new RevisionRangeImpl(PARENT_NODE, 4, 5),
        new RevisionRangeImpl(PARENT_NODE, 5, 6),
        new RevisionRangeImpl(PARENT_NODE, 6, 7),
        new RevisionRangeImpl(PARENT_NODE, 7, 8)
    };

    /**
     * -1 means no countdown is running, 0 means the countdown expired and status was set to
     * Absent, and a positive value counts the checks still left.
     */
    private int remaining;  // a counter after a timeout has been detected.

    /**
     * Creates a new record and writes it under DataStore.lock, so the handle and the first write
     * are not interleaved with other store access.
     */
    BrocadeFru(int index, BrocadeSys system)
    {
        super('3');
        this.parent = system;
        synchronized(DataStore.lock)
        {
            position = DataStore.findSpace(entryType);
            createFields();
            ((ParentAddressField)fields[0]).setValue(system.getAddress());
            ((IndexField)fields[1]).setValue(index);
            DataStore.writeRecord(this);
        }
        initFields();
    }
    /**
     * Loads a stored record; system stays null until restoreParent runs.
     */
    BrocadeFru(RandomAccessFile ds) throws IOException
    {
        super('3');
        parent = null; // will be set when we crosslink w/in DataStore
        createFields();
        FieldSet.read(fields, ds);
        initFields();
    }

    private void initFields()
    {
        // Gives a default label from the index only when no label is set.
        ifIndex = getValue(1);
        if (name == null || name.length() <= 0)name = "FRU ["+fields[1]+"]";
        slotIndex = 2;
    }
    private void createFields()
    {
        // Field positions are fixed: 2 is Class and 3 is Status, as read in checkPresence and
        // toString. Stored records depend on this order.
        fields = new FieldSet[9];
        fields[0] = new ParentAddressField("Parent DataStore Address");// parent DataObject's handle
        fields[1] = new IndexField("Index");
        fields[2] = new EnumField("Class", BrocadeFru.CLASS_NAMES);
        fields[3] = new EnumField("Status", BrocadeFru.STATUS_NAMES, BrocadeFru.STATUS_BITS);
        fields[4] = new IndexField("Object Num");
        fields[5] = new TextField("Supplier",30);
        fields[6] = new TextField("Part Number",30);
        fields[7] = new TextField("Serial",30);
        fields[8] = new TextField("Revision Code",30);
        dirty = false;
        remaining = -1; // -1=inactive,0=just expired,xx=remaining
    }

    @Override
    final int[] getFieldIndexes(){return new int[]{1,2,3,4,5,6,7,8};}
    @Override
    final void onLoaded()
    {
        // fields[0] must hold the handle of a BrocadeSys, or this cast fails.
        parent = (BrocadeSys)DataStore.getSpecific2(fields[0].getValue());
        parent.attach(slotIndex, this);
    }
    @Override
    final String toXml()
    {
        StringBuffer buff = new StringBuffer(1000);
        buff.append("<Fru>\r\n");
        for(int i=0; i<8; ++i)
        {
            buff.append(ByteUtils.toXml(fields[FIELD_INDEXES[i]]));
        }
        buff.append("</Fru>\r\n");
        return buff.toString();
    }
    @Override
    final byte[] getRawData(){return null;}

    @Override
    protected final boolean takeDirty()
    {
        // dirty means a value was polled since the last check. A Coreblade or CP on a DCX switch
        // that misses polls is still reported present while it counts down. Example with
        // absentCount 3: misses 1 to 3 count 3, 2, 1, and the 4th miss sets Absent. Any poll
        // resets the countdown.
        boolean yes = this.dirty;
        if (!yes
            && (CLASS_COREBLADE.equals(getField(2))
            || CLASS_CP.equals(getField(2)))
            && parent.getProperty(6).startsWith("DCX"))
        {
            // if this object is a Coreblade or CP, AND
            // if this host is a DCX class switch,
            // then this blade, while not ABSENT, counts down a timeout
            // after which it is marked ABSENT
            if (!STATUS_ABSENT.equalsIgnoreCase(getField(3)))
            {
                switch(remaining)
                {
                case -1:  // first entry
                    remaining = BrocadeSys.absentCount;
                    // A count of zero or less leaves the decision to the base class.
                    if (remaining <= 0)
                    {
                        remaining = -1;
                        return super.takeDirty();
                    }
                    if (remaining == 1)
                    {
                        // no countdown, mark absent at once
                        setField(3, STATUS_ABSENT);
                        --remaining;
                    }
                    break;
                case 0: // previously absent
                    break;
                case 1: // timed out, now absent
                    setField(3, STATUS_ABSENT);
                    --remaining;
                    break;
                default:
                    --remaining;
                }
            }
            yes = true;
        }
        else
        {
            remaining = -1;
        }
        // Cleared so the next check sees only values polled after this one.
        dirty = false;
        return yes;
    }

    /**
     * Render the field descriptions of a FRU as HTML.
     */
    static String renderPage(int whichKind)
    {
        BrocadeFru pseudo = null;
        // Any exception leaves pseudo null, which returns the fallback paragraph.
        try{pseudo = new BrocadeFru(null);}catch(Exception e){}
        if (pseudo == null) return "<p>No BrocadeFru object!</p>\n";
        switch(whichKind)
        {
        case 0: // display object
            return FieldSet.render(pseudo.fields, pseudo.getFieldIndexes(),
                "Brocade FRU");

        case 1: // display List
            return FieldSet.renderIndexed(pseudo.fields, FIELD_INDEXES,
                "Fru",
                "FruList");
        }
        return "<p>Bad Type: "+whichKind+"</p>\n";
    }

    /**
     * Store a polled value in this object.
     *
     *@param indexes   the OID indexes of the value
     *@param value     the value to store
     *@return true if fully populated
     */
    final boolean storeValue(int[] indexes, String value)
    {
        int index;
        // Overwrites the caller's last index with 0 so it matches the single FRU instance in
        // FRU_NODES.
        indexes[indexes.length-1] = 0; // only one FRU object
        if ((index = RevisionRange.findInstance(indexes, FRU_NODES)) >= 0)
        {
            super.dirty = true;
            parent.checkRetries(true);
            fields[index].setValue(value);
            // Revision Code is field 8, the last field, so storing it marks the object complete.
            return index == 8; // revision
        }
        // Unmatched OIDs are logged only when setting flag 64 is on.
        if (Settings.hasFlags(64))
            Logger.log(40612, "BrocadeFru.store() ILLEGAL INDEX: "+index);
        return parent.checkRetries(false);
    }
    @Override
    public final String toString()
    {
        return "FRU: "+getField(2)+" ("+getField(4)+")";
    }
}
