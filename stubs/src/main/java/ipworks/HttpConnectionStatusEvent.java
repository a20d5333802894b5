// Stand-in for the outside component library's HttpConnectionStatusEvent: the event Http fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HttpConnectionStatusEvent extends java.util.EventObject {
  public int connectionEvent;
  public String description;
  public int statusCode;

  public HttpConnectionStatusEvent(Object source) { super(source); }
}
