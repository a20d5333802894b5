// Stand-in for a HUS/AMS disk array (a device, not rebuilt), for tests and tries on this machine.
// It listens on 127.0.0.1 and speaks the array's plain TCP protocol as the agent's DeviceSession
// and its commands write and read it. Every answer comes from the data file it is given (read
// again for each connection, so a test may change it between polls), one a line ("#" starts a
// comment, hex may hold spaces, and HEX*N stands for HEX written N times):
//   inquiry HEX         data of INQUIRY (CDB 0x12)
//   page CODE HEX       data of MODE SENSE(10) (CDB 0x5A) of page CODE (hex: 33, 30); with a sub-page,
//                       and for the vendor read (CDB 0xE1), page and sub-page together (3E08, 3EC8)
//   sense HEX           sense data: of REQUEST SENSE (CDB 0x03), and in the status of a command that
//                       has no answer here (without it such a command ends the connection)
//   flags HEX           account flags of the answer to SVP start (1 long CDB, 2 long data header,
//                       4 no status acknowledge, 8 session bytes in each CDB); default 00
//   auth USER PASSWORD  the account a logon or logoff (vendor write, CDB 0xE0) must name; without it
//                       every logon is refused
//   refuse HEX          sense data of a refused logon (default: the sense line)
// Run: java -cp stubs.jar devices.DfArrayStandIn PORT DATAFILE [TLSPORT]   (0: any free port, printed)
package devices;

import java.io.Closeable;
import java.io.DataInputStream;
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
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DfArrayStandIn implements Closeable {
  private static final SecureRandom RANDOM = new SecureRandom();
  private final Map<String, byte[]> answers = new HashMap<>();
  private final ServerSocket server, tlsServer;
  private final Path dataFile;
  private int flags;
  private String user, password;

  public DfArrayStandIn(int port, Path dataFile) throws IOException {
    this(port, -1, dataFile);
  }

  /** With tlsPort 0 or more it answers over TLS there too, with a self-signed key made at start. */
  public DfArrayStandIn(int port, int tlsPort, Path dataFile) throws IOException {
    this.dataFile = dataFile;
    load();
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    tlsServer = tlsPort < 0 ? null
        : tlsContext().getServerSocketFactory().createServerSocket(tlsPort, 50, InetAddress.getLoopbackAddress());
    for (ServerSocket listener : tlsServer == null ? List.of(server) : List.of(server, tlsServer)) {
      Thread acceptor = new Thread(() -> accept(listener), "DfArrayStandIn");
      acceptor.setDaemon(true);
      acceptor.start();
    }
  }

  /** A key pair and self-signed certificate from the JDK's keytool, in a key store used once. */
  static SSLContext tlsContext() throws IOException {
    Path store = Files.createTempFile("dfarray", ".p12");
    Files.delete(store);
    try {
      Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
          "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2",
          "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "standin").inheritIO().start();
      if (keytool.waitFor() != 0) throw new IOException("keytool failed");
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(store)) {
        keys.load(in, "standin".toCharArray());
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keys, "standin".toCharArray());
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), null, null);
      return context;
    } catch (GeneralSecurityException | InterruptedException e) {
      throw new IOException(e);
    } finally {
      Files.deleteIfExists(store);
    }
  }

  /** Reads the data file; again for each connection, so the tester may change the answers between polls. */
  private void load() throws IOException {
    answers.clear();
    for (String line : Files.readAllLines(dataFile, StandardCharsets.ISO_8859_1)) {
      String[] t = line.trim().split("\\s+");
      if (t[0].isEmpty() || t[0].startsWith("#")) continue;
      String key = t[0].toLowerCase();
      if (key.equals("auth")) {
        user = t[1];
        password = t.length > 2 ? t[2] : "";
        continue;
      }
      int from = 1;
      if (key.equals("page")) key += " " + t[from++].toUpperCase();
      String hex = String.join(" ", Arrays.copyOfRange(t, from, t.length));
      hex = Pattern.compile("(\\p{XDigit}+)\\*(\\d+)").matcher(hex).replaceAll(m -> m.group(1).repeat(Integer.parseInt(m.group(2))));
      answers.put(key, HexFormat.of().parseHex(hex.replace(" ", "")));
    }
    byte[] f = answers.get("flags");
    flags = f == null || f.length == 0 ? 0 : f[0] & 0xff;
  }

  public int getPort() {
    return server.getLocalPort();
  }

  public int getTlsPort() {
    return tlsServer.getLocalPort();
  }

  @Override
  public void close() throws IOException {
    server.close();
    if (tlsServer != null) tlsServer.close();
  }

  private void accept(ServerSocket listener) {
    while (!listener.isClosed()) {
      try {
        Socket s = listener.accept();
        load();
        Thread t = new Thread(new Session(s), "DfArrayStandIn-" + s.getPort());
        t.setDaemon(true);
        t.start();
      } catch (IOException closed) {
        // the server socket was closed
      }
    }
  }

  /** One connection of the agent: an SVP start, then commands until the end answer. */
  private final class Session implements Runnable {
    private final Socket socket;
    private byte[] data, sense, sessionId;
    private boolean linked;

    Session(Socket socket) {
      this.socket = socket;
    }

    @Override
    public void run() {
      try (Socket s = socket) {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        byte[] buf = new byte[4096];
        while (in.read(buf) > 0) {
          switch (buf[0] & 0xff) {
            case 0x91: // SVP start: ready for a command
              out.write(new byte[] {0x13, 0, 0, 2, 0, (byte) flags});
              break;
            case 0x26: // the agent is ready for the data
              out.write(dataMessage());
              break;
            case 0x28: // data taken: the status is ready
              out.write(new byte[] {0x35, 0, 0, 0});
              break;
            case 0x36: // the agent is ready for the status
              out.write(sense == null && sessionId != null && (flags & 4) != 0 ? sessionAnswer(0x37) : status());
              break;
            case 0x38: // status taken: the next command of a linked chain, else the end
              if (linked && sense == null)
                out.write(new byte[] {0x13, 0, 0, 2, 0, (byte) flags});
              else
                out.write(sense == null && sessionId != null ? sessionAnswer(0x99) : new byte[] {(byte) 0x99, 0, 0, 0});
              break;
            default:
              if (!command(buf, in, out)) return;
          }
        }
      } catch (IOException e) {
        // the agent closed the connection
      }
    }

    /** A command: 0x14 and its CDB, or a bare CDB (REQUEST SENSE). False ends the connection. */
    private boolean command(byte[] buf, InputStream in, OutputStream out) throws IOException {
      int at = buf[0] == 0x14 ? 4 : 0;
      int code = buf[at] & 0xff;
      linked = code == 0x5A && (buf[13 + ((flags & 1) != 0 ? 6 : 0)] & 1) != 0;
      data = sense = sessionId = null;
      if (code == 0xE0) { // vendor write: the logon or logoff packet follows
        out.write(new byte[] {0x23, 0, 0, 0});
        if (!logon(readPacket(in)) && (sense = answers.getOrDefault("refuse", answers.get("sense"))) == null) return false;
        out.write(new byte[] {0x35, 0, 0, 0});
        return true;
      }
      String key = code == 0x12 ? "inquiry" : code == 0x03 ? "sense"
          : code == 0x5A || code == 0xE1 ? String.format("page %02X", buf[at + 2])
              + (code == 0xE1 || buf[at + 3] != 0 ? String.format("%02X", buf[at + 3]) : "") : "";
      data = answers.get(key);
      if (data == null && (sense = answers.get("sense")) == null) return false;
      out.write(new byte[] {(byte) (data != null ? 0x25 : 0x35), 0, 0, 0});
      return true;
    }

    /** The packet of a vendor write: 0x29, a byte, a 4-byte length and that many bytes. */
    private byte[] readPacket(InputStream in) throws IOException {
      DataInputStream d = new DataInputStream(in);
      byte[] p = new byte[6];
      d.readFully(p);
      int len = ((p[2] & 0xff) << 24) | ((p[3] & 0xff) << 16) | ((p[4] & 0xff) << 8) | (p[5] & 0xff);
      p = Arrays.copyOf(p, 6 + len);
      d.readFully(p, 6, len);
      return p;
    }

    /**
     * Checks the account of a logon or logoff packet: the user id at 42 and the password text at
     * 790. Byte 38 is 0 in the agent's logon and 1 in its logoff; a logon gets a new session id.
     */
    private boolean logon(byte[] p) {
      if (user == null || p.length < 1046 || !user.equals(text(p, 42)) || !password.equals(text(p, 790))) return false;
      if (p[38] == 0) RANDOM.nextBytes(sessionId = new byte[32]);
      return true;
    }

    private String text(byte[] p, int at) {
      int end = at;
      while (end < at + 256 && p[end] != 0) end++;
      return new String(p, at, end - at, StandardCharsets.ISO_8859_1);
    }

    /** 0x29, a byte, the length (2 bytes, or 4 with the long data header flag) and the data. */
    private byte[] dataMessage() {
      byte[] d = data == null ? new byte[0] : data;
      int head = (flags & 2) != 0 ? 6 : 4;
      byte[] m = new byte[head + d.length];
      m[0] = 0x29;
      for (int i = head - 1, len = d.length; i >= 2; i--, len >>= 8) m[i] = (byte) len;
      System.arraycopy(d, 0, m, head, d.length);
      return m;
    }

    /** 0x37, then a good status, or the sense data from byte 6 on. */
    private byte[] status() {
      byte[] m = new byte[6 + (sense == null ? 2 : sense.length)];
      m[0] = 0x37;
      m[3] = (byte) (m.length - 4);
      if (sense != null) System.arraycopy(sense, 0, m, 6, sense.length);
      return m;
    }

    /** The last answer after a logon: type 0x80, status 0 and the session id at byte 100. */
    private byte[] sessionAnswer(int op) {
      byte[] m = new byte[132];
      m[0] = (byte) op;
      m[3] = (byte) 0x80;
      System.arraycopy(sessionId, 0, m, 100, sessionId.length);
      return m;
    }
  }

  public static void main(String[] args) throws Exception {
    DfArrayStandIn array = new DfArrayStandIn(Integer.parseInt(args[0]), args.length > 2 ? Integer.parseInt(args[2]) : -1,
        Paths.get(args[1]));
    System.out.println("DF array stand-in on 127.0.0.1:" + array.getPort() + (args.length > 2 ? ", TLS " + array.getTlsPort() : ""));
    Thread.currentThread().join();
  }
}
