// Stand-in for the outside component library's FtpSSLServerAuthenticationEvent: the event Ftp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class FtpSSLServerAuthenticationEvent extends java.util.EventObject {
  public boolean accept;
  public String certIssuer;
  public String certSubject;
  public String status;

  public FtpSSLServerAuthenticationEvent(Object source) { super(source); }
}
