package melbevan;

// Stand-in for the component library's SshellStdoutEvent: an event that Sshell fires from the JSch shell channel's output stream.
public class SshellStdoutEvent extends java.util.EventObject {
  public byte[] text;
  public SshellStdoutEvent(Object source) { super(source); }
}
