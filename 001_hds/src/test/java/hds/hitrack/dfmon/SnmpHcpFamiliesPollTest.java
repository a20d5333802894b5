package hds.hitrack.dfmon;

import static hds.hitrack.dfmon.MonitorHarness.awaitPolled;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
        List<Transport> parked = new ArrayList<>(Transport.channels);
        MonitorHarness monitor = new MonitorHarness(dir, "SnmpPollPort = " + (MonitorHarness.freeUdpPort() - 1), "SnmpTimeout = 1",
                "NotifyCommError = local");
        Map<String, SnmpDeviceStandIn> standIns = new LinkedHashMap<>();
        Map<String, Path> walks = new LinkedHashMap<>();
        List<String> csv = new ArrayList<>();
        Path mapi = monitor.data("hcp");
        HttpDeviceStandIn mapiDevice = new HttpDeviceStandIn(0, 0, mapi);
        try {
            for (String[] f : FAMILIES) {
                Path walk = Files.copy(Path.of(getClass().getResource("/snmp/" + f[2]).toURI()), dir.resolve(f[0] + ".walk"));
                SnmpDeviceStandIn device = new SnmpDeviceStandIn(f[9].isEmpty() ? 0 : mapiDevice.getTlsPort(), walk);
                standIns.put(f[0], device);
                walks.put(f[0], walk);
                csv.add(f[0] + ",Lab A,,SITE001,127.0.0.1:" + device.getPort() + ",,," + f[1] + ",,,," + f[9] + "," + f[3] + ",,");
            }
            SecurityRegistry.saveObject(SecurityRegistry.create(1, "public"));
            MonitorHarness.credentials(4, "hcpuser", Map.of("Authorisation_Password", "authpass1", "Authorisation_Protocol", "HMAC-SHA-96",
                    "Encryption_Protocol", "AES-128", "Encryption_Password", "privpass1"));
            MonitorHarness.credentials(10, "hcpmapi", Map.of("Remote_UserID", "hcpmon", "Remote_Password", "Mapi-pw1"));
            monitor.trust(mapiDevice);
            Transport.channels.clear();
            monitor.importCsv(csv.toArray(new String[0]));
            monitor.startMonitor();
            try {
                Map<String, FibreDevice> devices = new LinkedHashMap<>();
                for (Device d = Device.lookupDevice(); d != null; d = d.lookupDeviceFor())
                    devices.put(d.getFieldString(0), (FibreDevice) d);
                awaitPolled(devices.values(), 1);
                String summary = monitor.page("/CGI-SUMMARY");
                for (String[] f : FAMILIES) {
                    FibreDevice device = devices.get(f[0]);
                    assertEquals("Okay", device.getFieldString(5), f[0]);
                    assertTrue(summary.contains(f[4].substring(1) + "?REF=" + device.getReferenceId()), summary);
                    String page = monitor.page(f[4] + "?REF=" + device.getReferenceId());
                    assertTrue(page.contains(f[0]) && page.contains(f[5]), page);
                }

                // the console asks for the health check report (fetched at once) and the logs (a
                // dump fetch that waits for the device to prepare them), for the nodes SNMP found
                String ref = "ref=" + devices.get("hcp1").getReferenceId();
                monitor.post("/CGI-HCPDISPLAY", ref + "&cmd=HealthCheckReport");
                assertTrue(Files.readString(mapi.resolve("received/mapi/healthCheckReport/download")).contains("<nodes>1,2</nodes>"));
                // (the stand-in keeps the prepare's body under received/mapi/logs/, so the mark posted
                // to mapi/logs is not kept: the code only logs a failed mark)
                Files.createDirectories(mapi.resolve("received/mapi/logs"));
                monitor.post("/CGI-HCPDISPLAY", ref + "&cmd=LogFetch");
                for (long end = System.currentTimeMillis() + 30000; !Files.exists(mapi.resolve("received/mapi/logs/prepare")); Thread.sleep(200))
                    assertTrue(System.currentTimeMillis() < end, "no log prepare");
                Files.writeString(mapi.resolve("mapi/logs.GET"), Files.readString(mapi.resolve("mapi/logs.GET"))
                        .replace("<readyForStreaming>false", "<readyForStreaming>true"));
                for (long end = System.currentTimeMillis() + 60000; !queued("_HCPlog.zip", "Logs of HCP4711"); Thread.sleep(500))
                    assertTrue(System.currentTimeMillis() < end, "no HCP log package queued");
                assertTrue(Files.readString(mapi.resolve("received/mapi/logs/download")).contains("<nodes>1,2</nodes>"));
                // two hours on, a log fetch whose preparation the device never starts ends after its first check
                Files.writeString(mapi.resolve("mapi/logs.GET"), Files.readString(mapi.resolve("mapi/logs.GET"))
                        .replace("<readyForStreaming>true", "<readyForStreaming>false"));
                ((HcpSystem) devices.get("hcp1").getSystemData()).lastLogFetch = new java.util.Date(0);
                monitor.post("/CGI-HCPDISPLAY", ref + "&cmd=LogFetch");
                for (long end = System.currentTimeMillis() + 60000; !MonitorHarness.log().matches("(?s).*Log NOT in preparation.*GenericDumpFetch Thread Ending.*"); Thread.sleep(500))
                    assertTrue(System.currentTimeMillis() < end, "the log fetch goes on");
                assertTrue(queued("_HCP_hcr.zip", "Health check report of HCP4711"));
                for (String[] f : FAMILIES)
                    Files.writeString(walks.get(f[0]), Files.readString(walks.get(f[0])).replace(f[6], f[7]));
                MonitorHarness.credentials(10, "hcpmapi", Map.of("Remote_UserID", "hcpmon", "Remote_Password", "wrong"));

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
                monitor.stopAfterPolls();
            }
        } finally {
            for (SnmpDeviceStandIn s : standIns.values())
                s.close();
            mapiDevice.close();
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
}
