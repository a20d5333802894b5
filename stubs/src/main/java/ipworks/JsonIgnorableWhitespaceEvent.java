// Stand-in for the outside component library's JsonIgnorableWhitespaceEvent: the event Json fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class JsonIgnorableWhitespaceEvent extends java.util.EventObject {

  public JsonIgnorableWhitespaceEvent(Object source) { super(source); }
}
