// Stand-in for the outside component library's JsonStartElementEvent: the event Json fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class JsonStartElementEvent extends java.util.EventObject {
  public String element;

  public JsonStartElementEvent(Object source) { super(source); }
}
