package hds.hitrack.dfmon;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import devices.SnmpDeviceStandIn;

/**
 * The HCP and HCP-AW SNMP families polled as the monitor polls them: one SNMP device
 * stand-in per family answers on a free UDP port of 127.0.0.1 from its walk file (snmp/*.walk),
 * the devices come in by the CSV import at 127.0.0.1:PORT with their community (HCP-AW with an
 * SNMPv3 user), and PollControl's SNMP poller polls them all in one run: their values, display
 * pages and summary; then a failed part written into each walk file; then the devices gone.
 */
class SnmpHcpFamiliesPollTest {

    @TempDir
    Path dir;

    private int consolePort;

    /**
     * Per device: name, CSV type, walk file, SNMP id, display page, a value the page shows, the
     * walk line that a failed part changes (from, to), and the status that the failure gives.
     */
    private static final String[][] FAMILIES = {
        {"hcpaw1", "hcpaw", "hcpaw.walk", "hcpuser", "/CGI-HCPAWDISPLAY", "AW4711042",
            "53.1.3.1.2.1.2 = STRING: \"Presence detected\"", "53.1.3.1.2.1.2 = STRING: \"Failure detected\"", "PS2 Status"},
        {"hcp1", "hcp", "hcp.walk", "public", "/CGI-HCPDISPLAY", "HCP4711",
            "46.1.1.1.7.2 = INTEGER: 4", "46.1.1.1.7.2 = INTEGER: 0", "Unavailable"},
    };

    @Test
    void familiesArePolledThenReportAFailedPartThenTheLostDevice() throws Exception {
        int agentPort = freeUdpPort();
        consolePort = freeTcpPort();
        Map<String, SnmpDeviceStandIn> standIns = new LinkedHashMap<>();
        Map<String, Path> walks = new LinkedHashMap<>();
        List<String> csv = new ArrayList<>();
        try {
            for (String[] f : FAMILIES) {
                Path walk = Files.copy(Path.of(getClass().getResource("/snmp/" + f[2]).toURI()), dir.resolve(f[0] + ".walk"));
                SnmpDeviceStandIn device = new SnmpDeviceStandIn(0, walk);
                standIns.put(f[0], device);
                walks.put(f[0], walk);
                csv.add(f[0] + ",Lab A,,SITE001,127.0.0.1:" + device.getPort() + ",,," + f[1] + ",,,,," + f[3] + ",,");
            }
            Path config = Files.write(dir.resolve("HitDFmon.config"), List.of("DefaultIFace = lo:127.0.0.1", "QueryInterval = 30",
                    "SnmpAgentLocalPort = " + agentPort, "SnmpPollPort = " + (freeUdpPort() - 1), "SnmpTimeout = 1",
                    "HTMLservicePort = " + consolePort, "HTMLserviceIP = 127.0.0.1", "HTMLdocRoot = " + Path.of("Documents").toAbsolutePath(),
                    "DFFileStore = " + dir.resolve("DFFILE.STORE"), "DFTempStore = " + dir.resolve("devices.export"),
                    "FileStore = " + dir.resolve("FileStore"), "LogNameTemplate = " + dir.resolve("logs/HT")));
            ConfigManager.loadDefaults();
            ConfigManager.setConfigPathAndLoad(config.toString());
            ConfigManager.validateConfig();
            DeviceKind.initDevices();
            DataStore.open(true);
            SecurityRegistry.fileName = dir.resolve("HitDFmon.sec").toString();
            SecurityRegistry.init();
            SecurityRegistry.saveObject(SecurityRegistry.create(1, "public"));
            Credentials v3 = SecurityRegistry.create(4, "hcpuser");
            Map<String, String> form = Map.of("Authorisation_Password", "authpass1", "Authorisation_Protocol", "HMAC-SHA-96",
                    "Encryption_Protocol", "AES-128", "Encryption_Password", "privpass1");
            v3.applyParams((CgiRequest) Proxy.newProxyInstance(CgiRequest.class.getClassLoader(),
                    new Class<?>[] {CgiRequest.class}, (p, m, a) -> m.getName().equals("getParameter") ? form.get(a[0]) : null));
            SecurityRegistry.saveObject(v3);
            new DeviceCsvFile().importCsv(Files.write(dir.resolve("in.csv"), csv).toString());
            DataStore.close();
            DataStore.open(false);
            HitDFmon.startTime = new java.util.Date();
            HtmlEscaper.init();
            MibDeviceAgent.initialize();
            PollControl.initInstances();
            try {
                Map<String, FibreDevice> devices = new LinkedHashMap<>();
                for (Device d = Device.lookupDevice(); d != null; d = d.lookupDeviceFor())
                    devices.put(d.getFieldString(0), (FibreDevice) d);
                awaitPolled(devices.values(), 1);
                String admin = logon();
                String summary = http("/CGI-SUMMARY", admin, null);
                for (String[] f : FAMILIES) {
                    FibreDevice device = devices.get(f[0]);
                    assertEquals("Okay", device.getFieldString(5), f[0]);
                    assertTrue(summary.contains(f[4].substring(1) + "?REF=" + device.getReferenceId()), summary);
                    String page = http(f[4] + "?REF=" + device.getReferenceId(), admin, null);
                    assertTrue(page.contains(f[0]) && page.contains(f[5]), page);
                    Files.writeString(walks.get(f[0]), Files.readString(walks.get(f[0])).replace(f[6], f[7]));
                }

                // a failed part: the next poll reports it (the event) and marks the device failed
                awaitPolled(devices.values(), 4);
                for (String[] f : FAMILIES)
                    assertTrue(devices.get(f[0]).getFieldString(5).contains(f[8]), devices.get(f[0]).getFieldString(5));

                // the devices gone: no answer, the communication failure
                for (SnmpDeviceStandIn s : standIns.values())
                    s.close();
                awaitPolled(devices.values(), 2);
                for (FibreDevice device : devices.values())
                    assertEquals("No SNMP Response", device.getFieldString(5), device.getFieldString(0));
            } finally {
                PollControl.disableAll();
                // a poll still running would write into the closed store
                for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && polling(); Thread.sleep(200))
                    ;
                DataStore.close();
            }
        } finally {
            for (SnmpDeviceStandIn s : standIns.values())
                s.close();
        }
    }

    private static boolean polling() {
        for (Device d = Device.lookupDevice(); d != null; d = d.lookupDeviceFor())
            if ((d.retryCount & 2) != 0)
                return true;
        return false;
    }

    /** Waits up to two poll intervals until every device has ended a poll with the status. */
    private static void awaitPolled(Iterable<FibreDevice> devices, int status) throws InterruptedException {
        for (FibreDevice device : devices)
            for (long end = System.currentTimeMillis() + 75000;
                    (device.getStatusBits() & 0xf) != status || (device.retryCount & 2) != 0; Thread.sleep(200))
                assertTrue(System.currentTimeMillis() < end && (status == 3 || (device.getStatusBits() & 0xf) != 3), device.getFieldString(0) + ": status " + (device.getStatusBits() & 0xf)
                        + ": " + device.getFieldString(5) + " / " + device.getFieldString(6));
    }

    private static int freeUdpPort() throws IOException {
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return udp.getLocalPort();
        }
    }

    private static int freeTcpPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private String logon() throws IOException {
        Matcher m = Pattern.compile("Set-Cookie: HiTrack1=(\\w+)")
                .matcher(http("/CGI-LOGON", null, "authType=local&SecretId=admin&pword=changeme&ui=old"));
        assertTrue(m.find());
        return "HiTrack1=" + m.group(1);
    }

    /** One console request (form, if any, posted); the whole answer, headers included. */
    private String http(String path, String cookie, String form) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), consolePort)) {
            s.setSoTimeout(15000);
            String req = (form == null ? "GET " : "POST ") + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                    + (cookie == null ? "" : "Cookie: " + cookie + "\r\n")
                    + (form == null ? "\r\n" : "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: "
                            + form.length() + "\r\n\r\n" + form);
            s.getOutputStream().write(req.getBytes(ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
        }
    }
}
