/*
 * Handles UDP port events for one IpmiClient. A datagram is passed on only when its sender equals
 * the source address set earlier. A datagram from the client's own host also marks the client as
 * answered, and every accepted datagram goes to onDatagram.
 */
package hds.hitrack.dfmon;

import ipworks.UdpportDataInEvent;
import ipworks.UdpportErrorEvent;
import ipworks.UdpportEventListener;
import ipworks.UdpportReadyToSendEvent;

final class UdpDataListener implements UdpportEventListener
{
  // fields -----------------------------------------------------------------
  private IpmiClient         owner;
  private int              bufferSize, errorCodeBase;
  private String          sourceAddress;

  UdpDataListener(int clientId, int port, IpmiClient client) {
    owner     = client;
    // Log codes are offsets from this base, giving 73498 for received data and 73699 for errors.
    errorCodeBase     = 73000;
    bufferSize        = 0x1000;
  }

  // only datagrams from this address are passed on
  public final void setSourceAddress(String dottedQuadHost) { sourceAddress = dottedQuadHost;  }

  @Override
  public final void dataIn(UdpportDataInEvent event) {

    // Until setSourceAddress is called, the stored address is null, so equals never matches and
    // every datagram is dropped.
    if (!event.sourceAddress.equals(sourceAddress))
      return;

    // With debug flags 5120 set, each accepted datagram is logged as a byte dump.
    if (ConfigManager.hasFlags(5120))
      Logger.log(errorCodeBase + 498, "Data received: " + event.sourceAddress + " : "
                                 + StringUtil.formatBytes(event.datagram, 0, event.datagram.length, true));

    // The flag is set before onDatagram runs, so the client already counts as answered while it
    // handles the data.
    if (event.sourceAddress.equals(owner.host))
      owner.responseReceived = true;
    owner.onDatagram(event.sourceAddress, event.datagram);
  }

  @Override
  public final void error(UdpportErrorEvent event) {
    Logger.log(errorCodeBase + 699, "Udp.error: [" + event.errorCode + "] " + event.description);
  }

  @Override
  public final void readyToSend(UdpportReadyToSendEvent event) {
  }

}
