// Stand-in for the outside component library's JsonErrorEvent: the event Json fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class JsonErrorEvent extends java.util.EventObject {
  public String description;
  public int errorCode;

  public JsonErrorEvent(Object source) { super(source); }
}
