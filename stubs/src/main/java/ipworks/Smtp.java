// Stand-in for the outside component library's Smtp client: a plain text message handed on to
// Jakarta Mail's SMTP transport (see Mailer). send() uses the connection opened by connect(), or
// opens one for the message alone.
package ipworks;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;

public class Smtp extends Mailer {
  private final List<SmtpEventListener> listeners = new ArrayList<>();
  private String messageText = "";

  public void addSmtpEventListener(SmtpEventListener l) throws TooManyListenersException { listeners.add(l); }

  public void setMailServer(String server) throws IPWorksException { mailServer = server == null ? "" : server; }
  public void setMailPort(int port) throws IPWorksException {
    if (port < 1 || port > 65535) throw new IPWorksException("Invalid port: " + port);
    mailPort = port;
  }
  public void setLocalHost(String host) throws IPWorksException { localHost = host == null ? "" : host; }
  public void setFrom(String from) throws IPWorksException { this.from = from == null ? "" : from; }
  public void setReplyTo(String replyTo) throws IPWorksException { this.replyTo = replyTo == null ? "" : replyTo; }
  public void setSendTo(String sendTo) throws IPWorksException { this.sendTo = sendTo == null ? "" : sendTo; }
  public void setSubject(String subject) throws IPWorksException { this.subject = subject == null ? "" : subject; }
  public void setMessageText(String text) throws IPWorksException { messageText = text == null ? "" : text; }

  public void connect() throws IPWorksException { open(); }
  public void disconnect() throws IPWorksException { close(); }

  public void send() throws IPWorksException {
    MimeMessage m = message();
    try {
      m.setText(messageText, "UTF-8");
    } catch (MessagingException e) {
      throw IPWorksException.of(e);
    }
    deliver(m);
  }

  /**
   * Only startTransfer and endTransfer fire here; the transfer event never fires, whereas the
   * library fires transfer as the message text goes out.
   */
  @Override
  void trail(int direction, String line) {
    SmtpPITrailEvent e = new SmtpPITrailEvent(this);
    e.direction = direction;
    e.message = line;
    for (SmtpEventListener l : listeners) l.PITrail(e);
  }

  @Override
  void connectionStatus(int event, String description) {
    SmtpConnectionStatusEvent e = new SmtpConnectionStatusEvent(this);
    e.connectionEvent = event;
    e.description = description;
    for (SmtpEventListener l : listeners) l.connectionStatus(e);
  }

  @Override
  void transfer(boolean start) {
    if (start) {
      SmtpStartTransferEvent e = new SmtpStartTransferEvent(this);
      for (SmtpEventListener l : listeners) l.startTransfer(e);
    } else {
      SmtpEndTransferEvent e = new SmtpEndTransferEvent(this);
      for (SmtpEventListener l : listeners) l.endTransfer(e);
    }
  }
}
