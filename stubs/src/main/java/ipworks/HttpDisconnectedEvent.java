// Stand-in for the outside component library's HttpDisconnectedEvent: the event Http fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HttpDisconnectedEvent extends java.util.EventObject {
  public String description;
  public int statusCode;

  public HttpDisconnectedEvent(Object source) { super(source); }
}
