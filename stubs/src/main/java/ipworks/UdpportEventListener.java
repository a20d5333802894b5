// Stand-in for the outside component library's UdpportEventListener: the events Udpport fires.
package ipworks;

public interface UdpportEventListener extends java.util.EventListener {
  void dataIn(UdpportDataInEvent e);
  void error(UdpportErrorEvent e);
  void readyToSend(UdpportReadyToSendEvent e);
}
