package hds.hitrack.dfmon;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * Manage and assign devices to DeviceMonitor threads
 *
 */
final class PollControl implements RpcTask
{
    private static final int      QUEUE_WAIT_MS = 10000;
    static PollControl dcInstance;              // Monitor DeviceController
    static PollControl sctlInstance;            // Monitor SnmpControl
    static PollControl wctlInstance;            // Monitor WebControl
    static PollControl hctlInstance;            // Monitor HitMonControl

    // Poller state values (3 marks a poller that is busy polling)
    private static final int      ACTION_POLL = 1;
    private static final int      ACTION_RELEASE = 2;
    private static final int      ACTION_DEAD = 4;

    // Possible returns from pollDevice
    private static final int      RESULT_WAIT = 0;    // Unable to poll
    private static final int      RESULT_STARTED = 1; // Just started polling
    private static final int      RESULT_REQUEUED = 2;// Skipped but requeued

    private static boolean enabled = true;          // Set false to disable polling
    private boolean        running;                 // True if thread should be running
    private boolean        accepting;               // True if monitors are accepting devices
    private boolean        overloadEmailSent;       // T: if we've sent overload Email

    private long   lastActivity;        // Last time an action was received
    private long   lastCheckTime;
    private long   lastBalanceTime;
    private long   lastConfigTime;
    private long   lastCleanupTime;
    private long	pollTimeout;				// Default PollerControl Timeout
    private long   lastWindow;       // Index of the last sample window

    private int          deviceTypeMask;       // Device type handled by this controller

    private int          logFlag; // Log flags controlling timing messages
    private int          pendingPollerIndex;    // Poller index waiting for data to be reported
    private Thread         pollThread;             // The control thread
    private String         controlName;            // Name for controller (set by caller)
    private LinkedList     deviceQueue;            // Scheduled list, earliest at beginning
    private LinkedList     actionQueue;            // Actions requested by others
    private SampleWindow   pollerManager;          // Monitor for active pollers
    private PollStatus[]   pollers;                // Device recorders
    private java.util.Date lastConfigRead;         // Date of last success in reading control file
    private int            queryInterval;          // Poll time, in seconds
    private int            maxThreads;             // Max. number of device monitor threads
    private int            maxNoPollersPercent;    // Time % before alert if no pollers restarting
    private boolean        logBalance;                // Log balance details
    private boolean        pollCheckEnabled;        // Init. from config. FeatureSet entry
    String         config;                 // Contents
    private String         configKey;              // Key controlling set parameters for this instance

    static int commsFailureDelay=0;    // Communication failure delay from config

    private PollControl(String name)
    {
        controlName = name;
        // deviceTypeMask is compared with the 0xf000 bits of each device's status, so each
        // controller handles one device type. logFlag gates the timing logs, and configKey names
        // this controller's tuning string.
        if (name.equals("SCTL")) {
            deviceTypeMask=8192;
            logFlag = 64;
            configKey = "TuneSNMPcontrol";
            pollTimeout = 262144L;
        }
        else if (name.equals("WCTL")) {
            deviceTypeMask=12288;
            logFlag = 4096;
            configKey = "TuneSWcontrol";
            pollTimeout = 393216L;
        }
        else if (name.equals("DCTL")) {
            deviceTypeMask=4096;
            logFlag = 8;
            configKey = "TuneDFcontrol";
            pollTimeout = 131072L;
        }
        else if (name.equals("HCTL")) {
            deviceTypeMask=16384;
            logFlag = 262144;
            configKey = "TuneHM8control";
            pollTimeout = 524288L;
        }
        lastConfigRead = new java.util.Date(0);
        logBalance = false;
        pollCheckEnabled = true;
        queryInterval = 150;        // Default poll in seconds
        maxThreads = 10;            // Default maximum number of monitors
        config = "";                // No read initially

        // readConfig runs before the poller array is sized, so a maxthreads token fixes the number
        // of slots. Later changes to maxThreads do not resize the array.
        readConfig();
        if (maxThreads!= 10)
            Logger.log(10100, "MaxThreads=" + maxThreads);

        running = true;                     // Mark running before the thread starts
        accepting = true;
        overloadEmailSent = false;
        lastActivity = new java.util.Date().getTime();
        pendingPollerIndex = -1;
        lastCheckTime=0;                            // Assume scan was never run
        lastBalanceTime=0;                            // or done
        lastConfigTime=0;
        lastCleanupTime=0;

        pollerManager=new SampleWindow();   // Init monitor manager
        actionQueue=new LinkedList();       // Queue for action events
        deviceQueue=new LinkedList();       // Queue for devices

        // Initialize the device action records
        pollers=new PollStatus[maxThreads]; // The array of polling threads
        for (int i=0; i<pollers.length; i++) {
            pollers[i]=new PollStatus();
        }
        // The control thread is started last, after every field it reads has been set.
        startThread();                           // Attempt to start the thread
    }

    /**
     * Handle an action record received from a DeviceMonitor device recorder
     */
    private void handleAction(PollStatus a)
    {
        if (a==null) return;                // If null, no data

        int index=a.pollThread.getIndex();
        // A report from the pending poller frees the pending mark, so pollDevice can give it to
        // another device.
        if (index==pendingPollerIndex) pendingPollerIndex=-1;

        switch(a.state) {
          case ACTION_POLL:
            if (HitDFmon.stopping) {                // If stopping, force thread to end
                // The old record's poller gets enqueue(null, 5), the same request the shutdown
                // loop in run sends, and the incoming record takes its slot.
                pollers[index].pollThread.enqueue(null, 5);
                pollers[index]=a;
                break;
            }

            // If we are not accepting, do so now.
            accepting = true;
            // Clearing bits 1 and 2 of retryCount below drops the running latch and the overrun
            // flag set in pollDevice, so queueDevice accepts the device again.
            lastActivity = new java.util.Date().getTime();

            // Mark the poller free for reuse
            pollers[index].state=ACTION_RELEASE;

            // If data was supplied, requeue the device
            if ((a.device)!=null) {
                // If it is still being monitored, re-insert into queue
                a.device.retryCount &= ~6;
                // Low bits 3 (in test) and 0 (none) mean the device is no longer polled
                if (((a.device.getStatusBits() & 0xf)==3)||
                    ((a.device.getStatusBits() & 0xf)==0)) {
                    // With status low nibble 3 or 0, the device is neither rescheduled nor
                    // requeued. retryCount 0 leaves the decision to the next scanDevices.
                    Logger.log(10101, "Device No Longer Monitored");
                    a.device.retryCount=0;
                    break;
                }
                a.device.pollTimer.scheduleNextStart(true);
                queueDevice(a.device);
            }
            break;
          case ACTION_RELEASE:
            pollers[index].pollThread.enqueue(null, 5);
            pollers[index]=a;
            break;
          case ACTION_DEAD:                     // Thread has died
            // A null thread makes pollDevice create a new poller for this slot.
            a.pollThread = null;
            pollers[index]=a;
            pollerManager.record(index);
            break;
          default:
            Logger.log(10602, "INVALID COMMAND: " + a.state);
            break;
        }
    }

    /**
     * Rebuild the device queue, call after config. file is read
     */
    private void balanceQueue() {
        // The queue is cleared first so queueDevice does not reject each device as a duplicate of
        // its old entry. Devices with the running bit set are refused by queueDevice and stay out
        // until their poller reports back through handleAction.
        deviceQueue.clear();                // So we don't have requeue any devices already scheduled
        lastBalanceTime = new java.util.Date().getTime();
        long gt = 0;                        // Keep a running average of time to allocate
        List l = new LinkedList();

        // Create a list in descending order of average time to run this controller's devices
        long time;
        for (Device device=Device.lookupDevice(); device!=null; device=device.lookupDeviceFor()) {
            if ((device.getStatusBits() & 0xf000) != deviceTypeMask)
                continue;
            // Only devices that scanDevices marked as started (bit 0 of retryCount) are scheduled.
            if ((device.retryCount & 1)!=0) {
                gt += (time = device.pollTimer.getAverage());
                boolean inserted = false;
                for (ListIterator lit = l.listIterator(); lit.hasNext();) {
                    if (time >= ((Device)lit.next()).pollTimer.getAverage()) {
                        // next() has just returned the element at previousIndex(), so the device
                        // goes in front of the first one whose average is not larger. The list
                        // stays in descending order of average poll time, and on equal averages
                        // the later device comes first.
                        l.add(lit.previousIndex(), device);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted)
                    l.add(device);
            }
        }
        // With no devices the queue stays empty, but lastBalanceTime has still moved forward.
        if (l.size() <= 0)
            return;                         // If none, don't do FFD allocation

        long frameTime = queryInterval * 1000L;
        // Frames are one poll interval long, with one more frame than whole intervals of work.
        // With queryInterval 150, frameTime is 150000 ms, and gt 400000 ms gives 400000/150000 + 1
        // = 3 frames.
        long frameCount = (gt / frameTime) + 1;
        // The spare time in all frames is shared out per device. With 3 frames, gt 400000 and 10
        // devices, (450000 - 400000) / 10 = 5000 ms is added after each device.
        long freeTime = (frameCount * frameTime - gt) / l.size();
        int[] ftime = new int[(int) frameCount]; // Array of allocations
        for (int i = 0; i < ftime.length; i++)
            ftime[i] = 0;

        for (Iterator lit = l.iterator(); lit.hasNext(); ) { // For each device...
            Device d = (Device) lit.next();
            // The starting limit of twice frameTime sits above every frame while loads stay under
            // two intervals. The strict comparison picks the lowest index among equally loaded
            // frames, and if every frame has reached the limit, frame 0 is used.
            int maxFTime = (int)frameTime << 1; // Maximum time allocated
            int mindfts = 0;

            // find frame with minimum device time
            for (int i = 0; i < ftime.length; i++) {
                if (ftime[i] < maxFTime) {
                    maxFTime = ftime[i]; 
                    mindfts = i;
                }
            }

            // Assign the minimum frame to the start
            if(logBalance) {
                Logger.log(10416, "Balance() Set offset " + ftime[mindfts] + " [" + mindfts + "]"
                    + " avg: " + d.pollTimer.getAverage() + " Device x" + StringUtil.toHex(d.getDeviceId(), 8));
            }
            // The frame's load so far in ms becomes the device's start offset. Devices are placed
            // largest first, and each one starts where the least loaded frame currently ends.
            d.pollTimer.setOffset(ftime[mindfts]);
            d.pollTimer.scheduleNextStart(false); // And update the next start time
            queueDevice(d);
            ftime[mindfts] += d.pollTimer.getAverage();
            ftime[mindfts] += freeTime;
        }
        if (logBalance)
            for (int i = 0; i < ftime.length; i++)
                Logger.log(10417, "Thread [" + i + "]: " + ftime[i] + " mSec");

        Logger.log(10103, "Performed balance: " + (new java.util.Date().getTime() - lastBalanceTime) +
            " mSec. ft: " + freeTime + " nt: " + frameCount + " tt: " + gt);
    }

    // Methods required by RpcTask interface
    @Override
    public final boolean isRunning() {return (false);}
    @Override
    public final boolean isReady()
    {
        // Ready means the controller should run but its thread has ended.
        if (!running) return(false);
        if (!pollThread.isAlive()) return(true);
        return(false);
    }
    final int getMaxThreads()                       {return maxThreads;}
    final SampleWindow getPollerManager()           {return pollerManager;}

    @Override
    public final long getId() {
       return pollTimeout;
    }

    /**
     * We are idle, so check conditions
     *
     * Do not call this routine if there are queued actions
     */
    private boolean checkTimers() {
        boolean change = false;            // Were changes requested
        long tm;

        tm = new java.util.Date().getTime();
        // Config is reread every 5 minutes, devices are scanned every minute, and poller data is
        // pruned every 15 minutes. readConfig and scanDevices set their own timestamps.
        if ((tm-lastConfigTime) > 300000L) {
            change = true;              // Yes, always force a balance if this ran
            readConfig();
        }
        if ((tm-lastCheckTime) > 60000L) {
            change = true;
            scanDevices();             // If the scan is to be run, get new devices
        }
        if ((tm-lastCleanupTime) > 900000L) {
            lastCleanupTime = tm;
            change = true;
            pollerManager.prune();      // Prune the poller manager data (for the web display)
        }
        return change;
    }

    static void initInstances() {
        dcInstance=new PollControl("DCTL");          // Monitor DeviceController
        sctlInstance=new PollControl("SCTL");        // Monitor SNMPControl
        wctlInstance=new PollControl("WCTL");        // Monitor WebControl
        hctlInstance=new PollControl("HCTL");        // Monitor HitMon
    }
    final boolean isRunning2()          {return running;}

    /**
     * Look for any un-monitored devices in the (control) file
     */
    private void scanDevices() {
        int icnt = 0;
        lastCheckTime = new java.util.Date().getTime();     // set time

        // Create a list of devices
        for (Device d = Device.lookupDevice(); d != null; d = d.lookupDeviceFor()) {
            int dt;
            if (((dt = d.getStatusBits()) & 0xf000) != deviceTypeMask) 
                continue;

            // A device in test gets retryCount 0, so bit 0 is clear and a later scan starts it
            // once it leaves test.
            if ((dt & 0xf) == 3) {
                d.retryCount = 0;   // If in test, don't start
            }
            else if ((d.retryCount & 1)==0) {
                // Bit 0 of retryCount marks the device as started. Setting exactly 1 also clears
                // the running and overrun bits.
                int scount = 1; // Mark as started

                d.retryCount = scount;
                d.pollTimer.scheduleNextStart(false);
                icnt++;
                queueDevice(d);
                Logger.log(10104, "Starting Device: " + d.toString() + 
                    " at (" + d.pollTimer.getOffset() + "): " +
                    StringUtil.formatDate(new java.util.Date(d.pollTimer.getNextStartTime()), StringUtil.DATE_TIME_FORMAT));
            }
            else if (pollCheckEnabled) {        // Check if it has been a long time since polled
                long currentTime = new java.util.Date().getTime();  //get time...
                // The limit is two and a half poll intervals in ms (150 s gives 375000 ms), scaled
                // by the type's poll multiple.
                long checkTime = queryInterval * 2500L;
                boolean inQueue = false;
                for (ListIterator lit = deviceQueue.listIterator(); lit.hasNext() && !inQueue; ) {
                    Device dq = (Device)lit.next();
                    if(d.getDeviceId() == dq.getDeviceId()) {   // Check for device...
                        inQueue = true;
                    }
                }
                DeviceKind dt1 = DeviceKind.getByCode(d.getStatusBits());
                long ch = checkTime * (dt1 == null?1:dt1.getPollMultiple());
                // scanDevices runs on the controller's own thread, which is named after
                // controlName, so this holds only for the HCTL instance.
                if ("HCTL".equals(Thread.currentThread().getName()))
                    ch *= 100;          // HCTL thread gets a much longer limit

                // A started device that is not queued and is past its start by more than the limit
                // is treated as lost and restarted with only bit 0 set.
                if (!inQueue && ((currentTime - d.pollTimer.getNextStartTime()) > ch)) {
                    Logger.log(10215, "Lost Poll Check - Device: " + d.toString() + 
                        " Poll Status: " + d.retryCount + " 0x" + StringUtil.toHex(d.getStatusBits(), 8) +
                        " Time: " + (currentTime - d.pollTimer.getNextStartTime()));
                    d.retryCount = 1;
                    d.pollTimer.scheduleNextStart(false);
                    icnt++;
                    queueDevice(d);
                }
            }
        }
        // Any start or restart triggers a full rebalance, which rebuilds the whole queue.
        if (icnt != 0) {
            balanceQueue();            // Balance queue if changed
        }

        if (ConfigManager.hasFlags(logFlag))
            Logger.log(10405, "Look For New Devices: " + (new java.util.Date().getTime() - lastCheckTime) + " mSec.");
    }
    
    /**
     * Add an action to the action queue. If the thread is sleeping, awaken it.
     */
    final void enqueue(DevicePoller p, Device o, int s) {
       synchronized(actionQueue) {
            actionQueue.addLast(new PollStatus(p, o, s)); // Add the device to the queue.
            // A size of 1 means the queue was empty. The control thread waits only on an empty
            // queue, so later entries are taken without another notify.
            if (actionQueue.size() < 2) {               // If not other entries...
                actionQueue.notify();           //    Awaken the thread
            }
        }
    }

    /**
     * Insert device into list in sequential order
     *    or report to Log if it is already in the list
     *
     * @param   d   Device pointer
     */
    private void queueDevice(Device d) {
        // retryCount bits: 0 means started, 1 means being polled, 2 means overrun. A device being
        // polled is not queued here; handleAction requeues it when its poller reports.
        if ((d.retryCount & 2)!=0) {        // If already running...
            Logger.log(10521, "Device active during Queue: " + d.toString());
            return;
        }

        long tn = d.pollTimer.getNextStartTime();
        for (ListIterator lit=deviceQueue.listIterator(); lit.hasNext(); ) {
            Device d0 = (Device )lit.next();
            if(d.getDeviceId() == d0.getDeviceId()) {   // Check for device...
                Logger.log(10518, "Duplicate Entry Rejected for " + d.toString());
                return;
            }

            if (tn < d0.pollTimer.getNextStartTime()) {
                // nextIndex()-1 is the index of d0, so d lands just before the first entry that
                // starts later, and an entry with the same start time stays ahead of d. The loop
                // stops here, so only entries ahead of the insertion point are checked for a
                // matching device id.
                deviceQueue.add(lit.nextIndex()-1, d);
                return;
            }
        }
        deviceQueue.add(d);
    }

    /**
     * Retrieve information from config. file and store in local
     * record if the configuration has changed.
     *
     * @return      Time of this check.
     */
    private long readConfig()
    {
        lastConfigTime = new java.util.Date().getTime();  // Save time this (event) was done

        // When the config has not loaded since lastConfigRead, this returns early. lastConfigTime
        // is still updated, so the next check waits another five minutes.
        if (!ConfigManager.isBeforeLoad(lastConfigRead)) return(lastConfigTime);

        queryInterval = ConfigManager.getIntOrDefault("QueryInterval", queryInterval); // Poll interval
        PollStats.setPollIntervalSeconds(queryInterval);

        commsFailureDelay = ConfigManager.getIntOrDefault("CommsFailureDelay", 0);   // Communication failure delay
        maxNoPollersPercent = ConfigManager.getIntOrDefault("MaxNoPollersPercent", 100);// Max. % to allow no pollers reported
        String fstr = ConfigManager.getStringOrDefault("FeatureSet", "").toLowerCase();
        logBalance = (fstr.indexOf("logbalance") >= 0); // Allow logging of balance output
        pollCheckEnabled = (fstr.indexOf("nopollcheck") < 0);   // Enable checking for a dead poller

        config = ConfigManager.getStringOrDefault(configKey, config);
        // Tokens are whitespace-separated "name:value" pairs. A missing, unparsable or negative
        // value leaves val at -1 and the token is ignored, except for logbalance. If the key is
        // absent, the previous string is kept.
        StringTokenizer tok = new StringTokenizer(config);
        while (tok.hasMoreTokens()) {
            int val = -1;
            String vs = tok.nextToken();

            int ix = vs.indexOf(':');
            // Because of ix > 0, a token that starts with ':' is compared as a whole.
            if (ix > 0) {
                try {val = Integer.parseInt(vs.substring(ix + 1));} catch (NumberFormatException e) {}
                vs = vs.substring(0, ix);
            }

            vs = vs.toLowerCase();          //convert value to lowercase for comparison

            if (val >= 0) {
              if (vs.equals("scantime")) {  // scantime changes default query interval
                queryInterval=val;
              } else if (vs.equals("maxthreads")) {
                maxThreads=val;
              }
            }
            if (vs.equals("logbalance")) {
                logBalance = true;          // Do a balance log after config
            }
        }

        if (ConfigManager.hasFlags(logFlag))
        Logger.log(406,
            "Read Config. " + (new java.util.Date().getTime() - lastConfigTime) + " mSec.");
        return(lastConfigTime);
    }

    /**
     * Main run loop
     */
    @Override
    public final void run() {
        long canWait;

        HitDFmon.instance.registerThread(this); // Register me
        Logger.log(10107, "PollControl Thread Starting");

        lastWindow = 0;         // Use this to see if sampling period has expired
        checkTimers();			// Perform required tasks
        try {
          while (running) {
            // While stopping, the loop ends only when no poller is in ACTION_POLL, ACTION_RELEASE
            // or state 3.
            if (HitDFmon.stopping) {                    // If stopping...
                running = false;
                for (int i=0; i<pollers.length; i++) {
                    switch (pollers[i].state) {
                      case ACTION_POLL:
                      case ACTION_RELEASE:
                        pollers[i].pollThread.enqueue(null, 5);
                      // ACTION_POLL and ACTION_RELEASE fall through after the stop request, so any
                      // poller that is not dead keeps the loop alive. The request is repeated on
                      // each 300 ms pass until that poller reports ACTION_DEAD.
                      case 3:
                        running = true;     // If any monitors running, wait 
                        break;
                    }
                }
                if (!running) {            // If none active, terminate now
                    break;
                }
                canWait = 300;              // Otherwise, wait for monitor to end
            }
            else if (deviceQueue.size() == 0 || !accepting) { // If none are running...
                // With nothing to poll, the thread waits 300 ms after timer work and 15 s
                // otherwise.
                canWait = checkTimers() ? 300 : 15000L;   //   always check
            }
            else {
                Device d = (Device) deviceQueue.getFirst(); // Get the pointer
                long waitTime = d.pollTimer.getNextStartTime();

                canWait = waitTime - new java.util.Date().getTime(); // Set amount of time to wait (if any)
                // The wait is capped at 15 s, so the stop flag, the timers and the action queue
                // are checked at least that often even when the next device is far off.
                if (canWait > 15000L) canWait = 15000L;

                // Only check timers if we are really going to sleep
                if (canWait > 300) checkTimers();

                // Check if it is time to balance by examining sample time count
                long t = new java.util.Date().getTime();
                // queryInterval must be positive, because it divides the clock here and frameTime
                // in balanceQueue. At 150 s the window index changes every 150000 ms.
                long newWindow = t / (queryInterval * 1000);
                if (newWindow != lastWindow) {              // If a sample window closed...
                    lastWindow = newWindow;
                    // A rebalance happens at most once per five intervals, capped at 30 minutes;
                    // 150 s gives 750000 ms. The continue returns to the top so the rebuilt
                    // queue's first device is read again without waiting.
                    long rt = queryInterval * 5 * 1000L;
                    if (rt > (30*60*1000))
                        rt = (30*60*1000);                  // Maximum 30 minutes
                    if ((t-lastBalanceTime) > rt) {
                        balanceQueue();
                        continue;
                    }
                }
                if ((canWait <= 0) && !HitDFmon.stopping) {   // If not waiting, assign device
                    int pollStatus = pollDevice(d);
                    switch (pollStatus) {
                      case RESULT_WAIT:
                        // With no free poller, the queue is not served until a poller reports
                        // ACTION_POLL in handleAction, which sets accepting again.
                        accepting = false;
                        break;
                      case RESULT_STARTED:
                        deviceQueue.removeFirst(); // If polling, remove first entry
                        lastActivity = new java.util.Date().getTime();
                        break;
                      case RESULT_REQUEUED:
                        deviceQueue.removeFirst(); // Remove from the top
                        d.pollTimer.scheduleNextStart(true); // Reschedule device for next time
                        // queueDevice places the device by its new start time.
                        queueDevice(d);               // And re-queue at the end.
                        break;
                    }
                }
            }

            // If we are not accepting, have not warned, and we have not stopped...
            if (!accepting && !overloadEmailSent && !HitDFmon.stopping && maxNoPollersPercent > 0){
                // The alert delay is maxNoPollersPercent percent of one poll interval, in ms. 150
                // s at 100 gives 150000 ms, and 0 turns the alert off.
                long lostPollers = queryInterval * 10L * maxNoPollersPercent;                
                if ((new java.util.Date().getTime() - lastActivity) > lostPollers) {
                    AlertMailer m = new AlertMailer(5);
                    if ("DCTL".equals(controlName))
                        m.setBodyText("HUS/AMS Storage");
                    else if ("SCTL".equals(controlName))
                        m.setBodyText("Brocade, Cisco, Quanta, CB2000, HCP/HCP-AW");
                    else if ("HCTL".equals(controlName))
                        m.setBodyText("VSP G/F130, G/F350, G/F370, G/F700, G/F900, E990");
                    else
                        m.setBodyText("HNAS, DF7000, CB2500/500, CR, HCP-S, HPP, HDI, Software");
                    m.send();
                    // The alert is sent once per spell of not accepting. The flag is cleared at
                    // the bottom of the loop once accepting is true again.
                    overloadEmailSent = true;
                    Logger.log(10123, "Sent Overload Email");
                }
            }

            // Now wait to see if we receive data from a monitor
            PollStatus pStatus = null;          // Assume no data until we can check
            synchronized(actionQueue) {
                // The thread waits only when the queue is empty and the delay is positive. A zero
                // or negative canWait goes straight on to whatever is queued.
                if ((actionQueue.size()==0) && (canWait > 0))
                    actionQueue.wait(canWait); // Wait for something interesting to happen

                if (actionQueue.size()>0) {     // If we received data or we timed out
                    pStatus = (PollStatus)actionQueue.removeFirst();
                }
            }
            handleAction(pStatus);              // Handle the action (if any)

            if (accepting) overloadEmailSent = false;
          }
          HitDFmon.instance.removeThread();     // Deregister the thread
        } catch (Exception e) {
            Logger.log(10608, e, "PollControl THREAD FAILED: " + e);
        }
        Logger.log(10109, "PollControl Thread Ending !");
    }

    /**
     * Stop the control loop; returns the previous running state
     */
    private boolean deactivate(boolean flag) {
      // This only clears running. The thread leaves its loop on the next pass, which can be up to
      // 15 s later while it is waiting.
      boolean retFlag = running;
      running=false;
      return retFlag;
    }

    /**
     * Start the monitor thread
     */
    @Override
    public final boolean startThread() {
        // Each call lets any earlier thread for this controller end, then creates and starts a new one.
        if (pollThread != null && pollThread.isAlive() && pollThread != Thread.currentThread()) {
            if (running) return true;
            synchronized(actionQueue) {
                actionQueue.notifyAll();        // Wake the old thread so it sees running is false
            }
            try {
                pollThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        running=true;
        try {
            pollThread = new Thread (this, controlName);
            pollThread.setDaemon(true);
            pollThread.start();
            Logger.log(10110, "Created PollControl Thread [" + controlName + "]");
            return true;
        } catch (IllegalThreadStateException e) {
            Logger.log(10611, "FAILED TO START PollControl SERVICE THREAD " + e);
        }
        return false;
    }

    /**
     * Enable monitoring
     */
    static boolean enableAll() {
        boolean ret = enabled;
        enabled = true;
        // Only stopped controllers get a new thread. The previous enabled flag is returned.
        if (!dcInstance.running)
            dcInstance.startThread();
        if (!sctlInstance.running)
            sctlInstance.startThread();
        if (!wctlInstance.running)
            wctlInstance.startThread();
        if (!hctlInstance.running)
            hctlInstance.startThread();
        return(ret);
    }

    /**
     * Disable monitoring
     */
    static boolean disableAll() {
        boolean ret = enabled;
        // Repeated calls do nothing until enableAll sets enabled again.
        if (enabled) {
            enabled=false;
            dcInstance.deactivate(false);
            sctlInstance.deactivate(false);
            wctlInstance.deactivate(false);
            hctlInstance.deactivate(false);
        }
        return(ret);
    }

    /**
     * Poll a device by handing it to a free monitor.
     *
     * @param   dext    Device data
     * @returns RESULT_WAIT if no monitor was free,
     *          RESULT_STARTED if handled (polled or dropped),
     *          RESULT_REQUEUED if the poll was skipped
     */
    private int pollDevice(Device dext) {
        int status = -1;
        int pt = dext.getStatusBits() & 0xf;
        if ((pt==0)||(pt==3)) {
            Logger.log(10113, "Device No Longer Monitored: " + dext.toString());
            dext.retryCount = 0;
            return(RESULT_STARTED);
        }
        String sid = dext.getFieldString(4);
        // Field 4 must be exactly 7 characters. Otherwise the device is flagged and dropped from
        // polling with retryCount 0.
        if (sid==null||sid.length()!=7) {
            Logger.log(10520, "Device Has no SiteID !  " + dext.toString());
            dext.updateStatus(15, 3);
            dext.setFieldValue(5, "Invalid SiteID");
            dext.retryCount=0;
            return(RESULT_STARTED);
        }

        // Check if the device can be owned by another
        if ((dext.retryCount & 2)!=0) {
            // The device stays with its current poller. RESULT_STARTED removes it from the queue,
            // and the running poll's report in handleAction requeues it.
            dext.retryCount |= 4;       // Set overrun flag
            Logger.log(10212, "Poll Device Overrun: " + dext.toString());
            return(RESULT_STARTED);
        }

        int pollMultiple = 1;
        int pp = dext.pollTimer.getPosition();
        // The low four status bits are masked off before this type lookup, unlike the lookup in
        // scanDevices.
        DeviceKind dt = DeviceKind.getByCode(dext.getStatusBits() & 0xFFF0);
        if (dt != null)
            pollMultiple = dt.getPollMultiple();

        // If poll not yet ready...
        if (pp < pollMultiple) {
          // Position counts skipped slots. The device is polled only once position reaches the
          // type's poll multiple, and until then it is requeued for its next slot.
          Logger.log(10119, "Poll skipped x" + StringUtil.toHex(dext.getDeviceId(), 8) + " " + pp + "<" + pollMultiple);
          dext.pollTimer.setPosition(pp + 1);
          return(RESULT_REQUEUED);
        }

        // Slot 0 is preferred; when it is dead it is restarted without scanning the array.
        if (pollers[0].state==ACTION_DEAD) {                    // If first available...
            status = 0;
            pollers[status].state=ACTION_RELEASE;       // Mark as assigned
            pollers[status].pollThread=createPoller(status);    // And assign a thread
            pollerManager.record(status+1);
        } else {
                // The scan stops at the first slot in ACTION_RELEASE or ACTION_DEAD. Busy (3) and
                // ACTION_POLL slots are skipped, and a dead slot gets a new poller before use.
                for (int i=0; status<0&&i<pollers.length; i++) {
                    // A non-dead status without a poll thread is treated as dead
                    if (pollers[i].pollThread == null && pollers[i].state != ACTION_DEAD) {
                        Logger.log(10121, "Change Action Code [" + i + "] From " + pollers[i].state + " To Thread-DEAD");
                        pollers[i].state = ACTION_DEAD;
                    }
                    switch(pollers[i].state) {
                        case ACTION_RELEASE:
                            status = i;
                            break;
                        case ACTION_DEAD:
                            status = i;
                            pollers[status].pollThread=createPoller(status);    // And assign a thread
                            pollers[status].state=ACTION_RELEASE;       // Mark as assigned
                            pollerManager.record(status+1);
                            break;
                    }
                }
        }

        if (status>=0) {
            // Only one poller is pending at a time; canReport is told whether the mark is free.
            if (dext.canReport(pendingPollerIndex < 0)) pendingPollerIndex = status;
            if (pollers[status].pollThread == null) {
                Logger.log(10522, "Poller [" + status + "] was null! Device: " + dext.toString());
                return(RESULT_WAIT);
            }
            pollers[status].pollThread.enqueue(dext, 3);
            // State 3 marks the slot busy until the poller's next action arrives.
            pollers[status].state=3;            // Poller busy
            // pollDevice and queueDevice both check this latch, so a second scheduled start cannot
            // hand the same device to another poller.
            dext.retryCount|=2; // Set running latch
            return(RESULT_STARTED);
        }
        // Report no free devices
        Logger.log(10114, "Device Not Started: " + dext.toString());
        pollerManager.record(999);             // Make note of this problem
        return(RESULT_WAIT);
    }

    private DevicePoller createPoller(int n) {
        // The cases must match the deviceTypeMask values set in the constructor. Any other value
        // is logged and falls back to SnmpPoller.
        switch(deviceTypeMask & 0xf000) {
            case 16384:
                return new HmMonitor(n);
            case 12288:
                return new FileStoreDevice(n);
            case 8192:
                return new SnmpPoller(n);
            case 4096:
                return new DeviceSession(n);
            default:
                Logger.log(10618, "BAD GENERIC TYPE: " + (deviceTypeMask & 0xf000));
                return new SnmpPoller(n);
        }
    }
}
