// Stand-in for the outside component library's UdpportDataInEvent: the event Udpport fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class UdpportDataInEvent extends java.util.EventObject {
  public byte[] datagram;
  public String sourceAddress;

  public UdpportDataInEvent(Object source) { super(source); }
}
