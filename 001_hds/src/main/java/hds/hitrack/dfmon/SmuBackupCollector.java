package hds.hitrack.dfmon;

import java.util.Date;

/**
 * Walks all devices and logs on by SSH to each selected service node. This happens only when the
 * "SmuCollect" setting contains "backups".
 */
final class SmuBackupCollector
{  
  private final static int LOG_CODE_BASE = 67000; //Starting code for log records

  /**
  * Singleton instance for application.
  */
  private static SmuBackupCollector instance = null;
  
  /**
  * Last config load time used to determine when to load config
  */
  private static Date configTime = new Date(0);

  /*
  * True if backups are allowed to be collected (yes=fetch).
  */
  private static boolean backupsAllowed = false;
  
  private HsmuDumpFetch currentNode; //Current node iteration is looking at
  private SshSession sshClient;     //Client used for this iteration

  private SmuBackupCollector()
  {
  }
 
  private static void init()
  {
  }
  
  private static void createInstance()
  {
    if (instance == null) instance = new SmuBackupCollector();
  }
  
  /** Started once with the pollers: collects in its own thread when "SmuCollect" holds "backups". */
  static void start()
  {
    loadConfig();
    if (backupsAllowed)
    {
      createInstance();
      new Thread(instance::collectBackups, "SMUB").start();
    }
  }

  private boolean connectToNode()
  {
    Credentials crd;
    // Credentials are looked up by node field 19. Nodes with no credentials, or with a type other
    // than 10, return false without connecting.
    if ((crd = SecurityRegistry.findCredentials(currentNode.getFieldString(19))) != null)
    {
      if (crd.getType() == 10)
      {
        //Service interface host on the SSH port
        IpAddressPort sip = new IpAddressPort(currentNode.getInterface(1).getHost(), 22);
          
        // The host comes from interface 1 of the node. The port is always 22.
        sshClient = new SshSession(sip.host, sip.port);
        sshClient.setDebug(ConfigManager.getSetting(4096));

        //Connect and logon with user id (1) and password (2)
        if (sshClient.logOn(crd.getField(1),
          crd.getField(2)))
          return true;
      }
    }
    
    return false;
  }
  
  private static void loadConfig()
  {
    if (ConfigManager.isBeforeLoad(configTime))
    {
      configTime = new Date();
      
      //Get run key string used to check support for collection options.
      String smuOptions = ConfigManager.getStringOrDefault("SmuCollect", ""); 
      smuOptions = smuOptions.toLowerCase();
      // The match ignores case and accepts any substring, so "Backups,logs" enables collection. An
      // absent setting reads as "" and disables it.
      backupsAllowed = smuOptions.indexOf("backups") >= 0;
    }
  }

  private void collectBackups()
  {
    try
    {
      //Load collection options from config.
      if (ConfigManager.isBeforeLoad(configTime))
      {
        configTime = new Date();
        String smuOptions = ConfigManager.getStringOrDefault("SmuCollect", ""); 
        smuOptions = smuOptions.toLowerCase();
        backupsAllowed = smuOptions.indexOf("backups") >= 0;
      }

      if (!backupsAllowed)
      {
        // While disabled, every call logs this message and returns without visiting devices.
        Logger.log(LOG_CODE_BASE+101, "SMU Backup Collection Not Allowed");
        return;
      }
      
      Logger.log(LOG_CODE_BASE+102, "SMU Backup Collection STARTING");

      //Find node to iterate
      DeviceBase d = (DeviceBase)DeviceBase.firstDevice(); 
      while (d != null)
      {
        //Service nodes other than type 3
        if (((d.getStatusBits() & 0xff0) == 128)
          &&((d.getStatusBits() & 0xf) != 3))
        {
          // Only types with 128 in bits 4 to 11 and a low nibble other than 3 are visited. For
          // example, 0x081 passes and 0x083 does not. A visited device that is not an
          // HsmuDumpFetch throws here and ends the walk.
          currentNode = (HsmuDumpFetch)d;

          //Connect and logon, then end the session
          if (connectToNode())
            sshClient.logOff();
        }
        
        //Get next device
        d = (DeviceBase)d.nextDevice();
      }
      Logger.log(LOG_CODE_BASE+103, "SMU Backup Collection ENDING");
    }
    
    catch (Exception ex)
    {
      // Any exception stops the walk for all remaining devices and is only logged.
      Logger.log(LOG_CODE_BASE+604, "Unhandled Exception in SMU Backup Collection: "+ex);
    }
  }
}
