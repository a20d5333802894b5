// Stand-in for the outside component library's HttpSSLStatusEvent: the event Http fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HttpSSLStatusEvent extends java.util.EventObject {
  public String message;

  public HttpSSLStatusEvent(Object source) { super(source); }
}
