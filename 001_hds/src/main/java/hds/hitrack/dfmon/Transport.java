/*
 * Keeps the ordered list of transport agents, an on-disk history of their results, and one daemon
 * sender thread that pushes queued DumpWriter files through them. Configuration calls (startAll,
 * initAll, start, stop, begin/end) change shared static state under the Transport.class monitor
 * and call wake, which notifies that monitor to end the sender's timed wait early. The sender
 * takes the queue, hands it to sendAll outside the lock, and then either clears the failure count
 * or sets a retry time. Each agent result goes through setStatus into a rolling history that is
 * rewritten to disk after every addition.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A transport agent that sends the files of the outbound queue (DumpWriter) to the vendor, and
 * the list of agents (channels, numbered from 1) with the thread that works the queue through
 * them in order. FtpReportAgent and HttpsTransport were written with different names for the
 * same members; each pair below calls the other, and every agent overrides one of each pair.
 */
abstract class Transport {

    /**
     * Agents in the order sendAll tries them. Position i holds agent number i + 1.
     */
    static final Vector<Transport> channels = new Vector<>();
    /** Transport history (ACTION elements), shown by TransportActivityCgi. */
    static String inputFile = new File(DumpWriter.directory(), "TransportHistory.xml").getPath();

    /**
     * Cap on history entries kept in memory and written to the file. The oldest entries are
     * dropped first.
     */
    private static final int HISTORY_MAX = 500;
    private static final LinkedList<String> history = new LinkedList<>();
    private static Thread sender;
    private static volatile boolean running = true;
    /**
     * Nesting count of begin calls not yet matched by end. The sender does not start a pass while
     * it is above zero.
     */
    private static int hold;
    static boolean loaded;
    private static volatile String status = "Idle";
    /**
     * Wall-clock milliseconds before which the sender will not try the queue again. Zero means no
     * wait.
     */
    private static long retryAt;
    /**
     * Consecutive failed passes. It chooses the retry delay in run.
     */
    private static int failures;

    boolean enabled = true;
    boolean singleFile;
    /** Files larger than this are sent in segments of this size. */
    int segmentSize = Integer.MAX_VALUE;
    /** Free agent options, such as "inacttime:30". */
    String extraSettings = "";
    private String lastTransfer = "*never*";
    private String contactStatus = "no contact";

    // ---- the members each agent implements under one of two names

    abstract boolean connect();

    abstract void disconnect();

    abstract String getHost();

    abstract void listSettings(Vector report);

    /**
     * Agents that accept more settings override this. By default only the shared settings are
     * applied.
     */
    ParseResult applyConfig(CgiRequest cgi) { return applySettings(cgi); }

    protected int matchSocksId(String id) { return proxyMatches(id); }
    protected int proxyMatches(String id) { return matchSocksId(id); }
    String getKey() { return getIdentity(); }
    String getIdentity() { return getKey(); }
    XmlElement toProperties() { return toSettings(); }
    XmlElement toSettings() { return toProperties(); }
    String getSummary() { return describe(); }
    String describe() { return getSummary(); }
    String getTypeName() { return getProtocol(); }
    String getProtocol() { return getTypeName(); }
    boolean sendReport(DumpWriter entry) { return sendFile(entry); }
    boolean sendFile(DumpWriter entry) { return sendReport(entry); }
    Transport applyProfile(int profile) { return applyPreset(profile); }
    Transport applyPreset(int preset) { return applyProfile(preset); }
    String getSslId() { return "None"; }
    String getProxyId() { return ""; }

    final String getName() { return getKey(); }
    final String getType() { return getTypeName(); }
    final String getDestination() { return getHost(); }
    final String getProxy() { return getProxyId(); }
    final String getDescription() { return getSummary(); }
    final boolean isEnabled() { return enabled; }

    /**
     * Builds key/value attributes from listSettings lines of the form "key=value". A line without
     * '=', or with '=' first, is skipped, as is any line containing "password" in any letter case.
     */
    final HtmlBlock getAttributes() {
        HtmlBlock b = new HtmlBlock("attributes");
        b.add("lastTransfer", lastTransfer);
        b.add("contactStatus", contactStatus);
        Vector lines = new Vector();
        listSettings(lines);
        for (Object o : lines) {
            String s = o.toString();
            int eq = s.indexOf('=');
            if (eq > 0 && !s.toLowerCase().contains("password"))
                b.add(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
        }
        return b;
    }

    /** The settings every agent shares: enabled, segment size and extra options. */
    ParseResult applySettings(CgiRequest cgi) {
        // On a bad segment size the method returns formError, but a change to enabled made just
        // before it stays in effect.
        boolean changed = false;
        if (cgi.getParameter("cfg_agentbase") == null)
            return new ParseResult(false); // a form without these settings
        boolean on = "on".equalsIgnoreCase(cgi.getParameter("cfg_enabled"));
        if (on != enabled) {
            enabled = on;
            changed = true;
        }
        String v = cgi.getParameter("cfg_segsize");
        if (v != null) {
            try {
                int kb = Integer.parseInt(v.trim());
                // A positive value is kilobytes: 512 gives 524288 bytes. Zero or a negative value
                // means no segmenting.
                int size = kb > 0 ? kb * 1024 : Integer.MAX_VALUE;
                if (size != segmentSize) {
                    segmentSize = size;
                    changed = true;
                }
            } catch (NumberFormatException ex) {
                return new ParseResult("formError");
            }
        }
        if ((v = cgi.getParameter("cfg_extra")) != null && !v.equals(extraSettings)) {
            extraSettings = v;
            changed = true;
        }
        return new ParseResult(changed);
    }

    void writeConfigHtml(StringBuffer sb) {
        // The hidden cfg_agentbase input lets applySettings tell this form apart. An unchecked
        // checkbox sends no cfg_enabled, which applySettings reads as disabled.
        sb.append("<tr> <th>Enabled:</th><td><input type=\"hidden\" name=\"cfg_agentbase\" value=\"1\">");
        sb.append("<input type=\"checkbox\" name=\"cfg_enabled\"");
        if (enabled)
            sb.append(" checked ");
        sb.append("></input></td></tr>\n");
        sb.append("<tr> <th>Segment Size (KB, 0 = none):</th><td><input type=\"text\" name=\"cfg_segsize\" value=\"");
        // Shows no segmenting as 0, so that saving the form unchanged maps back to
        // Integer.MAX_VALUE.
        sb.append(segmentSize == Integer.MAX_VALUE ? 0 : segmentSize / 1024);
        sb.append("\" size=\"8\"></input></td></tr>\n");
        sb.append("<tr> <th>Options:</th><td><input type=\"text\" name=\"cfg_extra\" value=\"");
        sb.append(HttpService.htmlEscape(extraSettings));
        sb.append("\" size=\"40\"></input></td></tr>\n");
        // The rows end with closing table and paragraph tags, so nothing more belongs in that
        // table after this call.
        sb.append("</table></p>\n");
    }

    /** Field 6 is the time of the last transfer, 7 the last contact status. */
    void setField(int index, String value) {
        if (index == 6)
            lastTransfer = value;
        else if (index == 7)
            contactStatus = value;
    }

    /** Records the agent's last result and adds it to the transport history. */
    final void setStatus(String code, String text, DumpWriter entry) {
        Date lastTime = new Date();
        // Only a code ending in "OK" moves the last-transfer time, written as yyyy-MM-dd HH:mm:ss.
        // Every code replaces the contact status.
        if (code.endsWith("OK"))
            setField(6, String.format("%tF %<tT", lastTime));
        setField(7, code + ": " + text);
        StringBuilder x = new StringBuilder("<ACTION date=\"");
        x.append(String.format("%tF", lastTime)).append("\" time=\"");
        x.append(String.format("%tT", lastTime)).append("\">");
        element(x, "AgentType", getTypeName());
        element(x, "AgentDest", getHost());
        element(x, "Code", code);
        element(x, "Text", text);
        if (entry != null) {
            element(x, "ReportType", entry.getField(22));
            element(x, "Detail", entry.getField(2));
            element(x, "Name", entry.getField(8));
            element(x, "Location", entry.getField(7));
            element(x, "Filesize", entry.getField(21));
        }
        addHistory(x.append("</ACTION>").toString());
    }

    final void reportStatus(String code, String text, DumpWriter entry) {
        setStatus(code, text, entry);
    }

    private static void element(StringBuilder x, String tag, String value) {
        x.append('<').append(tag).append('>');
        // '&' is escaped first, so the entities made for '<' and '>' are not escaped a second
        // time.
        x.append(value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        x.append("</").append(tag).append('>');
    }

    /**
     * Runs under the Transport.class monitor, the same lock run and wake use. The whole file is
     * rewritten on each call. On a write error the message is logged and the in-memory list is
     * kept.
     */
    private static synchronized void addHistory(String action) {
        history.add(action);
        while (history.size() > HISTORY_MAX)
            history.removeFirst();
        try (FileWriter w = new FileWriter(inputFile)) {
            w.write("<?xml version=\"1.0\"?>\r\n<HISTORY>\r\n");
            for (String a : history)
                w.write(a + "\r\n");
            w.write("</HISTORY>\r\n");
        } catch (IOException ex) {
            Logger.log(15620, "Unable to write " + inputFile + ": " + ex);
        }
    }

    private static synchronized void loadHistory() {
        history.clear();
        try {
            // Each ACTION is matched on a single line, as addHistory writes it. The list is not
            // trimmed here; the next addHistory trims it to HISTORY_MAX.
            Matcher m = Pattern.compile("<ACTION .*?</ACTION>")
                    .matcher(new String(Files.readAllBytes(new File(inputFile).toPath())));
            while (m.find())
                history.add(m.group());
        } catch (IOException ex) {
            // no history yet
        }
    }

    // ---- the list of agents

    static void addChannel(Transport t) {
        channels.addElement(t);
        // Wakes the sender, so a waiting queue can use the new agent at once.
        wake();
    }

    /** The agent at 1..count(), or null. */
    static Transport getChannel(int index) {
        return index >= 1 && index <= channels.size() ? channels.elementAt(index - 1) : null;
    }

    static Transport get(int index) { return getChannel(index); }
    static Transport getAgent(int index) { return getChannel(index); }
    static int count() { return channels.size(); }
    static int getCount() { return channels.size(); }
    static int countAgents() { return channels.size(); }
    static Enumeration agents() { return channels.elements(); }

    /** The number (from 1) of the agent selected by number or by name; 0 if none. */
    static int getChannelIndex(String selection) {
        if (selection == null)
            return 0;
        try {
            // A numeric selection is returned as given, without a range check; getChannel returns
            // null for numbers outside 1..count(). Otherwise the first agent with that exact name
            // wins.
            return Integer.parseInt(selection.trim());
        } catch (NumberFormatException ex) {
            for (int i = 0; i < channels.size(); i++)
                if (selection.equals(channels.elementAt(i).getName()))
                    return i + 1;
            return 0;
        }
    }

    /** How many agents use the named proxy/SOCKS object. */
    static int typeIndexOf(String proxyName) {
        int n = 0;
        for (Transport t : channels)
            n += t.matchSocksId(proxyName);
        return n;
    }

    // ---- the sender

    /** Loads the configured agents (once) and starts the thread that sends the queue. */
    static synchronized void startAll() {
        initAll();
        // A new thread is made only when none has started or the last one has ended, so repeated
        // calls share one sender.
        if (sender == null || !sender.isAlive()) {
            sender = new Thread(Transport::run, "XMIT");
            sender.setDaemon(true);
            sender.start();
        }
    }

    /**
     * Daily: clears a retry wait, so the queue is tried again. The first time it also reads the
     * history and, when the configuration added no agents, makes those its ftpHost/httpsHost name.
     */
    static synchronized void initAll() {
        if (!loaded) {
            loaded = true;
            // On first load the history path is set again from DumpWriter.directory(), before the
            // history is read.
            inputFile = new File(DumpWriter.directory(), "TransportHistory.xml").getPath();
            loadHistory();
            boolean none = channels.isEmpty();
            String ftpHost = ConfigManager.getStringOrDefault("ftpHost", "NOT_SET");
            String httpsHost = ConfigManager.getStringOrDefault("httpsHost", "NOT_SET");
            // Agents from ftpHost and httpsHost are added only when the list was empty on the
            // first call. Both are added when both are set.
            if (none && !"NOT_SET".equals(ftpHost))
                channels.addElement(new FtpReportAgent(ftpHost));
            if (none && !"NOT_SET".equals(httpsHost))
                channels.addElement(new HttpsTransport(httpsHost));
        }
        failures = 0;
        retryAt = 0;
        wake();
    }

    /** Holds sending while a report of several files is written; end() releases. */
    static synchronized void begin() {
        hold++;
    }

    static synchronized void end() {
        // The count never goes below zero, so an extra end is harmless. Waking lets the sender
        // start once the last hold is released.
        if (hold > 0)
            hold--;
        wake();
    }

    static void prepareAll() { begin(); }
    /**
     * Releases a hold like end; it does not pause sending the way stop does.
     */
    static void stopAll() { end(); }

    /** Stops (pauses) or restarts transport activity from the console. */
    static synchronized void stop() {
        // Does not wake the sender. A pass already under way stops between files, when sendAll
        // next checks running.
        running = false;
        status = "Stopped";
    }

    static synchronized void start() {
        running = true;
        // Clears any retry wait, so the queue is tried on the next wake.
        failures = 0;
        retryAt = 0;
        status = "Idle";
        wake();
    }

    static boolean isRunning() {
        return running;
    }

    /**
     * Not used by run. The sender checks running and hold directly, and sendAll skips disabled
     * agents.
     */
    static boolean shouldSendNow() {
        if (!running)
            return false;
        for (Transport t : channels)
            if (t.enabled)
                return true;
        return false;
    }

    static String statusText() {
        return status;
    }

    static synchronized void wake() {
        Transport.class.notifyAll();
    }

    private static void run() {
        while (true) {
            List<DumpWriter> work;
            synchronized (Transport.class) {
                try {
                    // Zero or negative when no retry is pending.
                    long wait = retryAt - System.currentTimeMillis();
                    if (!running || hold > 0 || wait > 0 || (work = DumpWriter.queued()).isEmpty()) {
                        // Sleeps until the retry time, but at most one minute, or until wake. The
                        // loop then checks every condition again.
                        Transport.class.wait(wait > 0 ? Math.min(wait, 60000) : 60000);
                        continue;
                    }
                } catch (InterruptedException ex) {
                    return;
                }
            }
            // Runs without holding the lock, so configuration calls and wake are not blocked
            // during transfers.
            boolean sent = sendAll(work);
            synchronized (Transport.class) {
                if (sent) {
                    failures = 0;
                    status = "Idle";
                    continue;
                }
                // Example with the defaults 3 and 300: failures 1 to 3 wait 300 s, and the fourth
                // failure and later wait max(300, 3600) = 3600 s until a pass succeeds.
                int retries = ConfigManager.getIntOrDefault("CallHomeCount", 3);
                int delay = ConfigManager.getIntOrDefault("CallHomeRetry", 300);
                // After the configured retries the wait grows to an hour; initAll/start clear it.
                retryAt = System.currentTimeMillis() + 1000L * (++failures > retries ? Math.max(delay, 3600) : delay);
                status = "Waiting to retry at " + new Date(retryAt);
            }
        }
    }

    /** Sends the files through the first agent that takes them; false if one was not sent. */
    private static boolean sendAll(List<DumpWriter> work) {
        // A snapshot, so agents added during the pass do not change this loop.
        Transport[] agents = channels.toArray(new Transport[0]);
        for (Transport agent : agents) {
            if (!agent.enabled || work.isEmpty())
                continue;
            status = "Connecting " + agent.getTypeName() + " " + agent.getHost();
            // An agent that cannot connect is skipped, and the next agent gets the same remaining
            // files.
            if (!agent.connect())
                continue;
            try {
                while (!work.isEmpty() && running) {
                    DumpWriter entry = work.get(0);
                    status = "Sending " + entry.getField(4) + " by " + agent.getTypeName() + " to " + agent.getHost();
                    entry.sending();
                    // On a failed send the remaining files, this one included, pass to the next
                    // enabled agent after the finally disconnects this one.
                    if (!agent.sendReport(entry))
                        break;
                    entry.sent(agent.getTypeName() + " " + agent.getHost());
                    work.remove(0);
                    // A single-file agent reconnects before each further file. A failed reconnect
                    // hands the remainder to the next agent.
                    if (agent.singleFile && !work.isEmpty()) {
                        agent.disconnect();
                        if (!agent.connect())
                            break;
                    }
                }
            } finally {
                agent.disconnect();
            }
        }
        // True only when every queued file was sent. With no enabled or reachable agent this is
        // false, and run schedules a retry.
        return work.isEmpty();
    }
}
