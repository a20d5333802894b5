/*
 * Receives MIB browser callbacks for one MibDeviceAgent. Errors and symbol imports are logged, and
 * node events from htmMib.mib are appended to the owner's mibNodes. A trap node whose name equals
 * the owner's trapName is stored as trapRecord for sendTrap to read.
 */
package hds.hitrack.dfmon;

import telbeno.MibbrowserErrorEvent;
import telbeno.MibbrowserEventListener;
import telbeno.MibbrowserImportSymbolsEvent;
import telbeno.MibbrowserMibNodeEvent;
import telbeno.MibbrowserTrapNodeEvent;

final class MibEventHandler implements MibbrowserEventListener {
  private MibDeviceAgent owner;

  MibEventHandler(MibDeviceAgent mda) {
    this.owner = mda;
  }

  public final void error(MibbrowserErrorEvent ev) {
    Logger.log(9500, "MIB Error (" + ev.errorCode + ") - " + ev.description);
  }

  public final void importSymbols(MibbrowserImportSymbolsEvent ev) {
    Logger.log(9100, "MIB Load Symbol(s) " + ev.symbols + " from " + ev.moduleName);
  }

  public final void mibNode(MibbrowserMibNodeEvent ev) {
    if (ev.nodeFileName.endsWith("htmMib.mib")) {
      this.owner.mibNodes.add(ev);
    }
  }

  public final void trapNode(MibbrowserTrapNodeEvent ev) {
    // Matching is exact and case-sensitive, and a later match replaces an earlier one.
    if (ev.trapName.equals(this.owner.trapName)) {
      this.owner.trapRecord = ev;
    }
  }
}
