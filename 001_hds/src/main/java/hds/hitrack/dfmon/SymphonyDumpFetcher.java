/*
 * Fetches diagnostic dump files from a storage device and stores them locally through DumpWriter.
 * The constructor picks the device's dump identity and address, and startThread runs the rest on a
 * thread through run. run looks up credentials and calls fetchDumpLog, which chooses a telnet menu
 * dialog by device type. That dialog either creates a dump or lists trace files, putting the
 * remote names in dumpFiles. fetchDumpFiles or zipAndFetchDumps then pull those names over FTP.
 * The telnet session, FTP client, dumpFiles, progressListener and statusMessage are shared
 * instance state, so startThread must come before getId, and a dialog must fill dumpFiles before
 * either fetch method reads it.
 */
package hds.hitrack.dfmon;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Vector;

/**
 * Fetches dumps from a device. It logs on by telnet to create or list the dump files, then
 * downloads them by FTP. The work runs on a daemon thread that startThread starts.
 */
final class SymphonyDumpFetcher implements RpcTask {
  /**
   * Every Logger code in this class is this base plus an offset; for example, 62000 + 516 gives
   * 62516 for an unsupported device type.
   */
  private static final int errorCodeBase = 62000;

  private static final String threadNamePrefix = "SDF";
  /**
   * Static, so every fetcher draws the next letter from one shared counter; startThread wraps it
   * back to 'A' once it passes 'Z'.
   */
  private static char threadNameSuffix = 'A';

  private TelnetSession telnetSession;
  private FtpClient transferClient;
  private Thread fetchThread;
  private String threadName;
  private int deviceType;
  private Device device;
  /**
   * Stays null until one of the telnet dialogs finds at least one remote dump name; the FTP
   * methods read it afterwards.
   */
  private String[] dumpFiles;
  private String targetAddress;
  private String telnetId;
  /**
   * Set in run from telnetId; index 0 of getCredentials gives telnet credentials and index 1 gives
   * FTP credentials, each as user name then password.
   */
  private SecuritySymphony credentialProvider;
  /**
   * Cleared when the identity is "None" or no address is found; run then returns before any
   * session is opened.
   */
  private boolean dumpAllowed;
  /**
   * Starts as "Unknown"; fetchDumpLog replaces it with a generic failure text only while it is
   * still "Unknown", so a specific reason such as the firmware check survives; run hands it to
   * blade devices.
   */
  private String statusMessage;

  /**
   * Assigned at the start of fetchDumpLog; every status update checks it for null, because a fetch
   * may run with no matching request.
   */
  private DumpFetchRequest progressListener=null;

  SymphonyDumpFetcher(int deviceTypeIn, Device devIn)
  {
      dumpAllowed = true;
      deviceType = deviceTypeIn;
      device = devIn;
      statusMessage = "Unknown";

      // Types 320, 1000 and 2000 read the identity from field 20, and types 500 and 2500 read it
      // from field 23; any other type gets null and is logged.
      switch(deviceType)
      {
          case 320:
          case 1000:
          case 2000:
              telnetId = device.getFieldString(20);
              break;
          case 500:
          case 2500:
              telnetId = device.getFieldString(23);
              break;
          default:
              telnetId = null;
              Logger.log(errorCodeBase + 516, "Device Type Not Supported: " + deviceType);
      }

      // A null or empty identity becomes "None", which the next check treats as disabled, so an
      // unset identity and an explicit "None" end the same way.
      if(! ((telnetId != null) && (telnetId.length() > 0)))
          {
              telnetId = "None"; // dump username/password is not set
          }
      if("none".equalsIgnoreCase(telnetId)) // credentials explicitly set to 'None'
          {
              dumpAllowed = false;
          }

      // A missing interface or address raises NullPointerException here; catching it disables the
      // fetch instead of failing construction.
      try
      {
          targetAddress = device.getInterface(1).getAddress();
      }
      catch(java.lang.NullPointerException ne)
      {
          Logger.log(errorCodeBase + 601, "NO TARGET ADDRESS");
          dumpAllowed = false;
      }
  }

  @Override
  public final boolean isRunning()
  {
      return false;
  }

  @Override
  public final boolean isReady()
  {
      // False until startThread has created the thread.
      if(fetchThread == null)
      {
          return false;
      }

      if(! fetchThread.isAlive())
      {
          return true;
      }

      return false;
  }

  /**
   * Used for device types 500, 2500 and 2000. Logs on by FTP with the index 1 credentials, then
   * downloads each name in dumpFiles into its own .dmp writer at that writer's file name. Returns
   * false if the logon fails or if any download fails, but a failed file does not stop the loop.
   */
  private boolean fetchDumpFiles()
  {
      if(progressListener != null)
      {
          progressListener.setStatus(3);
      }

      boolean retVal = true;
      String[] credentials = credentialProvider.getCredentials(1, deviceType); // FTP credentials
      transferClient = new FtpClient(targetAddress);
      if(transferClient.logOn(credentials[0], credentials[1]))
      {
          // Both dialogs that lead here store exactly one name, so this loop normally runs once.
          for(int f=0; f<dumpFiles.length; ++f)
          {
              DumpWriter outFile = new DumpWriter(device, "<siteid>_<serial>_<timestamp>_<unique>_<modreport><srnum>.dmp", 'D');
              outFile.setTitle(0, "Support Dump Fetch");

              outFile.open(device.getDeviceIndex(), device.periodicType, 0);
              transferClient.enableOverwrite();

              // finish runs before the download, and only when a progress request exists.
              if(progressListener != null)
              {
                  outFile.finish();
              }
              if(transferClient.downloadFile(outFile.getFileName(6), dumpFiles[f]))
              {
                  outFile.close();
                  // The remote copy is deleted only after a successful download, so a failed
                  // transfer leaves the dump on the device.
                  transferClient.deleteRemoteFile(dumpFiles[f]);
              }
              else
              {
                  outFile.close();
                  retVal = false;
              }
          }

          // Reached only after a successful logon, so logOff is never sent without one.
          transferClient.logOff();

          if(progressListener != null)
          {
              progressListener.setStatus(4);
          }
      }
      else
      {
          retVal = false;
      }

      return retVal;
  }

  /**
   * Used for device types 320 and 1000. Downloads each listed file to a bare local name and copies
   * it into one zip writer in 4096-byte chunks. It then deletes the local copy. retVal becomes
   * true once any single file is packed, so partial success returns true.
   */
  private boolean zipAndFetchDumps()
  {
      String dumpname;
      BufferedInputStream inStream = null;
      DumpWriter outFile = null;
      boolean retVal = false;
      try
      {
          if(progressListener != null)
          {
              progressListener.setStatus(3);
          }

          // An empty list skips everything: no FTP logon, and the method returns false.
          if(dumpFiles.length > 0)
          {
              // For a name such as "trace-01.log", dotpos is 5 and extpos is 8, so dumpname
              // becomes "mm-01.dmp". A name with no '-' before its '.' makes substring throw, and
              // that exception reaches the RuntimeException handler in run.
              int dotpos = dumpFiles[0].indexOf('-');
              int extpos = dumpFiles[0].indexOf('.');
              dumpname = "mm" + dumpFiles[0].substring(dotpos, extpos) + ".dmp";

              byte[] buf = new byte[4096]; // Transfer buffer
              int len;

              retVal = false;
              String[] credentials = credentialProvider.getCredentials(1, deviceType); // FTP credentials
              transferClient = new FtpClient(targetAddress);
              if(transferClient.logOn(credentials[0], credentials[1]))
              {
                  // A single zip writer ('P') collects every file. It is created only after logon,
                  // which is what lets the finally block tie logoff to a non-null writer.
                  outFile = new DumpWriter(device, "<siteid>_<serial>_<timestamp>_<unique>_<modreport><srnum>.zip", 'P');
                  outFile.setTitle(0, "Support Dump Fetch");

                  for(int f=0; f<dumpFiles.length; ++f)
                  {
                      // localDumpName strips any directory part, so each download lands under its
                      // bare name. Names that reduce to empty, "." or ".." are logged and skipped.
                      String localName = localDumpName(dumpFiles[f]);
                      if(localName == null)
                      {
                          Logger.log(errorCodeBase + 614, "Invalid Dump Filename: " + dumpFiles[f]);
                          continue;
                      }
                      if(transferClient.downloadFile(localName, dumpFiles[f]))
                      {
                          // The remote file is deleted right after the download, before its bytes
                          // are copied into the zip.
                          transferClient.deleteRemoteFile(dumpFiles[f]); // try to delete it now

                          // open input file
                          outFile.beginFile(localName, null);
                          inStream =  new BufferedInputStream(new FileInputStream(localName));

                          // read returns -1 at end of stream; the > 0 test stops there.
                          while((len=inStream.read(buf)) > 0)
                          {
                              outFile.write(buf, 0, len);
                          }
                          inStream.close();
                          // Clearing the reference tells the finally block that this stream is
                          // already closed.
                          inStream = null;
                          retVal = true;

                          // A failed local delete is only logged; it does not change the result.
                          File f1 = new File(localName);
                          if(! f1.delete())
                          {
                              Logger.log(errorCodeBase + 613, "FAILED TO DELETE LOCAL COPY OF DUMP FILE: " + dumpFiles[f]);
                          }
                      }
                  }

                  transferClient.logOff();

                  if(progressListener != null)
                  {
                      outFile.finish();
                  }

                  outFile.close();
                  // Nulling the writer here keeps the finally block from logging off and closing a
                  // second time on the normal path.
                  outFile = null;

                  if(progressListener != null)
                  {
                      progressListener.setStatus(4);
                  }
              }
          }
      }
      catch(java.io.FileNotFoundException fnfe)
      {
          retVal = false;
          Logger.log(errorCodeBase + 614, "File Not Found! " + fnfe);
      }
      catch(java.io.IOException ioe)
      {
          retVal = false;
          Logger.log(errorCodeBase + 615, "IO Exception while creating Dump ZipFile: " + ioe);

          if(progressListener != null)
          {
              progressListener.setStatusWithMessage(5, "TransferFailed", "IOException");
          }
      }
      finally
      {
          try
          {
              if(inStream != null)
              {
                  inStream.close();
              }
          }
          catch(java.io.IOException ioe)
          {
              Logger.log(errorCodeBase + 600, "IO ERROR FINALLY! " + ioe);
          }
          // A non-null writer here means an exception came after logon, so the logoff and close
          // that the normal path skipped happen here.
          if(outFile != null)
          {
              transferClient.logOff();
              outFile.close();
          }
      }

      return retVal;
  }

  /**
   * Backslashes become '/' so Windows-style separators also split the path; for example,
   * "a\\b\\c.log" gives "c.log". A bare ".." is rejected and returns null.
   */
  private static String localDumpName(String remoteName)
  {
      String name = new File(remoteName.replace('\\', '/')).getName();
      if(name.length() == 0 || name.equals(".") || name.equals(".."))
      {
          return null;
      }
      return name;
  }

  @Override
  public final long getId()
  {
      // threadName is set only by startThread, so startThread must run before this.
      char suffix = threadName.charAt(threadName.length()-1);

      long id = 3407872+(suffix-'A');
      return id;
  }

  @Override
  public final void run()
  {
      // A disallowed fetch returns before registerThread, so register and remove stay paired.
      if(! dumpAllowed)
      {
          Logger.log(errorCodeBase + 107, "Dump access NOT ALLOWED for this device");
          return;
      }

      HitDFmon.instance.registerThread(this);
      Logger.log(errorCodeBase + 105, "Symphony Dump Fetch Thread Started TelnetId: '" + telnetId + "' Device: " + device);
      try
      {
          // The registry entry must be a SecuritySymphony; any other type throws
          // ClassCastException, which the handler below catches.
          credentialProvider = (SecuritySymphony) SecurityRegistry.lookup(telnetId);
          if(fetchDumpLog())
          {
              Logger.log(errorCodeBase + 112, "Log Successfully Fetched");
          }
      }
      catch(RuntimeException re)
      {
          Logger.log(errorCodeBase + 608, re, "SYMPHONY DUMP FETCH THREAD EXCEPTION !" + re);
      }

      Logger.log(errorCodeBase + 106, "Symphony Dump Fetch Thread Stopping");
      HitDFmon.instance.removeThread();
      // fetchDumpLog already disconnects on its normal path; this check covers a RuntimeException
      // thrown before it got that far.
      if(telnetSession != null)
      {
          telnetSession.disconnect();
      }
      telnetSession = null;
      transferClient = null;
      fetchThread = null;

      // Only the blade types 500 and 2500 receive the status text, through a cast to
      // BladeDumpDevice.
      if((deviceType == 500 || deviceType == 2500) && device != null)
      {
          ((BladeDumpDevice) device).setDumpFetchStatus(statusMessage);
      }
  }

  @Override
  public final boolean startThread()
  {
      try
      {
          // The suffix is read and then incremented. A suffix of 'Z' names the thread "SDFZ" and
          // leaves '[', which the check below resets to 'A'.
          threadName = threadNamePrefix + threadNameSuffix++;
          fetchThread = new Thread(this, threadName);
          if(threadNameSuffix > 'Z')
          {
              threadNameSuffix = 'A';
          }

          // As a daemon, a fetch still in progress does not keep the JVM alive.
          fetchThread.setDaemon(true);
          fetchThread.start();
          Logger.log(errorCodeBase + 109, "Created Symphony Dump-Fetch Thread [" + threadName + "]");
      }
      catch(IllegalThreadStateException tse)
      {
          Logger.log(errorCodeBase + 610, "FAILED TO START SYMPHONY DUMP-FETCH THREAD " + tse);
          return false;
      }
      return true;
  }

  private boolean fetchDumpLog()
  {
      progressListener = CentralDumpFetch.instance.findDumpRequest(device);
      String[] credentials = credentialProvider.getCredentials(0, deviceType); // telnet credentials
      telnetSession = new TelnetSession(targetAddress);

      boolean retVal = false;

      switch(deviceType)
      {
          case 320:
          case 1000:
              if(listTraceFiles(credentials[0], credentials[1]))
              {
                  retVal = zipAndFetchDumps();
              }
              break;
          case 500:
          case 2500:
              // fetchDumpFiles runs only if logonAndLocateDump returned true, meaning dumpFiles
              // holds a name.
              retVal = (logonAndLocateDump(credentials[0], credentials[1]) && fetchDumpFiles());
              if(retVal)
              {
                  statusMessage = "Successful Fetch completed at " + StringUtil.formatDate(new Date(), StringUtil.DATE_FORMAT);
              }
              else
              {
                  if(statusMessage.equals("Unknown"))
                  {
                      statusMessage = "Failed to fetch dump";
                  }
              }
              break;
          case 2000:
              retVal = (logonAndParseDumpName(credentials[0], credentials[1]) && fetchDumpFiles());
              break;
          default:
              Logger.log(errorCodeBase + 600, "Invalid Type! " + deviceType);
      }

      // The telnet session is disconnected only here, after the FTP transfer has returned,
      // whatever the outcome.
      telnetSession.disconnect();
      telnetSession = null;

      return retVal;
  }

  /**
   * Logs on through the shell prompts, then for type 500 checks the firmware level. It then runs
   * the export command and waits up to 1200 for the prompt. Success needs both "S0000 : " and the
   * file-name marker in the reply.
   */
  private boolean logonAndLocateDump(String username, String password)
  {
      String exitDialog = "login: ";
      String loginDialog = "Password: ";
      String promptDialog = "$ ";
      String msg;

      // indicate first step of dump is about to happen
      if(progressListener != null)
      {
          progressListener.setStatus(2);
      }

      if(telnetSession.waitFor(exitDialog))
      {
          if(telnetSession.sendCommandWithTimeout(username, loginDialog, 10))
          {
              if(telnetSession.sendCommandWithTimeout(password, promptDialog, 10))
              {
                  // firmware check
                  if(deviceType == 500)
                  {
                      // The text after "Firmware Revision : " is compared with "A0240-C". If the
                      // marker is missing or the comparison is below zero, the method fails with
                      // status 5 and keeps the reason in statusMessage.
                      String verStr = "Firmware Revision : ";
                      msg = new String(telnetSession.getReceivedBytes());
                      int verPos = msg.indexOf(verStr);
                      if(verPos < 0 || BladeDumpDevice.compareFirmwareCheck(msg.substring(verPos+verStr.length()), "A0240-C") < 0)
                      {
                          statusMessage = "CB500 Firmware-Level Check Failed";
                          Logger.log(errorCodeBase + 516, statusMessage);
                          telnetSession.sendCommand("exit", "");
                          if(progressListener != null)
                          {
                              progressListener.setStatusWithMessage(5, "DumpFailed", statusMessage);
                          }
                          return false;
                      }
                  }

                  // Now try to request a dump
                  String cmd = "export log failure -F";
                  if(telnetSession.sendCommandWithTimeout(cmd, promptDialog, 1200))
                  {
                      cmd = "I0009 : File name is \"";
                      msg = new String(telnetSession.getReceivedBytes());
                      int idErrorPos1= msg.indexOf("S0000 : ");
                      int idErrorPos2 = msg.indexOf(cmd);

                      // The tests use > 0 rather than >= 0, so a marker at the very start of the
                      // reply is not accepted.
                      if(idErrorPos1 > 0 && idErrorPos2 > 0) // successful dump creation
                      {
                          if(progressListener != null) // indicate second step of dump is about to happen
                          {
                              progressListener.setStatus(7);
                          }
                          // The marker is 22 characters long. If it starts at 40, startFilename is
                          // 62, and with the closing quote at 69 the name is the 7 characters from
                          // 62 to 68.
                          int startFilename = msg.indexOf(cmd) + cmd.length();
                          int endFilename = msg.indexOf('\"',startFilename);
                          if(startFilename > cmd.length() &&
                                  endFilename > startFilename)
                          {
                              // store dump filename
                              dumpFiles = new String[1];
                              dumpFiles[0] = msg.substring(startFilename, endFilename);
                              Logger.log(errorCodeBase + 103, "Dump Filename: " + dumpFiles[0]);
                          }
                      }
                  }

                  // "exit" is sent whether or not a name was found.
                  telnetSession.sendCommand("exit", "");
                  // Returns true only when a dump name was found.
                  return dumpFiles != null;
              }
          }
      }

      // Reached when any of the login steps does not see its expected prompt.
      if(progressListener != null)
      {
          progressListener.setStatusWithMessage(5, "DumpFailed", "Logon Failed");
      }

      return false;
  }

  /**
   * For type 2000, logs on and walks the menus with S, DL, D and A. It confirms with Y and waits
   * up to 900 for "Hit enter key.". It then scans the received bytes backwards for the dump name.
   */
  private boolean logonAndParseDumpName(String username, String password)
  {
      String exitDialog = "login: ";
      String loginDialog = "Password: ";
      String promptDialog;

      // indicate first step of dump is about to happen
      if(progressListener != null)
      {
          progressListener.setStatus(2);
      }

      if(telnetSession.waitFor(exitDialog))
      {
          if(telnetSession.sendCommand(username, loginDialog))
          {
              promptDialog = "(P,SW,S,X) : ";
              if(telnetSession.sendCommand(password, promptDialog))
              {
                  promptDialog = "SVP>";
                  if(telnetSession.sendCommand("S", promptDialog))
                  {
                      promptDialog = ",[Q]) : ";
                      if(telnetSession.sendCommand("DL", promptDialog))
                      {
                          promptDialog = ",A=All,[Q=Quit]) : ";
                          if(telnetSession.sendCommand("D", promptDialog))
                          {
                              promptDialog = "Confirm? (Y,[N]) : ";
                              if(telnetSession.sendCommand("A", promptDialog))
                              {
                                  promptDialog = "Hit enter key.";
                                  if(telnetSession.sendCommandWithTimeout("Y", promptDialog, 900))
                                  {
                                      if(progressListener != null) // indicate second step of dump is about to happen
                                      {
                                          progressListener.setStatus(7);
                                      }
                                      // now parse buffer backwards for the dump filename
                                      byte[] dmp = ".dmp".getBytes();
                                      byte[] msg = "File name is \"".getBytes();

                                      byte[] buffer = telnetSession.getReceivedBytes();
                                      // matches counts down through ".dmp" and resets on any
                                      // mismatch. When '.' matches, the loop decrements once more,
                                      // so i ends one before the '.' and p = i + 4 lands on the
                                      // 'p'.
                                      int matches = dmp.length-1;
                                      int i, p;
                                      for(i=buffer.length-1; i>=0 && matches>=0; --i)
                                      {
                                          if(buffer[i] == dmp[matches])
                                          {
                                              --matches;
                                          } else {
                                              matches = dmp.length-1;
                                          }
                                      }

                                      if(matches < 0)
                                      {
                                          p = i + dmp.length; // store end of string
                                      } else {
                                          Logger.log(errorCodeBase + 502, "Dump Filename Not Found (extension)");
                                          if(progressListener != null)
                                          {
                                              progressListener.setStatusWithMessage(5, "DumpFailed", "Dump Filename Not Found (extension)");
                                          }
                                          return false;
                                      }

                                      matches = msg.length-1;
                                      // The search continues backwards from before ".dmp" for the
                                      // 14-byte marker, which ends in a quote. If 'F' matches at
                                      // index 7, i ends at 6, and 6 + 14 = 20 is the quote.
                                      for(; i>=0 && matches>=0; --i)
                                      {
                                          if(buffer[i] == msg[matches])
                                          {
                                              --matches;
                                          } else {
                                              matches = msg.length-1;
                                          }
                                      }
                                      if(matches < 0)
                                      {
                                          i = i + msg.length; // store START of string
                                      } else {
                                          Logger.log(errorCodeBase + 502, "Dump Filename Not Found (title)");
                                          if(progressListener != null)
                                          {
                                              progressListener.setStatusWithMessage(5, "DumpFailed", "Dump Filename Not Found (title)");
                                          }
                                          return false;
                                      }

                                      // now parse the dump filename from the received buffer
                                      dumpFiles = new String[1];
                                      // With the quote at 20 and p at 26, the name starts at 21
                                      // and is 26 - 20 = 6 bytes long, so "ab.dmp" is read
                                      // including its extension.
                                      dumpFiles[0] = new String(buffer, i+1, p-i);

                                      Logger.log(errorCodeBase + 103, "Dump Filename: " + dumpFiles[0]);

                                      // These steps leave the menus and log off; the method
                                      // returns true whether or not they succeed.
                                      if(telnetSession.sendCommand("", "")
                                              && telnetSession.sendCommand("Q", "SVP>")
                                              && telnetSession.sendCommand("EX", "(P,SW,S,X) : "))
                                      {
                                          telnetSession.sendCommand("X", "");
                                      }
                                      return true;
                                  }
                              }
                          }
                      }
                  }
              }
          }
      }

      return false;
  }

  /**
   * For types 320 and 1000, logs on and walks the menus with S, DL, 9 and 10. Type 1000 expects a
   * different menu prompt than 320. The names are read from the text after "Log files are created
   * as follows:".
   */
  private boolean listTraceFiles(String username, String password)
  {
      // indicate first step of dump is about to happen
      if(progressListener != null)
      {
          progressListener.setStatus(2);
      }

      String promptDialog;
      String loginPassDialog;
      if(deviceType == 1000)
      {
          loginPassDialog = "(0-10,12,[Q]) : ";
      }
      else
      {
          loginPassDialog = "(0-13,15,16,[Q]) : ";
      }

      boolean retResult = false;
      if(telnetSession.waitFor("Login:"))
      {
          if(telnetSession.sendCommand(username, "Password:"))
          {
              promptDialog = "PLEASE SELECT MENU:";
              if(telnetSession.sendCommand(password, promptDialog))
              {
                  promptDialog = "SVP>";
                  if(telnetSession.sendCommand("S", promptDialog))
                  {
                      if(telnetSession.sendCommand("DL", loginPassDialog))
                      {
                          promptDialog = "(0-10,[Q]) : ";
                          if(telnetSession.sendCommand("9", promptDialog))
                          {
                              if(telnetSession.sendCommandWithTimeout("10", loginPassDialog, -900))
                              {
                                  if(progressListener != null) // indicate second step of dump is about to happen
                                  {
                                      progressListener.setStatus(7);
                                  }
                                  // now process the list contained in the buffer
                                  String dumpList = new String(telnetSession.getReceivedBytes());
                                  String startDelim = "Log files are created as follows:";
                                  int idPos = dumpList.indexOf(startDelim);
                                  // Without the marker, the failure is logged and status 5 is set,
                                  // but the menus are still exited and the method returns false.
                                  if(idPos < 0) // no file list: the dump request failed
                                  {
                                      Logger.log(errorCodeBase + 611, "DUMP REQUEST FAILED! " + dumpList);
                                      if(progressListener != null)
                                      {
                                          progressListener.setStatusWithMessage(5, "DumpFailed", "Too many trace files");
                                      }
                                  } else {
                                      // The +1 skips one character after the delimiter. The loops
                                      // then skip any bytes up to 0x20 and stop at the next byte
                                      // below 0x20, so spaces stay inside the list. For example,
                                      // ":\r\n  a.trc b.trc\r\n" yields "a.trc b.trc". With no
                                      // such byte after the list, charAt throws, and run catches
                                      // the exception.
                                      int startFilenames = idPos+startDelim.length()+1;

                                      while(dumpList.charAt(startFilenames) <= 0x20) ++startFilenames;
                                      int endFilenames = startFilenames;
                                      while(dumpList.charAt(endFilenames) >= 0x20) ++endFilenames;

                                      // ...so fetch each file that was listed
                                      String[] fileSet = dumpList.substring(startFilenames, endFilenames).split(" ");
                                      Vector dumpFileSet = new Vector(fileSet.length);
                                      for(int f=0; f<fileSet.length; ++f)
                                      {
                                          // Empty pieces from repeated spaces, and names whose
                                          // only '.' is first, are dropped.
                                          if(fileSet[f].indexOf('.') > 0) // keep only names that include a '.'
                                          {
                                              dumpFileSet.add(fileSet[f]);
                                              Logger.log(errorCodeBase + 103, "Dump Filename: " + fileSet[f]);
                                          }

                                      }

                                      // create final list of dump filenames
                                      dumpFiles = new String[dumpFileSet.size()];
                                      dumpFiles = (String[])dumpFileSet.toArray(dumpFiles);

                                      retResult = true;
                                  }

                                  // leave the menus and log off
                                  if(telnetSession.sendCommand("Q", "SVP>"))
                                  {
                                      if(telnetSession.sendCommand("EX", "PLEASE SELECT MENU:"))
                                      {
                                          telnetSession.sendCommand("X", "");
                                      }
                                  }

                                  return retResult;
                              }
                          }
                      }
                  }
              }
          }
      }

      return false;
  }
}
