// Stand-in for the outside component library's UdpportErrorEvent: the event Udpport fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class UdpportErrorEvent extends java.util.EventObject {
  public String description;
  public int errorCode;

  public UdpportErrorEvent(Object source) { super(source); }
}
