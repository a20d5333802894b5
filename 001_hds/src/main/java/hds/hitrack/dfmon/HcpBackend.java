/*
 * Models one backend switch of a system as a persisted record of five fields: parent record
 * address, index, type, IP address and a status enum. Constructing with a parent allocates and
 * writes a store record at once. One read from a file has no parent until onLoaded resolves the
 * saved address and registers it in the parent's slot 5. Incoming values arrive through
 * storeValue, which matches a property path to a field and marks the record dirty, while toXml and
 * renderHtml expose the fields as XML and HTML.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class HcpBackend
        extends DataObject {
    private static final int                           CONNECT_TIMEOUT =
            90000;
    private static int                                 STATE_UNAVAILABLE
            = 0;
    private static int STATE_UNHEALTHY = STATE_UNAVAILABLE + 1;
    private static int STATE_HEALTHY = STATE_UNHEALTHY + 1;
    private static int STATE_SLOT_3 = STATE_HEALTHY + 1;
    private static int STATE_SLOT_4 = STATE_SLOT_3 + 1;
    private static int STATE_SLOT_5 = STATE_SLOT_4 + 1;
    /**
     * Names pair by position with statusLevels: Unavailable and Unhealthy get level 3, Healthy
     * level 1.
     */
    private static final String[]                      statusNames =
        { "Unavailable", "Unhealthy", "Healthy" };
    private static final int[]                         statusLevels =
        { 3, 3, 1 };
    private static final int[]                         childIndexes =
        { 1, 2, 3, 4 };
    private static final String                        switchTag =
        "BackendSwitch";

    static final RevisionRange                             rootProperty =
            new RevisionRange(HcpSystem.backendRoot, 1);

    private static RevisionRange switchProperty =
        new RevisionRangeFactory(HcpBackend.rootProperty, 1);

    /**
     * Each range pairs a column under switchProperty with a constant of equal value: 2 with Type,
     * 3 with IP Address, 4 with Status. storeValue uses the matched result directly as a field
     * index.
     */
    static final RevisionRange[]                           switchProperties =
        {
        new RevisionRangeImpl(HcpBackend.switchProperty, 2,
                      HcpBackend.STATE_HEALTHY), new RevisionRangeImpl(HcpBackend.
                switchProperty, 3, HcpBackend.STATE_SLOT_3),
        new RevisionRangeImpl(HcpBackend.switchProperty, 4, HcpBackend.STATE_SLOT_4) };

    HcpBackend(int index, HcpSystem parent) {
        super('Æ');
        this.parent = parent;
        // Space finding, field setup and the first write run as one step with respect to other
        // code holding the same lock, so the position found is the one written.
        synchronized (DataStore.lock) {
            position = DataStore.findSpace(entryType);
            createChildren();
            ((AddressField) fields[0]).setAddress(parent.getAddress());
            ((IntField) fields[1]).setInt(index);
            DataStore.writeRecord(this);
        }
        // Runs after field 1 holds the index, because the cached name is built from it.
        initState();
    }

    /**
     * Rebuilds a stored switch from the file; the parent stays null until onLoaded.
     */
    HcpBackend(RandomAccessFile file) throws IOException {
        super('Æ');
        this.parent = null;
        createChildren();
        FieldSet.readFields(fields, file);
        initState();
    }

    /**
     * Sets ifIndex from field 1, caches the display name and fixes slot 5, which onLoaded uses to
     * register with the parent.
     */
    private void initState() {
        ifIndex = setDefaultType(1);
        name = toString();
        slotIndex = 5;
    }

    private void createChildren() {
        fields = new FieldSet[5];
        fields[0] = new AddressField("Parent DataStore Address"); // 0
        fields[1] = new IntField("Index"); // 1
        fields[2] = new StringField("Type", 30); // 2
        fields[3] = new StringField("IP Address", 20); // 3
        fields[4] = new EnumField("Status", statusNames, statusLevels); // 4
    }

    @Override
    final int[] getFieldIndexes() {
        // selects all the children but the first
        return new int[] { 1, 2, 3, 4 };
    }

    @Override
    final void onLoaded() {
        // Resolves the parent from the store address saved in field 0.
        parent =
                (HcpSystem) DataStore.
                        getSpecific2(fields[0].longValue());
        parent.addChild(slotIndex, this);
    }

    @Override
    final String toXml() {
        StringBuffer b = new StringBuffer(1000);
        b.append("<" + switchTag + ">\r\n");
        // skip first, which is parent address.
        for (int i = 0; i < 4; i++) {
            int f = childIndexes[i];
            b.append(StringUtil.fieldXml(fields[f]));
        }
        b.append("</" + switchTag + ">\r\n");
        return b.toString();
    }

    @Override
    final byte[] getRawData() {
        return null;
    }

    static String renderHtml(int type) {
        HcpBackend infiniPort = null;
        try {
            // Builds a throwaway instance only to reach its field layout; any exception from
            // construction is swallowed and leads to the fallback paragraph.
            infiniPort = new HcpBackend(null);
        } catch (Exception ex) {
        }
        if (infiniPort == null) {
            return "<p>No HcpBackend object!</p>\n";
        }
        // Type 0 renders a field table, type 1 a list of fields 1 to 4; any other value yields an
        // error paragraph.
        switch (type) {
            case 0:
                return FieldSet.toHtmlTable(infiniPort.fields,
                                          infiniPort.getIndexes(),
                                          "Hcp Backend(Switch)");
            case 1:
                return FieldSet.toHtmlList(infiniPort.fields,
                                          childIndexes,
                                          switchTag, "BackendList");
            default:
                return "<p>Bad Type: " + type + "</p>\n";
        }
    }

    final boolean storeValue(int[] fullPath, String value) {
        // Zeroes the last element of the caller's own array before matching, so matching ignores
        // what it held and the caller sees the change.
        fullPath[fullPath.length - 1] = 0;
        int index;
        if ((index = RevisionRange.findInstance(fullPath,
                                            switchProperties)) >= 0) {
            dirty = true;
            fields[index].setValue(value);
            // STATE_SLOT_4 is 4, the Status field, so true comes back only when the status column
            // was stored.
            if (index == STATE_SLOT_4) {
                return true;
            }
            return false;
        }
        // Reached when no range matched; with flag 64 set the negative result is logged.
        if (ConfigManager.hasFlags(64)) {
            Logger.log(90612,
                                 "HcpBackend.store() ILLEGAL INDEX: " +
                                         index);
        }
        return false;
    }

    @Override
    public final String toString() {
        return "Backend Switch: (" + fields[1] + ')';
    }
}
