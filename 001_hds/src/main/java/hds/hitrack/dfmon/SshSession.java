package hds.hitrack.dfmon;

import melbevan.MelbeVanException;
import melbevan.Sshell;
import melbevan.SshellConnectedEvent;
import melbevan.SshellConnectionStatusEvent;
import melbevan.SshellDisconnectedEvent;
import melbevan.SshellErrorEvent;
import melbevan.SshellEventListener;
import melbevan.SshellSSHCustomAuthEvent;
import melbevan.SshellSSHKeyboardInteractiveEvent;
import melbevan.SshellSSHServerAuthenticationEvent;
import melbevan.SshellSSHStatusEvent;
import melbevan.SshellStderrEvent;
import melbevan.SshellStdoutEvent;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TooManyListenersException;

/**
 * The SshSession class encapsulates details of the remote shell, in setting up a connection,
 * sending commands, and collecting the responses for the caller.
 */
final class SshSession implements SshellEventListener
{
  private static final int SSH_CODE_BASE = 36000;

  private static int DEFAULT_SSH_PORT = 22;
  
  private Sshell sshell;
  private String host;
  private int port;

  private String expectedPrompt;  //Lower case prompt that ends a response

  private StringBuilder lineBuffer;
  private List received;
  
  private boolean setupDone = false;
  private boolean debug = false;
  
//Used when capturing remote output to a file. 
  private BufferedWriter captureWriter;
  private boolean captureDone ;
  private boolean promptSignalled;

  //Last byte seen in the output, kept across output events
  private byte bLast = 0;

  //Set when the current partial line has already been recorded
  private boolean partialRecorded;

  private String logonThread;

  /**
   * Create an Sshell object and setup to connect to host (at specified port). 
   *  
   * @param host may be either IP address or hostname.
   * @param portInput is a valid port number 
   */
  SshSession(final String host, final int portInput)
  {
    this.port = portInput;
    sshell = new Sshell();
    lineBuffer = new StringBuilder();
  
    received = Collections.synchronizedList(new LinkedList());
    
    logonThread = "NOT_SET";
    
    captureWriter = null;

    try
    {
      sshell.setRuntimeLicense(ConfigManager.buildKey(3));
      sshell.addSshellEventListener(this);

      expectedPrompt = "\n\r";
      received.clear();

      this.host = host;
      //Set the Ssh Term Mode
      sshell.config("TerminalModes=53=0");

      sshell.setSSHAuthMode(4);
      setupDone = true;
    }

    catch (TooManyListenersException tmlE)
    {
      Logger.log(SSH_CODE_BASE + 604,"Too Many Listeners: " + tmlE);
    }

    catch (MelbeVanException ipwE)
    {
      Logger.log(SSH_CODE_BASE + 605,"(Ctor) SShell Exception: " + ipwE);
    }
  }
    
  static void noOp() { }

  String getLineBuffer()
  {
    return lineBuffer.toString();
  }
  
  List getReceived()
  {
    return received;
  }
  
  /**
   * Call to signal the ENDING of a conversation.
   */
  boolean logOff()
  {
    if (debug)
      Logger.log(SSH_CODE_BASE + 401,"LogOff Requested");

    try
    {
      sshell.SSHLogoff();
    }
    
    catch (MelbeVanException ipwE)
      { Logger.log(SSH_CODE_BASE + 603,"ERROR IN DISCONNECT! - " + ipwE); }

    logonThread = "NOT_SET";
    return (true);
  }

  /**
   * Call to signal the starting of a conversation.
   */
  boolean logOn(final String user, final String password)
  {
    if (debug)
      Logger.log(SSH_CODE_BASE + 402,"LogOn Requested");

    logonThread = Thread.currentThread().getName();


    try
    {
      sshell.setSSHUser(user);
      sshell.setSSHPassword(password);
      sshell.setTimeout(30);
      sshell.SSHLogon(host, port);
      return (sshell.isConnected());
    }

    // get here when connection attempt failed
    catch (MelbeVanException ipwE)
    {
      Logger.log(SSH_CODE_BASE + 605,"(logon) SShell Exception: " + ipwE);
    }

    return (false);
  }
  
  /**
   * Wait up to secTimeout seconds for the expected prompt to be received.
   * A lone colon is not accepted as a prompt.
   */
  boolean waitForPrompt(final String promptFound, final int secTimeout) 
  { 
    return (waitForPromptOrEnd(promptFound,secTimeout, false));
  }

  /**
   * Check whether the expected prompt has been received, either in the current line
   * or in the received records.  A lone colon also counts when colonAcceptable is set.
   * @param colonAcceptable
   * @return
   */
  private boolean hasPromptMatch(final boolean colonAcceptable) 
  {
    synchronized(received)
    {
      if (debug)
        Logger.log(SSH_CODE_BASE + 418,"Checking for " + expectedPrompt + "='" + lineBuffer.toString() + (colonAcceptable ? "' more?" : "'"));

      if (lineBuffer.length() >= expectedPrompt.length() && lineBuffer.toString().toLowerCase().startsWith(expectedPrompt))
        { return (true); }

      if (colonAcceptable &&
          lineBuffer.length() == 1 &&
          lineBuffer.charAt(0) == ':')
        { return (true); }

      else if (!received.isEmpty())
      {
        for (int i=received.size()-1;i>=0;i--)
        {
          if (((String) received.get(i)).toLowerCase().startsWith(expectedPrompt))
            { return (true); }

          if (colonAcceptable && ((String)received.get(i)).equals(":"))
            { return (true); }
        }
      }

      return (false);
    }
  }

  /**
   * Wait for the prompt chosen.  However the condition where only a colon is received can be accepted.
   * @param promptFound
   * @param secTimeout
   * @return
   */
  boolean waitForPromptOrEnd(String promptFound, int secTimeout, final boolean colonAcceptable)
  {
    //Prompts are compared in lower case
    expectedPrompt = promptFound.toLowerCase();

    try
    {
      synchronized(received)
      {
        final long deadline = System.currentTimeMillis() + secTimeout * 1000L;
        long remaining = secTimeout * 1000L;

        while (!hasPromptMatch(colonAcceptable) && (secTimeout == 0 || remaining > 0))
        {
          received.wait(secTimeout == 0 ? 0 : remaining);
          remaining = deadline - System.currentTimeMillis();
        }
      }

      if (hasPromptMatch(colonAcceptable))
        { return (true); }
    }

    catch (InterruptedException intE) { Thread.currentThread().interrupt(); }

    if (received.isEmpty())
      Logger.log(SSH_CODE_BASE + 506,"Failed to Read Prompt '" + promptFound + "' - NO DATA");
    else
      Logger.log(SSH_CODE_BASE + 506,"Failed to Read Prompt '" + promptFound + "' - Last: " + ((String)received.get(received.size()-1)));

    return (false);
  }

  /**
   * Clear all received data and send the text to the remote session.
   */
  void send(final String text)
  {
    received.clear();
    lineBuffer.setLength(0);
    partialRecorded = false;

    try
    { 
      if (debug)
      {
        if (text.endsWith("\n"))
          Logger.log(SSH_CODE_BASE + 407,"Send '" + text.substring(0,text.length()-1) + "'<newline>");
        else
          Logger.log(SSH_CODE_BASE + 407,"Send '" + text + "'");
      }

      sshell.send(text.getBytes());
    }

    catch (MelbeVanException ipwE)
    {
      Logger.log(SSH_CODE_BASE + 605,"(send) SShell Exception: " + ipwE);
    }
  }

  /**
   * Set the encryption ciphers used by the connection.
   * 
   * A '+' in the string is replaced by the ciphers currently configured; a lone '+'
   * only logs the current list.
   * @param ciphers which will be passed to the IpWorks class to select specific ciphers as valid.
   */
  void setCiphers(final String ciphers)
  {
    if (ciphers == null || ciphers.length() <= 0)
      { }
    
    //Report what is currently being used
    else
    {
      final String curCiphers = sshell.getSSHEncryptionAlgorithms();

      if (ciphers.equals("+"))
      {
        Logger.log(SSH_CODE_BASE + 119,"CurrentCiphers = " + curCiphers);
      }
      
      else
      {
        final String useCiphers = ciphers.replace("+",curCiphers);

        try
        {
          sshell.setSSHEncryptionAlgorithms(useCiphers);

          if (ConfigManager.hasFlags(4096))
            Logger.log(SSH_CODE_BASE + 119,"Ciphers Changed from '" + curCiphers + "' to '" + sshell.getSSHEncryptionAlgorithms() + "'");
        }

        catch (MelbeVanException ipwE)
        {
          Logger.log(SSH_CODE_BASE + 620,"FAILED TO SET CIPHERS: '" + ciphers + "' - " + ipwE);
        }
      }
    }
  }

  /** Method to start or stop debug trace for this instance */
  boolean setDebug(final boolean dbgNow)
  {
    boolean wasDebug = debug;
    debug = dbgNow;
    return (wasDebug);
  }

  /**
  * Send a command and write all the data generated by its response to a file.
  * The operation is complete on return.  
  * @param fileName to hold the data
  * @param commandSend is the EXACT command sent to the remote session
  * @param commandPrompt is the prompt or completion indicator anticipated after the length of data has been generated.
  * @return was the complete operation successful
  */
  boolean captureToFile(String fileName, String commandSend, String commandPrompt)
  {
    boolean archivedDataOk = false;

    //Write all the data returned to the following file.
    try
    {
      captureDone = false;
      promptSignalled = false;
      captureWriter = new BufferedWriter(new FileWriter(fileName));

      expectedPrompt = commandPrompt.toLowerCase();

      //This command begins receiving data into the capture file
      send(commandSend);
      
      //Wait for received data; repeat as long as lines keep being written
      do
      {
        synchronized (received)
        {
          if (!promptSignalled)
            received.wait(3600000 * 20);

          promptSignalled = false;
        }

        Logger.log(SSH_CODE_BASE + 100,"WriteToFile section complete");

        StringUtil.sleep(100);

        if (captureDone)
        {
          captureDone = false;
          archivedDataOk = true;
        }

        //Give more data time to arrive before checking again
        StringUtil.sleep(1000 * 30);
      }
      while (captureDone);

      if (archivedDataOk)
        Logger.log(SSH_CODE_BASE + 100,"WriteToFile Completes with: '" + lineBuffer.toString() + "'");

      else
        Logger.log(SSH_CODE_BASE + 532,"Failed to create capture file '" + fileName + "'");
    }

    catch (IOException iE)
    { Logger.log(SSH_CODE_BASE + 628,"UNABLE TO OPEN FILE '" + fileName + "' - " + iE); }
    
    catch (InterruptedException intE)
    { Logger.log(SSH_CODE_BASE + 531,"Interrupted while writing to '" + fileName + "'"); }

    try
    {
      if (captureWriter != null)
        captureWriter.close();
    }

    catch (Exception e)
    { Logger.log(SSH_CODE_BASE + 629,"FAILED TO CLOSE RECEIVE FILE '" + fileName + "' - " + e); }

    //Stop further output from going to the capture file
    captureWriter = null;

    return (archivedDataOk);
  }

  /* (non-Javadoc)
   * @see melbevan.SshellEventListener#connected(melbevan.SshellConnectedEvent)
   * 
   * Signals that the requested SSH connection attempt has succeeded.
   */
  @Override
  public void connected(SshellConnectedEvent sEvent)
  {
    if (debug)
      Logger.log(SSH_CODE_BASE + 408,StringUtil.format("CONNECTED (%d) - %s, Logon Thread: %s", sEvent.statusCode,sEvent.description,logonThread));
  }

  /* (non-Javadoc)
   * @see melbevan.SshellEventListener#connectionStatus(melbevan.SshellConnectionStatusEvent)
   * 
   * Shows the current status of the connection. 
   */
  @Override
  public void connectionStatus(SshellConnectionStatusEvent sEvent)
  {
    if (debug)
      Logger.log(SSH_CODE_BASE + 409,"CONNECTION STATUS EVENT: " + sEvent.connectionEvent + " (" + sEvent.statusCode + ") - " + sEvent.description);
  }

  /* (non-Javadoc)
   * @see melbevan.SshellEventListener#disconnected(melbevan.SshellDisconnectedEvent)
   */
  @Override
  public void disconnected(SshellDisconnectedEvent sEvent)
  {
    if (debug)
      Logger.log(SSH_CODE_BASE + 410,"DISCONNECTED (" + sEvent.statusCode + ") - " + sEvent.description);
  }

  /* (non-Javadoc)
   * @see melbevan.SshellEventListener#error(melbevan.SshellErrorEvent)
   */
  @Override
  public void error(SshellErrorEvent sEvent)
  {
    Logger.log(SSH_CODE_BASE + 511,"ERROR (" + sEvent.errorCode + ") - " + sEvent.description);
  }

  /* (non-Javadoc)
   * @see melbevan.SshellEventListener#SSHCustomAuth(melbevan.SshellSSHCustomAuthEvent)
   */
  @Override
  public void SSHCustomAuth(SshellSSHCustomAuthEvent sEvent)
  {
  }

  /* (non-Javadoc)
   * @see melbevan.SshellEventListener#SSHKeyboardInteractive(melbevan.SshellSSHKeyboardInteractiveEvent)
   */
  @Override
  public void SSHKeyboardInteractive(SshellSSHKeyboardInteractiveEvent sEvent)
  {
    if (debug)
      Logger.log(SSH_CODE_BASE + 412,"SSHKeyboardInteractive: echo? " + sEvent.echoResponse + ", instructions: " + sEvent.instructions + ", name: " + sEvent.name + 
                                        ", prompt: " + sEvent.prompt + ", response: " + sEvent.response);
  }

  /* (non-Javadoc)
   * @see melbevan.SshellEventListener#SSHServerAuthentication(melbevan.SshellSSHServerAuthenticationEvent)
   */
  @Override
  public void SSHServerAuthentication(SshellSSHServerAuthenticationEvent sEvent)
  {
    if (debug)
      Logger.log(SSH_CODE_BASE + 413,"SSHServerAuthentication: accept? " + sEvent.accept + ", fingerprint: " + sEvent.fingerprint + 
                                        ", hostKey: " + StringUtil.encodeBytes(sEvent.hostKey,0,sEvent.hostKey.length,false) + ", keyAlgorithm: " + sEvent.keyAlgorithm);
      
    sEvent.accept = true;
  }

  /* (non-Javadoc)
   * @see melbevan.SshellEventListener#SSHStatus(melbevan.SshellSSHStatusEvent)
   * 
   * This event is fired with status messages from the SSH layer.
   */
  @Override
  public void SSHStatus(SshellSSHStatusEvent sEvent)
  {
    if (debug && ConfigManager.hasFlags(1024))
      Logger.log(SSH_CODE_BASE + 414,"SSHstatus message: " + sEvent.message);
  }

  /* (non-Javadoc)
   * @see melbevan.SshellEventListener#stderr(melbevan.SshellStderrEvent)
   */
  @Override
  public void stderr(SshellStderrEvent sEvent)
  {
    if (debug)
      Logger.log(SSH_CODE_BASE + 415,"STDERR: " + new String(sEvent.text));
  }

  /**
    Collect the received text into lines.  Complete lines are added to the received records
    (or written to the capture file), and waiting callers are notified when the expected
    prompt arrives.
  */
  @Override
  public void stdout(SshellStdoutEvent sEvent)
  {
    if (debug && ConfigManager.hasFlags(1024))
      Logger.log(SSH_CODE_BASE + 416,"STDOUT: " + new String(sEvent.text));

    synchronized (received)
    {
      for (int cc = 0; cc < sEvent.text.length; cc++)
      {
        //A line ending character completes the current line

        if (sEvent.text[cc] == '\n' || sEvent.text[cc] == '\r')
        {
          if (captureWriter != null)
          {
            //The LF of a CR/LF pair is skipped entirely
            if (sEvent.text[cc] == '\n' && bLast == '\r')
              { continue; }

            else
            {
              captureDone = true;

              //Write the line out, adding CR/LF (for Windows files)
              try
                { captureWriter.write(lineBuffer.toString() + '\r' + '\n'); }

              catch (IOException ioE)
              {
                Logger.log(SSH_CODE_BASE + 600,"Can't write OutFile - "  + ioE);
                promptSignalled = true;
                received.notify();
              }
            }
          }

          if (lineBuffer.length() > 0)
          {
            final String bufferString = lineBuffer.toString();
            lineBuffer.setLength(0);
            
            if (debug)
              Logger.log(SSH_CODE_BASE + 417,StringUtil.format("Record [%d] '%s'",received.size(),bufferString));

            if (captureWriter == null && partialRecorded && !received.isEmpty())
              received.set(received.size()-1, bufferString);

            else if (captureWriter == null)
              received.add(bufferString);

            partialRecorded = false;

            if (bufferString.toLowerCase().startsWith(expectedPrompt))
            {
              promptSignalled = true;
              received.notify();
            }
          }
        }

        //Manage character simply and directly
        else
        {
          if (sEvent.text[cc] == '\b')
          {
            if (lineBuffer.length() > 0)
              lineBuffer.setLength(lineBuffer.length()-1);
          }

          else
            lineBuffer.append((char)sEvent.text[cc]);
        }

        bLast = sEvent.text[cc];
      }

      //A partial line that is already the prompt (or a lone colon) is recorded right away
      if (lineBuffer.toString().toLowerCase().startsWith(expectedPrompt) ||
          (lineBuffer.length() == 1 && lineBuffer.charAt(0) == ':'))
      {
        if (partialRecorded && !received.isEmpty())
          received.set(received.size()-1, lineBuffer.toString());
        else
          received.add(lineBuffer.toString());

        partialRecorded = true;
        promptSignalled = true;
        received.notify();
      }
    }
  }
}
