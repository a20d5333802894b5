// Stand-in for the outside component library's Mime: encodeToFile() writes the body of a
// multipart message (parts between "--" + Boundary lines, after a CRLF preamble) to the file
// named by Message; the content type with its boundary is left to the caller to send. Part
// content goes through Jakarta Mail's MimeUtility transfer encoders (see MIMEPart).
package ipworks;

import jakarta.mail.MessagingException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class Mime extends Component {
  private final ArrayList<MIMEPart> parts = new ArrayList<>();
  private String contentType = "", boundary = "", message = "";

  public void resetData() throws IPWorksException {
    parts.clear();
    contentType = boundary = message = "";
  }
  public void setContentType(String type) throws IPWorksException { contentType = type == null ? "" : type; }
  public void setBoundary(String boundary) throws IPWorksException { this.boundary = boundary == null ? "" : boundary; }
  /** With encodeToFile, the name of the file the encoded message goes to. */
  public void setMessage(String message) throws IPWorksException { this.message = message == null ? "" : message; }
  public ArrayList<MIMEPart> getParts() { return parts; }

  public void encodeToFile() throws IPWorksException {
    checkLicense();
    if (!contentType.toLowerCase().startsWith("multipart/")) throw new IPWorksException("Content type must be multipart: " + contentType);
    if (boundary.isEmpty()) throw new IPWorksException("No boundary.");
    if (message.isEmpty()) throw new IPWorksException("No message file.");
    try (OutputStream out = new FileOutputStream(message)) {
      for (MIMEPart p : parts) {
        write(out, "\r\n--" + boundary + "\r\n");
        String headers = p.getHeaders().replaceAll("(\r?\n)+$", "");
        if (!p.transferEncoding().isEmpty()) headers += (headers.isEmpty() ? "" : "\r\n") + "Content-Transfer-Encoding: " + p.transferEncoding();
        write(out, headers.replaceAll("\r?\n", "\r\n") + "\r\n\r\n");
        p.writeContent(out);
      }
      write(out, "\r\n--" + boundary + "--\r\n");
    } catch (IOException | MessagingException e) {
      throw IPWorksException.of(e);
    }
  }

  private static void write(OutputStream out, String text) throws IOException {
    out.write(text.getBytes(StandardCharsets.ISO_8859_1));
  }
}
