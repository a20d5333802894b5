package telbeno;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

/** The SNMP stand-ins against snmp4j peers on loopback. */
class SnmpTest {
  /** A snmp4j agent on loopback serving 1.3.6.1.2.1.1.1.0 = "switch", 1.3.6.1.2.1.1.3.0 = 42 (v2c "public", v3 user "u"). */
  private static Snmp responder() throws Exception {
    Snmp agent = Smi.open("127.0.0.1", 0, false, false);
    agent.getUSM().addUser(new OctetString("u"), new UsmUser(new OctetString("u"), AuthSHA.ID,
        new OctetString("authpass1"), PrivAES128.ID, new OctetString("privpass1")));
    agent.addCommandResponder(new org.snmp4j.CommandResponder() {
      public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
        PDU pdu = e.getPDU();
        OID[] oids = {new OID("1.3.6.1.2.1.1.1.0"), new OID("1.3.6.1.2.1.1.3.0")};
        VariableBinding[] values = {new VariableBinding(oids[0], new OctetString("switch")),
            new VariableBinding(oids[1], new Integer32(42))};
        PDU answer = (PDU) pdu.clone();
        answer.setType(PDU.RESPONSE);
        answer.clear();
        answer.setRequestID(pdu.getRequestID());
        for (VariableBinding vb : pdu.getVariableBindings()) {
          // Unlike an agent following RFC 3416, a GET for an OID it does not serve yields
          // endOfMibView rather than noSuchObject, and every other request type, GETBULK and SET
          // included, is answered like GETNEXT with one binding per requested binding.
          VariableBinding found = new VariableBinding(vb.getOid(), org.snmp4j.smi.Null.endOfMibView);
          for (VariableBinding v : values) {
            if (pdu.getType() == PDU.GET ? v.getOid().equals(vb.getOid()) : v.getOid().compareTo(vb.getOid()) > 0
                && found.isException()) {
              found = v;
            }
          }
          answer.add(found);
        }
        try {
          e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(),
              e.getSecurityName(), e.getSecurityLevel(), answer, e.getMaxSizeResponsePDU(), e.getStateReference(),
              new StatusInformation());
        } catch (Exception ex) {
          throw new IllegalStateException(ex);
        }
        e.setProcessed(true);
      }
    });
    return agent;
  }

  private static int port(Snmp snmp) {
    return ((UdpAddress) snmp.getMessageDispatcher().getTransportMappings().iterator().next().getListenAddress()).getPort();
  }

  private static Snmpmgr manager(int port, int version) throws Exception {
    Snmpmgr mgr = new Snmpmgr();
    mgr.setRemoteHost("127.0.0.1");
    mgr.setRemotePort(port);
    mgr.setLocalHost("127.0.0.1");
    mgr.setTimeout(3);
    mgr.setSNMPVersion(version);
    return mgr;
  }

  @Test
  void managerGetsWalksAndTimesOut() throws Exception {
    Snmp agent = responder();
    try {
      Snmpmgr mgr = manager(port(agent), 2);
      List<Integer> answered = new ArrayList<>();
      mgr.addSnmpmgrEventListener((SnmpmgrEventListener) java.lang.reflect.Proxy.newProxyInstance(
          getClass().getClassLoader(), new Class<?>[] {SnmpmgrEventListener.class}, (p, m, a) -> {
            if (m.getName().equals("response")) {
              answered.add(((SnmpmgrResponseEvent) a[0]).requestId);
            }
            return null;
          }));
      mgr.setRequestId(7);
      mgr.getObjects().add(new SNMPObject("1.3.6.1.2.1.1.1.0"));
      mgr.sendGetRequest();
      assertArrayEquals("switch".getBytes(StandardCharsets.US_ASCII), mgr.getObjects().item(0).getValue());
      assertEquals(4, mgr.getObjects().item(0).getObjectType());
      assertEquals(List.of(7), answered);

      mgr.walk("1.3.6.1.2.1.1");
      assertEquals(2, mgr.getObjects().size());
      assertEquals("1.3.6.1.2.1.1.3.0", mgr.getObjects().item(1).getOid());
      assertEquals("42", new String(mgr.getObjects().item(1).getValue(), StandardCharsets.US_ASCII));
      assertEquals(2, mgr.getObjects().item(1).getObjectType());
      mgr.setActive(false);
    } finally {
      agent.close();
    }
    try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      Snmpmgr mgr = manager(silent.getLocalPort(), 2);
      mgr.setTimeout(1);
      mgr.getObjects().add(new SNMPObject("1.3.6"));
      TelbeNoException e = assertThrows(TelbeNoException.class, mgr::sendGetNextRequest);
      assertEquals("Timeout.", e.getMessage());
      mgr.setActive(false);
    }
    Snmpmgr licensed = manager(161, 2);
    licensed.setRuntimeLicense("any key");
    assertThrows(TelbeNoException.class, () -> licensed.setActive(true));
  }

  @Test
  void managerGetsOverV3WithAuthAndPrivacy() throws Exception {
    Snmp agent = responder();
    try {
      Snmpmgr mgr = manager(port(agent), 3);
      mgr.setUser("u");
      mgr.setAuthenticationProtocol(2);
      mgr.setAuthenticationPassword("authpass1");
      mgr.setEncryptionAlgorithm(2);
      mgr.setEncryptionPassword("privpass1");
      mgr.discover();
      mgr.getObjects().add(new SNMPObject("1.3.6.1.2.1.1.3.0"));
      mgr.sendGetRequest();
      assertEquals("42", new String(mgr.getObjects().item(0).getValue(), StandardCharsets.US_ASCII));
      mgr.setActive(false);
    } finally {
      agent.close();
    }
  }

  @Test
  void agentAnswersOnlyWhenTheHandlerSaysSo() throws Exception {
    int port;
    try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      port = free.getLocalPort();
    }
    Snmpagent agent = new Snmpagent();
    agent.setLocalPort(port);
    agent.addSnmpagentEventListener((SnmpagentEventListener) java.lang.reflect.Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {SnmpagentEventListener.class}, (p, m, a) -> {
          if (m.getName().equals("getRequest") && "public".equals(((SnmpagentGetRequestEvent) a[0]).community)) {
            String oid = agent.getObjects().item(0).getOid();
            agent.getObjects().clear();
            agent.getObjects().add(new SNMPObject(oid, "7".getBytes(StandardCharsets.US_ASCII), 2));
            ((SnmpagentGetRequestEvent) a[0]).respond = true;
          }
          return null;
        }));
    agent.setActive(true);
    Snmp mgr = Smi.open("127.0.0.1", 0, false, false);
    try {
      CommunityTarget<Address> target = new CommunityTarget<>(new UdpAddress(InetAddress.getLoopbackAddress(), port),
          new OctetString("public"));
      target.setVersion(SnmpConstants.version2c);
      target.setTimeout(2000);
      PDU get = new PDU();
      get.add(new VariableBinding(new OID("1.3.6.1.4.1.5224.1.0")));
      assertEquals(7, mgr.send(get, target).getResponse().get(0).getVariable().toInt());
      target.setCommunity(new OctetString("wrong"));
      target.setTimeout(500);
      assertEquals(null, mgr.send(get, target).getResponse());
    } finally {
      mgr.close();
      agent.setActive(false);
    }
  }
}
