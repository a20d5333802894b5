package melbevan;

// Stand-in for the component library's SshellSSHServerAuthenticationEvent: an event that Sshell fires from JSch's host key check.
public class SshellSSHServerAuthenticationEvent extends java.util.EventObject {
  public byte[] hostKey;
  public String fingerprint;
  public String keyAlgorithm;
  public boolean accept;
  public SshellSSHServerAuthenticationEvent(Object source) { super(source); }
}
