// Stand-in for the outside component library's LdapEventListener: the events Ldap fires.
package ipworks;

/**
 * Callback methods for Ldap listeners, each taking one event object.
 */
public interface LdapEventListener extends java.util.EventListener {
  void PITrail(LdapPITrailEvent e);
  void SSLServerAuthentication(LdapSSLServerAuthenticationEvent e);
  void SSLStatus(LdapSSLStatusEvent e);
  void connected(LdapConnectedEvent e);
  void connectionStatus(LdapConnectionStatusEvent e);
  void disconnected(LdapDisconnectedEvent e);
  void error(LdapErrorEvent e);
  void extendedResponse(LdapExtendedResponseEvent e);
  void result(LdapResultEvent e);
  void searchComplete(LdapSearchCompleteEvent e);
  void searchPage(LdapSearchPageEvent e);
  void searchResult(LdapSearchResultEvent e);
  void searchResultReference(LdapSearchResultReferenceEvent e);
}
