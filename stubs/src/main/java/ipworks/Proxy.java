// Stand-in for the outside component library's Proxy: the caching HTTP proxy Http sends its
// requests through, handed on as a java.net.Proxy of type HTTP (the JDK speaks plain HTTP to a
// proxy and tunnels https with CONNECT, whatever the SSL mode: 0 automatic, 1 always, 2 never,
// 3 tunnel). Auth scheme: 0 basic (sent with each request), 1 digest, 2 proprietary, 3 none,
// 4 NTLM (answered through the JDK's Authenticator when the proxy asks).
package ipworks;

public class Proxy {
  private String server = "", user = "", password = "";
  private int port = 80, ssl, authScheme;

  public String getServer() { return server; }
  public void setServer(String server) { this.server = server == null ? "" : server; }
  public int getPort() { return port; }
  public void setPort(int port) throws IPWorksException {
    if (port < 0 || port > 65535) throw new IPWorksException("Invalid port: " + port);
    this.port = port;
  }
  public String getUser() { return user; }
  public void setUser(String user) { this.user = user == null ? "" : user; }
  public void setPassword(String password) { this.password = password == null ? "" : password; }
  String password() { return password; }
  public int getSSL() { return ssl; }
  public void setSSL(int ssl) throws IPWorksException {
    if (ssl < 0 || ssl > 3) throw new IPWorksException("Invalid SSL mode: " + ssl);
    this.ssl = ssl;
  }
  public int getAuthScheme() { return authScheme; }
  public void setAuthScheme(int scheme) throws IPWorksException {
    if (scheme < 0 || scheme > 4) throw new IPWorksException("Invalid auth scheme: " + scheme);
    authScheme = scheme;
  }

  java.net.Proxy toJavaProxy() {
    if (server.isEmpty()) return java.net.Proxy.NO_PROXY;
    return new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress(server, port > 0 ? port : 80));
  }
}
