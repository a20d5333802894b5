// Stand-in for the outside component library's Firewall: the firewall or SOCKS proxy a
// component connects through (type 0 none, 1 tunnel, 2 SOCKS4, 3 SOCKS5), handed on as a
// java.net.Proxy.
package ipworks;

public class Firewall {
  private int firewallType;
  private String host = "", user = "", password = "";
  private int port;

  public int getFirewallType() { return firewallType; }
  public void setFirewallType(int type) throws IPWorksException {
    if (type < 0 || type > 3) throw new IPWorksException("Invalid firewall type: " + type);
    firewallType = type;
  }
  public String getHost() { return host; }
  public void setHost(String host) { this.host = host == null ? "" : host; }
  public int getPort() { return port; }
  public void setPort(int port) throws IPWorksException {
    if (port < 0 || port > 65535) throw new IPWorksException("Invalid port: " + port);
    this.port = port;
  }
  public String getUser() { return user; }
  public void setUser(String user) { this.user = user == null ? "" : user; }
  public void setPassword(String password) { this.password = password == null ? "" : password; }
  String password() { return password; }

  java.net.Proxy toJavaProxy() {
    if (firewallType == 0 || host.isEmpty()) return java.net.Proxy.NO_PROXY;
    int p = port > 0 ? port : (firewallType == 1 ? 80 : 1080);
    return new java.net.Proxy(firewallType == 1 ? java.net.Proxy.Type.HTTP : java.net.Proxy.Type.SOCKS,
        new java.net.InetSocketAddress(host, p));
  }
}
