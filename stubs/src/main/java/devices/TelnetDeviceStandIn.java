// Stand-in for a device's Telnet console (CB2000, CB500/CB2500 management modules: devices, not
// rebuilt), for tests and tries on this machine. It listens on a loopback address and answers from
// the folder it is given, read again for each line:
//   users              one "USER PASSWORD" a line: the log-ins it takes
//   telnet/_login      printed on connect (ends with the user prompt)
//   telnet/_password   printed after the user name (the password prompt)
//   telnet/_welcome    printed after a log-in it takes (banner, menu, first prompt)
//   telnet/_refused    printed after one it refuses, before it hangs up
//   commands/NAME      what a command prints, up to and with the next prompt; NAME as for
//                      SshDeviceStandIn ("export log failure -F" -> export_log_failure_-F); with
//                      commands/NAME.exit it hangs up after the answer
// A command with no file is answered with nothing. It does not echo and takes no Telnet options.
// Run: java -cp stubs.jar devices.TelnetDeviceStandIn PORT FOLDER [ADDRESS]   (0: any free port;
// ADDRESS a loopback address, 127.0.0.1 unless given)
package devices;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class TelnetDeviceStandIn implements Closeable {
  private final ServerSocket server;
  private final Path folder;

  public TelnetDeviceStandIn(String address, int port, Path folder) throws IOException {
    this.folder = folder;
    InetAddress at = InetAddress.getByName(address);
    if (!at.isLoopbackAddress())
      throw new IOException("not a loopback address: " + address);
    server = new ServerSocket(port, 50, at);
    Thread acceptor = new Thread(this::accept, "TelnetDeviceStandIn");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  @Override
  public void close() throws IOException {
    server.close();
  }

  private void accept() {
    while (!server.isClosed()) {
      try {
        Socket s = server.accept();
        Thread t = new Thread(() -> session(s), "TelnetDeviceStandIn-session");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  private void session(Socket s) {
    try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
      print(out, folder.resolve("telnet/_login"));
      String user = readLine(in);
      print(out, folder.resolve("telnet/_password"));
      String password = readLine(in);
      if (user == null || password == null || !Files.readAllLines(folder.resolve("users")).stream()
          .map(String::trim).anyMatch((user + " " + password)::equals)) {
        print(out, folder.resolve("telnet/_refused"));
        return;
      }
      print(out, folder.resolve("telnet/_welcome"));
      for (String line; (line = readLine(in)) != null; ) {
        String name = SshDeviceStandIn.fileName(line);
        if (name.isEmpty())
          continue;
        print(out, folder.resolve("commands").resolve(name));
        if (Files.exists(folder.resolve("commands").resolve(name + ".exit")))
          return;
      }
    } catch (IOException e) {
      // the client went away
    }
  }

  private static void print(OutputStream out, Path file) throws IOException {
    if (Files.isRegularFile(file)) {
      out.write(Files.readAllBytes(file));
      out.flush();
    }
  }

  /** One line, without Telnet commands (IAC ...) and line ends; null at the end of the input. */
  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int b; (b = in.read()) >= 0; ) {
      if (b == 255) {
        int command = in.read();
        if (command >= 251 && command <= 254)
          in.read();
      } else if (b == '\n') {
        return line.toString(StandardCharsets.ISO_8859_1);
      } else if (b != '\r' && b != 0) {
        line.write(b);
      }
    }
    return null;
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2 || args.length > 3) {
      System.err.println("usage: devices.TelnetDeviceStandIn PORT FOLDER [ADDRESS]");
      System.exit(1);
    }
    String address = args.length > 2 ? args[2] : "127.0.0.1";
    TelnetDeviceStandIn device = new TelnetDeviceStandIn(address, Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("Telnet device on " + address + ":" + device.getPort() + " answering from " + args[1]);
    Thread.currentThread().join();
  }
}
