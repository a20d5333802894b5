// Stand-in for the outside component library's MIMEPart: one part of a Mime message, its
// headers and its content (a string or a stream). Encoding: 0 7bit and 3 8bit are written as
// they are, 1 quoted-printable and 2 base64 go through Jakarta Mail's MimeUtility.
package ipworks;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeUtility;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class MIMEPart {
  private static final String[] ENCODINGS = { "", "quoted-printable", "base64", "" };
  private String headers = "";
  private int encoding;
  private InputStream content = new ByteArrayInputStream(new byte[0]);

  public String getHeaders() { return headers; }
  public void setHeaders(String headers) throws IPWorksException { this.headers = headers == null ? "" : headers; }
  public void setEncoding(int encoding) throws IPWorksException {
    if (encoding < 0 || encoding > 3) throw new IPWorksException("Invalid encoding: " + encoding);
    this.encoding = encoding;
  }
  public void setDecodedString(String text) throws IPWorksException {
    content = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }
  public void setPartInputStream(InputStream in) throws IPWorksException { content = in; }

  String transferEncoding() { return ENCODINGS[encoding]; }

  void writeContent(OutputStream out) throws IOException, MessagingException {
    try (InputStream in = content) {
      if (transferEncoding().isEmpty()) {
        in.transferTo(out);
      } else {
        OutputStream enc = MimeUtility.encode(new java.io.FilterOutputStream(out) {
          @Override
          public void close() throws IOException { flush(); }
        }, transferEncoding());
        in.transferTo(enc);
        enc.close();
      }
    }
  }
}
