// Stand-in for a device's SSH and SFTP service (HNAS SMU, HPP, Brocade, Cisco: devices, not
// rebuilt), for tests and tries on this machine, handed on to Apache MINA SSHD (its SFTP uploads to
// JSch). It listens on 127.0.0.1 and answers from the folder it is given, read again for each command:
//   users                    one "USER PASSWORD" a line: the password log-ins it takes
//   commands/_login          what a shell prints when it starts (banner, menu, first prompt)
//   commands/NAME            what a command prints (a shell: up to and with the next prompt); NAME is
//                            the command with each run of other characters than letters, digits, '.',
//                            '-' made one '_' ("cat /etc/hosts" -> cat_etc_hosts), or that of its
//                            longest run of leading words that has a file
//   commands/NAME.exit       its exit status: an exec channel ends with it (0 without the file), a
//                            shell ends after the answer
//   commands/NAME.save       what the device saves before it answers: "SOURCE TARGET" lines, each
//                            copying the folder's file SOURCE to files/TARGET
//   commands/NAME.upload     what it uploads by SFTP before it answers: "HOST[:PORT] USER PASSWORD DIR
//                            FILE..." lines (port 22 unless given), each of the folder's FILEs put into DIR
//   files/                   the SFTP root ("/")
// In a command's answer, .save and .upload, $1 .. $9 stand for the command's words after the first.
// A command with no file prints "NAME: not found" on stderr (exit status 127), a failed save or
// upload its error there too. A shell runs without echo, one command a line, as long as the client
// keeps it open.
// Run: java -cp stubs.jar devices.SshDeviceStandIn PORT FOLDER   (0: any free port, printed)
package devices;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

public final class SshDeviceStandIn implements Closeable {
  private final SshServer server;
  private final Path folder;

  public SshDeviceStandIn(int port, Path folder) throws IOException {
    this.folder = folder;
    Files.createDirectories(folder.resolve("files"));
    server = SshServer.setUpDefaultServer();
    server.setHost("127.0.0.1");
    server.setPort(port);
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    server.setPasswordAuthenticator((user, password, session) -> accepts(user, password));
    server.setShellFactory(channel -> new Answers(null));
    server.setCommandFactory((channel, command) -> new Answers(command));
    server.setFileSystemFactory(new VirtualFileSystemFactory(folder.resolve("files").toAbsolutePath()));
    server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    server.start();
  }

  public int getPort() {
    return server.getPort();
  }

  @Override
  public void close() throws IOException {
    server.stop(true);
  }

  private boolean accepts(String user, String password) {
    try {
      return Files.readAllLines(folder.resolve("users")).stream().map(String::trim).anyMatch((user + " " + password)::equals);
    } catch (IOException e) {
      return false;
    }
  }

  /** The text with $1 .. $9 made the command's words after the first (none when it has fewer). */
  private static String putWords(String text, String[] words) {
    Matcher m = Pattern.compile("\\$([1-9])").matcher(text);
    StringBuilder b = new StringBuilder();
    while (m.find()) {
      int i = m.group(1).charAt(0) - '0';
      m.appendReplacement(b, Matcher.quoteReplacement(i < words.length ? words[i] : ""));
    }
    return m.appendTail(b).toString();
  }

  /** The name of the file that answers the command. */
  public static String fileName(String command) {
    return command.trim().replaceAll("[^A-Za-z0-9.-]+", "_").replaceAll("^_+|_+$", "");
  }

  /** An exec channel (one command) or, with command null, a shell. */
  private final class Answers implements Command, Runnable {
    private final String command;
    private InputStream in;
    private OutputStream out, err;
    private ExitCallback exit;

    Answers(String command) {
      this.command = command;
    }

    public void setInputStream(InputStream in) {
      this.in = in;
    }

    public void setOutputStream(OutputStream out) {
      this.out = out;
    }

    public void setErrorStream(OutputStream err) {
      this.err = err;
    }

    public void setExitCallback(ExitCallback exit) {
      this.exit = exit;
    }

    public void start(ChannelSession channel, Environment env) {
      Thread t = new Thread(this, "SshDeviceStandIn");
      t.setDaemon(true);
      t.start();
    }

    public void destroy(ChannelSession channel) {
    }

    public void run() {
      int status = 0;
      try {
        if (command != null) {
          status = answer(command);
          status = status < 0 ? 0 : status;
        } else {
          status = answer(null);
          for (String line; status < 0 && (line = readLine()) != null; )
            status = answer(line);
        }
      } catch (IOException e) {
        status = 255;
      }
      exit.onExit(Math.max(status, 0));
    }

    /** Writes the command's (null: the shell's log-in) answer; its exit status, or -1 when it has none and a shell goes on. */
    private int answer(String line) throws IOException {
      Path dir = folder.resolve("commands");
      String name = line == null ? "_login" : fileName(line);
      if (name.isEmpty())
        return -1;
      String[] words = line == null ? new String[0] : line.trim().split("\\s+");
      for (String[] lead = words; lead.length > 1 && !Files.isRegularFile(dir.resolve(name)); lead = Arrays.copyOf(lead, lead.length - 1))
        name = fileName(String.join(" ", Arrays.copyOf(lead, lead.length - 1)));
      Path file = dir.resolve(name);
      if (!Files.isRegularFile(file)) {
        error(name + ": not found");
        return command != null ? 127 : -1;
      }
      for (String save : lines(dir.resolve(name + ".save"), words)) {
        String[] pair = save.split("\\s+");
        try {
          Path target = folder.resolve("files").resolve(pair[1].replaceFirst("^/+", ""));
          Files.createDirectories(target.getParent());
          Files.copy(folder.resolve(pair[0]), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
          error("save " + save + ": " + e);
        }
      }
      for (String upload : lines(dir.resolve(name + ".upload"), words))
        upload(upload.split("\\s+"));
      out.write(putWords(Files.readString(file, StandardCharsets.ISO_8859_1), words).getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      Path status = dir.resolve(name + ".exit");
      return Files.isRegularFile(status) ? Integer.parseInt(Files.readString(status).trim()) : -1;
    }

    /** Puts each FILE of "HOST[:PORT] USER PASSWORD DIR FILE..." into DIR over SFTP. */
    private void upload(String[] to) throws IOException {
      Session session = null;
      try {
        String[] host = to[0].split(":");
        session = new JSch().getSession(to[1], host[0], host.length > 1 ? Integer.parseInt(host[1]) : 22);
        session.setPassword(to[2]);
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(10000);
        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        sftp.connect(10000);
        sftp.cd(to[3]);
        for (int i = 4; i < to.length; i++)
          sftp.put(folder.resolve(to[i]).toString(), folder.resolve(to[i]).getFileName().toString());
      } catch (JSchException | SftpException | RuntimeException e) {
        error("upload to " + to[0] + ": " + e);
      } finally {
        if (session != null)
          session.disconnect();
      }
    }

    private void error(String text) throws IOException {
      err.write((text + "\n").getBytes(StandardCharsets.UTF_8));
      err.flush();
    }

    /** The file's lines that hold more than blanks, with the command's words put in (none without the file). */
    private List<String> lines(Path file, String[] words) throws IOException {
      if (!Files.isRegularFile(file))
        return List.of();
      return putWords(Files.readString(file), words).lines().map(String::trim).filter(l -> !l.isEmpty()).toList();
    }

    private String readLine() throws IOException {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      for (int b; (b = in.read()) >= 0; ) {
        if (b == '\n' || b == '\r') {
          if (line.size() > 0)
            return line.toString(StandardCharsets.UTF_8);
        } else {
          line.write(b);
        }
      }
      return null;
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: devices.SshDeviceStandIn PORT FOLDER");
      System.exit(1);
    }
    SshDeviceStandIn device = new SshDeviceStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("SSH/SFTP device on 127.0.0.1:" + device.getPort() + " answering from " + args[1]);
    Thread.currentThread().join();
  }
}
