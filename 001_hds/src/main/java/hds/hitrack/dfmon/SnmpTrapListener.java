/*
 * Registers itself with a Snmptrapmgr, activates it, and logs any bad packets, errors, traps and
 * inform requests that arrive, while the other callbacks stay empty. For an inform, the sender's
 * address is matched against the first two network interfaces of each known FibreDevice, and a
 * match that carries system data is logged. Setup failures are logged rather than thrown, so the
 * caller carries on whether or not the listener is active.
 */
package hds.hitrack.dfmon;

import telbeno.TelbeNoException;
import telbeno.Snmptrapmgr;
import telbeno.SnmptrapmgrBadPacketEvent;
import telbeno.SnmptrapmgrCacheEntryEvent;
import telbeno.SnmptrapmgrCheckEngineEvent;
import telbeno.SnmptrapmgrDiscoveryRequestEvent;
import telbeno.SnmptrapmgrErrorEvent;
import telbeno.SnmptrapmgrEventListener;
import telbeno.SnmptrapmgrGetUserPasswordEvent;
import telbeno.SnmptrapmgrGetUserSecurityLevelEvent;
import telbeno.SnmptrapmgrHashPasswordEvent;
import telbeno.SnmptrapmgrInformRequestEvent;
import telbeno.SnmptrapmgrPacketTraceEvent;
import telbeno.SnmptrapmgrTrapEvent;

import java.util.TooManyListenersException;

/**
  Implementation of an SNMP trap listener that logs received traps, informs and errors.
*/
final class SnmpTrapListener implements SnmptrapmgrEventListener
{
  private static final int TRAP_CODE_BASE = 36000;

  private Snmptrapmgr trapManager = new Snmptrapmgr();

  /** Started once with the pollers: logs the traps and informs sent to this machine. */
  static void start()
  {
    new SnmpTrapListener().startListening();
  }

  private void startListening()
  {
    try
    {
      // Registration comes before activation, so this instance is already listening when the
      // manager becomes active.
      trapManager.addSnmptrapmgrEventListener(this);
      trapManager.setActive(true);
    }
    
    catch (TelbeNoException ipwE)
    {
      // Both failures are logged under the same code and differ only in the number of exclamation
      // marks.
      Logger.log(TRAP_CODE_BASE + 601,"FAILED TO SETUP SNMP TRAP!" + ipwE);
    }
    
    catch (TooManyListenersException tmlE)
    {
      Logger.log(TRAP_CODE_BASE + 601,"FAILED TO SETUP SNMP TRAP!!" + tmlE);
    }
  }

  /** search all known devices to identify the device associated with a specific address. */
  private static FibreDevice findDeviceByAddress(String rcvAddress) 
  { 
    // Walks the device chain from loadDevice, following copyDevice until it returns null, and
    // returns the first device whose interface 1 or 2 has a host equal to the address.
    FibreDevice fs = (FibreDevice) FibreDevice.loadDevice(); 

    while (fs != null)
    {
      for (int ntx = 1; ntx <= 2; ntx++)
      {
        NetworkAddress na;
    
        // A null interface is skipped, but rcvAddress must be non-null whenever some interface
        // exists, since equals is called on it.
        if ((na = fs.getInterface(ntx)) != null &&
            rcvAddress.equals(na.getHost()))
        {
          return (fs);
        }
      }
    
      fs = (FibreDevice) fs.copyDevice();
    }

    return (null);
  }
  
  @Override
  public final void badPacket(SnmptrapmgrBadPacketEvent event)
  {
    Logger.log(TRAP_CODE_BASE + 602,"SNMP Bad Trap Packet:  Code: " + event.errorCode + "  Report?" + event.report + 
                                    "  Source: " + event.sourceAddress + "/" + event.sourcePort + "  Text: " + event.errorDescription);
  }

  /**
   * The empty callbacks leave each library event as it was delivered.
   */
  @Override
  public final void cacheEntry(SnmptrapmgrCacheEntryEvent event)
  {
  }

  @Override
  public final void checkEngine(SnmptrapmgrCheckEngineEvent event)
  {
  }

  @Override
  public final void discoveryRequest(SnmptrapmgrDiscoveryRequestEvent event)
  {
  }

  @Override
  public final void error(SnmptrapmgrErrorEvent event)
  {
    Logger.log(TRAP_CODE_BASE + 603,"SNMP TRAP ERROR:  Code: " + event.errorCode + "  Text: " + event.description);
  }

  @Override
  public final void getUserPassword(SnmptrapmgrGetUserPasswordEvent event)
  {
  }

  @Override
  public final void getUserSecurityLevel(SnmptrapmgrGetUserSecurityLevelEvent event)
  {
  }

  @Override
  public final void hashPassword(SnmptrapmgrHashPasswordEvent event)
  {
  }

  @Override
  public final void informRequest(SnmptrapmgrInformRequestEvent event)
  {
    Logger.log(TRAP_CODE_BASE + 104,"SNMP Inform:  Index: " + event.errorIndex + "  Status: " + event.errorStatus + 
                                       "  Respond? " + event.respond + "  Security: " + event.securityLevel + "  Version: " + event.SNMPVersion +
                                       "  Source: " + event.sourceAddress + "/" + event.sourcePort + "  Text:" + event.errorDescription);
    
    // The lookup is always attempted, but only a found device with system data produces a second
    // log line.
    FibreDevice rcvDev = findDeviceByAddress(event.sourceAddress);

    if (rcvDev != null && rcvDev.getSystemData() != null)
      Logger.log(TRAP_CODE_BASE + 499,"Device Found:" + rcvDev);
  }

  @Override
  public final void packetTrace(SnmptrapmgrPacketTraceEvent event)
  {
  }

  @Override
  public final void trap(SnmptrapmgrTrapEvent event)
  {
    // Only the security level, version and source are logged, and the trap's contents are not
    // read.
    Logger.log(TRAP_CODE_BASE + 105,"SNMP Trap:  Security: " +  event.securityLevel + "  Version: " + event.SNMPVersion + 
                                    "  Source: " + event.sourceAddress + "/" + event.sourcePort);
  }
}
