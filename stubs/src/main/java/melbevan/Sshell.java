package melbevan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.TooManyListenersException;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;

// Stand-in for the component library's Sshell: an interactive SSH shell handed on to JSch. After
// SSHLogon a shell channel (with a pty and the TerminalModes setting, "opcode=value,...") runs;
// what it prints is fired as stdout and stderr events from reader threads, and send writes to it.
public class Sshell extends SshClient {
  private SshellEventListener listener;
  private ChannelShell channel;
  private OutputStream input;

  public void addSshellEventListener(SshellEventListener l) throws TooManyListenersException {
    if (listener != null) {
      throw new TooManyListenersException();
    }
    listener = l;
  }

  @Override
  public void SSHLogon(String host, int port) throws MelbeVanException {
    super.SSHLogon(host, port);
    try {
      channel = (ChannelShell) session.openChannel("shell");
      channel.setPty(true);
      channel.setTerminalMode(terminalModes(settings.getOrDefault("TerminalModes", "")));
      InputStream out = channel.getInputStream();
      InputStream err = channel.getExtInputStream();
      input = channel.getOutputStream();
      channel.connect(timeout * 1000);
      pump(out, false);
      pump(err, true);
    } catch (JSchException | IOException e) {
      SSHLogoff();
      throw new MelbeVanException(121, "Cannot start the shell: " + e.getMessage());
    }
  }

  @Override
  public boolean isConnected() {
    return super.isConnected() && channel != null && channel.isConnected();
  }

  public void send(byte[] data) throws MelbeVanException {
    if (!isConnected()) {
      throw new MelbeVanException(122, "Not connected");
    }
    try {
      input.write(data);
      input.flush();
    } catch (IOException e) {
      throw new MelbeVanException(123, "Send failed: " + e.getMessage());
    }
  }

  @Override
  public void SSHLogoff() throws MelbeVanException {
    if (channel != null) {
      channel.disconnect();
      channel = null;
    }
    super.SSHLogoff();
  }

  /** RFC 4254 encoded terminal modes: per "opcode=value" the opcode byte and a 32-bit value, then 0. */
  static byte[] terminalModes(String modes) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (String mode : modes.split(",")) {
      String[] pair = mode.trim().split("=");
      if (pair.length == 2) {
        int value = Integer.parseInt(pair[1].trim());
        b.write(Integer.parseInt(pair[0].trim()));
        b.write(value >>> 24);
        b.write(value >>> 16);
        b.write(value >>> 8);
        b.write(value);
      }
    }
    b.write(0);
    return b.toByteArray();
  }

  private void pump(InputStream in, boolean stderr) {
    Thread t = new Thread(() -> {
      byte[] buffer = new byte[4096];
      try {
        for (int n; (n = in.read(buffer)) > 0; ) {
          if (listener == null) {
            continue;
          }
          if (stderr) {
            SshellStderrEvent e = new SshellStderrEvent(this);
            e.text = Arrays.copyOf(buffer, n);
            listener.stderr(e);
          } else {
            SshellStdoutEvent e = new SshellStdoutEvent(this);
            e.text = Arrays.copyOf(buffer, n);
            listener.stdout(e);
          }
        }
      } catch (IOException e) {
        error(124, "Read failed: " + e.getMessage());
      }
    }, stderr ? "Sshell-stderr" : "Sshell-stdout");
    t.setDaemon(true);
    t.start();
  }

  private void error(int code, String description) {
    if (listener != null) {
      SshellErrorEvent e = new SshellErrorEvent(this);
      e.errorCode = code;
      e.description = description;
      listener.error(e);
    }
  }

  @Override
  boolean acceptServerKey(byte[] hostKey, String fingerprint, String keyAlgorithm) {
    SshellSSHServerAuthenticationEvent e = new SshellSSHServerAuthenticationEvent(this);
    e.hostKey = hostKey;
    e.fingerprint = fingerprint;
    e.keyAlgorithm = keyAlgorithm;
    if (listener != null) {
      listener.SSHServerAuthentication(e);
    }
    return e.accept;
  }

  @Override
  String answerPrompt(String name, String instructions, String prompt, boolean echo) {
    SshellSSHKeyboardInteractiveEvent e = new SshellSSHKeyboardInteractiveEvent(this);
    e.name = name;
    e.instructions = instructions;
    e.prompt = prompt;
    e.echoResponse = echo;
    e.response = password;
    if (listener != null) {
      listener.SSHKeyboardInteractive(e);
    }
    return e.response;
  }

  @Override
  void status(String message) {
    if (listener != null) {
      SshellSSHStatusEvent e = new SshellSSHStatusEvent(this);
      e.message = message;
      listener.SSHStatus(e);
    }
  }

  @Override
  void connectionEvent(boolean connected, String description) {
    if (listener == null) {
      return;
    }
    SshellConnectionStatusEvent s = new SshellConnectionStatusEvent(this);
    s.connectionEvent = connected ? "SSH logon complete" : "SSH logoff";
    s.description = description;
    listener.connectionStatus(s);
    if (connected) {
      SshellConnectedEvent e = new SshellConnectedEvent(this);
      e.description = description;
      listener.connected(e);
    } else {
      SshellDisconnectedEvent e = new SshellDisconnectedEvent(this);
      e.description = description;
      listener.disconnected(e);
    }
  }
}
