package telbeno;

// Stand-in for the component library's MibbrowserEventListener: the events Mibbrowser fires.
public interface MibbrowserEventListener extends java.util.EventListener {
  void error(MibbrowserErrorEvent e);
  void importSymbols(MibbrowserImportSymbolsEvent e);
  void mibNode(MibbrowserMibNodeEvent e);
  void trapNode(MibbrowserTrapNodeEvent e);
}
