// Stand-in for the outside component library's FtpEventListener: the events Ftp fires.
package ipworks;

public interface FtpEventListener extends java.util.EventListener {
  void PITrail(FtpPITrailEvent e);
  void SSLServerAuthentication(FtpSSLServerAuthenticationEvent e);
  void SSLStatus(FtpSSLStatusEvent e);
  void connectionStatus(FtpConnectionStatusEvent e);
  void dirList(FtpDirListEvent e);
  void endTransfer(FtpEndTransferEvent e);
  void error(FtpErrorEvent e);
  void startTransfer(FtpStartTransferEvent e);
  void transfer(FtpTransferEvent e);
}
