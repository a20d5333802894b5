// Stand-in for the outside component library's HtmlmailerSSLServerAuthenticationEvent: the event Htmlmailer fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HtmlmailerSSLServerAuthenticationEvent extends java.util.EventObject {
  public boolean accept;
  public String certIssuer;
  public String certSubject;
  public String status;

  public HtmlmailerSSLServerAuthenticationEvent(Object source) { super(source); }
}
