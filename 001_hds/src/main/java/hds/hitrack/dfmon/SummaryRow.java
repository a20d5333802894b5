/*
 * Builds one display row of text columns from a monitored device and holds the sort settings that
 * every row shares. The constructor picks a device subtype from the top four of the device's
 * status bits and casts the device to that subtype. It then copies name, type, model, serial and
 * interface values into an 11-slot string array, plus two flags taken from interface codes.
 * setSortByName or setSortIndex set the sort column and direction as static state, and
 * compareByColumn reads that state, so all rows compare by the same column until it changes. The
 * methods at the end forward to the others under alternate names.
 */
package hds.hitrack.dfmon;

import java.util.Date;

final class SummaryRow {

    private static final int MAX_SCAN_TIME = 5000;

    private static int sortColumn = 0;
    private static boolean sortAscending = true;

    /**
     * Index 0 is a placeholder, so a sort column number is one higher than the fields index it
     * selects: "name" is 1 and reads fields[0].
     */
    private static final String[] COLUMN_NAMES = {
        "dummy", "name", "location", "group", "type",
        "model", "serial", "s", "l", "siteid", "ip1", "ip2"
    };
    private static String cachedLabel;

    /**
     * Poll time, which valueAt(-2) returns as a decimal string.
     */
    private long timestamp;
    
    /**
     * Row number set by setSlot, which valueAt(-1) returns.
     */
    private int slot;
    private int typeFlags;
    private int rawType;

    /**
     * Eleven display columns, indexed by the COL_ constants 0 to 10; entries a branch does not set
     * stay null, and valueAt shows them as "".
     */
    private String[] fields = new String[11];
    /**
     * Only indexes 1 and 2 are read, through isFlagSet; each is true when the matching interface's
     * code has 1 in bits 4 to 7.
     */
    private boolean[] flags = new boolean[3];

    private static int SPECIAL_TIMESTAMP = -2;
    private static int SPECIAL_SLOT = -1;
    private static int SPECIAL_UNKNOWN = -3;

    private static int COL_NAME = 0;
    private static int COL_LOCATION = 1;
    private static int COL_GROUP = 2;
    private static int COL_TYPE = 3;
    private static int COL_MODEL = 4;
    private static int COL_SERIAL = 5;
    private static int COL_SHORT_S = 6;
    private static int COL_SHORT_L = 7;
    private static int COL_SITE_ID = 8;
    private static int COL_IP = 9;
    private static int COL_EXTRA_A = 10;
    private static int COL_EXTRA_B = 11;

    /**
     * Cap used by updateMaxLengths, so one long value cannot widen a column past 30.
     */
    private static int MAX_FIELD_LENGTH = 30;

    SummaryRow(Device device) {

        flags[0] = false;
        
        timestamp = device.getLastPollTime();
        Date scanTime = device.getDate2(9);

        fields[COL_NAME] = device.getFieldString(0);
        fields[COL_LOCATION] = device.getFieldString(1);
        fields[COL_GROUP] = device.getFieldString(2);
        // Default label; each known branch of the switch below replaces it, so it remains only for
        // an unrecognised type.
        fields[COL_TYPE ] = "Generic Device";
        
        fields[COL_SITE_ID] = device.getFieldString(4);
        fields[COL_SHORT_S] = device.getFieldString(5);
        // The formatted scan date goes into the column sorted under the name "l".
        fields[COL_SHORT_L] = ByteUtils.formatDate(scanTime, ByteUtils.DATE_FORMAT);

        rawType = device.getStatusBits();
        
        // Drops the low four bits: status 0x2013 gives 0x2010, and the switch then sees 0x2000,
        // which is 8192.
        typeFlags = rawType & 0xfff0;

        // The top four bits pick the subtype, and each branch casts the device to it, so a device
        // whose bits do not match its class throws ClassCastException.
        switch (typeFlags & 0xf000) {

            case 4096:

            DeviceRecord dFrec = (DeviceRecord) device;
            // Interface 1 is used here without a null check, so this branch expects it to be
            // present.
            NetworkAddress fcAttr = dFrec.getInterface(1);
            
            fields[COL_TYPE] = "DF Storage";
            fields[COL_MODEL] = dFrec.getDetail();
            fields[COL_SERIAL] = dFrec.getFieldString(3);
            fields[COL_IP] = fcAttr.getValue();
            // True when bits 4 to 7 of the code equal 1: code 0x13 masks to 0x10 and gives true,
            // while 0x23 masks to 0x20 and gives false.
            flags[1] = (fcAttr.getCode() & 0xf0) == 16;

            // Cleared before the optional second interface is read, so a device without one keeps
            // false and, in this branch, a null extra column.
            flags[2] = false;
            NetworkAddress dfAttr = dFrec.getInterface(2);
            if (dfAttr != null) {

                fields[COL_EXTRA_A] = dfAttr.getValue();
                flags[2] = (dfAttr.getCode() & 0xf0) == 16;
            }

            break;

            case 8192:

            FibreDevice fcRec = (FibreDevice) device;
            fcAttr = fcRec.getInterface(1);

            fields[COL_IP] = fcAttr.getValue();
            // Set to empty up front so the extra column is "" rather than null when interface 2 is
            // absent.
            fields[COL_EXTRA_A] = "";

            fields[COL_SERIAL] = device.getFieldString(3);

            PollingDevice snmpRec = fcRec.getSystemData();
            if (snmpRec != null) {

                fields[COL_TYPE] = snmpRec.getProperty(-1);
                fields[COL_MODEL] = snmpRec.getProperty(-2);
                // When property -4 equals "symphony" in any letter case, the model prefix is
                // rewritten, so "symphony_X" becomes "CBX"; String.replace changes every
                // occurrence.
                if ("symphony".equalsIgnoreCase(snmpRec.getProperty(-4))) {
                    
                    fields[COL_MODEL] = fields[COL_MODEL].replace("symphony_", "CB");
                }

            }
            else {

                // Without system data, the type label comes from DeviceKind, looked up with the
                // full status bits, low four included.
                fields[COL_TYPE] = DeviceKind.getByCode(rawType).getDescription();
            }

            flags[1] = (fcAttr.getCode() & 0xf0) == 16;

            flags[2] = false;
            dfAttr = fcRec.getInterface(2);
            if (dfAttr != null) {

                fields[COL_EXTRA_A] = dfAttr.getValue();
                flags[2] = (dfAttr.getCode() & 0xf0) == 16;
            }

            break;

            case 12288:
                DeviceBase base = (DeviceBase) device;
                fcAttr = base.getInterface(1);
                // Unlike the 4096 and 8192 branches, interface 1 may be missing here; the row then
                // shows an empty IP and flag 1 stays false.
                if (fcAttr == null) {
                    
                    fields[COL_IP] = "";
                    flags[1] = false;
                    
                } else {
                    
                    fields[COL_IP] = fcAttr.getValue();

                    flags[1] = (fcAttr.getCode() & 0xf0) == 16;
                }

                flags[2] = false;
                dfAttr = base.getInterface(2);
                if (dfAttr != null) {

                    fields[COL_EXTRA_A] = dfAttr.getValue();
                    flags[2] = (dfAttr.getCode() & 0xf0) == 16;
                }
                
                // Model and type come from the device's own field strings, not from system data.
                fields[COL_MODEL] = device.getFieldString(-31);
                fields[COL_TYPE] = device.getFieldString(-11);
                fields[COL_SERIAL] = base.getFieldString(3);

                break;
            case 16384:
            DkcMonitor hsdDevice = (DkcMonitor)device;
            fcAttr = hsdDevice.getInterface(1);
            // Same optional handling of interface 1 as the 12288 branch.
            if (fcAttr == null) {
                
                fields[COL_IP] = "";
                flags[1] = false;
                
            } else {
                
                fields[COL_IP] = fcAttr.getValue();
                
                flags[1] = (fcAttr.getCode() & 0xf0) == 16;
            }
            
            flags[2] = false;
            dfAttr = hsdDevice.getInterface(2);
            if (dfAttr != null) {
                
                fields[COL_EXTRA_A] = dfAttr.getValue();
                flags[2] = (dfAttr.getCode() & 0xf0) == 16;
            }
            
            fields[COL_MODEL] = device.getFieldString(-31);
            fields[COL_TYPE] = device.getFieldString(-11);
            fields[COL_SERIAL] = hsdDevice.getFieldString(3);
            
            break;
            default:

            // For an unrecognised subtype the row keeps the generic type label and leaves model,
            // serial and IP null.
            Logger.log(5614, "LOGIC ERROR!");
        }

        // Traces each built row, only when settings flag 4 is on.
        if (Settings.hasFlags(4)) {
            Logger.log(5415, "Entry Name: " + fields[COL_NAME] +
                " Location: " + fields[COL_LOCATION]);
        }
    }

    /**
     * Maps the shared sort column to a fields index and compares with case-sensitive String order,
     * the other row's value first. With ascending set, this row "b" against r "a" gives
     * "a".compareTo("b"), a negative result; descending negates it.
     */
    public final int compareByColumn(SummaryRow r) {

        int col = sortColumn - 1;
        // sortColumn 0 gives -1, and anything above 11 gives 11 or more; both fall back to
        // fields[0], the name.
        if (col < 0 || col >= 11) {
            col = 0;
        }

        int ret = r.valueAt(col).compareTo(valueAt(col));
        if (sortAscending) {
            return ret;
        }
        
        return -ret;
    }

    /**
     * -2 and -1 return timestamp and slot; any other value indexes fields directly, so col must be
     * 0 to 10 or the array access throws.
     */
    final String valueAt(int col) {
        switch (col) {
            case -2:
                return String.valueOf(timestamp);
                
            case -1:
                return String.valueOf(slot);
                
            default:
                String ret = fields[col];
                if (ret == null) { return ""; }
                
                return ret;
        }
    }
    
    /**
     * Reads indexes 1 and 2 only; 0, negatives and values above 2 return false.
     */
    final boolean isFlagSet(int flag) {
        if (flag > 0 && flag <= 2) {
            return flags[flag];
        }
        return false;
    }
    
    /**
     * Puts the direction in the sign: column 3 descending returns -3, which setSortIndex turns
     * back into column 3 descending. Column 0 cannot carry a descending sign, since -0 is 0.
     */
    static int getSortColumn() {
        if (sortAscending) {
            return sortColumn;
        }
        
        return -sortColumn;
    }

    /**
     * Indexes the names with sortColumn directly; a value above 11 from setSortIndex makes this
     * throw.
     */
    static String getSortColumnName() {return COLUMN_NAMES[sortColumn]; }

    final int getTypeFlags() { return typeFlags; }

    final int getRawType() { return rawType; }

    /**
     * Raises each lens entry to the capped length of the matching field, so lens needs at least 11
     * entries. A 45-character name with lens[0] at 12 sets lens[0] to 30; null fields leave their
     * entry unchanged.
     */
    final void updateMaxLengths(int[] lens) {
        for (int index = 0; index < 11; index++) {

            if (fields[index] == null) { continue; }

            int len = fields[index].length();
            if (len > MAX_FIELD_LENGTH) {
                len = MAX_FIELD_LENGTH;
            }

            if (len > lens[index]) {
                lens[index] = len;
            }
        }
    }
    
    final void setSlot(int s) { slot = s; }
    
    /**
     * Stores the direction first, even when the name matches nothing; the previous column then
     * stays selected.
     */
    static void setSortByName(String column, boolean ascending) {
        
        sortAscending = ascending;
        // Text from the first dot on is dropped unless the dot is the first character, so
        // "location.x" matches "location", while a leading dot keeps the whole string.
        int pos = column.indexOf('.');
        if (pos > 0) {
            column = column.substring(0, pos);
        }
        
        // Compares only the first 11 names, "dummy" through "ip1", ignoring case; "dummy" selects
        // column 0, which compareByColumn treats as the name column.
        for (int index = 0; index < 11; index++) {
            
            if (COLUMN_NAMES[index].equalsIgnoreCase(column)) {
                
                sortColumn = index;
                return;
            }
        }
    }

    /**
     * Inverse of getSortColumn: a negative argument selects its absolute value in descending
     * order, and zero or a positive value selects ascending; no range check is made.
     */
    static void setSortIndex(int columnIndex) {
        
        if (columnIndex < 0) {
            sortColumn = -columnIndex;
            sortAscending = false;

        } else {
            sortColumn = columnIndex;
            sortAscending = true;
        }
    }

    // DeviceSummaryPage uses these names for the members above.
    final String getField(int col) { return valueAt(col); }
    final boolean isFlagged(int flag) { return isFlagSet(flag); }
    final int getFlags() { return getTypeFlags(); }
    final int getDeviceType() { return getRawType(); }
    final void setRowNumber(int s) { setSlot(s); }
    final void accumulateWidths(int[] lens) { updateMaxLengths(lens); }
    final int compareTo(SummaryRow r) { return compareByColumn(r); }
    static int getSortCode() { return getSortColumn(); }
    static String getSortName() { return getSortColumnName(); }
    static void setSort(String column, boolean ascending) { setSortByName(column, ascending); }
    static void setSortCode(int columnIndex) { setSortIndex(columnIndex); }
}
