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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import devices.HttpDeviceStandIn;

/**
 * The REST devices polled as the monitor polls them: each family's stand-in device answers on free
 * ports of 127.0.0.1 from its folder under http/, the devices come in by the CSV import with their
 * remote-user ids at 127.0.0.1:PORT, and PollControl's WCTL poller polls them on its schedule
 * (QueryInterval 30 s): first the devices' data (store, display page and summary through the old
 * console), then an alarm, a refused login or a stopped device.
 */
class RestDevicePollTest {

    @TempDir
    Path dir;
    private int consolePort;
    private final List<HttpDeviceStandIn> standIns = new ArrayList<>();
    /** Transport agents that earlier tests left: parked, so that the files stay queued here. */
    private final List<Transport> parked = new ArrayList<>();

    @Test
    void restDevicesArePolledThenRaiseAlarmsAndFailAsTheirCodeSays() throws Exception {
        HttpDeviceStandIn ucpDir = standIn("ucpdir", true), ucpAdv = standIn("ucpadv", true), hci = standIn("hci", true),
                hcpCs = standIn("hcpcs", true), had = standIn("had", true), hcps = standIn("hcpsx0", true);
        Path advEvents = dir.resolve("ucpadv/api/system/services/hitrack/actions/GetEvents/invoke.POST");
        Files.writeString(advEvents, Files.readString(advEvents).replace("NOW", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date())));
        Path events = dir.resolve("ucpdir/api/events.POST");
        Files.writeString(events, Files.readString(events).replace("NOW", String.valueOf(System.currentTimeMillis())));
        trust();
        startAgent();
        user("ucpuser", "ucpadmin", "Dir3ctor");
        user("advuser", "advisor", "Adv1sor");
        user("hciuser", "hciadmin", "Hc1-pass");
        user("csuser", "csadmin", "Cs-pass9");
        user("haduser", "hadsys", "Aut0mate");
        user("hcpsuser", "hcpsmon", "S-node42");
        Map<String, Device> devices = importDevices(
                "ucp1,Lab B,,SITE001,127.0.0.1:" + ucpDir.getTlsPort() + ",,,ucpdir,,,,,ucpuser,,",
                "adv1,Lab B,,SITE001,127.0.0.1:" + ucpAdv.getTlsPort() + ",,,ucpadv,,,,,advuser,,",
                "hci1,Lab C,,SITE001,127.0.0.1:" + hci.getTlsPort() + ",,,hci,,,,hciuser,,,",
                "cs1,Lab C,,SITE001,127.0.0.1:" + hcpCs.getTlsPort() + ",,,hcpcs,,,,csuser,local,,",
                "had1,Lab C,,SITE001,SSL_127.0.0.1:" + had.getTlsPort() + ",,,had,,,,haduser,,,",
                "hcps1,Lab D,,SITE001,127.0.0.1:" + hcps.getTlsPort() + ",,,hcpsx0,,,,,hcpsuser,,");
        Device dirDev = devices.get("ucp1"), advDev = devices.get("adv1"), hciDev = devices.get("hci1"), csDev = devices.get("cs1"),
                hadDev = devices.get("had1"), hcpsDev = devices.get("hcps1");
        PollControl.initInstances();
        try {
            for (Device d : devices.values())
                awaitStatus(d, 1);
            assertEquals("UCPD0042", dirDev.getFieldString(3), "serial from about");
            assertEquals(1002L, dirDev.fieldTable[20].getValue(), "the last event fetched");
            assertEquals("UCPA0007", advDev.getFieldString(3));
            assertTrue(Files.readString(Path.of(advDev.getFieldString(-201), "currentEvents.xml")).contains("Storage port 1A link down"));
            assertEquals("hci-cluster-7", hciDev.getFieldString(3), "serial from the licences' cluster id");
            assertEquals("CS20250042", csDev.getFieldString(3), "serial from the management API");
            assertEquals("HCPS0077", hcpsDev.getFieldString(3), "serial from the full status");
            assertEquals("Okay", hcpsDev.getFieldString(5));

            String admin = logon();
            String summary = http("/CGI-SUMMARY", admin);
            Map<String, List<String>> pages = Map.of(
                    "UCPDIRDISPLAY", List.of("UCPD0042", "rack1-ch1", "tor-a", "vsp-g700", "fabric-a", "Fan 1 speed low"),
                    "UCPADVDISPLAY", List.of("UCPA0007", "1.8.2", "tor-b", "zs-prod", "vsp-e990"),
                    "HCIDISPLAY", List.of("hci-cluster-7", "2.4.1.12", "disk 85% full", "10.0.2.11", "Search-Solr", "Premium"),
                    "HCPCSDISPLAY", List.of("CS20250042", "2.6.0.25", "10.0.3.11", "S3-Gateway", "bucket-store-2 unavailable"),
                    "HCPSX0DISPLAY", List.of("HCPS0077", "S31", "All services running", "backups", "ENC0001", "Certificate renewed"),
                    "HADDISPLAY", List.of("Automator Base", "PP-0042", "Configuration Manager", "2026/12/16 08:01:00", "Allocate Volumes for Oracle", "Add Host_20261201"));
            for (Map.Entry<String, List<String>> kind : pages.entrySet()) {
                String page = http("/CGI-" + kind.getKey() + "?REF=" + find("CGI-" + kind.getKey() + "\\?REF=(\\d+)", summary), admin);
                for (String part : kind.getValue())
                    assertTrue(page.contains(part), part + " in " + page);
            }

            // a new unexpected error event fails the director and queues its report; the advisor's
            // and HCP-CS's logins are refused; HCI stops; one of Automator's answers fails
            Files.writeString(events, Files.readString(events).replace("{\"Marker\":1002,\"Events\":[",
                    "{\"Marker\":1003,\"Events\":[{\"Id\":\"a3\",\"EventId\":1003,\"Severity\":\"Error\",\"EventType\":\"UnexpectedErrorEvent\","
                            + "\"Description\":\"Blade 1 lost power\",\"CreatedTime\":{\"DateTime\":\"/Date(1765900300000)/\"}},"));
            user("advuser", "advisor", "wrong");
            user("csuser", "csadmin", "wrong");
            hci.close();
            Files.writeString(dir.resolve("had/Automation/v1/objects/Tasks.GET"), "HTTP/1.1 500 Internal Server Error\n\n");
            Path full = dir.resolve("hcpsx0/mapi/system/status/full.GET");
            Files.writeString(full, Files.readString(full).replace("\"alerts\":[", "\"alerts\":[{\"alertId\":2845,\"priority\":\"High\","
                    + "\"severity\":\"CRITICAL\",\"scope\":\"Node\",\"message\":\"Server module sm1 drive sda failed\",\"pCode\":\"P2845\",\"ticket\":true},"));
            awaitStatus(dirDev, 4);
            assertEquals(1003L, dirDev.fieldTable[20].getValue());
            awaitIncident("_ucpDir.zip", "Blade 1 lost power");
            awaitIncident("_ucpDir.zip", "Fan 1 speed low"); // the events of the last 36 hours stay
            awaitStatus(advDev, 2);
            assertEquals("No Access", advDev.getFieldString(5));
            awaitStatus(hcpsDev, 4);
            assertEquals("Server module sm1 drive sda failed", hcpsDev.getFieldString(6), "the alert not yet reported");
            awaitIncident("_vendorco_hcpsx0.zip", "Server module sm1 drive sda failed");
            awaitStatus(csDev, 2);
            assertEquals("Logon Failed", csDev.getFieldString(5));
            awaitStatus(hciDev, 2);
            assertEquals("Logon Failed", hciDev.getFieldString(5));
            awaitStatus(hadDev, 2);
            assertEquals("Partial Success", hadDev.getFieldString(5));

            // the director and Automator stopped; the HCP S node's logs, which the alert started, are
            // packed and fetched, then its login is refused
            ucpDir.close();
            had.close();
            for (long end = System.currentTimeMillis() + 30000; !Files.exists(dir.resolve("hcpsx0/received/mapi/system/logs/prepare")); Thread.sleep(200))
                assertTrue(System.currentTimeMillis() < end, "no log prepare");
            Files.writeString(dir.resolve("hcpsx0/mapi/system/logs/status.GET"), Files.readString(dir.resolve("hcpsx0/mapi/system/logs/status.GET"))
                    .replace("\"downloadReadyForStreaming\":false", "\"downloadReadyForStreaming\":true"));
            awaitStatus(dirDev, 2);
            assertEquals("No Access", dirDev.getFieldString(5));
            awaitField(hadDev, "No Access");
            for (long end = System.currentTimeMillis() + 60000; DumpWriter.pending(false).stream().noneMatch(
                    w -> w.getField(4).endsWith("_vendorco_HCPSx0log_auto.zip") && w.getField(6).endsWith(".zip")); Thread.sleep(500))
                assertTrue(System.currentTimeMillis() < end, "no HCP S log package queued");
            user("hcpsuser", "hcpsmon", "wrong");
            awaitStatus(hcpsDev, 2);
            assertEquals("Access Failed", hcpsDev.getFieldString(5));
        } finally {
            standIns.forEach(HttpDeviceStandIn::close);
            PollControl.disableAll();
            // a poll under way ends before the store closes
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                    && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().matches("SW\\d+|GDF.*")); )
                Thread.sleep(200);
            DataStore.close();
            System.getProperties().keySet().removeIf(k -> k.toString().startsWith("javax.net.ssl.trustStore"));
            Transport.channels.addAll(parked);
        }
    }

    /** The stand-ins' certificates join the JDK's in the JVM's trust store, as a device's own certificate is trusted. */
    private void trust() throws Exception {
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
        for (HttpDeviceStandIn d : standIns)
            try (SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", d.getTlsPort())) {
                store.setCertificateEntry("device" + d.getTlsPort(), s.getSession().getPeerCertificates()[0]);
            }
        Path file = dir.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, "trust".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** A stand-in answering from a copy of the kind's folder (the stand-in keeps what is posted there). */
    private HttpDeviceStandIn standIn(String kind, boolean tls) throws Exception {
        Path from = Path.of(getClass().getResource("/http/" + kind).toURI()), to = dir.resolve(kind);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, to.resolve(from.relativize(p).toString()));
        }
        HttpDeviceStandIn s = new HttpDeviceStandIn(0, tls ? 0 : -1, to);
        standIns.add(s);
        return s;
    }

    private void startAgent() throws Exception {
        int snmpPort;
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            snmpPort = udp.getLocalPort();
        }
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            consolePort = s.getLocalPort();
        }
        Path config = Files.write(dir.resolve("HitDFmon.config"), List.of("DefaultIFace = lo:127.0.0.1", "QueryInterval = 30",
                "SnmpAgentLocalPort = " + snmpPort, "HTMLservicePort = " + consolePort, "HTMLserviceIP = 127.0.0.1",
                "HTMLdocRoot = " + Path.of("Documents").toAbsolutePath(), "FTPdirectory = " + dir.resolve("ftp"),
                "library = " + dir, "DFFileStore = " + dir.resolve("DFFILE.STORE"), "DFTempStore = " + dir.resolve("devices.export"),
                "FileStore = " + dir.resolve("FileStore"), "LogNameTemplate = " + System.getProperty("logs", dir.resolve("logs").toString()) + "/HT"));
        ConfigManager.loadDefaults();
        ConfigManager.setConfigPathAndLoad(config.toString());
        ConfigManager.validateConfig();
        DeviceKind.initDevices();
        DataStore.open(true);
        SecurityRegistry.fileName = dir.resolve("HitDFmon.sec").toString();
        SecurityRegistry.init();
        HitDFmon.startTime = new Date();
        HtmlEscaper.init();
        parked.addAll(Transport.channels);
        Transport.channels.clear();
        DumpWriter.start();
        CentralDumpFetch.ensureStarted();
    }

    /** A remote user (type 10) as the console's security form saves it. */
    private static void user(String id, String user, String password) {
        Credentials account = SecurityRegistry.create(10, id);
        Map<String, String> form = Map.of("Remote_UserID", user, "Remote_Password", password);
        account.applyParams((CgiRequest) Proxy.newProxyInstance(CgiRequest.class.getClassLoader(),
                new Class<?>[] {CgiRequest.class}, (p, m, a) -> m.getName().equals("getParameter") ? form.get(a[0]) : null));
        SecurityRegistry.saveObject(account);
    }

    /** Imports the CSV lines as "import" does, then opens the store again as the monitor does; devices by name. */
    private Map<String, Device> importDevices(String... lines) throws Exception {
        new DeviceCsvFile().importCsv(Files.write(dir.resolve("in.csv"), List.of(lines)).toString());
        DataStore.close();
        DataStore.open(false);
        MibDeviceAgent.initialize();
        Map<String, Device> byName = new java.util.HashMap<>();
        for (Device d = Device.lookupDevice(); d != null; d = d.nextDevice())
            byName.put(d.getFieldString(0), d);
        return byName;
    }

    /** Waits for an incident file queued for the transports whose name ends so and whose zip holds the part. */
    private static void awaitIncident(String nameEnd, String part) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(500)) {
            for (DumpWriter w : DumpWriter.pending(true))
                if (w.getField(4).endsWith(nameEnd))
                    try (ZipFile zip = new ZipFile(w.getField(6))) {
                        for (ZipEntry e : Collections.list(zip.entries()))
                            if (new String(zip.getInputStream(e).readAllBytes(), ISO_8859_1).contains(part))
                                return;
                    } catch (IOException stillBeingWritten) {
                    }
            assertTrue(System.currentTimeMillis() < end, "no incident " + nameEnd + " with " + part);
        }
    }

    private String logon() throws IOException {
        return "HiTrack1=" + find("Set-Cookie: HiTrack1=(\\w+)",
                request("/CGI-LOGON", null, "authType=local&SecretId=admin&pword=changeme&ui=old"));
    }

    private String http(String path, String cookie) throws IOException {
        return request(path, cookie, null);
    }

    private String request(String path, String cookie, String form) throws IOException {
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

    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " not in " + text);
        return m.group(1);
    }

    private static void awaitField(Device device, String status) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 75000; !device.getFieldString(5).equals(status); Thread.sleep(200))
            assertTrue(System.currentTimeMillis() < end, device.getFieldString(0) + ": " + device.getFieldString(5));
    }

    /** Waits up to two poll intervals for a poll that ends with the status. */
    private static void awaitStatus(Device device, int status) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 75000; (device.getStatusBits() & 0xf) != status; Thread.sleep(200))
            assertTrue(System.currentTimeMillis() < end, device.getFieldString(0) + " status " + (device.getStatusBits() & 0xf)
                    + ": " + device.getFieldString(5) + " / " + device.getFieldString(6));
    }
}
