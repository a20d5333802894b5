/*
 * Runs two DatagramControls over loopback, rebuilt for each test. The receiver's listener turns
 * each datagram into "text@host:port" and each error into "error code", putting both on a queue
 * that the tests poll with a timeout. The receiver must be active before the sender is set up,
 * because the sender aims at the receiver's bound port.
 */
package CyraNor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Two DatagramControls on 127.0.0.1: one sends, the other hands what arrives to its listener.
class DatagramControlTest {
   /**
    * The tests wait on this queue instead of on the listener directly, so a missing delivery shows
    * up as a null from poll.
    */
   private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
   private DatagramControl receiver;
   private DatagramControl sender;

   @BeforeEach
   void open() throws Exception {
      receiver = new DatagramControl(new DatagramListener() {
         public void onDataIn(byte[] data, String remoteHost, int remotePort) {
            received.add(new String(data) + "@" + remoteHost + ":" + remotePort);
         }

         public void onError(int errorCode, String message) {
            received.add("error " + errorCode);
         }
      }, null);
      receiver.setLocalHost("127.0.0.1");
      receiver.setRemoteHost("127.0.0.1");
      receiver.setActive(true);
      sender = new DatagramControl(null, null);
      sender.setRemoteHost("127.0.0.1");
      // The receiver sets no local port of its own, so its port is read only after setActive.
      sender.setRemotePort(receiver.getLocalPort());
      sender.setActive(true);
   }

   @AfterEach
   void close() {
      receiver.dispose();
      sender.dispose();
   }

   @Test
   void sendsAndReceivesOverLoopback() throws Exception {
      sender.send("hello".getBytes());
      assertEquals("hello@127.0.0.1:" + sender.getLocalPort(), received.poll(5, TimeUnit.SECONDS));
      // "hello" is five bytes, so the sender's byte count reads "5".
      assertEquals("5", sender.config("BytesTransferred"));
   }

   @Test
   void disabledReceivingHoldsDatagramUntilEnabled() throws Exception {
      receiver.setReceiveEnabled(false);
      sender.send("held".getBytes());
      // An empty 300 ms poll shows nothing was delivered while receiving was off; the same
      // datagram then arrives once it is enabled.
      assertNull(received.poll(300, TimeUnit.MILLISECONDS));
      receiver.setReceiveEnabled(true);
      assertEquals("held@127.0.0.1:" + sender.getLocalPort(), received.poll(5, TimeUnit.SECONDS));
   }

   @Test
   void refusesChangesWhileActiveAndConnectedModeWithoutPort() throws Exception {
      assertEquals(104, assertThrows(ConfigException.class, () -> sender.setActive(true)).getCode());
      assertEquals(106, assertThrows(ConfigException.class, () -> sender.config("LocalPort=0")).getCode());

      DatagramControl connected = new DatagramControl(null, null);
      connected.setRemoteHost("127.0.0.1");
      connected.config("UseConnected=true");
      // Connected mode with a remote host but no remote port fails with 116 and leaves the control
      // inactive, so a send then fails with 109.
      assertEquals(116, assertThrows(ConfigException.class, () -> connected.setActive(true)).getCode());
      assertFalse(connected.isActive());
      assertEquals(109, assertThrows(ConfigException.class, () -> connected.send(new byte[] { 1 })).getCode());
   }
}
