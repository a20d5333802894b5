// Stand-in for the outside component library's HttpStatusEvent: the event Http fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HttpStatusEvent extends java.util.EventObject {
  public String HTTPVersion;
  public String description;
  public int statusCode;

  public HttpStatusEvent(Object source) { super(source); }
}
