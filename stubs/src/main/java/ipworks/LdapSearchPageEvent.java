// Stand-in for the outside component library's LdapSearchPageEvent: the event Ldap fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class LdapSearchPageEvent extends java.util.EventObject {
  public String DN;
  public boolean cancelSearch;
  public int messageId;
  public int resultCode;
  public String resultDescription;

  public LdapSearchPageEvent(Object source) { super(source); }
}
