// Stand-in for the outside component library's LdapSearchResultEvent: the event Ldap fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class LdapSearchResultEvent extends java.util.EventObject {
  public String DN;
  public int messageId;

  public LdapSearchResultEvent(Object source) { super(source); }
}
