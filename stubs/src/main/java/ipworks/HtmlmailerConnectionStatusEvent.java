// Stand-in for the outside component library's HtmlmailerConnectionStatusEvent: the event Htmlmailer fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HtmlmailerConnectionStatusEvent extends java.util.EventObject {
  public int connectionEvent;
  public String description;
  public int statusCode;

  public HtmlmailerConnectionStatusEvent(Object source) { super(source); }
}
