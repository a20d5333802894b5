package melbevan;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.CopyOption;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.common.file.FileSystemFactory;
import org.apache.sshd.common.file.root.RootedFileSystemProvider;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.DirectoryHandle;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

// Stand-in for the component library's Sftpserver: an SFTP server handed on to Apache MINA SSHD
// (sshd-core, sshd-sftp), listening on the local host and port (22 unless set) with the
// certificate's key as host key. Password logins are decided by the SSHUserAuthRequest handler,
// which may name a home directory under the root directory; with RestrictUserToHomeDir[id]=true
// that connection sees only its home. File events fire before the operation, and a handler that
// sets a non-zero statusCode refuses it. A runtime licence key given to the constructor is refused:
// the server then will not listen.
public class Sftpserver {
  private static final AttributeKey<String> CONNECTION_ID = new AttributeKey<>();
  private final AtomicInteger connections = new AtomicInteger();
  private final Map<String, String> settings = new ConcurrentHashMap<>();
  private final Map<String, String> homes = new ConcurrentHashMap<>();
  private final boolean licenseRefused;
  private SftpserverEventListener listener;
  private SshServer server;
  private Certificate certificate;
  private String localHost = "0.0.0.0";
  private int localPort = 22;
  private String rootDirectory = ".";
  private String authMethods = "password";

  /** A stand-in cannot tell a good licence key from a bad one: with one given, it will not listen. */
  public Sftpserver(String runtimeLicense) {
    this.licenseRefused = runtimeLicense != null && License.refuses(runtimeLicense);
  }

  public void addSftpserverEventListener(SftpserverEventListener l) throws TooManyListenersException {
    if (listener != null) {
      throw new TooManyListenersException();
    }
    listener = l;
  }

  public String config(String item) throws MelbeVanException {
    int eq = item.indexOf('=');
    if (eq < 0) {
      return settings.getOrDefault(item, "");
    }
    settings.put(item.substring(0, eq), item.substring(eq + 1));
    return "";
  }

  public String getLocalHost() {
    return localHost;
  }

  public void setLocalHost(String host) throws MelbeVanException {
    localHost = host;
  }

  public int getLocalPort() {
    return server != null ? server.getPort() : localPort;
  }

  public void setLocalPort(int port) throws MelbeVanException {
    localPort = port;
  }

  public void setDefaultAuthMethods(String methods) throws MelbeVanException {
    authMethods = methods;
  }

  public void setRootDirectory(String dir) throws MelbeVanException {
    rootDirectory = dir;
  }

  public void setSSHCert(Certificate cert) throws MelbeVanException {
    cert.keyPair();
    certificate = cert;
  }

  public void setListening(boolean listening) throws MelbeVanException {
    try {
      if (!listening && server != null) {
        server.stop(true);
        server = null;
      } else if (listening && server == null) {
        if (licenseRefused) {
          throw new MelbeVanException(111, "Runtime license refused: no valid license for this component.");
        }
        if (certificate == null) {
          throw new MelbeVanException(150, "No SSH certificate set");
        }
        SshServer s = SshServer.setUpDefaultServer();
        s.setHost(localHost);
        s.setPort(localPort);
        s.setKeyPairProvider(KeyPairProvider.wrap(certificate.keyPair()));
        String version = settings.get("ServerSSHVersionString");
        if (version != null) {
          CoreModuleProperties.SERVER_IDENTIFICATION.set(s, version.replaceFirst("^SSH-2\\.0-", ""));
        }
        CoreModuleProperties.AUTH_METHODS.set(s, authMethods);
        s.setPasswordAuthenticator(this::authenticate);
        s.addSessionListener(new Connections());
        s.setFileSystemFactory(new Homes());
        SftpSubsystemFactory sftp = new SftpSubsystemFactory();
        sftp.addSftpEventListener(new FileEvents());
        s.setSubsystemFactories(List.of(sftp));
        s.start();
        server = s;
      }
    } catch (IOException e) {
      throw new MelbeVanException(151, "SFTP server on " + localHost + ":" + localPort + " - " + e.getMessage());
    }
  }

  private boolean authenticate(String user, String password, ServerSession session) {
    if (listener == null) {
      return false;
    }
    SftpserverSSHUserAuthRequestEvent e = new SftpserverSSHUserAuthRequestEvent(this);
    e.connectionId = session.getAttribute(CONNECTION_ID);
    e.service = "ssh-connection";
    e.user = user;
    e.authMethod = "password";
    e.authParam = password;
    e.homeDir = "";
    listener.SSHUserAuthRequest(e);
    if (e.accept && e.homeDir != null && !e.homeDir.isEmpty()) {
      homes.put(e.connectionId, e.homeDir);
    }
    return e.accept;
  }

  private final class Homes implements FileSystemFactory {
    public Path getUserHomeDir(SessionContext session) {
      return null;
    }

    public FileSystem createFileSystem(SessionContext session) throws IOException {
      String id = session.getAttribute(CONNECTION_ID);
      Path dir = Paths.get(rootDirectory).toAbsolutePath();
      String home = homes.get(id);
      if (home != null && "true".equalsIgnoreCase(settings.get("RestrictUserToHomeDir[" + id + "]"))) {
        dir = dir.resolve(home.replaceFirst("^[/\\\\]+", ""));
      }
      Files.createDirectories(dir);
      return new RootedFileSystemProvider().newFileSystem(dir, Collections.emptyMap());
    }
  }

  private final class Connections implements SessionListener {
    public void sessionCreated(Session session) {
      String id = Integer.toString(connections.incrementAndGet());
      session.setAttribute(CONNECTION_ID, id);
      if (listener != null) {
        SftpserverConnectedEvent e = new SftpserverConnectedEvent(Sftpserver.this);
        e.connectionId = id;
        e.description = "Connected from " + session.getRemoteAddress();
        listener.connected(e);
      }
    }

    public void sessionException(Session session, Throwable t) {
      if (listener != null) {
        SftpserverErrorEvent e = new SftpserverErrorEvent(Sftpserver.this);
        e.connectionId = session.getAttribute(CONNECTION_ID);
        e.errorCode = 152;
        e.description = String.valueOf(t);
        listener.error(e);
      }
    }

    public void sessionClosed(Session session) {
      String id = session.getAttribute(CONNECTION_ID);
      homes.remove(id);
      settings.remove("RestrictUserToHomeDir[" + id + "]");
      if (listener != null) {
        SftpserverDisconnectedEvent e = new SftpserverDisconnectedEvent(Sftpserver.this);
        e.connectionId = id;
        e.description = "Disconnected";
        listener.disconnected(e);
      }
    }
  }

  private final class FileEvents implements SftpEventListener {
    private void check(int statusCode, Path path) throws IOException {
      if (statusCode != 0) {
        throw new AccessDeniedException(String.valueOf(path), null, "refused with status " + statusCode);
      }
    }

    @Override
    public void opening(ServerSession session, String remoteHandle, Handle handle) throws IOException {
      if (listener == null || !(handle instanceof FileHandle)) {
        return;
      }
      SftpserverFileOpenEvent e = new SftpserverFileOpenEvent(Sftpserver.this);
      e.connectionId = session.getAttribute(CONNECTION_ID);
      e.user = session.getUsername();
      e.path = handle.getFile().toString();
      e.handle = remoteHandle;
      Set<StandardOpenOption> options = ((FileHandle) handle).getOpenOptions();
      StandardOpenOption[] bits = {StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.APPEND,
          StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE_NEW};
      for (int i = 0; i < bits.length; i++) {
        e.flags |= options.contains(bits[i]) ? 1 << i : 0;
      }
      e.desiredAccess = ((FileHandle) handle).getAccessMask();
      e.fileType = Files.isDirectory(handle.getFile()) ? 2 : 1;
      e.fileSize = Files.isRegularFile(handle.getFile()) ? Files.size(handle.getFile()) : 0;
      e.otherAttributes = "";
      listener.fileOpen(e);
      check(e.statusCode, handle.getFile());
    }

    @Override
    public void reading(ServerSession session, String remoteHandle, FileHandle handle, long offset, byte[] data,
        int dataOffset, int dataLen) throws IOException {
      if (listener != null) {
        SftpserverFileReadEvent e = new SftpserverFileReadEvent(Sftpserver.this);
        e.connectionId = session.getAttribute(CONNECTION_ID);
        e.user = session.getUsername();
        e.handle = remoteHandle;
        listener.fileRead(e);
        check(e.statusCode, handle.getFile());
      }
    }

    @Override
    public void writing(ServerSession session, String remoteHandle, FileHandle handle, long offset, byte[] data,
        int dataOffset, int dataLen) throws IOException {
      if (listener != null) {
        SftpserverFileWriteEvent e = new SftpserverFileWriteEvent(Sftpserver.this);
        listener.fileWrite(e);
        check(e.statusCode, handle.getFile());
      }
    }

    @Override
    public void closing(ServerSession session, String remoteHandle, Handle handle) {
      if (listener != null && handle instanceof FileHandle) {
        SftpserverFileCloseEvent e = new SftpserverFileCloseEvent(Sftpserver.this);
        e.connectionId = session.getAttribute(CONNECTION_ID);
        e.path = handle.getFile().toString();
        e.handle = remoteHandle;
        listener.fileClose(e);
      }
    }

    @Override
    public void readingEntries(ServerSession session, String remoteHandle, DirectoryHandle handle) throws IOException {
      if (listener != null) {
        SftpserverDirListEvent e = new SftpserverDirListEvent(Sftpserver.this);
        e.connectionId = session.getAttribute(CONNECTION_ID);
        e.user = session.getUsername();
        e.path = handle.getFile().toString();
        listener.dirList(e);
        check(e.statusCode, handle.getFile());
      }
    }

    @Override
    public void creating(ServerSession session, Path path, Map<String, ?> attrs) throws IOException {
      if (listener != null) {
        SftpserverDirCreateEvent e = new SftpserverDirCreateEvent(Sftpserver.this);
        listener.dirCreate(e);
        check(e.statusCode, path);
      }
    }

    @Override
    public void removing(ServerSession session, Path path, boolean isDirectory) throws IOException {
      if (listener == null) {
        return;
      }
      if (isDirectory) {
        SftpserverDirRemoveEvent e = new SftpserverDirRemoveEvent(Sftpserver.this);
        listener.dirRemove(e);
        check(e.statusCode, path);
      } else {
        SftpserverFileRemoveEvent e = new SftpserverFileRemoveEvent(Sftpserver.this);
        e.connectionId = session.getAttribute(CONNECTION_ID);
        e.user = session.getUsername();
        e.path = path.toString();
        listener.fileRemove(e);
        check(e.statusCode, path);
      }
    }

    @Override
    public void moving(ServerSession session, Path srcPath, Path dstPath, Collection<CopyOption> opts) throws IOException {
      if (listener != null) {
        SftpserverFileRenameEvent e = new SftpserverFileRenameEvent(Sftpserver.this);
        e.connectionId = session.getAttribute(CONNECTION_ID);
        e.user = session.getUsername();
        e.path = srcPath.toString();
        e.newPath = dstPath.toString();
        listener.fileRename(e);
        check(e.statusCode, srcPath);
      }
    }

    @Override
    public void modifyingAttributes(ServerSession session, Path path, Map<String, ?> attrs) throws IOException {
      if (listener != null) {
        SftpserverSetAttributesEvent e = new SftpserverSetAttributesEvent(Sftpserver.this);
        e.connectionId = session.getAttribute(CONNECTION_ID);
        e.user = session.getUsername();
        e.path = path.toString();
        e.fileSize = attrs.get("size") instanceof Number ? ((Number) attrs.get("size")).longValue() : 0;
        e.fileType = Files.isDirectory(path) ? 2 : 1;
        listener.setAttributes(e);
        check(e.statusCode, path);
      }
    }
  }
}
