package telbeno;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.TooManyListenersException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

// Stand-in for the component library's Snmpmgr: an SNMP manager (v1, v2c, v3) that hands on to
// snmp4j. Requests are sent for the objects list and wait up to the timeout (seconds); the answer
// replaces the list and fires response (or report). Traps and informs that reach the local port
// are queued and fired by doEvents. Failures throw TelbeNoException ("Timeout." when no answer).
// A runtime licence key is refused (see Component).
public class Snmpmgr extends Component {
  final boolean overTcp;
  private SnmpmgrEventListener listener;
  private final SNMPObjectList objects = new SNMPObjectList();
  private final Map<String, String> settings = new HashMap<>();
  private final Queue<CommandResponderEvent<?>> unsolicited = new ConcurrentLinkedQueue<>();
  private Snmp snmp;
  private String localHost = "";
  private String remoteHost = "";
  private int localPort;
  private int remotePort = 161;
  private int timeout = 60;
  private int version = 2;
  private int requestId;
  private String community = "public";
  private String user = "";
  private String authenticationPassword = "";
  private String encryptionPassword = "";
  private int authenticationProtocol = 1;
  private int encryptionAlgorithm = 1;

  public Snmpmgr() {
    this(false);
  }

  Snmpmgr(boolean overTcp) {
    this.overTcp = overTcp;
  }

  public void addSnmpmgrEventListener(SnmpmgrEventListener l) throws TooManyListenersException {
    if (listener != null) {
      throw new TooManyListenersException();
    }
    listener = l;
  }

  public String config(String item) throws TelbeNoException {
    return Smi.config(settings, item);
  }

  public SNMPObjectList getObjects() {
    return objects;
  }

  public void setActive(boolean active) throws TelbeNoException {
    if (!active && snmp != null) {
      try {
        snmp.close();
      } catch (IOException e) {
        throw new TelbeNoException(102, e.getMessage());
      }
      snmp = null;
    } else if (active && snmp == null) {
      checkLicense();
      snmp = Smi.open(localHost, localPort, "true".equalsIgnoreCase(settings.get("ShareLocalPort")), overTcp);
      snmp.addCommandResponder(unsolicited::add);
    }
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  public void setRemoteHost(String host) throws TelbeNoException {
    remoteHost = host;
  }

  public void setRemotePort(int port) throws TelbeNoException {
    remotePort = port;
  }

  public void setLocalHost(String host) throws TelbeNoException {
    localHost = host;
  }

  public int getLocalPort() {
    return localPort;
  }

  public void setLocalPort(int port) throws TelbeNoException {
    if (snmp != null) {
      throw new TelbeNoException(103, "Cannot change the local port while active");
    }
    localPort = port;
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int seconds) throws TelbeNoException {
    timeout = seconds;
  }

  public int getSNMPVersion() {
    return version;
  }

  public void setSNMPVersion(int v) throws TelbeNoException {
    if (v < 1 || v > 3) {
      throw new TelbeNoException(104, "Invalid SNMP version " + v);
    }
    version = v;
  }

  public void setRequestId(int id) throws TelbeNoException {
    requestId = id;
  }

  public void setCommunity(String c) throws TelbeNoException {
    community = c;
  }

  public void setUser(String u) throws TelbeNoException {
    user = u;
  }

  /** 1 HMAC-MD5-96, 2 HMAC-SHA-96. */
  public void setAuthenticationProtocol(int p) throws TelbeNoException {
    authenticationProtocol = p;
  }

  public void setAuthenticationPassword(String p) throws TelbeNoException {
    authenticationPassword = p;
  }

  /** 1 DES, 2 AES-128, 3 Triple-DES. */
  public void setEncryptionAlgorithm(int a) throws TelbeNoException {
    encryptionAlgorithm = a;
  }

  public void setEncryptionPassword(String p) throws TelbeNoException {
    encryptionPassword = p;
  }

  public void sendGetRequest() throws TelbeNoException {
    answer(request(PDU.GET));
  }

  public void sendGetNextRequest() throws TelbeNoException {
    answer(request(PDU.GETNEXT));
  }

  /** GetNext from oid until the answers leave its subtree; the objects found replace the list. */
  public void walk(String oid) throws TelbeNoException {
    SNMPObjectList found = new SNMPObjectList();
    String next = oid;
    while (true) {
      objects.clear();
      objects.add(new SNMPObject(next));
      PDU answer = request(PDU.GETNEXT);
      answer(answer);
      SNMPObject o = objects.isEmpty() ? null : objects.item(0);
      if (answer.getErrorStatus() != 0 || o == null || o.getObjectType() >= 128 || !o.getOid().startsWith(oid + ".")) {
        break;
      }
      found.add(o);
      next = o.getOid();
    }
    objects.clear();
    objects.addAll(found);
  }

  /** SNMPv3 engine discovery of the remote agent. */
  public void discover() throws TelbeNoException {
    setActive(true);
    Address address = remoteAddress();
    byte[] engineId = snmp.discoverAuthoritativeEngineID(address, timeout * 1000L);
    if (engineId == null) {
      throw new TelbeNoException(301, "Timeout.");
    }
    if (listener != null) {
      SnmpmgrDiscoveryResponseEvent e = new SnmpmgrDiscoveryResponseEvent(this);
      e.engineId = engineId;
      e.sourceAddress = remoteHost;
      e.sourcePort = remotePort;
      e.user = user;
      listener.discoveryResponse(e);
    }
  }

  /** Fires the traps and informs that reached the local port since the last call. */
  public void doEvents() throws TelbeNoException {
    for (CommandResponderEvent<?> e; (e = unsolicited.poll()) != null; ) {
      if (listener == null) {
        continue;
      }
      if (e.getPDU().getType() == PDU.INFORM) {
        listener.informRequest(new SnmpmgrInformRequestEvent(this));
      } else {
        listener.trap(new SnmpmgrTrapEvent(this));
      }
    }
  }

  private Address remoteAddress() throws TelbeNoException {
    return Smi.address(remoteHost, remotePort, overTcp);
  }

  private PDU request(int type) throws TelbeNoException {
    setActive(true);
    Address address = remoteAddress();
    Target<Address> target;
    PDU pdu;
    if (version == 3) {
      OctetString name = new OctetString(user);
      boolean auth = !authenticationPassword.isEmpty();
      boolean priv = auth && !encryptionPassword.isEmpty();
      OID authOid = !auth ? null : authenticationProtocol == 2 ? AuthSHA.ID : AuthMD5.ID;
      OID privOid = !priv ? null : encryptionAlgorithm == 2 ? PrivAES128.ID : encryptionAlgorithm == 3 ? Priv3DES.ID : PrivDES.ID;
      snmp.getUSM().addUser(name, new UsmUser(name, authOid, auth ? new OctetString(authenticationPassword) : null,
          privOid, priv ? new OctetString(encryptionPassword) : null));
      UserTarget<Address> ut = new UserTarget<>();
      ut.setSecurityName(name);
      ut.setSecurityLevel(priv ? SecurityLevel.AUTH_PRIV : auth ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV);
      target = ut;
      ScopedPDU scoped = new ScopedPDU();
      scoped.setContextName(new OctetString(settings.getOrDefault("ContextName", "")));
      pdu = scoped;
    } else {
      target = new CommunityTarget<>(address, new OctetString(community));
      pdu = new PDU();
    }
    target.setAddress(address);
    target.setVersion(Smi.toSnmp4jVersion(version));
    target.setTimeout(timeout * 1000L);
    target.setRetries(0);
    pdu.setType(type);
    pdu.setRequestID(new Integer32(requestId));
    for (SNMPObject o : objects) {
      pdu.add(Smi.toBinding(o));
    }
    if (listener != null) {
      listener.readyToSend(new SnmpmgrReadyToSendEvent(this));
    }
    ResponseEvent<Address> re;
    try {
      re = snmp.send(pdu, target);
    } catch (IOException e) {
      throw new TelbeNoException(106, e.getMessage());
    }
    if (re.getError() != null) {
      throw new TelbeNoException(107, re.getError().getMessage());
    }
    PDU answer = re.getResponse();
    boolean checkOrigin = !"false".equalsIgnoreCase(settings.get("CheckMessageOrigin"));
    if (answer == null || checkOrigin && !address.equals(re.getPeerAddress())) {
      throw new TelbeNoException(301, "Timeout.");
    }
    return answer;
  }

  private void answer(PDU answer) throws TelbeNoException {
    if (answer.getType() == PDU.REPORT) {
      String oid = answer.size() > 0 ? answer.get(0).getOid().toDottedString() : "";
      if (listener != null) {
        SnmpmgrReportEvent e = new SnmpmgrReportEvent(this);
        e.community = community;
        e.errorDescription = oid;
        e.errorIndex = answer.getErrorIndex();
        e.errorStatus = answer.getErrorStatus();
        e.requestId = requestId;
        e.SNMPVersion = version;
        e.sourceAddress = remoteHost;
        e.sourcePort = remotePort;
        e.user = user;
        listener.report(e);
      }
      throw new TelbeNoException(302, "Report " + oid);
    }
    Smi.fill(objects, answer);
    if (listener != null) {
      SnmpmgrResponseEvent e = new SnmpmgrResponseEvent(this);
      e.requestId = requestId;
      e.errorStatus = answer.getErrorStatus();
      e.errorIndex = answer.getErrorIndex();
      e.errorDescription = answer.getErrorStatusText();
      e.securityLevel = version == 3 ? 1 : 0;
      e.SNMPVersion = version;
      e.sourceAddress = remoteHost;
      e.sourcePort = remotePort;
      e.user = user;
      listener.response(e);
    }
  }
}
