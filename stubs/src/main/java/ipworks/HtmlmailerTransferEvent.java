// Stand-in for the outside component library's HtmlmailerTransferEvent: the event Htmlmailer fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HtmlmailerTransferEvent extends java.util.EventObject {

  public HtmlmailerTransferEvent(Object source) { super(source); }
}
