package hds.hitrack.dfmon;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One file of the outbound queue: a report, dump or log written (plain, or as a zip when entries
 * are opened) into the transport directory, or an existing file handed over. Closing it queues
 * it for the transport agents. Its fields describe it: 0 trigger, 1 header flag, 2 created,
 * 3 transport used, 4 target name, 5 device record id, 6 local file, 7 location, 8 name, 11 serial,
 * 12 site id, 13 state after sending, 16 time sent ("queued" before), 19 current segment file,
 * 20 bytes, 21 size, 22 report type, 24 report detail. getField(n) with n past the fields yields
 * the target name of the next segment of n bytes.
 */
final class DumpWriter {

    static final int FIELD_COUNT = 25;
    private static final int KEEP_RECENT = 200;
    private static final List<DumpWriter> queue = new ArrayList<>();
    private static final LinkedList<DumpWriter> recent = new LinkedList<>();
    private static int unique;

    final String[] fields = new String[FIELD_COUNT];
    final Device device;
    final char kind;
    long fileLength;
    Date timestamp = new Date();
    private Date sentTime;
    private String template;
    private boolean temporary;
    private boolean requested;
    /** The central dump request the file answers (linkRequest): Transferring while sent, then Transferred. */
    private DumpFetchRequest request;
    private boolean closed;
    private boolean ownFile = true;
    private String format = "";
    private File file;
    /** The queue entry in the transport directory, also for a file handed over in place. */
    private File info;
    private OutputStream out;
    private ZipOutputStream zip;
    private boolean entryOpen;
    private int segment;

    DumpWriter(Device device, String nameTemplate, char kind) {
        this.device = device;
        this.template = nameTemplate;
        this.kind = kind;
        Arrays.fill(fields, "");
        synchronized (DumpWriter.class) {
            fields[9] = String.format("%06d", ++unique % 1000000);
        }
        fields[1] = String.valueOf(kind);
        fields[2] = String.format("%tF %<tT", timestamp);
        if (device != null) {
            fields[0] = device.getTypeLabel(kind);
            fields[5] = String.valueOf(device.getPosition());
            fields[8] = device.getFieldString(0);
            fields[7] = device.getFieldString(1);
            fields[11] = device.getFieldString(3);
            fields[12] = device.getFieldString(4);
        }
        file = new File(directory(), String.format("%tY%<tm%<td%<tH%<tM%<tS_%s.dat", timestamp, fields[9]));
        fields[6] = file.getPath();
        info = new File(file.getPath() + ".inf");
    }

    /** The transport directory that holds the queue. */
    static File directory() {
        File dir = new File(ConfigManager.getStringOrDefault("FTPdirectory", "ftpDir"));
        dir.mkdirs();
        return dir;
    }

    // ---- fields

    String getField(int index) {
        if (index >= 0 && index < FIELD_COUNT)
            return fields[index];
        return nextSegment(index);
    }

    String getFileName(int index) { return getField(index); }

    void setField(int index, String value) {
        if (index == 19)
            segment = 0;
        if (index >= 0 && index < FIELD_COUNT)
            fields[index] = value == null ? "" : value;
    }

    void setProperty(int i, String v) { setField(i, v); }
    void setDescription(int i, String v) { setField(i, v); }
    void addField(int i, String v) { setField(i, v); }
    void addHeader(int i, String v) { setField(i, v); }
    void addRecord(int i, String v) { setField(i, v); }
    void addSection(int i, String v) { setField(i, v); }
    void setStage(int i, String v) { setField(i, v); }
    void setTitle(int i, String v) { setField(i, v); }
    void writeLine(int i, String v) { setField(i, v); }
    void writeNote(int i, String v) { setField(i, v); }
    /** ChassisDevice hands its whole report text (getReportType) in here. */
    void setReportType(String report) throws IOException { write(report); }

    char getKind() { return kind; }

    /** Queued until an agent takes it, then its state after sending since the time sent. */
    ReportStatus getStatus() {
        return sentTime == null ? new ReportStatus("queued", 0, timestamp) : new ReportStatus(fields[13], 11, sentTime);
    }

    DumpWriter getLastEntry() { return this; }

    void setTemporary(boolean t) { temporary = t; }

    void setFlag(boolean binary) { format = binary ? "BINARY" : ""; }

    void setFormat(String f) { format = f; }

    /** Marks a file asked for by a request: it goes out with the incidents, ahead of periodic files. */
    void setRequested() { requested = true; }
    void linkRequest() {
        request = CentralDumpFetch.instance.findDumpRequest(device);
        setRequested();
    }
    void flush() { setRequested(); }
    void begin() { setRequested(); }

    /** The content is this existing file, sent as it is. */
    void setPath(String path) {
        file = new File(path);
        fields[6] = path;
        ownFile = false;
    }

    void setFileName(String path) { setPath(path); }
    void setSourceFile(String path) { setPath(path); }

    /** Header information of the report: the offset/index and flag it was written with. */
    void writeHeader(int index, char flag, int extra) {
        fields[1] = String.valueOf(flag);
        fields[10] = String.valueOf(index);
        if (entryOpen)
            closeEntry();
    }

    void setHeader(int i, char f, int x) { writeHeader(i, f, x); }
    void addBytes(int i, char f, int x) { writeHeader(i, f, x); }
    void addDeviceInfo(int i, char f, int x) { writeHeader(i, f, x); }
    void addEntry(int i, char f, int x) { writeHeader(i, f, x); }
    void addField(int i, char f, int x) { writeHeader(i, f, x); }
    void closeEntry(int i, char f, int x) { writeHeader(i, f, x); }
    void open(int i, char f, int x) { writeHeader(i, f, x); }
    void write(int i, char f, int x) { writeHeader(i, f, x); }
    void writeSummary(int i, char f, int x) { writeHeader(i, f, x); }
    void setSite(int i, char f, int x) { writeHeader(i, f, x); }

    void submit(int i, char f, int x) {
        writeHeader(i, f, x);
        close();
    }

    // ---- content

    private OutputStream stream() throws IOException {
        if (out == null) {
            if (!ownFile)
                throw new IOException("content already given as " + file);
            out = new BufferedOutputStream(new FileOutputStream(file));
        }
        return zip != null ? zip : out;
    }

    void write(byte[] b, int off, int len) throws IOException { stream().write(b, off, len); }
    void write(byte[] b) throws IOException { write(b, 0, b.length); }
    void writeRecord(byte[] b) throws IOException { write(b); }
    void write(String s) throws IOException { write(s.getBytes(StandardCharsets.UTF_8)); }
    void writeText(String s) throws IOException { write(s); }
    void append(byte[] b, int off, int len) throws IOException { write(b, off, len); }
    void writeBlock(byte[] b, int off, int len) throws IOException { write(b, off, len); }
    void writeBytes(byte[] b, int off, int len) throws IOException { write(b, off, len); }
    void addBytes(byte[] b, int off, int len) throws IOException { write(b, off, len); }
    void add(byte[] b) throws IOException { write(b); }

    /** Starts a zip entry (the content becomes a zip); the name may hold the template fields. */
    void openEntry(String name, String comment) throws IOException {
        if (zip == null) {
            stream();
            zip = new ZipOutputStream(out);
        }
        if (entryOpen)
            zip.closeEntry();
        ZipEntry e = new ZipEntry(resolve(name));
        if (comment != null)
            e.setComment(comment);
        zip.putNextEntry(e);
        entryOpen = true;
    }

    /** As openEntry, but a failure is logged: the callers go on writing the file. */
    void addEntry(String n, String c) {
        try {
            openEntry(n, c);
        } catch (IOException ex) {
            Logger.log(15636, "Failed to open entry " + n + " of " + file + ": " + ex);
        }
    }
    void beginEntry(String n, String c) { addEntry(n, c); }
    void startEntry(String n, String c) { addEntry(n, c); }
    void writeEntry(String n, String c) { addEntry(n, c); }
    void beginFile(String n, String c) { addEntry(n, c); }
    void setTemplate(String n, String c) { addEntry(n, c); }

    void closeEntry() {
        try {
            if (entryOpen)
                zip.closeEntry();
        } catch (IOException ex) {
            Logger.log(15630, "Failed to close entry of " + file + ": " + ex);
        }
        entryOpen = false;
    }

    void finishEntry() { closeEntry(); }

    /** Copies a file into the content (into the open zip entry, if any). */
    void addFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; )
                write(buf, 0, n);
        } catch (IOException ex) {
            Logger.log(15637, "Failed to add " + path + " to " + file + ": " + ex);
        }
    }

    void add(String path) { addFile(path); }
    void writeFile(File f) { addFile(f.getPath()); }

    // ---- completion

    /** Completes the file and queues it for transport. */
    void close() {
        synchronized (this) {
            if (closed)
                return;
            closed = true;
        }
        try {
            if (zip != null) {
                closeEntry();
                zip.close();
            } else if (out != null)
                out.close();
        } catch (IOException ex) {
            Logger.log(15631, "Failed to complete " + file + ": " + ex);
            return;
        }
        if (!file.isFile()) {
            Logger.log(15632, "Nothing to send for " + template + " (" + file + ")");
            return;
        }
        fileLength = file.length();
        fields[20] = String.valueOf(fileLength);
        fields[21] = fileLength >= 10240 ? (fileLength / 1024) + " KB" : fileLength + " B";
        fields[4] = resolve(template);
        fields[16] = "queued";
        if (fields[22].isEmpty())
            fields[22] = format.isEmpty() ? String.valueOf(kind) : format;
        timestamp = new Date();
        save();
        synchronized (DumpWriter.class) {
            queue.add(this);
        }
        Logger.log(15130, "Queued " + fields[4] + " (" + fields[20] + " bytes)");
        Transport.wake();
    }

    void finish() {
        setRequested();
        close();
    }

    void finish(int index, String value) {
        setField(index, value);
        close();
    }

    void submit() { close(); }


    /** Fills the template fields of a name. */
    String resolve(String name) {
        String site = fields[12].isEmpty() ? ConfigManager.getStringOrDefault("SiteId", "NOT_SET") : fields[12];
        return name.replace("<siteid>", site)
                .replace("<serial>", fields[11])
                .replace("<timestamp>", new SimpleDateFormat("yyyyMMddHHmmss").format(timestamp))
                .replace("<date>", new SimpleDateFormat("yyyyMMdd").format(timestamp))
                .replace("<time>", new SimpleDateFormat("HHmmss").format(timestamp))
                .replace("<unique>", fields[9])
                .replace("<modreport>", String.valueOf(kind))
                .replace("<srnum>", requested ? "_R" + fields[9] : "");
    }

    /** Writes the next segment of size bytes to its own file (field 19); null after the last. */
    private String nextSegment(int size) {
        long start = (long) segment * size;
        if (start >= fileLength)
            return null;
        File part = new File(file.getPath() + ".seg");
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             OutputStream o = new FileOutputStream(part)) {
            in.seek(start);
            byte[] buf = new byte[Math.min(65536, size)];
            for (long left = Math.min(size, fileLength - start); left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0)
                    break;
                o.write(buf, 0, n);
                left -= n;
            }
        } catch (IOException ex) {
            Logger.log(15633, "Failed to segment " + file + ": " + ex);
            return null;
        }
        fields[19] = part.getPath();
        return String.format("%s.%03d", fields[4], ++segment);
    }

    /** Called by Transport as an agent starts to send the file. */
    void sending() {
        if (request != null)
            request.setState(3);
    }

    /** Called by Transport once an agent has taken the file. */
    void sent(String by) {
        fields[3] = by;
        sentTime = new Date();
        fields[16] = String.format("%tF %<tT", sentTime);
        boolean delete = ownFile || temporary;
        if (delete)
            file.delete();
        new File(file.getPath() + ".seg").delete();
        info.delete();
        fields[13] = delete ? "deleted" : "saved";
        if (request != null)
            request.setState(4);
        synchronized (DumpWriter.class) {
            queue.remove(this);
            recent.add(this);
            while (recent.size() > KEEP_RECENT)
                recent.removeFirst();
        }
    }

    /** The fields beside the file, so the queue survives a restart. */
    private void save() {
        try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(info), StandardCharsets.UTF_8)) {
            w.write(kind + "\n" + (temporary ? "T" : "") + (requested ? "R" : "") + (ownFile ? "O" : "") + "\n");
            for (String f : fields)
                w.write(f.replace('\n', ' ') + "\n");
        } catch (IOException ex) {
            Logger.log(15634, "Failed to save queue entry " + file + ": " + ex);
        }
    }

    private static DumpWriter load(File inf) throws IOException {
        List<String> lines = Files.readAllLines(inf.toPath());
        Device device = lines.get(7).isEmpty() ? null : Device.lookupDevice(); // a device's files stay on its page
        while (device != null && !String.valueOf(device.getPosition()).equals(lines.get(7)))
            device = device.lookupDeviceFor();
        DumpWriter w = new DumpWriter(device, "", lines.get(0).charAt(0));
        String flags = lines.get(1);
        for (int i = 0; i < FIELD_COUNT && i + 2 < lines.size(); i++)
            w.fields[i] = lines.get(i + 2);
        w.temporary = flags.contains("T");
        w.requested = flags.contains("R");
        w.ownFile = flags.contains("O");
        w.file = new File(w.fields[6]);
        w.info = inf;
        w.fileLength = w.file.length();
        w.closed = true;
        return w;
    }

    // ---- the queue

    /** Loads the files left queued by the last run. */
    static void start() {
        File[] infos = directory().listFiles((d, n) -> n.endsWith(".inf"));
        if (infos == null)
            return;
        Arrays.sort(infos);
        synchronized (DumpWriter.class) {
            queue.clear();
            for (File inf : infos) {
                try {
                    DumpWriter w = load(inf);
                    if (w.file.isFile())
                        queue.add(w);
                    else
                        inf.delete();
                } catch (IOException | RuntimeException ex) {
                    Logger.log(15635, "Dropped queue entry " + inf + ": " + ex);
                    inf.delete();
                }
            }
        }
        Logger.log(15131, queue.size() + " files awaiting transport");
    }

    /** Drops sent files older than a week from the recent list. */
    static synchronized void cleanup() {
        long limit = System.currentTimeMillis() - 7L * 86400000L;
        recent.removeIf(w -> w.timestamp.getTime() < limit);
    }

    /** Queued files: incidents and requested files first. */
    static synchronized List<DumpWriter> queued() {
        List<DumpWriter> all = pending(true);
        all.addAll(pending(false));
        return all;
    }

    static synchronized List<DumpWriter> pending(boolean incidents) {
        List<DumpWriter> l = new ArrayList<>();
        for (DumpWriter w : queue)
            if ((w.kind == 'I' || w.requested) == incidents)
                l.add(w);
        return l;
    }

    static List<DumpWriter> listPending(boolean incidents) { return pending(incidents); }

    static synchronized int countPending(char kind) {
        int n = 0;
        for (DumpWriter w : queue)
            if (w.kind == kind)
                n++;
        return n;
    }

    /** The files of a device, queued or recently sent, oldest first. */
    static synchronized List<DumpWriter> findReports(Device dev) {
        List<DumpWriter> l = new ArrayList<>();
        for (DumpWriter w : recent)
            if (w.device == dev)
                l.add(w);
        for (DumpWriter w : queue)
            if (w.device == dev)
                l.add(w);
        return l;
    }

    static List<DumpWriter> listDumps(Device dev) { return findReports(dev); }

    /** The transport state reports carry: F all sent, P periodic or I incident files waiting, S stopped. */
    static synchronized char nextFlag() {
        if (!Transport.isRunning())
            return 'S';
        return countPending('I') > 0 ? 'I' : queue.isEmpty() ? 'F' : 'P';
    }

    static char create() { return nextFlag(); }
    static char newReportId() { return nextFlag(); }
    static char getState() { return nextFlag(); }
    static char getDumpType() { return nextFlag(); }
    static char currentLevel() { return nextFlag(); }

    static synchronized String headerFor(char flag) {
        return "<TransportState Flag='" + flag + "' Pending='" + queue.size() + "'/>";
    }

    static String getSection(char flag) { return headerFor(flag); }
    static String reportIdXml(char flag) { return headerFor(flag); }
    static String getStatusXml() { return headerFor(nextFlag()); }

    @Override
    public String toString() {
        return fields[4].isEmpty() ? template : fields[4];
    }
}
