// Stand-in for the outside component library's HttpLogEvent: the event Http fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class HttpLogEvent extends java.util.EventObject {
  public int logLevel;
  public String logType;
  public String message;

  public HttpLogEvent(Object source) { super(source); }
}
