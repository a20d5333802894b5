package melbevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

/** The SSH stand-ins against Apache MINA SSHD and JSch peers on loopback. */
class SshTest {
  @TempDir
  Path dir;

  @SuppressWarnings("unchecked")
  private static <T> T listener(Class<T> type, java.util.function.BiConsumer<String, Object> handler) {
    return (T) Proxy.newProxyInstance(SshTest.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
      handler.accept(m.getName(), a[0]);
      return null;
    });
  }

  /** An SSHD server with user "u"/"pw", SFTP on dir and a /bin/sh shell. */
  private SshServer peer() throws Exception {
    SshServer sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    sshd.setPort(0);
    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.ser")));
    sshd.setPasswordAuthenticator((user, password, session) -> "u".equals(user) && "pw".equals(password));
    sshd.setFileSystemFactory(new VirtualFileSystemFactory(dir));
    sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    sshd.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh"));
    sshd.start();
    return sshd;
  }

  @Test
  void sftpListsAndDownloadsAndShellRunsCommands() throws Exception {
    Files.createDirectories(dir.resolve("support/health"));
    Files.write(dir.resolve("support/health/a.tgz"), "abc".getBytes(StandardCharsets.US_ASCII));
    SshServer sshd = peer();
    try {
      Sftp sftp = new Sftp();
      sftp.addSftpEventListener(listener(SftpEventListener.class, (name, e) -> {
        if (name.equals("SSHServerAuthentication")) {
          ((SftpSSHServerAuthenticationEvent) e).accept = true;
        }
      }));
      sftp.setSSHUser("u");
      sftp.setSSHPassword("pw");
      sftp.setTimeout(10);
      sftp.SSHLogon("127.0.0.1", sshd.getPort());
      sftp.setRemotePath("/support/health");
      sftp.listDirectory();
      DirEntry entry = sftp.getDirList().stream().filter(d -> d.getFileName().equals("a.tgz")).findFirst().get();
      assertEquals(3, entry.getFileSize());
      assertTrue(entry.getFileTime().matches("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
      sftp.setRemoteFile("a.tgz");
      sftp.setLocalFile(dir.resolve("copy.tgz").toString());
      assertTrue(sftp.isFileExists());
      sftp.download();
      assertEquals("abc", Files.readString(dir.resolve("copy.tgz")));
      sftp.setRemoteFile("missing.tgz");
      assertFalse(sftp.isFileExists());
      sftp.SSHLogoff();

      Sshell shell = new Sshell();
      StringBuffer out = new StringBuffer();
      shell.addSshellEventListener(listener(SshellEventListener.class, (name, e) -> {
        if (name.equals("SSHServerAuthentication")) {
          ((SshellSSHServerAuthenticationEvent) e).accept = true;
        } else if (name.equals("stdout")) {
          out.append(new String(((SshellStdoutEvent) e).text, StandardCharsets.ISO_8859_1));
        }
      }));
      shell.config("TerminalModes=53=0");
      shell.setSSHUser("u");
      shell.setSSHPassword("pw");
      shell.SSHLogon("127.0.0.1", sshd.getPort());
      shell.send("echo hel''lo\n".getBytes(StandardCharsets.US_ASCII));
      for (int i = 0; i < 100 && out.indexOf("hello") < 0; i++) {
        Thread.sleep(50);
      }
      assertTrue(out.indexOf("hello") >= 0, out.toString());
      shell.SSHLogoff();

      Sftp refusing = new Sftp();
      refusing.setSSHUser("u");
      refusing.setSSHPassword("pw");
      assertThrows(MelbeVanException.class, () -> refusing.SSHLogon("127.0.0.1", sshd.getPort()));
    } finally {
      sshd.stop(true);
    }
  }

  @Test
  void serverTakesUploadsIntoTheHomeItGrantsAndRefusesWhatItsHandlerRefuses() throws Exception {
    String store = dir.resolve("cert.p12").toString();
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "htmsftpd", "-keyalg", "RSA", "-keysize", "2048",
        "-dname", "CN=htmsftpd", "-validity", "2", "-storetype", "PKCS12", "-keystore", store, "-storepass", "secret1")
        .inheritIO().start();
    assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
    Path root = Files.createDirectories(dir.resolve("root"));
    Sftpserver server = new Sftpserver(null);
    server.addSftpserverEventListener(listener(SftpserverEventListener.class, (name, e) -> {
      if (name.equals("SSHUserAuthRequest")) {
        SftpserverSSHUserAuthRequestEvent auth = (SftpserverSSHUserAuthRequestEvent) e;
        auth.accept = "job1".equals(auth.user) && "code".equals(auth.authParam);
        auth.homeDir = "dev1";
        try {
          server.config("RestrictUserToHomeDir[" + auth.connectionId + "]=true");
        } catch (MelbeVanException ex) {
          throw new IllegalStateException(ex);
        }
      } else if (name.equals("fileRead")) {
        ((SftpserverFileReadEvent) e).statusCode = 8;
      }
    }));
    server.setLocalHost("127.0.0.1");
    server.setLocalPort(0);
    server.setRootDirectory(root.toString());
    server.setSSHCert(new Certificate(4, store, "secret1", "htmsftpd"));
    server.setListening(true);
    try {
      Session session = new JSch().getSession("job1", "127.0.0.1", server.getLocalPort());
      session.setPassword("code");
      session.setConfig("StrictHostKeyChecking", "no");
      session.connect(10000);
      ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
      sftp.connect(10000);
      sftp.put(new ByteArrayInputStream("dump".getBytes(StandardCharsets.US_ASCII)), "/supportsave.txt");
      assertEquals("dump", Files.readString(root.resolve("dev1/supportsave.txt")));
      assertThrows(SftpException.class, () -> sftp.get("/supportsave.txt", new ByteArrayOutputStream()));
      session.disconnect();

      Session wrong = new JSch().getSession("job1", "127.0.0.1", server.getLocalPort());
      wrong.setPassword("guess");
      wrong.setConfig("StrictHostKeyChecking", "no");
      assertThrows(com.jcraft.jsch.JSchException.class, () -> wrong.connect(10000));
    } finally {
      server.setListening(false);
    }
    assertThrows(MelbeVanException.class, () -> new Sftpserver("any key").setListening(true));
  }
}
