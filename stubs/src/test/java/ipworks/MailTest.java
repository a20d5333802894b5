package ipworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Smtp and Htmlmailer against a minimal SMTP peer on loopback. */
class MailTest {
  @TempDir
  Path dir;

  private final List<String> messages = new CopyOnWriteArrayList<>();

  private ServerSocket startPeer() throws Exception {
    ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    Thread t = new Thread(() -> {
      while (!ss.isClosed()) {
        try (Socket s = ss.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
          out.print("220 peer\r\n");
          out.flush();
          for (String line; (line = in.readLine()) != null; ) {
            // Commands are matched on their first four letters, so every other command, and the
            // end of DATA, gets 250; only QUIT breaks before that reply.
            String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line;
            if (cmd.equals("DATA")) {
              out.print("354 go\r\n");
              out.flush();
              StringBuilder m = new StringBuilder();
              // The message ends at a line holding only a dot, the SMTP end-of-data mark, which is
              // not stored.
              for (String l; !(l = in.readLine()).equals("."); ) m.append(l).append("\r\n");
              messages.add(m.toString());
            } else if (cmd.equals("QUIT")) {
              out.print("221 bye\r\n");
              out.flush();
              break;
            }
            out.print("250 ok\r\n");
            out.flush();
          }
        } catch (Exception e) {
          // the peer closes with the test
        }
      }
    });
    t.setDaemon(true);
    t.start();
    return ss;
  }

  @Test
  void plainAndHtmlMailReachThePeer() throws Exception {
    try (ServerSocket peer = startPeer()) {
      Smtp smtp = new Smtp();
      smtp.setMailServer("127.0.0.1");
      smtp.setMailPort(peer.getLocalPort());
      smtp.setFrom("agent@example.com");
      smtp.setReplyTo("");
      smtp.connect();
      smtp.setSendTo("a@example.com,b@example.com");
      smtp.setSubject("Status");
      smtp.setMessageText("all well\r\n");
      smtp.send();
      smtp.disconnect();
      MimeMessage plain = new MimeMessage((Session) null, new ByteArrayInputStream(messages.get(0).getBytes(StandardCharsets.ISO_8859_1)));
      assertEquals("Status", plain.getSubject());
      assertEquals(2, plain.getAllRecipients().length);
      assertEquals("all well", ((String) plain.getContent()).trim());

      Files.write(dir.resolve("logo.gif"), new byte[] { 'G', 'I', 'F', '8', '9', 'a' });
      Htmlmailer mailer = new Htmlmailer();
      mailer.setMailServer("127.0.0.1");
      mailer.setMailPort(peer.getLocalPort());
      mailer.setSSLStartMode(3);
      mailer.setMessageHTML("<html><body><img src=\"logo.gif\">Alert</body></html>");
      assertEquals(1, mailer.getImages().size());
      mailer.getImages().item(0).setFile(dir.resolve(mailer.getImages().item(0).getFile()).toString());
      mailer.setFrom("agent@example.com");
      mailer.setSendTo("ops@example.com");
      mailer.setSubject("Alert");
      mailer.send();
      MimeMessage html = new MimeMessage((Session) null, new ByteArrayInputStream(messages.get(1).getBytes(StandardCharsets.ISO_8859_1)));
      MimeMultipart related = (MimeMultipart) html.getContent();
      assertEquals(2, related.getCount());
      String page = (String) related.getBodyPart(0).getContent();
      String cid = related.getBodyPart(1).getHeader("Content-ID")[0];
      // The HTML part must point its img at cid: plus the image part's Content-ID without its
      // angle brackets.
      assertTrue(page.contains("src=\"cid:" + cid.substring(1, cid.length() - 1) + "\""), page);
      assertEquals(6, related.getBodyPart(1).getInputStream().readAllBytes().length);
    }
  }
}
