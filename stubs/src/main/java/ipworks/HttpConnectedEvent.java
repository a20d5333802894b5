// Stand-in for the outside component library's HttpConnectedEvent: the event Http fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HttpConnectedEvent extends java.util.EventObject {
  public String description;
  public int statusCode;

  public HttpConnectedEvent(Object source) { super(source); }
}
