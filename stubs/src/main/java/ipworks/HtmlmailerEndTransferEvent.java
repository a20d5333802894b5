// Stand-in for the outside component library's HtmlmailerEndTransferEvent: the event Htmlmailer fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HtmlmailerEndTransferEvent extends java.util.EventObject {

  public HtmlmailerEndTransferEvent(Object source) { super(source); }
}
