// Stand-in for the outside component library's JsonCharactersEvent: the event Json fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class JsonCharactersEvent extends java.util.EventObject {
  public byte[] text;

  public JsonCharactersEvent(Object source) { super(source); }
}
