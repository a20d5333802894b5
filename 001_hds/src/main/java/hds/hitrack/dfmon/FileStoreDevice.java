/*
 * Polls a device on its own thread and, unless the device is inactive, runs it under its lock and
 * reports the outcome. The constructor shares static configuration across all instances and checks
 * the FileStore directory before the thread starts. Configuration is read under the class lock
 * when ConfigManager reports the stored load time as stale. Devices send progress notes through
 * several alias methods, and every one of them forwards to appendLog.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;

/** FileStoreDevice.java is an implementation of DevicePoller that receives  */
/** Devices and stores them in the FileStore directory.                     */
final class FileStoreDevice extends DevicePoller
{
  private static final int CONFIG_CODE_BASE = 54000;
  
  /**
   * Literal prefix SW plus at least two digits, so poller 7 is named SW07 and poller 123 is named
   * SW123.
   */
  private static final DecimalFormat deviceIdFormat = new DecimalFormat("SW00");

  private DeviceBase currentDevice;
  
  private static Date configLoadedAt = new Date(0L);
  
  private static String notifyCommError2 = "no";
  
  static String fileStorePath = "FileStore";

  @Override
  public final void onDevice(Device deviceNew)
  {
    currentDevice = (DeviceBase)deviceNew;

    //Only devices whose low status bits are neither 0 nor 3 are polled
    if ((currentDevice.getStatusFlags() & 0xf) == 0 || (currentDevice.getStatusFlags() & 0xf) == 3)
    {
      Logger.log(CONFIG_CODE_BASE + 100,"Device No Longer Active");
      return;
    }
    
    final int result = currentDevice.runLocked(this);
    
    // Any result other than 2 resets the poll timer interval to -1, including result 4, which is
    // handled next.
    if (result != 2)
      currentDevice.pollTimer.setInterval(-1);

    if (result == 4)
    {
      currentDevice.updateStatus(15,result);
      currentDevice.setFieldValue(5,currentDevice.getFieldString(-12));
      
      return;
    }

    sendReport(result,currentDevice.getFieldString(-12),currentDevice.getFieldString(-13));
  }

  /** Construct a Device Poller that stores the Device information to documents saved to a filer. */
  FileStoreDevice(final int i)
  {
    super(i);

    if(ConfigManager.isBeforeLoad(configLoadedAt))
      synchronized (FileStoreDevice.class)
      {
        Logger.log(CONFIG_CODE_BASE + 145,"Reading Configuration");

        configLoadedAt = new Date();

        // Each key falls back to the current static value when ConfigManager has none for it.
        notifyCommError2  = ConfigManager.getStringOrDefault("NotifyCommError",notifyCommError2);
        fileStorePath     = ConfigManager.getStringOrDefault("FileStore",fileStorePath);
      }
    
    threadName = deviceIdFormat.format(i);
    sink = PollControl.wctlInstance;


    //Ensure the FileStorePath exists   
    File fsTest = new File(fileStorePath);
    
    String strError = null;
    
    // A missing directory is created one level deep with mkdir, while an existing plain file with
    // that name fails the isDirectory test instead.
    if (!fsTest.exists() && !fsTest.mkdir())
    {
      strError = " *** CANNOT START [" + threadName + "] FileStore Directory Invalid: " + fileStorePath;
    }

    else if (!fsTest.isDirectory())
    {
      strError = " *** CANNOT START [" + threadName + "} FileStore NOT a Directory! " + fileStorePath;
    }
    
    lastActivity = i + 458752;

    // If the directory check failed, no thread is started and the poller only logs the error.
    if (strError == null)
      startThread();
    else
      Logger.log(CONFIG_CODE_BASE + 600,strError);
  }

  private static void reloadConfig()
  {
    if (!ConfigManager.isBeforeLoad(configLoadedAt))
      return;

    synchronized (FileStoreDevice.class)
    {
      Logger.log(CONFIG_CODE_BASE + 145,"Reading Configuration");

      configLoadedAt = new Date();

      notifyCommError2  = ConfigManager.getStringOrDefault("NotifyCommError",notifyCommError2);
      fileStorePath     = ConfigManager.getStringOrDefault("FileStore",fileStorePath);
    }
  }

  // The devices note their progress in the poll log under these names.
  final void notifyState(String code) { appendLog(code); }
  final void onProgress(String code) { appendLog(code); }
  final void queueAction(String code) { appendLog(code); }
  final void report(String code) { appendLog(code); }
  final void record(String code) { appendLog(code); }
  final void add(String code) { appendLog(code); }
  final void addNote(String code) { appendLog(code); }
  final void sendStatus(String code) { appendLog(code); }
  final void reportStatus(String code) { appendLog(code); }
}
