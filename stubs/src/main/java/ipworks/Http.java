// Stand-in for the outside component library's Http client: each request is handed on to the
// JDK's HttpURLConnection/HttpsURLConnection. Events fire on the caller's thread: connected,
// status, header and setCookie for each response header, then start/transfer/end of the
// client's upload (direction 0) and of the server's response body (direction 1). The body goes
// to LocalFile when one is set, else to TransferredData. A status of 400 or more ends in an
// IPWorksException after its events; getStatusLine() keeps the status line. Auth schemes: 0 basic,
// 1 digest, 2 proprietary (the Authorization property is sent as is), 3 none, 4 NTLM. Of the
// config settings, "SSLEnabledCipherSuites" is handed on; the others are only kept.
package ipworks;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class Http extends Component {
  private final List<HttpEventListener> listeners = new ArrayList<>();
  private final HTTPCookieList cookies = new HTTPCookieList();
  private final HeaderList parsedHeaders = new HeaderList();
  private String url = "", user = "", password = "", authorization = "", accept = "", contentType = "";
  private String otherHeaders = "", localFile, attachedFile;
  private String statusLine = "", transferredHeaders = "";
  private byte[] postData, transferredData = new byte[0];
  private int authScheme, timeout = 60, transferredDataLimit = Integer.MAX_VALUE;
  private boolean allowCompression;
  private Firewall firewall = new Firewall();
  private Proxy proxy;
  private HttpURLConnection connection;

  public void addHttpEventListener(HttpEventListener l) throws TooManyListenersException { listeners.add(l); }

  public void get(String url) throws IPWorksException { send("GET", url); }
  public void head(String url) throws IPWorksException { send("HEAD", url); }
  public void post(String url) throws IPWorksException { send("POST", url); }
  public void put(String url) throws IPWorksException { send("PUT", url); }
  public void delete(String url) throws IPWorksException { send("DELETE", url); }

  public void setURL(String url) throws IPWorksException { this.url = url == null ? "" : url; }
  public String getUser() { return user; }
  public void setUser(String user) throws IPWorksException { this.user = user == null ? "" : user; }
  public void setPassword(String password) throws IPWorksException { this.password = password == null ? "" : password; }
  public int getAuthScheme() { return authScheme; }
  public void setAuthScheme(int scheme) throws IPWorksException {
    if (scheme < 0 || scheme > 4) throw new IPWorksException("Invalid auth scheme: " + scheme);
    authScheme = scheme;
  }
  public void setAuthorization(String authorization) throws IPWorksException { this.authorization = authorization == null ? "" : authorization; }
  public void setAccept(String accept) throws IPWorksException { this.accept = accept == null ? "" : accept; }
  public void setContentType(String type) throws IPWorksException { contentType = type == null ? "" : type; }
  /** Request headers, one "Name: value" a line, sent with each request until changed. */
  public void setOtherHeaders(String headers) throws IPWorksException { otherHeaders = headers == null ? "" : headers; }
  public void setPostData(String data) throws IPWorksException { postData = data == null ? null : data.getBytes(StandardCharsets.UTF_8); }
  public void setPostData(byte[] data) throws IPWorksException { postData = data; }
  /** A file sent as the body of post and put in place of PostData. */
  public void setAttachedFile(String path) throws IPWorksException { attachedFile = path == null || path.isEmpty() ? null : path; }
  public void setLocalFile(String path) throws IPWorksException { localFile = path == null || path.isEmpty() ? null : path; }
  public void setTimeout(int seconds) throws IPWorksException {
    if (seconds < 0) throw new IPWorksException("Invalid timeout: " + seconds);
    timeout = seconds;
  }
  public void setTransferredDataLimit(int limit) throws IPWorksException { transferredDataLimit = limit; }
  public void setAllowHTTPCompression(boolean allow) throws IPWorksException { allowCompression = allow; }
  public Firewall getFirewall() { return firewall; }
  public void setFirewall(Firewall firewall) throws IPWorksException { this.firewall = firewall == null ? new Firewall() : firewall; }
  public Proxy getProxy() { return proxy; }
  public void setProxy(Proxy proxy) throws IPWorksException { this.proxy = proxy; }

  /**
   * Must name an address of this machine. HttpURLConnection lets the system pick the local
   * address of its sockets, so the name is only checked.
   */
  public void setLocalHost(String host) throws IPWorksException {
    try {
      if (host != null && !host.isEmpty() && NetworkInterface.getByInetAddress(InetAddress.getByName(host)) == null)
        throw new IPWorksException("Not a local address: " + host);
    } catch (IOException e) {
      throw IPWorksException.of(e);
    }
  }

  public void addCookie(String name, String value) throws IPWorksException {
    cookies.removeIf(c -> c.getName().equals(name));
    cookies.add(new HTTPCookie(name, value));
  }
  public HTTPCookieList getCookies() { return cookies; }
  public HeaderList getParsedHeaders() { return parsedHeaders; }
  public String getStatusLine() { return statusLine; }
  public String getTransferredHeaders() { return transferredHeaders; }
  public byte[] getTransferredData() { return transferredData; }

  /** Only false is acted on: it closes the connection of the last request. */
  public void setConnected(boolean connected) throws IPWorksException {
    if (!connected && connection != null) {
      connection.disconnect();
      connection = null;
      HttpDisconnectedEvent e = new HttpDisconnectedEvent(this);
      e.description = "Disconnected";
      for (HttpEventListener l : listeners) l.disconnected(e);
    }
  }

  /** Back to the state of a new component, listeners and licence aside. */
  public void reset() throws IPWorksException {
    setConnected(false);
    url = user = password = authorization = accept = contentType = otherHeaders = statusLine = transferredHeaders = "";
    localFile = attachedFile = null;
    postData = null;
    transferredData = new byte[0];
    authScheme = 0;
    timeout = 60;
    transferredDataLimit = Integer.MAX_VALUE;
    allowCompression = false;
    firewall = new Firewall();
    proxy = null;
    cookies.clear();
    parsedHeaders.clear();
  }

  private void send(String method, String target) throws IPWorksException {
    checkLicense();
    if (target != null && !target.isEmpty()) url = target;
    parsedHeaders.clear();
    statusLine = transferredHeaders = "";
    transferredData = new byte[0];
    try {
      String location = url;
      for (int hops = 0; ; hops++) {
        HttpURLConnection c = open(method, location);
        int code = exchange(c, method);
        String next = c.getHeaderField("Location");
        if (code < 300 || code > 399 || next == null || hops >= 10) {
          receive(c, method);
          return;
        }
        HttpRedirectEvent e = new HttpRedirectEvent(this);
        e.location = new URL(new URL(location), next).toString();
        e.accept = method.equals("GET") || method.equals("HEAD");
        for (HttpEventListener l : listeners) l.redirect(e);
        if (!e.accept) {
          receive(c, method);
          return;
        }
        c.disconnect();
        location = e.location;
      }
    } catch (IOException e) {
      throw IPWorksException.of(e);
    }
  }

  private HttpURLConnection open(String method, String location) throws IOException, IPWorksException {
    URL u = new URL(location);
    java.net.Proxy via = proxy != null ? proxy.toJavaProxy() : firewall.toJavaProxy();
    HttpURLConnection c = (HttpURLConnection) u.openConnection(via);
    connection = c;
    c.setRequestMethod(method);
    c.setInstanceFollowRedirects(false);
    c.setUseCaches(false);
    // A Timeout of 0 hands 0 to the JDK, which waits without limit, whereas in IPWorks a Timeout
    // of 0 makes calls return at once without blocking.
    c.setConnectTimeout(timeout * 1000);
    c.setReadTimeout(timeout * 1000);
    if (c instanceof HttpsURLConnection) trustThroughListeners((HttpsURLConnection) c);
    c.setAuthenticator(new Authenticator() {
      @Override
      protected PasswordAuthentication getPasswordAuthentication() {
        if (getRequestorType() == RequestorType.PROXY) {
          String pu = proxy != null ? proxy.getUser() : firewall.getUser();
          String pp = proxy != null ? proxy.password() : firewall.password();
          return pu.isEmpty() ? null : new PasswordAuthentication(pu, pp.toCharArray());
        }
        return authScheme == 3 || user.isEmpty() ? null : new PasswordAuthentication(user, password.toCharArray());
      }
    });
    if (!accept.isEmpty()) c.setRequestProperty("Accept", accept);
    if (allowCompression) c.setRequestProperty("Accept-Encoding", "gzip, deflate");
    if (authScheme == 0 && !user.isEmpty())
      c.setRequestProperty("Authorization", "Basic " + base64(user + ":" + password));
    else if ((authScheme == 0 || authScheme == 2) && !authorization.isEmpty())
      c.setRequestProperty("Authorization", authorization);
    if (proxy != null && proxy.getAuthScheme() == 0 && !proxy.getUser().isEmpty())
      c.setRequestProperty("Proxy-Authorization", "Basic " + base64(proxy.getUser() + ":" + proxy.password()));
    if (!cookies.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (HTTPCookie k : cookies) sb.append(sb.length() > 0 ? "; " : "").append(k.getName()).append('=').append(k.getValue());
      c.setRequestProperty("Cookie", sb.toString());
    }
    for (String line : otherHeaders.split("\r?\n")) {
      int colon = line.indexOf(':');
      if (colon > 0) c.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
    }
    return c;
  }

  private static String base64(String s) {
    return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  /** Sends the request and its body; fires connected, status, header and setCookie. */
  private int exchange(HttpURLConnection c, String method) throws IOException {
    boolean withBody = method.equals("POST") || method.equals("PUT");
    byte[] body = null;
    if (withBody) {
      body = attachedFile != null ? Files.readAllBytes(Paths.get(attachedFile)) : postData != null ? postData : new byte[0];
      if (!contentType.isEmpty()) c.setRequestProperty("Content-Type", contentType);
      c.setDoOutput(true);
      if (authScheme != 1 && authScheme != 4) c.setFixedLengthStreamingMode(body.length); // a challenge resends the body
    }
    c.connect();
    HttpConnectedEvent ce = new HttpConnectedEvent(this);
    ce.description = "OK";
    for (HttpEventListener l : listeners) l.connected(ce);
    if (withBody) {
      fireStart(0);
      try (OutputStream out = c.getOutputStream()) {
        for (int off = 0; off < body.length; off += 8192) {
          int n = Math.min(8192, body.length - off);
          out.write(body, off, n);
          fireTransfer(0, java.util.Arrays.copyOfRange(body, off, off + n), off + n, body.length);
        }
      }
      fireEnd(0);
    }
    int code = c.getResponseCode();
    statusLine = c.getHeaderField(0) != null ? c.getHeaderField(0) : "HTTP/1.1 " + code;
    HttpStatusEvent se = new HttpStatusEvent(this);
    String[] parts = statusLine.split(" ", 3);
    se.HTTPVersion = parts[0].startsWith("HTTP/") ? parts[0].substring(5) : parts[0];
    se.statusCode = code;
    se.description = parts.length > 2 ? parts[2] : "";
    for (HttpEventListener l : listeners) l.status(se);
    StringBuilder raw = new StringBuilder();
    parsedHeaders.clear();
    for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
      String field = c.getHeaderFieldKey(i), value = c.getHeaderField(i);
      parsedHeaders.add(new Header(field, value));
      raw.append(field).append(": ").append(value).append("\r\n");
      HttpHeaderEvent he = new HttpHeaderEvent(this);
      he.field = field;
      he.value = value;
      for (HttpEventListener l : listeners) l.header(he);
      if (field.equalsIgnoreCase("Set-Cookie")) takeCookie(value);
    }
    transferredHeaders = raw.toString();
    return code;
  }

  private void takeCookie(String header) throws IOException {
    HttpSetCookieEvent e = new HttpSetCookieEvent(this);
    String[] attrs = header.split(";");
    int eq = attrs[0].indexOf('=');
    if (eq <= 0) return;
    e.name = attrs[0].substring(0, eq).trim();
    e.value = attrs[0].substring(eq + 1).trim();
    e.domain = e.expires = e.path = "";
    for (int i = 1; i < attrs.length; i++) {
      String a = attrs[i].trim(), key = a.contains("=") ? a.substring(0, a.indexOf('=')) : a;
      String val = a.contains("=") ? a.substring(a.indexOf('=') + 1) : "";
      if (key.equalsIgnoreCase("domain")) e.domain = val;
      else if (key.equalsIgnoreCase("expires")) e.expires = val;
      else if (key.equalsIgnoreCase("path")) e.path = val;
      else if (key.equalsIgnoreCase("secure")) e.secure = true;
    }
    for (HttpEventListener l : listeners) l.setCookie(e);
    try {
      addCookie(e.name, e.value);
    } catch (IPWorksException x) {
      throw new IOException(x.getMessage());
    }
  }

  /**
   * Reads the response body into LocalFile or TransferredData, firing the transfer events. A
   * status of 400 or more keeps its body in TransferredData and is thrown with the status line.
   */
  private void receive(HttpURLConnection c, String method) throws IOException, IPWorksException {
    boolean failed = c.getResponseCode() >= 400;
    InputStream in = failed ? c.getErrorStream() : method.equals("HEAD") ? null : c.getInputStream();
    if (in != null) read(c, in, failed ? null : localFile);
    if (failed) throw new IPWorksException(statusLine);
  }

  private void read(HttpURLConnection c, InputStream in, String toFile) throws IOException {
    String encoding = c.getContentEncoding();
    if ("gzip".equalsIgnoreCase(encoding)) in = new GZIPInputStream(in);
    else if ("deflate".equalsIgnoreCase(encoding)) in = new InflaterInputStream(in);
    long total = c.getContentLengthLong(), done = 0;
    ByteArrayOutputStream kept = new ByteArrayOutputStream();
    fireStart(1);
    try (InputStream body = in; OutputStream file = toFile != null ? new FileOutputStream(toFile) : null) {
      byte[] buf = new byte[8192];
      for (int n; (n = body.read(buf)) > 0; ) {
        done += n;
        if (file != null) file.write(buf, 0, n);
        else kept.write(buf, 0, Math.min(n, Math.max(0, transferredDataLimit - kept.size())));
        fireTransfer(1, java.util.Arrays.copyOf(buf, n), done, total);
      }
    }
    transferredData = kept.toByteArray();
    fireEnd(1);
  }

  private void fireStart(int direction) {
    HttpStartTransferEvent e = new HttpStartTransferEvent(this);
    e.direction = direction;
    for (HttpEventListener l : listeners) l.startTransfer(e);
  }

  private void fireTransfer(int direction, byte[] text, long done, long total) {
    HttpTransferEvent e = new HttpTransferEvent(this);
    e.direction = direction;
    e.text = text;
    e.bytesTransferred = done;
    e.percentDone = total > 0 ? (int) (done * 100 / total) : 0;
    for (HttpEventListener l : listeners) l.transfer(e);
  }

  private void fireEnd(int direction) {
    HttpEndTransferEvent e = new HttpEndTransferEvent(this);
    e.direction = direction;
    for (HttpEventListener l : listeners) l.endTransfer(e);
  }

  /** Server certificates go through ServerTrust, so SSLServerAuthentication listeners have the last word. */
  private void trustThroughListeners(HttpsURLConnection c) throws IOException {
    try {
      ServerTrust trust = new ServerTrust((issuer, subject, status, accept) -> {
        HttpSSLServerAuthenticationEvent e = new HttpSSLServerAuthenticationEvent(this);
        e.certIssuer = issuer;
        e.certSubject = subject;
        e.status = status;
        e.accept = accept;
        for (HttpEventListener l : listeners) l.SSLServerAuthentication(e);
        return e.accept;
      });
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(null, new TrustManager[] { trust }, null);
      String suites = setting("SSLEnabledCipherSuites");
      c.setSSLSocketFactory(suites == null ? ctx.getSocketFactory() : withSuites(ctx.getSocketFactory(), suites.split("\\s*,\\s*")));
      javax.net.ssl.HostnameVerifier standard = c.getHostnameVerifier();
      c.setHostnameVerifier((host, session) -> trust.overruled || standard.verify(host, session));
    } catch (java.security.GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  /** The factory's sockets offer only the cipher suites set by config("SSLEnabledCipherSuites=..."). */
  private static SSLSocketFactory withSuites(SSLSocketFactory f, String[] suites) {
    return new SSLSocketFactory() {
      private Socket only(Socket s) {
        ((SSLSocket) s).setEnabledCipherSuites(suites);
        return s;
      }
      @Override public String[] getDefaultCipherSuites() { return suites; }
      @Override public String[] getSupportedCipherSuites() { return f.getSupportedCipherSuites(); }
      @Override public Socket createSocket() throws IOException { return only(f.createSocket()); }
      @Override public Socket createSocket(Socket s, String h, int p, boolean close) throws IOException { return only(f.createSocket(s, h, p, close)); }
      @Override public Socket createSocket(String h, int p) throws IOException { return only(f.createSocket(h, p)); }
      @Override public Socket createSocket(String h, int p, InetAddress l, int lp) throws IOException { return only(f.createSocket(h, p, l, lp)); }
      @Override public Socket createSocket(InetAddress h, int p) throws IOException { return only(f.createSocket(h, p)); }
      @Override public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws IOException { return only(f.createSocket(h, p, l, lp)); }
    };
  }
}
