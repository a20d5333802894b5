// Stand-in for the outside component library's FtpDirListEvent: the event Ftp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class FtpDirListEvent extends java.util.EventObject {

  public FtpDirListEvent(Object source) { super(source); }
}
