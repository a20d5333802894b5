/*
 * Each test prepares a temp folder in setUp, then runs one or more modes and checks exit codes,
 * out.txt, the logs and the HTTP console. start launches the child and records it in child, so
 * tearDown can kill whatever is still running. run waits for modes that end on their own. Console
 * tests first call logon, which waits until the console answers, then pass its cookie to every
 * page. They finish with shutdown, which requires exit code 0 and a termination line in the log.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each command-line mode of HitDFmon, run as the user runs it: HitDFmon.main in a child JVM whose
 * working folder holds the shipped config (console on a free port of 127.0.0.1) and Documents.
 */
class HitDFmonModesTest {

    /**
     * Redirects are off, so each response, including any redirect and its Set-Cookie, reaches the
     * test as the console sent it. The 5 s connect timeout keeps logon's retry loop moving.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofSeconds(5)).build();

    @TempDir
    Path dir;
    /**
     * Console port written into the child's config; every http call targets it.
     */
    private int port;
    /**
     * Most recently started process; logon and shutdown watch it, and tearDown kills it if it is
     * still alive.
     */
    private Process child;

    @BeforeEach
    void setUp() throws IOException {
        // Both sockets bind port 0 only to learn free port numbers. They close when the try ends,
        // before the child binds those ports.
        try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = tcp.getLocalPort();
            // (?m) makes ^ and $ match per line, so only the HTMLservicePort and
            // SnmpAgentLocalPort lines change. The rest of the shipped config, read from the
            // test's working folder, is copied unchanged.
            Files.writeString(dir.resolve("HitDFmon.config"), Files.readString(Path.of("HitDFmon.config"))
                    .replaceAll("(?m)^HTMLservicePort\\s*=.*$", "HTMLservicePort = " + port)
                    .replaceAll("(?m)^SnmpAgentLocalPort\\s*=.*$", "SnmpAgentLocalPort = " + udp.getLocalPort()));
        }
        // Files.walk yields a directory before its contents, so each folder exists before files
        // are copied into it. The relative paths keep the Documents prefix under dir.
        try (Stream<Path> docs = Files.walk(Path.of("Documents"))) {
            for (Path p : (Iterable<Path>) docs::iterator) {
                Path to = dir.resolve(p.toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        // Copying the one MIB file needs the library folder created first.
        Files.createDirectories(dir.resolve("library"));
        Files.copy(Path.of("library", "htmMib.mib"), dir.resolve("library/htmMib.mib"));
    }

    @AfterEach
    void tearDown() {
        // Forced kill, so a test that failed midway leaves no agent holding the ports or files.
        if (child != null) child.destroyForcibly();
    }

    private Process start(String... args) throws IOException {
        // Uses the running JVM's java binary and class path, so the child runs the classes under
        // test. The mode arguments follow the main class name.
        List<String> cmd = new java.util.ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), HitDFmon.class.getName()));
        cmd.addAll(List.of(args));
        // stderr is merged into stdout, and out.txt is overwritten on each start. The working
        // folder is dir, so relative paths such as logs and Documents resolve there.
        return child = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.txt").toFile()).start();
    }

    /** Runs one mode to its end and returns the exit code. */
    private int run(String... args) throws Exception {
        Process p = start(args);
        // A mode that hangs fails here after 60 s instead of blocking the build; tearDown then
        // kills it.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "mode " + args[0] + " did not end");
        return p.exitValue();
    }

    private String read(String name) throws IOException {
        // ISO-8859-1 maps each byte to one char, so any output reads without a decoding error.
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.ISO_8859_1);
    }

    /** Every log the runs wrote (LogNameTemplate logs/HiTrack). */
    private String log() throws IOException {
        StringBuilder sb = new StringBuilder();
        // listFiles order is unspecified, so callers test only with contains.
        for (File f : dir.resolve("logs").toFile().listFiles()) sb.append(read("logs/" + f.getName()));
        return sb.toString();
    }

    private HttpResponse<String> http(String path, String cookie, String form) throws Exception {
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .timeout(Duration.ofSeconds(20));
        if (cookie != null) rb.header("Cookie", cookie);
        // A non-null form makes this a urlencoded POST; otherwise the builder's default GET goes
        // out.
        if (form != null) rb.header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form));
        return HTTP.send(rb.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
    }

    /** Waits for the console, then logs on; returns the session cookie, or null when refused. */
    private String logon(String password) throws Exception {
        // Retries every 200 ms for up to 30 s. An IOException means nothing is listening yet, and
        // a child that has died fails the test at once with its output.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
            assertTrue(child.isAlive(), "agent ended: " + read("out.txt"));
            try {
                // The probe's response is discarded; only a successful connection matters.
                http("/CGI-LOGON", null, null);
                break;
            } catch (IOException notYet) {
                assertTrue(System.currentTimeMillis() < end, "console not answering on " + port);
            }
        }
        // A body with the menu-frame link counts as a logon; otherwise null. The cookie is the
        // Set-Cookie value up to the first ';', with its attributes dropped.
        HttpResponse<String> r = http("/CGI-LOGON", null,
                "authType=local&SecretId=admin&pword=" + password + "&ui=old&submit=Logon");
        if (!r.body().contains("CGI-MENUHEAD")) return null;
        return r.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    /** Shuts the agent down through the console and checks that it ends cleanly. */
    private void shutdown(String cookie) throws Exception {
        String page = http("/CGI-SHUTDOWN", cookie, null).body();
        assertTrue(page.toLowerCase().contains("shutdown"), page);
        assertTrue(child.waitFor(30, TimeUnit.SECONDS), "agent still running after /CGI-SHUTDOWN");
        assertEquals(0, child.exitValue());
        // Exit code 0 together with this log line separates a clean stop from a crash.
        assertTrue(log().contains("PROGRAM TERMINATING"));
    }

    /** The thread page once the named threads run (the console starts before them). */
    private String threadsRunning(String cookie, String... names) throws Exception {
        // Threads start after the console, so this polls every 300 ms for up to 20 s. Each name
        // must appear as a whole table cell.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(300)) {
            String page = http("/CGI-THREADDISPLAY", cookie, null).body();
            if (Stream.of(names).allMatch(n -> page.contains("<td>" + n + "</td>"))) return page;
            assertTrue(System.currentTimeMillis() < end, List.of(names) + " not all in " + page);
        }
    }

    @Test
    void usageAndTimeZones() throws Exception {
        assertEquals(0, run("?"));
        String usage = read("out.txt");
        assertTrue(usage.contains("Usage:-") && usage.contains("[import | export] Comma-Delimited-File"), usage);

        // LISTTZ writes the zone ids to the log, not to out.txt.
        assertEquals(0, run("LISTTZ"));
        String log = log();
        assertTrue(log.contains("[America/New_York]") && log.contains("[Asia/Tokyo]"), log);
    }

    @Test
    void importExportRoundTripAndShowStorage() throws Exception {
        // Six rows. bad1 names an unknown kind and must be skipped. vsp1's site is quoted because
        // it holds a comma. nas1 shares smu1's address.
        Files.writeString(dir.resolve("devices.csv"), String.join("\n",
                "array1,Lab A,,S100,10.0.0.1,10.0.0.2,,hus,,,,,acct1,,",
                "switch1,Lab B,grpB,S100,10.0.0.3,,CERlocal,brocade,,,,public,,,",
                "bad1,Lab B,grpB,S100,10.0.0.4,,,nosuchkind,,,,public,,,",
                "smu1,Lab C,grpC,S200,10.0.0.5,,,smu,,,,,admin1,,",
                "nas1,Lab C,grpC,S200,10.0.0.5,,,hnas-server,,,,,1,,",
                "vsp1,\"Lab, D\",,S300,10.0.0.7,10.0.0.8,,hm850,,,,gum1,,,") + "\n");
        assertEquals(0, run("import", "devices.csv"));
        assertTrue(log().contains(" 107 Ignoring!: bad1,Lab B,"), "a bad line is logged and skipped");

        assertEquals(0, run("export", "out.csv", "HitDFmon.config"));
        String out = read("out.csv");
        // Export adds a sixteenth, empty field and writes -any- in the ninth. It writes -any- in
        // the tenth as well for array1 and vsp1, the rows with a second address. vsp1's empty
        // group comes back as TMP plus digits, which replaceAll normalises before the compare.
        assertEquals(String.join("\n",
                "array1,Lab A,,S100,10.0.0.1,10.0.0.2,,hus,-any-,-any-,,,acct1,,,",
                "switch1,Lab B,grpB,S100,10.0.0.3,,CERlocal,brocade,-any-,,,public,,,,",
                "smu1,Lab C,grpC,S200,10.0.0.5,,,smu,-any-,,,,admin1,,,",
                "nas1,Lab C,grpC,S200,10.0.0.5,,,hnas-server,-any-,,,,1,,,",
                "vsp1,\"Lab, D\",TMP,S300,10.0.0.7,10.0.0.8,,hm850,-any-,-any-,,gum1,,,,") + "\n",
                out.replaceAll("TMP\\d+", "TMP"));
        // Re-importing the export and exporting again must give identical text, so one round trip
        // is already stable.
        assertEquals(0, run("import", "out.csv"));
        assertEquals(0, run("export", "again.csv"));
        assertEquals(out, read("again.csv"));

        assertEquals(0, run("showstorage"));
        String log = log();
        assertTrue(log.contains("HUS Storage Device DF: array1/Lab A/10.0.0.1/")
                && log.contains("Brocade Switch or Director Device Fibre: switch1/")
                && log.contains("Index [1], SMU AT 10.0.0.5"), log);
        assertFalse(log.contains("STACK TRACE"), log);

        // start has just overwritten out.txt, so it holds only this run's output.
        assertEquals(1, run("import"));
        assertTrue(read("out.txt").contains("Fatal Error"));
    }

    @Test
    void idleConsoleThenResetPass() throws Exception {
        Files.writeString(dir.resolve("devices.csv"), "array1,Lab A,,S100,127.0.0.1,,,hus,,,,,,,\n"
                + "vsp1,Lab D,,S300,127.0.0.1,,,hm850,,,,gum1,,,\n");
        assertEquals(0, run("import", "devices.csv"));
        start("idle", "HitDFmon.config");
        String cookie = logon("changeme");
        assertNotNull(cookie);
        // The stylesheet needs no session, whereas the summary without a cookie returns the logon
        // form.
        assertTrue(http("/dfStyle.css", null, null).statusCode() == 200);
        assertTrue(http("/CGI-SUMMARY", null, null).body().contains("name=\"SecretId\""), "no session: logon form");
        String summary = http("/CGI-SUMMARY", cookie, null).body();
        assertTrue(summary.contains("<title>Device Summary List</title>") && summary.contains("<td>array1</td>")
                && summary.contains("<td>Storage</td><td>HM850</td>"), summary);
        // A REF=0 link would mean rows do not carry their own device reference.
        assertFalse(summary.contains("REF=0\""), "each row links to its own device");
        // Waits until HT01 and CDFA run, then expects no DCTL cell.
        assertFalse(threadsRunning(cookie, "HT01", "CDFA").contains("<td>DCTL</td>"), "idle starts no pollers");
        // The form is fetched before it is posted, as a user would load it. The post sets admin's
        // password to other9, so the old password must then be refused.
        http("/CGI-USERMANAGE", cookie, null); // the page the user changes the password on
        http("/CGI-USERMANAGE", cookie, "typelist=2&detail=admin&Password=other9&Password_2=other9");
        assertNull(logon("changeme"));
        shutdown(cookie);

        // The earlier child has already exited through shutdown, so the ports are free again.
        start("resetpass");
        cookie = logon("changeme");
        assertNotNull(cookie, "resetpass sets the password back");
        assertTrue(log().contains("Logon User passwords reset"));
        threadsRunning(cookie, "CDFA", "DCTL"); // resetpass then runs the monitor
        shutdown(cookie);
    }

    @Test
    void newConsoleShutsTheAgentDown() throws Exception {
        // Turns on the new console for this run only.
        Files.writeString(dir.resolve("HitDFmon.config"), "FeatureSet = newui\n", StandardOpenOption.APPEND);
        start("idle");
        // The cookie is not used; shutdown runs with the session from the new-UI logon below.
        logon("changeme"); // waits for the console
        shutdown(http("/CGI-LOGON", null, "authType=local&SecretId=admin&pword=changeme&ui=new")
                .headers().firstValue("Set-Cookie").orElseThrow().split(";")[0]);
    }

    @Test
    void plainRunStartsMonitorThreads() throws Exception {
        // A plain run with the config must start all six named threads.
        start("HitDFmon.config");
        String cookie = logon("changeme");
        assertNotNull(cookie);
        threadsRunning(cookie, "HT01", "CDFA", "DCTL", "SCTL", "WCTL", "HCTL");
        shutdown(cookie);
    }
}
