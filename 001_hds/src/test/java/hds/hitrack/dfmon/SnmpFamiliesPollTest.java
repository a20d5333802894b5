package hds.hitrack.dfmon;

import static hds.hitrack.dfmon.MonitorHarness.awaitPolled;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import devices.SnmpDeviceStandIn;

/**
 * The SNMP families polled as the monitor polls them: one SNMP device stand-in per family answers
 * on a free UDP port of 127.0.0.1 from its walk file (snmp/*.walk), the devices come in by the CSV
 * import at 127.0.0.1:PORT with their community (the FC switch with an SNMPv3 user), and PollControl's
 * SNMP poller polls them all in one run: their values, display pages and summary; then a failed
 * part written into each walk file; then Cisco's failing supply marked absent from its page; then
 * the devices gone. A MIB walk device, added on the console, walks its stand-in alongside.
 */
class SnmpFamiliesPollTest {

    @TempDir
    Path dir;

    /**
     * Per device: name, CSV type, walk file, SNMP id, display page, a value the page shows, and the
     * walk line that a failed part changes (from, to).
     */
    private static final String[][] FAMILIES = {
        {"brocade1", "brocade", "brocade.walk", "public", "/CGI-BROCADEDISPLAY", "BRCALJ1943E0A1",
            "22.1.3.1 = INTEGER: nominal(4)", "22.1.3.1 = INTEGER: faulty(2)"},
        {"cisco1", "cisco", "cisco.walk", "public", "/CGI-CISCODISPLAY", "JAF1234ABCD",
            "117.1.1.2.1.2.470 = INTEGER: on(2)", "117.1.1.2.1.2.470 = INTEGER: failed(8)"},
        {"foundry1", "foundry", "foundry.walk", "public", "/CGI-BROCADEDISPLAY", "BZS3245K0AB",
            "2.1.1.3.1 = INTEGER: normal(2)", "2.1.1.3.1 = INTEGER: failure(3)"},
        {"cb2000", "symphony", "symphony.walk", "public", "/CGI-SYMPHONY", "CB2K0001234",
            "3.7.1.1.3.1 = INTEGER: 1", "3.7.1.1.3.1 = INTEGER: 2"},
        {"ioeu1", "cbioexp", "cbioexp.walk", "public", "/CGI-SYMPHONYIOEU", "IOEU0004567",
            "12.2.1.1.3.1 = INTEGER: 1", "12.2.1.1.3.1 = INTEGER: 2"},
        {"fc1", "fc", "fc.walk", "v3user", "/CGI-FCDISPLAY", "FCSW0012345",
            "8.1.4.16.0.0.0.96.105.80.11.32.0.0.0.0.0.0.0.0.1 = INTEGER: ok(3)", "8.1.4.16.0.0.0.96.105.80.11.32.0.0.0.0.0.0.0.0.1 = INTEGER: failed(5)"},
        {"quanta1", "quanta2u", "quanta2u.walk", "public", "/CGI-QUANTASINODISPLAY", "QTFCOU6020071",
            "2.8.0 = INTEGER: 1", "2.8.0 = INTEGER: 3"},
    };

    @Test
    void familiesArePolledThenReportAFailedPartThenTheLostDevice() throws Exception {
        MonitorHarness monitor = new MonitorHarness(dir, "SnmpPollPort = " + (MonitorHarness.freeUdpPort() - 1), "SnmpTimeout = 1");
        Map<String, SnmpDeviceStandIn> standIns = new LinkedHashMap<>();
        Map<String, Path> walks = new LinkedHashMap<>();
        List<String> csv = new ArrayList<>();
        try {
            for (String[] f : FAMILIES) {
                Path walk = Files.copy(Path.of(getClass().getResource("/snmp/" + f[2]).toURI()), dir.resolve(f[0] + ".walk"));
                SnmpDeviceStandIn device = new SnmpDeviceStandIn(0, walk);
                standIns.put(f[0], device);
                walks.put(f[0], walk);
                csv.add(f[0] + ",Lab A,,SITE001,127.0.0.1:" + device.getPort() + ",,," + f[1] + ",,,,," + f[3] + ",,");
            }
            SecurityRegistry.saveObject(SecurityRegistry.create(1, "public"));
            MonitorHarness.credentials(4, "v3user", Map.of("Authorisation_Password", "authpass1", "Authorisation_Protocol", "HMAC-SHA-96",
                    "Encryption_Protocol", "AES-128", "Encryption_Password", "privpass1"));
            monitor.importCsv(csv.toArray(new String[0]));
            // the console starts as in startMonitor, the pollers only after the add, so that their first scan finds it
            HitDFmon.startTime = new java.util.Date();
            HtmlEscaper.init();
            // the MIB walk device comes in by the console's add page (it has no CSV name): named
            // "mibwalk", its location the OID the walk starts at
            Path walkFile = Files.copy(Path.of(getClass().getResource("/snmp/mibwalk.walk").toURI()), dir.resolve("mibwalk.walk"));
            standIns.put("mibwalk", new SnmpDeviceStandIn(0, walkFile));
            monitor.post("/CGI-ADD", "SUBMIT=Add&TYPEID=walk&NAME=mibwalk&IP1=127.0.0.1%3A" + standIns.get("mibwalk").getPort()
                    + "&LOCATION=1.3.6.1.2.1.1&GROUP=g&SITE_ID=SITE001&SERIAL=&IP2=&IP3=&IP4=&REALMNAME=&NIC1=-any-&NIC2=-any-"
                    + "&SECURITYID=public&TELNETID=&ENABLED=yes&CER=Default");
            MibDeviceAgent.initialize();
            PollControl.initInstances();
            try {
                Map<String, FibreDevice> devices = new LinkedHashMap<>();
                for (Device d = Device.lookupDevice(); d != null; d = d.lookupDeviceFor())
                    devices.put(d.getFieldString(0), (FibreDevice) d);
                FibreDevice walk = devices.remove("mibwalk");
                awaitPolled(devices.values(), 1);
                // the walk logs each object up to the end of the agent's objects, where it stops
                awaitPolled(List.of(walk), 3);
                assertEquals("MIB WALKER", walk.getFieldString(0));
                assertEquals("SNMP Loop Detected", walk.getFieldString(5));
                assertEquals(".1.3.6.1.2.1.2.2.1.2.2", "." + walk.getFieldString(1));
                String summary = monitor.page("/CGI-SUMMARY");
                assertTrue(summary.contains("MIB WALKER"), summary);
                assertTrue(summary.contains("FCSW0012345"), "the FC switch's single serial, stored"); // page: its unit's serial
                for (String[] f : FAMILIES) {
                    FibreDevice device = devices.get(f[0]);
                    assertEquals("Okay", device.getFieldString(5), f[0]);
                    assertTrue(summary.contains(f[4].substring(1) + "?REF=" + device.getReferenceId()), summary);
                    String page = monitor.page(f[4] + "?REF=" + device.getReferenceId());
                    assertTrue(page.contains(f[0]) && page.contains(f[5]), page);
                    Files.writeString(walks.get(f[0]), Files.readString(walks.get(f[0])).replace(f[6], f[7]));
                }

                // a failed part: the next poll reports it (the event) and marks the device failed
                awaitPolled(devices.values(), 4);
                assertTrue(devices.get("brocade1").getFieldString(5).contains("Faulty"), devices.get("brocade1").getFieldString(5));
                assertEquals("PS0 Status: Failed", devices.get("quanta1").getFieldString(5)); // named by the part, not the last reply

                // Cisco: the failing supply may be marked absent once the device is not monitored; so
                // marked (the power table's button), it no longer fails the device; Monitor takes it back
                FibreDevice cisco = devices.get("cisco1");
                String ref = Long.toString(cisco.getReferenceId());
                assertTrue(monitor.page("/CGI-CISCODISPLAY?REF=" + ref).contains("once this device has been set 'Not Monitored'"));
                cisco.setMonitored(false);
                String page = monitor.page("/CGI-CISCODISPLAY?REF=" + ref);
                assertTrue(page.contains("value=\"Mark Absent\"") && page.contains("name=\"module\" value=\"470\""), page);
                assertTrue(monitor.post("/CGI-ASYNCSNMP", "submit=Mark+Absent&devref=" + ref + "&cmd=setoos&module=470")
                        .contains("value=\"Monitor\""));
                cisco.setMonitored(true);

                // the devices gone: no answer, the communication failure (Cisco, still there, is well)
                List<FibreDevice> others = new ArrayList<>(devices.values());
                others.remove(cisco);
                for (String name : devices.keySet())
                    if (!name.equals("cisco1"))
                        standIns.get(name).close();
                awaitPolled(List.of(cisco), 1);
                awaitPolled(others, 2);
                for (FibreDevice device : others) // the report's trigger (a next poll's probe rewrites field 5)
                    assertEquals("No communication with Device", device.getFieldString(6), device.getFieldString(0));
                page = monitor.post("/CGI-ASYNCSNMP", "submit=Monitor&devref=" + ref + "&cmd=setins&module=470");
                assertTrue(page.contains("Okay") && !page.contains("value=\"Monitor\""), page);
                standIns.get("cisco1").close();
                awaitPolled(List.of(cisco), 2);
            } finally {
                monitor.stopAfterPolls();
            }
            // a restart: each Quanta part reads back under its own index, Cisco's ports and the
            // chassis' single management module are back on their devices
            DataStore.open(false);
            try {
                Map<String, FibreDevice> reread = new LinkedHashMap<>();
                for (Device d = Device.lookupDevice(); d != null; d = d.lookupDeviceFor())
                    reread.put(d.getFieldString(0), (FibreDevice) d);
                for (int slot : new int[] {2, 3, 4}) // fans, temperatures, voltages
                    assertEquals(java.util.Set.of(1), reread.get("quanta1").getSystemData().subObjects[slot].keySet(), "slot " + slot);
                assertFalse(reread.get("cisco1").getSystemData().subObjects[1].isEmpty(), "Cisco's ports");
                assertEquals(java.util.Set.of(1), reread.get("cb2000").getSystemData().subObjects[1].keySet(), "management modules");
            } finally {
                DataStore.close();
            }
        } finally {
            for (SnmpDeviceStandIn s : standIns.values())
                s.close();
        }
    }
}
