// Stand-in for the outside component library's FtpSSLStatusEvent: the event Ftp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class FtpSSLStatusEvent extends java.util.EventObject {
  public String message;

  public FtpSSLStatusEvent(Object source) { super(source); }
}
