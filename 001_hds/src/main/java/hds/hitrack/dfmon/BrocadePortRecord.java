package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One row of the Brocade switch FC port table (SW-MIB swFCPortTable, 1.3.6.1.4.1.1588.2.1.1.1.6.2.1),
 * laid out like FibreIFace; BrocadeSys keeps these as its port kind.
 */
final class BrocadePortRecord extends DataObject {
    private static final String[] phyStateNames = { "Unknown", "No Card", "No Transceiver", "Laser Fault", "No Light",
        "No Sync", "In Sync", "Port Fault", "Diag Fault", "Lock Ref", "Validating", "Invalid Module" };
    private static final String[] opStatusNames = { "Unknown", "Online", "Offline", "Testing", "Faulty" };
    /** Fields for XML and list output; 0, the parent address, is left out. */
    private static final int[] listedFields = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
    private static final int NAME = 11;

    private static RevisionRange portEntry = new RevisionRangeFactory(new RevisionRangeFactory(BrocadeSys.sysUpTimeOid, 2), 1);
    /** Port table columns walked for each row, mapped to fields 1 to 10 (Index, states, counters, WWN, speed, name). */
    static final RevisionRange[] indexMatchers = {
        new RevisionRangeImpl(portEntry, 1, 1), new RevisionRangeImpl(portEntry, 3, 2), new RevisionRangeImpl(portEntry, 4, 3),
        new RevisionRangeImpl(portEntry, 5, 4), new RevisionRangeImpl(portEntry, 19, 5), new RevisionRangeImpl(portEntry, 23, 6),
        new RevisionRangeImpl(portEntry, 25, 7), new RevisionRangeImpl(portEntry, 31, 8), new RevisionRangeImpl(portEntry, 32, 9),
        new RevisionRangeImpl(portEntry, 33, NAME) };

    BrocadePortRecord(int index, BrocadeSys parent) {
        super('2');
        this.parent = parent;
        synchronized(DataStore.lock) {
            position = DataStore.findSpace(entryType);
            createFields();
            ((AddressField) fields[0]).setValue(parent.getPosition());
            ((IntField) fields[1]).setValue(index);
            DataStore.writeRecord(this);
        }
        initDefaults();
    }

    BrocadePortRecord(RandomAccessFile f) throws IOException {
        super('2');
        parent = null; // set by onLoaded
        createFields();
        FieldSet.readFields(fields, f);
        initDefaults();
    }

    private void initDefaults() {
        name = "Port [" + fields[1] + "]";
        ifIndex = (int) fields[1].getValue();
        slotIndex = 1; // the parent's port list
    }

    private void createFields() {
        fields = new FieldSet[12];
        fields[0] = new AddressField("Parent DataStore Address");
        fields[1] = new IntField("Index");
        fields[2] = new EnumField("Physical State", phyStateNames);
        fields[3] = new EnumField("Operational Status", opStatusNames);
        fields[4] = new EnumField("Admin Status", opStatusNames);
        fields[5] = new IntField("CRC Errors");
        fields[6] = new IntField("Encoding Errors");
        fields[7] = new IntField("Class 3 Discards");
        fields[8] = new StringField("WWN", 30, 2);
        fields[9] = new StringField("Speed", 20, 2);
        fields[10] = new IntField("Virtual Fabric");
        fields[NAME] = new StringField("Name", 60, 2);
        ((IntField) fields[10]).setValue(-1);
        dirty = false;
    }

    /** Virtual fabric whose context the row was read in; -1 when the switch has none. */
    final void setContextIndex(int context) {
        if (fields[10].getValue() != context) {
            ((IntField) fields[10]).setValue(context);
            dirty = true;
        }
    }

    @Override
    final int[] getFieldIndexes() {
        return listedFields.clone();
    }

    @Override
    final void onLoaded() {
        parent = (BrocadeSys) DataStore.getSpecific2(fields[0].asLong());
        parent.addSubObject(slotIndex, this);
    }

    @Override
    final String toXml() {
        StringBuffer buf = new StringBuffer(1000);
        buf.append("<Port>\r\n");
        for (int i : listedFields)
            buf.append(StringUtil.toXmlField(fields[i]));
        buf.append("</Port>\r\n");
        return buf.toString();
    }

    @Override
    final byte[] getRawData() {
        return null;
    }

    /** Record layout page: 0 the field table, 1 the list of reported fields. */
    static String renderPage(int type) {
        BrocadePortRecord instance;
        try {
            instance = new BrocadePortRecord((RandomAccessFile) null);
        } catch (Exception ex) {
            return "<p>No BrocadePort object!</p>\n";
        }
        switch (type) {
            case 0:
                return FieldSet.renderTable(instance.fields, instance.getFieldIndexes(), "PortTable");
            case 1:
                return FieldSet.renderList(instance.fields, listedFields, "Port", "PortList");
            default:
                return "<p>Bad Type: " + type + "</p>\n";
        }
    }

    /** Stores a walked column; true once the row's last column (the name) is stored. */
    final boolean storeValue(int[] oid, String value) {
        oid[oid.length - 1] = 0; // rows match their column's entry
        int index = RevisionRange.findInstance(oid, indexMatchers);
        if (index < 0) {
            if (ConfigManager.hasFlags(64))
                Logger.log(90612, "BrocadePort.store() ILLEGAL INDEX: " + index);
            return false;
        }
        dirty = true;
        fields[index].setValue(value);
        return index == NAME;
    }

    @Override
    public final String toString() {
        return "BrocadePort: " + describeField(1);
    }
}
