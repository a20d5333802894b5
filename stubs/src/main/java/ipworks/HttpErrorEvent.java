// Stand-in for the outside component library's HttpErrorEvent: the event Http fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HttpErrorEvent extends java.util.EventObject {
  public String description;
  public int errorCode;

  public HttpErrorEvent(Object source) { super(source); }
}
