// Stand-in for the outside component library's IPWorksException: the error every stand-in
// component in this package throws when the work it hands on fails.
package ipworks;

public class IPWorksException extends Exception {
  public IPWorksException(String message) { super(message); }

  // A socket or I/O failure from the package the component hands on to; timeouts end in
  // "Timeout." as the agent's callers look for.
  static IPWorksException of(Exception e) {
    String text = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    if (e instanceof java.net.SocketTimeoutException) text += " - Timeout.";
    else if (e instanceof java.net.UnknownHostException) text = "Unknown host: " + text;
    IPWorksException x = new IPWorksException(text);
    x.initCause(e);
    return x;
  }
}
