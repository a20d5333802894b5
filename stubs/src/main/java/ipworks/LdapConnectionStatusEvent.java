// Stand-in for the outside component library's LdapConnectionStatusEvent: the event Ldap fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class LdapConnectionStatusEvent extends java.util.EventObject {
  public int connectionEvent;
  public String description;
  public int statusCode;

  public LdapConnectionStatusEvent(Object source) { super(source); }
}
