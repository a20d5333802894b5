package melbevan;

// Stand-in for the component library's SshellStderrEvent: an event that Sshell fires from the JSch shell channel's error stream.
public class SshellStderrEvent extends java.util.EventObject {
  public byte[] text;
  public SshellStderrEvent(Object source) { super(source); }
}
