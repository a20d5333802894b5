// Stand-in for the outside component library's SmtpEventListener: the events Smtp fires.
package ipworks;

public interface SmtpEventListener extends java.util.EventListener {
  void PITrail(SmtpPITrailEvent e);
  void SSLServerAuthentication(SmtpSSLServerAuthenticationEvent e);
  void SSLStatus(SmtpSSLStatusEvent e);
  void connectionStatus(SmtpConnectionStatusEvent e);
  void endTransfer(SmtpEndTransferEvent e);
  void error(SmtpErrorEvent e);
  void expand(SmtpExpandEvent e);
  void startTransfer(SmtpStartTransferEvent e);
  void transfer(SmtpTransferEvent e);
}
