package hds.hitrack.dfmon;

import static hds.hitrack.dfmon.MonitorHarness.await;
import static hds.hitrack.dfmon.MonitorHarness.awaitStatus;
import static hds.hitrack.dfmon.MonitorHarness.device;
import static hds.hitrack.dfmon.MonitorHarness.outbound;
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
        // Checked first, because String.replace with a missing target would leave the file
        // unchanged without any error.
        assertTrue(text.contains(from), from + " in " + file);
        // Replaces every occurrence, not just the first.
        Files.writeString(file, text.replace(from, to));
    }

    @Test
    void familiesArePolledThenRaiseFailuresThenLoseTheirDevices() throws Exception {
        MonitorHarness monitor = new MonitorHarness(dir);
        Path hdiData = monitor.data("hdi"), hdidData = monitor.data("hdid"), hpeData = monitor.data("hpe"), uspData = monitor.data("usp");
        Path cb500Data = monitor.data("cb500"), cb2500Data = monitor.data("cb2500"), crData = monitor.data("cr2x0hs");
        // Swaps the fixture's fixed event date for the current time in the same layout. Locale.US
        // keeps day and month names in English whatever the JVM default is.
        replace(hdiData.resolve("cgi-bin/htm_getevent.pl.GET"), "Wed Dec 16 10:00:00 2026",
                new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US).format(new Date()));
        Path events = hpeData.resolve("redfish/v1/Systems/1/LogServices/IML/Entries.GET");
        // The IML entries' placeholder becomes an ISO-8601 instant one hour before now.
        replace(events, "CREATED", Instant.now().minusSeconds(3600).toString());
        MonitorHarness.credentials(10, "protuser", Map.of("Remote_UserID", "hiuser", "Remote_Password", "prot-pw"));
        MonitorHarness.credentials(10, "hpeuser", Map.of("Remote_UserID", "hpeadmin", "Remote_Password", "ilo-pw7"));
        MonitorHarness.credentials(10, "olduser", Map.of("Remote_UserID", "hpeadmin", "Remote_Password", "expired"));
        try (HttpDeviceStandIn hdiUnit = new HttpDeviceStandIn(0, 0, hdiData);
                HttpDeviceStandIn hdidUnit = new HttpDeviceStandIn(0, 0, hdidData);
                HttpDeviceStandIn hpeUnit = new HttpDeviceStandIn(0, 0, hpeData);
                HttpDeviceStandIn uspUnit = new HttpDeviceStandIn(0, uspData);
                HttpDeviceStandIn cb500Unit = new HttpDeviceStandIn(0, cb500Data);
                HttpDeviceStandIn cb2500Unit = new HttpDeviceStandIn(0, 0, cb2500Data);
                HttpDeviceStandIn crUnit = new HttpDeviceStandIn(0, 0, crData)) {
            monitor.trust(hdiUnit, hdidUnit, hpeUnit, cb2500Unit, crUnit);
            // hdid and hpe each serve two devices, which differ only in their accounts.
            String hdid = "127.0.0.1:" + hdidUnit.getTlsPort(), hpe = "127.0.0.1:" + hpeUnit.getTlsPort();
            // cb1's address carries an HTTP_ prefix and the plain port of cb500Unit.
            monitor.importCsv("hdi1,lab,,SITE001,127.0.0.1:" + hdiUnit.getTlsPort() + ",,,hdi,,,,,,,",
                    "hdid1,lab,PROT001,SITE001," + hdid + ",,,hdid,,,,protuser,,,",
                    "hdid2,lab,PROT002,SITE001," + hdid + ",,,hdid,,,,olduser,,,",
                    "hpe1,lab,,SITE001," + hpe + ",,,hpe,,,,hpeuser,,,",
                    "hpe2,lab,,SITE001," + hpe + ",,,hpe,,,,olduser,,,",
                    "usp1,lab,,SITE001,127.0.0.1:" + uspUnit.getPort() + ",,,usp,,,,,,,",
                    "cb1,lab,,SITE001,HTTP_127.0.0.1:" + cb500Unit.getPort() + ",,,cb500,,,,,,,",
                    "cb2,lab,,SITE001,127.0.0.1:" + cb2500Unit.getTlsPort() + ",,,cb2500,,,,,,,",
                    "cr1,lab,,SITE001,127.0.0.1:" + crUnit.getTlsPort() + ",,,cr2x0hs,,,,,,,");
            Device hdi = device("hdi1"), hdid1 = device("hdid1"), hdid2 = device("hdid2"), hpe1 = device("hpe1"), hpe2 = device("hpe2"),
                    usp = device("usp1"), cb1 = device("cb1"), cb2 = device("cb2"), cr = device("cr1");
            monitor.startMonitor();
            try {
                // values, and the refused logins
                await("hdi serial", () -> hdi.getFieldString(3).equals("HDI40021"));
                awaitStatus(hdi, 1);
                String page = monitor.page("/CGI-HDIDISPLAY?ref=" + hdi.getReference());
                assertTrue(page.contains("HDI40021") && page.contains("6.4.2-00"), page);
                // The hdid poll counts as done once the path in field -202 names an existing file.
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
                await("cb500 serial", () -> cb1.getFieldString(3).equals("CB5A0077123"));
                awaitStatus(cb1, 1);
                page = monitor.page("/CGI-CB500DISPLAY?ref=" + cb1.getReference());
                assertTrue(page.contains("CB5A0077123") && page.contains("Chassis power on"), page);
                await("cb2500 serial", () -> cb2.getFieldString(3).equals("CB25B0088456"));
                awaitStatus(cb2, 1);
                assertTrue(monitor.page("/CGI-CB2500DISPLAY?ref=" + cb2.getReference()).contains("CB25B0088456"));
                await("cr220 serial", () -> cr.getFieldString(3).equals("CR2C0099789"));
                awaitStatus(cr, 1);
                page = monitor.page("/CGI-CR220DISPLAY?ref=" + cr.getReference());
                assertTrue(page.contains("CR2C0099789") && page.contains("Power supply inserted"), page);
                String summary = monitor.page("/CGI-SUMMARY");
                for (String name : new String[] {"hdi1", "hdid1", "hpe1", "usp1", "cb1", "cb2", "cr1"})
                    assertTrue(summary.contains(name), name + " in " + summary);

                // the AHS log, asked for on the HA800's page
                monitor.post("/CGI-HPEDISPLAY?ref=" + hpe1.getReference(), "cmd=LogFetch&parameter=365");
                await("AHS log queued", () -> !outbound(hpe1, "_hitachi_HPE_ahsLog.ahs").isEmpty());
                monitor.post("/CGI-HPEDISPLAY?ref=" + hpe1.getReference(), "cmd=AhsLog&parameter=7"); // for the next poll

                // failures
                replace(hdiData.resolve("cgi-bin/htm_nasinfo.pl.GET"), "<Status>ok</Status>", "<Status>failed</Status>");
                replace(events, "\"Severity\":\"OK\"", "\"Severity\":\"Critical\"");
                Files.copy(uspData.resolve("SIMS-failed.xml"), uspData.resolve("SIMS.xml.GET"), StandardCopyOption.REPLACE_EXISTING);
                // For both cb500 and cr, the latest event id goes from 5 to 6 with a later
                // timestamp. The failure detail's event id and date move to match, so the poll
                // finds one new event.
                for (Path chassis : new Path[] {cb500Data, crData}) {
                    replace(chassis.resolve("service/rpc.hitrack.chassisConfig.get"), "latestEventId=\"5\" latestEventTimestamp=\"261201080000\"",
                            "latestEventId=\"6\" latestEventTimestamp=\"261216093000\"");
                    replace(chassis.resolve("service/rpc.hitrack.failureDetail.get"), "&lt;eventId&gt;5&lt;/eventId&gt;&lt;dateTime&gt;2026/12/01 08:00:00",
                            "&lt;eventId&gt;6&lt;/eventId&gt;&lt;dateTime&gt;2026/12/16 09:30:00");
                }
                // cb500's new event becomes a fan failure with Error severity.
                replace(cb500Data.resolve("service/rpc.hitrack.failureDetail.get"), "Chassis power on&lt;/detail&gt;&lt;severity&gt;Information",
                        "Fan module 2 failed&lt;/detail&gt;&lt;severity&gt;Error");
                // cr's event gets a failed power supply, a cause and an action, and its alert
                // marker changes from - to x.
                replace(crData.resolve("service/rpc.hitrack.failureDetail.get"), "Power supply inserted&lt;/Description&gt;&lt;Cause&gt;Maintenance&lt;/Cause&gt;&lt;Action&gt;None&lt;/Action&gt;&lt;/Event&gt;&lt;Hitrack_ALERT&gt;-",
                        "Power supply 1 failed&lt;/Description&gt;&lt;Cause&gt;PSU fault&lt;/Cause&gt;&lt;Action&gt;Replace PSU&lt;/Action&gt;&lt;/Event&gt;&lt;Hitrack_ALERT&gt;x");
                // cb2500's login now answers with the refusal file.
                Files.copy(cb2500Data.resolve("service/login-refused.xml"), cb2500Data.resolve("service/rpc.svp.login"),
                        StandardCopyOption.REPLACE_EXISTING);
                awaitStatus(hdi, 4);
                assertEquals("Fan[1]", hdi.getFieldString(5));
                // The HDI failure is expected to queue both a report and a log archive.
                await("HDI report and log zip queued", () -> !outbound(hdi, "_HDI.xml").isEmpty() && !outbound(hdi, "_HDIZIP0.tar.gz").isEmpty());
                awaitStatus(hpe1, 4);
                assertEquals("Caution/Critical Event(s)", hpe1.getFieldString(5));
                // Two files: one from LogFetch and one from the AhsLog request served on this
                // poll.
                assertEquals(2, outbound(hpe1, "_hitachi_HPE_ahsLog.ahs").size(), "the AHS log asked for to the next poll");
                awaitStatus(usp, 4);
                assertEquals("Cache PCB failure", usp.getFieldString(5));
                assertTrue(monitor.page("/CGI-USPDISPLAY?ref=" + usp.getReference()).contains("ACC2A1"));
                awaitStatus(cb1, 4);
                assertTrue(cb1.getFieldString(5).contains("Chassis: Fan"), cb1.getFieldString(5));
                awaitStatus(cr, 4);
                assertTrue(cr.getFieldString(5).startsWith("Power supply 1"), cr.getFieldString(5));
                // cb2's refused login ends at status 2, not at the failure status of the others.
                awaitStatus(cb2, 2);
                assertEquals("Authentication Failure", cb2.getFieldString(5));

                // devices gone
                hdiUnit.close();
                hpeUnit.close();
                uspUnit.close();
                cb500Unit.close();
                awaitStatus(hdi, 2);
                awaitStatus(hpe1, 2);
                awaitStatus(usp, 2);
                awaitStatus(cb1, 2);
                // Differs in case from hdid2's "Logon failed", and assertEquals matches exactly.
                assertEquals("Logon Failed", cb1.getFieldString(5));
            } finally {
                monitor.stop();
            }
        }
    }
}
