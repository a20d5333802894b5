// Stand-in for the outside component library's LdapExtendedResponseEvent: the event Ldap fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class LdapExtendedResponseEvent extends java.util.EventObject {
  public String DN;
  public int messageId;
  public String responseName;
  public byte[] responseValue;
  public int resultCode;
  public String resultDescription;

  public LdapExtendedResponseEvent(Object source) { super(source); }
}
