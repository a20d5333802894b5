package melbevan;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TooManyListenersException;
import java.util.Vector;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

// Stand-in for the component library's Sftp: an SFTP client handed on to JSch's sftp channel.
// The remote file is taken relative to the remote path unless it starts with "/"; download fires
// startTransfer, transfer and endTransfer (direction 1); listDirectory fills getDirList().
public class Sftp extends SshClient {
  private SftpEventListener listener;
  private ChannelSftp channel;
  private final DirEntryList dirList = new DirEntryList();
  private String remotePath = "";
  private String remoteFile = "";
  private String localFile = "";
  private boolean overwrite;

  public void addSftpEventListener(SftpEventListener l) throws TooManyListenersException {
    if (listener != null) {
      throw new TooManyListenersException();
    }
    listener = l;
  }

  @Override
  public void SSHLogon(String host, int port) throws MelbeVanException {
    super.SSHLogon(host, port);
    try {
      channel = (ChannelSftp) session.openChannel("sftp");
      channel.connect(timeout * 1000);
    } catch (JSchException e) {
      SSHLogoff();
      throw new MelbeVanException(130, "Cannot start SFTP: " + e.getMessage());
    }
  }

  @Override
  public boolean isConnected() {
    return super.isConnected() && channel != null && channel.isConnected();
  }

  @Override
  public void SSHLogoff() throws MelbeVanException {
    if (channel != null) {
      channel.disconnect();
      channel = null;
    }
    super.SSHLogoff();
  }

  public void setRemotePath(String path) throws MelbeVanException {
    remotePath = path;
  }

  public void setRemoteFile(String file) throws MelbeVanException {
    remoteFile = file;
  }

  public void setLocalFile(String file) throws MelbeVanException {
    localFile = file;
  }

  public void setOverwrite(boolean o) throws MelbeVanException {
    overwrite = o;
  }

  public DirEntryList getDirList() {
    return dirList;
  }

  public boolean isFileExists() throws MelbeVanException {
    try {
      sftp().stat(remote(remoteFile));
      return true;
    } catch (SftpException e) {
      if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
        return false;
      }
      throw new MelbeVanException(131, e.getMessage());
    }
  }

  public void deleteFile(String file) throws MelbeVanException {
    try {
      sftp().rm(remote(file));
    } catch (SftpException e) {
      throw new MelbeVanException(132, "Cannot delete " + file + ": " + e.getMessage());
    }
  }

  public void download() throws MelbeVanException {
    if (!overwrite && new File(localFile).exists()) {
      throw new MelbeVanException(133, "Local file exists: " + localFile);
    }
    try {
      sftp().get(remote(remoteFile), localFile, new Progress());
    } catch (SftpException e) {
      throw new MelbeVanException(134, "Cannot download " + remoteFile + ": " + e.getMessage());
    }
  }

  public void listDirectory() throws MelbeVanException {
    dirList.clear();
    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
    try {
      for (Object o : (Vector<?>) sftp().ls(remotePath)) {
        ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
        SftpATTRS attrs = entry.getAttrs();
        dirList.add(new DirEntry(entry.getFilename(), attrs.getSize(),
            format.format(new Date(attrs.getMTime() * 1000L)), attrs.isDir()));
      }
    } catch (SftpException e) {
      throw new MelbeVanException(135, "Cannot list " + remotePath + ": " + e.getMessage());
    }
  }

  private ChannelSftp sftp() throws MelbeVanException {
    if (!isConnected()) {
      throw new MelbeVanException(136, "Not connected");
    }
    return channel;
  }

  private String remote(String file) {
    return file.startsWith("/") || remotePath.isEmpty() ? file : remotePath + "/" + file;
  }

  private final class Progress implements SftpProgressMonitor {
    private long total;
    private long done;

    public void init(int op, String src, String dest, long max) {
      total = max;
      if (listener != null) {
        SftpStartTransferEvent e = new SftpStartTransferEvent(Sftp.this);
        e.direction = 1;
        e.remoteFile = src;
        e.localFile = dest;
        listener.startTransfer(e);
      }
    }

    public boolean count(long count) {
      done += count;
      if (listener != null) {
        SftpTransferEvent e = new SftpTransferEvent(Sftp.this);
        e.direction = 1;
        e.bytesTransferred = done;
        e.percentDone = total > 0 ? (int) (done * 100 / total) : 100;
        listener.transfer(e);
      }
      return true;
    }

    public void end() {
      if (listener != null) {
        SftpEndTransferEvent e = new SftpEndTransferEvent(Sftp.this);
        e.direction = 1;
        e.remoteFile = remoteFile;
        e.localFile = localFile;
        listener.endTransfer(e);
      }
    }
  }

  @Override
  boolean acceptServerKey(byte[] hostKey, String fingerprint, String keyAlgorithm) {
    SftpSSHServerAuthenticationEvent e = new SftpSSHServerAuthenticationEvent(this);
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
    SftpSSHKeyboardInteractiveEvent e = new SftpSSHKeyboardInteractiveEvent(this);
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
      SftpSSHStatusEvent e = new SftpSSHStatusEvent(this);
      e.message = message;
      listener.SSHStatus(e);
    }
  }

  @Override
  void connectionEvent(boolean connected, String description) {
    if (listener == null) {
      return;
    }
    SftpConnectionStatusEvent s = new SftpConnectionStatusEvent(this);
    s.connectionEvent = connected ? "SSH logon complete" : "SSH logoff";
    s.description = description;
    listener.connectionStatus(s);
    if (connected) {
      SftpConnectedEvent e = new SftpConnectedEvent(this);
      e.description = description;
      listener.connected(e);
    } else {
      SftpDisconnectedEvent e = new SftpDisconnectedEvent(this);
      e.description = description;
      listener.disconnected(e);
    }
  }
}
