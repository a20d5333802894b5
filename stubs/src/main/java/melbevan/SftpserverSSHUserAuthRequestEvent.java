package melbevan;

// Stand-in for the component library's SftpserverSSHUserAuthRequestEvent: an event that Sftpserver fires from SSHD's password authenticator.
public class SftpserverSSHUserAuthRequestEvent extends java.util.EventObject {
  public String connectionId;
  public String service;
  public String user;
  public String authMethod;
  public String authParam;
  public String homeDir;
  public String availableMethods;
  public boolean accept;
  public SftpserverSSHUserAuthRequestEvent(Object source) { super(source); }
}
