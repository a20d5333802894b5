package hds.hitrack.dfmon;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import devices.HttpDeviceStandIn;
import devices.SnmpDeviceStandIn;

/**
 * The HCP and HCP-AW SNMP families polled as the monitor polls them: one SNMP device
 * stand-in per family answers on a free UDP port of 127.0.0.1 from its walk file (snmp/*.walk),
 * the devices come in by the CSV import at 127.0.0.1:PORT with their community (HCP-AW with an
 * SNMPv3 user), and PollControl's SNMP poller polls them all in one run: their values, display
 * pages and summary; then a failed part written into each walk file; then the devices gone.
 * HCP's MAPI half answers from an HTTP device stand-in (http/hcp) on the TCP port of the same
 * number as its SNMP port, since both take the port of IP1: the health check report and the logs
 * that the console asks for, then the refused login that the failure report's probe meets.
 */
class SnmpHcpFamiliesPollTest {

    @TempDir
    Path dir;

    private int consolePort;

    /**
     * Per device: name, CSV type, walk file, SNMP id, display page, a value the page shows, the
     * walk line that a failed part changes (from, to), the status that the failure gives, and the
     * MAPI user id (CSV column 11).
     */
    private static final String[][] FAMILIES = {
        {"hcpaw1", "hcpaw", "hcpaw.walk", "hcpuser", "/CGI-HCPAWDISPLAY", "AW4711042",
            "53.1.3.1.2.1.2 = STRING: \"Presence detected\"", "53.1.3.1.2.1.2 = STRING: \"Failure detected\"", "PS2 Status", ""},
        {"hcp1", "hcp", "hcp.walk", "public", "/CGI-HCPDISPLAY", "HCP4711",
            "46.1.1.1.7.2 = INTEGER: 4", "46.1.1.1.7.2 = INTEGER: 0", "Unavailable", "hcpmapi"},
    };

    @Test
    void familiesArePolledThenReportAFailedPartThenTheLostDevice() throws Exception {
        int agentPort = freeUdpPort();
        consolePort = freeTcpPort();
        Map<String, SnmpDeviceStandIn> standIns = new LinkedHashMap<>();
        Map<String, Path> walks = new LinkedHashMap<>();
        List<String> csv = new ArrayList<>();
        Path mapi = dir.resolve("hcp");
        Path from = Path.of(getClass().getResource("/http/hcp").toURI());
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, mapi.resolve(from.relativize(p).toString()));
        }
        HttpDeviceStandIn mapiDevice = new HttpDeviceStandIn(0, 0, mapi);
        List<Transport> parked = new ArrayList<>(Transport.channels);
        try {
            for (String[] f : FAMILIES) {
                Path walk = Files.copy(Path.of(getClass().getResource("/snmp/" + f[2]).toURI()), dir.resolve(f[0] + ".walk"));
                SnmpDeviceStandIn device = new SnmpDeviceStandIn(f[9].isEmpty() ? 0 : mapiDevice.getTlsPort(), walk);
                standIns.put(f[0], device);
                walks.put(f[0], walk);
                csv.add(f[0] + ",Lab A,,SITE001,127.0.0.1:" + device.getPort() + ",,," + f[1] + ",,,," + f[9] + "," + f[3] + ",,");
            }
            Path config = Files.write(dir.resolve("HitDFmon.config"), List.of("DefaultIFace = lo:127.0.0.1", "QueryInterval = 30",
                    "SnmpAgentLocalPort = " + agentPort, "SnmpPollPort = " + (freeUdpPort() - 1), "SnmpTimeout = 1", "NotifyCommError = local",
                    "HTMLservicePort = " + consolePort, "HTMLserviceIP = 127.0.0.1", "HTMLdocRoot = " + Path.of("Documents").toAbsolutePath(),
                    "DFFileStore = " + dir.resolve("DFFILE.STORE"), "DFTempStore = " + dir.resolve("devices.export"),
                    "FileStore = " + dir.resolve("FileStore"), "FTPdirectory = " + dir.resolve("ftpDir"), "LogNameTemplate = " + dir.resolve("logs/HT")));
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
            user("hcpmapi", "hcpmon", "Mapi-pw1");
            trust(mapiDevice.getTlsPort());
            Transport.channels.clear();
            CentralDumpFetch.ensureStarted();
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
                }

                // the console asks for the health check report (fetched at once) and the logs (a
                // dump fetch that waits for the device to prepare them), for the nodes SNMP found
                String ref = "ref=" + devices.get("hcp1").getReferenceId();
                http("/CGI-HCPDISPLAY", admin, ref + "&cmd=HealthCheckReport");
                assertTrue(Files.readString(mapi.resolve("received/mapi/healthCheckReport/download")).contains("<nodes>1,2</nodes>"));
                // (the stand-in keeps the prepare's body under received/mapi/logs/, so the mark posted
                // to mapi/logs is not kept: the code only logs a failed mark)
                Files.createDirectories(mapi.resolve("received/mapi/logs"));
                http("/CGI-HCPDISPLAY", admin, ref + "&cmd=LogFetch");
                for (long end = System.currentTimeMillis() + 30000; !Files.exists(mapi.resolve("received/mapi/logs/prepare")); Thread.sleep(200))
                    assertTrue(System.currentTimeMillis() < end, "no log prepare");
                Files.writeString(mapi.resolve("mapi/logs.GET"), Files.readString(mapi.resolve("mapi/logs.GET"))
                        .replace("<readyForStreaming>false", "<readyForStreaming>true"));
                for (long end = System.currentTimeMillis() + 60000; !queued("_HCPlog.zip", "Logs of HCP4711"); Thread.sleep(500))
                    assertTrue(System.currentTimeMillis() < end, "no HCP log package queued");
                assertTrue(Files.readString(mapi.resolve("received/mapi/logs/download")).contains("<nodes>1,2</nodes>"));
                assertTrue(queued("_HCP_hcr.zip", "Health check report of HCP4711"));
                for (String[] f : FAMILIES)
                    Files.writeString(walks.get(f[0]), Files.readString(walks.get(f[0])).replace(f[6], f[7]));
                user("hcpmapi", "hcpmon", "wrong");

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
                // the report of the lost SNMP half probes the MAPI logs, whose login is refused now:
                // "ERROR" in the Dump Status Check field, which keeps two characters
                assertEquals("ER", devices.get("hcp1").getSystemData().getProperty(84));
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
            mapiDevice.close();
            System.getProperties().keySet().removeIf(k -> k.toString().startsWith("javax.net.ssl.trustStore"));
            Transport.channels.addAll(parked);
        }
    }

    /** Exactly one file queued for the transports whose name ends so, holding the text. */
    private static boolean queued(String nameEnd, String text) throws IOException {
        List<DumpWriter> found = new ArrayList<>();
        for (DumpWriter w : DumpWriter.pending(false))
            if (w.getField(4).endsWith(nameEnd))
                found.add(w);
        assertTrue(found.size() <= 1, nameEnd + " queued " + found.size() + " times");
        return found.size() == 1 && Files.readString(Path.of(found.get(0).getField(6))).contains(text);
    }

    /** A remote user (type 10) as the console's security form saves it. */
    private static void user(String id, String user, String password) {
        Credentials account = SecurityRegistry.create(10, id);
        Map<String, String> form = Map.of("Remote_UserID", user, "Remote_Password", password);
        account.applyParams((CgiRequest) Proxy.newProxyInstance(CgiRequest.class.getClassLoader(),
                new Class<?>[] {CgiRequest.class}, (p, m, a) -> m.getName().equals("getParameter") ? form.get(a[0]) : null));
        SecurityRegistry.saveObject(account);
    }

    /** The stand-in's certificate joins the JDK's in the JVM's trust store, as a device's own certificate is trusted. */
    private void trust(int tlsPort) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("java.home"), "lib/security/cacerts"))) {
            store.load(in, null);
        }
        X509TrustManager any = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String t) {}
            public void checkServerTrusted(X509Certificate[] c, String t) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {any}, null);
        try (SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", tlsPort)) {
            store.setCertificateEntry("hcp", s.getSession().getPeerCertificates()[0]);
        }
        Path file = dir.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, "trust".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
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
