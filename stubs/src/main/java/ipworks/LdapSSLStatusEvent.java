// Stand-in for the outside component library's LdapSSLStatusEvent: the event Ldap fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class LdapSSLStatusEvent extends java.util.EventObject {
  public String message;

  public LdapSSLStatusEvent(Object source) { super(source); }
}
