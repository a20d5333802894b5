// Stand-in for the outside component library's LdapResultEvent: the event Ldap fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class LdapResultEvent extends java.util.EventObject {
  public String DN;
  public int messageId;
  public int resultCode;
  public String resultDescription;

  public LdapResultEvent(Object source) { super(source); }
}
