// Stand-in for the outside component library's HttpEndTransferEvent: the event Http fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HttpEndTransferEvent extends java.util.EventObject {
  public int direction;

  public HttpEndTransferEvent(Object source) { super(source); }
}
