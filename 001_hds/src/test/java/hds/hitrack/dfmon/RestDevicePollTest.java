package hds.hitrack.dfmon;

import static hds.hitrack.dfmon.MonitorHarness.await;
import static hds.hitrack.dfmon.MonitorHarness.awaitStatus;
import static hds.hitrack.dfmon.MonitorHarness.device;
import static hds.hitrack.dfmon.MonitorHarness.find;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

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
    private MonitorHarness monitor;
    private final List<HttpDeviceStandIn> standIns = new ArrayList<>();
    /** Transport agents that earlier tests left: parked, so that the files stay queued here. */
    private final List<Transport> parked = new ArrayList<>();

    @Test
    void restDevicesArePolledThenRaiseAlarmsAndFailAsTheirCodeSays() throws Exception {
        monitor = new MonitorHarness(dir, "library = " + dir);
        HttpDeviceStandIn ucpDir = standIn("ucpdir", true), ucpAdv = standIn("ucpadv", true), hci = standIn("hci", true),
                hcpCs = standIn("hcpcs", true), had = standIn("had", true), hcps = standIn("hcpsx0", true);
        Path advEvents = dir.resolve("ucpadv/api/system/services/hitrack/actions/GetEvents/invoke.POST");
        Files.writeString(advEvents, Files.readString(advEvents).replace("NOW", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date())));
        Path events = dir.resolve("ucpdir/api/events.POST");
        Files.writeString(events, Files.readString(events).replace("NOW", String.valueOf(System.currentTimeMillis())));
        monitor.trust(standIns.toArray(new HttpDeviceStandIn[0]));
        user("ucpuser", "ucpadmin", "Dir3ctor");
        user("advuser", "advisor", "Adv1sor");
        user("hciuser", "hciadmin", "Hc1-pass");
        user("csuser", "csadmin", "Cs-pass9");
        user("haduser", "hadsys", "Aut0mate");
        user("hcpsuser", "hcpsmon", "S-node42");
        monitor.importCsv(
                "ucp1,Lab B,,SITE001,127.0.0.1:" + ucpDir.getTlsPort() + ",,,ucpdir,,,,,ucpuser,,",
                "adv1,Lab B,,SITE001,127.0.0.1:" + ucpAdv.getTlsPort() + ",,,ucpadv,,,,,advuser,,",
                "hci1,Lab C,,SITE001,127.0.0.1:" + hci.getTlsPort() + ",,,hci,,,,hciuser,,,",
                "cs1,Lab C,,SITE001,127.0.0.1:" + hcpCs.getTlsPort() + ",,,hcpcs,,,,csuser,local,,",
                "had1,Lab C,,SITE001,SSL_127.0.0.1:" + had.getTlsPort() + ",,,had,,,,haduser,,,",
                "hcps1,Lab D,,SITE001,127.0.0.1:" + hcps.getTlsPort() + ",,,hcpsx0,,,,,hcpsuser,,");
        Device dirDev = device("ucp1"), advDev = device("adv1"), hciDev = device("hci1"), csDev = device("cs1"),
                hadDev = device("had1"), hcpsDev = device("hcps1");
        parked.addAll(Transport.channels);
        Transport.channels.clear();
        monitor.startMonitor();
        try {
            for (Device d : List.of(dirDev, advDev, hciDev, csDev, hadDev, hcpsDev))
                awaitStatus(d, 1);
            assertEquals("UCPD0042", dirDev.getFieldString(3), "serial from about");
            assertEquals(1002L, dirDev.fieldTable[20].getValue(), "the last event fetched");
            assertEquals("UCPA0007", advDev.getFieldString(3));
            assertTrue(Files.readString(Path.of(advDev.getFieldString(-201), "currentEvents.xml")).contains("Storage port 1A link down"));
            assertEquals("hci-cluster-7", hciDev.getFieldString(3), "serial from the licences' cluster id");
            assertEquals("CS20250042", csDev.getFieldString(3), "serial from the management API");
            assertEquals("HCPS0077", hcpsDev.getFieldString(3), "serial from the full status");
            assertEquals("Okay", hcpsDev.getFieldString(5));

            String summary = monitor.page("/CGI-SUMMARY");
            Map<String, List<String>> pages = Map.of(
                    "UCPDIRDISPLAY", List.of("UCPD0042", "rack1-ch1", "tor-a", "vsp-g700", "fabric-a", "Fan 1 speed low"),
                    "UCPADVDISPLAY", List.of("UCPA0007", "1.8.2", "tor-b", "zs-prod", "vsp-e990"),
                    "HCIDISPLAY", List.of("hci-cluster-7", "2.4.1.12", "disk 85% full", "10.0.2.11", "Search-Solr", "Premium"),
                    "HCPCSDISPLAY", List.of("CS20250042", "2.6.0.25", "10.0.3.11", "S3-Gateway", "bucket-store-2 unavailable"),
                    "HCPSX0DISPLAY", List.of("HCPS0077", "S31", "All services running", "backups", "ENC0001", "Certificate renewed"),
                    "HADDISPLAY", List.of("Automator Base", "PP-0042", "Configuration Manager", "2026/12/16 08:01:00", "Allocate Volumes for Oracle", "Add Host_20261201"));
            for (Map.Entry<String, List<String>> kind : pages.entrySet()) {
                String page = monitor.page("/CGI-" + kind.getKey() + "?REF=" + find("CGI-" + kind.getKey() + "\\?REF=(\\d+)", summary));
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
            await("hci1 Logon Failed", () -> hciDev.getFieldString(5).equals("Logon Failed")); // a poll under way as it stopped ends partial
            awaitStatus(hadDev, 2);
            assertEquals("Partial Success", hadDev.getFieldString(5));

            // the director and Automator stopped; the HCP S node's logs, which the alert started, are
            // packed and fetched, then its login is refused
            ucpDir.close();
            had.close();
            await("no log prepare", () -> Files.exists(dir.resolve("hcpsx0/received/mapi/system/logs/prepare")));
            Files.writeString(dir.resolve("hcpsx0/mapi/system/logs/status.GET"), Files.readString(dir.resolve("hcpsx0/mapi/system/logs/status.GET"))
                    .replace("\"downloadReadyForStreaming\":false", "\"downloadReadyForStreaming\":true"));
            awaitStatus(dirDev, 2);
            await("ucp1 No Access", () -> dirDev.getFieldString(5).equals("No Access")); // a poll under way as it stopped ends partial
            await("had1 No Access", () -> hadDev.getFieldString(5).equals("No Access"));
            await("no HCP S log package queued", () -> DumpWriter.pending(false).stream().anyMatch(
                    w -> w.getField(4).endsWith("_vendorco_HCPSx0log_auto.zip") && w.getField(6).endsWith(".zip")));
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
            monitor.stop();
            Transport.channels.addAll(parked);
        }
    }

    /** A stand-in answering from a copy of the kind's folder (the stand-in keeps what is posted there). */
    private HttpDeviceStandIn standIn(String kind, boolean tls) throws Exception {
        HttpDeviceStandIn s = new HttpDeviceStandIn(0, tls ? 0 : -1, monitor.data(kind));
        standIns.add(s);
        return s;
    }

    /** A remote user (type 10) as the console's security form saves it. */
    private static void user(String id, String user, String password) {
        MonitorHarness.credentials(10, id, Map.of("Remote_UserID", user, "Remote_Password", password));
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
}
