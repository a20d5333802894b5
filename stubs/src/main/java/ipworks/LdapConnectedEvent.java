// Stand-in for the outside component library's LdapConnectedEvent: the event Ldap fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class LdapConnectedEvent extends java.util.EventObject {
  public String description;
  public int statusCode;

  public LdapConnectedEvent(Object source) { super(source); }
}
