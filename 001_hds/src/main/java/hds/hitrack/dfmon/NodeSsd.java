/*
 * Keeps one SSD of an HCP node as a DataStore record of eleven field slots, filled from SNMP
 * values and reported as alarms, XML and HTML. The index-and-system constructor allocates and
 * writes a new record under DataStore.lock. The file constructor loads the slots, and onLoaded
 * then resolves the parent HcpSystem and registers this object with it. decodeCode packs an
 * incoming OID's node id, column and index into one int. setDefaultType unpacks part 1 of the
 * record into those same three values, and store writes each value into its slot.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * HCP Node SSD
 */
final class NodeSsd extends DataObject {

    private static final int LOG_CODE_BASE = 90000;
    /**
     * Slot positions in fields; SLOT_COUNT sizes the array, so a new slot must come before it and
     * raise it.
     */
    private static int SLOT_PARENT = 0;
    private static int SLOT_INDEX = 1;
    private static int SLOT_ENCLOSURE = 2;
    private static int SLOT_SLOT = 3;
    private static int SLOT_MODEL = 4;
    private static int SLOT_STATUS = 5;
    private static int SLOT_WEAR = 6;
    private static int SLOT_THRESHOLD = 7;
    private static int SLOT_CONFIG_THRESHOLD = 8;
    private static int SLOT_HEALTH = 9;
    private static int SLOT_ERROR_STATUS = 10;
    private static int SLOT_COUNT = 11;

    /**
     * Negative pseudo-slots (-101, -102, -103) that getText, setDefaultType and getProperty answer
     * without touching fields.
     */
    private static int INDEX_CODE = 0xFFFFFF9B;
    private static int SLOT_CODE = 0xFFFFFF9A;
    private static int NODE_ID_CODE = 0xFFFFFF99;

    private static String[] STATUS_LABELS = { "Good", "Warning", "Error" };
    /**
     * Paired by position with STATUS_LABELS; writeTo only ever sets 1 or 3.
     */
    private static final int[] STATUS_FLAGS = { 1, 3, 4 };

    /**
     * Order of the eight SSD columns in XML and HTML output; it matches SSD_METRIC_LIST and
     * getFieldIndexes.
     */
    private static final int[] SSD_SLOT_LIST
        = { SLOT_ENCLOSURE, SLOT_SLOT, SLOT_MODEL, SLOT_STATUS, SLOT_WEAR, SLOT_THRESHOLD,
            SLOT_CONFIG_THRESHOLD, SLOT_HEALTH };
    private static final String NODE_SSD_NAME = "NodeSsd";

    // Metrics
    private static RevisionRange NODE_ROOT_METRIC = new RevisionRange(HcpSystem.ROOT_RANGE, 9);
    private static RevisionRange NODE_SSD_METRIC = new RevisionRangeFactory(NODE_ROOT_METRIC, 1);
    /**
     * Columns 2 to 9 under the SSD table, numbered the same as the slots they fill.
     */
    private static RevisionRange SSD_ENCLOSURE_METRIC
        = new RevisionRangeImpl(NODE_SSD_METRIC, 2, 2);
    private static RevisionRange SSD_SLOT_METRIC = new RevisionRangeImpl(NODE_SSD_METRIC, 3, 3);
    private static RevisionRange SSD_MODEL_METRIC = new RevisionRangeImpl(NODE_SSD_METRIC, 4, 4);
    private static RevisionRange SSD_STATUS_METRIC = new RevisionRangeImpl(NODE_SSD_METRIC, 5, 5);
    private static RevisionRange SSD_WEAR_METRIC = new RevisionRangeImpl(NODE_SSD_METRIC, 6, 6);
    private static RevisionRange SSD_THRESHOLD_METRIC
        = new RevisionRangeImpl(NODE_SSD_METRIC, 7, 7);
    private static RevisionRange SSD_CONFIG_THRESHOLD_METRIC
        = new RevisionRangeImpl(NODE_SSD_METRIC, 8, 8);
    private static RevisionRange SSD_HEALTH_METRIC = new RevisionRangeImpl(NODE_SSD_METRIC, 9, 9);

    static final RevisionRange[] SSD_METRIC_LIST = { SSD_ENCLOSURE_METRIC, SSD_SLOT_METRIC,
        SSD_MODEL_METRIC, SSD_STATUS_METRIC, SSD_WEAR_METRIC, SSD_THRESHOLD_METRIC,
        SSD_CONFIG_THRESHOLD_METRIC, SSD_HEALTH_METRIC };

    /**
     * Parsed OID of HcpSystem.ROOT_RANGE, filled on the first decodeCode call and reused
     * afterwards.
     */
    private static int cachedMetricCodes[] = null;

    /**
     * This constructor creates slot 10 (error status). createProperties() leaves that slot
     * null, so the file constructor creates it after loading.
     */
    NodeSsd(int index, HcpSystem system) {
        super('\u00ca');
        parent = system;
        synchronized (DataStore.lock) {
            // The record position must be taken before the fields are built, and writeRecord must
            // run while the lock is still held.
            position = DataStore.allocateRecord(entryType);
            createProperties();
            ((ParentAddressField) fields[0]).setValue(system.getAddress());
            ((IndexField) fields[1]).setValue(index);
            fields[SLOT_ENCLOSURE] = new TextField("SSD Node Enclosure", 25);
            fields[SLOT_SLOT] = new IndexField("SSD Slot");
            fields[SLOT_MODEL] = new TextField("SSD Model", 25);
            fields[SLOT_STATUS] = new TextField("SSD Status", 15);
            fields[SLOT_WEAR] = new IndexField("SSD Wear");
            fields[SLOT_THRESHOLD] = new IndexField("SSD Threshold");
            fields[SLOT_CONFIG_THRESHOLD] = new IndexField("SSD Config Threshold");
            fields[SLOT_HEALTH] = new TextField("SSD Health", 15);
            // Slot 10 holds error state from writeTo and is not part of the eight SNMP columns.
            fields[SLOT_ERROR_STATUS] = new EnumField("Error Status", STATUS_LABELS, STATUS_FLAGS);
            DataStore.writeRecord(this);
        }
        initState();
    }

    NodeSsd(RandomAccessFile f)
        throws IOException {
        super('\u00ca');
        // The parent stays null until onLoaded finds it by the stored address.
        parent = null;
        createProperties();
        FieldSet.load(fields, f);
        fields[SLOT_ERROR_STATUS] = new EnumField("Error Status", STATUS_LABELS, STATUS_FLAGS);
        initState();
    }

    private void initState() {
        // Part 1 is the packed node/column/index value that setDefaultType later unpacks.
        ifIndex = getPart(1);
        name = toString();
        slotIndex = SLOT_HEALTH;
    }

    private void createProperties() {
        fields = new FieldSet[SLOT_COUNT];
        fields[SLOT_PARENT] = new ParentAddressField("Parent DataStore Address");
        fields[SLOT_INDEX] = new IndexField("Index");
        fields[SLOT_ENCLOSURE] = new TextField("SSD Node Enclosure", 25);
        fields[SLOT_SLOT] = new IndexField("SSD Slot");
        fields[SLOT_MODEL] = new TextField("SSD Model", 25);
        fields[SLOT_STATUS] = new TextField("SSD Status", 15);
        fields[SLOT_WEAR] = new IndexField("SSD Wear");
        fields[SLOT_THRESHOLD] = new IndexField("SSD Threshold");
        fields[SLOT_CONFIG_THRESHOLD] = new IndexField("SSD Config Threshold");
        fields[SLOT_HEALTH] = new TextField("SSD Health", 15);
    }

    private static int packCode(int ipPart, int p1, int p2) {
        // Node id goes in bits 16 and up, the column in bits 8 to 15 and the index in bits 0 to 7;
        // for example p1=3, column 6, p2=2 gives 0x030602. Values unpack unchanged only while the
        // column and p2 are below 256 and p1 is below 65536.
        return (p1 << 16) | (ipPart << 8) | p2;
    }

    // Packs the last two instance parts and the column of an SSD OID into one value.
    static int decodeCode(int[] code) {
        int[] prefix = cachedMetricCodes;
        if (prefix == null) {
            cachedMetricCodes = prefix = SnmpOid.parseOid(HcpSystem.ROOT_RANGE.
                                                          getOidString());
        }
        // An SSD OID is the root prefix plus five parts: the column sits five from the end and the
        // two instance parts are last. The results -1 (wrong length), -2 (prefix mismatch) and -3
        // (column outside 2..9) are all negative, so callers can tell them apart from a packed
        // code.
        if (code.length != prefix.length + 5) {
            return -1;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (code[i] != prefix[i]) {
                return -2;
            }
        }
        if (code[code.length - 5] < 2 || code[code.length - 5] > 9) {
            return -3;
        }
        int subIndex = code[code.length - 5];
        int p1 = code[code.length - 2];
        int p2 = code[code.length - 1];
        return packCode(subIndex, p1, p2);
    }

    @Override
    final void writeTo(AlarmReport report) {
        IndexField wear = (IndexField) fields[SLOT_WEAR];
        IndexField threshold = (IndexField) fields[SLOT_THRESHOLD];
        // Equal counts as failure; for example wear 10 with threshold 10 fails, while wear 11 does
        // not.
        boolean failure = wear.getValue() <= threshold.getValue();
        if (failure) {
            // The device alarm is raised only when the previous check did not already leave status
            // 3. The message is added on every failing check.
            if (((EnumField) fields[SLOT_ERROR_STATUS]).getValue() != 3L) {
                report.deviceAlarm = true;
            }
            report.addMessage(NODE_SSD_NAME + " (Node " + getPart(NODE_ID_CODE) + "-"
                              + getText(INDEX_CODE) + "): " + getText(SLOT_WEAR) + "% (below threshold)");
        }
        // Status is set after the comparison above, so the next call sees this call's result.
        if (failure) {
            ((EnumField) fields[SLOT_ERROR_STATUS]).setValue(3);
        } else {
            ((EnumField) fields[SLOT_ERROR_STATUS]).setValue(1);
        }
    }

    @Override
    final String getText(int slot) {
        switch (slot) {
            default:
                return super.getText(slot);
            case (0xFFFFFF99 ):
            case (0xFFFFFF9B ):
                // These two codes format getPart of the code; other slots go to the superclass.
                return Integer.toString(getPart(slot));
        }
    }

    // Negative slots unpack node id, column and index from the packed part 1.
    @Override
    final int setDefaultType(int slot) {
        switch (slot) {
            default:
                return super.setDefaultType(slot);
            case (0xFFFFFF99 ):
                return (getPart(1) >> 16) & 0xffff;
            case (0xFFFFFF9A ):
                return (getPart(1) >> 8) & 0xff;
            case (0xFFFFFF9B ):
                return getPart(1) & 0xff;
        }
    }

    @Override
    final DataCell getProperty(int column) {
        switch (column) {
            case (0xFFFFFF99 ):
                // Each call builds a fresh ten-character field holding the text, so callers cannot
                // change the stored record through it.
                TextField nodeIndex = new TextField("Node ID", 10);
                nodeIndex.setValue(getText(NODE_ID_CODE));
                return new DataCell(nodeIndex);
            case (0xFFFFFF9B ):
                TextField slotIndex = new TextField("Index", 10);
                slotIndex.setValue(getText(INDEX_CODE));
                return new DataCell(slotIndex);
            default:
                // Any other column is used directly as an index into fields.
                return new DataCell(fields[column]);
        }
    }

    static String oidFor(int column) {
        RevisionRange range = null;
        switch (column) {
            case (2):
                range = SSD_ENCLOSURE_METRIC;
                break;
            case (3):
                range = SSD_SLOT_METRIC;
                break;
            case (4):
                range = SSD_MODEL_METRIC;
                break;
            case (5):
                range = SSD_STATUS_METRIC;
                break;
            case (6):
                range = SSD_WEAR_METRIC;
                break;
            case (7):
                range = SSD_THRESHOLD_METRIC;
                break;
            case (8):
                range = SSD_CONFIG_THRESHOLD_METRIC;
                break;
            case (9):
                range = SSD_HEALTH_METRIC;
                break;
        }
        // Columns outside 2 to 9 have no OID and give null.
        if (range == null) {
            return null;
        }
        return range.getOidString();
    }

    @Override
    final int[] getFieldIndexes() {
        return new int[] { SLOT_ENCLOSURE, SLOT_SLOT, SLOT_MODEL, SLOT_STATUS, SLOT_WEAR,
            SLOT_THRESHOLD, SLOT_CONFIG_THRESHOLD, SLOT_HEALTH };
    }

    @Override
    final void onLoaded() {
        // The stored address is expected to resolve to an HcpSystem; the object registers under
        // slotIndex, which initState set to SLOT_HEALTH.
        parent = (HcpSystem) DataStore.find(fields[SLOT_PARENT].getValue());
        parent.addSubObject(slotIndex, this);
    }

    @Override
    final String toXml() {
        StringBuffer buffer = new StringBuffer(1000);
        buffer.append("<" + NODE_SSD_NAME + ">\r\n");
        // NodeId and Index are written first, then the eight columns in SSD_SLOT_LIST order.
        buffer.append(ByteUtils.xmlElement("NodeId", getText(NODE_ID_CODE)));
        buffer.append(ByteUtils.xmlElement("Index", getText(INDEX_CODE)));
        for (int i = 0; i < SSD_SLOT_LIST.length; i++) {
            buffer.append(ByteUtils.fieldXml(fields[SSD_SLOT_LIST[i]]));
        }
        buffer.append("</" + NODE_SSD_NAME + ">\r\n");
        return buffer.toString();
    }

    final void markDirty() {
        dirty = true;
    }

    @Override
    final byte[] getRawData() {
        return null;
    }

    static String formatDotted(int[] instance) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < instance.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            // The part three from the end is written as 4 whatever its value; for example
            // {1,2,3,5,6} gives "1.2.4.5.6".
            if (i == instance.length - 3) {
                sb.append('4');
            } else {
                sb.append(instance[i]);
            }
        }
        return sb.toString();
    }

    private static String describe(int type) {
        NodeSsd node = null;
        try {
            // A null argument selects the RandomAccessFile constructor. Any exception while
            // building leaves node null, and the "No HcpNodeSsd object" paragraph is returned.
            node = new NodeSsd(null);
        } catch (Exception ex) {
        }
        if (node == null) {
            return "<p>No HcpNodeSsd object!</p>\n";
        }
        switch (type) {
            // Type 0 renders one record section and type 1 a list over the eight columns.
            case 0:
                return FieldSet.renderSection(node.fields, node.getFieldIndexes(), "HCP NodeSsd");
            case (1):
                return FieldSet.renderList(node.fields, SSD_SLOT_LIST, NODE_SSD_NAME, "NodeSsdList");
            default:
                return "<p>Bad Type: " + type + "</p>\n";
        }
    }

    final boolean store(int[] instance, String value) {
        // The two instance parts are zeroed in the caller's array so that only the column decides
        // the match against SSD_METRIC_LIST.
        instance[instance.length - 1] = 0;
        instance[instance.length - 2] = 0;
        final int index = RevisionRange.findInstance(instance, SSD_METRIC_LIST);
        if (index >= 0) {
            dirty = true;
            fields[index].setValue(value);
            // Returns true only for the health value, the last of the eight columns.
            return index == SLOT_HEALTH;
        } else {
            // Misses are logged under code 90612, and only when settings flag 64 is set.
            if (Settings.hasFlags(64)) {
                Logger.log(LOG_CODE_BASE + 612, "HcpNodeSsd.store() ILLEGAL INDEX: " + index);
            }
            return false;
        }
    }

    @Override
    public final String toString() {
        return NODE_SSD_NAME + ": (" + fields[SLOT_INDEX] + ")";
    }
}
