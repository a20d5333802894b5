/*
 * Holds one SEL entry from a QuantaSino system as eight fields that live in a DataStore slot,
 * belong to a parent QuantaSinoSysRecord and carry an HTM status. An entry is created with a
 * parent and a storage slot, built bare with only an index, or read from a file and reattached to
 * its parent in onLoaded. Values arrive one column at a time through storeField, and classify then
 * turns the sensor type, sensor name and description into a status and ages errors out. writeTo
 * and toXml publish the entry, and toXml also moves a New Error to Reported after emitting it.
 * Binary Time holds 1 until parseTimestamp converts the text timestamp into milliseconds.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class QuantaSinoSelRecord extends FoundryRecord
{
    private static final int	    MAX_CODE		    = 90000;

    /**
     * Positions of the eight fields in the fields array; FIELD_COUNT must be one more than the
     * highest of them, BINARY_TIME at 7, or createFields would overflow the array.
     */
    private static int		    PARENT_INDEX	    = 0;
    private static int		    INDEX		    = 1;
    private static int		    TIMESTAMP		    = 2;
    private static int		    SENSOR_NAME		    = 3;
    private static int		    SENSOR_TYPE		    = 4;
    private static int		    DESCRIPTION		    = 5;
    private static int		    STATUS		    = 6;
    private static int		    BINARY_TIME		    = 7;

    private static int		    FIELD_COUNT		    = 8;

    /**
     * STATUS_NAMES and STATUS_LEVELS are parallel arrays, so each status has the level at the same
     * position: New Error (position 2) has level 3 and Warning (position 6) has level 2. Other
     * code relies on these positions: writeTo switches on ordinals 2 and 3, and classify only
     * classifies a status whose value is 0, New.
     */
    private static final String[]   STATUS_NAMES	    = { "New", "OK",
								 "New Error",
								 "Reported",
								 "Expired",
								 "Invalid Date",
								 "Warning",
								 "Out of Date" };

    private static final int[]	    STATUS_LEVELS	    = { 4, 1, 3, 3, 4,
								 4, 2, 4 };

    /**
     * Field positions 1 through 6, INDEX to STATUS, in the order toXml emits them and the report
     * table shows them; the parent address and Binary Time are left out.
     */
    private static final int[]	    SEL_FIELD_ORDER	    = { 1, 2, 3, 4,
								 5, 6 };

    /**
     * Ninety days expressed in hours (2160), used by isExpired; classify uses the one-day
     * HOURS_PER_DAY instead.
     */
    private static final long	    EXPIRY_HOURS	    = 24L * 90L;

    private static final long	    HOURS_PER_DAY	    = 24L;

    private static XmlNode[]	    RECORD_TYPES;

    private static final String	    SEL_TAG		    = "Sel";

    private static RevisionRange    FIRST_INDEX		    = new RevisionRange(
								 QuantaSinoSysRecord.selOid,
								 4);

    private static RevisionRange    SECOND_INDEX	    = new RevisionRangeFactory(
								 QuantaSinoSelRecord.FIRST_INDEX,
								 1);

    /**
     * storeField matches each incoming instance OID against these four ranges, all derived through
     * SECOND_INDEX and FIRST_INDEX from the system record's selOid, and uses the position it finds
     * directly as the field index to store into.
     */
    static final RevisionRange[]    INDEX_RANGES	    = {
	new RevisionRangeImpl(QuantaSinoSelRecord.SECOND_INDEX, 2, 2),
	new RevisionRangeImpl(QuantaSinoSelRecord.SECOND_INDEX, 3, 3),
	new RevisionRangeImpl(QuantaSinoSelRecord.SECOND_INDEX, 4, 4),
	new RevisionRangeImpl(QuantaSinoSelRecord.SECOND_INDEX, 5, 5) };

    /**
     * Kept per instance because SimpleDateFormat holds parse state and cannot be shared across
     * threads; parseTimestamp uses it to read the Timestamp field.
     */
    private SimpleDateFormat	    timestampFormat;

    /**
     * storeField sets dirty only when a value actually changes, but sets modified on every
     * accepted store, even one with an identical value. resetChanged clears both; initialize
     * clears only dirty.
     */
    boolean			    dirty;
    boolean			    modified;

    /**
     * Finds space, builds the fields and writes the record while holding DataStore.lock, so these
     * steps run as one unit with respect to other code that takes the same lock. Binary Time is
     * set to 1, the marker parseTimestamp looks for before it converts the text timestamp.
     */
    QuantaSinoSelRecord(int index, QuantaSinoSysRecord parent)
    {
        super((char) 154);
        this.parent = parent;

        synchronized (DataStore.lock) {
            position = DataStore.findSpace(entryType);
            createFields();
            ((ParentAddressField) fields[PARENT_INDEX])
                    .set(parent.getAddress());
            ((IndexField) fields[INDEX]).set(index);
            ((DateField) fields[BINARY_TIME]).set(1L);
            DeviceLookup.writeRecord(this);
        }
        initialize();
    }

    /**
     * Builds an entry in memory only: no parent, no storage position, and nothing is written.
     * Binary Time keeps the 0 given in createFields rather than the marker 1, and parseTimestamp
     * leaves it alone while it stays 0.
     */
    QuantaSinoSelRecord(int index)
    {
        super((char) 154);
        this.parent = null;
        createFields();
        ((IndexField) fields[INDEX]).set(index);
        initialize();
    }

    /**
     * Reads every field from the file's current position. Here the parent is known only by its
     * stored address, so onLoaded resolves it later.
     */
    QuantaSinoSelRecord(RandomAccessFile file) throws IOException
    {
        super((char) 154);
        this.parent = null;
        createFields();
        FieldSet.load(fields, file);
        initialize();
    }

    /**
     * Sets the derived state that every constructor shares: ifIndex from field 1 (INDEX), the
     * display name, and slotIndex = STATUS, which onLoaded passes to the parent's attachChild.
     */
    private void initialize()
    {
        ifIndex = getValue(1);
        name = toString();
        slotIndex = STATUS;
        timestampFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        dirty = false;
    }

    /**
     * Builds the eight fields at the positions given by the index constants. The text fields are
     * sized 64, except Description at 128, and Binary Time starts at 0.
     */
    private void createFields()
    {
        fields = new FieldSet[FIELD_COUNT];
        fields[PARENT_INDEX] = new ParentAddressField("Parent DataStore Address");
        fields[INDEX] = new IndexField("Index");
        fields[TIMESTAMP] = new TextField("Timestamp", 64, 2);
        fields[SENSOR_NAME] = new TextField("Sensor Name", 64, 2);
        fields[SENSOR_TYPE] = new TextField("Sensor Type", 64, 2);
        fields[DESCRIPTION] = new TextField("Description", 128, 2);
        fields[STATUS] = new EnumField("HTM Status", STATUS_NAMES,
                STATUS_LEVELS);
        fields[BINARY_TIME] = new DateField("Binary Time", (long) 0);
    }

    /**
     * Adds this entry to an alarm report. The alarm flag is keyed on the status name, while the
     * note and the warning use ordinals: 2 (New Error) adds the description as a note and 3
     * (Reported) adds it as a warning. Other statuses add nothing.
     */
    @Override
    final void writeTo(AlarmReport report)
    {
        if (getField(STATUS).equals("New Error")) {
            report.deviceAlarm = true;
        }

        switch (fields[STATUS].getOrdinal()) {
        case 2: // New Error
            report.addNote(getField(DESCRIPTION));
            break;

        case 3: // Reported
            report.addWarning(getField(DESCRIPTION));
            break;
        }
    }

    /**
     * Lists the fields shown by the single-record view in buildReport: index, timestamp, sensor
     * name, sensor type and description, without the status.
     */
    @Override
    final int[] getFieldIndexes()
    {
        return new int[] { INDEX, TIMESTAMP, SENSOR_NAME, SENSOR_TYPE,
                DESCRIPTION };
    }

    /**
     * Runs after a file load. It looks up the parent by the address held in the first field, then
     * registers this entry with it under slotIndex; the cast requires the looked-up record to be a
     * QuantaSinoSysRecord.
     */
    @Override
    final void onLoaded()
    {
        this.parent = (QuantaSinoSysRecord) DeviceLookup
                .lookup(fields[PARENT_INDEX].getValue());
        this.parent.attachChild(slotIndex, this);
    }

    /**
     * Returns true for entries that are left out: status Out of Date, an empty sensor name, a
     * sensor name starting with login or logout in any case, a system event whose description
     * equals pef action alert - asserted ignoring case, or a sensor type of exactly Platform
     * Security.
     */
    final boolean isFiltered()
    {
        if ((getField(STATUS).equals("Out of Date"))
                || ((getField(SENSOR_NAME).length() <= 0)))
            return true;

        String name;

        // The lowercased name is kept in the local variable so the system event test below can
        // reuse it.
        if (((name = getField(SENSOR_NAME).toLowerCase())
                .startsWith("login"))
                || (name.startsWith("logout")))
            return true;

        if ((name.equals("system event"))
                && (getField(DESCRIPTION).equalsIgnoreCase("pef action alert - asserted")))
            return true;

        if ((getField(SENSOR_TYPE).equals("Platform Security")))
            return true;

        return false;
    }

    /**
     * An entry counts as blank only when every text field is empty, except that a timestamp of up
     * to three characters is also accepted. For example, a three-character timestamp with all
     * other fields empty is blank, and a four-character one is not.
     */
    final boolean isBlank()
    {
        if (getField(TIMESTAMP).length() > 3)
            return false;
        else if (getField(SENSOR_NAME).length() > 0)
            return false;
        else if (getField(SENSOR_TYPE).length() > 0)
            return false;
        else if (getField(DESCRIPTION).length() > 0)
            return false;
        else
            return true;
    }

    /**
     * Converts the timestamp first if it is still the marker 1, then compares the entry's age with
     * 2160 h × 3,600,000 ms = 7,776,000,000 ms. Only an age strictly greater than that counts as
     * expired.
     */
    final boolean isExpired()
    {
        parseTimestamp();

        if ((new Date().getTime()
                - fields[BINARY_TIME].getValue()) > (EXPIRY_HOURS
                        * 60L * 60L * 1000L))
            return true;
        else
            return false;
    }

    /**
     * Emits a Sel element with one child per field in SEL_FIELD_ORDER, and every line ends in CR
     * LF.
     */
    @Override
    final String toXml()
    {
        StringBuffer buffer = new StringBuffer(1000);

        buffer.append("<").append(SEL_TAG).append(">\r\n");

        for (int i = 0; i < 6; i++)
            buffer.append(ByteUtils
                    .toText(fields[QuantaSinoSelRecord.SEL_FIELD_ORDER[i]]));

        buffer.append("</").append(SEL_TAG).append(">\r\n");

        // The status changes only after the buffer is filled, so this output still says New Error.
        // Every later call sees Reported, and writeTo then turns the note into a warning.
        if (getField(STATUS).equals("New Error"))
            setField(STATUS, "Reported");

        return buffer.toString();
    }

    @Override
    final byte[] getRawData()
    {
        return null;
    }

    /**
     * Make a classification of this SEL event which will appear in the HTM
     * report.
     */
    final void classify()
    {
        // First deal with expiry:
        if (((getField(STATUS).equals("New Error"))
                || (getField(STATUS).equals("Reported"))
                || (getField(STATUS).equals("Warning"))))
        {
            // Errors, reports and warnings age out after one day, 24 × 3,600,000 = 86,400,000 ms.
            // While Binary Time is still the marker 1 the entry has no parsed time, so its status
            // is left as it is.
            long timestamp;

            if ((timestamp = fields[BINARY_TIME].getValue()) != 1L) {
                if ((new Date().getTime() - timestamp) > (HOURS_PER_DAY
                        * 60L * 60L * 1000L))
                    setField(STATUS, "Expired");
            }
        }

        /*
         * If this event is already classified as "Expired", "New Error", etc.
         * then we do not want to re-classify it, that is trying to determine a
         * new priority.
         */
        if (this.getValue(STATUS) != 0)
            return;

        // Only a status of 0, New, reaches this point. The description is lowercased once so every
        // test below compares lowercase text, while the sensor type and sensor name tests stay
        // case sensitive.
        String description = getField(DESCRIPTION).toLowerCase();

        /*
         * Classify mainly by 'Sensor Type', falling back to 'Sensor Name' and
         * finally to the description text alone.
         */
        // First look at 'Sensor Type'.
        if (getField(SENSOR_TYPE).length() <= 0)
            setField(STATUS, "Out of Date");
        else if (getField(SENSOR_TYPE).startsWith("Memory")) {
            /*
             * Is this the only memory alert we care about? (Only a problem if
             * asserted ...)
             */
            if ((description.contains("uncorrectable"))
                    && (!description.contains("deasserted"))
                    && (description.contains("asserted")))
                setField(STATUS, "New Error");
            else if ((description.contains("correctable ecc"))
                    && (description.contains("logging limit reached"))
                    && (!description.contains("deasserted"))
                    && (description.contains("asserted")))
                setField(STATUS, "New Error");
            else if ((description.contains("correctable error"))
                    && (description.contains("sbe critical"))
                    && (!description.contains("deasserted"))
                    && (description.contains("asserted")))
                setField(STATUS, "New Error");
            else
                setField(STATUS, "Ok");
        }
        else if (getField(SENSOR_TYPE).startsWith("Processor")) {
            // The contains("asserted") test is paired with !contains("deasserted") because
            // "deasserted" itself contains "asserted": a line ending "- deasserted" passes the
            // first test and fails the second.
            if (description.equals("thermal trip - asserted"))
                setField(STATUS, "New Error");
            else if ((description.contains("machine check exception"))
                    && (!description.contains("deasserted"))
                    && (description.contains("asserted")))
                setField(STATUS, "New Error");
            else if (description.equals("ierr - asserted"))
                setField(STATUS, "New Error");
            else if (description.equals(
                    "machine check exception (mcerr) - asserted"))
                setField(STATUS, "New Error");
            else
                setField(STATUS, "Ok");
        }
        else if (getField(SENSOR_TYPE).startsWith("Event")) {
            // Only sel full - asserted raises an error; every other description in this branch is
            // set to Ok.
            if (description.equals("sel full - asserted"))
                setField(STATUS, "New Error");
            else
                setField(STATUS, "Ok");
        }
        else if (getField(SENSOR_TYPE).startsWith("OS Boot")) {
            if (description.equals(
                    "base os/hypervisor installation aborted - asserted"))
                setField(STATUS, "New Error");
            else if (description.equals(
                    "base os/hypervisor installation failed - asserted"))
                setField(STATUS, "New Error");
            else
                setField(STATUS, "Ok");
        }
        else if (getField(SENSOR_TYPE)
                .startsWith("Critical Interrupt")) {
            // Tests on " asserted", with a leading space, reject deasserted lines without a second
            // check, because in "deasserted" the letter before "asserted" is e, not a space. So
            // "pci serr - asserted" matches and "pci serr - deasserted" does not.
            if (description.equals("nmi/diag interrupt - asserted"))
                setField(STATUS, "New Error");
            else if (description.equals("software nmi - asserted"))
                setField(STATUS, "New Error");
            else if ((description.contains("bus"))
                    && (description.contains("uncorrectable error")))
                setField(STATUS, "New Error");
            else if ((description.contains("bus fatal"))
                    && (description.contains(" asserted")))
                setField(STATUS, "New Error");
            else if ((description.contains("pci perr"))
                    && (description.contains(" asserted")))
                setField(STATUS, "New Error");
            else if ((description.contains("pci serr"))
                    && (description.contains(" asserted")))
                setField(STATUS, "New Error");
            else
                setField(STATUS, "Ok");
        }
        else if (getField(SENSOR_TYPE).startsWith("PDB")) {
            // The PDB, Management Subsystem, SPS FW Health, Power Unit and Watchdog 2 branches
            // have no final else, so a description that matches none of their lines leaves STATUS
            // as it was.
            if (description.equals("cm abnormal reset - asserted"))
                setField(STATUS, "New Error");
            else if (description.equals("cm pre-test failed - asserted"))
                setField(STATUS, "New Error");
            else if (description
                    .equals("programming hdd repeater failed - asserted"))
                setField(STATUS, "New Error");
            else if (description
                    .equals("linking board status error - asserted"))
                setField(STATUS, "New Error");
            else if (description.equals("over current protection - asserted"))
                setField(STATUS, "New Error");
        }
        else if (getField(SENSOR_TYPE)
                .startsWith("Management Subsystem")) {
            if (description.equals(
                    "management controller unavailable (bmc hardware watchdog timeout reset) - asserted"))
                setField(STATUS, "New Error");
            else if (description.contains("power difference watt - asserted"))
                setField(STATUS, "New Error");

        }
        else if (getField(SENSOR_NAME).startsWith("SPS FW Health")) {
            // This branch is chosen by sensor name, and only when the sensor type matched none of
            // the earlier prefixes, because the else-if chain stops at the first match.
            if (description
                    .equals("firmware status - image execution failed - asserted"))
                setField(STATUS, "New Error");
            else if (description
                    .equals("firmware status - flash erase error - asserted"))
                setField(STATUS, "New Error");
            else if (description
                    .equals("firmware status - flash corrupted - asserted"))
                setField(STATUS, "New Error");
            else if (description.equals(
                    "firmware status - bmc did not respond to cond reset request"))
                setField(STATUS, "New Error");
            else if (description.equals(
                    "firmware status - manufacturing error - asserted"))
                setField(STATUS, "New Error");
            else if (description.equals(
                    "firmware status - persistent storage integrity error - asserted"))
                setField(STATUS, "New Error");
            else if (description.equals(
                    "firmware status - firmware exception - asserted"))
                setField(STATUS, "New Error");
            else if (description.equals(
                    "firmware status - invalid scmp interface state - asserted"))
                setField(STATUS, "New Error");
            else if (description.equals(
                    "firmware status - peci over dmi interface error - asserted"))
                setField(STATUS, "New Error");
            else if (description.equals(
                    "firmware status - mctp interface error - asserted"))
                setField(STATUS, "New Error");
            else if (description.equals(
                    "firmware status - uma operation error - asserted"))
                setField(STATUS, "New Error");
        }
        else if (getField(SENSOR_TYPE).startsWith("Power Unit")) {
            // Needs both a sensor name containing HSC and a description of exactly asserted.
            if ((getField(SENSOR_NAME).contains("HSC"))
                    && (description.equals("asserted")))
                setField(STATUS, "New Error");
        }
        else if (getField(SENSOR_TYPE).startsWith("Watchdog 2")) {
            if ((description.contains("watchdog timeout"))
                    && (description.contains(" asserted")))
                setField(STATUS, "New Error");
        }
        else if ((getField(SENSOR_NAME).equals("BroadcastSts"))
                && (description.equals("state asserted - asserted")))
            setField(STATUS, "New Error");
        else if (getField(SENSOR_TYPE).startsWith("Drive")) {
            if (description.equals("drive fault - asserted"))
                setField(STATUS, "New Error");
            else if (description.equals("predictive failure - asserted"))
                setField(STATUS, "New Error");
            else if (description.equals("in critical array - asserted"))
                setField(STATUS, "New Error");
            else if (description.equals("in failed array - asserted"))
                setField(STATUS, "New Error");
            else if (description.equals("rebuild/remap aborted - asserted"))
                setField(STATUS, "New Error");
            else
                setField(STATUS, "Ok");
        }
        else if (getField(SENSOR_TYPE).contains("OEM Record C1"))
            setField(STATUS, "New Error");
        else if (getField(SENSOR_TYPE).contains("OEM Record C2"))
            setField(STATUS, "New Error");
        else if (getField(SENSOR_NAME).contains("POST Error")) {
            // POST Error descriptions are matched against fixed lowercase substrings and two DIMM
            // phrases, in the order shown.
            if (description.contains("00d5"))
                setField(STATUS, "New Error");
            else if (description.contains("a104"))
                setField(STATUS, "New Error");
            else if (description.contains("00f9"))
                setField(STATUS, "New Error");
            else if (description.contains("800b"))
                setField(STATUS, "New Error");
            else if (description.contains("a101"))
                setField(STATUS, "New Error");
            else if (description.contains("dimm initialization fail"))
                setField(STATUS, "New Error");
            else if (description.contains("dimm configuration problem"))
                setField(STATUS, "New Error");
            else if (description.equals(
                    "error-no system memory is physically installed in the system - asserted"))
                setField(STATUS, "New Error");
            else if (description.contains("a107"))
                setField(STATUS, "New Error");
            else
                setField(STATUS, "Ok");
        }
        else if (description
                .contains("firmware / software change detected was unsuccessful - asserted"))
            setField(STATUS, "New Error");
        else if ((description.contains("controller access degraded or unavailable"))
                && (description.contains(" asserted")))
            setField(STATUS, "New Error");
        else if (description.equals("management controller unavailable - asserted"))
            setField(STATUS, "New Error");
        else if (description.equals("cpu thermal throttling - asserted"))
            setField(STATUS, "New Error");
        else if ((description.contains("prochot"))
                && (description.contains(" asserted")))
            setField(STATUS, "New Error");
        else if (description.equals("power cycle smi oem - assert"))
            setField(STATUS, "New Error");
        else if (description.contains("other iio / error id"))
            setField(STATUS, "New Error");
        else if (description.equals("battery bad - asserted"))
            setField(STATUS, "New Error");
        else if (description.equals("battery pf - asserted"))
            setField(STATUS, "New Error");
        else if (description.equals("communication loss - asserted"))
            setField(STATUS, "New Error");
        else if (description.equals("battery low fault - asserted"))
            setField(STATUS, "New Error");
        else if (description.equals("battery low warning - asserted"))
            setField(STATUS, "New Error");
        else if (description.equals("eeprom - asserted"))
            setField(STATUS, "New Error");
        else if (description.equals("hardware failure - asserted"))
            setField(STATUS, "New Error");
        else if (description.equals("other internal failure - asserted"))
            setField(STATUS, "New Error");
        else if (description.equals("charge inhibit - asserted"))
            setField(STATUS, "New Error");
        else if (description.equals("shutdown - asserted"))
            setField(STATUS, "New Error");
        else
            setField(STATUS, "Ok");
        
        /*
         * Now deal with new errors: These expire a day after the timestamp/this
         * method was called.
         */
        parseTimestamp();

        // After classification the timestamp is converted if needed, and a fresh New Error older
        // than a day becomes Expired at once; for example, an entry first classified two days
        // after its timestamp goes straight to Expired. A timestamp that fails to parse is set to
        // now by parseTimestamp, so it cannot expire here.
        long timestamp;

        if (getField(STATUS).equals("New Error")) {
            if ((timestamp = fields[BINARY_TIME].getValue()) != 1L) {
                if ((new Date().getTime() - timestamp) > (HOURS_PER_DAY * 60L
                        * 60L * 1000L))
                    setField(STATUS, "Expired");
            }
        }
    }

    final void resetChanged()
    {
        // Both modified and dirty are cleared, so the record no longer reports as changed.
        modified = false;
        // Lets callers start a fresh round of storeField calls, after which modified and dirty
        // again report whether anything arrived or changed.
        dirty = false;
    }

    /**
     * Convert the timestamp to a binary sort field.
     */
    private void parseTimestamp()
    {
        // Runs only while Binary Time is the marker 1, so each entry's text timestamp is parsed at
        // most once. After success or failure the field holds a real time and later calls do
        // nothing. The pattern is month/day/year with 24-hour time.
        if (fields[BINARY_TIME].getValue() == 1L) {
            try {
                Date date = timestampFormat
                        .parse(getField(TIMESTAMP));

                ((DateField) fields[BINARY_TIME]).set(date);
            }
            catch (ParseException pxc) {
                // On a bad timestamp the time is set to now, which also starts the expiry clocks
                // from the moment of failure. The status becomes Invalid Date unless it is New
                // Error, Warning or Out of Date, so those three statuses survive.
                Logger.log(500,
                        ByteUtils.format("Invalid Quanta SEL Timestamp: %s, '%s'",
                                getField(TIMESTAMP),
                                getField(DESCRIPTION)));
                ((DateField) fields[BINARY_TIME]).set(new Date());

                if ((!getField(STATUS).equals("New Error"))
                        && (!getField(STATUS).equals("Warning"))
                        && (!getField(STATUS).equals("Out of Date")))
                    setField(STATUS, "Invalid Date");
            }
        }
    }

    /**
     * Produces HTML describing the record layout: type 0 gives a field list, and type 1 gives a
     * table with the Sel tag, the SEL_FIELD_ORDER columns and QuantaSinoSysRecord.listNames at
     * position STATUS. A throwaway record supplies the field definitions, and if building it
     * throws, the exception is swallowed and a fallback paragraph is returned. Any other type
     * returns a Bad Type paragraph.
     */
    private static String buildReport(int type)
    {
        QuantaSinoSelRecord record = null;

        try {
            record = new QuantaSinoSelRecord(null);
        }
        catch (Exception xc) {
        }

        if (record == null)
            return "<p>No QuantaSinoSel object!</p>\n";

        switch (type) {
        case 0:
            return FieldSet.render(record.fields, record.getFieldIndexes(),
                    "QuantaSino [2U] SEL");

        case 1:
            return FieldSet.renderTable(record.fields,
                    QuantaSinoSelRecord.SEL_FIELD_ORDER,
                    QuantaSinoSelRecord.SEL_TAG,
                    QuantaSinoSysRecord.listNames[STATUS]);

        default:
            return "<p>Bad Type: " + type + "</p>\n";
        }
    }

    final boolean storeField(int[] instanceOID, String value)
    {
        int index;

        // Overwrites the last element of the caller's instanceOID array with 0 before matching, so
        // the caller sees its array changed.
        instanceOID[instanceOID.length - 1] = 0;

        // The matched position is used directly as the field index. Storing Description returns
        // true and any other field returns false. A miss also returns false and is logged only
        // when Settings.hasFlags(64) is true.
        if ((index = RevisionRange.findInstance(instanceOID, INDEX_RANGES)) >= 0) {
            modified = true;

            if (!value.equals(getField(index)))
                dirty = true;

            fields[index].set(value);

            if (index == DESCRIPTION)
                return true;
        }
        else if (Settings.hasFlags(64))
            Logger.log(90600,
                    "QuantaSinoSel.store() ILLEGAL INDEX: " + index);

        return false;
    }

    @Override
    public final String toString()
    {
        // Builds the display name from the index field. initialize stores it as name, so name
        // reflects the index at construction.
        return "QuantaSinoSel [" + fields[INDEX] + "]";
    }
}
