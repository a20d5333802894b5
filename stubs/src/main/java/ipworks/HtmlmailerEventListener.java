// Stand-in for the outside component library's HtmlmailerEventListener: the events Htmlmailer fires.
package ipworks;

public interface HtmlmailerEventListener extends java.util.EventListener {
  void PITrail(HtmlmailerPITrailEvent e);
  void SSLServerAuthentication(HtmlmailerSSLServerAuthenticationEvent e);
  void SSLStatus(HtmlmailerSSLStatusEvent e);
  void connectionStatus(HtmlmailerConnectionStatusEvent e);
  void endTransfer(HtmlmailerEndTransferEvent e);
  void error(HtmlmailerErrorEvent e);
  void startTransfer(HtmlmailerStartTransferEvent e);
  void transfer(HtmlmailerTransferEvent e);
}
