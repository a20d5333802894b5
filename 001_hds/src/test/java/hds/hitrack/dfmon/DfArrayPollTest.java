package hds.hitrack.dfmon;

import static hds.hitrack.dfmon.MonitorHarness.awaitPolled;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import jakarta.mail.internet.MimeMessage;
import devices.DfArrayStandIn;

/**
 * An HUS array polled as the monitor polls it: the DF array stand-in answers on a free port of
 * 127.0.0.1 from dfarray/hus.txt, the device comes in by the CSV import with the array's account,
 * and PollControl's DCTL poller polls it on its schedule (QueryInterval 30 s, the shortest the
 * monitor takes): the array's data, then a failed drive over TLS, with its alert mail, then the
 * array gone; the SNMP agent can't be set up, so no trap goes. Then a restart reads every record of
 * the polls back, and the device's pages show them.
 */
class DfArrayPollTest {

    @TempDir
    Path dir;

    @Test
    void pollTakesTheArrayDataThenAFailedDriveThenFailsOnceTheArrayIsGone() throws Exception {
        Path data = Files.copy(Path.of(getClass().getResource("/dfarray/hus.txt").toURI()), dir.resolve("hus.txt"));
        GreenMail mail = ConsolePagesTest.smtpServer("monitor@mail.test", "mailer", "mpw");
        try (DfArrayStandIn array = new DfArrayStandIn(0, 0, data)) {
            MonitorHarness monitor = new MonitorHarness(dir, "DFport = " + array.getPort(), "DFsslPort = " + array.getTlsPort(),
                    "SNMPRemoteMgrList = 127.0.0.1", "SnmpAgentTrapName = public"); // traps as the shipped settings send them
            // the array's account, as the console's form adds it (a DF user: account name and password)
            MonitorHarness.credentials(6, "dfuser", Map.of("Account_Name", "maint", "Password", "secret7"));
            MonitorHarness.email(mail.getSmtp().getPort(), "Array alert"); // as /CGI-EMAILCFG sets it
            monitor.importCsv("array1,Lab A,,SITE001,127.0.0.1,,,hus,,,,,dfuser,,");
            Device device = Device.lookupDevice();
            try (DatagramSocket taken = new DatagramSocket(ConfigManager.getIntOrDefault("SnmpAgentLocalPort", 0))) {
                MibDeviceAgent.initialize(); // its port taken: the SNMP agent can't be set up, as when a real run refuses it
            }
            PollControl.initInstances();
            Transport.begin(); // the reports stay queued
            try {
                awaitPolled(List.of(device), 1); // the poll logs on with the account first: the array takes only its own
                assertEquals("Okay", device.getFieldString(5));
                assertEquals("91250001", device.getFieldString(3), "serial from page 0x33");
                assertEquals("DF850S", device.getFieldString(19).trim(), "product from the inquiry");
                assertEquals("0950/A-H", ((DeviceRecord) device).getPageCode().getSystemName(), "microcode from page 0x33");

                // the device is set to TLS, as the console's SSL box sets it: its certificate is taken
                // only once the JVM's trust store holds it
                device.updateStatus(0, 0x200000);
                monitor.trust(new int[0]);
                awaitPolled(List.of(device), 2); // a certificate that no one trusts: no communication
                monitor.trust(array.getTlsPort());
                // the first drive fails: the next poll, over TLS, reports it and marks the device failed
                Files.writeString(data, Files.readString(data).replace("07 01 04 02 0001", "07 01 04 02 0002"));
                awaitPolled(List.of(device), 4);
                assertTrue(device.getFieldString(5).endsWith(" Failure"), device.getFieldString(5));
                assertTrue(device.getDate2(12).getTime() > 0, "the failure is reported");
                assertTrue(ConsolePagesTest.awaitMail(mail, 1), "the alert mail");
                MimeMessage alert = mail.getReceivedMessages()[0];
                assertEquals("Array alert", alert.getSubject());
                assertEquals("monitor@mail.test", alert.getFrom()[0].toString());
                assertEquals("ops@mail.test", alert.getHeader("To", ","));

                array.close();
                awaitPolled(List.of(device), 2);
                assertEquals("No Route", device.getFieldString(5));
                assertEquals("91250001", device.getFieldString(3), "a failed poll keeps the serial");

                PollControl.disableAll();
                Logger.flush();
                long logged = new File(Logger.currentFileName()).length();
                DataStore.close(); // the restart: every record reads back, none written over by one that grew
                DataStore.open(false);
                DumpWriter.start();
                DeviceRecord again = (DeviceRecord) Device.lookupDevice();
                for (int code : again.getPageCode().pageCodes())
                    again.getPageCode().getSection(code);
                again.getConfigControl();
                Logger.flush();
                String log = Files.readString(Path.of(Logger.currentFileName())).substring((int) logged);
                assertTrue(!log.contains(" 16607 ") && !log.contains(" 16608 "), log); // no unknown record, none run over
                assertEquals("HUS130", again.getPageCode().getModelName(), "model from page 0x33");
                assertArrayEquals(new int[] {7}, again.getPageCode().getErrorIndexes(), "the status page with the failed drive");
                for (int g = 0; g < ResponseHandler.count(); g++) { // config pages 3EC8-3ED0 as the array answered them
                    byte[] page = again.getConfigControl().readBlock(ResponseHandler.pageNumber(g));
                    assertEquals(4096, page.length);
                    assertEquals((byte) (0xC8 + g), page[1]);
                }
                StringBuffer html = new StringBuffer();
                new DeviceStatusPage(html, again).render();
                assertTrue(html.indexOf("<th>Next System</th><td>0950/A</td>") > 0, "microcode levels, not the model");
                assertTrue(html.indexOf("<td>Incident</td><td></td><td>queued</td>") > 0, "the queued report of the failed drive");
                String detail = again.getJsonDetail(true); // the new UI's /cgi-detail
                assertTrue(detail.contains("HUS130 91250001 Detail") && detail.contains("\"Incident\""), detail);
            } finally {
                Transport.end();
                monitor.stop();
                for (File f : DumpWriter.directory().listFiles())
                    f.delete();
                DumpWriter.start(); // an empty queue for the tests after
            }
        } finally {
            mail.stop();
        }
    }
}
