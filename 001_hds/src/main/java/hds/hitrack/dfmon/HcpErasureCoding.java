/*
 * Models one erasure-coding topology of a system as a persisted record of ten fields: parent
 * address, index, topology name, state, protection and read status enums, data and parity chunk
 * counts, topology type and object count. Creating it with a parent allocates and writes a store
 * record, while reading it from a file defers the parent lookup to onLoaded, which registers it in
 * the parent's slot 8. storeValue matches an incoming property path against eight column ranges
 * and writes the value into the field of the same number. toXml and renderHtml expose the fields,
 * the latter through a private template instance that reads no file and takes no store space.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class HcpErasureCoding
        extends DataObject {
    private static final int                           LOG_CODE_BASE =
            90000;
    private static int                                 STATE_SLOT_0
            = 0;
    private static int STATE_SLOT_1 = STATE_SLOT_0 + 1;
    private static int STATE_SLOT_2 = STATE_SLOT_1 + 1;
    private static int STATE_SLOT_3 = STATE_SLOT_2 + 1;
    private static int STATE_SLOT_4 = STATE_SLOT_3 + 1;
    private static int STATE_SLOT_5 = STATE_SLOT_4 + 1;
    private static int STATE_SLOT_6 = STATE_SLOT_5 + 1;
    private static int STATE_SLOT_7 = STATE_SLOT_6 + 1;
    private static int STATE_SLOT_8 = STATE_SLOT_7 + 1;
    private static int STATE_SLOT_9 = STATE_SLOT_8 + 1;
    private static int STATE_SLOT_10 = STATE_SLOT_9 + 1;
    private static String[]                            stateNames =
        { "Unknown", "Active", "Retiring", "Retired" };
    private static String[]                            protectionNames =
        {
        "Healthy", "Vulnerable", "Broken", "Retiring", "Retired", "Unknown"
    };
    private static String[]                            readStatusNames =
        { "Healthy", "Vulnerable", "Broken", "Retired", "Unknown" };
    private static String[]                            topologyNames =
        { "Unknown", "Ring", "Fully Connected" };
    /**
     * Pairs by position with protectionNames: Healthy 1, Vulnerable 2, Broken 3, Retiring and
     * Retired 1, Unknown 4.
     */
    private static final int[]                         protectionLevels =
        {
        1, 2, 3, 1, 1,
        4
    };
    /**
     * Pairs by position with readStatusNames: Healthy 1, Vulnerable 2, Broken 3, Retired 1,
     * Unknown 4.
     */
    private static final int[]                         readLevels =
        {
        1, 2, 3, 1, 4
    };
    /**
     * Every field except the parent address, in the order toXml and the list rendering emit them.
     */
    private static final int[]                         allChildIndexes =
        { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
    private static final String                        erasureCodingTag =
        "ErasureCoding";
    static final RevisionRange rootProperty =
            new RevisionRange(HcpSystem.erasureCodingRoot, 1);
    private static RevisionRange erasureProperty =
        new RevisionRangeFactory(HcpErasureCoding.rootProperty, 1);
    private static RevisionRange                           selector2 =
            new RevisionRangeImpl(HcpErasureCoding.erasureProperty, 2,
                          HcpErasureCoding.STATE_SLOT_2);
    private static RevisionRange selector3 =
        new RevisionRangeImpl(HcpErasureCoding.erasureProperty, 3,
                      HcpErasureCoding.STATE_SLOT_3);
    private static RevisionRange selector4 =
        new RevisionRangeImpl(HcpErasureCoding.erasureProperty, 4,
                      HcpErasureCoding.STATE_SLOT_4);
    private static RevisionRange selector5 =
        new RevisionRangeImpl(HcpErasureCoding.erasureProperty, 5,
                      HcpErasureCoding.STATE_SLOT_5);
    private static RevisionRange selector6 =
        new RevisionRangeImpl(HcpErasureCoding.erasureProperty, 6,
                      HcpErasureCoding.STATE_SLOT_6);
    private static RevisionRange selector7 =
        new RevisionRangeImpl(HcpErasureCoding.erasureProperty, 7,
                      HcpErasureCoding.STATE_SLOT_7);
    private static RevisionRange selector8 =
        new RevisionRangeImpl(HcpErasureCoding.erasureProperty, 8,
                      HcpErasureCoding.STATE_SLOT_8);
    private static RevisionRange selector9 =
        new RevisionRangeImpl(HcpErasureCoding.erasureProperty, 9,
                      HcpErasureCoding.STATE_SLOT_9);
    /**
     * Columns 2 to 9 under erasureProperty, each built with the STATE_SLOT constant of equal
     * value, so a match on column n fills field n; for example column 6 fills Data Chunks Count.
     */
    static final RevisionRange[]                           selectors =
        {
        HcpErasureCoding.selector2, HcpErasureCoding.selector3,
        HcpErasureCoding.selector4, HcpErasureCoding.selector5,
        HcpErasureCoding.selector6, HcpErasureCoding.selector7,
        HcpErasureCoding.selector8, HcpErasureCoding.selector9
    };

    HcpErasureCoding(int index, HcpSystem parent) {
        super('É');
        this.parent = parent;
        // Space finding, field setup and the first write run as one step with respect to other
        // code holding the same lock.
        synchronized (DataStore.lock) {
            position = DataStore.findSpace(entryType);
            createChildren();
            ((AddressField) fields[0]).setAddress(parent.getAddress());
            ((IntField) fields[1]).setInt(index);
            DataStore.writeRecord(this);
        }
        initState();
    }

    HcpErasureCoding(RandomAccessFile file) throws IOException {
        super('É');
        this.parent = null;
        createChildren();
        FieldSet.readFields(fields, file);
        initState();
    }

    /**
     * Builds only the empty field layout, with no store position, file read or parent, so
     * renderHtml can describe the columns.
     */
    private HcpErasureCoding() {
        super('É');
        this.parent = null;
        createChildren();
    }

    /**
     * Runs after the fields are filled, because toString reads field 1 for the cached name; slot 8
     * is where onLoaded registers this object with its parent.
     */
    private void initState() {
        ifIndex = setDefaultType(1);
        name = toString();
        slotIndex = 8;
    }

    private void createChildren() {
        fields = new FieldSet[10];
        fields[0] = new AddressField("Parent DataStore Address"); // 0
        fields[1] = new IntField("Index"); // 1
        fields[2] = new StringField("Topology Name", 30, 2); // 2
        fields[3] = new EnumField("State", stateNames); // 3 
        fields[4] =
                new EnumField("Protection Status", protectionNames,
                              protectionLevels); // 4 
        fields[5] =
                new EnumField("Read Status", readStatusNames, readLevels);
        fields[6] = new IntField("Data Chunks Count"); // 6
        fields[7] = new IntField("Parity Chunks Count"); // 7
        fields[8] = new EnumField("Topology Type", topologyNames); // 8
        fields[9] = new AddressField("Erasure-coded Object Count"); // 9
    }

    @Override
    final int[] getFieldIndexes() {
        // Leaves out Index (field 1), although toXml emits it.
        return new int[] { 2, 3, 4, 5, 6, 7, 8, 9 };
    }

    @Override
    final void onLoaded() {
        // Resolves the parent from the store address saved in field 0 and registers this object in
        // slot 8.
        parent =
                (HcpSystem) DataStore.
                        getSpecific2(fields[0].longValue());
        parent.addChild(slotIndex, this);
    }

    @Override
    final String toXml() {
        StringBuffer b = new StringBuffer(1000);
        b.append("<" + erasureCodingTag + ">\r\n");
        for (int i = 0; i < allChildIndexes.length; i++) {
            int f = allChildIndexes[i];
            b.append(StringUtil.fieldXml(fields[f]));
        }
        b.append("</" + erasureCodingTag + ">\r\n");
        return b.toString();
    }

    @Override
    final byte[] getRawData() {
        return null;
    }

    private static String renderHtml(int type) {
        HcpErasureCoding host = null;
        try {
            // Any exception from the template constructor is swallowed and leads to the fallback
            // paragraph.
            host = new HcpErasureCoding();
        } catch (Exception ex) {
        }
        if (host == null) {
            return "<p>No HcpEraseCoding object!</p>\n";
        }
        // Type 0 renders a field table, type 1 a list of fields 1 to 9; any other value yields an
        // error paragraph.
        switch (type) {
            case 0:
                return FieldSet.toHtmlTable(host.fields, host.getIndexes(),
                                          "Hcp ErasureCoding");
            case 1:
                return FieldSet.toHtmlList(host.fields, allChildIndexes,
                                          erasureCodingTag,
                                          "ErasureCodingList");
            default:
                return "<p>Bad Type: " + type + "</p>\n";
        }
    }

    final boolean storeValue(int[] fullPath, String value) {
        // Zeroes the last element of the caller's array so matching ignores it; the caller sees
        // the change.
        fullPath[fullPath.length - 1] = 0;
        int index;
        if ((index = RevisionRange.findInstance(fullPath,
                                            selectors)) >= 0) {
            dirty = true;
            fields[index].setValue(value);
            // STATE_SLOT_9 is 9, the last field (object count), so true signals that column 9 was
            // stored; a match on column 6 writes Data Chunks Count and returns false.
            if (index == STATE_SLOT_9) {
                return true;
            }
            return false;
        }
        // Reached when no range matched; with flag 64 set the negative result is logged.
        if (ConfigManager.hasFlags(64)) {
            Logger.log(90612,
                                 "HcpErasureCoding.store() ILLEGAL INDEX: " +
                                         index);
        }
        return false;
    }

    @Override
    public final String toString() {
        return "ErasureCoding: (" + fields[1] + ")";
    }
}
