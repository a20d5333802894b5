package melbevan;

// Stand-in for the component library's SshellErrorEvent: an event that Sshell fires from JSch.
public class SshellErrorEvent extends java.util.EventObject {
  public int errorCode;
  public String description;
  public SshellErrorEvent(Object source) { super(source); }
}
