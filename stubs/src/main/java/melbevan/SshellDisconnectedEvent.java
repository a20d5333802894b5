package melbevan;

// Stand-in for the component library's SshellDisconnectedEvent: an event that Sshell fires from JSch.
public class SshellDisconnectedEvent extends java.util.EventObject {
  public int statusCode;
  public String description;
  public SshellDisconnectedEvent(Object source) { super(source); }
}
