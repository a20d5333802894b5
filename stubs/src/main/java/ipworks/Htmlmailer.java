// Stand-in for the outside component library's Htmlmailer: an HTML message handed on to Jakarta
// Mail's SMTP transport (see Mailer). setMessageHTML lists the pictures the page shows
// (<img src="...">, web and cid: addresses aside) in getImages(); send() attaches each image's
// File as an inline part of a multipart/related message and points its src at it.
// Auth mechanism: 0 user/password (LOGIN, PLAIN), 2 NTLM; others have no Jakarta Mail mechanism.
package ipworks;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds an HTML message and hands it to deliver(). setMessageHTML records each <img src> that is
 * not an http, https, cid or data address in getImages(). send() walks the same matches in order,
 * attaching the next image's File as an inline part with a generated Content-ID and rewriting that
 * src to cid:. Matches beyond the recorded image count are left unchanged. Setters turn null into
 * an empty string, and trail, connection and transfer callbacks go to every added listener.
 */
public class Htmlmailer extends Mailer {
  private static final Pattern IMG = Pattern.compile("(<img\\b[^>]*?\\bsrc\\s*=\\s*[\"'])([^\"']+)([\"'])", Pattern.CASE_INSENSITIVE);
  private final List<HtmlmailerEventListener> listeners = new ArrayList<>();
  private final HTMLImageList images = new HTMLImageList();
  private String html = "";

  public void addHtmlmailerEventListener(HtmlmailerEventListener l) throws TooManyListenersException { listeners.add(l); }

  public void setMailServer(String server) throws IPWorksException { mailServer = server == null ? "" : server; }
  public void setMailPort(int port) throws IPWorksException {
    if (port < 1 || port > 65535) throw new IPWorksException("Invalid port: " + port);
    mailPort = port;
  }
  public void setUser(String user) throws IPWorksException { this.user = user == null ? "" : user; }
  public void setPassword(String password) throws IPWorksException { this.password = password == null ? "" : password; }
  public void setSSLStartMode(int mode) throws IPWorksException {
    if (mode < 0 || mode > 3) throw new IPWorksException("Invalid SSL start mode: " + mode);
    sslStartMode = mode;
  }
  public void setAuthMechanism(int mechanism) throws IPWorksException {
    if (mechanism == 0) authMechanisms = "LOGIN PLAIN";
    else if (mechanism == 2) authMechanisms = "NTLM";
    else throw new IPWorksException("Unsupported auth mechanism: " + mechanism);
  }
  public String getLocalHost() { return localHostName(); }
  public void setFrom(String from) throws IPWorksException { this.from = from == null ? "" : from; }
  public void setSendTo(String sendTo) throws IPWorksException { this.sendTo = sendTo == null ? "" : sendTo; }
  public void setSubject(String subject) throws IPWorksException { this.subject = subject == null ? "" : subject; }
  public void setMessageDate(String date) throws IPWorksException { messageDate = date == null ? "" : date; }
  public String getMessageDate() { return messageDate; }

  public void setMessageHTML(String html) throws IPWorksException {
    this.html = html == null ? "" : html;
    images.clear();
    for (Matcher m = IMG.matcher(this.html); m.find(); ) {
      String src = m.group(2);
      if (!src.matches("(?i)(https?|cid|data):.*")) images.add(new HTMLImage(src));
    }
  }

  public HTMLImageList getImages() { return images; }

  public void send() throws IPWorksException {
    MimeMessage m = message();
    try {
      MimeMultipart related = new MimeMultipart("related");
      MimeBodyPart page = new MimeBodyPart();
      related.addBodyPart(page);
      StringBuffer body = new StringBuffer();
      Matcher m2 = IMG.matcher(html);
      int next = 0;
      while (m2.find()) {
        if (next < images.size() && !m2.group(2).matches("(?i)(https?|cid|data):.*")) {
          String cid = "image" + next + "@" + localHostName();
          MimeBodyPart picture = new MimeBodyPart();
          picture.setDataHandler(new DataHandler(new FileDataSource(images.get(next++).getFile())));
          picture.setContentID("<" + cid + ">");
          picture.setDisposition(MimeBodyPart.INLINE);
          related.addBodyPart(picture);
          m2.appendReplacement(body, Matcher.quoteReplacement(m2.group(1) + "cid:" + cid + m2.group(3)));
        }
      }
      m2.appendTail(body);
      page.setText(body.toString(), "UTF-8", "html");
      m.setContent(related);
    } catch (MessagingException e) {
      throw IPWorksException.of(e);
    }
    deliver(m);
  }

  @Override
  void trail(int direction, String line) {
    HtmlmailerPITrailEvent e = new HtmlmailerPITrailEvent(this);
    e.direction = direction;
    e.message = line;
    for (HtmlmailerEventListener l : listeners) l.PITrail(e);
  }

  @Override
  void connectionStatus(int event, String description) {
    HtmlmailerConnectionStatusEvent e = new HtmlmailerConnectionStatusEvent(this);
    e.connectionEvent = event;
    e.description = description;
    for (HtmlmailerEventListener l : listeners) l.connectionStatus(e);
  }

  @Override
  void transfer(boolean start) {
    if (start) {
      HtmlmailerStartTransferEvent e = new HtmlmailerStartTransferEvent(this);
      for (HtmlmailerEventListener l : listeners) l.startTransfer(e);
    } else {
      HtmlmailerEndTransferEvent e = new HtmlmailerEndTransferEvent(this);
      for (HtmlmailerEventListener l : listeners) l.endTransfer(e);
    }
  }
}
