package telbeno;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.TransportIpAddress;
import org.snmp4j.smi.VariableBinding;

// Stand-in for the component library's Snmpagent: an SNMP agent that hands on to snmp4j. Each
// Get, GetNext, GetBulk or Set request puts the requested OIDs in the objects list and fires its
// event; when the handler sets respond, the objects list (as the handler left it) is sent back.
// sendTrap sends the objects list as a v1 or v2c trap to port 162 (or the TrapPort setting) with
// the TrapCommunity setting; a v1 trap takes its enterprise and specific trap from the trap OID
// given, and a v2c trap leads with sysUpTime.0 and snmpTrapOID.0: the list's, else the agent's
// uptime and the trap OID given.
// A runtime licence key is refused (see Component).
public class Snmpagent extends Component {
  final boolean overTcp;
  private SnmpagentEventListener listener;
  private final SNMPObjectList objects = new SNMPObjectList();
  private final Map<String, String> settings = new HashMap<>();
  private final long started = System.currentTimeMillis();
  private Snmp snmp;
  private int localPort = 161;
  private int version = 2;

  public Snmpagent() {
    this(false);
  }

  Snmpagent(boolean overTcp) {
    this.overTcp = overTcp;
  }

  public void addSnmpagentEventListener(SnmpagentEventListener l) throws TooManyListenersException {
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

  public void setSNMPVersion(int v) throws TelbeNoException {
    version = v;
  }

  public void setLocalPort(int port) throws TelbeNoException {
    localPort = port;
  }

  public void setActive(boolean active) throws TelbeNoException {
    if (active && snmp == null) {
      checkLicense();
      snmp = Smi.open("", localPort, false, overTcp);
      snmp.addCommandResponder(this::process);
    } else if (!active && snmp != null) {
      try {
        snmp.close();
      } catch (IOException e) {
        throw new TelbeNoException(102, e.getMessage());
      }
      snmp = null;
    }
  }

  public void sendTrap(String host, String trapOid) throws TelbeNoException {
    if (snmp == null) {
      throw new TelbeNoException(108, "The agent is not active");
    }
    PDU pdu = version == 1 ? new PDUv1() : new PDU();
    TimeTicks upTime = new TimeTicks((System.currentTimeMillis() - started) / 10);
    OID trap = new OID(trapOid);
    OID notification = trap;
    List<VariableBinding> rest = new ArrayList<>();
    for (SNMPObject o : objects) {
      VariableBinding vb = Smi.toBinding(o);
      if (vb.getOid().equals(SnmpConstants.sysUpTime)) {
        upTime = new TimeTicks(vb.getVariable().toLong());
      } else if (vb.getOid().equals(SnmpConstants.snmpTrapOID)) {
        notification = (OID) vb.getVariable();
      } else {
        rest.add(vb);
      }
    }
    if (pdu instanceof PDUv1) {
      PDUv1 v1 = (PDUv1) pdu;
      v1.setType(PDU.V1TRAP);
      v1.setSpecificTrap(trap.last());
      v1.setEnterprise(trap.trim());
      v1.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
      v1.setTimestamp(upTime.getValue());
    } else {
      pdu.setType(PDU.TRAP);
      pdu.add(new VariableBinding(SnmpConstants.sysUpTime, upTime));
      pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, notification));
    }
    pdu.addAll(rest);
    try {
      Address address = Smi.address(host, Integer.parseInt(settings.getOrDefault("TrapPort", "162")), overTcp);
      String community = settings.getOrDefault("TrapCommunity", "public");
      CommunityTarget<Address> target = new CommunityTarget<>(address, new OctetString(community));
      target.setVersion(Smi.toSnmp4jVersion(version == 1 ? 1 : 2));
      snmp.send(pdu, target);
    } catch (IOException e) {
      throw new TelbeNoException(106, "Cannot send the trap to " + host + ": " + e.getMessage());
    }
  }

  private synchronized void process(CommandResponderEvent<?> request) {
    PDU pdu = request.getPDU();
    if (pdu == null || listener == null) {
      return;
    }
    Smi.fill(objects, pdu);
    String community = new String(request.getSecurityName(), StandardCharsets.ISO_8859_1);
    TransportIpAddress peer = (TransportIpAddress) request.getPeerAddress();
    String source = peer.getInetAddress().getHostAddress();
    boolean respond;
    switch (pdu.getType()) {
      case PDU.GET: {
        SnmpagentGetRequestEvent e = new SnmpagentGetRequestEvent(this);
        e.community = community;
        e.sourceAddress = source;
        e.sourcePort = peer.getPort();
        e.requestId = pdu.getRequestID().getValue();
        listener.getRequest(e);
        respond = e.respond;
        break;
      }
      case PDU.GETNEXT: {
        SnmpagentGetNextRequestEvent e = new SnmpagentGetNextRequestEvent(this);
        e.community = community;
        e.sourceAddress = source;
        e.sourcePort = peer.getPort();
        e.requestId = pdu.getRequestID().getValue();
        listener.getNextRequest(e);
        respond = e.respond;
        break;
      }
      case PDU.GETBULK: {
        SnmpagentGetBulkRequestEvent e = new SnmpagentGetBulkRequestEvent(this);
        e.community = community;
        e.sourceAddress = source;
        e.sourcePort = peer.getPort();
        listener.getBulkRequest(e);
        respond = e.respond;
        break;
      }
      case PDU.SET: {
        SnmpagentSetRequestEvent e = new SnmpagentSetRequestEvent(this);
        e.community = community;
        e.sourceAddress = source;
        e.sourcePort = peer.getPort();
        listener.setRequest(e);
        respond = e.respond;
        break;
      }
      default:
        return;
    }
    request.setProcessed(true);
    if (respond) {
      respond(request, pdu);
    }
  }

  private void respond(CommandResponderEvent<?> request, PDU pdu) {
    PDU answer = (PDU) pdu.clone();
    answer.setType(PDU.RESPONSE);
    answer.setErrorStatus(0);
    answer.setErrorIndex(0);
    answer.clear();
    answer.setRequestID(pdu.getRequestID());
    for (SNMPObject o : objects) {
      answer.add(Smi.toBinding(o));
    }
    if (request.getMessageProcessingModel() == 0) {
      // v1 has no exception values: the first one becomes noSuchName, sent with the request's bindings.
      for (int i = 0; i < answer.size(); i++) {
        if (answer.get(i).isException()) {
          answer.clear();
          answer.setRequestID(pdu.getRequestID());
          answer.addAll(pdu.getVariableBindings());
          answer.setErrorStatus(PDU.noSuchName);
          answer.setErrorIndex(i + 1);
          break;
        }
      }
    }
    try {
      request.getMessageDispatcher().returnResponsePdu(request.getMessageProcessingModel(), request.getSecurityModel(),
          request.getSecurityName(), request.getSecurityLevel(), answer, request.getMaxSizeResponsePDU(),
          request.getStateReference(), new StatusInformation());
    } catch (MessageException e) {
      SnmpagentErrorEvent error = new SnmpagentErrorEvent(this);
      error.errorCode = 109;
      error.description = e.getMessage();
      listener.error(error);
    }
  }
}
