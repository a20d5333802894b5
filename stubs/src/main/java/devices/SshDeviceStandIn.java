// Stand-in for a device's SSH and SFTP service (HNAS SMU, HPP, Brocade, Cisco: devices, not
// rebuilt), for tests and tries on this machine, handed on to Apache MINA SSHD. It listens on
// 127.0.0.1 and answers from the folder it is given, read again for each command:
//   users                    one "USER PASSWORD" a line: the password log-ins it takes
//   commands/_login          what a shell prints when it starts (banner, menu, first prompt)
//   commands/NAME            what a command prints (a shell: up to and with the next prompt); NAME is
//                            the command with each run of other characters than letters, digits, '.',
//                            '-' made one '_' ("cat /etc/hosts" -> cat_etc_hosts), or that of its
//                            longest run of leading words that has a file
//   commands/NAME.exit       its exit status: an exec channel ends with it (0 without the file), a
//                            shell ends after the answer
//   files/                   the SFTP root ("/")
// A command with no file prints "NAME: not found" on stderr (exit status 127). A shell runs without
// echo, one command a line, as long as the client keeps it open. A test may act for the device
// beside the answers (save a file, upload one) by a listener that sees each command first.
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
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public final class SshDeviceStandIn implements Closeable {
  private final SshServer server;
  private final Path folder;
  private volatile Consumer<String> commandListener = command -> { };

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

  /** Sees each command before it is answered. */
  public void setCommandListener(Consumer<String> listener) {
    commandListener = listener;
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
      if (line != null)
        commandListener.accept(line.trim());
      for (String[] words = line == null ? new String[0] : line.trim().split("\\s+"); words.length > 1
          && !Files.isRegularFile(dir.resolve(name)); words = Arrays.copyOf(words, words.length - 1))
        name = fileName(String.join(" ", Arrays.copyOf(words, words.length - 1)));
      Path file = dir.resolve(name);
      if (!Files.isRegularFile(file)) {
        err.write((name + ": not found\n").getBytes(StandardCharsets.UTF_8));
        err.flush();
        return command != null ? 127 : -1;
      }
      out.write(Files.readAllBytes(file));
      out.flush();
      Path status = dir.resolve(name + ".exit");
      return Files.isRegularFile(status) ? Integer.parseInt(Files.readString(status).trim()) : -1;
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
