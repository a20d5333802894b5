package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The outbound jobs up to the queue: the requested report, the service zip, and a delivery
 * through the configured FTP agent, which the component licence refuses.
 */
class OutboundReportTest
{
	@TempDir
	static Path dir;
	private static final List<Transport> otherAgents = new ArrayList<>();
	private static String securityFile;

	@BeforeAll
	static void startAgent() throws Exception
	{
		ConfigManager.loadDefaults();
		Path config = dir.resolve("HitDFmon.config");
		Files.createDirectories(dir.resolve("store/dev"));
		Files.write(config, List.of("DFFileStore=" + dir.resolve("DFFILE.STORE"), "DFTempStore=" + dir.resolve("devices.export"),
				"FTPdirectory=" + dir.resolve("ftp"), "FileStore=" + dir.resolve("store"), "LogNameTemplate=" + dir.resolve("HiTrack"),
				"SiteId=SITE042", "InstanceId=INST7", "InactiveTransport=yes", "HideIPaddresses=yes", "HiddenIPText=hidden",
				"ftpHost=127.0.0.1", "ftpPort=2121", "ftpUserName=u", "ftpPassword=p", "ftpAccount=", "ftpPassive=yes",
				"FTPSocksId=None", "ftpSslId=None", "FTPsoHost=", "FTPsoPort=1080", "CallHomeEnabled=yes"));
		// what HitDFmon.main and runMonitor set up before the monitor loop
		ConfigManager.setConfigPathAndLoad(config.toString());
		HitDFmon.configFile = config.toString();
		HitDFmon.startTime = new Date();
		DeviceKind.initDevices();
		DataStore.open(false);
		securityFile = SecurityRegistry.fileName;
		SecurityRegistry.fileName = dir.resolve("HitDFmon.sec").toString();
		SecurityRegistry.init();
		if (FileRelayRecord.instance == null)
			FileRelayRecord.instance = new FileRelayRecord();
		PollControl.initInstances();
		DumpWriter.start();
		otherAgents.addAll(Transport.channels);
		Transport.channels.clear();
		Transport.addChannel(new FtpReportAgent()); // as the configuration page adds it
		Transport.startAll();
	}

	@AfterAll
	static void stopAgent()
	{
		PollControl.disableAll();
		DataStore.close();
		for (File f : dir.resolve("ftp").toFile().listFiles())
			f.delete();
		DumpWriter.start(); // the queue is empty again
		Transport.channels.clear();
		Transport.channels.addAll(otherAgents);
		Transport.start();
		new File(ServiceZipBuilder.getLastZipName()).delete();
		SecurityRegistry.fileName = securityFile;
		ConfigManager.loadDefaults();
	}

	private static DumpWriter queued(String type)
	{
		return DumpWriter.pending(false).stream().filter(w -> type.equals(w.getField(22))).findFirst().orElseThrow();
	}

	@Test
	void requestedReportQueuesStatusPacketAndXml() throws Exception
	{
		HitDFmon.instance.userReportRequested = true; // "Request Report" on the transport page
		Method due = HitDFmon.class.getDeclaredMethod("runDailyReportIfDue"); // the monitor loop's call
		due.setAccessible(true);
		due.invoke(HitDFmon.instance);
		assertFalse(HitDFmon.instance.userReportRequested);

		DumpWriter bin = queued("HTM Periodic(binary)");
		assertTrue(bin.getField(4).startsWith("htdf_cfg.SITE042_INST7_"), bin.getField(4));
		assertEquals("SITE042", bin.getField(12));
		byte[] packet = Files.readAllBytes(Path.of(bin.getField(6)));
		assertEquals(154, packet.length);
		String text = new String(packet, "ISO-8859-1");
		assertTrue(text.startsWith("SITE042") && text.contains("hidden") && text.endsWith("\r\n"), text);
		assertEquals(bin.getField(1).charAt(0), (char) packet[Integer.parseInt(bin.getField(10))], "status byte");

		DumpWriter xml = queued("HTM Periodic(XML)");
		assertTrue(xml.getField(4).matches("SITE042_INST7_\\d{14}_\\d{6}_htdf_cfg\\.xml"), xml.getField(4));
		String report = Files.readString(Path.of(xml.getField(6)));
		for (String part : List.of("<SiteID>SITE042</SiteID>", "<InstanceId>INST7</InstanceId>", "<HideLocalIP>true</HideLocalIP>",
				"<Type>FTP</Type>", "<Destination>127.0.0.1</Destination>", "<Total>0</Total>", "<PollControl group='DF'>"))
			assertTrue(report.contains(part), part + " in " + report);
		assertTrue(report.endsWith("</HTMReport>\r\n"));
	}

	private static Map<String, String> entries(String zipName) throws Exception
	{
		Map<String, String> m = new HashMap<>();
		try (ZipFile z = new ZipFile(zipName)) {
			for (ZipEntry e : Collections.list(z.entries()))
				m.put(e.getName(), new String(z.getInputStream(e).readAllBytes(), "ISO-8859-1"));
		}
		return m;
	}

	@Test
	void serviceZipHoldsTheNamedFiles() throws Exception
	{
		Files.writeString(dir.resolve("store/dev/d1.dat"), "device data");
		Files.writeString(dir.resolve("ftp/waiting.dat"), "queued");
		Logger.log(100, "zip test");
		Logger.flush();
		String log = dir.resolve("HiTrack" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log").toString();

		new ServiceZipBuilder(new StringBuffer()).buildFromRequestFile();
		assertTrue(ServiceZipBuilder.getLastZipName().matches("htmsSITE042_\\d{14}\\.zip"));
		Map<String, String> zip = entries(ServiceZipBuilder.getLastZipName());
		assertEquals("device data", zip.get(dir.resolve("store/dev/d1.dat").toString()));
		assertEquals("queued", zip.get(dir.resolve("ftp/waiting.dat").toString()));
		assertTrue(zip.get(log).contains("zip test"));
		assertTrue(zip.containsKey(HitDFmon.configFile) && zip.containsKey(dir.resolve("DFFILE.STORE").toString()));
		assertTrue(zip.get("Directory.txt").contains("Directory: ./"));
		String notes = zip.get("Notes.notes");
		assertTrue(notes.startsWith("Requested By ServiceZip.Request file") && notes.contains("devices.export doesn't exist!")
				&& notes.contains("Device Summary Tables"), notes);

		new ServiceZipBuilder(new StringBuffer()).buildDailyZip();
		zip = entries(ServiceZipBuilder.getLastZipName());
		assertTrue(zip.containsKey(log) && zip.containsKey("Directory.txt"));
		assertFalse(zip.containsKey(dir.resolve("store/dev/d1.dat").toString()), "the daily zip leaves out the file store");
		assertTrue(zip.get("Notes.notes").startsWith("Requested as part of Daily Report"));
	}

	@Test
	void refusedFtpDeliveryStaysQueuedAndShown() throws Exception
	{
		Transport.begin();
		Transport.start(); // "Start Transport Activity": no retry wait
		DumpWriter w = new DumpWriter(null, "SITE042_<unique>_refused.xml", 'P');
		w.setProperty(12, "SITE042");
		w.setProperty(22, "refused report");
		w.write("<report/>");
		w.close();
		Transport.end();
		for (int i = 0; i < 100 && !Transport.statusText().startsWith("Waiting"); i++)
			Thread.sleep(50);

		assertTrue(Transport.statusText().startsWith("Waiting to retry at"), Transport.statusText());
		assertTrue(DumpWriter.pending(false).contains(w) && new File(w.getField(6)).exists());
		assertEquals("", w.getField(3), "no agent took it");
		StringBuffer page = new StringBuffer();
		new TransportActivityCgi(page).render();
		assertTrue(page.indexOf("<p>Waiting to retry at") > 0, page.toString());
		assertTrue(page.indexOf("<tr><td>FTP</td><td>127.0.0.1:2121/u</td><td>true</td></tr>") > 0, page.toString());
		assertTrue(page.indexOf("<td>SITE042</td><td></td><td></td><td></td><td>refused report</td><td>9 B</td>") > 0, page.toString());
	}
}
