package melbevan;

// Stand-in for the component library's SshellSSHKeyboardInteractiveEvent: an event that Sshell fires from JSch's keyboard-interactive prompts.
public class SshellSSHKeyboardInteractiveEvent extends java.util.EventObject {
  public String name;
  public String instructions;
  public String prompt;
  public String response;
  public boolean echoResponse;
  public SshellSSHKeyboardInteractiveEvent(Object source) { super(source); }
}
