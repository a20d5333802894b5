/*
 * Holds one node of an HCP system as 28 typed fields stored in the DataStore, filled from SNMP
 * answers and shown as a table, an XML element and an alarm report. A new node takes its record
 * space and gets its parent address and number under the DataStore lock. A node read from file has
 * no parent until onLoaded looks it up by the stored address and registers itself with it. store
 * maps each answer to a field through a metric list picked by the parent's MIB version, and
 * getFieldIndexes and toXml pick the fields they show by that version, so all three need the
 * parent set first.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * HCP Node
 */
final class HcpNode extends DataObject {

    /**
     * Added to 612 for the store() log message, giving code 90612.
     */
    private static final int LOG_CODE_BASE = 90000;
    /**
     * Each SLOT_ constant is the position of one field in the fields array; SLOT_COUNT (28) sizes
     * that array, so a new field needs a new slot below it and SLOT_COUNT raised to match.
     */
    private static int SLOT_PARENT = 0;
    private static int SLOT_NUMBER = 1;
    private static int SLOT_NODE_IPV4 = 2;
    private static int SLOT_USED_CAPACITY = 3;
    private static int SLOT_AVAILABLE_CAPACITY = 4;
    private static int SLOT_TOTAL_CAPACITY = 5;
    private static int SLOT_BOOT_TIME = 6;
    private static int SLOT_STATUS = 7;
    private static int SLOT_TYPE = 8;
    private static int SLOT_NIC_FAILURE = 9;
    private static int SLOT_SAN_STATUS = 10;
    private static int SLOT_HARDWARE_TYPE = 11;
    private static int SLOT_BBU_BROKEN = 12;
    private static int SLOT_AD_ACCOUNT = 13;
    private static int SLOT_AD_CREDENTIALS = 14;
    private static int SLOT_AD_CONNECTIVITY = 15;
    private static int SLOT_AD_DISRUPTED = 16;
    private static int SLOT_AD_SSL = 17;
    private static int SLOT_BBU_DIAGNOSTICS = 18;
    private static int SLOT_NIC_DEGRADED = 19;
    private static int SLOT_IPV6 = 20;
    private static int SLOT_IPV6_SECONDARY = 21;
    private static int SLOT_TOTAL_MEMORY = 22;
    private static int SLOT_LAST_ACCESSED = 23;
    private static int SLOT_MODEL = 24;
    private static int SLOT_MGMT_IPV4 = 25;
    private static int SLOT_MGMT_IPV6 = 26;
    private static int SLOT_MGMT_IPV6_SECONDARY = 27;
    private static int SLOT_COUNT = 28;

    /**
     * Column code that getFieldIndexes lists for version 8.0 and later in place of
     * SLOT_TOTAL_MEMORY. As an int it is negative, so it cannot equal any slot from 0 to 27, and
     * getProperty recognises it to show total memory as a byte count.
     */
    private static int TOTAL_MEMORY_CODE = 0xFFFFFF94;

    /**
     * Label arrays are indexed by the enum value, and a null entry is a value with no label; for
     * Status, 0 is Unavailable and 4 is Available.
     */
    private static String[] STATUS_LABELS = { "Unavailable", null, null, null, "Available" };
    private static String[] TYPE_LABELS = { null, "Storage", "Search" };
    private static String[] YES_NO_LABELS = { null, "Yes", "No" };
    private static String[] SAN_STATUS_LABELS = { "Error", "Rain", "SAN Without Multipath",
        "SAN Good", "SAN Degraded to One" };
    private static String[] BBU_STATUS_LABELS
        = { "", "Healthy", "Degraded", "Battery Replacement Required", "Battery Missing",
            "Capacity Low", "I2C Errors Detected", "Unable to Run Diagnostics", "High Temperature",
            "High Voltage", "Capacity Low", "Max Error" };
    /**
     * Each flag array runs parallel to its label array, one entry per enum value, so the lengths
     * match: Status 5, NIC 3 against the three Yes/No labels, SAN 5, BBU 12.
     */
    private static final int[] STATUS_FLAGS = { 3, 0, 0, 0, 1 };
    private static final int[] NIC_FLAGS = { 0, 2, 1 };
    private static final int[] SAN_STATUS_FLAGS = { 3, 1, 1, 1, 3 };
    private static final int[] BBU_STATUS_FLAGS = { 4, 1, 1, 3, 3, 1, 1, 1, 1, 1, 1, 1 };
    /**
     * Differs from BBU_STATUS_FLAGS only at values 3 and 4 (Battery Replacement Required, Battery
     * Missing), which get 2 instead of 3; writeTo swaps it in while BBU diagnostics are reported.
     */
    private static final int[] BBU_DEGRADED_FLAGS = { 4, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1 };

    /**
     * Field views for toXml, one per MIB version step. Each starts at 1, so the parent address
     * (slot 0) is never written. From VIEW_19 on, 18 (BBU Diagnostics) comes right after 12 (BBU
     * Broken).
     */
    private static final int[] SHORT_VIEW
        = { 1, 2, 3, 4, 5, 6, 7, 8 };
    private static final int[] VIEW_10
        = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
    private static final int[] VIEW_12
        = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
    private static final int[] VIEW_17
        = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };
    private static final int[] VIEW_19
        = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 18, 13, 14, 15, 16, 17, 19 };
    private static final int[] VIEW_21
        = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 18, 13, 14, 15, 16, 17, 19, 20, 21 };
    private static final int[] VIEW_22
        = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 18, 13, 14, 15, 16, 17, 19, 20, 21, 22 };
    private static final int[] FULL_VIEW
        = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 18, 13, 14, 15, 16, 17, 19, 20, 21, 22, 23, 24,
            25, 26, 27 };

    /**
     * Element name that wraps each node in toXml.
     */
    private static final String SERVER_NAME = "Server";

    // Metrics
    static final RevisionRange PARENT_ADDRESS_METRIC
        = new RevisionRange(HcpSystem.ROOT_RANGE, 1);
    /**
     * Column metrics of a node hang below this one.
     */
    private static RevisionRange NUMBER_METRIC
        = new RevisionRangeFactory(PARENT_ADDRESS_METRIC, 1);
    private static RevisionRange STATUS_PARENT_METRIC
        = new RevisionRange(HcpSystem.ROOT_RANGE, 7);
    private static RevisionRange STATUS_METRIC
        = new RevisionRangeFactory(STATUS_PARENT_METRIC, 1);
    private static RevisionRange TYPE_PARENT_METRIC
        = new RevisionRange(HcpSystem.ROOT_RANGE, 8);

    private static RevisionRange TYPE_METRIC = new RevisionRangeFactory(TYPE_PARENT_METRIC, 1);
    private static RevisionRange ROOT_METRIC = new RevisionRange(RevisionRange.mgmtRoot, 25);
    private static RevisionRange NODE_METRIC = new RevisionRange(ROOT_METRIC, 2);

    /**
     * Hangs under NODE_METRIC rather than NUMBER_METRIC and is in none of the metric lists below,
     * so store never fills SLOT_TOTAL_MEMORY; setTotalMemory does.
     */
    static final RevisionRange TOTAL_MEMORY_METRIC
        = new RevisionRangeImpl(NODE_METRIC, 2, 22, 1);
    private static RevisionRange NODE_IPV4_METRIC = new RevisionRangeImpl(NUMBER_METRIC, 2, 2);
    private static RevisionRange USED_CAPACITY_METRIC = new RevisionRangeImpl(NUMBER_METRIC, 3, 3);
    private static RevisionRange AVAILABLE_CAPACITY_METRIC
        = new RevisionRangeImpl(NUMBER_METRIC, 4, 4);
    private static RevisionRange TOTAL_CAPACITY_METRIC = new RevisionRangeImpl(NUMBER_METRIC, 5, 5);
    private static RevisionRange BOOT_TIME_METRIC = new RevisionRangeImpl(NUMBER_METRIC, 6, 6);
    private static RevisionRange STATUS_CODE_METRIC = new RevisionRangeImpl(NUMBER_METRIC, 7, 7);
    private static RevisionRange SAN_STATUS_METRIC = new RevisionRangeImpl(NUMBER_METRIC, 10, 8);
    private static RevisionRange NIC_FAILURE_METRIC = new RevisionRangeImpl(NUMBER_METRIC, 11, 9);
    private static RevisionRange HARDWARE_TYPE_METRIC
        = new RevisionRangeImpl(NUMBER_METRIC, 12, 10);
    private static RevisionRange BBU_BROKEN_METRIC = new RevisionRangeImpl(NUMBER_METRIC, 13, 11);
    private static RevisionRange AD_ACCOUNT_METRIC = new RevisionRangeImpl(NUMBER_METRIC, 14, 19);
    private static RevisionRange AD_CREDENTIALS_METRIC
        = new RevisionRangeImpl(NUMBER_METRIC, 17, 20);
    private static RevisionRange AD_CONNECTIVITY_METRIC
        = new RevisionRangeImpl(NUMBER_METRIC, 18, 21);
    private static RevisionRange AD_DISRUPTED_METRIC = new RevisionRangeImpl(NUMBER_METRIC, 19, 24);
    private static RevisionRange AD_SSL_METRIC = new RevisionRangeImpl(NUMBER_METRIC, 20, 22);
    private static RevisionRange BBU_DIAGNOSTICS_METRIC
        = new RevisionRangeImpl(NUMBER_METRIC, 21, 25);
    private static RevisionRange NIC_DEGRADED_METRIC = new RevisionRangeImpl(NUMBER_METRIC, 22, 26);
    private static RevisionRange IPV6_METRIC = new RevisionRangeImpl(NUMBER_METRIC, 23, 27);
    private static RevisionRange STATUS_SUB_METRIC_1 = new RevisionRangeImpl(STATUS_METRIC, 1, 12);
    private static RevisionRange STATUS_SUB_METRIC_2 = new RevisionRangeImpl(STATUS_METRIC, 2, 18);
    private static RevisionRange TYPE_SUB_METRIC_1 = new RevisionRangeImpl(TYPE_METRIC, 1, 13);
    private static RevisionRange TYPE_SUB_METRIC_2 = new RevisionRangeImpl(TYPE_METRIC, 2, 14);
    private static RevisionRange TYPE_SUB_METRIC_3 = new RevisionRangeImpl(TYPE_METRIC, 3, 15);
    private static RevisionRange TYPE_SUB_METRIC_4 = new RevisionRangeImpl(TYPE_METRIC, 4, 16);
    private static RevisionRange TYPE_SUB_METRIC_5 = new RevisionRangeImpl(TYPE_METRIC, 5, 17);

    /**
     * store hands one of these lists, chosen by MIB version, to findInstance and uses the index it
     * returns directly as the field to set. Each list grows on the one before, except that
     * METRIC_LIST_20 moves AD_ACCOUNT_METRIC ahead of the status and type sub-metrics.
     */
    static final RevisionRange[] SHORT_METRIC_LIST = { NODE_IPV4_METRIC, USED_CAPACITY_METRIC,
        AVAILABLE_CAPACITY_METRIC, TOTAL_CAPACITY_METRIC, BOOT_TIME_METRIC, STATUS_CODE_METRIC,
        SAN_STATUS_METRIC };
    static final RevisionRange[] METRIC_LIST_9 = { NODE_IPV4_METRIC, USED_CAPACITY_METRIC,
        AVAILABLE_CAPACITY_METRIC, TOTAL_CAPACITY_METRIC, BOOT_TIME_METRIC, STATUS_CODE_METRIC,
        SAN_STATUS_METRIC, NIC_FAILURE_METRIC, HARDWARE_TYPE_METRIC };
    static final RevisionRange[] METRIC_LIST_11 = { NODE_IPV4_METRIC, USED_CAPACITY_METRIC,
        AVAILABLE_CAPACITY_METRIC, TOTAL_CAPACITY_METRIC, BOOT_TIME_METRIC, STATUS_CODE_METRIC,
        SAN_STATUS_METRIC, NIC_FAILURE_METRIC, HARDWARE_TYPE_METRIC, BBU_BROKEN_METRIC,
        STATUS_SUB_METRIC_1 };
    static final RevisionRange[] METRIC_LIST_17 = { NODE_IPV4_METRIC, USED_CAPACITY_METRIC,
        AVAILABLE_CAPACITY_METRIC, TOTAL_CAPACITY_METRIC, BOOT_TIME_METRIC, STATUS_CODE_METRIC,
        SAN_STATUS_METRIC, NIC_FAILURE_METRIC, HARDWARE_TYPE_METRIC, BBU_BROKEN_METRIC,
        STATUS_SUB_METRIC_1, STATUS_SUB_METRIC_2, TYPE_SUB_METRIC_1, TYPE_SUB_METRIC_2,
        TYPE_SUB_METRIC_3, TYPE_SUB_METRIC_4, TYPE_SUB_METRIC_5 };
    static final RevisionRange[] METRIC_LIST_18 = { NODE_IPV4_METRIC, USED_CAPACITY_METRIC,
        AVAILABLE_CAPACITY_METRIC, TOTAL_CAPACITY_METRIC, BOOT_TIME_METRIC, STATUS_CODE_METRIC,
        SAN_STATUS_METRIC, NIC_FAILURE_METRIC, HARDWARE_TYPE_METRIC, BBU_BROKEN_METRIC,
        STATUS_SUB_METRIC_1, STATUS_SUB_METRIC_2, TYPE_SUB_METRIC_1, TYPE_SUB_METRIC_2,
        TYPE_SUB_METRIC_3, TYPE_SUB_METRIC_4, TYPE_SUB_METRIC_5, AD_ACCOUNT_METRIC };
    static final RevisionRange[] METRIC_LIST_20 = { NODE_IPV4_METRIC, USED_CAPACITY_METRIC,
        AVAILABLE_CAPACITY_METRIC, TOTAL_CAPACITY_METRIC, BOOT_TIME_METRIC, STATUS_CODE_METRIC,
        SAN_STATUS_METRIC, NIC_FAILURE_METRIC, HARDWARE_TYPE_METRIC, BBU_BROKEN_METRIC,
        AD_ACCOUNT_METRIC, STATUS_SUB_METRIC_1, STATUS_SUB_METRIC_2, TYPE_SUB_METRIC_1,
        TYPE_SUB_METRIC_2, TYPE_SUB_METRIC_3, TYPE_SUB_METRIC_4, TYPE_SUB_METRIC_5,
        AD_CREDENTIALS_METRIC, AD_CONNECTIVITY_METRIC };
    static final RevisionRange[] FULL_METRIC_LIST = { NODE_IPV4_METRIC, USED_CAPACITY_METRIC,
        AVAILABLE_CAPACITY_METRIC, TOTAL_CAPACITY_METRIC, BOOT_TIME_METRIC, STATUS_CODE_METRIC,
        SAN_STATUS_METRIC, NIC_FAILURE_METRIC, HARDWARE_TYPE_METRIC, BBU_BROKEN_METRIC,
        AD_ACCOUNT_METRIC, STATUS_SUB_METRIC_1, STATUS_SUB_METRIC_2, TYPE_SUB_METRIC_1,
        TYPE_SUB_METRIC_2, TYPE_SUB_METRIC_3, TYPE_SUB_METRIC_4, TYPE_SUB_METRIC_5,
        AD_CREDENTIALS_METRIC, AD_CONNECTIVITY_METRIC, AD_DISRUPTED_METRIC, AD_SSL_METRIC,
        BBU_DIAGNOSTICS_METRIC, NIC_DEGRADED_METRIC, IPV6_METRIC };

    HcpNode(int n, HcpSystem s) {
        super('\u00c1');
        parent = s;
        // Takes the record space, builds the fields, sets parent address and number, and writes
        // the record in one step under the store's lock.
        synchronized (DataStore.lock) {
            position = DataStore.allocateRecord(entryType);
            createProperties();
            ((ParentAddressField) fields[SLOT_PARENT]).setValue(s.getAddress());
            ((IndexField) fields[SLOT_NUMBER]).setValue(n);
            DataStore.writeRecord(this);
        }
        // Runs after the lock is released, once the fields exist.
        initState();
    }

    /**
     * Loads a stored node; parent stays null until onLoaded resolves it.
     */
    HcpNode(RandomAccessFile f)
        throws IOException {
        super('\u00c1');
        parent = null;
        createProperties();
        FieldSet.load(fields, f);
        initState();
    }

    private void initState() {
        // The name is fixed here from the number and IPv4 as they stand. For a new node no poll
        // has stored an address yet, and nothing in this class rebuilds the name later.
        ifIndex = setDefaultType(1);
        name = toString();
        // Slot 0 is the key onLoaded registers this node under with its parent.
        slotIndex = 0;
    }

    private void createProperties() {
        fields = new FieldSet[SLOT_COUNT];
        fields[SLOT_PARENT] = new ParentAddressField("Parent DataStore Address");
        fields[SLOT_NUMBER] = new IndexField("Number");
        fields[SLOT_NODE_IPV4] = new TextField("Node IPv4 Address", 18);
        fields[SLOT_USED_CAPACITY] = new ByteCounter("Used Capacity");
        fields[SLOT_AVAILABLE_CAPACITY] = new ByteCounter("Available Capacity");
        fields[SLOT_TOTAL_CAPACITY] = new ByteCounter("Total Capacity");
        fields[SLOT_BOOT_TIME] = new TextField("Node Boot Time", 25);
        fields[SLOT_STATUS] = new EnumField("Status", STATUS_LABELS, STATUS_FLAGS);
        fields[SLOT_TYPE] = new EnumField("Type", TYPE_LABELS);
        fields[SLOT_NIC_FAILURE] = new EnumField("NIC Failure", YES_NO_LABELS, NIC_FLAGS);
        // SAN Status starts at 3 ("SAN Good") and Hardware Type at "(Not Set)" until a poll stores
        // real values.
        EnumField sanStatus = new EnumField("SAN Status", SAN_STATUS_LABELS, SAN_STATUS_FLAGS);
        sanStatus.setValue(3);
        fields[SLOT_SAN_STATUS] = sanStatus;
        fields[SLOT_HARDWARE_TYPE] = new TextField("Hardware Type", 40);
        fields[SLOT_HARDWARE_TYPE].setValue("(Not Set)");
        fields[SLOT_BBU_BROKEN] = new EnumField("BBU Broken", BBU_STATUS_LABELS, BBU_STATUS_FLAGS);
        fields[SLOT_AD_ACCOUNT] = new EnumField("AD Account Exists", HcpSystem.yesNoLabels);
        fields[SLOT_AD_CREDENTIALS] = new EnumField("AD Credentials Valid",
                                                    HcpSystem.yesNoLabels);
        fields[SLOT_AD_CONNECTIVITY] = new EnumField("AD Connectivity",
                                                     HcpSystem.yesNoLabels);
        fields[SLOT_AD_DISRUPTED] = new EnumField("AD Disrupted",
                                                  HcpSystem.yesNoLabels);
        fields[SLOT_AD_SSL] = new EnumField("AD SSL Functioning", HcpSystem.yesNoLabels);
        fields[SLOT_BBU_DIAGNOSTICS] = new TextField("BBU Diagnostics", 16, 2);
        fields[SLOT_NIC_DEGRADED] = new EnumField("NIC Degraded", HcpSystem.yesNoLabels,
                                                  NIC_FLAGS);
        fields[SLOT_IPV6] = new IPv6Property("Node IPv6 Address");
        fields[SLOT_IPV6_SECONDARY] = new IPv6Property("Node IPv6 Secondary Address");
        fields[SLOT_TOTAL_MEMORY] = new TextField("Total Memory", 20, 2);
        fields[SLOT_LAST_ACCESSED] = new DateField("Date Node Last Accessed");
        fields[SLOT_MODEL] = new TextField("Node Model", 30, 2);
        fields[SLOT_MGMT_IPV4] = new TextField("Mgmt IPv4 Address", 18, 2);
        fields[SLOT_MGMT_IPV6] = new IPv6Property("Mgmt Node IPv6 Address");
        fields[SLOT_MGMT_IPV6_SECONDARY] = new IPv6Property("Mgmt Node IPv6 Secondary Address");
    }

    /**
     * Delegates the Available test to the Status field's flag levels.
     */
    final boolean isAvailable() {
        return ((EnumField) fields[SLOT_STATUS]).matchesFlags();
    }

    @Override
    final void writeTo(AlarmReport report) {
        // When the BBU Diagnostics text is "false" (any case) the fields are written as they
        // stand; any other text, empty included, takes the degraded branch.
        if ("false".equalsIgnoreCase(getText(SLOT_BBU_DIAGNOSTICS))) {
            FieldSet.writeFields(report, fields, name);
        } else {
            // Only the array is copied; its elements are the same field objects, so setFlags
            // changes the live BBU field, which is why BBU_STATUS_FLAGS is put back after the
            // write.
            FieldSet[] local = new FieldSet[fields.length];
            for (int i = 0; i < local.length; i++) {
                local[i] = fields[i];
            }
            EnumField bbuBroken = (EnumField) local[SLOT_BBU_BROKEN];
            bbuBroken.setFlags(BBU_DEGRADED_FLAGS);
            FieldSet.writeFields(report, local, name);
            bbuBroken.setFlags(BBU_STATUS_FLAGS);
        }
    }

    @Override
    final DataCell getProperty(int column) {
        // Only when the memory text parses as a plain long, for example "16384", is it shown as a
        // byte counter with that value. Any other text, and any other column, falls through to
        // super with the column unchanged.
        if (column == TOTAL_MEMORY_CODE) {
            try {
                Long memory = Long.parseLong(fields[SLOT_TOTAL_MEMORY].toString());
                ByteCounter counter = new ByteCounter("Total Memory");
                counter.setValue(memory.longValue());
                return new DataCell(counter);
            } catch (NumberFormatException ex) {
                // Not a plain number; fall back to the stored text
            }
        }
        return super.getProperty(column);
    }

    @Override
    final int[] getFieldIndexes() {
        // The 0.0001 offset lets a version held as 7.1999999 still count as 7.2. There is no 5.0
        // step here, so a 5.x system gets the 4.1 list. Example: 7.2 gives 17 columns with plain
        // Total Memory; 8.0 gives 21, with TOTAL_MEMORY_CODE and the management addresses and
        // model added.
        double version = ((HcpSystem) parent).getMibVersion() + 0.0001;
        if (version >= 8.0) {
            return new int[] { SLOT_NUMBER, SLOT_NODE_IPV4, SLOT_IPV6, SLOT_IPV6_SECONDARY,
                SLOT_MGMT_IPV4, SLOT_MGMT_IPV6, SLOT_MGMT_IPV6_SECONDARY, TOTAL_MEMORY_CODE,
                SLOT_USED_CAPACITY, SLOT_AVAILABLE_CAPACITY, SLOT_TOTAL_CAPACITY, SLOT_BOOT_TIME,
                SLOT_STATUS, SLOT_TYPE, SLOT_MODEL, SLOT_NIC_FAILURE, SLOT_NIC_DEGRADED,
                SLOT_SAN_STATUS, SLOT_HARDWARE_TYPE, SLOT_BBU_BROKEN, SLOT_BBU_DIAGNOSTICS };
        } else if (version >= 7.2) {
            return new int[] { SLOT_NUMBER, SLOT_NODE_IPV4, SLOT_IPV6, SLOT_IPV6_SECONDARY,
                SLOT_TOTAL_MEMORY, SLOT_USED_CAPACITY, SLOT_AVAILABLE_CAPACITY, SLOT_TOTAL_CAPACITY,
                SLOT_BOOT_TIME, SLOT_STATUS, SLOT_TYPE, SLOT_NIC_FAILURE, SLOT_NIC_DEGRADED,
                SLOT_SAN_STATUS, SLOT_HARDWARE_TYPE, SLOT_BBU_BROKEN, SLOT_BBU_DIAGNOSTICS };
        } else if (version >= 7.0) {
            return new int[] { SLOT_NUMBER, SLOT_NODE_IPV4, SLOT_IPV6, SLOT_IPV6_SECONDARY,
                SLOT_USED_CAPACITY, SLOT_AVAILABLE_CAPACITY, SLOT_TOTAL_CAPACITY, SLOT_BOOT_TIME,
                SLOT_STATUS, SLOT_TYPE, SLOT_NIC_FAILURE, SLOT_NIC_DEGRADED, SLOT_SAN_STATUS,
                SLOT_HARDWARE_TYPE, SLOT_BBU_BROKEN, SLOT_BBU_DIAGNOSTICS };
        } else if (version >= 6.0) {
            return new int[] { SLOT_NUMBER, SLOT_NODE_IPV4, SLOT_USED_CAPACITY,
                SLOT_AVAILABLE_CAPACITY, SLOT_TOTAL_CAPACITY, SLOT_BOOT_TIME, SLOT_STATUS,
                SLOT_TYPE, SLOT_NIC_FAILURE, SLOT_NIC_DEGRADED, SLOT_SAN_STATUS,
                SLOT_HARDWARE_TYPE, SLOT_BBU_BROKEN, SLOT_BBU_DIAGNOSTICS };
        } else if (version >= 4.1) {
            return new int[] { SLOT_NUMBER, SLOT_NODE_IPV4, SLOT_USED_CAPACITY,
                SLOT_AVAILABLE_CAPACITY, SLOT_TOTAL_CAPACITY, SLOT_BOOT_TIME, SLOT_STATUS,
                SLOT_TYPE, SLOT_NIC_FAILURE, SLOT_SAN_STATUS, SLOT_HARDWARE_TYPE,
                SLOT_BBU_BROKEN };
        } else if (version >= 4.0) {
            return new int[] { SLOT_NUMBER, SLOT_NODE_IPV4, SLOT_USED_CAPACITY,
                SLOT_AVAILABLE_CAPACITY, SLOT_TOTAL_CAPACITY, SLOT_BOOT_TIME, SLOT_STATUS,
                SLOT_TYPE, SLOT_NIC_FAILURE, SLOT_SAN_STATUS };
        } else {
            return new int[] { SLOT_NUMBER, SLOT_NODE_IPV4, SLOT_USED_CAPACITY,
                SLOT_AVAILABLE_CAPACITY, SLOT_TOTAL_CAPACITY, SLOT_BOOT_TIME, SLOT_STATUS,
                SLOT_TYPE };
        }
    }

    @Override
    final void onLoaded() {
        // Resolves the parent from the stored address. For a node loaded from file this must run
        // before getFieldIndexes, toXml or store, which all read the parent's version.
        parent = (HcpSystem) DataStore.find(fields[SLOT_PARENT].getValue());
        parent.addSubObject(slotIndex, this);
    }

    @Override
    final String toXml() {
        StringBuffer buffer = new StringBuffer(1000);
        int[] view;
        // Reads the version without the offset getFieldIndexes adds. Unlike there, 5.0 has its own
        // step here, giving VIEW_17.
        double version = ((HcpSystem) parent).mibVersion;
        if (version >= 8.0) {
            view = FULL_VIEW;
        } else if (version >= 7.2) {
            view = VIEW_22;
        } else if (version >= 7.0) {
            view = VIEW_21;
        } else if (version >= 6.0) {
            view = VIEW_19;
        } else if (version >= 5.0) {
            view = VIEW_17;
        } else if (version >= 4.1) {
            view = VIEW_12;
        } else if (version >= 4.0) {
            view = VIEW_10;
        } else {
            view = SHORT_VIEW;
        }
        buffer.append("<" + SERVER_NAME + ">\r\n");
        for (int n = 0; n < view.length; n++) {
            FieldSet field = fields[view[n]];
            // Field 2 (Node IPv4) goes under its own NodeIPAddress tag with escaped text; every
            // other field goes through fieldXml.
            if (view[n] != 2) {
                buffer.append(ByteUtils.fieldXml(field));
            } else {
                buffer.append("<NodeIPAddress>");
                buffer.append(ByteUtils.xmlEscape(field.toString()));
                buffer.append("</NodeIPAddress>\r\n");
            }
        }
        // Both BBU elements are always written empty, whatever the version.
        buffer.append("<BBUChargeStatus/>\r\n<BBUDegraded/>\r\n");
        buffer.append("</" + SERVER_NAME + ">\r\n");
        return buffer.toString();
    }

    @Override
    final byte[] getRawData() {
        // No raw dump is produced for a node.
        return null;
    }

    final void markAccessed() {
        ((DateField) fields[SLOT_LAST_ACCESSED]).setValue(new Date());
    }

    /**
     * Builds a specimen from a null stream; if that throws, the page gets a short message instead.
     * Type 0 is the full field table, type 1 the XML list layout using VIEW_19.
     */
    static String describe(int type) {
        HcpNode node = null;
        try {
            node = new HcpNode(null);
        } catch (Exception ex) {
        }
        if (node == null) {
            return "<p>No HcpNode object!</p>\n";
        }
        switch (type) {
            case 0:
                return FieldSet.renderSection(node.fields, FULL_VIEW, "HCP Node");
            case (1):
                return FieldSet.renderList(node.fields, VIEW_19, "Server", "NodeList");
            default:
                return "<p>Bad Type: " + type + "</p>\n";
        }
    }

    final boolean store(int[] instance, String value) {
        // Overwrites the last element of the caller's array with 0 before the lookup, so the
        // caller sees the change.
        instance[instance.length - 1] = 0;
        int slot;
        RevisionRange[] metricList;
        double version = ((HcpSystem) parent).mibVersion;
        // The version picks both the metric list and the one field whose arrival makes store
        // return true. Example: version 6.5 takes METRIC_LIST_18 and slot SLOT_NIC_DEGRADED (19),
        // so only an answer that maps to field 19 returns true. Versions 7.0 and 7.2 share one
        // list; 8.0 uses slot 27.
        if (version >= 8.0) {
            metricList = FULL_METRIC_LIST;
            slot = SLOT_COUNT - 1;
        } else if (version >= 7.0) {
            metricList = METRIC_LIST_20;
            slot = SLOT_IPV6_SECONDARY;
        } else if (version >= 6.0) {
            metricList = METRIC_LIST_18;
            slot = SLOT_NIC_DEGRADED;
        } else if (version >= 5.0) {
            metricList = METRIC_LIST_17;
            slot = SLOT_AD_SSL;
        } else if (version >= 4.1) {
            metricList = METRIC_LIST_11;
            slot = SLOT_BBU_BROKEN;
        } else if (version >= 4.0) {
            metricList = METRIC_LIST_9;
            slot = SLOT_SAN_STATUS;
        } else {
            metricList = SHORT_METRIC_LIST;
            slot = SLOT_TYPE;
        }
        final int index = RevisionRange.findInstance(instance, metricList);
        if (index >= 0) {
            dirty = true;
            fields[index].setValue(value);
            return index == slot;
        } else {
            // Flag 64 turns on logging of the negative lookup result; the answer is dropped and
            // false returned.
            if (Settings.hasFlags(64)) {
                Logger.log(LOG_CODE_BASE + 612, "HcpNode.store() ILLEGAL INDEX: " + index);
            }
            return false;
        }
    }

    /**
     * Stores the text with " Kb" appended and stamps the last-accessed date, as markAccessed does.
     */
    final void setTotalMemory(String value) {
        fields[SLOT_TOTAL_MEMORY].setValue(value + " Kb");
        ((DateField) fields[SLOT_LAST_ACCESSED]).setValue(new Date());
    }

    @Override
    public final String toString() {
        // Uses the number and IPv4 field text, so it changes as those fields change.
        return "HCP Node" + " [" + fields[SLOT_NUMBER] + "] " + fields[SLOT_NODE_IPV4];
    }
}
