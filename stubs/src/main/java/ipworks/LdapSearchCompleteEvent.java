// Stand-in for the outside component library's LdapSearchCompleteEvent: the event Ldap fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class LdapSearchCompleteEvent extends java.util.EventObject {
  public String DN;
  public int messageId;
  public int resultCode;
  public String resultDescription;

  public LdapSearchCompleteEvent(Object source) { super(source); }
}
