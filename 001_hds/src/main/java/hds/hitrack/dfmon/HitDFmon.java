package hds.hitrack.dfmon;

import java.io.File;
import java.net.Authenticator;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Main class of the monitor program.
 * This is a singleton.
 */
public final class HitDFmon {

    private static int sequence;

    private static final int timeoutMs = 12 * 1000;

    /**
     * A static String holding the global Config Prefix string
     */
    private static String configPrefix = "htdf_cfg";
    /**
     * A static variable holding the time/date when the program started
     */
    static java.util.Date startTime;
    /**
     * A static boolean flag signalling the beginning of the shutdown process
     */
    static boolean stopping = false;
    /**
     * The one instance (singleton) shared among all threads
     */
    static final HitDFmon instance = new HitDFmon();
    /**
     * A static variable holding the name of the main Config file
     */
    static String configFile;
    /**
     * The name of the product
     */
    private String productName;
    /**
     * a map that holds the watchdogs of the currently running threads, keyed by thread name
     */
    private Map threads;
    private int keepLogDays;
    private boolean running;
    boolean idleMode;
    private boolean dailyLogReport;
    private int dailyCallMinutes;
    private int restartCount;
    /**
     * A variable holding the position of the dump file header record Status Byte
     */
    private int reportOffset;
    private char statusFlag;
    private String storeId;
    private String instanceId;
    private Date lastDailyCheck;
    private Date shutdownStart;
    private Calendar dailyCalendar;
    private long nextReportTime;
    /**
     * Set when a report has been requested by the user, or while the daily report is produced
     */
    boolean userReportRequested;

    /**
     * Create the one and only (singleton) instance.
     * Register the shutdown hook
     */
    private HitDFmon() {
        // instance is created during class initialization, so the shutdown hook and the US locale
        // are in place before main runs.
        Runtime lRuntime = Runtime.getRuntime();
        ShutdownHook lHook = new ShutdownHook();
        lRuntime.addShutdownHook(lHook);

        Locale.setDefault(Locale.US); // ensure that all numbers etc are US-specific

        this.running = true;
        this.idleMode = false;
        this.restartCount = 0;
        this.userReportRequested = false;
        this.reportOffset = -1;
        this.statusFlag = 'F';
        this.dailyCallMinutes = 570;
        this.keepLogDays = 14;
        this.productName = "HiTrack";
        this.instanceId = null;
        // map holding the thread watchdogs; synchronize it for thread-safety
        this.threads = Collections.synchronizedMap(new HashMap());
        // Holds the construction time; runMonitor adds two poll intervals, and checkInactivity
        // relies on this to work out the run time.
        nextReportTime = new Date().getTime();
        lastDailyCheck = new Date();
        this.dailyCalendar = new GregorianCalendar();
    }

    /**
     * Check to see if we should terminate the program due to long inactivity
     * If so, call fatalError() to produce a termination record.
     */
    private void checkInactivity() {

        // Idle mode never terminates for inactivity.
        if (idleMode) return; // not if running idle

        int days;

        long now = new java.util.Date().getTime();
        java.util.Date store = DataStore.getCreationDate();
        // 86400000 ms is one day; integer division truncates, so anything under 24 hours counts as
        // 0 days.
        days = (int)((now - store.getTime()) / 86400000);
        Logger.log(12411, "DataStore created " + days + " ago");

        java.util.Date last = DataStore.getCleanUpTimestamp();
        int devDays = (int)((now - last.getTime()) / 86400000);
        Logger.log(12411, "Backup Running " + devDays + " ago");

        if (devDays < days) days = devDays; // find delta from the most recent

        if (FileRelayRecord.instance.isSet()) {
            devDays = FileRelayRecord.instance.daysSinceCheck();
            Logger.log(12411, "ReportRelay Running " + devDays + " ago");

            if (devDays < days) days = devDays; // find delta from the most recent
        }

        for (Device dev = Device.lookupDevice();
                    dev != null;
                    dev = dev.lookupDeviceFor()) {
            long devInactive = (now - dev.getDate2(9).getTime()) / 86400000;
            if (ConfigManager.isFlagSet(1024)) // all events
                Logger.log(12411, "Device " + dev + " inactive for " + devInactive);
            if (devInactive < days) days = (int)devInactive; // find delta from the most recent
        }
        Logger.log(12411, "Most Recent Activity in " + days + " days");

        // days is the smallest age among the data store, backup, relay and every device, so
        // activity on any one of them within a day prevents termination.
        if (days <= 0) return; // there is still recent activity

        // check that inactivity terminations are enabled ; set to zero(off) or greater than days
        int inActiveTime = ConfigManager.getIntOrDefault("InactiveTimeout", 30);
        if (inActiveTime <= 0) return;
        // Termination needs days >= InactiveTimeout; 0 or less turns it off.
        if (inActiveTime > days) return;

        // if InactiveSleep is set, sleep away any time already spent to the InactiveSleep time
        int inActiveWait = ConfigManager.getIntOrDefault("InactiveSleep", 30);
        // The run time is recovered from nextReportTime, which the constructor set to the start
        // moment and runMonitor moved forward by two QueryIntervals; "*" binds tighter than "<<",
        // so QueryInterval 150 subtracts (150 * 1000) << 1 = 300000 ms and leaves the time since
        // start.
        if (inActiveWait > 0) {

            // time already spent running, assuming two polls
            long secs = (now - (nextReportTime - ((long)ConfigManager.getIntOrDefault("QueryInterval", 150)
                        * 1000 << 1))) / 1000;

            Logger.log(12411, "Running for " + secs + " already");
            if (secs < inActiveWait) { // sleep the shortfall
                secs = inActiveWait - secs;
                Logger.log(12110, "Sleeping for " + secs + " seconds before Terminating");
                StringUtil.sleep((int)secs * 1000);
            }
        }

        fatalError(12909, "INACTIVITY TIMEOUT AFTER " + inActiveTime + " DAYS");
    }

    /**
     * Check for frozen threads by examining the watchdogs.
     */
    private void checkThreads() {
        try {
            // Wrapping the key set does not lock the iteration. A thread registering or removing
            // itself meanwhile raises ConcurrentModificationException, which runMonitor catches so
            // the loop keeps going.
            Set keys = Collections.synchronizedSet(threads.keySet());
            Iterator it = keys.iterator();
            while (it.hasNext()) { // go through the thread list
                String key = (String)it.next();
                ThreadWatchdog check = (ThreadWatchdog)threads.get(key);

                // A watchdog removed between next() and get() gives null here; the
                // NullPointerException is logged and the rest of this round is skipped.
                check.check();
            }
            return;
        } catch (NullPointerException np) {
            Logger.log(12611, "checkRegisteredThreads() Exception!: " + np);
        }
    }

    /**
     * Check to see if there is a service zip request outstanding; if there is,
     * build the zip, delete the request file, and return the result of the delete;
     * if not, return true
     */

    private static boolean removeServiceRequest() {

        // is there need to create a ServiceZip?
        File ends = new java.io.File("ServiceZip.Request");
        // true means nothing is left to do; false only when the request file could not be deleted
        // after the zip was built.
        if (!ends.exists()) return true;

        // build it
        ServiceZipBuilder sb = new ServiceZipBuilder(new StringBuffer());
        sb.buildFromRequestFile();
        return ends.delete();
    }

    private void runDailyReportIfDue() {

        // don't do anything until the time is right
        if (new Date().getTime() < nextReportTime) return;

        // A user request skips the backup-mode check and the housekeeping that the daily path
        // runs.
        if (userReportRequested) { // user has requested a report
            Logger.log(12123, "Starting Report (User Request)");
            generateDailyReport("User Request"); // create the report
            Logger.log(12124, "Daily Report Complete");
            userReportRequested = false;
            DataStore.setLastCopyTimestamp(new Date()); // daily report completed
            updateDailyTime();
            return;
        }

        // else
        if (getMillisUntilReport() > 0) { // not time for the daily report yet?
            return;
        }

        // In BACKUP or RECOVERED mode no report is produced, but the schedule still advances and
        // housekeeping still runs.
        if (AppContext.instance.getState() == AppMode.BACKUP
                    || AppContext.instance.getState() == AppMode.RECOVERED) {
            Logger.log(12115, "Daily Report Cancelled as this is Backup");
        } else {
            Logger.log(12123,"Starting Daily Report: (" + dailyCalendar.get(Calendar.HOUR_OF_DAY)
                        + "H:"
                        + dailyCalendar.get(Calendar.MINUTE)
                        + "M) > "
                        + dailyCallMinutes);
            userReportRequested = true;
            generateDailyReport("Daily Report"); // create the report
            userReportRequested = false;
            Logger.log(12124, "Daily Report Complete");
        }
        // The timestamp must be stored before updateDailyTime, which reads it to choose between
        // today and tomorrow. Written even when the report was cancelled for a backup, so the
        // report is not retried on every loop.
        DataStore.setLastCopyTimestamp(new Date()); // daily report completed
        updateDailyTime();

        runHousekeeping();
    }

    /**
     * Export the device list to the file named by the DataStore, if there is one and any device exists
     */
    private void sendStoredReport() {

        storeId = DataStore.getTempFileIfDue();
        if (storeId == null) return;

        int devices = 0;
        for (Device dev = Device.lookupDevice();
                    dev != null;
                    dev = dev.lookupDeviceFor())
            devices++;

        if (devices > 0) {
            DeviceCsvFile csv = new DeviceCsvFile();
            csv.exportCsv(storeId);
        }
    }

    /**
     * Delete the ipw*.tmp files in the working directory, if they are more than a day old
     */
    private static void cleanTempFiles() {
        try {
            long minus24h = new java.util.Date().getTime() - 24L * 60 * 60 * 1000;
            File here = new File("." + File.separatorChar);
            String[] files = here.list();
            for (int i = 0; i < files.length; i++) {
                try {
                    if (files[i].startsWith("ipw")
                                && files[i].endsWith(".tmp")) {
                        File nf = new File(files[i]);
                        if (nf.lastModified() < minus24h) { // time to delete it
                            Logger.log(12125, "Delete File " + files[i] + " ? " + nf.delete());
                        }
                    }

                } catch (Exception e) {
                    Logger.log(12506, "Unable to Delete '" + files[i] + "' - " + e);
                }
            }
        } catch (Exception e) {
            Logger.log(12507, "Unable to read home directory - " + e);
        }
    }

    /**
     * Remove a (just terminated) thread from the list
     */
    final void removeThread() {
        // Removal goes by the calling thread's name, so this must run on the same thread that
        // called registerThread.
        if (this.threads.remove(Thread.currentThread().getName()) == null)
            Logger.log(12628, "FAILED TO REMOVE RESTARTABLE THREAD");
    }

    /**
     * produce a log message about a fatal error, after which the program will terminate
     */
    static void fatalError(int id, String str) {

        // Stops the main loop. System.exit also runs the shutdown hook registered in the
        // constructor.
        HitDFmon.instance.running = false; // request termination

        Logger.log(id, str);
        Logger.log(917, "ABOVE ERROR IS FATAL");
        Logger.flush();
        DataStore.closeFile();

        System.err.println("Fatal Error: See LogFile HiTrack<Date>.log");
        System.exit(1);
    }

    final Date getNextReportDate() {
        return dailyCalendar.getTime();
    }

    private String getInstanceId() { // uniquely identify this instance
        if (instanceId == null) {
            // Read once and cached; later configuration reloads do not change the instance id.
            instanceId = ConfigManager.getStringOrDefault("InstanceId", "NOTSETII");
        }
        return instanceId;
    }

    final ThreadWatchdog getThread(String id) {
        return (ThreadWatchdog)threads.get(id);
    }

    /**
     * This is the main monitor control method. It sets up all the other threads, and waits
     * for program termination to occur in an endless loop.
     */
    private void runMonitor() {
        // JSSE reads this property when its classes are first used, so it takes effect only when
        // set before the first TLS connection.
        System.setProperty("jsse.enableSNIExtension", "false");

        Logger.log(12101, "Configuration Complete");
        Logger.flush();

        // Delays the first report check by two poll intervals: (150 * 1000L) << 1 = 300000 ms,
        // five minutes with the default. checkInactivity subtracts the same amount to get back to
        // the start time, so both places must use the same formula.
        nextReportTime += ConfigManager.getIntOrDefault("QueryInterval", 150) * 1000L << 1;

        String timeZoneId = ConfigManager.getStringOrDefault("TimeZoneName", "");
        if (timeZoneId.length() > 0) { // set the time zone to that desired
            setTimeZone(timeZoneId);

            // reset the StartTime config too
            try {
                ConfigValue st = ConfigManager.getItem("StartTime");
                // StartTime is rewritten to the current moment in the new zone; buildStatusPacket
                // and the XML report read it later.
                st.setValue(StringUtil.formatDate(new java.util.Date(), StringUtil.DATE_TIME));

            } catch (ConfigException ce) {
                Logger.log(12529, "Failed to reset StartTime after TimeZone change");
            }
        }

        long lastCheck = 0; // for relay checks

        if (FileRelayRecord.instance == null) {
            FileRelayRecord.instance = new FileRelayRecord();
        }

        // log hosts that ask for a password; none is given
        Authenticator.setDefault(new PromptAuthenticator());

        AuditLog.init();

        updateDailyTime();

        this.startThreads();

        runHousekeeping();

        StartupCheck.run();

        Logger.log(12108, "IP Version:   16.0.0.6975 /SNMP: 16.0.0.6975 /SSH: 16.0.0.6975 /ZIP: 16.0.0.6975");

        // set up the local configuration record
        if (HtmConfigData.instance == null) {
            DataStore.writeRecord(HtmConfigData.instance = new HtmConfigData());
        }

        // check at most every 60 seconds for a service zip request
        Date lastServiceCheck = new Date(0);

        // run until Shutdown is indicated - check for updated configurations and alarms,
        while (this.running) {
            try {
                // Sets the loop period to about 1.8 seconds; an interrupt here ends the loop
                // through the InterruptedException handler.
                Thread.currentThread().sleep(1800);

                // While stopping, the loop only flushes the log; it clears running and leaves once
                // only helper threads are left, or 180000 ms (3 minutes) after shutdown began.
                if (HitDFmon.stopping) {
                    // if it takes more than 3 minutes, make sure we kill the job...
                    if (onlyHelperThreadsLeft() || new Date().getTime() - this.shutdownStart.getTime() > 180000) this.running = false;
                    Logger.flush();
                    continue; // if stopping, do none of the below...
                }

                // reload the values that depend on the configuration after a config load/refresh
                if (ConfigManager.isBeforeLoad(this.lastDailyCheck)) {
                    this.lastDailyCheck = new Date();

                    int call = ConfigManager.getIntOrDefault("DailyCall", this.dailyCallMinutes);
                    if (call != this.dailyCallMinutes) { // reset the call timer
                        this.dailyCallMinutes = call;
                        updateDailyTime();
                    }

                    this.keepLogDays = ConfigManager.getIntOrDefault("KeepLogFiles", this.keepLogDays);
                    this.dailyLogReport = ConfigManager.getBoolean("DailyLogReport");
                }

                // perform various maintenance functions on a regular basis
                PrimaryPage.maintain();

                checkThreads();

                DumpWriter.cleanup();

                // write the HTM configuration record to the datastore again once a day
                if (!StringUtil.formatDate(HtmConfigData.instance.timestamp, StringUtil.DATE_ONLY).equals(
                            StringUtil.formatDate(new Date(), StringUtil.DATE_ONLY))) {
                    if (Transport.shouldSendNow()) {
                        HtmConfigData.instance.timestamp = new java.util.Date();
                        DataStore.writeRecord(HtmConfigData.instance);
                    }
                }

                long d = new Date().getTime(); // now in time

                // The relay monitor is updated at most every 20 seconds; lastCheck starting at 0
                // makes the first loop update it.
                if (d - lastCheck > 20000) { // check after at least 20 seconds
                    lastCheck = d;

                    FileRelayRecord.instance.pollRelayDir();
                }

                // lastServiceCheck starts at the epoch, so the first loop checks for a service
                // request at once.
                Date checkTime = new Date();
                if (checkTime.getTime() - lastServiceCheck.getTime() > 60000) {
                    lastServiceCheck = checkTime;
                    // create ServiceZip if necessary; if the request file cannot be removed, stop checking
                    if (!removeServiceRequest()) {
                        // 86400000000 ms is 1000 days, so once the request file cannot be deleted,
                        // service zip requests are no longer checked in this run.
                        lastServiceCheck = new Date(checkTime.getTime() + 86400000000L);
                    }
                }

                sendStoredReport();

                runDailyReportIfDue();

                WebSession.purgeExpired();

                Logger.flush(); // write down what has happened

            } catch (AbortException a) {
                this.running = false;
            } catch (InterruptedException i) {
                Logger.log(12703, "INTERRUPTED !");
                this.running = false;
            } catch (ConcurrentModificationException c) {
                Logger.log(12611, "MODIFICATION EXCEPTION! - " + c);
                this.running = true;
            }
        }

        Logger.log(12204, "PROGRAM TERMINATING");
        Logger.flush();
    }

    /**
     * Check if the only threads left are helper threads (those beginning with
     * "HT" or "HA", or "UI" for the new console's)
     */
    final boolean onlyHelperThreadsLeft() {
        // Names starting with "HA", "HT" or "UI" are helpers; an empty map also counts as only
        // helpers left.
        synchronized (threads) {
            Set keys = Collections.synchronizedSet(threads.keySet());
            Iterator it = keys.iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                if (key.startsWith("HA") ||
                            key.startsWith("HT") || key.startsWith("UI"))
                    ;
                else return false;
            }
        }
        return true;
    }

    /**
     * The main application start for the monitor.
     * @param args no arguments, or a single config file name, to run the monitor;
     *         "?" to print the command summary;
     *         "import" or "export" followed by a comma-delimited file and an optional config file;
     *         "idle" followed by an optional config file, to run the monitor without devices;
     *         "listtz", "resetpass" or "showstorage"
     */
    public static void main(String[] args) {

        // Modes: 1 monitor, 2 import, 3 export, 4 show storage, 5 reset passwords, 7 list time
        // zones. An unrecognized first word followed by more arguments leaves 0: the configuration
        // is still loaded, then nothing runs.
        int argset = 0; // running mode
        String buildId = "(unknown)";

        configFile = "HitDFmon.config"; // name to use as default

        startTime = new java.util.Date();

        try {
            ConfigManager.loadDefaults();

            buildId = ConfigManager.getStringOrDefault("Version", buildId);

            // check if command list requested, and if so, give it and exit
            if (args.length == 1 && args[0].equals("?")) {
                System.out.println("Acme Remote Ops Monitor Agent " + buildId);
                System.out.println("Usage:-");
                System.out.println("   (configurationFile) {to run monitor}");
                System.out.println("   [import | export] Comma-Delimited-File (configurationFile)");
                System.out.println("   idle (configurationFile)");
                System.out.println("   showstorage");
                System.out.println("   resetPass");
                System.out.println("where (configurationFile) is optional, and defaults to 'HitDFmon.config'");
                System.out.println("import and export are keywords to allow the device database to be imported or");
                System.out.println("exported to/from a Comma-Delimited file - which must always be specified");
                System.out.println("after the import/export keyword");
                System.exit(0);
            }

            Logger.log(12114,"Acme Remote Ops Monitor Agent "
                        + buildId
                        + " ["
                        + ConfigManager.getStringOrDefault("BuildId", "unknown")
                        + "] STARTING");

            // modes: 1 monitor, 2 import, 3 export, 4 show storage, 5 reset passwords, 7 list time zones
            if (args.length == 0) { // Default name, but run the monitor please
                argset = 1;
            } else {
                if (args[0].equalsIgnoreCase("import")) {
                    argset = 2;
                } else if (args[0].equalsIgnoreCase("export")) {
                    argset = 3;
                } else if (args[0].equalsIgnoreCase("idle")) { // run the monitor with no devices
                    argset = 1;
                    instance.idleMode = true;
                    if (args.length > 1) configFile = args[1];
                } else if (args[0].equalsIgnoreCase("listtz")) {
                    argset = 7;
                } else if (args[0].equalsIgnoreCase("resetpass")) {
                    argset = 5;
                } else if (args[0].equalsIgnoreCase("showstorage")) {
                    argset = 4;
                } else if (args.length == 1) {
                    // must have been a config file as the only arg
                    argset = 1;
                    configFile = args[0];
                }

                // For import and export, args[1] is the comma-delimited file and args[2] an
                // optional config file; fatalError exits, so case 1 never reaches its break.
                if (argset == 2 || argset == 3) {
                    switch (args.length) {
                        case 1:
                            fatalError(919, "COMMA-DELIMITED-FILE MUST BE SPECIFIED");
                            break;

                        case 2: // use default config file
                            break;

                        default: // use the provided third argument
                            configFile = args[2];
                            break;
                    }
                }

            }

            // read config data
            ConfigManager.setConfigPathAndLoad(configFile);
            ConfigManager.validateConfig();

            DeviceKind.initDevices();
            // The data store is opened with true only for import.
            DataStore.open(argset == 2);
            SecurityRegistry.init();

            switch (argset) {
                case 1: // just run through the main loop forever
                    instance.runMonitor();
                    break;

                case 2:
                case 3:
                    DeviceCsvFile csv = new DeviceCsvFile();
                    if (argset == 2) csv.importCsv(args[1]);
                    else csv.exportCsv(args[1]);
                    break;

                case 4:
                    showStorage();
                    break;

                case 5:
                    LogonUserSecurity.resetAllPasswords();
                    // After resetting passwords the monitor runs as usual.
                    instance.runMonitor();
                    break;

                case 7:
                    CgiTimeZone.logTimeZones();
                    break;

                default:
                    // do nothing, exit
                    break;
            }

        } catch (RuntimeException xx) {
            new ErrorReport(xx);
        }

        Logger.flush();
        System.exit(0);
    }

    /**
     * Perform various maintenance functions as daily events occur
     */
    private void runHousekeeping() {

        // Idle mode skips all housekeeping.
        if (idleMode) return;

        cleanTempFiles();
        Logger.rotate();
        Transport.initAll();
        DailyCleanup.run();
        // checkInactivity may end the process, so the cleanup steps before it have already run by
        // then.
        checkInactivity(); // also check if inactive

        DfTempHistory df = new DfTempHistory();
        df.updateHistory();

        ConfigManager.clearSnmpTrace();

        MicrocodeDownloader.deleteOldMicrocode();
    }

    // Thread watchdogs

    final void registerThread(RpcTask rt) {
        String id = Thread.currentThread().getName();
        // Keyed by the current thread's name. The first registration wins; later calls from the
        // same thread keep the original watchdog.
        ThreadWatchdog old = (ThreadWatchdog)threads.get(id);

        if (old == null) { // first in
            threads.put(id, new ThreadWatchdog(rt));
        }
        // else do nothing, it already exists
    }

    // builds the fixed-size binary header record of the periodic report
    private byte[] buildStatusPacket(String htmId) {

        // The fixed 154-byte record is pre-filled with spaces, so unwritten bytes are blank
        // padding. If writeField advances pos by the field width, the layout is: id 0-6, timestamp
        // 7-18, status byte 19, version 20-24, address 25-39, start time 40-51, three properties
        // 52-111, destination 112-141, comms flag 142, CR LF 152-153.
        byte[] packet = new byte[154];
        String version = "unknown";
        String startTime = "unknown";

        String address = "unknown";
        String[] tcpPorts = StringUtil.localAddresses(false);
        if (tcpPorts.length > 0)
            address = StringUtil.resolveAddress(tcpPorts[0]).getHostAddress();

        if (ConfigManager.getBoolean("HideIPaddresses"))
            address = ConfigManager.getStringOrDefault("HiddenIPText", "(masked)");

        // use exception reporting only as relevant
        char commsFlag = 'D';
        String notifyCommsError = ConfigManager.getStringOrDefault("NotifyCommError", "no");
        if (notifyCommsError.equalsIgnoreCase("yes"))
            commsFlag = 'E';
        else if (notifyCommsError.equalsIgnoreCase("local"))
            commsFlag = 'L';

        version = ConfigManager.getStringOrDefault("version", version);
        startTime = ConfigManager.getStringOrDefault("startTime", startTime);

        StringBuffer x = new StringBuffer();
        // startTime must be at least 19 characters with two-digit fields at positions 2, 5, 8, 11,
        // 14 and 17. For example, "yyyy-MM-dd HH:mm:ss" becomes "yyMMddHHmmss", 12 characters,
        // which fits the 12-byte field below. The "unknown" default is shorter and makes substring
        // throw StringIndexOutOfBoundsException.
        x.append(startTime.substring(2,4));
        x.append(startTime.substring(5, 7));
        x.append(startTime.substring(8,10));

        x.append(startTime.substring(11,13));
        x.append(startTime.substring(14,16));
        x.append(startTime.substring(17,19));

        startTime = x.toString();

        Arrays.fill(packet, (byte)0x20);
        int pos = 0;
        pos = StringUtil.writeField(htmId, packet, pos, 7);
        pos = StringUtil.writeField(StringUtil.formatDate(new Date(),
                    StringUtil.FILE_TIMESTAMP), packet, pos, 12);
        this.statusFlag = DumpWriter.nextFlag();

        // Records the index of the status byte, which writeHeader is later given.
        packet[reportOffset = pos++] = (byte)this.statusFlag;

        pos = StringUtil.writeField(version, packet, pos, 5);
        pos = StringUtil.writeField(address, packet, pos, 15);
        pos = StringUtil.writeField(startTime, packet, pos, 12);

        pos = copyProperty("java.vm.version", packet, pos, 20);
        pos = copyProperty("os.name", packet, pos, 20);
        pos = copyProperty("os.version", packet, pos, 20);

        pos = StringUtil.writeField("destination", packet, pos, 30);

        packet[pos] = (byte)commsFlag;

        // the record always ends with CR LF
        packet[152] = 0x0D;
        packet[153] = 0x0A;

        return packet;
    }

    // add the name and value of a Java system property as an XML tag
    private static void appendSystemProperty(StringBuilder log, String name, String value) {
        log.append('<');
        log.append(name);
        log.append('>');
        log.append(StringUtil.escapeXml(System.getProperty(value)));
        log.append("</");
        log.append(name);
        log.append(">\r\n");
    }

    /*
     * Build the XML document that contains all Status information for this HTM, to be
     * sent in the periodic report.
     */
    private String buildReportXml(String siteId) {

        boolean hideIP = ConfigManager.getBoolean("HideIPaddresses");
        String maskIP = ConfigManager.getStringOrDefault("HiddenIPText", "(masked)");

        StringBuilder x = new StringBuilder();

        x.append("<?xml version=\"1.0\" ?>\r\n");
        x.append("<HTMReport>\r\n");

        x.append("<Host>\r\n");
        appendSystemProperty(x, "JavaVersion", "java.vm.version");
        appendSystemProperty(x, "OSName", "os.name");
        appendSystemProperty(x, "OSVersion", "os.version");
        appendSystemProperty(x, "OSArchitecture", "os.arch");
        x.append("</Host>\r\n");

        x.append("<LocalInterfaces>\r\n");
        x.append(StringUtil.xmlElement("HideLocalIP", Boolean.toString(hideIP)));
        if (!hideIP) {
            String[] tcpPorts = StringUtil.localAddresses(false);
            for (String name : tcpPorts) {
                NetworkInterface netint = null;
                try {
                    // getByName returns null when no interface has that name; that and a
                    // SocketException both produce the text "null" in the element.
                    netint = NetworkInterface.getByName(name);
                } catch (SocketException ignore) {
                }
                x.append("<Interface name='");
                x.append(StringUtil.escapeXml(name));
                x.append("' address='");
                x.append(StringUtil.resolveAddress(name));
                x.append("'>");
                if (netint == null) {
                    x.append("null");
                } else {
                    x.append(StringUtil.escapeXml(netint.getDisplayName()));
                }
                x.append("</Interface>\r\n");
            }
        }
        x.append("</LocalInterfaces>\r\n");

        x.append("<Time>\r\n");
        x.append(StringUtil.xmlElement("Timezone", TimeZone.getDefault().getDisplayName(true, TimeZone.LONG)));
        x.append(StringUtil.xmlElement("Started", ConfigManager.getStringOrDefault("StartTime", "unknown")));
        x.append(StringUtil.xmlElement("Current", StringUtil.formatDate(new Date(), StringUtil.DATE_TIME)));
        x.append("</Time>\r\n");

        x.append("<Monitor>\r\n");
        x.append(StringUtil.xmlElement("SiteID", siteId));
        x.append(StringUtil.xmlElement("InstanceId", getInstanceId()));
        x.append(StringUtil.xmlElement("Version", ConfigManager.getStringOrDefault("Version", "unknown")));
        x.append(StringUtil.xmlElement("BuildId", ConfigManager.getStringOrDefault("BuildId", "unknown")));
        x.append(StringUtil.xmlElement("PollInterval",
                Integer.toString(ConfigManager.getIntOrDefault("QueryInterval", 150))));
        x.append("</Monitor>\r\n");

        // include backup status
        if (AppContext.instance != null) {
            x.append("<Backups>\r\n");
            x.append(StringUtil.xmlElement("LocalStatus", AppContext.instance.getState().toString()));
            for (ListIterator i = PrimaryPage.callers.listIterator(0); i.hasNext();) {
                BackupMonitor bm = (BackupMonitor)i.next();
                x.append("<Backup>\r\n");
                x.append(StringUtil.xmlElement("Started", StringUtil.formatDate(bm.startDate, StringUtil.DATE_TIME)));
                x.append(StringUtil.xmlElement("LastCall", StringUtil.formatDate(bm.lastBackupSent, StringUtil.DATE_TIME)));
                x.append(StringUtil.xmlElement("TakeOver", StringUtil.formatDate(bm.takeOverDate, StringUtil.DATE_TIME)));
                x.append(StringUtil.xmlElement("Restore", StringUtil.formatDate(bm.restoredDate, StringUtil.DATE_TIME)));
                x.append(StringUtil.xmlElement("SiteId", bm.note));
                if (hideIP) {
                    x.append(StringUtil.xmlElement("URL", maskIP));
                } else {
                    x.append(StringUtil.xmlElement("URL", bm.name));
                }
                x.append(StringUtil.xmlElement("Period", Integer.toString(bm.statusCode)));
                x.append(StringUtil.xmlElement("Status", bm.status.toString()));
                x.append("</Backup>\r\n");
            }
            x.append("</Backups>\r\n");
        }

        x.append("<Transports>\r\n");
        // reportOffset now becomes the character offset of the DumpWriter header in this XML,
        // replacing the byte index set by buildStatusPacket.
        reportOffset = x.length();
        x.append(DumpWriter.headerFor(statusFlag));
        x.append("\r\n");
        // Transports are numbered from 1 through getCount() inclusive.
        for (int i = 1; i <= Transport.getCount(); i++) {
            Transport trans = Transport.get(i);
            x.append("<Transport index='");
            x.append(i);
            x.append("'>\r\n");

            x.append(StringUtil.xmlElement("Type", trans.getType()));
            x.append(StringUtil.xmlElement("Enabled", trans.isEnabled()));
            x.append(StringUtil.xmlElement("Destination", trans.getDestination()));
            x.append(StringUtil.xmlElement("Proxy", trans.getProxy()));
            x.append(StringUtil.xmlElement("Description", trans.getDescription()));

            x.append("</Transport>\r\n");
        }
        x.append("</Transports>\r\n");

        x.append(StringUtil.format("<CentralPolling Enabled='%b'>\r\n", ConfigManager.getBoolean("CentralDumpAcquisition")));
        for (int i = 1; i <= Transport.getCount(); i++) {
            Transport trans = Transport.get(i);
            if (trans.getType().equals("HTTPS")) {
                x.append(StringUtil.format("<Poller target='%s'/>\r\n", trans.getDestination()));
            }
        }
        x.append("</CentralPolling>\r\n");

        Vector groups = new Vector();

        // now create the report itself
        x.append("<Devices>\r\n");
        x.append("<DeviceList>\r\n");
        int total = 0;
        int failures = 0;
        int ok = 0;
        int ignore = 0;
        for (Device dev = Device.lookupDevice();
                    dev != null;
                    dev = dev.lookupDeviceFor()) {
            total++;
            int value = dev.getStatusBits();
            // The low four bits are the activity state: 1 counts as OK, 3 as not monitored (also
            // reported enabled="False" and left out of groups), 4 and 6 as failed. Other values
            // count only in Total, so Total can exceed the sum of the other three.
            switch (value & 0xf) { // activity state
                case 1:
                    ok++;
                    break;
                case 3:
                    ignore++;
                    break;
                case 4:
                case 6:
                    failures++;
                    break;
            }

            x.append("<Device Type=\"" + DeviceKind.getByCode(value).getDescription());

            if (hideIP) {
                x.append("\" DeviceIP1=\"" + maskIP + "\" DeviceIP2=\"" + maskIP);
            } else {
                x.append("\" DeviceIP1=\"" + dev.getFieldValue("IP1") +
                     "\" DeviceIP2=\"" + dev.getFieldValue("IP2"));
            }
            x.append("\" Serial=\"" + StringUtil.escapeXml(dev.getFieldString(3)) +
                      "\" Name=\"" + StringUtil.escapeXml(dev.getFieldString(0)) +
                      "\" Location=\"" + StringUtil.escapeXml(dev.getFieldString(1)) +
                      "\" Group=\"" + StringUtil.escapeXml(dev.getFieldString(2)));

            String localNic1 = "";
            NetworkAddress me = dev.getInterface(1);
            if (me != null) localNic1 = me.getFirstAddress();
            if (hideIP) localNic1 = maskIP;
            x.append("\" localNIC1=\"" + localNic1);

            String localNic2 = "";
            me = dev.getInterface(2);
            if (me != null) localNic2 = me.getFirstAddress();
            if (hideIP) localNic2 = maskIP;
            x.append("\" localNIC2=\"" + localNic2);

            String commsError = "Default"; // default
            // Bits 28-29 select comms error reporting; 0 means Default.
            switch (value & 0x30000000) {
                case 0x10000000:
                    commsError = "No";
                    break;
                case 0x20000000:
                    commsError = "Local";
                    break;
                case 0x30000000:
                    commsError = "Yes";
                    break;
            }
            x.append("\" commsErrorReporting=\"" + commsError);

            x.append("\" enabled=\"" + ((value & 0xf) == 3 ? "False"
                   : "True"));

            x.append("\" trace=\"" + ((value & 0x1000000) != 0 ? "True" : "False"));

            if ((value & 0xf000) == 4096) {
                int model = value & 0xff0;
                if (model == 192 || model == 208)
                    x.append("\" useSSL=\"" + ((value & 0x200000) != 0 ? "True" : "False"));
            }

            if ((value & 0xf000) == 12288 &&
                               (value & 0xff0) == 256)
                x.append("\" useSSL=\"" + ((value & 0x100000) != 0 ? "True" : "False"));

            if ((value & 0xfff0) == 8208)
                x.append("\" softSerial=\"" + ((value & 0x80000) != 0 ? "True" : "False"));

            x.append("\" dumpAcquisition=\"" + dev.getDisplayStatus());
            x.append("\"/>\r\n");

            // group the enabled devices of this site
            if ((dev.getStatusBits() & 0xf) != 3) {
                // ignore disabled devices in groupings
                if (siteId.equals(dev.getFieldString(4))) {
                    String group = dev.getFieldString(2);
                    if (group != null && group.length() > 0) {
                        DeviceEntry entry = null;
                        boolean found = false;
                        for (int gg = 0; !found && gg < groups.size(); gg++) {
                            entry = (DeviceEntry)groups.elementAt(gg);
                            if (group.equalsIgnoreCase(entry.name)) found = true;
                        }
                        if (found == false) {
                            entry = new DeviceEntry(this, group);
                            groups.add(entry);
                        }
                        entry.entries.add(dev);
                    }
                }
            }
        }
        x.append("</DeviceList>\r\n");

        x.append(StringUtil.xmlElement("Total", Integer.toString(total)));
        x.append(StringUtil.xmlElement("Failed", Integer.toString(failures)));
        x.append(StringUtil.xmlElement("OK", Integer.toString(ok)));
        x.append(StringUtil.xmlElement("NotMonitored", Integer.toString(ignore)));

        // Idle mode never calls PollControl.initInstances in startThreads, so the poll sections
        // are left out.
        if (!idleMode) {
            appendPollControl(x, PollControl.dcInstance, "DF");
            appendPollControl(x, PollControl.sctlInstance, "SNMP");
            appendPollControl(x, PollControl.wctlInstance, "Software");
        }

        x.append("<Groups>\r\n");
        for (DeviceEntry de : (Vector<DeviceEntry>)groups) {
            x.append("<Group>");
            x.append(StringUtil.xmlElement("Name", de.name));
            for (Device dev : (Vector<Device>)de.entries) {
                x.append("<Device>");
                x.append(StringUtil.xmlElement("Name", StringUtil.escapeValue(dev.getFieldString(0))));
                x.append(StringUtil.xmlElement("Location", StringUtil.escapeValue(dev.getFieldString(1))));
                x.append(StringUtil.xmlElement("Type", StringUtil.escapeValue(dev.getFieldString(-30))));
                x.append(StringUtil.xmlElement("Model", StringUtil.escapeValue(dev.getFieldString(-31))));
                x.append(StringUtil.xmlElement("Serial", StringUtil.escapeValue(dev.getFieldString(3))));
                if (hideIP) {
                    x.append(StringUtil.xmlElement("IP1", maskIP));
                } else {
                    x.append(StringUtil.xmlElement("IP1",dev.getFieldValue("ip1")));
                }
                x.append("</Device>");
            }
            x.append("</Group>");
        }
        x.append("</Groups>\r\n");

        x.append("</Devices>\r\n");

        x.append(AuditLog.instance.render());

        x.append("</HTMReport>\r\n");

        return x.toString();
    }

    private static void appendPollControl(StringBuilder x, PollControl pc, String name) {
        x.append("<PollControl group='");
        x.append(name);
        x.append("'>\r\n");
        SampleWindow sd = pc.getPollerManager();
        x.append(StringUtil.xmlElement("CurrentLoad", Integer.toString(sd.latestValue())));
        x.append(StringUtil.xmlElement("MaxLoad", Integer.toString(sd.oldestValue())));
        x.append(StringUtil.xmlElement("MaxTime", StringUtil.formatDate(sd.oldestTime(), StringUtil.TIME_ONLY)));
        x.append("</PollControl>\r\n");
    }

    private static int copyProperty(String propertyName, byte[] packet, int pos, int size) {
        String value = System.getProperty(propertyName);
        // The size argument is not used; every field written here is 20 bytes wide, which matches
        // every caller.
        return StringUtil.writeField(value, packet, pos, 20);
    }

    private static void showStorage() {

        for (Device dev = Device.lookupDevice();
                    dev != null;
                    dev = dev.lookupDeviceFor()) {

            dev.showStorage2();
        }
    }

    static void setTimeZone(String timeZoneId) {
        // TimeZone.getTimeZone returns GMT for an unknown ID, so a misspelt TimeZoneName gives
        // GMT, not an error.
        TimeZone zone = TimeZone.getTimeZone(timeZoneId);
        TimeZone.setDefault(zone);
        // Called after setDefault so that anything StringUtil cached is rebuilt under the new
        // zone.
        StringUtil.resetCache();
        Logger.log(12131, "Set TimeZone: " + timeZoneId);
    }

    private void startThreads() {
        Logger.log(122, "Starting other threads");

        HtmlEscaper.init();

        DumpWriter.start();

        Transport.startAll();

        // In idle mode no pollers, SNMP agent and trap listener, AppContext thread or SFTP daemon
        // are started. The agent comes first: the pollers send its traps.
        if (!idleMode) {
            MibDeviceAgent.initialize();
            SnmpTrapListener.start();
            SmuBackupCollector.start();
            PollControl.initInstances();
            AppContext.instance.startThread();
            SftpDaemon.start();
        }

        CentralDumpFetch.ensureStarted();
    }

    /**
     * prepare to and start shutting down the current monitor instance,
     * waiting up to 30 seconds for the remaining threads to finish
     */
    final void shutdown() {

        this.beginShutdown();

        long e = new java.util.Date().getTime();
        // Waits at most 30000 ms, ending early once only helper threads remain; the completion
        // message is logged either way.
        while (new Date().getTime() - e < 30000) { // wait at most 30 seconds
            Logger.flush(); // write down what has happened
            if (this.onlyHelperThreadsLeft()) break;
        }
        Logger.log(12100, "Shutdown completed successfully");
    }

    final void beginShutdown() { // set up conditions for shutdown

        // shutdownStart must be set before stopping is raised, because the main loop reads it as
        // soon as it sees stopping.
        this.shutdownStart = new Date();
        HitDFmon.stopping = true;

        ThreadWatchdog th = (ThreadWatchdog)threads.get("CHA");
        if (th != null) th.interruptThread();

        SftpDaemon.stop();
        CentralDumpFetch.stop();
    }

    final long getMillisUntilReport() {
        // Negative once the daily report time has passed.
        return this.dailyCalendar.getTimeInMillis() - new Date().getTime();
    }

    private synchronized void updateDailyTime() {
        // DailyCall is read again here with its own default 570 (9 * 60 + 30 = 09:30), so this
        // overwrites whatever value the caller stored in dailyCallMinutes.
        this.dailyCallMinutes = ConfigManager.getIntOrDefault("DailyCall", 570);
        int hour = this.dailyCallMinutes / 60;
        int minute = this.dailyCallMinutes % 60;

        Date last = DataStore.getLastCopyTimestamp();
        Logger.log(12401,
                    StringUtil.format("UpdateDailyEvent H:%d M:%d Previous-%s", hour, minute,
                                StringUtil.formatDate(last, StringUtil.DATE_TIME)));

        // A zero timestamp means no report was ever sent. Example: DailyCall 570 is 09:30;
        // starting at 10:00 (600 minutes), 570 < 600, so the first report is tomorrow 09:30.
        // Starting at exactly 09:30 leaves it today and due at once, because seconds are set to 0.
        if (last.getTime() == 0) { // no previous report date
            this.dailyCalendar = new GregorianCalendar(); // now
            int now = dailyCalendar.get(Calendar.HOUR_OF_DAY) * 60 + dailyCalendar.get(Calendar.MINUTE);
            // if past time for reporting, do tomorrow
            if (this.dailyCallMinutes < now) dailyCalendar.add(Calendar.DAY_OF_MONTH, 1);
            dailyCalendar.set(Calendar.HOUR_OF_DAY, hour);
            dailyCalendar.set(Calendar.MINUTE, minute);
            dailyCalendar.set(Calendar.SECOND, 0);

        } else { // we have a previous time
            Calendar calendar = new GregorianCalendar();
            int today = calendar.get(Calendar.DAY_OF_YEAR); // 1-366
            calendar.setTime(last);
            // Only DAY_OF_YEAR is compared. If the last report was on an earlier day, the target
            // is today at the call time, which may already be past; the report then runs on the
            // next due check as a catch-up.
            if (today == calendar.get(Calendar.DAY_OF_YEAR)) { // already sent today, so next one is tomorrow
                // On the last day of the year, today + 1 rolls into January only because the
                // calendar is lenient.
                dailyCalendar.set(Calendar.DAY_OF_YEAR, today + 1);
            } else {
                dailyCalendar.set(Calendar.DAY_OF_YEAR, today);
            }

            dailyCalendar.set(Calendar.HOUR_OF_DAY, hour);
            dailyCalendar.set(Calendar.MINUTE, minute);
            dailyCalendar.set(Calendar.SECOND, 0);
        }

        // GregorianCalendar is already lenient by default; day values past the month or year roll
        // over.
        dailyCalendar.setLenient(true);
    }

    private void generateDailyReport(String info) {

        // With no transports nothing is produced, not even the service zip.
        if (Transport.getCount() <= 0) return;

        String siteId = ConfigManager.getStringOrDefault("SiteId", "NOT_SET");
        if (siteId.equals("NOT_SET")) {
            Logger.log(12232, "Daily Report not generated: No SiteId defined");
            return;
        }

        // The configured SiteId is always first, so one binary and one XML report per distinct
        // site are written, even for a site with no devices.
        List allSites = new LinkedList();
        allSites.add(siteId);

        statusFlag = DumpWriter.nextFlag();
        Transport.prepareAll();

        // request the periodic report from all active devices...
        try {
            int appended = 0;

            List busyDevice = new LinkedList();
            for (Device dev = Device.lookupDevice(); dev != null; dev = dev.lookupDeviceFor()) {
                busyDevice.add(new ReportThrottle(dev));
            }

            while (!busyDevice.isEmpty()) {
                ReportThrottle rt = (ReportThrottle)busyDevice.remove(0);
                Device dev = rt.device;
                try {
                    if ((dev.getStatusBits() & 0xf) == 3
                                || (dev.getStatusBits() & 0xf) == 0) {
                        Logger.log(12116,"Device: "
                                    + dev.getFieldString(-2)
                                    + " ["
                                    + " x"
                                    + StringUtil.padNumber(dev.getNumber(), 8)
                                    + "] Not Reported");
                        continue;
                    }

                    // count is tested before throttle(), so a device whose count has passed 15 is
                    // dropped without being requeued.
                    if (rt.count > 15) {
                        Logger.log(12518, "Device Locked from Report: " + dev.toString());
                        continue;
                    }
                    rt.throttle();

                    Logger.log(12102, "Producing Daily Report for: " + dev.getFieldString(-2));
                    dev.userNote = info; // record why this is being done

                    // A device that cannot take a 'P' report now goes to the back of the queue and
                    // is retried after the others.
                    if (!dev.supportsType('P')) { // could be busy
                        busyDevice.add(rt);
                        Logger.log(12118, "Device Busy - Requeued");
                        continue;
                    }

                    boolean done = false;
                    // Each device's site is added once, compared case-insensitively. A null site
                    // throws here and is logged as a failed device report, not counted in
                    // appended.
                    String s = dev.getFieldString(4);
                    for (String prev : (List<String>)allSites) {
                        if (s.equalsIgnoreCase(prev)) {
                            done = true;
                            break;
                        }
                    }
                    if (done == false) allSites.add(s);

                } catch (Exception dr) {
                    String str = dr.getClass().getName();

                    // The match is on the exact class name, so subclasses such as
                    // SocketTimeoutException are logged and the next device is tried, while a real
                    // interrupt aborts the whole report run.
                    if ("java.io.InterruptedIOException".equals(str)
                                || "java.lang.InterruptedException".equals(str)) throw new AbortException(true);

                    Logger.log(12612, dr, "DEVICE REPORT FAILED " + dr);
                    continue;
                }
                // continue skips this, so only devices that reached this point count toward
                // producing the site reports.
                appended++; // record that work was done
            }

            // produce binary and XML reports for each site if any device was reported, or if InactiveTransport is set
            if (appended > 0 || "yes".equalsIgnoreCase(ConfigManager.getStringOrDefault("InactiveTransport", "no"))) {

                for (String sid : (List<String>)allSites) {

                    DumpWriter dw = new DumpWriter(null,
                                StringUtil.format("htdf_cfg.%s_%s_<timestamp>_<unique>", sid, getInstanceId()),
                                'P');
                    dw.setProperty(22, "HTM Periodic(binary)");
                    dw.setTemporary(true);
                    dw.setProperty(12, sid);
                    dw.setProperty(8, getInstanceId());
                    dw.setProperty(7, sid);
                    dw.write(buildStatusPacket(sid));
                    // writeHeader takes reportOffset and statusFlag as buildStatusPacket just set
                    // them (status byte index and DumpWriter.nextFlag()), so this call must follow
                    // the write of that packet.
                    dw.writeHeader(reportOffset, statusFlag, 0);
                    dw.close();

                    dw = new DumpWriter(null, StringUtil.format("%s_%s_<timestamp>_<unique>_htdf_cfg.xml", sid,
                                getInstanceId()), 'P');
                    dw.setProperty(22, "HTM Periodic(XML)");
                    dw.setTemporary(true);
                    dw.setProperty(12, sid);
                    dw.setProperty(8, getInstanceId());
                    dw.setProperty(7, sid);
                    dw.writeText(buildReportXml(sid));
                    // Here reportOffset is the character position of the DumpWriter header inside
                    // the XML, set by buildReportXml just above; statusFlag is still the one the
                    // binary packet drew for the same site.
                    dw.writeHeader(reportOffset, statusFlag, 0);
                    dw.close();
                }
            }

            // attach the service zip when daily log reports are enabled
            if (this.dailyLogReport) {
                ServiceZipBuilder zb = new ServiceZipBuilder(new StringBuffer());
                zb.buildDailyZip();
                DumpWriter dw = new DumpWriter(null, StringUtil.format("HTMService_%s_<timestamp>_<unique>.zip",
                            new Object[] {siteId}), 'D');
                dw.setProperty(22, "HTM ServiceZip");
                dw.setTemporary(true);
                dw.setProperty(8, getInstanceId());
                dw.setProperty(12, siteId);
                dw.setProperty(7, siteId);
                dw.setFileName(ServiceZipBuilder.getLastZipName());
                dw.close(); // to send !
            } else {
                Logger.log(12133, "Daily Log Report Inhibited");
            }

        } catch (Exception x) {
            String str = x.getClass().getName();

            // Same exact-name rule as in the device loop. An AbortException leaves before
            // Transport.stopAll below; runMonitor then ends its loop.
            if ("java.io.InterruptedIOException".equals(str)
                        || "java.lang.InterruptedException".equals(str)) throw new AbortException(true);

            Logger.log(12613, "FAILED TO CREATE DAILY REPORT - " + x);
        }

        Transport.stopAll();
    }

}
