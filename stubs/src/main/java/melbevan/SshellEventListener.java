package melbevan;

// Stand-in for the component library's SshellEventListener: the events Sshell fires.
public interface SshellEventListener extends java.util.EventListener {
  void connected(SshellConnectedEvent e);
  void connectionStatus(SshellConnectionStatusEvent e);
  void disconnected(SshellDisconnectedEvent e);
  void error(SshellErrorEvent e);
  void SSHCustomAuth(SshellSSHCustomAuthEvent e);
  void SSHKeyboardInteractive(SshellSSHKeyboardInteractiveEvent e);
  void SSHServerAuthentication(SshellSSHServerAuthenticationEvent e);
  void SSHStatus(SshellSSHStatusEvent e);
  void stderr(SshellStderrEvent e);
  void stdout(SshellStdoutEvent e);
}
