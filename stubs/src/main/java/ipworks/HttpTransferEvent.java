// Stand-in for the outside component library's HttpTransferEvent: the event Http fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HttpTransferEvent extends java.util.EventObject {
  public long bytesTransferred;
  public int direction;
  public int percentDone;
  public byte[] text;

  public HttpTransferEvent(Object source) { super(source); }
}
