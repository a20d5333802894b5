/*
 * Starts one monitor for the whole class against local SSH, Telnet and FTP device servers that
 * answer from copies of the test data folders. It imports ten devices by CSV with their users,
 * then starts the SFTP daemon, the SMU backup collector and the pollers, so every test watches the
 * same run. The setup order matters: users exist before the import that names them, the SMU dump
 * request is posted before the pollers start, and the transport agents are taken out so queued
 * files stay in DumpWriter's queue for the tests to read. Each test waits for its own polls or
 * queued files under a deadline, and stop waits for polls still running before the store closes.
 */
package hds.hitrack.dfmon;

import static hds.hitrack.dfmon.MonitorHarness.awaitPolled;
import static hds.hitrack.dfmon.MonitorHarness.device;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestInstance.Lifecycle;
import org.junit.jupiter.api.io.TempDir;

import devices.FtpDeviceStandIn;
import devices.SshDeviceStandIn;
import devices.TelnetDeviceStandIn;

/**
 * The devices that the monitor reaches over SSH, SFTP, Telnet and FTP, against stand-in devices on
 * free ports of 127.0.0.1 answering from the test data folders (the CB modules, whose Telnet and FTP
 * ports the code does not set, on ports 23 and 21 of a loopback address of their own; the switch's
 * supportsave uploads into the agent's SFTP daemon on port 22): brought in by the CSV import with
 * their remote users, polled by PollControl's pollers as the monitor polls them, all in one run
 * (each test waits for its devices' polls).
 */
@TestInstance(Lifecycle.PER_CLASS)
class RemoteDeviceJobsTest {

    @TempDir
    static Path dir;
    private MonitorHarness monitor;
    /**
     * Every device server opened here; stop closes them last, after the store, so a poll still
     * finishing still reaches a live server.
     */
    private final List<Closeable> standIns = new ArrayList<>();
    /**
     * The transport agents taken out of Transport.channels during setup and put back in stop, so
     * files queued here are not sent away and later tests get their agents back.
     */
    private final List<Transport> otherAgents = new ArrayList<>();
    /**
     * Copies the servers answer from; tests check which files the agent deleted there or left
     * behind.
     */
    private Path smu, hpp, cb500, cisco, brocade;
    private String cbAt;

    /**
     * Under Lifecycle.PER_CLASS this runs once on the shared instance, which is why it need not be
     * static.
     */
    @BeforeAll
    void startTheMonitor() throws Exception {
        // The folders are copied first, because the servers read from them and the agent writes
        // into them.
        smu = copy("smu");
        hpp = copy("hpp");
        cb500 = copy("cb500");
        cisco = copy("cisco");
        brocade = copy("brocade");
        cbAt = cbStandIns(cb500);
        // Opened on port 0 to get a free port and closed at once, so smu3's address refuses
        // connections: smu3 should end "Logon Failed" and the backup log should show "Connection
        // refused".
        SshDeviceStandIn gone = new SshDeviceStandIn(0, smu);
        gone.close();
        // Each standIn call binds a free port and registers the server for closing.
        String smuAt = "127.0.0.1:" + standIn(smu).getPort(), hppAt = "127.0.0.1:" + standIn(hpp).getPort(),
                ciscoAt = "127.0.0.1:" + standIn(cisco).getPort(), brocadeAt = "127.0.0.1:" + standIn(brocade).getPort();
        monitor = new MonitorHarness(dir, "SftpdInterface = lo:127.0.0.1", "SmuCollect = diagnostics,backups", "DebugFlags = 4096",
                "HNASSmuLoginTimeoutSeconds = 5", "PollMultiple = smu:1", "PollMultiple = hnas-server:1", "HppUsageMonitorMins = 0");
        HitDFmon.startTime = new java.util.Date(); // the monitor's start as runMonitor makes it, the pollers last
        // These are started before any page is posted or device imported; the pollers only start
        // at the end of this method.
        HtmlEscaper.init();
        DumpWriter.start();
        CentralDumpFetch.ensureStarted();
        MibDeviceAgent.initialize();
        // smu1 and smu2 share one SSH server and the same user name, so their credentials differ
        // only in the password, and smu2 is expected to fail.
        MonitorHarness.credentials(10, "smuuser", Map.of("Remote_UserID", "manager", "Remote_Password", "smupass1"));
        MonitorHarness.credentials(10, "smuwrong", Map.of("Remote_UserID", "manager", "Remote_Password", "other"));
        MonitorHarness.credentials(10, "hppuser", Map.of("Remote_UserID", "hppadmin", "Remote_Password", "hpppass9"));
        MonitorHarness.credentials(10, "ciscouser", Map.of("Remote_UserID", "admin", "Remote_Password", "ciscopass3"));
        // the switch's user made on User Management as a user makes it: its type, a new name, then its form
        monitor.post("/CGI-USERMANAGE", "typelist=10");
        // The new-user step must return the form with a Remote_Password field, or the detail post
        // below would have nothing to fill in.
        assertTrue(monitor.post("/CGI-USERMANAGE", "typelist=10&newUser=brocadeuser").contains("name=\"Remote_Password\""));
        monitor.post("/CGI-USERMANAGE", "typelist=10&detail=brocadeuser&Remote_UserID=admin&Remote_Password=brocpass1");
        // The cbwrong user, with the wrong Telnet and FTP password, drives cb2 to "Failed to fetch
        // dump".
        MonitorHarness.credentials(9, "cbdump", Map.of("Telnet_UserID", "maint", "Telnet_Password", "cbpass5", "FTP_UserID", "maint",
                "FTP_Password", "cbpass5"));
        MonitorHarness.credentials(9, "cbwrong", Map.of("Telnet_UserID", "maint", "Telnet_Password", "other", "FTP_UserID", "maint",
                "FTP_Password", "other"));
        monitor.importCsv("smu2,Lab B,,SITE002," + smuAt + ",,,smu,,,,,smuwrong,,",
                "smu1,Lab B,,SITE002," + smuAt + ",,,smu,,,,,smuuser,,",
                "hnas1,Lab B,,SITE002," + smuAt + ",,,hnas-server,,,,,1,,",
                "smu3,Lab B,,SITE002,127.0.0.1:" + gone.getPort() + ",,,smu,,,,,smuuser,,",
                "hpp1,Lab C,,SITE003," + hppAt + ",,,hpp,,,,,hppuser,,",
                "hpp2,Lab C,,SITE003," + hppAt + ",,,hpp,,,,,smuwrong,,",
                "cb1,Lab D,,SITE004," + (cbAt == null ? "127.0.0.1" : cbAt) + ",,,cb500,,,,cbdump,,,",
                "cb2,Lab D,,SITE004," + (cbAt == null ? "127.0.0.1" : cbAt) + ",,,cb500,,,,cbwrong,,,",
                "sw1,Lab E,,SITE005," + ciscoAt + ",,,cisco,,,,ciscouser,,,",
                "br1,Lab F,,SITE006," + brocadeAt + ",,,brocade,,,,brocadeuser,,,");
        // a support ticket made after the device was added
        Files.setLastModifiedTime(hpp.resolve("files/support/tickets/hpp-node1-ticket.tgz"),
                FileTime.fromMillis(System.currentTimeMillis() + 60000));
        // the SMU console page's dump request, before the first poll
        assertTrue(monitor.post("/CGI-HSMUDISPLAY", "ref=" + device("smu1").getReference() + "&cmd=DumpFetch").contains("200 OK"));
        otherAgents.addAll(Transport.channels); // no transport agent: what is queued stays
        // Cleared so no agent sends anything during the tests; stop puts otherAgents back.
        Transport.channels.clear();
        // supportsave's upload goes to the SFTP daemon on port 22, which a monitor that an earlier
        // test ran in a child JVM may still be letting go of
        for (int i = 0; i < 100; i++) {
            // The try-with-resources closes the test socket at once, so the port is free again
            // before the break.
            try (ServerSocket free = new ServerSocket(22, 1, InetAddress.getLoopbackAddress())) { break; } catch (IOException busy) { Thread.sleep(100); }
        }
        SftpDaemon.start(); // as runMonitor starts them
        SmuBackupCollector.start();
        // Pollers last, once devices, users and the pending dump request exist, so their first
        // scan finds all of them.
        PollControl.initInstances();
    }

    @AfterAll
    void stop() throws Exception {
        // Disabled first so no new poll starts while the loop below waits for the running ones.
        PollControl.disableAll();
        // polls still running end against the stand-ins before the store closes (a poll that
        // writes to a closed store ends the process)
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            boolean running = false;
            // Walks the device list; a device with bit 2 of retryCount set counts as still
            // polling, and the wait gives up after 60 seconds, checking every 200 ms.
            for (Device d = Device.lookupDevice(); d != null; d = d.lookupDeviceFor())
                running |= (d.retryCount & 2) != 0;
            if (!running)
                break;
        }
        // pollers that something starts again later leave these devices alone (status 0: not monitored)
        for (Device d = Device.lookupDevice(); d != null; d = d.lookupDeviceFor())
            d.updateStatus(15, 0);
        SftpDaemon.stop();
        CentralDumpFetch.stop(); // it goes on with the dump requests made here
        // Cleared so the stopped instance does not stay in the static field for later tests.
        CentralDumpFetch.instance = null;
        DataStore.close();
        // Agents are restored only after the store has closed.
        Transport.channels.addAll(otherAgents);
        for (Closeable s : standIns)
            s.close();
    }

    /**
     * Port 0 lets the server pick a free port; it is registered for closing in stop.
     */
    private SshDeviceStandIn standIn(Path folder) throws IOException {
        SshDeviceStandIn s = new SshDeviceStandIn(0, folder);
        standIns.add(s);
        return s;
    }

    /** Telnet and FTP stand-ins on ports 23 and 21 of a loopback address that has them free; that address (null: none, as when not root). */
    private String cbStandIns(Path folder) throws IOException {
        Random random = new Random();
        for (int tries = 0; tries < 6; tries++) {
            // First and last octets run from 1 to 254, the middle one from 0 to 255, for example
            // 127.37.200.5.
            String address = "127." + (1 + random.nextInt(254)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));
            TelnetDeviceStandIn telnet = null;
            try {
                // Telnet binds first; if the FTP server then throws, the catch closes Telnet so
                // port 23 is not held, and both are registered only once both have bound.
                telnet = new TelnetDeviceStandIn(address, 23, folder);
                standIns.add(new FtpDeviceStandIn(address, 21, folder));
                standIns.add(telnet);
                return address;
            } catch (IOException e) {
                if (telnet != null)
                    telnet.close();
            }
        }
        return null;
    }

    @Test
    void smuFetchesItsDiagnosticsAndFailedLogonsShow() throws Exception {
        Device smu1 = device("smu1");
        // One poll of smu1 is enough for the menu, prompt and diagnostics fetch checked below.
        awaitPolled(List.of(smu1), 1);
        HnasCluster server = (HnasCluster) ((HsmuDumpFetch) smu1).getServers().get(0);
        assertEquals("127.0.0.1", server.getFieldString(22), "server 1 from the menu");
        assertEquals("supervisor", server.getFieldString(29), "its console user from mms.properties");
        assertEquals("[manager@smu1 ~]$ ", smu1.getFieldString(20), "the command prompt");
        assertFalse(Files.exists(smu.resolve("files/var/tmp/smu_logs_a.zip")), "the dump is deleted on the SMU");
        Path local = Path.of(((HsmuDumpFetch) smu1).getDetail(), "smu_logs_a.zip");
        try (ZipFile z = new ZipFile(local.toFile())) {
            // The fetched zip keeps only smu.log; the other entry has been stripped before
            // storing.
            assertEquals(List.of("smu.log"), z.stream().map(ZipEntry::getName).toList(), "pgdump.sql taken out");
        }
        assertTrue(entries(queued("_hsmu.zip")).contains("smu-logs-a"), "the dump goes out in the queue");
        String page = monitor.page("/CGI-HSMUDISPLAY?ref=" + smu1.getReference());
        assertTrue(page.contains("by Local User"), page);

        // smu2 and smu3 wait for two polls before their failure status is read.
        awaitPolled(List.of(device("smu2")), 2);
        assertEquals("Logon Failed", device("smu2").getFieldString(5));
        awaitPolled(List.of(device("smu3")), 2);
        assertEquals("Logon Failed", device("smu3").getFieldString(5));
    }

    @Test
    void cb500DumpIsMadeOverTelnetAndFetchedOverFtp() throws Exception {
        // Skipped when cbStandIns found no loopback address with ports 23 and 21 free.
        assumeTrue(cbAt != null, "ports 23 and 21 of a loopback address (as root)");
        Device cb1 = device("cb1");
        assertTrue(monitor.post("/CGI-CB500DISPLAY", "ref=" + cb1.getId() + "&cmd=Fetch+Dump").contains("200 OK"));
        // Read as ISO-8859-1 so each byte maps to one character and the compare is exact.
        String dump = new String(Files.readAllBytes(Path.of(awaitQueued(".dmp").getField(6))), ISO_8859_1);
        assertEquals("failure log of the management module\n", dump);
        assertFalse(Files.exists(cb500.resolve("files/export/failure_log-20261217.tgz")), "deleted on the module");
        // Waits up to 10 seconds for dumpUser to start with "Successful"; each failing assertion
        // shows its current value.
        for (long end = System.currentTimeMillis() + 10000; !((BladeDumpDevice) cb1).dumpUser.startsWith("Successful"); Thread.sleep(200))
            assertTrue(System.currentTimeMillis() < end, ((BladeDumpDevice) cb1).dumpUser);

        BladeDumpDevice cb2 = (BladeDumpDevice) device("cb2"); // a refused log-in
        assertTrue(monitor.post("/CGI-CB500DISPLAY", "ref=" + cb2.getId() + "&cmd=Fetch+Dump").contains("200 OK"));
        for (long end = System.currentTimeMillis() + 30000; !"Failed to fetch dump".equals(cb2.dumpUser); Thread.sleep(200))
            assertTrue(System.currentTimeMillis() < end, cb2.dumpUser);
    }

    @Test
    void smuBackupCollectionLogsOnToEachSmu() throws Exception {
        String log = "";
        // Polls the monitor log every 200 ms for up to 20 seconds until the collection has ended.
        for (long end = System.currentTimeMillis() + 20000; !log.contains("SMU Backup Collection ENDING"); Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, log);
            log = MonitorHarness.log();
        }
        List<String> lines = log.lines().filter(l -> l.contains(" SMUB 36")).toList();
        // Three log-on requests, one per device imported as type smu (smu1, smu2, smu3); hnas1 is
        // an hnas-server.
        assertEquals(3, lines.stream().filter(l -> l.contains("LogOn Requested")).count(), lines.toString());
        assertEquals(1, lines.stream().filter(l -> l.contains(" CONNECTED (")).count(), "smu1 logged on: " + lines);
        assertEquals(1, lines.stream().filter(l -> l.contains(" DISCONNECTED (")).count(), "smu1's session ended: " + lines);
        // smu2's wrong password gives "Auth fail"; smu3's closed port gives "Connection refused".
        assertTrue(lines.stream().anyMatch(l -> l.contains("Auth fail")) && lines.stream().anyMatch(l -> l.contains("Connection refused")),
                lines.toString());
    }

    @Test
    void ciscoTechSupportIsCapturedOverSsh() throws Exception {
        Device sw1 = device("sw1");
        assertTrue(monitor.post("/CGI-CISCODISPLAY", "ref=" + sw1.getReference() + "&cmd=TechSupport").contains("200 OK"));
        DumpWriter dump = awaitQueued("ciscoTechSupport");
        assertTrue(entries(dump).contains("ciscoTechSupport"), entries(dump));
        try (ZipFile z = new ZipFile(dump.getField(6))) {
            String text = new String(z.getInputStream(z.entries().nextElement()).readAllBytes(), ISO_8859_1);
            assertTrue(text.contains("DS-X9648-1536K9"), text);
        }
    }

    @Test
    void hnasClusterIsPolledThroughTheSmuConsoleAndItsNodeDiagnosticsFetched() throws Exception {
        HnasCluster hnas1 = (HnasCluster) device("hnas1");
        // Waits up to 75 seconds until the cluster has nodes and its detail folder holds a node
        // diagnostics file; the message shows field 5 while waiting.
        for (long end = System.currentTimeMillis() + 75000; hnas1.getNodes().isEmpty() || Files.list(Path.of(hnas1.getDetail()))
                .noneMatch(f -> f.getFileName().toString().startsWith("M2SEKW1234567_diagnostics_")); Thread.sleep(200))
            assertTrue(System.currentTimeMillis() < end, hnas1.getFieldString(5));
        awaitPolled(List.of(hnas1), 1);
        assertEquals("hnas-cluster-1", hnas1.getFieldString(27), "cluster-show");
        assertEquals("4a3b2c1d-0000-1111-2222-333344445555", hnas1.getFieldString(3), "the UUID names the cluster");
        assertEquals("13.9.6918.03 (built 2023-01-18)", ((HnasSmuNodeRecord) hnas1.getNodes().get(0)).getPropertyValue(4));
        try (Stream<Path> left = Files.list(smu.resolve("files"))) {
            assertTrue(left.noneMatch(f -> f.getFileName().toString().contains("_diagnostics_")), "deleted on the SMU");
        }
        assertTrue(monitor.page("/CGI-HSMUSERVER_DISPLAY?ref=" + hnas1.getReference()).contains("hnas-cluster-1"));
    }

    @Test
    void brocadeSupportSaveIsStartedOverSshAndItsUploadQueued() throws Exception {
        Device br1 = device("br1");
        assertTrue(monitor.post("/CGI-BROCADEDISPLAY", "ref=" + br1.getReference() + "&cmd=SupportSave").contains("200 OK"));
        DumpWriter dump = awaitQueued("brocadeSupportSave");
        try (ZipFile z = new ZipFile(dump.getField(6))) {
            // The queued zip must hold the very bytes of the switch's file, which shows the upload
            // went through the SFTP daemon.
            assertArrayEquals(Files.readAllBytes(brocade.resolve("local/RASLOG-swd77-S0.txt.gz")),
                    z.getInputStream(z.getEntry("RASLOG-swd77-S0.txt.gz")).readAllBytes(), "uploaded into the SFTP daemon");
        }
    }

    @Test
    void hppFilesHealthTicketAndUsageReportsGoOut() throws Exception {
        Device hpp1 = device("hpp1");
        awaitPolled(List.of(hpp1), 1);
        assertEquals("HPP20001", hpp1.getFieldString(3), "serial from ChassisInfo.xml");
        // setUp set the ticket's time a minute ahead, so it counts as newer than the device and is
        // expected in the queue.
        assertTrue(Files.exists(Path.of(hpp1.getFieldString(-201), "node1.xml")), "persist files fetched");
        awaitQueued("_HPP_Health.zip");
        awaitQueued("_HPP_SupportTicket.tgz");
        assertTrue(entries(awaitQueued("_HPP_Usage.zip")).contains("System_Capacity_Report.csv"));
        assertTrue(monitor.page("/CGI-HPPS2100DISPLAY?ref=" + hpp1.getReference()).contains("hpp-node1"));
        awaitPolled(List.of(device("hpp2")), 2);
        // hpp2 uses smuwrong, whose user and password the HPP server refuses.
        assertEquals("No Access", device("hpp2").getFieldString(5), "a refused log-in");
    }

    // ---- devices, polls and the queue

    /** The queued file whose name holds the text, if any. */
    private static DumpWriter queued(String text) {
        // The first queued writer whose field 4 contains the text, or null when none matches.
        return DumpWriter.queued().stream().filter(w -> w.getField(4).contains(text)).findFirst().orElse(null);
    }

    private static DumpWriter awaitQueued(String text) throws InterruptedException {
        // Checks every 200 ms for up to 75 seconds, then looks the file up again to return it.
        for (long stop = System.currentTimeMillis() + 75000; queued(text) == null; Thread.sleep(200))
            assertTrue(System.currentTimeMillis() < stop, "nothing queued as *" + text + "*");
        return queued(text);
    }

    /** The entry names of a queued zip, one a line. */
    private static String entries(DumpWriter w) throws IOException {
        try (ZipFile z = new ZipFile(w.getField(6))) {
            // Names are joined one per line, so callers' contains checks match part of any name.
            return String.join("\n", z.stream().map(ZipEntry::getName).toList());
        }
    }

    // ---- stand-in data

    /** A copy of a test data folder, which the stand-in and the agent may change. */
    private Path copy(String name) throws Exception {
        Path from = Path.of(getClass().getResource("/" + name).toURI());
        Path to = dir.resolve(name);
        try (Stream<Path> files = Files.walk(from)) {
            // Natural order puts each folder before its contents, so Files.copy creates the folder
            // before the files copied into it.
            for (Path f : (Iterable<Path>) files.sorted(Comparator.naturalOrder())::iterator)
                Files.copy(f, to.resolve(from.relativize(f).toString()));
        }
        return to;
    }
}
