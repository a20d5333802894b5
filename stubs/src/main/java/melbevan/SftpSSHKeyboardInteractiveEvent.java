package melbevan;

// Stand-in for the component library's SftpSSHKeyboardInteractiveEvent: an event that Sftp fires from JSch's keyboard-interactive prompts.
public class SftpSSHKeyboardInteractiveEvent extends java.util.EventObject {
  public String name;
  public String instructions;
  public String prompt;
  public String response;
  public boolean echoResponse;
  public SftpSSHKeyboardInteractiveEvent(Object source) { super(source); }
}
