/*
 * Keeps one blade of a Symphony chassis as a data-store record of 15 typed fields, filled from
 * numeric index arrays matched against the FIELD_TYPES table. A live record is created from a
 * parent SymphonySys and an index: it takes a position and is registered while DataStore.lock is
 * held. A record read back from a RandomAccessFile starts with no parent, and onLoaded later finds
 * the parent through the stored parent address and attaches the blade to it. storeValue writes
 * incoming text into the matched field and marks the record dirty. toXml and getHtmlReport render
 * the fields in fixed orders.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class SymphonyBladeRecord extends DataObject {

    private static final int DEFAULT_TIMEOUT = 90000;
// ------------------------ Blade Fields --------------------------

    private static int FIELD_PARENT = 0;
    private static int FIELD_INDEX = 1;

    private static int FIELD_SLOT = 2;
    private static int FIELD_PRODUCT_NAME = 3;
    private static int FIELD_PART_MODEL = 4;
    private static int FIELD_VERSION = 5;
    private static int FIELD_MANUFACTURER = 6;
    private static int FIELD_BOARD_NAME = 7;
    private static int FIELD_BOARD_SERIAL = 8;

    private static int FIELD_PARTITION = 9;
    private static int FIELD_HVM_SUPPORT = 10;
    private static int FIELD_STATUS = 11;
    private static int FIELD_TEMPERATURE = 12;

    private static int FIELD_HVM_LICENSE = 13;
    private static int FIELD_HVM_ALT_VERSION = 14;

    /**
     * Size of the fields array; the field numbers 0 to 14 index into it.
     */
    private static int FIELD_COUNT = 15;

    /**
     * Labels for the HVM support enum; index 0 has no label.
     */
    private static String[] TYPE_NAMES = {
        null, "Basic", "HVM", "Unknown"
    };

    /**
     * Twelve fields shown in the XML and in the level-1 HTML table; the parent address, HVM
     * license and HVM alternate version are left out.
     */
    private static int[] DISPLAY_ORDER = {
        FIELD_INDEX, FIELD_SLOT, FIELD_PRODUCT_NAME, FIELD_PART_MODEL, FIELD_VERSION,
        FIELD_MANUFACTURER, FIELD_BOARD_NAME, FIELD_BOARD_SERIAL, FIELD_PARTITION,
        FIELD_HVM_SUPPORT, FIELD_STATUS, FIELD_TEMPERATURE
    };
// ------------------------- Configuration ----------------------

    private static final String BLADE_LABEL = "Blade";

// ---------------------- Index Oid variants ---------------------

    private static RevisionRange PARENT_SLOT_TYPE =
        new RevisionRange(SymphonySys.modelOid, 1);

    private static RevisionRange PARENT_INDEX_TYPE =
        new RevisionRange(PARENT_SLOT_TYPE, 1);

    static final RevisionRange BLADE_INDEX_TYPE =
        new RevisionRange(PARENT_INDEX_TYPE, 3);

    private static RevisionRange SLOT_TYPE =
        new RevisionRange(SymphonySys.mgmtOid, 1);

    private static RevisionRange SLOT_INDEX_TYPE =
        new RevisionRangeFactory(SLOT_TYPE, 1);

    private static RevisionRange SECOND_TABLE_TYPE =
        new RevisionRange(SymphonySys.mgmtOid, 2);

    private static RevisionRange SECOND_TABLE_INDEX_TYPE;

    private static RevisionRange THIRD_TABLE_TYPE;

    private static RevisionRange THIRD_TABLE_INDEX_TYPE;

    private static RevisionRange HVM_TYPE;

    private static RevisionRange HVM_INDEX_TYPE;

    private static RevisionRange TEMPERATURE_TYPE;

    private static RevisionRange TEMPERATURE_INDEX_TYPE;

// ============================ Field data ============================

    // maps an oid column of each table to the index of the field it fills
    static final RevisionRange[] FIELD_TYPES;

    static {
        new RevisionRangeFactory(SECOND_TABLE_TYPE, 1);
        THIRD_TABLE_TYPE = new RevisionRange(SymphonySys.mgmtOid, 3);
        new RevisionRangeFactory(THIRD_TABLE_TYPE, 1);
        HVM_TYPE = new RevisionRange(SymphonySys.mgmtOid, 5);
        HVM_INDEX_TYPE = new RevisionRangeFactory(HVM_TYPE, 1);
        TEMPERATURE_TYPE = new RevisionRange(SymphonySys.ledOid, 1);
        TEMPERATURE_INDEX_TYPE = new RevisionRangeFactory(TEMPERATURE_TYPE, 1);

        // Each entry pairs a table index type and a column number with the field it fills, and
        // storeValue uses a match's result directly as a fields index. The slot table supplies
        // most columns, the HVM table only the alternate version, and the temperature table the
        // status and intake temperature.
        FIELD_TYPES = new RevisionRange[] {
            new RevisionRangeImpl(SLOT_INDEX_TYPE, 2, FIELD_SLOT),
            new RevisionRangeImpl(SLOT_INDEX_TYPE, 3, FIELD_PRODUCT_NAME),
            new RevisionRangeImpl(SLOT_INDEX_TYPE, 4, FIELD_PART_MODEL),
            new RevisionRangeImpl(SLOT_INDEX_TYPE, 5, FIELD_VERSION),
            new RevisionRangeImpl(SLOT_INDEX_TYPE, 6, FIELD_MANUFACTURER),
            new RevisionRangeImpl(SLOT_INDEX_TYPE, 7, FIELD_BOARD_NAME),
            new RevisionRangeImpl(SLOT_INDEX_TYPE, 8, FIELD_BOARD_SERIAL),
            new RevisionRangeImpl(SLOT_INDEX_TYPE, 11, FIELD_PARTITION),
            new RevisionRangeImpl(SLOT_INDEX_TYPE, 12, FIELD_HVM_SUPPORT),
            new RevisionRangeImpl(SLOT_INDEX_TYPE, 31, FIELD_HVM_LICENSE),
            new RevisionRangeImpl(HVM_INDEX_TYPE, 7, FIELD_HVM_ALT_VERSION),
            new RevisionRangeImpl(TEMPERATURE_INDEX_TYPE, 3, FIELD_STATUS),
            new RevisionRangeImpl(TEMPERATURE_INDEX_TYPE, 10, FIELD_TEMPERATURE)
        };
    }

// ========================== Methods =============================

    SymphonyBladeRecord(int index, SymphonySys parent) {

        // Passes the entry-type character '8' to DataObject.
        super('8');

        this.parent = parent;
        // The position lookup, field creation and registration run together while DataStore.lock
        // is held, so the record is registered only after its parent address and index are set.
        synchronized (DataStore.lock) {

            position = DeviceLookup.lookup(entryType);

            createFields();

            ParentAddressField pField =
                (ParentAddressField) fields[FIELD_PARENT];

            pField.setAddress(parent.getAddress());

            IndexField f = (IndexField) fields[FIELD_INDEX];            
            f.setValue(index);
            DeviceLookup.register(this);
        }

        // Runs after the lock is released, once the index field has been set, because it reads
        // that field.
        initState();
    }

    SymphonyBladeRecord(RandomAccessFile fs) throws IOException {

        super('8');
        // A record read from a file has no parent until onLoaded resolves one from the stored
        // parent address.
        parent = null;

        // Must run before FieldSet.read so that it has an array of typed fields to fill.
        createFields();

        FieldSet.read(fields, fs);
        initState();
    }

    /**
     * Shared by both constructors: caches the index field's value, rebuilds name as "SymphonyBlade
     * [<index>]-<slot>" from the fields' string forms, and resets slotIndex to 0.
     */
    private void initState() {
        ifIndex = getValue(1);

        // recalculate description
        name = toString();
        slotIndex = 0;
    }

    private void createFields() {
        // Each slot of the 15-entry array is assigned below, one typed field per FIELD_ constant.
        fields = new FieldSet[FIELD_COUNT];
        fields[FIELD_PARENT] = new ParentAddressField("Parent DataStore Address");
        fields[FIELD_INDEX] = new IndexField("Index");
        fields[FIELD_SLOT] = new IndexField("Slot Nr");

        fields[FIELD_PRODUCT_NAME] = new TextField("Product Name", 40);
        fields[FIELD_PART_MODEL] = new TextField("Product Part Model", 40);
        fields[FIELD_VERSION] = new TextField("Version", 40);
        fields[FIELD_MANUFACTURER] = new TextField("Manufacturer", 40);
        fields[FIELD_BOARD_NAME] = new TextField("Board Product Name", 40);
        fields[FIELD_BOARD_SERIAL] = new TextField("Board Serial", 40);
        fields[FIELD_PARTITION] = new IndexField("Partition Nr");
        fields[FIELD_HVM_SUPPORT] = new EnumField("Supports HVM", TYPE_NAMES);
        // Status and temperature are enums whose labels and value maps come from SymphonySys.
        fields[FIELD_STATUS] =
            new EnumField("Status",
            SymphonySys.statusLabels, SymphonySys.tempLevelMap);
        fields[FIELD_TEMPERATURE] =
            new EnumField("Intake Temperature",
            SymphonySys.temperatureLabels,
            SymphonySys.temperatureValueMap);
        fields[FIELD_HVM_LICENSE] = new TextField("HVM License", 40);
        fields[FIELD_HVM_ALT_VERSION] = new TextField("HVM Alternate Version", 40);
    }

    @Override
    final int[] getFieldIndexes() {
        // Every field except the parent address, 14 in all, with status and temperature last;
        // getHtmlReport uses this order for level 0.
        return new int[] {
            FIELD_INDEX, FIELD_SLOT, FIELD_PRODUCT_NAME,
            FIELD_PART_MODEL, FIELD_VERSION, FIELD_MANUFACTURER,
            FIELD_BOARD_NAME, FIELD_BOARD_SERIAL, FIELD_PARTITION, FIELD_HVM_SUPPORT,
            FIELD_HVM_LICENSE, FIELD_HVM_ALT_VERSION, FIELD_STATUS, FIELD_TEMPERATURE
        };
    }

    @Override
    final void onLoaded() {
        // The lookup result is cast and used without a null check, so the parent record must
        // already be registered when this runs; the blade then attaches at slotIndex.
        parent = (SymphonySys) DeviceLookup.lookup(
            fields[FIELD_PARENT].getAddress());

        parent.attach(slotIndex, this);
    }

    @Override
    final String toXml() {

        StringBuffer buffer = new StringBuffer(1000);
        buffer.append("<").append(BLADE_LABEL).append(">\r\n");

        // The bound 12 matches the length of DISPLAY_ORDER.
        for (int index = 0; index < 12; index++) {
            buffer.append(ByteUtils.formatField(fields[DISPLAY_ORDER[index]]));
        }

        buffer.append("</").append(BLADE_LABEL).append(">\r\n");
        return buffer.toString();
    }

    @Override
    final byte[] getRawData() {

        return null;
    }

    // --------------------- Utility calls -------------------------------

    static String getHtmlReport(int dataLevel) {

        // Builds a throwaway instance only for its field definitions; the null argument selects
        // the file constructor, and any exception leaves e null, which yields the placeholder
        // paragraph.
        SymphonyBladeRecord e = null;
        try {
            e = new SymphonyBladeRecord(null);

        } catch (Exception ex) { }

        if (e == null) {
            return "<p>No SymphonyBlade object!</p>\n";
        }

        // Level 0 lists every field except the parent under "Symphony Blade"; level 1 uses the
        // display order with the blade label and "BladeList"; any other level returns an error
        // paragraph.
        switch (dataLevel) {
            case 0:
            return FieldSet.buildTable(
                e.fields, e.getFieldIndexes(), "Symphony Blade");

            case 1:
            return FieldSet.buildTable(
                e.fields, DISPLAY_ORDER, BLADE_LABEL, BLADE_LABEL + "List");

            default:
            return "<p>Bad Type: " + dataLevel + "</p>\n";
        }
    }

// ------------------- storage methods ---------------------

    final boolean storeValue(int[] indexes, String data) {

        // Overwrites the last component of the caller's array with 0 before matching, so the
        // caller sees the change; an empty array throws.
        indexes[indexes.length - 1] = 0;
        // A negative result means no FIELD_TYPES entry matched.
        int typeNr = RevisionRange.findInstance(indexes, FIELD_TYPES);
        if (typeNr >= 0) {

            // Marks the record changed only when a value was matched and stored.
            dirty = true;
            fields[typeNr].setValue(data);
            // True only when the field just stored is the HVM alternate version.
            return typeNr == FIELD_HVM_ALT_VERSION;
        }

        // Logs unmatched indexes only when settings flag 64 is on; the typeNr printed is the
        // negative no-match value.
        if (Settings.hasFlags(64)) {
            Logger.log(90612,
                "SymphonyBlade.store() ILLEGAL INDEX: " + typeNr);
        }

        return false;
    }

    @Override
    public final String toString() {
        // Concatenates the field objects themselves, so the text depends on how each IndexField
        // turns itself into a string.
        return "SymphonyBlade [" + fields[FIELD_INDEX] +
            "]-" + fields[FIELD_SLOT];
    }
}
