// Stand-in for the HTTP, REST, XML-RPC and SOAP devices the agent polls (a device, not rebuilt), for tests
// and tries on this machine. It listens on 127.0.0.1 (plain HTTP, and HTTPS with a key pair and self-signed
// certificate for localhost and 127.0.0.1 that keytool makes at start) and answers every request from a file
// in the folder it is given, read at each request, so a test may change the answers between polls. No answer
// is written into its code.
//
// The folder mirrors the request paths; the file's name is the last path step (a trailing "/" dropped; "/" is
// the empty name), then "." and the call's name:
//   the method name of an XML-RPC call (<methodName>svp.login</methodName> in the body), else the local name
//   of a SOAP call (the first element inside the SOAP Body), else the HTTP method (GET, POST, PUT, DELETE ...).
//   With a query string the file "STEP@QUERY.NAME" is tried first (in QUERY each character other than a letter,
//   digit or one of . _ = & , - is written as _).
// Examples: GET /redfish/v1/Systems/1/ -> redfish/v1/Systems/1.GET; GET /cgi-bin/htm_getlog.pl?type=all ->
//   cgi-bin/htm_getlog.pl@type=all.GET, else cgi-bin/htm_getlog.pl.GET; an XML-RPC svp.login POSTed to /RPC2
//   -> RPC2.svp.login; GET / -> .GET
// An answer file is the body as it is sent, or, when its first line starts with "HTTP/", a header block first:
//   HTTP/1.1 STATUS [TEXT]        the status sent (default 200)
//   Name: value                   a header sent as it stands
//   StandIn-Basic: USER:PASSWORD  the Basic login the request must carry
//   StandIn-Header: Name: value   a header the request must carry (e.g. a session token)
//   StandIn-Body: TEXT            text the request body must hold (e.g. a password in a login call)
//   StandIn-Refused: FILE         answer file (a path in the folder) sent when one of those checks fails;
//                                 without it a failed check is answered 401 with "WWW-Authenticate: Basic"
//   (blank line)
//   body ...
// The body of each PUT and POST is kept in the folder as received/PATH (the request path; the last one wins),
// so a test can read what the agent sent. A request with no answer file is answered 404, except a PUT (201)
// and a POST that names no XML-RPC or SOAP call (200), which are uploads.
// Run: java -cp stubs.jar devices.HttpDeviceStandIn PORT FOLDER [TLSPORT]   (0: any free port, printed)
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HttpDeviceStandIn implements Closeable {
  private static final Pattern XMLRPC = Pattern.compile("<methodName>\\s*([^<\\s]+)\\s*</methodName>");
  private static final Pattern SOAP = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:[\\w.-]+:)?([\\w.-]+)");
  private final Path folder;
  private final HttpServer server;
  private final HttpsServer tlsServer;
  private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

  public HttpDeviceStandIn(int port, Path folder) throws IOException {
    this(port, -1, folder);
  }

  /** With tlsPort 0 or more it answers over HTTPS there too, with a self-signed key made at start. */
  public HttpDeviceStandIn(int port, int tlsPort, Path folder) throws IOException {
    this.folder = folder.toAbsolutePath().normalize();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    tlsServer = tlsPort < 0 ? null : HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), tlsPort), 50);
    if (tlsServer != null) tlsServer.setHttpsConfigurator(new HttpsConfigurator(DfArrayStandIn.tlsContext()));
    for (HttpServer s : tlsServer == null ? List.of(server) : List.of(server, tlsServer)) {
      s.createContext("/", this::answer);
      s.start();
    }
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public int getTlsPort() {
    return tlsServer.getAddress().getPort();
  }

  /** Each request so far as "METHOD PATH[?QUERY] [CALL]". */
  public List<String> getRequests() {
    synchronized (requests) {
      return new ArrayList<>(requests);
    }
  }

  @Override
  public void close() {
    server.stop(0);
    if (tlsServer != null) tlsServer.stop(0);
  }

  private void answer(HttpExchange exchange) throws IOException {
    try (exchange) {
      String method = exchange.getRequestMethod().toUpperCase();
      String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
      String query = exchange.getRequestURI().getRawQuery();
      byte[] body = exchange.getRequestBody().readAllBytes();
      String text = new String(body, StandardCharsets.ISO_8859_1);
      Matcher call = XMLRPC.matcher(text);
      String name = call.find() ? call.group(1) : null;
      if (name == null && (call = SOAP.matcher(text)).find()) name = call.group(1);
      requests.add(method + " " + path + (query == null ? "" : "?" + query) + (name == null ? "" : " " + name));
      Path relative = Paths.get(path.isEmpty() ? "/" : path.substring(1)).normalize();
      if (relative.startsWith("..")) {
        exchange.sendResponseHeaders(403, -1);
        return;
      }
      if ((method.equals("PUT") || method.equals("POST")) && !path.isEmpty()) {
        Path kept = folder.resolve("received").resolve(relative);
        Files.createDirectories(kept.getParent());
        Files.write(kept, body);
      }
      String step = relative.getFileName() == null ? "" : relative.getFileName().toString();
      Path dir = relative.getParent() == null ? folder : folder.resolve(relative.getParent());
      String suffix = "." + (name == null ? method : name);
      Path file = dir.resolve(step + suffix);
      if (query != null && Files.isRegularFile(dir.resolve(step + "@" + query.replaceAll("[^\\w.=&,-]", "_") + suffix))) {
        file = dir.resolve(step + "@" + query.replaceAll("[^\\w.=&,-]", "_") + suffix);
      }
      if (!Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(method.equals("PUT") ? 201 : method.equals("POST") && name == null ? 200 : 404, -1);
        return;
      }
      send(exchange, file, text, true);
    }
  }

  /** Sends the answer file: its header block (checking the request against its StandIn- lines), then its body. */
  private void send(HttpExchange exchange, Path file, String requestBody, boolean check) throws IOException {
    byte[] data = Files.readAllBytes(file);
    int status = 200, start = 0;
    String refused = null;
    boolean allowed = true;
    if (new String(data, 0, Math.min(5, data.length), StandardCharsets.ISO_8859_1).equals("HTTP/")) {
      String all = new String(data, StandardCharsets.ISO_8859_1);
      int end = all.indexOf("\n\n"), crlf = all.indexOf("\r\n\r\n");
      if (crlf >= 0 && (end < 0 || crlf < end)) {
        start = crlf + 4;
      } else {
        start = end < 0 ? data.length : end + 2;
      }
      String[] lines = all.substring(0, Math.min(start, all.length())).split("\r?\n");
      String[] statusLine = lines[0].trim().split("\\s+");
      if (statusLine.length > 1) status = Integer.parseInt(statusLine[1]);
      for (int i = 1; i < lines.length; i++) {
        int colon = lines[i].indexOf(':');
        if (colon < 0) continue;
        String key = lines[i].substring(0, colon).trim(), value = lines[i].substring(colon + 1).trim();
        if (key.equalsIgnoreCase("StandIn-Basic")) {
          allowed &= ("Basic " + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.ISO_8859_1)))
              .equals(exchange.getRequestHeaders().getFirst("Authorization"));
        } else if (key.equalsIgnoreCase("StandIn-Header")) {
          int c = value.indexOf(':');
          List<String> sent = exchange.getRequestHeaders().get(value.substring(0, c).trim());
          allowed &= sent != null && sent.contains(value.substring(c + 1).trim());
        } else if (key.equalsIgnoreCase("StandIn-Body")) {
          allowed &= requestBody.contains(value);
        } else if (key.equalsIgnoreCase("StandIn-Refused")) {
          refused = value;
        } else {
          exchange.getResponseHeaders().add(key, value);
        }
      }
    }
    if (check && !allowed) {
      exchange.getResponseHeaders().clear();
      if (refused != null) {
        send(exchange, folder.resolve(refused), requestBody, false);
      } else {
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"device\"");
        exchange.sendResponseHeaders(401, -1);
      }
      return;
    }
    int length = data.length - start;
    boolean noBody = exchange.getRequestMethod().equalsIgnoreCase("HEAD") || status == 204 || status == 304;
    exchange.sendResponseHeaders(status, noBody || length == 0 ? -1 : length);
    if (!noBody && length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(data, start, length);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    HttpDeviceStandIn device = new HttpDeviceStandIn(Integer.parseInt(args[0]),
        args.length > 2 ? Integer.parseInt(args[2]) : -1, Paths.get(args[1]));
    System.out.println("HTTP device stand-in on 127.0.0.1:" + device.getPort()
        + (args.length > 2 ? ", HTTPS " + device.getTlsPort() : ""));
    Thread.currentThread().join();
  }
}
