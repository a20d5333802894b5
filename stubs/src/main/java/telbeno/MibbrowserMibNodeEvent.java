package telbeno;

// Stand-in for the component library's MibbrowserMibNodeEvent: an event that Mibbrowser fires from its MIB reader.
public class MibbrowserMibNodeEvent extends java.util.EventObject {
  public String nodeLabel;
  public String nodeOid;
  public int nodeSyntax;
  public String nodeFileName;
  public MibbrowserMibNodeEvent(Object source) { super(source); }
}
