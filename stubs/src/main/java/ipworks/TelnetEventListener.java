// Stand-in for the outside component library's TelnetEventListener: the events Telnet fires.
package ipworks;

public interface TelnetEventListener extends java.util.EventListener {
  void SSLServerAuthentication(TelnetSSLServerAuthenticationEvent e);
  void SSLStatus(TelnetSSLStatusEvent e);
  void command(TelnetCommandEvent e);
  void connected(TelnetConnectedEvent e);
  void connectionStatus(TelnetConnectionStatusEvent e);
  void dataIn(TelnetDataInEvent e);
  void disconnected(TelnetDisconnectedEvent e);
  void doDo(TelnetDoDoEvent e);
  void dont(TelnetDontEvent e);
  void error(TelnetErrorEvent e);
  void readyToSend(TelnetReadyToSendEvent e);
  void subOption(TelnetSubOptionEvent e);
  void will(TelnetWillEvent e);
  void wont(TelnetWontEvent e);
}
