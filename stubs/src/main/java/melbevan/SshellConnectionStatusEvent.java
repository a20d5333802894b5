package melbevan;

// Stand-in for the component library's SshellConnectionStatusEvent: an event that Sshell fires from JSch.
public class SshellConnectionStatusEvent extends java.util.EventObject {
  public String connectionEvent;
  public int statusCode;
  public String description;
  public SshellConnectionStatusEvent(Object source) { super(source); }
}
