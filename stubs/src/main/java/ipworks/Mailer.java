// Stand-in part shared by the outside component library's mail clients (Smtp, Htmlmailer):
// the message is handed on to Jakarta Mail's SMTP transport (angus-mail). SSL start mode:
// 0 automatic (implicit on port 465, else STARTTLS when offered), 1 implicit, 2 explicit
// (STARTTLS required), 3 none. The protocol trace is passed to trail(): direction 1 for a server
// reply, 0 for what the client sent.
package ipworks;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.event.ConnectionEvent;
import jakarta.mail.event.ConnectionListener;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

abstract class Mailer extends Component {
  String mailServer = "", user = "", password = "", from = "", replyTo = "", sendTo = "", subject = "";
  String localHost = "", messageDate = "";
  int mailPort = 25, sslStartMode = 3;
  String authMechanisms = "LOGIN PLAIN";
  private Transport transport;

  abstract void trail(int direction, String line);
  abstract void connectionStatus(int event, String description);
  abstract void transfer(boolean start);

  /** The name this machine is known by, unless a local host was set. */
  String localHostName() {
    if (!localHost.isEmpty()) return localHost;
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      return "localhost";
    }
  }

  private Session session() {
    boolean implicit = sslStartMode == 1 || (sslStartMode == 0 && mailPort == 465);
    String p = implicit ? "mail.smtps." : "mail.smtp.";
    Properties props = new Properties();
    props.put(p + "host", mailServer);
    props.put(p + "port", String.valueOf(mailPort));
    props.put(p + "connectiontimeout", "60000");
    props.put(p + "timeout", "60000");
    if (!localHost.isEmpty()) props.put(p + "localaddress", localHost);
    if (setting("HELLO") != null) props.put(p + "localhost", setting("HELLO"));
    if (sslStartMode == 0 || sslStartMode == 2) props.put("mail.smtp.starttls.enable", "true");
    if (sslStartMode == 2) props.put("mail.smtp.starttls.required", "true");
    if (!user.isEmpty()) {
      props.put(p + "auth", "true");
      props.put(p + "auth.mechanisms", authMechanisms);
    }
    Session s = Session.getInstance(props);
    s.setDebugOut(new PrintStream(new ByteArrayOutputStream() {
      @Override
      public synchronized void flush() {
        for (String line : toString().split("\r?\n"))
          if (!line.isEmpty() && !line.startsWith("DEBUG")) trail(line.matches("\\d{3}([ -].*)?") ? 1 : 0, line);
        reset();
      }
    }, true));
    s.setDebug(true);
    return s;
  }

  void open() throws IPWorksException {
    checkLicense();
    close();
    try {
      Session s = session();
      Transport t = s.getTransport(sslStartMode == 1 || (sslStartMode == 0 && mailPort == 465) ? "smtps" : "smtp");
      t.addConnectionListener(new ConnectionListener() {
        @Override
        public void opened(ConnectionEvent e) { connectionStatus(ConnectionEvent.OPENED, "Connected to " + mailServer); }
        @Override
        public void disconnected(ConnectionEvent e) { connectionStatus(ConnectionEvent.DISCONNECTED, "Disconnected"); }
        @Override
        public void closed(ConnectionEvent e) { connectionStatus(ConnectionEvent.CLOSED, "Closed"); }
      });
      t.connect(mailServer, mailPort, user.isEmpty() ? null : user, user.isEmpty() ? null : password);
      transport = t;
    } catch (MessagingException e) {
      throw IPWorksException.of(e);
    }
  }

  void close() throws IPWorksException {
    Transport t = transport;
    transport = null;
    if (t == null) return;
    try {
      t.close();
    } catch (MessagingException e) {
      throw IPWorksException.of(e);
    }
  }

  /** A new message with the headers set on this client; the caller adds the content. */
  MimeMessage message() throws IPWorksException {
    try {
      MimeMessage m = new MimeMessage((Session) null);
      m.setFrom(new InternetAddress(from));
      if (!replyTo.isEmpty()) m.setReplyTo(InternetAddress.parse(replyTo));
      m.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(sendTo));
      m.setSubject(subject, "UTF-8");
      if (!messageDate.isEmpty()) m.setHeader("Date", messageDate);
      else m.setSentDate(new java.util.Date());
      return m;
    } catch (MessagingException e) {
      throw IPWorksException.of(e);
    }
  }

  /** Sends over the open connection, or over one opened for this message alone. */
  void deliver(MimeMessage m) throws IPWorksException {
    boolean own = transport == null;
    if (own) open();
    try {
      m.saveChanges();
      Address[] to = m.getAllRecipients();
      if (to == null || to.length == 0) throw new IPWorksException("No recipients.");
      transfer(true);
      transport.sendMessage(m, to);
      transfer(false);
    } catch (MessagingException e) {
      throw IPWorksException.of(e);
    } finally {
      if (own) close();
    }
  }
}
