package telbeno;

// Stand-in for the component library's MibbrowserErrorEvent: an event that Mibbrowser fires from its MIB reader.
public class MibbrowserErrorEvent extends java.util.EventObject {
  public int errorCode;
  public String description;
  public MibbrowserErrorEvent(Object source) { super(source); }
}
