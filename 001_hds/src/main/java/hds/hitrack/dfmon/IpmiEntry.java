/*
 * Holds one IPMI sensor reading of a system node as a persisted record: parent address, a packed
 * Number, sensor name, current status and the status seen at the previous report. The Number packs
 * node, sensor type and sensor index into one int. parseSensorId builds it from a sensor OID, and
 * the negative pseudo-field numbers accepted by setDefaultType and describeField unpack it.
 * storeValue fills the name or the status from an incoming path, computeStatus derives a level
 * from the type and the status text, and writeTo reports failing sensors before saving the current
 * status as the previous one. Loaded records join their parent in slot 4 through onLoaded.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class IpmiEntry
        extends DataObject {
    private static final int    LOG_CODE_BASE   = 90000;
    private static int          SLOT_0          = 0;
    private static int          SLOT_1          = SLOT_0 + 1;
    private static int          SLOT_2          = SLOT_1 + 1;
    private static int          SLOT_3          = SLOT_2 + 1;
    private static int          SLOT_4          = SLOT_3 + 1;
    private static int          SLOT_5          = SLOT_4 + 1;
    private static int          SLOT_6          = SLOT_5 + 1;
    /**
     * Pseudo-field numbers for the packed Number's low byte (index), middle byte (type) and upper
     * bits (node); describeField and setDefaultType switch on these literal values.
     */
    private static int INDEX_FIELD = -101;
    private static int TYPE_FIELD = -102;
    private static int NODE_ID_FIELD = -103;
    private static int[]        cachedSensorKeys;
    private static final String ipmiTag         = "IPMI";
    /**
     * One range per sensor type under the IPMI root, columns 2 to 6, chosen by oidFor.
     */
    private static RevisionRange    temperatureSelector =
        new RevisionRange(HcpSystem.ipmiRoot, 2);
    private static RevisionRange    powerSelector =
        new RevisionRange(HcpSystem.ipmiRoot, 3);
    private static RevisionRange    fanSelector    = new RevisionRange
            (HcpSystem.ipmiRoot, 4);
    private static RevisionRange    processorSelector =
        new RevisionRange(HcpSystem.ipmiRoot, 5);
    private static RevisionRange    voltageSelector =
        new RevisionRange(HcpSystem.ipmiRoot, 6);
    /**
     * Filled with the parsed IPMI root OID on the first parseSensorId call and reused afterwards.
     */
    private static int[]        expectedPrefix  = null;

    IpmiEntry(int index, HcpSystem parent) {
        super('Å');
        this.parent = parent;
        synchronized (DataStore.lock) {
            position = DataStore.findSpace(entryType);
            createChildren();
            ((AddressField) fields[0]).setAddress(parent.getAddress());
            ((IntField) fields[1]).setInt(index);
            DataStore.writeRecord(this);
        }
        initDisplay();
    }

    IpmiEntry(RandomAccessFile file) throws IOException {
        super('Å');
        this.parent = null;
        createChildren();
        FieldSet.readFields(fields, file);
        initDisplay();
    }

    private void initDisplay() {
        ifIndex = setDefaultType(1);
        name = toString();
        slotIndex = 4;
    }

    private void createChildren() {
        fields = new FieldSet[6];
        fields[0] = new AddressField("Parent DataStore Address"); // 0
        fields[1] = new IntField("Number"); // 1
        fields[2] = new StringField("Name", 30); // 2 
        fields[3] = new StringField("Status", 40, 2); // 3 
        // status seen at the last report, compared against the current one
        fields[4] = new StringField("Previous", 40, 2);
    }

    /**
     * Uses the same layout as parseSensorId but takes the middle byte first: packId(4, 3, 7) gives
     * 3<<16 | 4<<8 | 7 = 197639.
     */
    private static int packId(int i, int i1, int i2) {
        return i1 << 16 | i << 8 | i2;
    }

    /** Checks that a sensor OID lies under the IPMI root and packs its
     * node number, sensor type and sensor index into a single key.
     *
     * @param sensorId the sensor OID
     * @return the packed key, or a negative number if the OID is not a sensor OID
     */
    static int parseSensorId(int[] sensorId) {
        if (expectedPrefix == null) {
            expectedPrefix =
                    SnmpOid.parseOid(HcpSystem.ipmiRoot.getOid());
        }
        // now, do we like the length?
        if (sensorId.length != expectedPrefix.length + 5) {
            // The OID must be exactly five components longer than the root; -1, -2 and -3 tell the
            // caller which check failed.
            return -1;
        }
        // then, does the prefix match?
        for (int i = 0; i < expectedPrefix.length; i++) {
            if (sensorId[i] != expectedPrefix[i]) {
                return -2;
            }
        }
        // the sensor type must be one of 2..6
        if ((sensorId[sensorId.length - 5] < 2)
                || (sensorId[sensorId.length - 5] > 6)) {
            return -3;
        }
        // node in the upper 16 bits, type in the next 8, index in the lowest 8
        int index = sensorId[sensorId.length - 5];
        // With root length n, component n is the type, n+3 the node and n+4 the index, and n+1 and
        // n+2 are ignored. For type 4, node 3 and index 7 the key is 196608 + 1024 + 7 = 197639.
        // The parts unpack cleanly only while the index is below 256 and the node below 65536.
        index =
                (sensorId[sensorId.length - 2] << 16) | (index << 8)
                        | (sensorId[sensorId.length - 1]);
        return index;
    }

    @Override
    final void writeTo(AlarmReport report) {
        // Only level 3 is reported. The alarm flag is raised only when the status text differs
        // from the one saved last time, so a failure that persists still adds a line but no longer
        // sets deviceAlarm.
        if (computeStatus() == 3) {
            if (!describeField(3)
                    .equals(describeField(4))) {
                report.deviceAlarm = true;
            }
            report.addLine("IPMI (Node " +
                            setDefaultType(NODE_ID_FIELD) + "-" +
                            describeField(2) + "): " +
                            describeField(3));
        }
        // remember current status for the next update(s)
        fields[4].setValue(describeField(3));
    }

    @Override
    final String describeField(int i) {
        // Node and index pseudo fields print as decimal, and the type maps 2 to 6 onto sensor
        // names, so 197639 reads as node 3, Fan, index 7; real field numbers go to the base class.
        switch (i) {
            case -103:
            case -101:
                return Integer.toString(setDefaultType(i));
            case -102:
                switch (setDefaultType(i)) {
                    case 2:
                        return "Temperature";
                    case 3:
                        return "Power Supply";
                    case 4:
                        return "Fan";
                    case 5:
                        return "Processor";
                    case 6:
                        return "Voltage";
                    default:
                        return "Unknown-" + Integer.toString(setDefaultType(i));
                }
            default:
                return super.describeField(i);
        }
    }

    /* Pseudo fields unpack the node, type and index from the packed number. */
    @Override
    final int setDefaultType(int i) {
        // Each pseudo field is unpacked from the base value of field 1: for 197639, -103 yields 3,
        // -102 yields (197639 >> 8) & 0xff = 4 and -101 yields 7.
        switch (i) {
            case -103:
                return ((setDefaultType(1) >> 16) & 0xffff);
            case -102:
                return ((setDefaultType(1) >> 8) & 0xff);
            case -101:
                return ((setDefaultType(1) & 0xff));
            default:
                return super.setDefaultType(i);
        }
    }

    @Override
    final DataCell getProperty(int i) {
        // Every cell carries the sensor's overall level, whichever field i names.
        DataCell cell = new DataCell(fields[i]);
        // the cell takes the sensor's computed status level
        cell.level = computeStatus();
        return cell;
    }

    /**
     * Maps sensor types 2 to 6 onto their column OIDs; any other value returns null.
     */
    static String oidFor(int selector) {
        RevisionRange node = null;
        switch (selector) {
            case 2:
                node = temperatureSelector;
                break;
            case 3:
                node = powerSelector;
                break;
            case 4:
                node = fanSelector;
                break;
            case 5:
                node = processorSelector;
                break;
            case 6:
                node = voltageSelector;
                break;
            default:
                break;
        }
        if (node == null) {
            return null;
        }
        return node.getOid();
    }

    @Override
    final int[] getFieldIndexes() {
        return new int[] { -1 };
    }

    @Override
    final void onLoaded() {
        // Resolves the parent from the store address saved in field 0 and registers this entry in
        // slot 4.
        parent =
                (HcpSystem) DataStore.
                        getSpecific2(fields[0].longValue());
        parent.addChild(slotIndex, this);
    }

    private int computeStatus() {
        // Level 1 covers a power supply or fan with no failure match. Level 2 is a fan reading
        // that starts with 0 but is above zero or cannot be parsed, level 3 a failure, and level 4
        // any type other than power supply or fan.
        switch (setDefaultType(TYPE_FIELD)) {
            case 3:
                // power supply: any of these states is a failure
                if (describeField(3)
                        .equalsIgnoreCase("failure detected")
                        || describeField(3)
                                .equalsIgnoreCase(
                                                  "predictive failure")
                        || describeField(
                                         3)
                                .equalsIgnoreCase(
                                                  "power supply ac lost"))
                {
                    return 3;
                }
                break;
            case 4:
                // fan: a reading starting with "0" is checked for zero speed
                if (describeField(3)
                        .startsWith("0"))
                {
                    // parse the number before the first space
                    try {
                        String rpmField =
                                describeField(3);
                        int ix =
                                rpmField.indexOf(' ');
                        // Parses the text before the first space: "0 RPM" gives 0.0 and level 3,
                        // "0.5 RPM" gives level 2. A reading with no space makes substring throw
                        // and lands in the catch.
                        float rpm =
                                Float.parseFloat(rpmField.substring(0,
                                                                    ix));
                        // Because the test is negated, a NaN reading also returns 2.
                        if (!(rpm <= 0.0)) {
                            return 2;
                        }
                        return 3;
                    } catch (Exception ex) {
                        // unparsable reading
                        return 2;
                    }
                }
                break;
            default:
                return 4;
        }
        return 1;
    }

    @Override
    final String toXml() {
        StringBuffer b = new StringBuffer(1000);
        b.append("<" + ipmiTag + ">\r\n");
        // Emits the unpacked type, node and index in place of field 1, then name and status; the
        // previous status is not written.
        b.append(StringUtil.elementXml("Type", describeField(TYPE_FIELD)));
        b.append(StringUtil.elementXml("NodeId",
                                     describeField(NODE_ID_FIELD)));
        b.append(StringUtil.elementXml("Index", describeField(INDEX_FIELD)));
        b.append(StringUtil.fieldXml(fields[2]));
        b.append(StringUtil.fieldXml(fields[3]));
        b.append("</" + ipmiTag + ">\r\n");
        return b.toString();
    }

    @Override
    final byte[] getRawData() {
        return null;
    }

    static String formatPath(int[] path) {
        //convert to string
        StringBuilder sb = new StringBuilder();
        // Joins the components with dots, writing 2 in place of the third-from-last one:
        // [1,3,6,9,7] becomes 1.3.2.9.7. Paths shorter than three are copied unchanged.
        for (int i = 0; i < path.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            if (i == path.length - 3) {
                sb.append('2');
            }
            else {
                sb.append(path[i]);
            }
        }
        return sb.toString();
    }

    static String renderReport(int type) {
        IpmiEntry ipmi = null;
        try {
            // Any exception from construction is swallowed and leads to the fallback paragraph.
            ipmi = new IpmiEntry(null);
        } catch (Exception ex) {
        }
        if (ipmi == null) {
            return "<p>No HcpIpmi object!</p>\n";
        }
        // Report columns put type, node and index in place of the packed Number, then name and
        // status under the labels of the entry's own fields.
        FieldSet[] reportFields = new FieldSet[5];
        reportFields[0] = new StringField("Type", 30);
        reportFields[1] = new IntField("NodeId");
        reportFields[2] = new IntField("Index");
        reportFields[3] =
                new StringField(ipmi.fields[2].getLabel(),
                                (int) ipmi.fields[2].longValue());
        reportFields[4] =
                new StringField(ipmi.fields[3].getLabel(),
                                (int) ipmi.fields[3].longValue());
        int[] indexes = { 0, 1, 2, 3, 4 };
        // Type 0 tables the stored fields, type 1 lists the report columns; any other value yields
        // an error paragraph.
        switch (type) {
            case 0:
                return FieldSet.toHtmlTable(ipmi.fields,
                                          ipmi.getIndexes(), ipmiTag);
            case 1:
                return FieldSet.toHtmlList(reportFields, indexes,
                                          ipmiTag, "IpmiList");
            default:
                return "<p>Bad Type: " + type + "</p>\n";
        }
    }

    final void setDirty() {
        dirty = true;
    }

    final boolean storeValue(int[] fullPath, String value) {
        boolean stored = true;
        int column;
        // the third component from the end selects the column
        switch (column = fullPath[fullPath.length - 3]) {
            // Column 1 fills Name and column 2 fills Status; any other column is logged when flag
            // 64 is set.
            case 1:
                fields[2].setValue(value);
                break;
            case 2:
                fields[3].setValue(value);
                break;
            default:
                stored = false;
                if (ConfigManager.hasFlags(64)) {
                    Logger.log(90612,
                                         "HcpIpmi.store() ILLEGAL INDEX: " +
                                                 column);
                }
                break;
        }
        // Only a stored value marks the record dirty; the method returns false on every path.
        if (stored) {
            dirty = true;
        }
        return false;
    }

    @Override
    public final String toString() {
        // Built from pseudo fields, so a fan with index 7 gives "IPMI: Fan (7)"; initDisplay calls
        // it after field 1 is filled.
        return "IPMI: " + describeField(TYPE_FIELD) +
                " (" + describeField(INDEX_FIELD) + ')';
    }
}
