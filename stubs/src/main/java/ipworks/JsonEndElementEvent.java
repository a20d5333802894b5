// Stand-in for the outside component library's JsonEndElementEvent: the event Json fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class JsonEndElementEvent extends java.util.EventObject {
  public String element;

  public JsonEndElementEvent(Object source) { super(source); }
}
