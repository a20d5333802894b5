// Stand-in for the outside component library's HttpStartTransferEvent: the event Http fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HttpStartTransferEvent extends java.util.EventObject {
  public int direction;

  public HttpStartTransferEvent(Object source) { super(source); }
}
