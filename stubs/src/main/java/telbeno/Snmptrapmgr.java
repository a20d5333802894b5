/*
 * The reply is a copy of the inform with only its type changed, so it keeps the request id and
 * variable bindings the sender matches it by.
 */
package telbeno;

import java.io.IOException;
import java.util.TooManyListenersException;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.UdpAddress;

// Stand-in for the component library's Snmptrapmgr: a trap receiver that hands on to snmp4j.
// While active it listens on UDP port 162 and fires trap for v1/v2c traps and
// informRequest for informs; an inform is acknowledged when the handler leaves respond set.
public class Snmptrapmgr {
  private SnmptrapmgrEventListener listener;
  private Snmp snmp;

  public void addSnmptrapmgrEventListener(SnmptrapmgrEventListener l) throws TooManyListenersException {
    if (listener != null) {
      throw new TooManyListenersException();
    }
    listener = l;
  }

  public void setActive(boolean active) throws TelbeNoException {
    if (active && snmp == null) {
      snmp = Smi.open("", 162, false, false);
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

  private synchronized void process(CommandResponderEvent<?> request) {
    PDU pdu = request.getPDU();
    if (pdu == null || listener == null) {
      return;
    }
    UdpAddress peer = (UdpAddress) request.getPeerAddress();
    int version = Smi.fromSnmp4jVersion(request.getMessageProcessingModel());
    if (pdu.getType() == PDU.TRAP || pdu.getType() == PDU.V1TRAP) {
      SnmptrapmgrTrapEvent e = new SnmptrapmgrTrapEvent(this);
      e.securityLevel = request.getSecurityLevel();
      e.SNMPVersion = version;
      e.sourceAddress = peer.getInetAddress().getHostAddress();
      e.sourcePort = peer.getPort();
      listener.trap(e);
    } else if (pdu.getType() == PDU.INFORM) {
      SnmptrapmgrInformRequestEvent e = new SnmptrapmgrInformRequestEvent(this);
      e.errorIndex = pdu.getErrorIndex();
      e.errorStatus = pdu.getErrorStatus();
      e.errorDescription = pdu.getErrorStatusText();
      e.respond = true;
      e.securityLevel = request.getSecurityLevel();
      e.SNMPVersion = version;
      e.sourceAddress = peer.getInetAddress().getHostAddress();
      e.sourcePort = peer.getPort();
      listener.informRequest(e);
      if (e.respond) {
        PDU answer = (PDU) pdu.clone();
        answer.setType(PDU.RESPONSE);
        try {
          request.getMessageDispatcher().returnResponsePdu(request.getMessageProcessingModel(), request.getSecurityModel(),
              request.getSecurityName(), request.getSecurityLevel(), answer, request.getMaxSizeResponsePDU(),
              request.getStateReference(), new StatusInformation());
        } catch (MessageException ex) {
          SnmptrapmgrErrorEvent error = new SnmptrapmgrErrorEvent(this);
          error.errorCode = 109;
          error.description = ex.getMessage();
          listener.error(error);
        }
      }
    } else {
      return;
    }
    // Only traps and informs are marked processed, so snmp4j may still offer other PDU types to
    // any other responder on the session.
    request.setProcessed(true);
  }
}
