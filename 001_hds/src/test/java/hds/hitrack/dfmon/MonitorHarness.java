package hds.hitrack.dfmon;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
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
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import devices.HttpDeviceStandIn;

/**
 * Brings the monitor up as HitDFmon does, in a temp folder, for the device family tests: a config
 * of free ports, the data store, the security file, the console (HttpService), devices from the
 * CSV import, and PollControl's pollers. The HTTP family test data lies under http/KIND.
 */
final class MonitorHarness {
    final Path dir;
    private final int consolePort;
    private String cookie;
    /** The trust store set by trust(), cleared again by stop(). */
    private String trustStore;

    MonitorHarness(Path dir, String... settings) throws Exception {
        this.dir = dir;
        consolePort = freePort();
        int snmpPort;
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            snmpPort = udp.getLocalPort();
        }
        List<String> config = new ArrayList<>(List.of("HTMLservicePort = " + consolePort, "HTMLserviceIP = 127.0.0.1",
                "HTMLdocRoot = " + Path.of("Documents").toAbsolutePath(), "DefaultIFace = lo:127.0.0.1", "QueryInterval = 30",
                "SnmpAgentLocalPort = " + snmpPort, "DFFileStore = " + dir.resolve("DFFILE.STORE"),
                "DFTempStore = " + dir.resolve("devices.export"), "FileStore = " + dir.resolve("FileStore"),
                "FTPdirectory = " + dir.resolve("ftpDir"), "LogNameTemplate = " + dir.resolve("logs/HT")));
        config.addAll(List.of(settings));
        Path file = Files.write(dir.resolve("HitDFmon.config"), config);
        ConfigManager.loadDefaults();
        ConfigManager.setConfigPathAndLoad(file.toString());
        ConfigManager.validateConfig();
        DeviceKind.initDevices();
        DataStore.open(true);
        SecurityRegistry.fileName = dir.resolve("HitDFmon.sec").toString();
        SecurityRegistry.init();
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Copies the test data of a family (http/KIND) into the temp folder, where a test may change it. */
    Path data(String kind) throws Exception {
        Path from = Path.of(getClass().getResource("/http/" + kind).toURI()), to = dir.resolve(kind);
        try (var files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator)
                if (!Files.isDirectory(p)) Files.copy(p, Files.createDirectories(to.resolve(from.relativize(p).toString()).getParent())
                        .resolve(p.getFileName().toString()));
        }
        return to;
    }

    /** A security object as the console's form makes it. */
    static void credentials(int type, String name, Map<String, String> form) {
        Credentials c = SecurityRegistry.create(type, name);
        c.applyParams((CgiRequest) Proxy.newProxyInstance(CgiRequest.class.getClassLoader(), new Class<?>[] {CgiRequest.class},
                (p, m, a) -> m.getName().equals("getParameter") ? form.get(a[0]) : null));
        SecurityRegistry.saveObject(c);
    }

    /** Imports the rows as "import FILE" does, then opens the store again as the monitor does. */
    void importCsv(String... rows) throws Exception {
        new DeviceCsvFile().importCsv(Files.write(dir.resolve("in.csv"), List.of(rows)).toString());
        DataStore.close();
        DataStore.open(false);
    }

    /** The device of that name, of any kind (nextDevice steps over some kinds of record). */
    static Device device(String name) {
        for (Device d = Device.lookupDevice(); d != null; d = d.lookupDeviceFor())
            if (d.getFieldString(0).equals(name)) return d;
        throw new AssertionError("no device " + name);
    }

    /** The console and the pollers, as runMonitor starts them. */
    void startMonitor() {
        HitDFmon.startTime = new java.util.Date();
        HtmlEscaper.init();
        DumpWriter.start();
        MibDeviceAgent.initialize();
        PollControl.initInstances();
        CentralDumpFetch.ensureStarted();
    }

    void stop() {
        PollControl.disableAll();
        DataStore.close();
        if (trustStore != null)
            for (String key : List.of("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"))
                System.clearProperty(key);
    }

    /** Trusts the stand-ins' certificates as a device's own certificate is trusted: in the JVM's trust store. */
    void trust(HttpDeviceStandIn... devices) throws Exception {
        trust(java.util.Arrays.stream(devices).mapToInt(HttpDeviceStandIn::getTlsPort).toArray());
    }

    /** Trusts the certificates that the stand-ins on these TLS ports show. */
    void trust(int... tlsPorts) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        X509TrustManager any = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String t) {}
            public void checkServerTrusted(X509Certificate[] c, String t) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {any}, null);
        for (int tlsPort : tlsPorts)
            try (SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", tlsPort)) {
                store.setCertificateEntry("device" + tlsPort, s.getSession().getPeerCertificates()[0]);
            }
        try (InputStream cacerts = Files.newInputStream(Path.of(System.getProperty("java.home"), "lib/security/cacerts"))) {
            KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
            jdk.load(cacerts, null);
            for (String alias : java.util.Collections.list(jdk.aliases())) store.setCertificateEntry(alias, jdk.getCertificate(alias));
        }
        Path file = dir.resolve("trust.p12");
        try (var out = Files.newOutputStream(file)) {
            store.store(out, "trust".toCharArray());
        }
        trustStore = file.toString();
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** A page of the console, logged on as admin. */
    String page(String path) throws IOException {
        if (cookie == null) cookie = "HiTrack1=" + find("Set-Cookie: HiTrack1=(\\w+)",
                http("/CGI-LOGON", "authType=local&SecretId=admin&pword=changeme&ui=old"));
        return http(path, null);
    }

    /** A form posted to the console, logged on as admin. */
    String post(String path, String form) throws IOException {
        page("/CGI-MENUHEAD");
        return http(path, form);
    }

    private String http(String path, String form) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), consolePort)) {
            s.setSoTimeout(30000);
            String req = (form == null ? "GET " : "POST ") + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                    + (cookie == null ? "" : "Cookie: " + cookie + "\r\n")
                    + (form == null ? "\r\n" : "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: "
                            + form.length() + "\r\n\r\n" + form);
            s.getOutputStream().write(req.getBytes(ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
        }
    }

    static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " not in " + text);
        return m.group(1);
    }

    /** Today's log as written so far. */
    static String log() throws IOException {
        Logger.flush();
        return Files.readString(Path.of(Logger.currentFileName()));
    }

    /** Waits up to two poll intervals (and a little) for the condition. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 150000; !condition.getAsBoolean(); Thread.sleep(200))
            assertTrue(System.currentTimeMillis() < end, what);
    }

    /** Waits for a poll that ends with the status (the low four status bits). */
    static void awaitStatus(Device device, int status) throws InterruptedException {
        await(device.getFieldString(0) + " status " + status, () -> (device.getStatusBits() & 0xf) == status);
    }

    /** The device's files put into the outbound queue (still queued, or taken by a transport agent) whose names end so. */
    static List<DumpWriter> outbound(Device device, String end) {
        return DumpWriter.findReports(device).stream().filter(w -> w.getField(4).endsWith(end)).toList();
    }

    /** A free UDP port of 127.0.0.1. */
    static int freeUdpPort() throws IOException {
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return udp.getLocalPort();
        }
    }

    /** Waits up to two poll intervals until every device has ended a poll with the status (not-monitored ends it early). */
    static void awaitPolled(Iterable<? extends Device> devices, int status) throws InterruptedException {
        for (Device device : devices)
            for (long end = System.currentTimeMillis() + 75000;
                    (device.getStatusBits() & 0xf) != status || (device.retryCount & 2) != 0; Thread.sleep(200))
                assertTrue(System.currentTimeMillis() < end && (status == 3 || (device.getStatusBits() & 0xf) != 3), device.getFieldString(0)
                        + ": status " + (device.getStatusBits() & 0xf) + ": " + device.getFieldString(5) + " / " + device.getFieldString(6));
    }

    /** Stops as stop() does, once a poll still running (it would write into the closed store) has ended, or after 20 seconds. */
    void stopAfterPolls() throws InterruptedException {
        PollControl.disableAll();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && polling(); Thread.sleep(200))
            ;
        stop();
    }

    /** Whether a poll is still running on some device. */
    private static boolean polling() {
        for (Device d = Device.lookupDevice(); d != null; d = d.lookupDeviceFor())
            if ((d.retryCount & 2) != 0)
                return true;
        return false;
    }

    /** The alert mail settings as /CGI-EMAILCFG sets them: user mailer (mpw) at the SMTP port, from monitor@ to ops@mail.test. */
    static void email(int smtpPort, String subject) {
        EmailSecurity email = (EmailSecurity) SecurityRegistry.get("Email");
        String[] settings = {null, "mailer", "mpw", "127.0.0.1:" + smtpPort, "None", "User/Password",
                "lo:127.0.0.1", "ops@mail.test", "monitor@mail.test", subject, ""};
        for (int i = 1; i < settings.length; i++)
            email.setField(i, settings[i]);
    }
}
