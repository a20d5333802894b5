package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;

/**
 * The config-control record of a DF800/DF850 array (DataStore type 96, "DFConfigCtl"): the last
 * reply to each page 62 config read, one page per session group. Group g reads sub-page 0xC8+g
 * (so group 7 is page 0x3ECF, the tray snapshot DeviceSession reads back). DeviceSession sends the
 * ConfigPageCommands that getResponses builds; their replies come back through onResponse.
 */
final class ResponseHandler extends DataStoreEntry {

    private static final int GROUPS = 9;
    private static final int FIRST_SUB_PAGE = 0xC8;
    private static final int EMPTY_PAGE_SIZE = 4096;

    long recordId;
    private long deviceRef;
    private DeviceRecord device;
    private final byte[][] pages = new byte[GROUPS][];
    private boolean all;

    ResponseHandler(DeviceRecord device) {
        super((char) 96);
        this.device = device;
        deviceRef = device.getPosition();
        recordId = allocatePosition();
    }

    ResponseHandler(RandomAccessFile in) throws IOException {
        super((char) 96);
        deviceRef = in.readLong();
        for (int g = 0; g < GROUPS; g++) {
            int n = in.readInt();
            if (n > 0) {
                pages[g] = new byte[n];
                in.readFully(pages[g]);
            }
            in.skipBytes(EMPTY_PAGE_SIZE - n);
        }
        recordId = getPosition();
    }

    @Override
    synchronized void dataStoreWrite(RandomAccessFile out) throws IOException {
        out.writeLong(deviceRef);
        for (byte[] p : pages) {
            out.writeInt(p == null ? 0 : Math.min(p.length, EMPTY_PAGE_SIZE));
            out.write(java.util.Arrays.copyOf(p == null ? new byte[0] : p, EMPTY_PAGE_SIZE)); // a page's room: a rewrite stays in place
        }
    }

    /** Number of session groups. */
    static int count() {
        return GROUPS;
    }

    /** The page number (page << 16 | sub-page << 8 | offset) that a group reads. */
    static int pageNumber(int group) {
        return (62 << 16) | ((FIRST_SUB_PAGE + group) << 8);
    }

    long getRecordId() {
        return recordId;
    }

    /** Whether the next reads are a full snapshot, which release() then stores. */
    void setAll(boolean all) {
        this.all = all;
    }

    /** The command that reads a group's page; none for a group out of range. */
    DeviceCommand[] getResponses(int group) {
        if (group < 0 || group >= GROUPS)
            return new DeviceCommand[0];
        if (device == null)
            device = (DeviceRecord) DataStore.lookup(deviceRef);
        return new DeviceCommand[] {new ConfigPageCommand(device, this, pageNumber(group), group)};
    }

    /** The reply to the command tagged with its group. */
    synchronized void onResponse(int group, byte[] page) {
        if (group >= 0 && group < GROUPS)
            pages[group] = page;
    }

    /** The last reply for a page number; zeros while it was never read. */
    synchronized byte[] readBlock(int pageNumber) {
        for (int g = 0; g < GROUPS; g++)
            if (pageNumber(g) == pageNumber && pages[g] != null)
                return pages[g];
        return new byte[EMPTY_PAGE_SIZE];
    }

    /** Ends a round of reads; a full snapshot is written to the data store. */
    void release() {
        if (all)
            DataStore.writeRecord(this);
        all = false;
    }

    /** Name of the i-th page for the config dump: "pXXXX", null while unread, "*end*" after the last. */
    synchronized String getTagName(int i) {
        if (i >= GROUPS)
            return "*end*";
        return i < 0 || pages[i] == null ? null : "p" + Integer.toHexString(pageNumber(i) >> 8).toUpperCase();
    }

    void dump(DumpWriter out, int i) throws IOException {
        byte[] p;
        synchronized (this) {
            p = i >= 0 && i < GROUPS ? pages[i] : null;
        }
        if (p != null)
            out.write(p);
    }

    /** The page preceded by the report type and log level, and by its page number when asked. */
    void dumpExtended(DumpWriter out, int i, char type, char level, boolean withPageNumber) throws IOException {
        byte[] head = withPageNumber
                ? new byte[] {(byte) type, (byte) level, 62, (byte) (FIRST_SUB_PAGE + i)}
                : new byte[] {(byte) type, (byte) level};
        out.write(head);
        dump(out, i);
    }

    /**
     * Cleans a DF800/DF850 folder of the file store: folders of arrays no longer monitored go,
     * and in the others whatever is older than 72 hours.
     */
    static void remove(String folder) {
        List<String> serials = new LinkedList<>();
        for (Device d = Device.lookupDevice(); d != null; d = d.lookupDeviceFor())
            if (d instanceof DeviceRecord)
                serials.add(d.getFieldString(3));
        DeviceBase.purgeOlderThan(serials, folder, 72L);
    }

    synchronized void logDetails(String label) {
        StringBuilder sb = new StringBuilder(label).append(':');
        for (int g = 0; g < GROUPS; g++)
            sb.append(' ').append(Integer.toHexString(pageNumber(g) >> 8).toUpperCase())
                    .append('=').append(pages[g] == null ? "-" : String.valueOf(pages[g].length));
        Logger.log(17110, sb.toString());
    }
}
