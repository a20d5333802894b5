/*
 * Runs device polls for one monitor slot. The constructor names the worker, sets its sink and
 * activity value, and then starts its thread. Each onDevice call walks a DkcMonitor through a
 * fixed sequence of poll steps. Devices whose low status bits mark them inactive are skipped, and
 * a device of another type is marked not monitored. An alert mail goes out only when the SIM dump
 * step reports 6.
 */
package hds.hitrack.dfmon;

import java.text.DecimalFormat;
import java.util.Date;

/********************************************************************
 * Monitor for HMxx0 devices.
 */
final class HmMonitor extends DevicePoller {

    private static final int messageBase = 90000;
    private static final DecimalFormat idFormat = new DecimalFormat("HM00");
    private static int maxSize = 200000;
    private static Date epoch;
    private DkcMonitor hmDevice;
    private HttpRequest task;
    private XmlNode sink2;
    private XmlNode outputSink;
    private String ipAddress;
    private long timeOffset;
    private int retryCount;
    private int pollCount;

    static {
        new Date(0L);
    }

    /********************************************************************
     * @param index the index of this monitor
     ********************************************************************/
    HmMonitor(int index) {
        super(index);
        // The format adds the HM prefix and pads to at least two digits, so index 7 gives HM07 and
        // index 123 gives HM123.
        this.threadName = idFormat.format(index);
        this.sink = PollControl.hctlInstance;
        this.lastActivity = 589824 + index;
        // Called last so that the name, sink and activity value are already set when the thread is
        // started.
        startThread();
    }

    /********************************************************************
     * Polls the given device.
     *
     * @param target the device to be used for this monitor
     ********************************************************************/
    @Override
    public final void onDevice(Device target) {
        try {
            // Only the low four status bits are tested: 0x13 has low bits 3 and stops the poll,
            // while 0x12 has low bits 2 and continues.
            if (((target.getStatusBits() & 0x0000000F) == 0) || ((target.getStatusBits() & 0x0000000F) == 3)) {
                Logger.log(messageBase + 100, "Device No Longer Active");
                return;
            }
            // Any other device type throws ClassCastException here, and the catch below turns it
            // into a not-monitored state.
            hmDevice = (DkcMonitor) target;
            ipAddress = hmDevice.getFieldValue("ip1");
            if (!hmDevice.ensureDirectory()) {
                return;
            }
            hmDevice.prepareForPoll();
            hmDevice.pollSystem(this);
            // The result is kept until the remaining steps finish, so the alert below is sent only
            // after finishPoll.
            int infoToSend = hmDevice.pollDumpSims(this);
            hmDevice.backupConfig(this);
            hmDevice.performanceDump(this);
            hmDevice.finishPoll();
            device.onStart();
            task = null;
            if (infoToSend == 6) {
                AlertMailer alert = new AlertMailer(target);
                alert.send();
            }
        } catch (ClassCastException e) {
            device.setNotMonitored("Invalid Device", "Device Type is not HMxx0");
        }
    }

    // DkcMonitor notes its steps in the poll log and reads it back under these names.
    final void add(String code) { appendLog(code); }
    final String getErrors() { return getLog(); }
}
