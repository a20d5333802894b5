package melbevan;

// Stand-in for the component library's SftpSSHServerAuthenticationEvent: an event that Sftp fires from JSch's host key check.
public class SftpSSHServerAuthenticationEvent extends java.util.EventObject {
  public byte[] hostKey;
  public String fingerprint;
  public String keyAlgorithm;
  public boolean accept;
  public SftpSSHServerAuthenticationEvent(Object source) { super(source); }
}
