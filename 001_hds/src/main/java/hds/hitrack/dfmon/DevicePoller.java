/*
 * Runs one polling worker on its own daemon thread: enqueue adds PollStatus requests to a queue,
 * and run takes them off one at a time. For each poll request run writes a summary line of the
 * device to the log, hands the device to the onDevice hook, records the elapsed time in the
 * device's pollTimer and tells sink with code 1. An idle wait reports code 2 and thread exit
 * reports code 4. sendReport turns a status code into device status fields, traps, throttling and
 * an AlertMailer send. The static settings are shared by every poller, and startThread must run
 * before isReady because isReady dereferences thread.
 */
package hds.hitrack.dfmon;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 *
 * This service runs on its own thread and processes a queue of scan requests.
 */
class DevicePoller implements RpcTask
{
    /**
     * Logger codes are offsets from this base; for example reportCodeBase + 619 logs as 56619.
     */
    private static final int reportCodeBase = 56000;
    /**
     * Suffix that marks a status message as not to be reported; sendReport appends it only if it
     * is missing and refuses to report any message ending with it.
     */
    private static String noReportTag = "(NoReport)";
    /**
     * 15 * 60 * 1000 = 900000 ms.
     */
    private static final long reportWindowMs = 15l * 60 * 1000;
    private static String notifyCommError = "No";
    /**
     * Mapped from notifyCommError: "local" gives 0x20000000, "yes" gives 0x30000000, anything else
     * gives 0x10000000. These are the same bits sendReport masks from the device status as dEntry.
     */
    private static int commErrorFlags = 0x10000000;

    /**
     * Starts at time zero; each settings reload sets it to now.
     */
    private static Date lastSettingsLoad = new Date( 0 );
    /**
     * run waits queryInterval * 3 seconds on an empty queue, so 150 gives a 450000 ms wait.
     */
    protected static int queryInterval = 150; //sec
    /**
     * Only ever set to true here, so once enabled it stays on for the life of the process.
     */
    private static boolean pollDelayEnabled = false;

    /**
     * Cleared by a stop request, an interrupt, a runtime failure or idling after recovery; isReady
     * never reports ready once it is false.
     */
    private boolean running;
    protected int index;
    /**
     * Zero keeps the watchdog in isReady off; once it is nonzero, an hour past this stamp makes
     * isReady interrupt the thread.
     */
    protected long lastWatchdogMs;
    protected Device device;
    /**
     * Holds PollStatus requests and is also the monitor that enqueue and run use for notify and
     * wait.
     */
    private LinkedList pending;
    protected Thread thread;
    protected String threadName;
    /**
     * Receives enqueue(this, device, code): 1 after each poll, 2 when idle, 4 when the thread
     * ends.
     */
    protected PollControl sink;
    private Random random;
    private StringBuilder log;
    protected long lastActivity;

    /**
     * thread stays null here; startThread creates it.
     */
    DevicePoller( int index )
    {
        this.index = index;
        running = true;
        lastWatchdogMs = 0;
        pending = new LinkedList();
        random = new Random();
        log = new StringBuilder();
    }

    /**
     * Each message is preceded by a space, so appendLog("Ok") on "x00000012" gives "x00000012 Ok".
     */
    final void appendLog( String msg )
    {
        log.append( ' ');
        log.append( msg );
    }

    /** Always reports the thread as not running. */
    @Override
    public final boolean isRunning()
    {
        return false;
    };

    /** Thread is ready for restart. */
    @Override
    public final boolean isReady()
    {
        // A poller that has stopped on purpose is never reported as ready for restart.
        if( !running )
            return false;

        // More than 3600000 ms since the stamp triggers the watchdog; the stamp is refreshed first
        // so it fires at most once per hour.
        if( lastWatchdogMs != 0
            && (new Date()).getTime() - lastWatchdogMs > 60 * 60 * 1000 )
        {
            lastWatchdogMs = (new Date()).getTime();
            Logger.log( 56627, "WATCHDOG TIMER" );
            thread.interrupt();
        }

        // thread must already exist (see startThread). The poller counts as ready only while it is
        // still meant to run and its thread has died.
        return !thread.isAlive();
    }

    /** Returns the device currently being polled. */
    final Device getDevice()
    {
        return device;
    }

    final int getIndex()
    {
        return index;
    }

    final String getLog()
    {
        return log.toString();
    }

    /**
     * @return the lastActivity.
     */
    @Override
    public final long getId()
    {
        return lastActivity;
    }

    /** Called after a device has been polled. */
    protected void onDevice( Device device )
    {
    }

    /**  Enqueues the specified scan.*/
    final void enqueue( Device device, int scanType )
    {
        synchronized( pending )
        {
            pending.addLast( new PollStatus( device, scanType ) );
            // A size below 2 after the add means the queue was empty, so run may be waiting and
            // needs waking; otherwise run will find the item without a notify.
            if( pending.size() < 2 )
                pending.notify(); // only needed if queue was previously empty
        }

        return;
    }

    /** Loads the communications setting. */
    private static void loadSettings()
    {
        if( ConfigManager.isBeforeLoad( lastSettingsLoad ) )
        {
            lastSettingsLoad = new Date();
            notifyCommError = ConfigManager.getStringOrDefault(
                "NotifyCommError", notifyCommError );
            // Comparisons ignore case, so "LOCAL" and "Yes" also match.
            if( notifyCommError.equalsIgnoreCase( "local" ) )
                commErrorFlags = 0x20000000;
            else if( notifyCommError.equalsIgnoreCase( "yes" ) )
                commErrorFlags = 0x30000000;
            else
                commErrorFlags = 0x10000000;

            queryInterval = ConfigManager.getIntOrDefault( "QueryInterval", queryInterval );
            String featureSet = ConfigManager.getStringOrDefault( "FeatureSet", "" ).toLowerCase();

            // Substring match on the lowercased list, so "PollDelay" anywhere in FeatureSet
            // enables it.
            if( featureSet.indexOf( "polldelay" ) >= 0 )
                pollDelayEnabled = true;
        }
    }

    /**
     * Sends a report and updates the appropriate status log message.
     * <p>
     * @param statusCode the resulting status code for the trigger.
     * @param statusMessage of the report.
     * @param reportTrigger describing the reason that caused this report.
     * @return true if the report was sent.
     */
    protected boolean sendReport( int statusCode, String statusMessage, String reportTrigger )
    {
        final NetworkAddress addrLocal = device.getInterface( 0 );
        final NetworkAddress addrRemote = device.getInterface( -1 );
        // dEntry keeps the notification bits 0x30000000 and dError keeps the error nibble 0xf000,
        // both taken before any status update below.
        int dEntry = device.getStatusBits() & 0x30000000;
        int dError = device.getStatusBits() & 0xf000;
        boolean report = true;

        if( statusMessage == null )
            statusMessage = "";

        if( reportTrigger == null )
            reportTrigger = "";

        // For any unsuccessful code an empty trigger falls back to the message, and it is stored
        // in field 6 only if it is longer than one character.
        if( statusCode != 1 )
        {
            if( reportTrigger.length() <= 0 )
                reportTrigger = statusMessage;
            if( reportTrigger.length() > 1 )
                device.setFieldValue( 6, reportTrigger );
        }

        // Code 2 leaves its status update to the case below, which may skip it. Other codes write
        // it now and clear 0x100 on the local address so that a later communication failure can be
        // reported again.
        if( statusCode != 2 )
        {
            device.updateStatus( 0x000F, statusCode );
            device.setFieldValue( 5, statusMessage );
            addrLocal.updateFlags( 0x100, 0 );
        }

        // Only codes 2, 4 and 6 go on to the throttle and mail; code 1 and any other code return
        // false.
        switch( statusCode )
        {
            case 1:
                return false;

            case 2:
                // The report is cancelled when the last success, date field 9, is recent. For
                // example, with a delay of 300 and a last success 120 seconds ago, the message is
                // tagged and nothing is reported.
                if( (new Date()).getTime() - device.getDate2( 9 ).getTime()
                    < PollControl.commsFailureDelay * 1000L )
                {
                    Logger.log( 56100, "Report cancelled as last-successful("
                        + ((new Date()).getTime() - device.getDate2( 9 ).getTime()) / 1000
                        + ") < CommsFailureDelay (" + PollControl.commsFailureDelay + ")" );

                    if( !statusMessage.endsWith( noReportTag ) )
                        statusMessage += noReportTag;

                    report = false;
                }

                // Error 0x1000 sets the local address's not-responding bit (0x10). The device
                // status changes only if there is no remote address or the remote lacks the
                // successful bit (0x20).
                if( dError == 0x1000 )
                {
                    addrLocal.updateFlags( 0xf0, 0x10 );

                    if( addrRemote == null
                        || (addrRemote.getFlags() & 0x20 ) == 0 )
                    {
                        device.updateStatus( 0x000F, statusCode );
                        device.setFieldValue( 5, statusMessage );
                        device.setFieldValue( 6, reportTrigger );
                    }
                }
                else
                {
                    device.updateStatus( 0x000F, statusCode );
                    device.setFieldValue( 5, statusMessage );
                    device.setFieldValue( 6, reportTrigger );
                }

                // Also catches a message that arrived from the caller already tagged.
                if( statusMessage.endsWith( noReportTag ) )
                    report = false;

                if( !report )
                    return false;

                // Same reload as loadSettings, so commErrorFlags is current before dEntry falls
                // back to it.
                if( ConfigManager.isBeforeLoad( lastSettingsLoad ) )
                {
                    lastSettingsLoad = new Date();
                    notifyCommError = ConfigManager.getStringOrDefault(
                        "NotifyCommError", notifyCommError );
                    if( notifyCommError.equalsIgnoreCase( "local" ) )
                        commErrorFlags = 0x20000000;
                    else if( notifyCommError.equalsIgnoreCase( "yes" ) )
                        commErrorFlags = 0x30000000;
                    else
                        commErrorFlags = 0x10000000;

                    queryInterval = ConfigManager.getIntOrDefault( "QueryInterval", queryInterval );
                    String featureSet = ConfigManager.getStringOrDefault( "FeatureSet", "" ).toLowerCase();

                    if( featureSet.indexOf( "polldelay" ) >= 0 )
                        pollDelayEnabled = true;
                }

                // 0x100 marks a communication failure already reported; it is set just below and
                // cleared only by a different status, so one failure episode sends one trap.
                if( (addrLocal.getFlags() & 0x100) != 0 )
                    return false;

                addrLocal.updateFlags( 0, 0x100 );
                // The trap goes out before the notification checks, so it is sent even when the
                // mail is then skipped.
                MibDeviceAgent.instance.sendTrap( device, 2 );

                // The device's own bits win; only zero falls back to the setting. 0x10000000 stops
                // here, 0x20000000 mails without an incident entry, and 0x30000000 does both.
                if( dEntry == 0 )
                    dEntry = commErrorFlags;

                if( dEntry == 0x10000000 )
                    return false;

                break;

            case 4:
            case 6:
                // Code 6 is folded into 4, so the status, the throttle and the trap treat both the
                // same.
                statusCode = 4;
                device.updateStatus( 0x000F, statusCode );
                Logger.log( 56132, "ReportTrigger: " + reportTrigger
                    + ";  Device: " + device.toString() );
                MibDeviceAgent.instance.sendTrap( device, 1 );
                break;

            default:
                return false;
        }

        List recentReports = device.getRecentReports();
        // The flag is true for device failures and false for communication failures. An accepted
        // throttle is added to the device's recent list so that it counts against later reports.
        CallHomeThrottle throttle = new CallHomeThrottle(
            statusCode != 2 );
        if( !throttle.check( recentReports ) )
        {
            Logger.log( 56118, "Call Home Throttled ! " + device.getFieldString( -2 ) );
            return false;
        }
        recentReports.add( throttle );

        try
        {
            // The incident log and date field 12 are skipped only for a communication failure
            // whose entry bits are 0x20000000.
            if( statusCode != 2 || dEntry != 0x20000000 )
            {
                device.supportsType( 'I' );
                Logger.log( 56117, StringUtil.format(
                    "Incident Report for %s, Trigger: %s",
                    device.toString(), device.getFieldString( 6 ) ) );

                device.setDate2( 12 );
            }

            AlertMailer mailer = new AlertMailer( device );

            mailer.send();
            return true;
        }
        catch( Exception e )
        {
            final String ex = e.getClass().getName();

            // Exact class names are compared, so subclasses of these exceptions are logged as
            // write failures and return false.
            if( !"java.io.InterruptedIOException".equals( ex )
                && !"java.lang.InterruptedException".equals( ex ) )
            {
                Logger.log( reportCodeBase + 619, "FAILED TO WRITE REPORT FILE - " + e );
                return false;
            }
        }

        // Reached only after an interrupt-type exception; throwing keeps the interrupt from being
        // swallowed as a plain false.
        throw new ThreadInterruptedError( true );
    }

    /**
     * The body of the thread.
     * This waits for records to be added and dequeues each record for processing.
     */
    @Override
    public void run()
    {
        // Paired with removeThread at the end of run.
        HitDFmon.instance.registerThread( this );
        Logger.log( reportCodeBase + 118, "DevicePoll Thread Starting" );

        // If the loop ends through the interrupt flag with running still true, isReady reports
        // this poller ready once the thread dies; any exit that cleared running does not.
        while( running && !thread.isInterrupted() )
        {
            try
            {
                PollStatus stat = null;

                synchronized( pending )
                {
                    // wait can return by timeout, notify or spuriously, so the size is checked
                    // again before removing.
                    if( pending.size() == 0 )
                        pending.wait( queryInterval * 3 * 1000 );

                    if( pending.size() > 0 )
                        stat = (PollStatus) pending.removeFirst();
                }

                // A null request means the wait timed out on an empty queue.
                if( stat == null )
                {
                    Logger.log( reportCodeBase + 119, "Notify Idle" );

                    sink.enqueue( this, null, 2 );

                    // Stops after recovery only when sink's isRunning2 is false and the
                    // application mode is RECOVERED.
                    if( !sink.isRunning2()
                        && AppContext.instance.getMode() == AppMode.RECOVERED )
                    {
                        running = false;

                        Logger.log( reportCodeBase + 100, "Control Thread stopped after recovery" );
                    }

                    continue;
                }

                // State 3 polls, 5 stops, and anything else is only logged.
                switch( stat.state )
                {
                    case 3: // poll
                        final long st = (new Date()).getTime();

                        // The thread flag is cleared after the poll whatever the outcome, because
                        // the inner try catches every Exception.
                        if( stat.device.checkTraceExpired() )
                            ConfigManager.setThreadFlagged( true );

                        // Stored in the field so that getDevice and sendReport work on this device
                        // while onDevice runs.
                        device = stat.device;

                        try
                        {
                            final NetworkAddress interfc = device.getInterface( 0 );
                            final String insurId
                                = device.getFieldString( -30 );
                            final String sfix;

                            log.setLength( 0 ); // clear existing string data
                            log.append( 'x' );
                            log.append( StringUtil.formatFixed( device.position, 8 ) );
                            log.append( ' ' );
                            log.append( device.getFieldString( 0 ) );
                            log.append( '/' );
                            log.append( device.getFieldString( 1 ) );
                            log.append( '/' );
                            log.append( interfc.getHost() );
                            log.append( ' ' );
                            final String sid = device.getFieldString( 3 );

                            // An id longer than 9 characters keeps its last 8 after "(."; for
                            // example "ABCDEFGHIJ" becomes "(.CDEFGHIJ) ". A 9-character id is
                            // kept whole.
                            if( sid.length() > 9 )
                                sfix = "(." + sid.substring( sid.length() - 8 ) + ") ";
                            else
                                sfix = "(" + sid + ") ";

                            log.append( sfix );

                            if( insurId.length() > 0 )
                            {
                                log.append( device.getFieldString( -30 ) );
                                log.append( '-' );
                            }

                            log.append( device.getFieldString( -31 ) );

                            String personName = device.getFieldString( -32 );

                            if( personName.length() > 0 )
                            {
                                log.append( " '" );
                                log.append( personName );
                                log.append( '\'' );
                            }

                            log.append( " x" );
                            log.append( StringUtil.formatFixed( device.getStatusBits(), 8 ));
                            Logger.log( reportCodeBase + 128, log.toString() );
                            // Keeps only 'x' and the 8-character position, so the closing line
                            // reads "x<position> End <result> Time:...".
                            log.setLength( 9 );
                            appendLog( "End");

                            // The device work itself happens in this hook; the base version does
                            // nothing.
                            onDevice( stat.device );

                            if( pollDelayEnabled )
                            {
                                // A delay of 0 to 149 seconds that blocks this thread and is
                                // counted in the elapsed time.
                                final int randDelay = random.nextInt( 150 );
                                Logger.log( reportCodeBase + 499, "Delay for " + randDelay+ " seconds" );
                                StringUtil.pause( randDelay * 1000 );
                            }
                        }
                        catch( NumberFormatException e )
                        {
                            // Caught before the general case, so a number error leaves the device
                            // monitored.
                            Logger.log( reportCodeBase + 633, e, "Number Processing Error - Poll terminated" );
                        }
                        catch( Exception e )
                        {
                            Logger.log( reportCodeBase + 623, e,
                                "EXCEPTION POLLING " + device + " - " + e );

                            // Any other exception marks the device as not monitored.
                            device.setNotMonitored(
                                "Logic Error",
                                "A program error occurred while polling this device."
                                + " See the current Log File for more details." );
                        }

                        ConfigManager.setThreadFlagged( false );

                        // The low status nibble names the result: 1 Ok, 2 CommFail, 4 or 6
                        // DevFail; other values add nothing.
                        switch( device.getStatusBits() & 0xf )
                        {
                            case 1:
                                appendLog( "Ok" );
                                break;

                            case 2:
                                appendLog( "CommFail");
                                break;

                            case 4:
                            case 6:
                                appendLog( "DevFail");
                                break;
                        }

                        final DeviceKind pt = DeviceKind.getByCode( device.getStatusBits());
                        final int pollMultiple;
                        // The poll position is logged only for kinds whose poll multiple is
                        // greater than 1.
                        if( pt != null && (pollMultiple = pt.getPollMultiple()) > 1 )
                        {
                            appendLog( "pm:" + device.pollTimer.getPosition() + "/" + pollMultiple );
                        }

                        // Measured from before onDevice, so it includes the poll and any random
                        // delay.
                        long elapsedMs = (new Date()).getTime() - st;
                        appendLog( "Time:" + elapsedMs + "/" + device.pollTimer.getAverage() );
                        Logger.log( reportCodeBase + 131, log.toString() );
                        stat.device.pollTimer.recordScan( elapsedMs );
                        sink.enqueue( this, stat.device, 1 );
                        break;

                    case 5: // stop tc
                        running = false;
                        break;

                    default:
                        Logger.log( reportCodeBase + 621, "INVALID ACTION CODE: "
                            + stat.state );
                } // switch( stat.state )
            }
            catch( InterruptedException e )
            {
                // Raised by pending.wait when the thread is interrupted, for example by the
                // watchdog.
                Logger.log( reportCodeBase + 222, "Interrupted !" );
                running = false;
            }
            catch( RuntimeException e )
            {
                // Reached by runtime exceptions outside the inner try, such as those from sink or
                // the final logging.
                Logger.log( reportCodeBase + 624, e, "THREAD FAILURE: DevicePoll: " + e );
                running = false;
            }
        }

        // Sent on every exit from the loop.
        sink.enqueue( this, null, 4 );
        HitDFmon.instance.removeThread();
        Logger.log( reportCodeBase + 126, "DevicePoll Thread Ending" );
    }

    /**
     * Starts the poll thread.
     * @return true when the thread was started.
     */
    @Override
    public final boolean startThread()
    {
        try
        {
            // A new Thread is made on each call, so a poller whose thread has died can be started
            // again. As a daemon it does not keep the JVM alive.
            thread = new Thread( this, threadName );
            thread.setDaemon( true );
            thread.start();
            Logger.log( reportCodeBase + 129,
                "Created DevicePoll Thread [" + threadName + "]" );
            return true;
        }
        catch( IllegalThreadStateException ex )
        {
            // On failure the method returns false and thread keeps the unstarted Thread.
            Logger.log( 56630, "FAILED TO START DevicePoll SERVICE THREAD " + ex );
        }
        return false;
    }
}
