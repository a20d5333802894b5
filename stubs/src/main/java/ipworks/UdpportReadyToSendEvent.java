// Stand-in for the outside component library's UdpportReadyToSendEvent: the event Udpport fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class UdpportReadyToSendEvent extends java.util.EventObject {

  public UdpportReadyToSendEvent(Object source) { super(source); }
}
