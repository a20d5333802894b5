// Stand-in for the outside component library's HttpSetCookieEvent: the event Http fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HttpSetCookieEvent extends java.util.EventObject {
  public String domain;
  public String expires;
  public String name;
  public String path;
  public boolean secure;
  public String value;

  public HttpSetCookieEvent(Object source) { super(source); }
}
