package ipworks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Http against a JDK HttpServer on loopback. */
class HttpTest {
  private HttpServer server;
  private String base;
  private final List<String> seen = new ArrayList<>();

  @BeforeEach
  void start() throws IOException {
    // Port 0 lets the system pick a free port, which is read back into base once the server is
    // bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::answer);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterEach
  void stop() {
    server.stop(0);
  }

  private void answer(HttpExchange x) throws IOException {
    byte[] body = x.getRequestBody().readAllBytes();
    seen.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Content-Type") + " "
        + x.getRequestHeaders().getFirst("Authorization") + " " + x.getRequestHeaders().getFirst("Cookie") + " "
        + new String(body, StandardCharsets.UTF_8));
    if (x.getRequestURI().getPath().equals("/slow")) {
      try {
        Thread.sleep(2500);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    // /missing gets 404 and PUT gets 201, so the status event shows which branch ran; every reply
    // also sets a cookie and a custom header for the client to expose.
    int code = x.getRequestURI().getPath().equals("/missing") ? 404 : x.getRequestMethod().equals("PUT") ? 201 : 200;
    byte[] reply = ("{\"got\":" + body.length + "}").getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().add("Set-Cookie", "session=abc123; Path=/; Secure");
    x.getResponseHeaders().add("X-HCP-ErrorMessage", "none");
    x.sendResponseHeaders(code, reply.length);
    try (OutputStream out = x.getResponseBody()) {
      out.write(reply);
    }
  }

  @Test
  void getAndPutHandOnRequestsAndReadBackTheResponse() throws Exception {
    Http http = new Http();
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    int[] status = new int[1];
    http.addHttpEventListener(new Recorder() {
      @Override
      public void status(HttpStatusEvent e) { status[0] = e.statusCode; }
      @Override
      public void transfer(HttpTransferEvent e) { if (e.direction == 1) received.write(e.text, 0, e.text.length); }
    });
    http.setUser("admin");
    http.setPassword("secret");
    http.get(base + "/status");
    assertEquals(200, status[0]);
    assertTrue(http.getStatusLine().startsWith("HTTP/1.1 200"), http.getStatusLine());
    assertArrayEquals("{\"got\":0}".getBytes(StandardCharsets.UTF_8), http.getTransferredData());
    assertArrayEquals(http.getTransferredData(), received.toByteArray());
    assertTrue(seen.get(0).contains("Basic YWRtaW46c2VjcmV0"), seen.get(0));
    assertEquals("abc123", http.getCookies().get(0).getValue());
    assertTrue(http.getParsedHeaders().stream().anyMatch(h -> h.getField().equalsIgnoreCase("X-HCP-ErrorMessage") && h.getValue().equals("none")));
    assertTrue(http.getTransferredHeaders().toLowerCase().contains("x-hcp-errormessage: none\r\n"));

    http.setAuthScheme(3);
    http.setContentType("application/json");
    http.setPostData("{\"a\":1}");
    http.put(base + "/thing");
    assertEquals(201, status[0]);
    // The cookie from the first reply is sent again here, so cookies persist across calls on one
    // Http, while no Authorization header is sent.
    assertEquals("PUT /thing application/json null session=abc123 {\"a\":1}", seen.get(1));

    IPWorksException missing = assertThrows(IPWorksException.class, () -> http.get(base + "/missing"));
    assertEquals(404, status[0]);
    assertTrue(missing.getMessage().contains("404"));
    assertTrue(http.getStatusLine().contains("404"));
  }

  @Test
  void timeoutAndLicenceFailAsIPWorksException() throws Exception {
    Http http = new Http();
    http.setTimeout(1);
    // The handler sleeps 2.5 seconds on /slow, past the timeout set above, so the call must fail.
    IPWorksException slow = assertThrows(IPWorksException.class, () -> http.get(base + "/slow"));
    assertTrue(slow.getMessage().toLowerCase().endsWith("timeout.") && slow.getMessage().contains("timed out"), slow.getMessage());

    Http licensed = new Http();
    licensed.setRuntimeLicense("any key");
    assertThrows(IPWorksException.class, () -> licensed.get(base + "/status"));
  }

  @Test
  void listenerMayAcceptACertificateTheJdkRefuses(@TempDir Path dir) throws Exception {
    Path store = dir.resolve("peer.p12");
    // keytool makes a self-signed certificate that the default JDK trust store refuses, so strict
    // fails and only the listener's accept lets trusting through.
    Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "peer", "-keyalg", "RSA", "-dname", "CN=peer.test", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertEquals(0, keytool.waitFor());
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(Files.newInputStream(store), "changeit".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "changeit".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    tls.setHttpsConfigurator(new HttpsConfigurator(ctx));
    tls.createContext("/", this::answer);
    tls.start();
    try {
      String url = "https://127.0.0.1:" + tls.getAddress().getPort() + "/secure";
      Http strict = new Http();
      assertThrows(IPWorksException.class, () -> strict.get(url));

      Http trusting = new Http();
      trusting.addHttpEventListener(new Recorder() {
        @Override
        public void SSLServerAuthentication(HttpSSLServerAuthenticationEvent e) {
          if (!e.accept && e.certSubject.equals("CN=peer.test")) e.accept = true;
        }
      });
      trusting.get(url);
      assertTrue(trusting.getStatusLine().contains("200"));
    } finally {
      tls.stop(0);
    }
  }

  /** Collects nothing; tests override the events they look at. */
  private static class Recorder implements HttpEventListener {
    @Override public void SSLServerAuthentication(HttpSSLServerAuthenticationEvent e) {}
    @Override public void SSLStatus(HttpSSLStatusEvent e) {}
    @Override public void connected(HttpConnectedEvent e) {}
    @Override public void connectionStatus(HttpConnectionStatusEvent e) {}
    @Override public void disconnected(HttpDisconnectedEvent e) {}
    @Override public void endTransfer(HttpEndTransferEvent e) {}
    @Override public void error(HttpErrorEvent e) {}
    @Override public void header(HttpHeaderEvent e) {}
    @Override public void log(HttpLogEvent e) {}
    @Override public void redirect(HttpRedirectEvent e) {}
    @Override public void setCookie(HttpSetCookieEvent e) {}
    @Override public void startTransfer(HttpStartTransferEvent e) {}
    @Override public void status(HttpStatusEvent e) {}
    @Override public void transfer(HttpTransferEvent e) {}
  }
}
