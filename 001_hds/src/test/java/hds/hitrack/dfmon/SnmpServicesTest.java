package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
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

    private void configure(String... lines) throws Exception {
        ConfigManager.loadDefaults();
        Path file = dir.resolve("HitDFmon.config");
        Files.write(file, List.of(lines));
        ConfigManager.setConfigPathAndLoad(file.toString());
    }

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
            try (DatagramSocket free = new DatagramSocket(162)) { break; } catch (SocketException busy) { Thread.sleep(100); }
        }
        SnmpTrapListener.start();
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
        snmp.listen();
        PDU trap = new PDU();
        trap.setType(PDU.TRAP);
        trap.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(100)));
        trap.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.5224.17.1.4.1")));
        snmp.send(trap, target(162));
        assertTrue(logContaining("36105 SNMP Trap:").contains("Source: 127.0.0.1/"), "logged (needs UDP port 162 free)");
        snmp.close();
    }

    @Test
    void agentStartsButItsRuntimeLicenceIsRefused() throws Exception {
        int port;
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        configure("LogNameTemplate = " + dir.resolve("logs/HT"), "SnmpAgentLocalPort = " + port, "SNMPRemoteMgrList = 127.0.0.1");
        MibDeviceAgent.initialize();
        assertNotNull(MibDeviceAgent.instance, "the pollers send their traps through the instance");
        assertTrue(logContaining("Error Loading MIB").contains("license refused"));
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
        snmp.listen();
        PDU get = new PDU();
        get.add(new VariableBinding(new OID("1.3.6.1.4.1.5224.17.1.3.1.0")));
        assertNull(snmp.get(get, target(port)).getResponse(), "no agent answers without a licence");
        snmp.close();
    }
}
