package hds.hitrack.dfmon;

import static hds.hitrack.dfmon.MonitorHarness.device;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import devices.HttpDeviceStandIn;
import jakarta.mail.internet.MimeMessage;

/**
 * A VSP G/F (hm850) and a VSP E990 (hm900) polled as the monitor polls them: each SVP is the HTTP
 * device stand-in on a free HTTPS port of 127.0.0.1, answering from vsp/hm850 and vsp/hm900 (GUM
 * easygui.cgi, REST /ConfigurationManager); the devices come in by the CSV import with the GUM
 * access id (type 10) in field 19 and the SVP's address and port as IP1, and PollControl's HCTL
 * poller polls them on its schedule (QueryInterval 30 s). The JVM trusts the stand-ins'
 * certificates as a site trusts its SVPs'.
 */
class VspArrayPollTest {

    @TempDir
    Path dir;

    @Test
    @SuppressWarnings("unchecked")
    void pollTakesBothArraysAndTheirBackupsThenADumpFromTheConsoleThenASimAndARefusedLogin() throws Exception {
        int gonePort = MonitorHarness.freePort();
        Path gf = copy("hm850"), e990 = copy("hm900");
        perfDump(gf.resolve("cgi-bin/dump.cgi2@dumpType=quick&sso=otk-gf-1.GET"));
        Path library = converter();
        Path center = Files.createDirectories(dir.resolve("center"));
        GreenMail mail = ConsolePagesTest.smtpServer("monitor@mail.test", "mailer", "mpw");
        try (HttpDeviceStandIn svp1 = new HttpDeviceStandIn(0, 0, gf); HttpDeviceStandIn svp2 = new HttpDeviceStandIn(0, 0, e990);
                HttpDeviceStandIn centerServer = new HttpDeviceStandIn(0, 0, center)) {
            MonitorHarness monitor = new MonitorHarness(dir, "HM850FCGSData = no", "CallHomeEnabled = yes", "CentralDumpAcquisition = yes",
                    "httpsPort = 443", // the center is the HTTPS agent's host, with its port
                    "Library = " + library);
            monitor.trust(svp1, svp2, centerServer);
            // the GUM account, as the console's form adds a user id and password (type 10)
            MonitorHarness.credentials(10, "gumuser", Map.of("Remote_UserID", "maintenance", "Remote_Password", "raid-maint"));
            MonitorHarness.email(mail.getSmtp().getPort(), "VSP alert"); // as /CGI-EMAILCFG sets it
            monitor.importCsv("vsp1,Lab A,,SITE001,127.0.0.1:" + svp1.getTlsPort() + ",,,hm850,,,127.0.0.1:" + svp1.getTlsPort() + ",gumuser,gumuser,,",
                    "vsp2,Lab B,,SITE001,127.0.0.1:" + svp2.getTlsPort() + ",,,hm900,,,,,gumuser,,",
                    "vsp3,Lab C,,SITE001,127.0.0.1:" + gonePort + ",,,hm850,,,,,gumuser,,");
            Device g = device("vsp1"), e = device("vsp2"), x = device("vsp3");
            monitor.startMonitor();
            HttpsTransport centerChannel = new HttpsTransport("127.0.0.1:" + centerServer.getTlsPort()); // as the configuration page adds it
            boolean hadFirmware = Files.exists(Path.of("Firmware"));
            try {
                await(() -> polled(g) && polled(e) && polled(x), g, e, x);
                assertEquals("441234", g.getFieldString(3));
                assertEquals("451234", e.getFieldString(3));
                assertEquals("Okay", g.getFieldString(5));
                assertEquals(1, g.getStatusBits() & 0xf);
                assertEquals("Okay", e.getFieldString(5));
                assertEquals("VSP G700 (CBLH)", g.getFieldString(-31));
                assertEquals("VSP E990 (E990)", e.getFieldString(-31));
                assertEquals(2, x.getStatusBits() & 0xf, "no SVP at that port");
                assertEquals("Login Failed: 0", x.getFieldString(5), "the daily backup's GUM login is the last to fail");
                // the unreached SVP's page answers, though its failed poll saved a config with no hardware
                assertTrue(monitor.page("/CGI-HM850DISPLAY?REF=" + x.getDeviceId()).contains("No Device Data Available."));
                String page = monitor.page("/CGI-HM850DISPLAY?REF=" + g.getDeviceId());
                assertTrue(page.contains("441234") && page.contains("VSP G700") && page.contains("88-08-01-60/00"), page);
                page = monitor.page("/CGI-HM900DISPLAY?REF=" + e.getDeviceId());
                assertTrue(page.contains("451234") && page.contains("93-03-01-60/00"), page);
                page = monitor.page("/CGI-SUMMARY");
                assertTrue(page.contains("CGI-HM850DISPLAY?REF=" + g.getDeviceId()) && page.contains("CGI-HM900DISPLAY?REF=" + e.getDeviceId()), page);
                assertTrue(queued(g, "_HM850_configBackup.zip") && queued(e, "_HM900_configBackup.zip"), "the daily backups");
                // the G/F's performance dump, converted and read into the collectors' CSV files (the E990 takes none)
                assertTrue(queued(g, "441234_2.perfStats"), "the performance dump");
                try (Stream<Path> csvs = Files.list(dir.resolve("FileStore/HM850/441234"))) {
                    assertTrue(csvs.filter(f -> f.toString().endsWith(".csv")).count() >= 6, "one CSV file a collector");
                }

                // a quick dump asked for on the array's page
                monitor.post("/CGI-HM850DISPLAY", "ref=" + g.getDeviceId() + "&dumpType=quick&parameters=&cmd=LogFetch");
                await(() -> queued(g, "_Quick.zip"), g);

                // the center's poll (CentralDumpFetch started again: the first poll after 30 s) asks for a microcode update of
                // the G/F and a dump of the E990 (vsp/center): MicrocodeDownloader takes the zip from the center, UnZipMicroTool
                // unpacks it, its SVP part is uploaded to the SVP and prechecked there, never applied at once; the dump is PUT
                // to the center, and its request Transferred
                for (String f : List.of("vsp/center/HiTrackPoll.svc.PollSites", "vsp/center/HiTrackFS.svc.RequestMicrocode",
                        "center/HiTrackPoll.svc.Response"))
                    Files.copy(Path.of(getClass().getResource("/" + f).toURI()), center.resolve(Path.of(f).getFileName()));
                Transport.addChannel(centerChannel);
                Transport.startAll();
                CentralDumpFetch.stop();
                CentralDumpFetch.instance = null;
                CentralDumpFetch.ensureStarted();
                await(() -> CentralDumpFetch.instance.findMicrocodeRequest(g) != null, g);
                MicrocodeUpdateRequest update = CentralDumpFetch.instance.findMicrocodeRequest(g);
                await(() -> List.of("Failed", "Scheduled", "Success").contains(update.getAttribute(12))
                        && ((List<DumpFetchRequest>) CentralDumpFetch.instance.getSortedDumpRequests()).stream()
                                .anyMatch(r -> r.getField(12).equals("Transferred")), g, e);
                assertEquals("DKCPrecheckError", update.getAttribute(11), "the SVP part passed; the DKC part needs the maker's fwuptool");
                assertTrue(centerServer.getRequests().contains("POST /HiTrackFS.svc RequestMicrocode"), centerServer.getRequests().toString());
                assertTrue(Files.isRegularFile(Path.of("Firmware/HM850/88-08-02-00/work/SVP_Micro.zip")), "unpacked");
                assertTrue(queued(e, "_4713.zip"), "the center's dump");
                assertEquals(List.of("POST /cgi-bin/fwupdate/update.cgi", "POST /cgi-bin/fwupdate/upload.cgi", "POST /cgi-bin/fwupdate/update.cgi",
                        "POST /cgi-bin/fwupdate/upload.cgi"), svp1.getRequests().stream().filter(r -> r.contains("fwupdate")).skip(1).toList(),
                        "SVP version (after the poll's), upload, precheck, delete");

                // a SIM on the G/F's DKC, and the E990's GUM refuses the login
                long now = System.currentTimeMillis();
                Path gum = gf.resolve("cgi-bin/easygui.cgi.POST");
                Files.writeString(gum, Files.readString(gum).replace("\"timestamp\":\"1797465600\"", "\"timestamp\":\"" + now / 1000 + "\"")
                        .replace("\"totalCount\":\"0\",\"alertIDList\":[]", "\"totalCount\":\"1\",\"alertIDList\":[{\"alertID\":\"101\",\"datetime\":\""
                                + new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.util.Date(now - 60000))
                                + "\",\"referenceCode\":\"fff3a1\",\"errorLevel\":\"Moderate\",\"locationE\":\"CTL1\",\"errorSectionE\":\"Cache\","
                                + "\"errorDetailE\":\"Cache memory error\",\"consernedAlertIDs\":[],\"actioncCodes\":[{\"actionCode\":\"00a1\",\"location\":\"CTL1\"}]}]"));
                Files.writeString(e990.resolve("cgi-bin/login.answer"), "HTTP/1.1 401 Unauthorized\n\n");
                await(() -> (g.getStatusBits() & 0xf) != 1 && (e.getStatusBits() & 0xf) != 1, g, e);
                // the stand-in answers each SIM category (DKC, GUM-1, GUM-2) alike, so the SIM comes three times
                assertEquals(6, g.getStatusBits() & 0xf, "new SIMs reported");
                assertEquals("3 Current SIMs", g.getFieldString(5));
                assertEquals("3 New Sims", g.getFieldString(6));
                assertTrue(g.getDate2(12).getTime() > 0, "the failure is reported");
                assertTrue(queued(g, "_HM850_incident.zip"), "the SIM's incident report");
                assertTrue(Files.readString(dir.resolve("FileStore/HM850/441234/sims.xml")).contains("Cache memory error"));
                assertTrue(ConsolePagesTest.awaitMail(mail, 1), "the SIM alert mail");
                MimeMessage alert = Stream.of(mail.getReceivedMessages()).filter(m -> GreenMailUtil.getBody(m).contains("441234"))
                        .findFirst().orElseThrow();
                assertEquals("VSP alert", alert.getSubject());
                assertEquals("ops@mail.test", alert.getHeader("To", ","));
                assertEquals(2, e.getStatusBits() & 0xf, "the refused login fails the SIM fetch");
                assertEquals("SIMs Fetch Failure", e.getFieldString(5));
            } finally {
                DeviceBase.deleteRecursive(hadFirmware ? "Firmware/HM850" : "Firmware");
                Files.delete(library.resolve("dmpcnvLinux"));
                try (Stream<Path> left = Files.list(Path.of("."))) { // the tools' output and the SVP upload's MIME body
                    for (Path f : (Iterable<Path>) left.filter(f -> f.getFileName().toString().matches("MIME\\.txt|(fwupOut|dmpcnvOut|rzmOut).*\\.txt"))::iterator)
                        Files.delete(f);
                }
                Transport.channels.remove(centerChannel);
                CentralDumpFetch.stop();
                monitor.stop();
            }
        } finally {
            mail.stop();
        }
    }

    /**
     * The G/F's dump as its SVP stand-in serves it: a zip of the dump's files, here the performance monitor's
     * dkc200/dump/dkcsm0e.dmp (eyecatcher, a header naming one monitor point of a type M3 array, then the point).
     */
    private static void perfDump(Path answer) throws Exception {
        byte[] data = new byte[65536];
        System.arraycopy("PERFMON_DATA".getBytes(StandardCharsets.ISO_8859_1), 0, data, 0, 12);
        data[16 + 24] = 1;
        data[16 + 42] = 0x40;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write("HTTP/1.1 200 OK\nContent-Disposition: attachment; filename=\"quick_hm850.zip\"\n\n".getBytes(StandardCharsets.ISO_8859_1));
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("dkc200/dump/dkcsm0e.dmp"));
            zip.write(data);
        }
        Files.write(answer, out.toByteArray());
    }

    /**
     * The dump converter's stand-in as library/dmpcnvLinux, beside the built FWupTool and the MIB in the module's own
     * library folder (later tests keep the agent's library setting).
     */
    private static Path converter() throws Exception {
        Path script = Files.writeString(Path.of("library", "dmpcnvLinux").toAbsolutePath(), "#!/bin/sh\nexec '"
                + Path.of(System.getProperty("java.home"), "bin", "java") + "' -cp '"
                + Path.of(HttpDeviceStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + "' devices.DumpConverterStandIn \"$@\"\n");
        script.toFile().setExecutable(true);
        return script.getParent();
    }

    /** Whether the outbound queue took a file of that name for the array (still queued or sent since). */
    private static boolean queued(Device array, String name) {
        return DumpWriter.findReports(array).stream().anyMatch(w -> w.fields[4].contains(name));
    }

    private static boolean polled(Device d) {
        return !d.getFieldString(5).equals("New Entry") && (d.getStatusBits() & 0xf) != 0;
    }

    private Path copy(String kind) throws Exception {
        Path from = Path.of(getClass().getResource("/vsp/" + kind).toURI()), to = dir.resolve(kind);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator)
                Files.copy(f, to.resolve(from.relativize(f).toString()));
        }
        return to;
    }

    /** Waits up to two poll intervals for the condition. */
    private static void await(BooleanSupplier done, Device... devices) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 75000; !done.getAsBoolean(); Thread.sleep(200)) {
            StringBuilder state = new StringBuilder();
            for (Device d : devices)
                state.append(d.getFieldString(3)).append(' ').append(d.getStatusBits() & 0xf).append(": ")
                        .append(d.getFieldString(5)).append(" / ").append(d.getFieldString(6)).append("; ");
            assertTrue(System.currentTimeMillis() < end, state.toString());
        }
    }
}
