// Stand-in for the outside component library's HttpEventListener: the events Http fires.
package ipworks;

/**
 * Callback methods for Http listeners, each taking one event object.
 */
public interface HttpEventListener extends java.util.EventListener {
  void SSLServerAuthentication(HttpSSLServerAuthenticationEvent e);
  void SSLStatus(HttpSSLStatusEvent e);
  void connected(HttpConnectedEvent e);
  void connectionStatus(HttpConnectionStatusEvent e);
  void disconnected(HttpDisconnectedEvent e);
  void endTransfer(HttpEndTransferEvent e);
  void error(HttpErrorEvent e);
  void header(HttpHeaderEvent e);
  void log(HttpLogEvent e);
  void redirect(HttpRedirectEvent e);
  void setCookie(HttpSetCookieEvent e);
  void startTransfer(HttpStartTransferEvent e);
  void status(HttpStatusEvent e);
  void transfer(HttpTransferEvent e);
}
