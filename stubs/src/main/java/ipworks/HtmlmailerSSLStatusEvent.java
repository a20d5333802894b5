// Stand-in for the outside component library's HtmlmailerSSLStatusEvent: the event Htmlmailer fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HtmlmailerSSLStatusEvent extends java.util.EventObject {
  public String message;

  public HtmlmailerSSLStatusEvent(Object source) { super(source); }
}
