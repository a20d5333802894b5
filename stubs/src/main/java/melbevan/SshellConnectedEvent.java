package melbevan;

// Stand-in for the component library's SshellConnectedEvent: an event that Sshell fires from JSch.
public class SshellConnectedEvent extends java.util.EventObject {
  public int statusCode;
  public String description;
  public SshellConnectedEvent(Object source) { super(source); }
}
