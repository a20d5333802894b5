package telbeno;

// Stand-in for the component library's MibbrowserImportSymbolsEvent: an event that Mibbrowser fires from its MIB reader.
public class MibbrowserImportSymbolsEvent extends java.util.EventObject {
  public String symbols;
  public String moduleName;
  public MibbrowserImportSymbolsEvent(Object source) { super(source); }
}
