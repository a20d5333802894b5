package melbevan;

// Stand-in for the component library's SshellSSHStatusEvent: an event that Sshell fires from JSch's log.
public class SshellSSHStatusEvent extends java.util.EventObject {
  public String message;
  public SshellSSHStatusEvent(Object source) { super(source); }
}
