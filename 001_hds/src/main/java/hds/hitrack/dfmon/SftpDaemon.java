package hds.hitrack.dfmon;

import melbevan.Certificate;
import melbevan.Sftpserver;
import melbevan.SftpserverConnectedEvent;
import melbevan.SftpserverConnectionRequestEvent;
import melbevan.SftpserverDirCreateEvent;
import melbevan.SftpserverDirListEvent;
import melbevan.SftpserverDirRemoveEvent;
import melbevan.SftpserverDisconnectedEvent;
import melbevan.SftpserverErrorEvent;
import melbevan.SftpserverEventListener;
import melbevan.SftpserverFileCloseEvent;
import melbevan.SftpserverFileOpenEvent;
import melbevan.SftpserverFileReadEvent;
import melbevan.SftpserverFileRemoveEvent;
import melbevan.SftpserverFileRenameEvent;
import melbevan.SftpserverFileWriteEvent;
import melbevan.SftpserverGetAttributesEvent;
import melbevan.SftpserverResolvePathEvent;
import melbevan.SftpserverSSHStatusEvent;
import melbevan.SftpserverSSHUserAuthRequestEvent;
import melbevan.SftpserverSetAttributesEvent;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;

/**
 * Listener for the SFTP server. A login is accepted only when the user name matches a session
 * created through createSession and the password matches that session's code. Each user is then
 * confined to the session's directory.
 */
final class SftpDaemon implements SftpserverEventListener
{
  
  /**
   * Log codes are offsets from this base: +100 for startup, +401 for event traces and +600 for
   * failures.
   */
  private static final int LOG_CODE_BASE = 70000; //Starting log message code

  /**
  * Singleton instance of the daemon. Normally only one SFTP listener is created.
  */
  static SftpDaemon instance = null;
  
  /**
  * Last config load time used to determine when settings are reloaded
  */
  private static Date configTime = new Date(0);

  /**
  * Root directory for SFTP location.
  * Set from configuration.
  */
  private static String rootDirectory = "FileStore";

  /**
  * Root directory for SFTP SSH certificate used with daemon.
  * Set from configuration.
  */
  private static String libraryDir = "library";
  
  /**
  * Address information for running the daemon.
  */
  private static String bindAddress = "-any-";
  
  /**
  * SFTP server created when daemon is running.
  */
  private Sftpserver server;
  
  /**
  * Map of all currently open sessions.
  */
  private HashMap sessions = new HashMap();

  //Construct a daemon on provided address
  private SftpDaemon(String addr)
  {
    // The listener is added first and listening is turned on last, so no client is served before
    // the host, root directory and certificate are set.
    server = new Sftpserver(ConfigManager.buildKey(0x03));
    try
    {
      server.addSftpserverEventListener(this);
      server.config("ServerSSHVersionString=SSH-2.0-Example Monitor SSH Daemon");
      server.config("UseDaemonThreads=true");
      server.setLocalHost(addr);
      server.setDefaultAuthMethods("password");
      server.setRootDirectory(rootDirectory);
      server.setSSHCert(new Certificate(4, libraryDir+File.separator+"certsftpd.cer", ConfigManager.getStringOrDefault("SftpdCertPassword", "CHANGE_ME"), "htmsftpd"));
      
      server.setListening(true);
      Logger.log(LOG_CODE_BASE+100,"SftpD Started on "+addr);
    }
    
    catch (java.util.TooManyListenersException ex)
    {
      Logger.log(LOG_CODE_BASE+600, "Too Many Listeners");
    }
    catch (melbevan.MelbeVanException ex)
    {
      Logger.log(LOG_CODE_BASE+600,"SftpD setup failed - "+ex);
    }
  }
  
  /**
  * Create a session for a device/job with an reference string.
  * Replaces/creates reference string value in hashmap, note value is job object.
  * Normally referenced when authentication is requested
  * @param owner Device that owns the job for this session
  * @param ref String used to key the specific session
  * @return Job created for this request
  */
  static Job createSession(Device owner, String ref)
  {
    // Sessions are keyed by the job's label. SSHUserAuthRequest looks them up by the SSH user
    // name, so a client must log in with that label.
    Job jb = new Job(owner, ref);
    // With no daemon running, the job is still returned but is not registered, so no SFTP login
    // can match it.
    if (instance == null) return jb;
    if (instance.sessions.containsKey(jb.label)) 
      instance.sessions.remove(instance.sessions.get(jb.label));
    // put replaces any entry with the same label, so only the latest job for a label can log in.
    instance.sessions.put(jb.label, jb);
    return jb;
  }
  
  /**
  * Authenticate against a previously created SFTP session.
  * A session must exist for the reference and the credential must match it.
  * @param ref String reference that points to job for device/job
  * @param credential String password compared with the session's code
  * @return Owning device if the credential matches, otherwise null
  */
  private Device authenticate(String ref, String credential)
  {
    Job ss;
    // An unknown user or a null password gives null. The password must equal the code exactly,
    // including case.
    if ((ss = (Job)sessions.get(ref)) == null) return null;
    if (credential == null) return null;
    if (credential.equals(ss.code))
      return ss.owner;
    else return null;
  }

  /**
  * Resolve address in use for daemon to use as log data.
  * Will return ANY-address or the current address depending on bind-configuration.
  * @return Address in use for daemon display as log data
  */
  final String resolveHost()
  {
    // Any letter case of "-any-" reports the literal "-any-". Otherwise the server's bound local
    // host is reported.
    if ("-any-".equalsIgnoreCase(bindAddress)) return "-any-";
    else return server.getLocalHost();
  }

  /**
  * Start an instance of the SFTP daemon listening on the given interface
  * for the application to access during operations.
  */
  static void start()
  {
    //Loads interface address to be bound.
    if (ConfigManager.isBeforeLoad(configTime))
    {
      // These values must be read before the constructor runs, because it uses rootDirectory and
      // libraryDir. Each key falls back to the value already held.
      configTime = new Date();
      rootDirectory = ConfigManager.getStringOrDefault("FileStore", rootDirectory);
      libraryDir = ConfigManager.getStringOrDefault("Library", libraryDir);
      bindAddress = ConfigManager.getStringOrDefault("SftpdInterface", bindAddress);
    }
    
    //NOT_SET turns off the external interface
    if ("NOT_SET".equalsIgnoreCase(bindAddress)) return;
    
    //Let NetworkAddress determine the address to bind
    InetAddress[] addrs;
    // Only the first selected address is bound. If none is selected, no daemon is created and
    // instance keeps its previous value.
    if ((addrs = NetworkAddress.selectAddresses(bindAddress, null)).length > 0)
       instance = new SftpDaemon(addrs[0].getHostAddress());
  }
  
   private static void loadSettings()
  {
    if (ConfigManager.isBeforeLoad(configTime))
    {
      configTime = new Date();
      rootDirectory = ConfigManager.getStringOrDefault("FileStore", rootDirectory);
      libraryDir = ConfigManager.getStringOrDefault("Library", libraryDir);
      bindAddress = ConfigManager.getStringOrDefault("SftpdInterface", bindAddress);
    }
  }

  /**
  * Will remove a session from the hashmap.
   * @param sess Session to be removed from list
  */
  static void removeSession(Job sess)
  {
    // Removal uses the label, the same key createSession uses. A null job or a missing daemon is
    // ignored.
    if (sess == null) return;
    if (instance == null) return;
    if (instance.sessions != null && !instance.sessions.isEmpty())
      instance.sessions.remove(sess.label);
  }

  /**
   * Only listening is turned off. The instance and its sessions remain, so createSession still
   * registers jobs.
   */
  static void stop()
  {
    try
    {
      if (instance != null)
        instance.server.setListening(false);
    }
    catch (Exception ex)
    {
      // Any exception is logged and not rethrown, so the caller's shutdown continues.
      Logger.log(LOG_CODE_BASE+600, "FAILED TO STOP SFTPD LISTENING");
    }
  }

  @Override
  public final void connected(SftpserverConnectedEvent event) 
  {
    Logger.log(LOG_CODE_BASE+401, ByteUtils.format("Connected ID[%s] - %s - Status(%d)", 
      event.connectionId, event.description, event.statusCode));
  }
  
  @Override
  public final void connectionRequest(SftpserverConnectionRequestEvent event) 
  { }
  
  @Override
  public final void dirCreate(SftpserverDirCreateEvent event) 
  { 
    Logger.log(LOG_CODE_BASE+401, "Directory Create Event!"); 
  }
  
  @Override
  public final void dirList(SftpserverDirListEvent event) 
  { 
    Logger.log(LOG_CODE_BASE+401, ByteUtils.format("DirList on [%s] on %s for User %s", 
      event.connectionId, event.path, event.user)); 
  }
  
  @Override
  public final void dirRemove(SftpserverDirRemoveEvent event) 
  { }
    
  @Override
  public final void disconnected(SftpserverDisconnectedEvent event) 
  { 
    Logger.log(LOG_CODE_BASE+401,ByteUtils.format("Disconnect ID[%s] - %s - Status(%d)", 
      event.connectionId, event.description, event.statusCode)); 
  }
  
  @Override
  public final void error(SftpserverErrorEvent event) 
  { 
    Logger.log(LOG_CODE_BASE+401, ByteUtils.format("ERROR ID[%s] - %s - Code(%d)", 
      event.connectionId, event.description, event.errorCode)); 
  }
  
  @Override
  public final void fileClose(SftpserverFileCloseEvent event) 
  { 
    Logger.log(LOG_CODE_BASE+401, ByteUtils.format("File-Close on [%s] on %s[%s] Status %d", 
      event.connectionId, event.path, event.handle, event.statusCode)); 
  }
  
  @Override
  public final void fileOpen(SftpserverFileOpenEvent event) 
  {
    // Each set flag bit appends its label in bit order. For example, flags 0x0A yield "Write
    // Create ".
    StringBuilder sb = new StringBuilder();
    if ((event.flags & 1)!=0) sb.append("Read ");
    if ((event.flags & 2)!=0) sb.append("Write ");
    if ((event.flags & 4)!=0) sb.append("Append ");
    if ((event.flags & 8)!=0) sb.append("Create ");
    if ((event.flags & 0x10)!=0) sb.append("Trunc ");
    if ((event.flags & 0x20)!=0) sb.append("Excl ");
    String flags = sb.toString();
    sb.setLength(0);
    // Type codes outside 1 to 9 keep "Unknown". Code 5 logs as "UNKNOWN".
    String type="Unknown";
    switch (event.fileType)   
    {
      case 1: type = "Regular"; break;
      case 2: type = "Directory"; break;
      case 3: type = "SymLink"; break;
      case 4: type = "Special"; break;
      case 5: type = "UNKNOWN"; break;
      case 6: type = "Socket"; break;
      case 7: type = "Char"; break;
      case 8: type = "Block"; break;
      case 9: type = "FIFO"; break;
    }
    String evPath = event.path;
    // One leading slash is dropped for the log text only. event.path is left unchanged.
    if (evPath.startsWith("/")) evPath = evPath.substring(1);
    Logger.log(LOG_CODE_BASE+401, ByteUtils.format("File Open [%s] %s/%s(%X) Perm(%X) Size(%d) '%s' u:%s", event.connectionId, flags, type, event.desiredAccess,
      event.filePermissions, event.fileSize, evPath, event.user));
    Logger.log(LOG_CODE_BASE+401, ByteUtils.format("Open Attr(%X/%X)%s Gr/Own(%s,%s)", event.fileAttribBits, event.fileAttribBitsValid, 
      event.otherAttributes, event.fileGroup, event.fileOwner));
  }  
  
  @Override
  public final void fileRead(SftpserverFileReadEvent event) 
  { 
    Logger.log(LOG_CODE_BASE+401, ByteUtils.format("File Read on [%s] on %s for User %s", 
      event.connectionId, event.handle, event.user));
      // Read, remove and rename each end by setting statusCode to 8 after logging the request.
      event.statusCode = 8;
  }
  
  @Override
  public final void fileRemove(SftpserverFileRemoveEvent event) 
  { 
    Logger.log(LOG_CODE_BASE+401, ByteUtils.format("File Delete on [%s] %s for User %s", 
      event.connectionId, event.path, event.user));
      event.statusCode = 8;
  }
  
  @Override
  public final void fileRename(SftpserverFileRenameEvent event) 
  { 
    Logger.log(LOG_CODE_BASE+401, ByteUtils.format("File Rename on [%s] %s to %s for User %s", 
      event.connectionId, event.path, event.newPath, event.user));
      event.statusCode = 8;
  }
  
  @Override
  public final void fileWrite(SftpserverFileWriteEvent event) 
  { 
  }
  
  @Override
  public final void getAttributes(SftpserverGetAttributesEvent event) 
  { 
    Logger.log(LOG_CODE_BASE+401,ByteUtils.format("Get Attributes on [%s] U:%s P:%s F:%X SZ:%d FT:%X", 
      event.connectionId, event.user, event.path, event.flags, event.fileSize, event.fileType)); 
  }
  
  @Override
  public final void resolvePath(SftpserverResolvePathEvent event) 
  { 
    Logger.log(LOG_CODE_BASE+401, ByteUtils.format("Resolve Path on [%s]-%s U:%s F:%X to %s", 
      event.connectionId, event.originalPath, event.user, event.controlFlags, event.realPath)); 
  }
  
  @Override
  public final void setAttributes(SftpserverSetAttributesEvent event) 
  { 
    Logger.log(LOG_CODE_BASE+401,ByteUtils.format("Set Attributes on [%s] U:%s P:%s SZ:%d FT:%X", event.connectionId, event.user, event.path, 
      event.fileSize, event.fileType)); 
  }
   
  @Override
  public final void SSHStatus(SftpserverSSHStatusEvent event)
  { }
  
  @Override
  public final void SSHUserAuthRequest(SftpserverSSHUserAuthRequestEvent event) 
  {
    //Password is masked so it never reaches the log
    Logger.log(LOG_CODE_BASE+401, ByteUtils.format("AuthRequest  [%s] AM:%s AP:%s S:%s U:%s HD:%s",
        event.connectionId, event.authMethod, "********", event.service, event.user, event.homeDir));
    // The request is rejected unless every check below passes. availableMethods tells the client
    // to retry with a password.
    event.accept = false;
    event.availableMethods = "password";
    if (!event.authMethod.equalsIgnoreCase("password")) return;
    if (authenticate(event.user, event.authParam) == null) return;
    event.accept = true; 
    
    //If an authorized sftp session was found, set directory for the user.
    Job ss;
    // This uses the same key authenticate just matched, so the job found is the one that was
    // authorised.
    if (((ss = (Job)sessions.get(event.user))) != null)
    {
      String sPath;
      // A separator is inserted only when the description lacks a leading one. For example, root
      // "FileStore" and "dev1" give "FileStore/dev1" where the separator is "/".
      if (ss.description.charAt(0) != File.separatorChar)
        sPath = rootDirectory+File.separator+ss.description;
      else sPath = rootDirectory+ss.description;
      File dif = new File(sPath);
      // An existing path is used as it is. If the path is missing and cannot be created, the
      // acceptance granted above is withdrawn.
      if (!dif.exists() && !dif.mkdirs())
      {
        Logger.log(LOG_CODE_BASE+600, "Unable to create directory path: "+ss.description);
        event.accept = false;
        return;
      }
      // homeDir receives the description alone, not the joined path built above.
      event.homeDir = ss.description;
    }
    
    //Restrict User to home directory
    try 
    {
      // This is reached only for accepted logins and applies per connection id. A failure here is
      // ignored and does not withdraw the acceptance.
      server.config("RestrictUserToHomeDir["+event.connectionId+"]=true");
    }
    catch (melbevan.MelbeVanException ex) 
    { }
  }
}
