// Stand-in for the outside component library's LdapPITrailEvent: the event Ldap fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class LdapPITrailEvent extends java.util.EventObject {
  public String description;
  public int direction;
  public String message;

  public LdapPITrailEvent(Object source) { super(source); }
}
