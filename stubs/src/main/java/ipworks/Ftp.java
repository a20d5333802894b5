// Stand-in for the outside component library's Ftp client, handed on to commons-net's
// FTPClient (FTPSClient for SSL, FTPHTTPClient through a tunnel firewall). SSL start mode:
// 0 automatic (implicit on port 990, else none), 1 implicit, 2 explicit (AUTH TLS), 3 none.
// Transfer mode: 0 default and 1 ASCII, 2 binary. PITrail direction 0 is a command sent, 1 a
// reply received; transfer direction 0 is an upload, 1 a download. Config "PortRange=a-b" limits
// the local ports of active data connections; "SSLEnabledCipherSuites" is handed on to FTPSClient.
package ipworks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamAdapter;

public class Ftp extends Component {
  public static final int tmBinary = 2;

  private final List<FtpEventListener> listeners = new ArrayList<>();
  private String remoteHost = "", user = "", password = "", account = "", localFile, remoteFile = "", localHost = "";
  private int remotePort = 21, sslStartMode = 3, transferMode;
  private boolean passive, overwrite;
  private Firewall firewall = new Firewall();
  private FTPClient client;

  public void addFtpEventListener(FtpEventListener l) throws TooManyListenersException { listeners.add(l); }

  public void setRemoteHost(String host) throws IPWorksException { remoteHost = host == null ? "" : host; }
  public void setRemotePort(int port) throws IPWorksException {
    if (port < 1 || port > 65535) throw new IPWorksException("Invalid port: " + port);
    remotePort = port;
  }
  public void setUser(String user) throws IPWorksException { this.user = user == null ? "" : user; }
  public void setPassword(String password) throws IPWorksException { this.password = password == null ? "" : password; }
  public void setAccount(String account) throws IPWorksException { this.account = account == null ? "" : account; }
  public void setPassive(boolean passive) throws IPWorksException { this.passive = passive; }
  public void setOverwrite(boolean overwrite) throws IPWorksException { this.overwrite = overwrite; }
  public void setTransferMode(int mode) throws IPWorksException {
    if (mode < 0 || mode > 2) throw new IPWorksException("Invalid transfer mode: " + mode);
    transferMode = mode;
  }
  public void setSSLStartMode(int mode) throws IPWorksException {
    if (mode < 0 || mode > 3) throw new IPWorksException("Invalid SSL start mode: " + mode);
    sslStartMode = mode;
  }
  public void setLocalHost(String host) throws IPWorksException { localHost = host == null ? "" : host; }
  public void setLocalFile(String path) throws IPWorksException { localFile = path; }
  public void setRemoteFile(String path) throws IPWorksException { remoteFile = path == null ? "" : path; }
  public Firewall getFirewall() { return firewall; }
  public void setFirewall(Firewall firewall) throws IPWorksException { this.firewall = firewall == null ? new Firewall() : firewall; }

  public boolean isConnected() { return client != null && client.isConnected(); }

  public void logon() throws IPWorksException {
    checkLicense();
    logoff();
    boolean implicit = sslStartMode == 1 || (sslStartMode == 0 && remotePort == 990);
    FTPClient c;
    if (firewall.getFirewallType() == 1) {
      if (implicit || sslStartMode == 2) throw new IPWorksException("SSL is not available through a tunnel firewall.");
      c = new FTPHTTPClient(firewall.getHost(), firewall.getPort() > 0 ? firewall.getPort() : 80, firewall.getUser(), firewall.password());
    } else {
      c = implicit || sslStartMode == 2 ? new FTPSClient(implicit) : new FTPClient();
      if (firewall.getFirewallType() > 1) c.setProxy(firewall.toJavaProxy());
    }
    if (c instanceof FTPSClient) {
      if (setting("SSLEnabledCipherSuites") != null) ((FTPSClient) c).setEnabledCipherSuites(setting("SSLEnabledCipherSuites").split("\\s*,\\s*"));
      try {
        ((FTPSClient) c).setTrustManager(new ServerTrust((issuer, subject, status, accept) -> {
          FtpSSLServerAuthenticationEvent e = new FtpSSLServerAuthenticationEvent(this);
          e.certIssuer = issuer;
          e.certSubject = subject;
          e.status = status;
          e.accept = accept;
          for (FtpEventListener l : listeners) l.SSLServerAuthentication(e);
          return e.accept;
        }));
      } catch (java.security.GeneralSecurityException e) {
        throw IPWorksException.of(e);
      }
    }
    c.addProtocolCommandListener(new ProtocolCommandListener() {
      @Override
      public void protocolCommandSent(ProtocolCommandEvent event) { trail(0, event.getMessage()); }
      @Override
      public void protocolReplyReceived(ProtocolCommandEvent event) { trail(1, event.getMessage()); }
    });
    String range = setting("PortRange");
    if (range != null && range.matches("\\d+-\\d+")) {
      String[] ends = range.split("-");
      c.setActivePortRange(Integer.parseInt(ends[0]), Integer.parseInt(ends[1]));
    }
    client = c;
    try {
      if (localHost.isEmpty()) c.connect(remoteHost, remotePort);
      else c.connect(InetAddress.getByName(remoteHost), remotePort, InetAddress.getByName(localHost), 0);
      status(1, c.getReplyString());
      if (!FTPReply.isPositiveCompletion(c.getReplyCode())) throw new IOException("Connection refused: " + c.getReplyString().trim());
      if (c instanceof FTPSClient) {
        ((FTPSClient) c).execPBSZ(0);
        ((FTPSClient) c).execPROT("P");
      }
      boolean in = account.isEmpty() ? c.login(user, password) : c.login(user, password, account);
      if (!in) throw new IOException("Logon failed: " + c.getReplyString().trim());
      if (passive) c.enterLocalPassiveMode();
      else c.enterLocalActiveMode();
    } catch (IOException e) {
      logoff();
      throw IPWorksException.of(e);
    }
  }

  public void logoff() throws IPWorksException {
    FTPClient c = client;
    client = null;
    if (c == null || !c.isConnected()) return;
    try {
      c.logout();
    } catch (IOException ignored) {
      // the connection is closed below whatever QUIT answered
    } finally {
      try {
        c.disconnect();
      } catch (IOException e) {
        throw IPWorksException.of(e);
      }
      status(2, "Disconnected");
    }
  }

  public void upload() throws IPWorksException { store(false); }
  public void append() throws IPWorksException { store(true); }

  public void download() throws IPWorksException {
    FTPClient c = connected();
    File f = new File(localFile == null ? "" : localFile);
    if (f.exists() && !overwrite) throw new IPWorksException("Local file exists: " + localFile);
    try (OutputStream out = new FileOutputStream(f)) {
      setType(c);
      long size = -1;
      try {
        org.apache.commons.net.ftp.FTPFile info = c.mlistFile(remoteFile);
        if (info != null) size = info.getSize();
      } catch (IOException ignored) {
        // the size only feeds percentDone
      }
      transfer(c, 1, size, () -> c.retrieveFile(remoteFile, out));
    } catch (IOException e) {
      throw IPWorksException.of(e);
    }
  }

  public void deleteFile(String path) throws IPWorksException {
    FTPClient c = connected();
    try {
      if (!c.deleteFile(path)) throw new IPWorksException("Delete failed: " + c.getReplyString().trim());
    } catch (IOException e) {
      throw IPWorksException.of(e);
    }
  }

  private void store(boolean append) throws IPWorksException {
    FTPClient c = connected();
    File f = new File(localFile == null ? "" : localFile);
    try (InputStream in = new FileInputStream(f)) {
      setType(c);
      transfer(c, 0, f.length(), () -> append ? c.appendFile(remoteFile, in) : c.storeFile(remoteFile, in));
    } catch (IOException e) {
      throw IPWorksException.of(e);
    }
  }

  private interface Step {
    boolean run() throws IOException;
  }

  private void transfer(FTPClient c, int direction, long size, Step step) throws IOException, IPWorksException {
    FtpStartTransferEvent start = new FtpStartTransferEvent(this);
    start.direction = direction;
    for (FtpEventListener l : listeners) l.startTransfer(start);
    c.setCopyStreamListener(new CopyStreamAdapter() {
      @Override
      public void bytesTransferred(long total, int bytes, long streamSize) {
        FtpTransferEvent e = new FtpTransferEvent(Ftp.this);
        e.direction = direction;
        e.bytesTransferred = total;
        e.percentDone = size > 0 ? (int) Math.min(100, total * 100 / size) : 0;
        for (FtpEventListener l : listeners) l.transfer(e);
      }
    });
    boolean ok = step.run();
    c.setCopyStreamListener(null);
    if (!ok) throw new IPWorksException("Transfer failed: " + c.getReplyString().trim());
    FtpEndTransferEvent end = new FtpEndTransferEvent(this);
    end.direction = direction;
    for (FtpEventListener l : listeners) l.endTransfer(end);
  }

  private FTPClient connected() throws IPWorksException {
    checkLicense();
    if (!isConnected()) throw new IPWorksException("Not logged on.");
    return client;
  }

  private void setType(FTPClient c) throws IOException {
    if (!c.setFileType(transferMode == tmBinary ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE))
      throw new IOException("TYPE refused: " + c.getReplyString().trim());
  }

  private void trail(int direction, String message) {
    FtpPITrailEvent e = new FtpPITrailEvent(this);
    e.direction = direction;
    e.message = message.trim();
    for (FtpEventListener l : listeners) l.PITrail(e);
  }

  private void status(int event, String description) {
    FtpConnectionStatusEvent e = new FtpConnectionStatusEvent(this);
    e.connectionEvent = event;
    e.description = description.trim();
    e.statusCode = client != null ? client.getReplyCode() : 0;
    for (FtpEventListener l : listeners) l.connectionStatus(e);
  }
}
