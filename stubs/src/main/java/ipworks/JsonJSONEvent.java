// Stand-in for the outside component library's JsonJSONEvent: the event Json fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class JsonJSONEvent extends java.util.EventObject {
  public String text;

  public JsonJSONEvent(Object source) { super(source); }
}
