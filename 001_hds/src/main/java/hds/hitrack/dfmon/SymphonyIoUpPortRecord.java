package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Up-link (PCIe upstream) port of a Symphony I/O expansion unit; laid out like SymphonyIoFan. */
final class SymphonyIoUpPortRecord extends DataObject
{
    /** Fields written to XML and to the list page; field 0, the parent address, is left out. */
    private static final int[] PRINTED = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
    private static final int LAST_FIELD = 10;

    static final RevisionRange rootSpec = new RevisionRangeFactory(PzSystemData.SERIAL_PARENT_FIELD, 1);
    private static RevisionRange slotSpec = new RevisionRangeFactory(new RevisionRange(rootSpec, 2), 1); // rows
    /** Presence column that PzSystemData asks for each port up to the UpPort count. */
    static final RevisionRange statusSpec = new RevisionRange(slotSpec, 2);
    private static RevisionRange errorSpec = new RevisionRangeFactory(new RevisionRange(new RevisionRange(PzSystemData.SERIAL_PARENT_FIELD, 2), 1), 1);
    /** Slot columns 3 to 7 fill fields 2 to 6, error columns 2 to 5 fill fields 7 to 10. */
    static final RevisionRange[] fieldSpecs =
    {
        new RevisionRangeImpl(slotSpec, 3, 2),
        new RevisionRangeImpl(slotSpec, 4, 3),
        new RevisionRangeImpl(slotSpec, 5, 4),
        new RevisionRangeImpl(slotSpec, 6, 5),
        new RevisionRangeImpl(slotSpec, 7, 6),
        new RevisionRangeImpl(errorSpec, 2, 7),
        new RevisionRangeImpl(errorSpec, 3, 8),
        new RevisionRangeImpl(errorSpec, 4, 9),
        new RevisionRangeImpl(errorSpec, 5, 10)
    };

    SymphonyIoUpPortRecord(int slot, PzSystemData parent)
    {
        super('F');
        this.parent = parent;
        synchronized (DataStore.lock)
        {
            position = DataStore.findSpace(entryType);
            initFields();
            ((AddressField) fields[0]).setValue(parent.getPosition());
            ((IntField) fields[1]).setValue(slot);
            DataStore.writeRecord(this);
        }
        initClient();
    }

    SymphonyIoUpPortRecord(RandomAccessFile file) throws IOException
    {
        super('F');
        parent = null; // set by onLoaded
        initFields();
        FieldSet.readFields(fields, file);
        initClient();
    }

    private void initClient()
    {
        name = toString();
        slotIndex = UPPORT_LIST_ID;
    }

    /** List of the parent that holds up ports. */
    private static final int UPPORT_LIST_ID = 3;

    private void initFields()
    {
        fields = new FieldSet[LAST_FIELD + 1];
        fields[0] = new AddressField("Parent DataStore Address");
        fields[1] = new IntField("Index");
        fields[2] = new EnumField("Group", PzSystemData.GROUP_LABELS);
        fields[3] = new IntField("Slot Number");
        fields[4] = new EnumField("Status", PzSystemData.POWER_LABELS);
        fields[5] = new EnumField("Health", PzSystemData.HEALTH_LABELS, PzSystemData.STATUS_LABEL_MAP);
        fields[6] = new IntField("Link Width");
        fields[7] = new IntField("Receiver Errors");
        fields[8] = new IntField("Bad TLP Errors");
        fields[9] = new IntField("Bad DLLP Errors");
        fields[10] = new IntField("Replay Timer Timeout Errors");
    }

    @Override
    int[] getFieldIndexes()         { return PRINTED.clone(); }

    @Override
    void onLoaded()
    {
        parent = (PzSystemData) DataStore.getSpecific2(fields[0].getValue());
        parent.addSubObject(slotIndex, this);
    }

    @Override
    String toXml()
    {
        StringBuffer sb = new StringBuffer(1000);
        sb.append("<IOUpPort>\r\n");
        for (int i : PRINTED)
            sb.append(ByteUtils.fieldToXml(fields[i]));
        sb.append("</IOUpPort>\r\n");
        return sb.toString();
    }

    @Override
    byte[] getRawData()    { return null; }

    /** Record layout page: 0 the field table, 1 the list of reported fields. */
    static String describe(int type)
    {
        SymphonyIoUpPortRecord entry;
        try { entry = new SymphonyIoUpPortRecord((RandomAccessFile) null); }
        catch (Exception ex) { return "<p>No SymphonyIOUpPort object!</p>\n"; }
        switch (type)
        {
            case 0: return FieldSet.buildTable(entry.fields, entry.getFieldIndexes(), "Symphony IO UpPort");
            case 1: return FieldSet.buildList(entry.fields, PRINTED, "IOUpPort", "IoUpPortList");
            default: return "<p>Bad Type: " + type + "</p>\n";
        }
    }

    /** Stores a polled column value; true when the last mapped field arrives, so the record is written back. */
    boolean storeValue(int indices[], String val)
    {
        indices[indices.length - 1] = 0; // rows match their column's entry
        int ndx = RevisionRange.findInstance(indices, fieldSpecs);
        if (ndx < 0)
        {
            if (ConfigManager.hasFlags(64)) Logger.log(90612, "SymphonyIOUpPort.store() ILLEGAL INDEX: " + ndx);
            return false;
        }
        dirty = true;
        fields[ndx].setValue(val);
        return ndx == LAST_FIELD;
    }

    @Override
    public final String toString()
    {
        return "SymphonyIOUpPort [" + fields[1] + "]";
    }
}
