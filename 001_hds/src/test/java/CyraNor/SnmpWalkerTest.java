/*
 * Tests SnmpWalker over real UDP. One snmp4j agent is started for the whole class on an OS-chosen
 * port, and every test shares it. Each test builds its own walker aimed at that port and reads the
 * results from getVarBinds and from a Recorder listener. The tests cover subtree bounds and
 * numeric ordering, the MaxRows and WalkStartOid settings, the error when the agent answers out of
 * order, and settings that are refused.
 */
package CyraNor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

// Walks through SnmpWalker against a small snmp4j agent on 127.0.0.1 that answers GetNext from a
// sorted table; 1.3.6.1.4.1.9.2 is answered with an earlier OID, as a faulty agent would.
class SnmpWalkerTest {
   /**
    * A TreeMap keyed by snmp4j OIDs orders them by sub-identifier numbers, not by text, so
    * higherEntry gives the GetNext successor: 1.3.6.1.2.1.1.3.0 is followed by 1.3.6.1.2.1.1.10.0.
    */
   private static final TreeMap<OID, Variable> MIB = new TreeMap<>();
   private static Snmp agent;
   /**
    * Filled in only after listen(), because the transport binds to port 0.
    */
   private static int port;

   @BeforeAll
   static void startAgent() throws Exception {
      MIB.put(new OID("1.3.6.1.2.1.1.1.0"), new OctetString("agent"));
      MIB.put(new OID("1.3.6.1.2.1.1.3.0"), new TimeTicks(42));
      // Textually "10" sorts before "3", so this entry shows whether the walk keeps numeric order.
      MIB.put(new OID("1.3.6.1.2.1.1.10.0"), new Integer32(7));
      // Lies just past the 1.3.6.1.2.1.1 subtree, so a walk of that subtree must stop when the
      // agent returns it.
      MIB.put(new OID("1.3.6.1.2.1.2.1.0"), new Integer32(2));
      MIB.put(new OID("1.3.6.1.4.1.9.1"), new Integer32(1));
      MIB.put(new OID("1.3.6.1.4.1.9.2"), new Integer32(2));
      // Port 0 lets the OS pick a free port, so parallel runs do not collide.
      DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
      agent = new Snmp(transport);
      agent.addCommandResponder(new CommandResponder() {
         public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
            PDU response = new PDU();
            response.setType(PDU.RESPONSE);
            // The request ID is copied so the walker can match this response to its request.
            response.setRequestID(event.getPDU().getRequestID());
            for (VariableBinding binding : event.getPDU().getVariableBindings()) {
               // Asking for the successor of 1.3.6.1.4.1.9.2 returns the table's first entry,
               // which is lower than the request. Past the last key, higherEntry gives null, which
               // becomes endOfMibView below.
               Map.Entry<OID, Variable> next = binding.getOid().equals(new OID("1.3.6.1.4.1.9.2"))
                     ? MIB.firstEntry() : MIB.higherEntry(binding.getOid());
               response.add(next == null ? new VariableBinding(binding.getOid(), Null.endOfMibView) : new VariableBinding(next.getKey(), next.getValue()));
            }
            try {
               // Sends the response back with the incoming message's model, security settings and
               // state reference.
               event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                     event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                     event.getStateReference(), new StatusInformation());
            } catch (Exception e) {
               // processPdu cannot throw checked exceptions, so a send failure is rethrown
               // unchecked.
               throw new IllegalStateException(e);
            }
            // Marks the event handled, so snmp4j does not treat it as unanswered.
            event.setProcessed(true);
         }
      });
      agent.listen();
      port = transport.getListenAddress().getPort();
   }

   @AfterAll
   static void stopAgent() throws Exception {
      agent.close();
   }

   /**
    * Records the thread of each response callback and the code of each error, so tests can check
    * where events arrive and which errors were raised.
    */
   static class Recorder implements SnmpListener {
      final List<Thread> responseThreads = new ArrayList<>();
      final List<Integer> errors = new ArrayList<>();

      @Override
      public void fireResponse(int version, int type, String context, String address, int port, String securityName, int errorStatus, int requestId, int errorIndex, String errorDescription) {
         responseThreads.add(Thread.currentThread());
      }

      @Override
      public void fireError(int errorCode, String description) {
         errors.add(errorCode);
      }
   }

   private static SnmpWalker walker(Recorder recorder) {
      SnmpWalker walker = new SnmpWalker(recorder, null);
      walker.setRemoteHost("127.0.0.1");
      walker.setRemotePort(port);
      walker.setTimeout(5);
      return walker;
   }

   private static List<String> oids(SnmpWalker walker) {
      List<String> oids = new ArrayList<>();
      // getVarBinds yields untyped elements, so each one is cast to VarBind to read its OID.
      for (Object bind : walker.getVarBinds()) {
         oids.add(((VarBind) bind).getOid());
      }
      return oids;
   }

   @Test
   void walksSubtreeInNumericOrderAndFiresEventsOnCallerThread() {
      Recorder recorder = new Recorder();
      SnmpWalker walker = walker(recorder);
      walker.walk("1.3.6.1.2.1.1");

      // 1.3.6.1.2.1.2.1.0 is absent because it falls outside the requested subtree, even though
      // the agent returned it.
      assertEquals(List.of("1.3.6.1.2.1.1.1.0", "1.3.6.1.2.1.1.3.0", "1.3.6.1.2.1.1.10.0"), oids(walker));
      VarBind first = (VarBind) walker.getVarBinds().get(0);
      assertEquals("OctetString", first.getTypeName());
      assertArrayEquals("agent".getBytes(), first.getValue());
      // The second row was stored as TimeTicks. 67 is 0x43, the SNMP application tag for
      // TimeTicks.
      assertEquals(67, ((VarBind) walker.getVarBinds().get(1)).getType());
      // Four responses: three rows inside the subtree, plus the one carrying 1.3.6.1.2.1.2.1.0
      // that ended the walk. All were fired on the test thread.
      assertEquals(List.of(Thread.currentThread(), Thread.currentThread(), Thread.currentThread(), Thread.currentThread()), recorder.responseThreads);
   }

   @Test
   void maxRowsLimitsAndStartOidResumesAfterEarlierResults() {
      SnmpWalker walker = walker(new Recorder());
      // A limit of 1 stops the walk after the first row.
      walker.setMaxRows(1);
      walker.walk("1.3.6.1.2.1.1");
      assertEquals(List.of("1.3.6.1.2.1.1.1.0"), oids(walker));

      // "Name=value" sets a setting, and the bare name reads it back.
      walker.config("WalkStartOid=1.3.6.1.2.1.1.1.0");
      assertEquals("1.3.6.1.2.1.1.1.0", walker.config("WalkStartOid"));
      // With the limit lifted, the walk resumes after the start OID. The earlier walk's row stays
      // first and the new rows are appended after it.
      walker.setMaxRows(0);
      walker.walk("1.3.6.1.2.1.1");
      assertEquals(List.of("1.3.6.1.2.1.1.1.0", "1.3.6.1.2.1.1.3.0", "1.3.6.1.2.1.1.10.0"), oids(walker));
   }

   @Test
   void backwardsAnswerEndsWalkWithError333() {
      Recorder recorder = new Recorder();
      SnmpWalker walker = walker(recorder);
      walker.walk("1.3.6.1.4.1.9");
      // GetNext of 9.2 returns 1.3.6.1.2.1.1.1.0, which is earlier than the request. The walk
      // keeps the two rows it already has and reports exactly one error.
      assertEquals(List.of("1.3.6.1.4.1.9.1", "1.3.6.1.4.1.9.2"), oids(walker));
      assertEquals(List.of(333), recorder.errors);
   }

   @Test
   void refusesZeroTimeoutAndUnknownSetting() {
      SnmpWalker walker = walker(new Recorder());
      // A zero timeout is accepted by the setter and refused only when walk starts.
      walker.setTimeout(0);
      assertEquals(312, assertThrows(SnmpException.class, () -> walker.walk("1.3.6.1.2.1.1")).getCode());
      assertThrows(SnmpException.class, () -> walker.config("NoSuchSetting=1"));
   }
}
