// Stand-in for the outside component library's HttpHeaderEvent: the event Http fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HttpHeaderEvent extends java.util.EventObject {
  public String field;
  public String value;

  public HttpHeaderEvent(Object source) { super(source); }
}
