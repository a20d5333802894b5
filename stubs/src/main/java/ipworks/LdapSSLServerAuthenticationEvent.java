// Stand-in for the outside component library's LdapSSLServerAuthenticationEvent: the event Ldap fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class LdapSSLServerAuthenticationEvent extends java.util.EventObject {
  public boolean accept;
  public String certIssuer;
  public String certSubject;
  public String status;

  public LdapSSLServerAuthenticationEvent(Object source) { super(source); }
}
