// Stand-in for the outside component library's HttpSSLServerAuthenticationEvent: the event Http fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HttpSSLServerAuthenticationEvent extends java.util.EventObject {
  public boolean accept;
  public String certIssuer;
  public String certSubject;
  public String status;

  public HttpSSLServerAuthenticationEvent(Object source) { super(source); }
}
