// Stand-in for the outside component library's HtmlmailerPITrailEvent: the event Htmlmailer fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HtmlmailerPITrailEvent extends java.util.EventObject {
  public int direction;
  public String message;

  public HtmlmailerPITrailEvent(Object source) { super(source); }
}
