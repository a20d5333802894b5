/*
 * Checks two SNMP services over real UDP sockets on the loopback address: the trap listener, which
 * must log a trap it receives, and the device agent, which must answer Get and GetNext for an
 * imported device and send a failure trap to the manager named in the config. Each test first
 * writes its own config file into the temp directory through configure. The agent test uses a
 * single snmp4j session both to send requests to the agent and to receive the agent's traps.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** The SNMP parts that the monitor starts with its pollers: the trap listener and the device agent. */
class SnmpServicesTest {
    @TempDir
    Path dir;

    /**
     * Resets ConfigManager to its defaults before loading, so keys set by an earlier test do not
     * carry over; then writes the given lines as the config file and loads that file.
     */
    private void configure(String... lines) throws Exception {
        ConfigManager.loadDefaults();
        Path file = dir.resolve("HitDFmon.config");
        Files.write(file, List.of(lines));
        ConfigManager.setConfigPathAndLoad(file.toString());
    }

    /**
     * Polls the current log file up to 50 times at 100 ms intervals, about five seconds, flushing
     * the Logger each round so buffered lines reach the file. It returns the last content read
     * even if the text never appeared, so the caller's assertion fails and prints the log; a log
     * file that does not exist yet counts as empty.
     */
    private String logContaining(String text) throws Exception {
        String log = "";
        for (int i = 0; i < 50 && !log.contains(text); i++) {
            Thread.sleep(100);
            Logger.flush();
            File f = new File(Logger.currentFileName());
            log = f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
        }
        return log;
    }

    private static CommunityTarget<Address> target(int port) {
        CommunityTarget<Address> t = new CommunityTarget<>(new UdpAddress("127.0.0.1/" + port), new OctetString("public"));
        t.setVersion(SnmpConstants.version2c);
        t.setTimeout(500);
        t.setRetries(0);
        return t;
    }

    @Test
    void trapSentToTheListenerIsLogged() throws Exception {
        configure("LogNameTemplate = " + dir.resolve("logs/HT"));
        // a monitor that an earlier test ran in a child JVM may still be letting go of the trap port
        for (int i = 0; i < 100; i++) {
            // Binding port 162 and releasing it at once is only a probe; a SocketException means
            // the port is still bound elsewhere, so the loop waits 100 ms and tries again, up to
            // 100 times (about 10 s), and then goes on regardless.
            try (DatagramSocket free = new DatagramSocket(162)) { break; } catch (SocketException busy) { Thread.sleep(100); }
        }
        SnmpTrapListener.start();
        // With no address given, the mapping binds an ephemeral port; listen() starts the
        // transport before anything is sent.
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
        snmp.listen();
        PDU trap = new PDU();
        trap.setType(PDU.TRAP);
        trap.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(100)));
        trap.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.5224.17.1.4.1")));
        snmp.send(trap, target(162));
        // The sender's port is ephemeral, so only the address part of the Source text is checked.
        assertTrue(logContaining("36105 SNMP Trap:").contains("Source: 127.0.0.1/"), "logged (needs UDP port 162 free)");
        snmp.close();
    }

    @Test
    void agentAnswersADevicesValueAndSendsItsFailureTrap() throws Exception {
        int port;
        // Reserves a free loopback port by opening and then closing a socket; its number becomes
        // SnmpAgentLocalPort, and the agent binds it after the socket has been released.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        DefaultUdpTransportMapping udp = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        Snmp receiver = new Snmp(udp);
        BlockingQueue<PDU> traps = new LinkedBlockingQueue<>();
        receiver.addCommandResponder(new CommandResponder() {
            public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
                traps.add(e.getPDU());
            }
        });
        receiver.listen();
        configure("LogNameTemplate = " + dir.resolve("logs/HT"), "SnmpAgentLocalPort = " + port, "SNMPRemoteMgrList = 127.0.0.1:" + udp.getListenAddress().getPort(),
                "SnmpAgentReadName = public", "SnmpAgentTrapName = public",
                "DFFileStore = " + dir.resolve("DFFILE.STORE"), "DFTempStore = " + dir.resolve("devices.export"));
        DeviceKind.initDevices();
        DataStore.open(true);
        SecurityRegistry.fileName = dir.resolve("HitDFmon.sec").toString();
        SecurityRegistry.init();
        SecurityRegistry.addObject(1, "public"); // the console's community object: community "public"
        try {
            new DeviceCsvFile().importCsv(Files.write(dir.resolve("in.csv"), List.of("Array 1,Lab 2,,SITE01,127.0.0.1,,,hus,,,,,,,")).toString());
            DataStore.close(); // "import" ends there; the monitor opens the store again
            DataStore.open(false);
            Device device = Device.lookupDevice();
            MibDeviceAgent.initialize();

            PDU get = new PDU();
            // The column OID is indexed by the device's reference, so the agent's answer must be
            // that row's name.
            OID name = new OID("1.3.6.1.4.1.5224.17.1.3.2.1.2." + device.getReference()); // deviceName of the device
            get.add(new VariableBinding(name));
            PDU answer = receiver.get(get, target(port)).getResponse();
            assertNotNull(answer, "the agent answers on SnmpAgentLocalPort");
            assertEquals("Array 1", answer.get(0).getVariable().toString());
            PDU next = new PDU(); // a GetNext past htmDevices ends the walk
            next.add(new VariableBinding(new OID("1.3.6.1.4.1.5224.17.1.4")));
            // In SNMPv2c the end of the walk arrives as an endOfMibView value in the varbind, not
            // as an error status.
            assertEquals(Null.endOfMibView, receiver.getNext(next, target(port)).getResponse().get(0).getVariable());

            // The poller is only constructed, never run; setting its device field gives sendReport
            // a device to report on.
            DevicePoller poller = new DevicePoller(0);
            poller.device = device;
            poller.sendReport(4, "Drive 0-1 Failure", "Drive 0-1 Failure"); // as a poll reports a failed device
            // Waits at most five seconds; a null result means no trap arrived.
            PDU trap = traps.poll(5, TimeUnit.SECONDS);
            assertNotNull(trap, "the failure trap reaches the manager of SNMPRemoteMgrList");
            assertEquals(new OID("1.3.6.1.4.1.5224.17.1.4.1"), trap.getVariable(SnmpConstants.snmpTrapOID), "htmDeviceFail");
            assertEquals("Array 1", trap.getVariable(name).toString());
            // The trap also carries the device's status column, indexed by the same reference, and
            // the test expects the value 4 there.
            assertEquals(4, trap.getVariable(new OID("1.3.6.1.4.1.5224.17.1.3.2.1.4." + device.getReference())).toInt(), "deviceStatus deviceError");
        } finally {
            // Runs even when an assertion fails, so the receiver's socket and the data store are
            // always closed.
            receiver.close();
            DataStore.close();
        }
    }
}
