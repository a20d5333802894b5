/*
 * Base for a polled device record in the data store. It owns a fixed array of fields and, for each
 * sub-object kind, a HashMap from Integer index to DataObject, both of which subclasses must
 * create in their constructors. Polling goes through sendRequests, which batches up to fetchLimit
 * GETs after the instance index stored by matchesIndex or resetInstance. adjustFetchLimit and
 * checkRetries tune the batch size and retries. After a poll, the fields and sub-objects feed
 * error reports, XML, WWN scans and data store writes, and thin aliases expose the same tables.
 */
package hds.hitrack.dfmon;

import telbeno.TelbeNoException;
import telbeno.SNMPObject;
import telbeno.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Random;

abstract class PollingDevice extends DataStoreEntry
{
    /** The record's data store address, which its sub-records keep as their parent address. */
    final long getAddress()
    {
        return position;
    }

    protected String name;

    protected String objectId;

    protected FieldSet[] fields; // MUST BE INITIALIZED IN INHERITED CONSTRUCTOR

    /**
     * One map per sub-object kind, addressed by a type number that each accessor checks with
     * isValidSubType; keys are the objects' getIndex values.
     */
    protected HashMap[] subObjects; // MUST BE INITIALIZED IN INHERITED CONSTRUCTOR

    protected int[] oidPrefix;

    /**
     * sendRequests resumes after the object this index selects, matchesIndex overwrites it with
     * each reply's tail, and getOidSuffix renders it.
     */
    protected int[] instanceIndex; // OID SUB-ELEMENTS FOR SUB-OBJECTS

    protected FibreDevice device;

    protected boolean flagged = false;

    protected DevicePoller context;

    /** Text of the value last answered, as parseResponse got it. */
    protected String lastResponse;

    protected DevicePoller monitor; // the poller as configure received it, under the name some records use

    protected int[] indexes; // sub-identifiers of the OID of the last response

    protected String responseText; // value of the last response as text

    /**
     * When false, sendRequests skips objects whose flags have bit 2 set.
     */
    protected boolean includeReadOnly = true;

    // Default Field Values ...
    private static int nullFieldValue = -1;

    /**
     * getFieldValue returns this for an index outside fields, and -1 (nullFieldValue) for an empty
     * slot.
     */
    private static int invalidFieldValue = -2;

    private static int unknownValue = -3;

    private static int notAvailableValue = -4;

    /**
     * Passing this index to getFieldValue returns the number of field slots instead of a value; it
     * cannot clash with a real index, which is never negative.
     */
    private static int fieldCountRequest = -5;

    // Default Object Codes ...
    private static char codeA = 'A';

    private static char codeH = 'H';

    private static char codeB = 'B';

    private static char codeC = 'C';

    private static char codeD = 'D';

    private static char codeE = 'E';

    private static char codeI = 'I';

    private static char codeX = 'X';

    private static char codeM = 'M';

    private static char codeN = 'N';

    private static char codeQ = 'Q';

    private static char codeT = 'T';

    private static char codeU = 'U';

    private static final int maxRows = 1000;

    /**
     * Shared by all records: the first constructor reads it from SNMPmaxCount (default 10), and it
     * then caps every fetchLimit.
     */
    private static int maxFetchCount = -1;

    /**
     * Per-record batch size for sendRequests, which also sizes its request array with it.
     */
    private int fetchLimit;

    protected static String discardSetting = null;

    private static int validLimit = -1;

    private int retryCount = 0;

    /**
     * Halves the batch size but never goes below 1, e.g. 10, then 5, 2, 1, 1; only a nonzero type
     * logs the new value.
     */
    final void setDefaultType(int type)
    {
        fetchLimit /= 2; // reduce limit by half

        if (fetchLimit <= 0)
            fetchLimit = 1;

        if (type != 0)
        {
            Logger.log(1111, "Reduce fetch count to " + fetchLimit);
        }
    }

    /**
     * Each record starts at half the configured maximum, because setDefaultType(0) halves the copy
     * just taken (10 gives 5) without logging.
     */
    PollingDevice(char typeChar)
    {
        super(typeChar);
        device = null;
        retryCount = 0;

        if (maxFetchCount < 0)
        {
            maxFetchCount = ConfigManager.getIntOrDefault("SNMPmaxCount", 10);
        }
        fetchLimit = maxFetchCount;
        setDefaultType(0);
    }

    // derives the fetch limit from the time taken per requested object
    final void adjustFetchLimit(int count, int elapsed)
    {
        // The limit stays as it is after a full-size batch, a batch of fewer than 2 objects, or an
        // elapsed value over 1800.
        if (count == maxFetchCount)
            return;

        if (count < 2)
            return;

        if (elapsed > 1800)
            return;

        // Fits a batch to about 1850 units of elapsed time: count 4 with elapsed 1600 gives 400
        // per object and a limit of 4. The max(...,1) keeps a fast batch, where elapsed is below
        // count, from dividing by zero.
        fetchLimit = 1850 / Math.max(elapsed / count, 1);

        if (fetchLimit > maxFetchCount)
            fetchLimit = maxFetchCount;
    }

    protected abstract void doFetch();

    boolean isDirectFetch()
    {
        return false;
    }

    abstract byte getTypeCode();

    abstract String getDescription();

    abstract int parseResponse(String suffix, byte[] content);

    abstract boolean fetch(Snmpmgr mgr) throws TelbeNoException;

    abstract boolean isValidFor(FibreDevice device, char objectCode);

    abstract void runPoll();

    abstract void configure(DevicePoller context);

    int getLastError()
    {
        return 0;
    }

    String getName()
    {
        return name;
    }

    String describeField(int index)
    {
        return getProperty(index);
    }

    /** Indexes of the fields this device type sets up, in field order. */
    int[] getFieldIndexes()
    {
        // Two passes: the first counts non-null slots to size the array, and the second fills it
        // in ascending order, so slots {f, null, f} give {0, 2}.
        int count = 0;
        for (FieldSet field : fields)
            if (field != null)
                count++;
        int[] indexes = new int[count];
        for (int i = 0, k = 0; i < fields.length; i++)
            if (fields[i] != null)
                indexes[k++] = i;
        return indexes;
    }

    int getDeviceType()
    {
        return PollResult.DEFAULT_TYPE;
    }

    XmlNode createResponder(Device sender)
    {
        return null;
    }

    int getSnmpVersion()
    {
        return 1;
    }

    protected String getExtraInfo(FibreDevice dev)
    {
        return null;
    }

    /**
     * What the last poll found wrong: the errors of this record's fields and of every sub-object,
     * counted as errors. Device types add their own checks and call this first. This record's own
     * errors are named by their fields alone: name holds the last reply's text in some records.
     */
    AlarmReport collectErrors(FibreDevice dev)
    {
        AlarmReport report = new AlarmReport();
        FieldSet.writeFields(report, fields, null);
        // Sub-objects are visited kind by kind, in ascending key order.
        for (int k = 0; k < subObjects.length; k++)
        {
            Integer[] keys = getSortedKeys(k, true);
            for (int i = 0; i < keys.length; i++)
            {
                DataObject object = (DataObject) subObjects[k].get(keys[i]);
                if (object != null)
                    object.writeTo(report);
            }
        }
        return report;
    }

    /**
     * Text of a field; device types answer the negative indexes themselves (-1 vendor, -2 model,
     * -3 serial, -4 type name), which are empty here.
     */
    String getProperty(int index)
    {
        return index < 0 ? "" : getFieldText(index);
    }

    /**
     * Defaults used until createSerialNumber reads its template; they stay in force when the
     * template has no second delimiter.
     */
    private static String serialPattern = "^\\w{5,10}$";

    private static int serialRange = 100000;

    private static DecimalFormat serialFormat = new DecimalFormat("CSN00000");

    /**
     * Null until the first createSerialNumber call, which creates it and loads the template, so
     * the template is read only once.
     */
    private static Random serialRandom = null;

    protected static String createSerialNumber(final String serial, final FibreDevice device)
    {
        if (serialRandom == null)
        {
            serialRandom = new Random();
            String template;
            // The template's first character is a delimiter. The text up to its next occurrence is
            // the regex a caller's serial must match, and the rest is a DecimalFormat pattern for
            // random serials.
            template = ConfigManager.getStringOrDefault("createSerialNumber", ".^[\\w-_]{4,}\\Z.NOT_SET000");
            // indexOf returns -1 when the delimiter does not occur again, and the check below
            // treats that as invalid.
            int serialOffset = template.indexOf(template.charAt(0), 1);
            if (serialOffset <= 0)
            {
                Logger.log(1613, "Invalid CreateSerialNumber Template: " + template);
            }
            else
            {
                serialPattern = template.substring(1, serialOffset);
                String serialTemplate = template.substring(serialOffset + 1);
                serialFormat = new DecimalFormat(serialTemplate);
                serialRange = 1;
                // The range is 10 to the power of the pattern's trailing zeros, not counting
                // position 0, and is capped at 10^8; CSN00000 has five trailing zeros and gives
                // 100000.
                for (int x = serialTemplate.length() - 1; x > 0 && serialRange < 100000000 && serialTemplate.charAt(x) == '0';
                        x--)
                    serialRange *= 10;

                Logger.log(114, "Configured Serial Number Template = '" + serialPattern + "'/'"
                        + serialTemplate + "'/ *" + serialRange);
            }
        }

        // String.matches requires the whole serial to fit the pattern.
        if (serial != null && serial.matches(serialPattern))
        {
            Logger.log(1115, "Using caller's Serial: " + serial);
            return serial;
        }

        // A format pattern starting with NOT_SET turns random serials off. The device gets a
        // status and a field text saying it has no serial, onStart is called, and an empty serial
        // is returned.
        if (serialFormat.toPattern().startsWith("NOT_SET"))
        {
            Logger.log(1518, "NO SERIAL NUMBER !");
            device.setStatus(15, 3);
            device.setFieldValue(5, "NO SERIAL NUMBER");
            device.onStart();
            return "";
        }

        // The bound of nextInt is exclusive, so num runs from 0 to serialRange - 1; for example,
        // 42 with CSN00000 formats as CSN00042.
        int num = serialRandom.nextInt(serialRange);

        String temp = serialFormat.format(num);

        Logger.log(1116, "Using Random Serial: " + temp);

        return temp;
    }

    void discardUnscanned()
    {
        // Read once for all records; only yes, in any letter case, enables the sweep.
        if (discardSetting == null)
            discardSetting = ConfigManager.getStringOrDefault("SnmpDiscard", "yes");

        if (!"yes".equalsIgnoreCase(discardSetting))
        {
            return;
        }

        boolean flag = false;

        for (int k = 0; k < subObjects.length; k++)
        {
            Integer[] oids = getSortedKeys(k, false);

            for (int x = 0; x < oids.length; x++)
            {
                DataObject obj = (DataObject) subObjects[k].get(oids[x]);

                // An object whose takeDirty() returns false is logged as not scanned and marked
                // dirty; if any were found, the record is written once afterwards.
                if (obj != null && !obj.takeDirty())
                {
                    Logger.log(1103, "Delete " + obj.toString() + ": Not Scanned");
                    obj.markDirty();
                    flag = true;
                }
            }
        }

        if (flag)
            DataStore.writeRecord(this);
    }

    String getFieldText(int index)
    {
        // Out-of-range and empty slots give marker text instead of an exception.
        if (index < 0 || index >= fields.length)
            return "NO FIELD: " + index;

        if (fields[index] == null)
            return "NULL: " + index;

        return fields[index].toString();
    }

    final int getFieldValue(int index)
    {
        if (index == fieldCountRequest)
            return (fields.length);

        if (index < 0 || index >= fields.length)
            return (invalidFieldValue);

        if (fields[index] == null)
            return (nullFieldValue);

        // The field's long value is cut down to int.
        return ((int) fields[index].getValue());
    }

    /**
     * Returns true on success or once retries are used up, and false while another try is due.
     * With maxRetries 8, the first eight failures in a row return false, and the ninth and every
     * later one return true until a success resets the count.
     */
    final boolean checkRetries(boolean success)
    {
        if (success)
        {
            retryCount = 0;
            return true;
        }

        if (retryCount >= maxRetries)
            return true;

        ++retryCount;

        return false;
    }

    String getStatusText(FibreDevice device)
    {
        return "Not Available";
    }

    int getQueueOrder(FibreDevice device)
    {
        return 0;
    }

    void onRead(FibreDevice dev)
    {
    }

    void onReset(FibreDevice dev)
    {
    }

    protected String[] getPrefixes()
    {
        return new String[] {};
    }

    final Integer[] getSortedKeys(int index, boolean sorted)
    {
        // The keys are copied into an array, so callers may put or remove map entries while
        // looping over it.
        final Collection col = subObjects[index].keySet();

        if (col == null)
            return (SnmpOid.EMPTY_INTEGERS);

        final Integer[] keys = (Integer[]) col.toArray(new Integer[col.size()]);

        if (sorted)
        {
            Arrays.sort(keys);
        }

        return keys;
    }

    final DataObject getSubObject(int type, Integer key)
    {
        if (!isValidSubType(type))
            return null;

        return ((DataObject) subObjects[type].get(key));
    }

    /**
     * Sends one Get for each column of nodes on the row suffix: the row that discovery's GetNext
     * found (the record's instance), or "" for scalars (their nodes end in ".0").
     */
    final void walkTable(int[] lastOid, RevisionRange[] nodes, Snmpmgr mgr, String suffix) throws TelbeNoException
    {
        // Clears what the manager held, so the request carries only these columns.
        mgr.getObjects().clear();
        for (RevisionRange node : nodes)
            mgr.getObjects().add(new SNMPObject(node.getOidString() + suffix));
        mgr.sendGetRequest();
    }

    final void pollTable(int[] lastOid, RevisionRange[] nodes, Snmpmgr mgr, String suffix) throws TelbeNoException
    {
        walkTable(lastOid, nodes, mgr, suffix);
    }

    final void walk(int[] lastOid, RevisionRange[] nodes, Snmpmgr mgr, String suffix) throws TelbeNoException
    {
        walkTable(lastOid, nodes, mgr, suffix);
    }

    // The sub-objects register themselves under these names.
    final void setChild(int type, DataObject object) { addSubObject(type, object); }
    final void addChild(int type, DataObject object) { addSubObject(type, object); }
    final void attachChild(int type, DataObject object) { addSubObject(type, object); }
    final void attach(int type, DataObject object) { addSubObject(type, object); }
    final void register(int type, DataObject object) { addSubObject(type, object); }

    // The display pages read the tables under these names.
    final DataObject getRow(int type, Integer key) { return getSubObject(type, key); }
    final DataObject getRecord(int type, Integer key) { return getSubObject(type, key); }
    final DataObject getRecord(int type, int key) { return getSubObject(type, Integer.valueOf(key)); }
    final DataObject getEntry(int type, Integer key) { return getSubObject(type, key); }
    final DataObject getEntry(int type, int key) { return getSubObject(type, Integer.valueOf(key)); }
    final Integer[] listIds(int type, boolean sorted) { return getSortedKeys(type, sorted); }
    final Integer[] getIds(int type, boolean sorted) { return getSortedKeys(type, sorted); }
    final Integer[] getIndexes(int type, boolean sorted) { return getSortedKeys(type, sorted); }
    final Integer[] getRowIds(int type, boolean sorted) { return getSortedKeys(type, sorted); }
    final Integer[] getRowIndexes(int type, boolean sorted) { return getSortedKeys(type, sorted); }
    /** Rows of a sub-object kind; a negative kind (the pages ask for -5) counts the system fields. */
    final int getCount(int type) { return type < 0 ? fields.length : isValidSubType(type) ? subObjects[type].size() : 0; }
    final int size(int type) { return getCount(type); }
    final DataCell getCell(int index) { return getFieldHandle(index); }
    final String getStringValue(int index) { return getFieldText(index); }
    final String getCommandStatus(int index) { return getProperty(index); }
    final int getFieldInt(int index) { return getFieldValue(index); }

    final String buildErrorList() // generate XML here
    {
        StringBuilder out = null;

        // Field errors come first, then each sub-object's formatAll text, kind by kind; the result
        // is null when neither yields anything.
        final String errData = getErrorText();

        if (errData != null)
            out = new StringBuilder(errData);

        for (int k = 0; k < subObjects.length; k++)
        {
            final Integer[] keys = getSortedKeys(k, false);

            for (int m = 0; m < keys.length; m++)
            {
                final DataObject object = (DataObject) subObjects[k].get(keys[m]);

                if (object == null)
                    continue;

                final String[] prefixes = getPrefixes();
                final String strData;
                // A kind with no entry in getPrefixes is tagged Prefix:<kind> instead; for
                // example, kind 2 becomes Prefix:2 when only two prefixes exist.
                if (k >= prefixes.length)
                {
                    strData = object.formatAll("Prefix:" + k);
                }
                else
                    strData = object.formatAll(prefixes[k]);

                if (strData != null)
                {
                    if (out == null)
                        out = new StringBuilder();

                    out.append(strData);
                }
            }
        }

        if (out == null)
            return null;

        out.insert(0, "<ErrorList>\r\n");
        out.append("</ErrorList>\r\n");

        return out.toString();
    }

    String getErrorText()
    {
        StringBuilder out = null;

        for (int f = 0; f < fields.length; f++)
        {
            if (fields[f] == null)
                continue;

            final ErrorReport report = fields[f].getSummary();

            if (!report.present)
                continue;

            if (out == null)
                out = new StringBuilder();

            // Summaries are joined with no separator.
            out.append(report.getText());
        }

        if (out == null)
            return null;

        return out.toString();
    }

    final void setField2(int index, String data)
    {
        // A bad index or an empty slot is logged and the text dropped; otherwise the field parses
        // the text in its own way.
        if (index < 0 || index >= fields.length)
        {
            Logger.log(1608, "setField()  invalid row[" + index + "] = " + data);
            return;
        }

        if (fields[index] == null)
        {
            Logger.log(1609, "setField()  null row[" + index + "] = " + data);
            return;
        }

        fields[index].setFromString(data);
    }

    final DataCell getFieldHandle(int index)
    {
        // Unlike setField2, a bad index here returns null without logging.
        if (index < 0 || index >= fields.length)
        {
            return null;
        }

        if (fields[index] == null)
            return null;

        return new DataCell(fields[index]);
    }

    protected final String getOidSuffix()
    {
        // For example, {3, 1} gives .3.1; with no index the suffix is empty.
        if (instanceIndex == null)
            return "";

        final StringBuilder out = new StringBuilder();

        for (int m = 0; m < instanceIndex.length; m++)
        {
            out.append('.');
            out.append(instanceIndex[m]);
        }

        return out.toString();
    }

    final void addSubObject(int type, DataObject object)
    {
        if (!isValidSubType(type))
            return;

        // An object with the same index replaces the stored one; a null index is still stored,
        // since HashMap allows a null key, and is only logged afterwards.
        subObjects[type].put(object.getIndex(), object); // add to table structure

        if (object.getIndex() == null)
        {
            Logger.log(1505, "*** NULL KEY, SubObject[" + type + "] = " + object);
        }
    }

    final void removeSubObject(int type, DataObject object)
    {
        if (!isValidSubType(type))
            return;

        // Removes by index, whichever object is stored under it.
        final DataObject removed = (DataObject) subObjects[type].remove(object.getIndex());

        if (removed == null)
        {
            Logger.log(1607, "Failed to Remove SubType: " + type + ", Index: " + object.getIndex());
        }
    }

    private boolean isValidSubType(int type)
    {
        if (type < 0 || type >= subObjects.length)
        {
            Logger.log(1610, "Invalid SubObject Type: " + type);
            return false;
        }

        return true;
    }

    @Override
    final void dataStoreWrite(RandomAccessFile out) throws IOException
    {
        // Only the fields go into this record; writeAll stores each sub-object as a record of its
        // own.
        FieldSet.writeFields(fields, out);
    }

    protected final void writeSubObjects(DumpWriter out, int type, String tag) throws IOException
    {
        // The count attribute is the map's size; the body lists entries by ascending key and skips
        // null values.
        out.write("<" + tag + " count=\"" + subObjects[type].size() + "\">\r\n");

        final Integer[] keys = getSortedKeys(type, true);

        for (int m = 0; m < keys.length; m++)
        {
            final DataObject object = (DataObject) subObjects[type].get(keys[m]);

            if (object != null)
                out.write(object.toXml());
        }

        out.write("</" + tag + ">\r\n");
    }

    @Override
    final void markDirty()
    {
        // Children are marked before the record itself.
        for (int k = 0; k < subObjects.length; k++)
        {
            final Integer[] keys = getSortedKeys(k, false);

            for (int m = 0; m < keys.length; m++)
            {
                final DataObject object = (DataObject) subObjects[k].get(keys[m]);
                if (object != null)
                    object.markDirty();
            }
        }

        super.markDirty();
    }

    @Override
    final long allocatePosition()
    {
        // Writing the record is what yields its position.
        return DataStore.writeRecord(this);
    }

    void writeAll()
    {
        // The parent is written first, then every sub-object of every kind.
        DataStore.writeRecord(this);

        for (int k = 0; k < subObjects.length; k++)
        {
            final Integer[] keys = getSortedKeys(k, false);

            for (int m = 0; m < keys.length; m++)
            {
                final DataObject object = (DataObject) subObjects[k].get(keys[m]);
                if (object != null)
                    DataStore.writeRecord(object);
            }
        }
    }

    final void resetInstance(int count)
    {
        // The array is reused when the length matches and is then zeroed, so count 2 makes
        // getOidSuffix give .0.0.
        if (instanceIndex == null || instanceIndex.length != count)
            instanceIndex = new int[count];

        for (int x = 0; x < count; x++)
            instanceIndex[x] = 0;
    }

    /**
     * Compares the last instanceIndex.length parts of newIndex with instanceIndex, part by part,
     * and copies them in; it returns true only when the first differing part is larger. With {2,5}
     * stored, {1,7,2,6} gives true (6 > 5), while {2,5} and {1,9} give false. newIndex must be at
     * least as long as instanceIndex.
     */
    final boolean matchesIndex(int[] newIndex)
    {
        boolean returnFirst = false;
        boolean isGreater = false;

        if (instanceIndex == null)
            return false;

        final int timesGreater = instanceIndex.length;

        int k = 0;

        // Once a larger part is found, the remaining parts are only copied; a smaller part sets
        // returnFirst, and no later part can clear it.
        for (int j = newIndex.length - timesGreater; j < newIndex.length; j++)
        {
            if (!isGreater)
            {
                if (newIndex[j] > instanceIndex[k])
                    isGreater = true;

                else if (newIndex[j] < instanceIndex[k])
                    returnFirst = true;

                else
                {
                    if (k == instanceIndex.length - 1 && newIndex[j] == instanceIndex[k])
                        returnFirst = true;
                }
            }

            instanceIndex[k++] = newIndex[j];
        }

        if (!returnFirst)
            return (true);

        return (false);
    }

    boolean isValidData(FibreDevice device)
    {
        int totalCount = 0;
        int nonNull = 0;

        // Read once from ValidLimit; the default of 0 turns the check off.
        if (validLimit < 0)
        {
            validLimit = ConfigManager.getIntOrDefault("ValidLimit", 0);
        }

        if (validLimit == 0)
            return (true);

        int y;

        for (y = 0; y < fields.length; y++)
        {
            if (fields[y] == null)
                continue;

            if (fields[y].isSet())
                ++nonNull;

            ++totalCount;
        }

        for (int k = 0; k < subObjects.length; k++)
        {
            Integer[] oids = getSortedKeys(k, false);

            for (int x = 0; x < oids.length; x++)
            {
                subObjects[k].get(oids[x]);
            }
        }

        // A record with no field slots passes.
        if (totalCount <= 0)
            return true;

        // An integer percentage of set fields among the non-null ones: 3 of 8 gives 37, which
        // fails a limit of 40.
        int percent = (nonNull * 100) / totalCount;

        final boolean isValid = percent >= validLimit;

        if (!isValid)
        {
            Logger.log(1212, "Received Data not valid (" + percent + "<" + validLimit + ")");
        }

        return isValid;
    }

    protected String buildJsonDetail(FibreDevice pdbSystem, boolean active) // JSON Output
    {
        Logger.log(1600, "FibreSystemData.jsonDetail() not over-ridden");
        return new JsonBuilder("error").add("text", "FibreSystemData.jsonDetail() not over-ridden").toString();
    }

    PdbScanner scanWwn(FibreDevice pdbSystem)
    {
        final PdbScanner scanner = new PdbScanner();

        // Fields are scanned with an empty prefix, then each sub-object scans itself into the same
        // scanner.
        FieldSet.scanWwn(scanner, fields, "");

        for (int objectIndex = 0; objectIndex < subObjects.length; objectIndex++)
        {
            final Integer[] keys = getSortedKeys(objectIndex, false);

            for (int index = 0; index < keys.length; index++)
            {
                final DataObject dataObj = (DataObject) subObjects[objectIndex].get(keys[index]);
                if (dataObj != null)
                    dataObj.scanWwn(scanner);
            }
        }

        return scanner;
    }

    void performDumpFetch3(final FibreDevice system)
    {
        Logger.log(1513, "This Device Type Does Not Implement performDumpFetch()");
    }

    protected final void findDevice()
    {
        // A found device is cached; when none matches, device is left null and the next call
        // searches again.
        if (device != null)
            return;

        // Walks the chain from loadDevice through copyDevice, matching by identity with this
        // record.
        for (device = (FibreDevice) FibreDevice.loadDevice(); device != null; device = (FibreDevice) device.copyDevice())
        {
            if (device.getSystemData() == this)
                return;
        }

        Logger.log(1617, "UNABLE TO FIND DEVICE FOR " + this);
    }

    /**
     * Queues up to fetchLimit GET OIDs. Returns false when none remain, e.g. the resume point
     * was the last object. Every recordGets element must be a RevisionRangeImpl.
     */
    final boolean sendRequests(int[] instancePrefix, RevisionRange[] recordGets, Snmpmgr snmpMgr,
            String instanceSuffix) throws TelbeNoException
    {
        int requestCount = 0;

        // Sized by fetchLimit, which caps a single batch.
        final String[] requestList = new String[fetchLimit];

        final RevisionRange scan = RevisionRange.getCurrentObj(instancePrefix, instanceIndex);

        // With no resume object every entry is eligible; otherwise entries up to and including
        // scan are skipped, because scanning turns on only after that object is checked below.
        boolean scanning = (scan == null);

        for (RevisionRange object : recordGets)
        {
            // Objects with bit 2 of their flags set go out only when includeReadOnly is true.
            final boolean isRw = (((RevisionRangeImpl) object).getFlags() & 2) == 0;

            if (scanning && (isRw || includeReadOnly))
            {
                requestList[(requestCount++)] = object.getOidString() + instanceSuffix;

                // Config flag 1088 turns on logging of each request.
                if (ConfigManager.hasFlags(1088))
                {
                    Logger.log(1404, "Request: [" + requestCount + "] " + requestList[(requestCount - 1)]);
                }
            }

            // With fetchLimit 5, twelve objects and no resume point, the first five eligible
            // objects are queued and the loop stops.
            if (requestCount >= requestList.length)
                break;

            if (!scanning)
            {
                if (object == scan)
                    scanning = true;
            }
        }

        if (requestCount == 0)
            return false;

        snmpMgr.getObjects().clear();

        for (int k = 0; k < requestCount; k++)
            snmpMgr.getObjects().add(new SNMPObject(requestList[k]));

        // The timeout is set before every batch is sent.
        snmpMgr.setTimeout(15);

        snmpMgr.sendGetRequest();

        return true;
    }

    /**
     * Retry limit shared by all records through checkRetries.
     */
    private static int maxRetries = 8;

}
