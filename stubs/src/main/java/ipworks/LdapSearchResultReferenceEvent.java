// Stand-in for the outside component library's LdapSearchResultReferenceEvent: the event Ldap fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class LdapSearchResultReferenceEvent extends java.util.EventObject {
  public String ldapUrl;
  public int messageId;

  public LdapSearchResultReferenceEvent(Object source) { super(source); }
}
