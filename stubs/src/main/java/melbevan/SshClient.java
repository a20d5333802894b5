package melbevan;

import java.util.HashMap;
import java.util.Map;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

// Part of the stand-ins for the component library's SSH classes: the SSH client session that
// Sshell and Sftp share, handed on to JSch. The server's host key is offered to the subclass
// (accepted only when it says so), keyboard-interactive prompts are answered with the password,
// and JSch's log lines are handed up as status messages.
abstract class SshClient {
  final Map<String, String> settings = new HashMap<>();
  private boolean licenseRefused;
  String user = "";
  String password = "";
  int timeout = 60;
  int authMode = 4;
  String ciphers = JSch.getConfig("cipher.c2s");
  Session session;

  abstract boolean acceptServerKey(byte[] hostKey, String fingerprint, String keyAlgorithm);

  abstract String answerPrompt(String name, String instructions, String prompt, boolean echo);

  abstract void status(String message);

  abstract void connectionEvent(boolean connected, String description);

  /** A stand-in cannot tell a good licence key from a bad one: once one is set, SSHLogon refuses. */
  public void setRuntimeLicense(String key) {
    licenseRefused = License.refuses(key);
  }

  public String config(String item) throws MelbeVanException {
    int eq = item.indexOf('=');
    if (eq < 0) {
      return settings.getOrDefault(item, "");
    }
    settings.put(item.substring(0, eq), item.substring(eq + 1));
    return "";
  }

  public void setSSHUser(String u) throws MelbeVanException {
    user = u;
  }

  public void setSSHPassword(String p) throws MelbeVanException {
    password = p;
  }

  public void setTimeout(int seconds) throws MelbeVanException {
    timeout = seconds;
  }

  /** Only 4, password (answering keyboard-interactive prompts with it too), is served. */
  public void setSSHAuthMode(int mode) throws MelbeVanException {
    if (mode != 4) {
      throw new MelbeVanException(110, "Unsupported SSH authentication mode " + mode);
    }
    authMode = mode;
  }

  public String getSSHEncryptionAlgorithms() {
    return ciphers;
  }

  public void setSSHEncryptionAlgorithms(String list) throws MelbeVanException {
    ciphers = list;
  }

  public boolean isConnected() {
    return session != null && session.isConnected();
  }

  public void SSHLogon(String host, int port) throws MelbeVanException {
    if (licenseRefused) {
      throw new MelbeVanException(111, "Runtime license refused: no valid license for this component.");
    }
    SSHLogoff();
    JSch jsch = new JSch();
    jsch.setInstanceLogger(new Logger() {
      public boolean isEnabled(int level) {
        return true;
      }

      public void log(int level, String message) {
        status(message);
      }
    });
    jsch.setHostKeyRepository(new ServerKeyCheck());
    try {
      Session s = jsch.getSession(user, host, port);
      s.setPassword(password);
      s.setConfig("PreferredAuthentications", "password,keyboard-interactive");
      s.setConfig("StrictHostKeyChecking", "yes");
      s.setConfig("cipher.c2s", ciphers);
      s.setConfig("cipher.s2c", ciphers);
      s.setUserInfo(new Prompts());
      s.setTimeout(timeout * 1000);
      s.connect(timeout * 1000);
      session = s;
    } catch (JSchException e) {
      throw new MelbeVanException(120, "Cannot log on to " + host + ":" + port + " - " + e.getMessage());
    }
    connectionEvent(true, "Connected to " + host + ":" + port);
  }

  public void SSHLogoff() throws MelbeVanException {
    if (session != null) {
      session.disconnect();
      session = null;
      connectionEvent(false, "Logged off");
    }
  }

  private final class ServerKeyCheck implements HostKeyRepository {
    public int check(String host, byte[] key) {
      try {
        HostKey hk = new HostKey(host, key);
        return acceptServerKey(key, hk.getFingerPrint(new JSch()), hk.getType()) ? OK : NOT_INCLUDED;
      } catch (JSchException e) {
        return NOT_INCLUDED;
      }
    }

    public void add(HostKey hostkey, UserInfo ui) {
    }

    public void remove(String host, String type) {
    }

    public void remove(String host, String type, byte[] key) {
    }

    public String getKnownHostsRepositoryID() {
      return "accepted by SSHServerAuthentication";
    }

    public HostKey[] getHostKey() {
      return new HostKey[0];
    }

    public HostKey[] getHostKey(String host, String type) {
      return new HostKey[0];
    }
  }

  private final class Prompts implements UserInfo, UIKeyboardInteractive {
    public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo) {
      String[] answers = new String[prompt.length];
      for (int i = 0; i < prompt.length; i++) {
        answers[i] = answerPrompt(name, instruction, prompt[i], echo[i]);
      }
      return answers;
    }

    public String getPassphrase() {
      return null;
    }

    public String getPassword() {
      return password;
    }

    public boolean promptPassword(String message) {
      return true;
    }

    public boolean promptPassphrase(String message) {
      return false;
    }

    public boolean promptYesNo(String message) {
      return false;
    }

    public void showMessage(String message) {
      status(message);
    }
  }
}
