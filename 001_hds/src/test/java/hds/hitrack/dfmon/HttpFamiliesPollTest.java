package hds.hitrack.dfmon;

import static hds.hitrack.dfmon.HttpFamilyHarness.await;
import static hds.hitrack.dfmon.HttpFamilyHarness.awaitStatus;
import static hds.hitrack.dfmon.HttpFamilyHarness.device;
import static hds.hitrack.dfmon.HttpFamilyHarness.outbound;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import devices.HttpDeviceStandIn;

/**
 * The HTTP device families that WCTL polls, each against the HTTP stand-in with its folder
 * http/KIND, brought in by the CSV import and polled in one run of PollControl as the monitor
 * starts it: first their values reach the store, their console page and the summary; then the
 * stand-ins' answers turn bad (a failed part, a refused login) and the pollers raise what the code
 * raises, with the collections that an alarm starts; then the stand-ins stop.
 */
class HttpFamiliesPollTest {

    @TempDir
    Path dir;

    private static void replace(Path file, String from, String to) throws Exception {
        String text = Files.readString(file);
        assertTrue(text.contains(from), from + " in " + file);
        Files.writeString(file, text.replace(from, to));
    }

    @Test
    void familiesArePolledThenRaiseFailuresThenLoseTheirDevices() throws Exception {
        HttpFamilyHarness monitor = new HttpFamilyHarness(dir);
        Path hdiData = monitor.data("hdi"), hdidData = monitor.data("hdid"), hpeData = monitor.data("hpe"), uspData = monitor.data("usp");
        replace(hdiData.resolve("cgi-bin/htm_getevent.pl.GET"), "Wed Dec 16 10:00:00 2026",
                new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US).format(new Date()));
        Path events = hpeData.resolve("redfish/v1/Systems/1/LogServices/IML/Entries.GET");
        replace(events, "CREATED", Instant.now().minusSeconds(3600).toString());
        HttpFamilyHarness.credentials(10, "protuser", Map.of("Remote_UserID", "hiuser", "Remote_Password", "prot-pw"));
        HttpFamilyHarness.credentials(10, "hpeuser", Map.of("Remote_UserID", "hpeadmin", "Remote_Password", "ilo-pw7"));
        HttpFamilyHarness.credentials(10, "olduser", Map.of("Remote_UserID", "hpeadmin", "Remote_Password", "expired"));
        try (HttpDeviceStandIn hdiUnit = new HttpDeviceStandIn(0, 0, hdiData);
                HttpDeviceStandIn hdidUnit = new HttpDeviceStandIn(0, 0, hdidData);
                HttpDeviceStandIn hpeUnit = new HttpDeviceStandIn(0, 0, hpeData);
                HttpDeviceStandIn uspUnit = new HttpDeviceStandIn(0, uspData)) {
            monitor.trust(hdiUnit, hdidUnit, hpeUnit);
            String hdid = "127.0.0.1:" + hdidUnit.getTlsPort(), hpe = "127.0.0.1:" + hpeUnit.getTlsPort();
            monitor.importCsv("hdi1,lab,,SITE001,127.0.0.1:" + hdiUnit.getTlsPort() + ",,,hdi,,,,,,,",
                    "hdid1,lab,PROT001,SITE001," + hdid + ",,,hdid,,,,protuser,,,",
                    "hdid2,lab,PROT002,SITE001," + hdid + ",,,hdid,,,,olduser,,,",
                    "hpe1,lab,,SITE001," + hpe + ",,,hpe,,,,hpeuser,,,",
                    "hpe2,lab,,SITE001," + hpe + ",,,hpe,,,,olduser,,,",
                    "usp1,lab,,SITE001,127.0.0.1:" + uspUnit.getPort() + ",,,usp,,,,,,,");
            Device hdi = device("hdi1"), hdid1 = device("hdid1"), hdid2 = device("hdid2"), hpe1 = device("hpe1"), hpe2 = device("hpe2"),
                    usp = device("usp1");
            monitor.startMonitor();
            try {
                // values, and the refused logins
                await("hdi serial", () -> hdi.getFieldString(3).equals("HDI40021"));
                awaitStatus(hdi, 1);
                String page = monitor.page("/CGI-HDIDISPLAY?ref=" + hdi.getReference());
                assertTrue(page.contains("HDI40021") && page.contains("6.4.2-00"), page);
                await("hdid telemetry", () -> Files.isRegularFile(Path.of(hdid1.getFieldString(-202))));
                awaitStatus(hdid1, 1);
                page = monitor.page("/CGI-HDIDDISPLAY?ref=" + hdid1.getReference());
                assertTrue(page.contains("protector-master") && page.contains("Production") && page.contains("7.6.1"), page);
                awaitStatus(hdid2, 2);
                assertEquals("Logon failed", hdid2.getFieldString(5));
                await("hpe serial", () -> hpe1.getFieldString(3).equals("HA8A11742"));
                awaitStatus(hpe1, 1);
                page = monitor.page("/CGI-HPEDISPLAY?ref=" + hpe1.getReference());
                assertTrue(page.contains("U46 v2.72") && page.contains("01-Inlet Ambient"), page);
                awaitStatus(hpe2, 2);
                assertEquals("Poll Failed", hpe2.getFieldString(5));
                await("usp serial", () -> usp.getFieldString(3).equals("85011"));
                awaitStatus(usp, 1);
                page = monitor.page("/CGI-USPDISPLAY?ref=" + usp.getReference());
                assertTrue(page.contains("USP V") && page.contains("Normal"), page);
                String summary = monitor.page("/CGI-SUMMARY");
                for (String name : new String[] {"hdi1", "hdid1", "hpe1", "usp1"})
                    assertTrue(summary.contains(name), name + " in " + summary);

                // the AHS log, asked for on the HA800's page
                monitor.post("/CGI-HPEDISPLAY?ref=" + hpe1.getReference(), "cmd=LogFetch&parameter=365");
                await("AHS log queued", () -> !outbound("_hitachi_HPE_ahsLog.ahs").isEmpty());

                // failures
                replace(hdiData.resolve("cgi-bin/htm_nasinfo.pl.GET"), "<Status>ok</Status>", "<Status>failed</Status>");
                replace(events, "\"Severity\":\"OK\"", "\"Severity\":\"Critical\"");
                Files.copy(uspData.resolve("SIMS-failed.xml"), uspData.resolve("SIMS.xml.GET"), StandardCopyOption.REPLACE_EXISTING);
                awaitStatus(hdi, 4);
                assertEquals("Fan[1]", hdi.getFieldString(5));
                await("HDI report and log zip queued", () -> !outbound("_HDI.xml").isEmpty() && !outbound("_HDIZIP0.tar.gz").isEmpty());
                awaitStatus(hpe1, 4);
                assertEquals("Caution/Critical Event(s)", hpe1.getFieldString(5));
                awaitStatus(usp, 4);
                assertEquals("Cache PCB failure", usp.getFieldString(5));
                assertTrue(monitor.page("/CGI-USPDISPLAY?ref=" + usp.getReference()).contains("ACC2A1"));

                // devices gone
                hdiUnit.close();
                hpeUnit.close();
                uspUnit.close();
                awaitStatus(hdi, 2);
                awaitStatus(hpe1, 2);
                awaitStatus(usp, 2);
            } finally {
                monitor.stop();
            }
        }
    }
}
