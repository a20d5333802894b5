package telbeno;

// Stand-in for the component library's MibbrowserTrapNodeEvent: an event that Mibbrowser fires from its MIB reader.
public class MibbrowserTrapNodeEvent extends java.util.EventObject {
  public String trapName;
  public String trapVariables;
  public int specificTrap;
  public String trapEnterprise;
  public String trapOid;
  public MibbrowserTrapNodeEvent(Object source) { super(source); }
}
