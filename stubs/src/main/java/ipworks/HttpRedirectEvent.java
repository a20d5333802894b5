// Stand-in for the outside component library's HttpRedirectEvent: the event Http fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HttpRedirectEvent extends java.util.EventObject {
  public boolean accept;
  public String location;

  public HttpRedirectEvent(Object source) { super(source); }
}
