// Stand-in for the outside component library's LdapDisconnectedEvent: the event Ldap fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class LdapDisconnectedEvent extends java.util.EventObject {
  public String description;
  public int statusCode;

  public LdapDisconnectedEvent(Object source) { super(source); }
}
