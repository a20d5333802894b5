// Stand-in for the outside component library's HtmlmailerStartTransferEvent: the event Htmlmailer fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HtmlmailerStartTransferEvent extends java.util.EventObject {

  public HtmlmailerStartTransferEvent(Object source) { super(source); }
}
