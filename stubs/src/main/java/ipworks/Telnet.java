// Stand-in for the outside component library's Telnet client, handed on to commons-net's
// TelnetClient on port 23. Incoming text fires dataIn from the client's reader thread (and from
// doEvents); the server's DO, DONT, WILL and WONT fire doDo, dont, will and wont. TelnetClient
// registers no option handlers, so it already answers every DO with WONT and every WILL with
// DONT; setWontOption/setDontOption switch an option off that a handler had switched on.
package ipworks;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TelnetNotificationHandler;

public class Telnet extends Component {
  private final List<TelnetEventListener> listeners = new ArrayList<>();
  private final TelnetClient client = new TelnetClient();
  private volatile boolean acceptData = true;
  int port = 23;

  public void addTelnetEventListener(TelnetEventListener l) throws TooManyListenersException { listeners.add(l); }

  public void connect(String host) throws IPWorksException {
    checkLicense();
    client.registerNotifHandler((code, option) -> negotiated(code, option));
    client.registerInputListener(this::drain);
    try {
      client.connect(host, port);
    } catch (IOException e) {
      throw IPWorksException.of(e);
    }
    TelnetConnectedEvent e = new TelnetConnectedEvent(this);
    e.description = "OK";
    for (TelnetEventListener l : listeners) l.connected(e);
    drain(); // text that came before connect had its input stream in place
  }

  public void setAcceptData(boolean accept) throws IPWorksException {
    acceptData = accept;
    if (accept) drain();
  }

  /** Hands on the text that has already arrived. */
  public void doEvents() throws IPWorksException {
    drain();
  }

  public void send(byte[] data) throws IPWorksException {
    checkLicense();
    if (!client.isConnected()) throw new IPWorksException("Not connected.");
    try {
      client.getOutputStream().write(data);
      client.getOutputStream().flush();
    } catch (IOException e) {
      throw IPWorksException.of(e);
    }
  }

  /**
   * In this stub a WONT reaches the server only when the option is on locally, through
   * commons-net's handler removal; when it is already off nothing goes out, whereas the library
   * sends WONT for the option either way.
   */
  public void setWontOption(int option) throws IPWorksException {
    try {
      if (client.getLocalOptionState(option)) client.deleteOptionHandler(option);
    } catch (Exception e) {
      throw new IPWorksException("Cannot refuse option " + option + ": " + e.getMessage());
    }
  }

  /**
   * Likewise, a DONT goes out only when the server's side of the option is on; the library sends
   * it either way.
   */
  public void setDontOption(int option) throws IPWorksException {
    try {
      if (client.getRemoteOptionState(option)) client.deleteOptionHandler(option);
    } catch (Exception e) {
      throw new IPWorksException("Cannot refuse option " + option + ": " + e.getMessage());
    }
  }

  public void disconnect() throws IPWorksException {
    try {
      client.disconnect();
    } catch (IOException e) {
      throw IPWorksException.of(e);
    }
    TelnetDisconnectedEvent e = new TelnetDisconnectedEvent(this);
    e.description = "Disconnected";
    for (TelnetEventListener l : listeners) l.disconnected(e);
  }

  private synchronized void drain() {
    if (!acceptData || !client.isConnected()) return;
    try {
      InputStream in = client.getInputStream();
      for (int n; in != null && (n = in.available()) > 0; ) {
        byte[] buf = new byte[n];
        n = in.read(buf);
        if (n <= 0) break;
        TelnetDataInEvent e = new TelnetDataInEvent(this);
        e.text = java.util.Arrays.copyOf(buf, n);
        for (TelnetEventListener l : listeners) l.dataIn(e);
      }
    } catch (IOException x) {
      TelnetErrorEvent e = new TelnetErrorEvent(this);
      e.description = x.getMessage();
      for (TelnetEventListener l : listeners) l.error(e);
    }
  }

  private void negotiated(int code, int option) {
    switch (code) {
      case TelnetNotificationHandler.RECEIVED_DO: {
        TelnetDoDoEvent e = new TelnetDoDoEvent(this);
        e.optionCode = option;
        for (TelnetEventListener l : listeners) l.doDo(e);
        break;
      }
      case TelnetNotificationHandler.RECEIVED_DONT: {
        TelnetDontEvent e = new TelnetDontEvent(this);
        e.optionCode = option;
        for (TelnetEventListener l : listeners) l.dont(e);
        break;
      }
      case TelnetNotificationHandler.RECEIVED_WILL: {
        TelnetWillEvent e = new TelnetWillEvent(this);
        e.optionCode = option;
        for (TelnetEventListener l : listeners) l.will(e);
        break;
      }
      case TelnetNotificationHandler.RECEIVED_WONT: {
        TelnetWontEvent e = new TelnetWontEvent(this);
        e.optionCode = option;
        for (TelnetEventListener l : listeners) l.wont(e);
        break;
      }
      case TelnetNotificationHandler.RECEIVED_COMMAND: {
        TelnetCommandEvent e = new TelnetCommandEvent(this);
        e.commandCode = option;
        for (TelnetEventListener l : listeners) l.command(e);
        break;
      }
      default:
    }
  }
}
