// Stand-in for the outside component library's HtmlmailerErrorEvent: the event Htmlmailer fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HtmlmailerErrorEvent extends java.util.EventObject {
  public String description;

  public HtmlmailerErrorEvent(Object source) { super(source); }
}
