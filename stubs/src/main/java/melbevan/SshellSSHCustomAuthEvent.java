package melbevan;

// Stand-in for the component library's SshellSSHCustomAuthEvent: declared for Sshell's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SshellSSHCustomAuthEvent extends java.util.EventObject {
  public SshellSSHCustomAuthEvent(Object source) { super(source); }
}
