package hds.hitrack.dfmon;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

/**
 * Shows every thread of the Java VM as an HTML page, an XML document or a plain-text report.
 * Threads are split into agent threads (main and those with a watchdog) and service threads (all
 * others).
 */
final class ThreadDisplayCgi extends CgiPage {

    /** The Java VM's thread manager.
     */
    private static ThreadMXBean threadBean = null;

    /** A date, never assigned here.
     */
    private static Date createdDate;

    /** For automatic refresh, the refresh interval in seconds.
     */
    private static int refreshSeconds = 60;

    /** The id of the thread building this display.
     */
    private long mainThreadId;

    /** All thread ids in the Java VM.
     */
    private long[] threadIds;

    /** The ids of any threads in a deadlock.
     */
    private long[] deadlockedThreadIds;

    /** The thread information for each thread id.
     */
    private ThreadInfo[] threadInfos;

    /** The sort keys of all real threads under control of the
     * monitor agent.
     */
    private java.util.Vector agentThreads;

    /** The sort keys of all other threads.
     */
    private java.util.Vector serviceThreads;

    /** The state of thread contention monitoring for
     * the Java VM.
     */
    private TimingState contentionState;

    /** The state of CPU timing for the Java VM.
     */
    private TimingState cpuTimingState;

    /** Construct the object for a request.
     * @param request the request object.
     */
    ThreadDisplayCgi(final CgiRequest request) {
        super(request);
        // The thread bean is fetched once and kept in a static field shared by all instances.
        if ( threadBean == null ) {
            threadBean = ManagementFactory.getThreadMXBean();
        }
        this.agentThreads = new Vector();
        this.serviceThreads = new Vector();
    }

    /** Construct the object, writing to a
     * string buffer.
     * @param sb the string buffer instance.
     */
    ThreadDisplayCgi(final StringBuffer sb) {
        super(sb);
        if ( threadBean == null ) {
            threadBean = ManagementFactory.getThreadMXBean();
        }
        this.agentThreads = new Vector();
        this.serviceThreads = new Vector();
    }

    /** Collect thread data from the VM and classify.
     */
    private final void loadThreadData() {

        // Remember the thread building this display.
        this.mainThreadId = Thread.currentThread().getId();

        // Without a thread manager there is nothing to collect.
        if ( threadBean == null ) {
            // Returning here leaves threadInfos and both timing states null.
            Logger.log(590, "No Manager!");
            return;
        }

        // First get the thread policy information.
        if ( threadBean.isThreadContentionMonitoringSupported() ) {
            if ( threadBean.isThreadContentionMonitoringEnabled() ) {
                this.contentionState = TimingState.Enabled;
            } else {
                this.contentionState = TimingState.Disabled;
            }
        } else {
            this.contentionState = TimingState.NotSupported;
        }
        if ( threadBean.isThreadCpuTimeSupported() ) {
            if ( threadBean.isThreadCpuTimeEnabled() ) {
                this.cpuTimingState = TimingState.Enabled;
            } else {
                this.cpuTimingState = TimingState.Disabled;
            }
        } else {
            this.cpuTimingState = TimingState.NotSupported;
        }

        // Now collect thread ids and segregate monitor agent threads.
        this.threadIds = threadBean.getAllThreadIds();
        this.deadlockedThreadIds = threadBean.findMonitorDeadlockedThreads();
        // threadInfos runs parallel to threadIds. The sort keys built below hold positions in this
        // array, not thread ids.
        this.threadInfos = threadBean.getThreadInfo(this.threadIds);
        ThreadInfo info;
        String threadName;
        ThreadWatchdog w;
        // Both vectors are only appended to, never cleared, so each instance must load its data
        // once; a second load lists every thread twice.
        for (int i = 0; i < this.threadInfos.length; i++) {

            // Get the thread information to classify this thread
            // where only real agent threads have watchdog names
            // else ignore all else except main.
            info = this.threadInfos[i];
            if ( info == null ) {
                // The thread ended before its information was read.
                continue;
            }
            threadName = info.getThreadName();
            // Each sort key keeps the threadInfos index in its low 32 bits, so (int) key gives it
            // back. Agent keys put the watchdog's task id above that: id 5 at index 3 gives 5
            // * 2^32 + 3 = 21474836483. Sorting therefore orders agents by task id, then by
            // index. Main's key is its bare index, so it sorts as if its id were 0. Service
            // keys add 2^56, whose low 32 bits are zero. Service keys are never sorted and stay in
            // collection order.
            if ( "main".equalsIgnoreCase(threadName) ) {
                // Main counts as an agent thread.
                this.agentThreads.add(Long.valueOf((long) i));
            } else {
                // Look up the watchdog for this thread name.
                w = HitDFmon.instance.getThread(threadName);
                if ( w != null ) {
                    // We have a real agent.
                    this.agentThreads.add(Long.valueOf((w.getIdleMillis() << 32) + i));
                } else {
                    // Anything else other than main is a helper thread.
                    this.serviceThreads.add(Long.valueOf(72057594037927936L + i));
                }
            }
        }
        // Sort the agent threads by task id.
        if ( this.agentThreads != null ) {
            Collections.sort(this.agentThreads);
        }
    }

    /** Get the name for the thread state.
     * @param s the JVM thread state.
     */
    private static String stateName(final Thread.State s) {
        // Any state not matched here, including null, is shown as "Unknown (...)".
        if ( s == Thread.State.BLOCKED )
            return "Blocked";
        else if ( s == Thread.State.NEW )
            return "New";
        else if ( s == Thread.State.RUNNABLE )
            return "Runnable";
        else if ( s == Thread.State.TERMINATED )
            return "Terminated";
        else if ( s == Thread.State.TIMED_WAITING )
            return "Timed-Waiting";
        else if ( s == Thread.State.WAITING )
            return "Waiting";
        else
            return "Unknown (" + s + ")";
    }

    /** {@inheritDoc} */
    @Override
    final void render() {
        if ( this.request != null ) {
            this.request.setStatus(200);
            write("\r\n");
        }
        // The XML branch builds the whole document in memory and writes it with one call. The HTML
        // branch writes piece by piece.
        if ( this.request.isXml() ) {
            // Write the XML file.
            final XmlElement xml = new XmlElement("ThreadDisplay");

            // Do basic header work.
            xml.addValue("Shutdown", HitDFmon.stopping);
            // While shutting down, the refresh interval is 10 seconds instead of refreshSeconds
            // (60 unless changed).
            xml.addValue("RefreshTime", HitDFmon.stopping ? 10 : ThreadDisplayCgi.refreshSeconds);
            if ( HitDFmon.stopping ) {
                String msg = "Please wait for shutdown to complete...";
                // Shutdown counts as complete once only helper threads remain.
                if ( HitDFmon.instance.onlyHelperThreadsLeft() ) {
                    msg = "SHUTDOWN IS COMPLETE";
                }
                xml.addChild( buildMessage(msg));
            }

            // Load the data.
            loadThreadData();

            // Display the main table.
            final XmlElement tables = new XmlElement("Tables").setLevel(1);
            // loadThreadData has to run before this table, since it fills the thread lists and
            // both timing states read below.
            xml.addChild(tables);
            final long upTime;
            // Milliseconds since the agent's recorded start time.
            upTime = (new java.util.Date()).getTime() - HitDFmon.startTime.getTime();
            final HtmlTable totals = new HtmlTable("Totals");
            // Column order must match the seven add calls that fill the row below.
            totals.setColumns(new String[] { "Current Live",
                                    "Monitor Agent Threads",
                                    "Peak", "Name Library",
                                    "Thread Contention Monitoring",
                                    "CPU Timing",
                                    "Run Time (mSec)" } );
            totals.startRow();
            totals.addNumber((long) threadBean.getThreadCount());
            totals.addNumber((long) this.agentThreads.size());
            totals.addNumber((long) threadBean.getPeakThreadCount());
            totals.addNumber((long) Logger.getNameCount());
            totals.addText(this.contentionState.toString());
            totals.addText(this.cpuTimingState.toString());
            totals.addNumber(upTime);
            tables.addChild(totals.toElement());

            // Write agent data.
            tables.addChild( buildThreadTable(this.agentThreads, "Monitor Agent Threads", true) );

            // Write service data.
            tables.addChild( buildThreadTable(this.serviceThreads, "Service Threads", false) );

            // Write the page buffer.
            write(xml.toString());

        } else {
            write("\n<html><head>\n");
            write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n");
            // Without a response, as when writing into a string buffer, the refresh tag and the
            // title are left out.
            if ( this.request != null ) {
                // The refresh target is CGI-THREADDISPLAY, so the browser reloads this same page.
                write("<meta http-equiv=\"Refresh\" content=" + (HitDFmon.stopping ? 10 : ThreadDisplayCgi.refreshSeconds));
                write("; URL=CGI-THREADDISPLAY>\n<title>");
            }
            if ( this.request != null ) {
                write("Thread Activity");
                write("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n");
                write("<h2>Thread Activity Display</h2>");
            }

            // Load the data.
            loadThreadData();

            // Display summary information.
            writeHtmlSummary();

            // The shutdown notice is placed between the agent table and the service table.
            writeThreadRows(this.agentThreads, "Monitor Agent Threads", true);

            // Show the shutdown information.
            if ( HitDFmon.stopping ) {
                if ( HitDFmon.instance.onlyHelperThreadsLeft() ) {
                    write("<h2>SHUTDOWN IS COMPLETE</h2>");
                } else {
                    write("<h2>Please wait for shutdown to complete...</h2>");
                }
            }

            // Write the service table.
            writeThreadRows(this.serviceThreads, "Service Threads", false);

            // Done.
            write("<hr></body></html>");
        }
    }

    /** Write the page as an XML object.
     */
    private void writeXmlReport() {

        // Write the XML file.
        final XmlElement xml = new XmlElement("ThreadDisplay");

        // Do basic header work.
        xml.addValue("Shutdown", HitDFmon.stopping);
        // Same content as the XML branch of writePage, and the same rule that loadThreadData runs
        // before the tables.
        xml.addValue("RefreshTime", HitDFmon.stopping ? 10 : ThreadDisplayCgi.refreshSeconds);
        if ( HitDFmon.stopping ) {
            String msg = "Please wait for shutdown to complete...";
            if ( HitDFmon.instance.onlyHelperThreadsLeft() ) {
                msg = "SHUTDOWN IS COMPLETE";
            }
            xml.addChild( buildMessage(msg));
        }

        // Load the data.
        loadThreadData();

        // Display the main table.
        final XmlElement tables = new XmlElement("Tables").setLevel(1);
        xml.addChild(tables);
        final long upTime;
        upTime = (new java.util.Date()).getTime() - HitDFmon.startTime.getTime();
        final HtmlTable totals = new HtmlTable("Totals");
        totals.setColumns(new String[] { "Current Live",
                                "Monitor Agent Threads",
                                "Peak", "Name Library",
                                "Thread Contention Monitoring",
                                "CPU Timing",
                                "Run Time (mSec)" } );
        totals.startRow();
        totals.addNumber((long) threadBean.getThreadCount());
        totals.addNumber((long) this.agentThreads.size());
        totals.addNumber((long) threadBean.getPeakThreadCount());
        totals.addNumber((long) Logger.getNameCount());
        totals.addText(this.contentionState.toString());
        totals.addText(this.cpuTimingState.toString());
        totals.addNumber(upTime);
        tables.addChild(totals.toElement());

        // Write agent data.
        tables.addChild( buildThreadTable(this.agentThreads, "Monitor Agent Threads", true) );

        // Write service data.
        tables.addChild( buildThreadTable(this.serviceThreads, "Service Threads", false) );

        // Write the page buffer.
        write(xml.toString());
    }

    /** Write the table as a text report.
     */
    final void writeTextReport() {

        // Load the data.
        loadThreadData();

        // Display summary information.
        writeTextSummary();

        // Write the agents.
        writeTextRows(this.agentThreads, "Monitor Agent Threads", true);

        // Write the service table.
        writeTextRows(this.serviceThreads, "Service Threads", false);
    }

    /** Write one table of threads, either agents or services.
     * @param threads a vector of threads stored in the JVM.
     * @param title the display title.
     * @param isAgents are we writing the agents, else the services.
     */
    private void writeThreadRows(final Vector threads,
                                 final String title,
                                 final boolean isAgents) {
        // Write agent data.
        int cols = 6;
        // Six fixed columns, plus Time when CPU timing is enabled and Restarts for agents. For
        // agents with timing on that is 8. The header fills below must test the same conditions so
        // the array is filled exactly.
        if ( this.cpuTimingState == TimingState.Enabled ) {
            cols = cols + 1;
        }
        if ( isAgents ) {
            cols = cols + 1;
        }
        final String[] hdrs = new String[cols];
        int at = -1;
        hdrs[++at] = "Id";
        hdrs[++at] = "Name";
        hdrs[++at] = "State";
        if ( this.cpuTimingState == TimingState.Enabled ) {
            hdrs[++at] = "Time";
        }
        if ( isAgents ) {
            hdrs[++at] = "Restarts";
        }
        hdrs[++at] = "Blocked";
        hdrs[++at] = "Waiting";
        hdrs[++at] = "Flags";
        final StringBuilder fb = new StringBuilder();
        writeTableStart(title, hdrs);
        Long keyObj;
        long key;
        ThreadInfo info;
        ThreadWatchdog w;
        for (int i = 0; i < threads.size(); i++) {
            keyObj = (Long) threads.get(i);
            key = keyObj.longValue();
            // The low 32 bits of the sort key are the index into threadInfos.
            info = this.threadInfos[(int) key];
            w = isAgents ? HitDFmon.instance.getThread(info.getThreadName()) : null;
            write("<tr>");
            write("<td>" + info.getThreadId() + "</td>");
            // While stopping, highlight agent threads other than main,
            // HA*, HT* and UI*.
            if ( isAgents && HitDFmon.stopping ) {
                String tName = info.getThreadName();
                if ( tName.equals("main") || tName.startsWith("HA") ||
                     tName.startsWith("HT") || tName.startsWith("UI") ) {
                    write("<td>" + tName);
                } else {
                    write("<td class=\"dtciu\">" + tName);
                }
            } else {
                // Normally display the thread name.
                write("<td>" + info.getThreadName());
            }
            write("</td><td>");
            if ( w != null && w.isHealthy() ) {
                // Always signify a hung thread.
                write("* H U N G *");
            } else {
                write( stateName(info.getThreadState()) );
            }

            // Show any CPU time.
            if ( this.cpuTimingState == TimingState.Enabled ) {
                write("</td><td>");
                // getThreadCpuTime reports nanoseconds, shown here as milliseconds. A thread that
                // has ended returns -1, which shows as 0.
                write("" + (threadBean.getThreadCpuTime(info.getThreadId()) / 1000000L));
            }

            // Show any monitor agent restart count.
            if ( isAgents ) {
                write("</td><td>");
                if ( w == null ) {
                    // Agents without a watchdog, such as main, get a line break instead of a
                    // count.
                    write("<br>");
                } else {
                    write("" + w.getRestartCount());
                }
            }

            // Show blocking information.
            write("</td><td>");
            String tName;
            fb.setLength(0);
            fb.append('[');
            fb.append(info.getBlockedCount());
            fb.append("] ");
            // The cell reads "[blocked count] LockClass:owner". For example, "java.lang.Object@1f"
            // has its last '.' at 9 and its '@' at 16, leaving "Object". A lock name without both
            // marks in that order is dropped, but the owner is still added.
            if ( (tName = info.getLockName()) != null ) {
                // Convert java.lang.XXX to just XXX.
                final int li1 = tName.lastIndexOf('.');
                final int li2 = tName.indexOf('@');
                if ( li1 > 0 && li2 > 0 && li1 < li2 ) {
                    fb.append(tName.substring(li1+1, li2));
                }
                if ( (tName = info.getLockOwnerName()) != null ) {
                    fb.append(':');
                    fb.append(tName);
                }
            }
            write(fb.toString());

            // Write waiting information.
            write("</td><td>");
            write( "" + info.getWaitedCount() );

            // Write the thread flags.
            write("</td><td>");
            fb.setLength(0);
            // Flags are C for the thread building this display, N for running native code and S
            // for suspended. Several may appear together.
            if ( info.getThreadId() == this.mainThreadId ) {
                // This is the current thread.
                fb.append('C');
            }
            if ( info.isInNative() ) {
                fb.append('N');
            }
            if ( info.isSuspended() ) {
                fb.append('S');
            }
            write(fb.toString());

            // Continue.
            write("</td></tr>\r\n");
        }
        write("</table></p>\n");
    }

    /** Convert threads to XML.
     * @param threads the vector of thread keys in the JVM.
     * @param title the table display title.
     * @param isAgents true when building agents, false for services.
     */
    private XmlElement buildThreadTable(final Vector threads,
                                        final String title,
                                        final boolean isAgents) {
        // Write agent data.
        final HtmlTable table = new HtmlTable(title);
        // Unlike the HTML table, all eight columns are always present. Time holds -1 when CPU
        // timing is not enabled, and rs is empty for services and for agents without a watchdog.
        table.setColumns(new String[] { "Id.",
                               "Name",
                               "State",
                               "Time",
                               "rs",
                               "Blocked",
                               "Waiting",
                               "Flags" });
        Long keyObj;
        long key;
        ThreadInfo info;
        ThreadWatchdog w;
        String tName;
        String lockName;
        String state;
        long cpuTime;
        String restarts;
        String blocked;
        String owner;
        long wc;
        final StringBuilder fb = new StringBuilder();
        for (int i = 0; i < threads.size(); i++) {
            keyObj = (Long) threads.get(i);
            key = keyObj.longValue();
            info = this.threadInfos[(int) key];
            w = isAgents ? HitDFmon.instance.getThread(info.getThreadName()) : null;
            tName = info.getThreadName();
            if ( w != null && w.isHealthy() ) {
                // Always signify a hung thread.
                state = "* H U N G *";
            } else {
                state = stateName(info.getThreadState());
            }
            if ( this.cpuTimingState == TimingState.Enabled ) {
                cpuTime = (threadBean.getThreadCpuTime(info.getThreadId()) / 1000000L);
            } else {
                // -1 marks CPU time as not collected.
                cpuTime = -1L;
            }
            restarts = "";
            if ( isAgents && w != null ) {
                restarts = Integer.toString(w.getRestartCount());
            }
            // Unlike the HTML cell, a lock name that cannot be trimmed is kept whole here.
            if ( (lockName = info.getLockName()) != null ) {
                // Convert java.lang.XXX to just XXX.
                final int li1 = lockName.lastIndexOf('.');
                final int li2 = lockName.indexOf('@');
                if ( li1 > 0 && li2 > 0 && li1 < li2 ) {
                    lockName = lockName.substring(li1+1, li2);
                }
                if ( (owner = info.getLockOwnerName()) != null ) {
                    owner = ":" + owner;
                } else {
                    owner = "";
                }
            } else {
                lockName = "";
                owner = "";
            }
            // Lock and owner come first and the count last, as in "Object:main [2]".
            blocked = String.format("%s%s [%d]", lockName, owner, info.getBlockedCount());
            // A string longer than 26 characters is cut to 25, which can drop the count. A string
            // of exactly 26 is kept.
            if ( blocked.length() > 26 ) {
                blocked = blocked.substring(0, 25);
            }
            wc = info.getWaitedCount();
            fb.setLength(0);
            if ( info.getThreadId() == this.mainThreadId ) {
                // This is the current thread.
                fb.append('C');
            }
            if ( info.isInNative() ) {
                fb.append('N');
            }
            if ( info.isSuspended() ) {
                fb.append('S');
            }
            // Write the row.
            table.startRow();
            table.addNumber(info.getThreadId());
            table.addText(tName);
            table.addText(state);
            table.addNumber(cpuTime);
            table.addText(restarts);
            table.addText(blocked);
            table.addNumber(wc);
            table.addText( fb.toString());
        }

        // Done.
        return table.toElement();
    }

    /** Write one table of threads, either agents or services.
     * @param threads a vector of threads stored in the JVM.
     * @param title the display title.
     * @param isAgents are we writing the agents, else the services.
     */
    private void writeTextRows(final Vector threads,
                               final String title,
                               final boolean isAgents) {
        // Display a title to allow long table.
        write("\r\n  " + title + "\r\n");
        final String headLine = "----------+-------------------------------------------+-------------+---------+--+--------------------------+-------+-----\r\n";
        final String headerBar = "   Id.    |    Name                                   |  State      | Time    |rs| Blocked                  |Waiting|Flags\r\n";
        write(headLine);
        write(headerBar);
        write(headLine);
        // Field widths match the dash segments of headLine. %s and %d pad but never cut, so a
        // longer name or state widens its row.
        final String lineFmt = "%10d|%42s |%13s|%9d|%2s|%26s|%7d| %s\r\n";
        Long keyObj;
        long key;
        ThreadInfo info;
        ThreadWatchdog w;
        String tName;
        String lockName;
        String state;
        long cpuTime;
        String restarts;
        String blocked;
        String owner;
        long wc;
        final StringBuilder fb = new StringBuilder();
        for (int i = 0; i < threads.size(); i++) {
            keyObj = (Long) threads.get(i);
            key = keyObj.longValue();
            info = this.threadInfos[(int) key];
            w = isAgents ? HitDFmon.instance.getThread(info.getThreadName()) : null;
            tName = info.getThreadName();
            if ( w != null && w.isHealthy() ) {
                // Always signify a hung thread.
                state = "* H U N G *";
            } else {
                state = stateName(info.getThreadState());
            }
            if ( this.cpuTimingState == TimingState.Enabled ) {
                cpuTime = (threadBean.getThreadCpuTime(info.getThreadId()) / 1000000L);
            } else {
                cpuTime = -1L;
            }
            restarts = "";
            if ( isAgents && w != null ) {
                restarts = Integer.toString(w.getRestartCount());
            }
            if ( (lockName = info.getLockName()) != null ) {
                // Convert java.lang.XXX to just XXX.
                final int li1 = lockName.lastIndexOf('.');
                final int li2 = lockName.indexOf('@');
                if ( li1 > 0 && li2 > 0 && li1 < li2 ) {
                    lockName = lockName.substring(li1+1, li2);
                }
                if ( (owner = info.getLockOwnerName()) != null ) {
                    owner = ":" + owner;
                } else {
                    owner = "";
                }
            } else {
                lockName = "";
                owner = "";
            }
            // Same format and 26-character limit as buildThreadTable.
            blocked = String.format("%s%s [%d]", lockName, owner, info.getBlockedCount());
            if ( blocked.length() > 26 ) {
                blocked = blocked.substring(0, 25);
            }
            wc = info.getWaitedCount();
            fb.setLength(0);
            if ( info.getThreadId() == this.mainThreadId ) {
                // This is the current thread.
                fb.append('C');
            }
            if ( info.isInNative() ) {
                fb.append('N');
            }
            if ( info.isSuspended() ) {
                fb.append('S');
            }
            // Write the row.
            write(String.format(lineFmt, info.getThreadId(), tName, state, cpuTime, restarts, blocked, wc, fb.toString()));
        }
        write(headLine);
    }

    /** Write the HTML summary table.
     */
    private void writeHtmlSummary() {
        // Display the main table.
        write("<p><table border>");
        // Labels and order match the Totals table of the XML output.
        write("<tr><th>Current Live</th>");
        write("<td>" + threadBean.getThreadCount() + "</td></tr>\r\n");
        write("<tr><th>Monitor Agent Threads</th>");
        write("<td>" + this.agentThreads.size() + "</td></tr>\r\n");
        write("<tr><th>Peak</th>");
        write("<td>" + threadBean.getPeakThreadCount() + "</td></tr>\r\n");
        write("<tr><th>Name Library</th>");
        write("<td>" + Logger.getNameCount() + "</td></tr>\r\n");
        write("<tr><th>Thread Contention Monitoring</th>");
        write("<td>" + this.contentionState + "</td></tr>\r\n");
        write("<tr><th>CPU Timing</th>");
        write("<td>" + this.cpuTimingState + "</td></tr>\r\n");
        final long upTime;
        upTime = (new java.util.Date()).getTime() - HitDFmon.startTime.getTime();
        write("<tr><th>Run Time (mSec)</th>");
        write("<td>" + upTime + "</td></tr>\r\n");
        write("</table></p>\n");
    }

    /** Write the text summary table.
     */
    private void writeTextSummary() {
        // Display the main table.
        final long upTime;
        // Milliseconds since the agent's recorded start time.
        upTime = (new java.util.Date()).getTime() - HitDFmon.startTime.getTime();
        write("\r\n   Thread Display");
        write("\r\n------------------------------+-------------------------");
        write("\r\nCurrent Live:                 | " + threadBean.getThreadCount());
        write("\r\nMonitor Agent Threads:        | " + this.agentThreads.size());
        write("\r\nPeak:                         | " + threadBean.getPeakThreadCount());
        write("\r\nName Library:                 | " + Logger.getNameCount());
        write("\r\nThread Contention Monitoring: | " + this.contentionState);
        write("\r\nCPU Timing:                   | " + this.cpuTimingState);
        write("\r\nRun Time (mSec):              | " + upTime);
        write("\r\n------------------------------+-------------------------");
        write("\r\n");
    }

    /** Assign all threads found in the Java VM to
     * the agents or services vectors. Agents are main and the threads
     * known to the monitor agent; all others are services.
     */
    private void classifyThreads() {

        // Repeats the classification loop of loadThreadData on the current threadInfos. Running
        // both on one instance adds every thread twice.
        ThreadWatchdog w;
        final ThreadInfo[] ti;
        ThreadInfo info;
        String threadName;
        ti = this.threadInfos;
        for (int i = 0; i < ti.length; i++) {

            // Get the thread information to classify this thread
            // where only real agent threads have watchdog names
            // else ignore all else except main.
            info = ti[i];
            threadName = info.getThreadName();
            if ( "main".equalsIgnoreCase(threadName) ) {
                // Main counts as an agent thread.
                this.agentThreads.add(Long.valueOf((long) i));
            } else {
                // Look up the watchdog for this thread name.
                w = HitDFmon.instance.getThread(threadName);
                if ( w != null ) {
                    // We have a real agent.
                    this.agentThreads.add(Long.valueOf((w.getIdleMillis() << 32) + i));
                } else {
                    // Anything else other than main is a helper thread.
                    this.serviceThreads.add(Long.valueOf(72057594037927936L + i));
                }
            }
        }
        // Sort the agent threads by task id.
        if ( this.agentThreads != null ) {
            Collections.sort(this.agentThreads);
        }
    }
}
