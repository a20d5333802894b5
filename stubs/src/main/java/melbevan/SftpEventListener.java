package melbevan;

// Stand-in for the component library's SftpEventListener: the events Sftp fires.
public interface SftpEventListener extends java.util.EventListener {
  void connected(SftpConnectedEvent e);
  void connectionStatus(SftpConnectionStatusEvent e);
  void dirList(SftpDirListEvent e);
  void disconnected(SftpDisconnectedEvent e);
  void endTransfer(SftpEndTransferEvent e);
  void error(SftpErrorEvent e);
  void SSHCustomAuth(SftpSSHCustomAuthEvent e);
  void SSHKeyboardInteractive(SftpSSHKeyboardInteractiveEvent e);
  void SSHServerAuthentication(SftpSSHServerAuthenticationEvent e);
  void SSHStatus(SftpSSHStatusEvent e);
  void startTransfer(SftpStartTransferEvent e);
  void transfer(SftpTransferEvent e);
}
