package ipworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ftp and Telnet against minimal peers on loopback. */
class NetTest {
  @TempDir
  Path dir;

  /** A passive-mode FTP peer keeping its files in memory. */
  private static ServerSocket ftpPeer(Map<String, byte[]> files) throws Exception {
    ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    Thread t = new Thread(() -> {
      try (Socket s = ss.accept();
           BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
           PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
        out.print("220 peer\r\n");
        out.flush();
        ServerSocket data = null;
        // Unlike an FTP server under RFC 959, this peer serves a single control connection,
        // answers only USER, PASS, PASV, STOR, APPE, RETR, DELE, QUIT and TYPE with 502 for the
        // rest, and accepts any user name given the password pw.
        for (String line; (line = in.readLine()) != null; ) {
          String cmd = line.split(" ")[0].toUpperCase(), arg = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1) : "";
          String reply;
          if (cmd.equals("USER")) reply = "331 password";
          else if (cmd.equals("PASS")) reply = arg.equals("pw") ? "230 in" : "530 no";
          else if (cmd.equals("PASV")) {
            data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            reply = "227 Entering Passive Mode (127,0,0,1," + (data.getLocalPort() >> 8) + "," + (data.getLocalPort() & 255) + ")";
          } else if (cmd.equals("STOR") || cmd.equals("APPE") || cmd.equals("RETR")) {
            out.print("150 data\r\n");
            out.flush();
            try (Socket d = data.accept()) {
              // STOR here merges into an existing entry exactly as APPE does, whereas RFC 959 has
              // STOR replace the file.
              if (cmd.equals("RETR")) d.getOutputStream().write(files.get(arg));
              else files.merge(arg, d.getInputStream().readAllBytes(), (a, b) -> (new String(a, StandardCharsets.ISO_8859_1)
                  + new String(b, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
            }
            data.close();
            reply = "226 done";
          } else if (cmd.equals("DELE")) reply = files.remove(arg) != null ? "250 deleted" : "550 no such file";
          else if (cmd.equals("QUIT")) reply = "221 bye";
          else if (cmd.equals("TYPE")) reply = "200 type";
          else reply = "502 not here";
          out.print(reply + "\r\n");
          out.flush();
          if (cmd.equals("QUIT")) break;
        }
      } catch (Exception e) {
        // the peer ends with the test
      }
    });
    t.setDaemon(true);
    t.start();
    return ss;
  }

  @Test
  void ftpAppendsDownloadsAndDeletes() throws Exception {
    Map<String, byte[]> files = new ConcurrentHashMap<>();
    try (ServerSocket peer = ftpPeer(files)) {
      Path report = dir.resolve("report.dat");
      Files.write(report, new byte[] { 1, 2, 3, 10, 13 });
      Ftp ftp = new Ftp();
      ftp.setRemoteHost("127.0.0.1");
      ftp.setRemotePort(peer.getLocalPort());
      ftp.setUser("user");
      ftp.setPassword("pw");
      ftp.setPassive(true);
      ftp.logon();
      assertTrue(ftp.isConnected());
      ftp.setTransferMode(Ftp.tmBinary);
      ftp.setLocalFile(report.toString());
      ftp.setRemoteFile("r1");
      ftp.append();
      ftp.append();
      assertEquals(10, files.get("r1").length);

      Path copy = dir.resolve("copy.dat");
      Files.write(copy, new byte[0]);
      ftp.setRemoteFile("r1");
      ftp.setLocalFile(copy.toString());
      assertThrows(IPWorksException.class, ftp::download); // the local file is kept without Overwrite
      ftp.setOverwrite(true);
      ftp.download();
      assertEquals(10, Files.size(copy));
      ftp.deleteFile("r1");
      assertThrows(IPWorksException.class, () -> ftp.deleteFile("r1"));
      ftp.logoff();
      assertTrue(!ftp.isConnected());
    }
  }

  @Test
  void telnetNegotiatesAndPassesTextBothWays() throws Exception {
    try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      StringBuilder typed = new StringBuilder();
      CountDownLatch gotLine = new CountDownLatch(1);
      Thread t = new Thread(() -> {
        try (Socket s = peer.accept()) {
          OutputStream out = s.getOutputStream();
          out.write(new byte[] { (byte) 255, (byte) 253, 24 }); // IAC DO TERMINAL-TYPE
          out.write("login: ".getBytes(StandardCharsets.US_ASCII));
          out.flush();
          InputStream in = s.getInputStream();
          // Unlike a Telnet server, this peer does no option negotiation: it ignores the client's
          // answer to DO and keeps only printable ASCII, so the IAC, WILL and option byte 24 of a
          // reply never reach typed.
          for (int c; (c = in.read()) != '\n' && c >= 0; ) if (c < 128 && c >= 32) typed.append((char) c);
          gotLine.countDown();
          in.read();
        } catch (Exception e) {
          // the peer ends with the test
        }
      });
      t.setDaemon(true);
      t.start();

      Telnet telnet = new Telnet();
      telnet.port = peer.getLocalPort();
      StringBuilder screen = new StringBuilder();
      int[] doOption = { -1 };
      CountDownLatch prompt = new CountDownLatch(1);
      telnet.addTelnetEventListener(new TelnetEventListener() {
        @Override public void SSLServerAuthentication(TelnetSSLServerAuthenticationEvent e) {}
        @Override public void SSLStatus(TelnetSSLStatusEvent e) {}
        @Override public void command(TelnetCommandEvent e) {}
        @Override public void connected(TelnetConnectedEvent e) {}
        @Override public void connectionStatus(TelnetConnectionStatusEvent e) {}
        @Override
        public synchronized void dataIn(TelnetDataInEvent e) {
          screen.append(new String(e.text, StandardCharsets.US_ASCII));
          if (screen.toString().endsWith("login: ")) prompt.countDown();
        }
        @Override public void disconnected(TelnetDisconnectedEvent e) {}
        @Override public void doDo(TelnetDoDoEvent e) { doOption[0] = e.optionCode; }
        @Override public void dont(TelnetDontEvent e) {}
        @Override public void error(TelnetErrorEvent e) {}
        @Override public void readyToSend(TelnetReadyToSendEvent e) {}
        @Override public void subOption(TelnetSubOptionEvent e) {}
        @Override public void will(TelnetWillEvent e) {}
        @Override public void wont(TelnetWontEvent e) {}
      });
      telnet.connect("127.0.0.1");
      assertTrue(prompt.await(5, TimeUnit.SECONDS), screen.toString());
      assertEquals(24, doOption[0]);
      telnet.send("admin".getBytes(StandardCharsets.US_ASCII));
      telnet.send(new byte[] { 0x0a });
      assertTrue(gotLine.await(5, TimeUnit.SECONDS));
      assertEquals("admin", typed.toString());
      telnet.disconnect();
    }
  }
}
