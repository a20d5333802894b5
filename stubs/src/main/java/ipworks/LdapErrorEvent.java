// Stand-in for the outside component library's LdapErrorEvent: the event Ldap fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class LdapErrorEvent extends java.util.EventObject {
  public String description;
  public int errorCode;

  public LdapErrorEvent(Object source) { super(source); }
}
