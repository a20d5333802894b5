/*
 * Starts a monitor environment once for all tests: a config in a temp folder, the data store, the
 * security file, the pollers and the outbound queue, plus an Apache FtpServer on loopback that
 * accepts FTP and FTPS. A single FtpReportAgent replaces the transport channels. Tests then queue
 * files, let the agents send them, and inspect the queue fields, the received files and the
 * transport history. The tests share static state: the ftpReceived map filled by the server, the
 * channel list, config items and the JVM trust store properties. Each test restores the items and
 * channels it changes, and stopAgent restores the rest.
 */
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

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The outbound jobs: the requested report and the service zip leave the queue through the
 * configured FTP agent to an FTP server (Apache FtpServer on 127.0.0.1, also FTPS by AUTH TLS);
 * a refused log-in and an unreachable host wait for a retry.
 */
class OutboundReportTest
{
	@TempDir
	static Path dir;
	/**
	 * Channels present before this class ran, put back by stopAgent.
	 */
	private static final List<Transport> otherAgents = new ArrayList<>();
	/**
	 * The registry's earlier file name, restored by stopAgent.
	 */
	private static String securityFile;
	private static FtpServer ftpServer;
	/**
	 * Kept so the refusal test can point the config at an unused port and then set this one back.
	 */
	private static int ftpPort;
	/** Each file the FTP server took, with whether its session was secured by TLS. */
	static final Map<String, Boolean> ftpReceived = Collections.synchronizedMap(new HashMap<>());

	@BeforeAll
	static void startAgent() throws Exception
	{
		ConfigManager.loadDefaults();
		Path config = dir.resolve("HitDFmon.config");
		Files.createDirectories(dir.resolve("store/dev"));
		// The server starts before the config is written because the config needs its port, which
		// is assigned inside the call.
		ftpServer = ftpServer(dir.resolve("ftproot"), ftpPort = freePort(), "u", "p");
		// SiteId and InstanceId show up in the report names and XML checked below. HideIPaddresses
		// with HiddenIPText makes the binary packet contain "hidden". ftpSslId=None keeps the
		// plain agent off TLS.
		Files.write(config, List.of("DFFileStore=" + dir.resolve("DFFILE.STORE"), "DFTempStore=" + dir.resolve("devices.export"),
				"FTPdirectory=" + dir.resolve("ftp"), "FileStore=" + dir.resolve("store"), "LogNameTemplate=" + dir.resolve("HiTrack"),
				"SiteId=SITE042", "InstanceId=INST7", "InactiveTransport=yes", "HideIPaddresses=yes", "HiddenIPText=hidden", "DailyLogReport=yes", "FTPsslStartMode=2",
				"ftpHost=127.0.0.1", "ftpPort=" + ftpPort, "ftpUserName=u", "ftpPassword=p", "ftpAccount=", "ftpPassive=yes",
				"FTPSocksId=None", "ftpSslId=None", "FTPsoHost=", "FTPsoPort=1080", "CallHomeEnabled=yes"));
		// what HitDFmon.main and runMonitor set up before the monitor loop
		ConfigManager.setConfigPathAndLoad(config.toString());
		// The service zip test expects the zip to contain an entry named by this path.
		HitDFmon.configFile = config.toString();
		HitDFmon.startTime = new Date();
		DeviceKind.initDevices();
		DataStore.open(false);
		securityFile = SecurityRegistry.fileName;
		SecurityRegistry.fileName = dir.resolve("HitDFmon.sec").toString();
		SecurityRegistry.init();
		// Creates the instance only if none is left from an earlier test in the same JVM.
		if (FileRelayRecord.instance == null)
			FileRelayRecord.instance = new FileRelayRecord();
		PollControl.initInstances();
		DumpWriter.start();
		Transport.inputFile = new File(DumpWriter.directory(), "TransportHistory.xml").getPath(); // not an earlier test's folder
		// The agent created here is the only channel while these tests run, so every send goes to
		// the embedded server.
		otherAgents.addAll(Transport.channels);
		Transport.channels.clear();
		Transport.addChannel(new FtpReportAgent()); // as the configuration page adds it
		Transport.startAll();
	}

	/**
	 * Binds port 0 on loopback and returns the port the system picked. The socket is closed on
	 * return, so the port is free at that moment but not reserved.
	 */
	static int freePort() throws Exception
	{
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/**
	 * An FTP server on 127.0.0.1:port with one user that may write into root; AUTH TLS with a
	 * self-signed key of keytool's, which the test JVM is told to trust (javax.net.ssl.trustStore).
	 */
	static FtpServer ftpServer(Path root, int port, String user, String password) throws Exception
	{
		Files.createDirectories(root);
		Path store = root.resolveSibling("ftpkey.p12");
		// The key is generated only once per temp folder. keytool comes from the running JDK, and
		// a nonzero exit code fails the test.
		if (!Files.exists(store)) {
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
					"-keystore", store.toString(), "-storepass", "secret").inheritIO().start();
			assertEquals(0, keytool.waitFor());
		}
		// The keystore with the server's key also serves as the client trust store, so FTPS
		// uploads accept the self-signed certificate.
		System.setProperty("javax.net.ssl.trustStore", store.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(store.toFile());
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword("secret");
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		listener.setSslConfiguration(ssl.createSslConfiguration());
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		BaseUser u = new BaseUser();
		u.setName(user);
		u.setPassword(password);
		u.setHomeDirectory(root.toString());
		u.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(u);
		// Records only uploads that end through onAppendEnd, keyed by the command's file argument.
		// The ftpReceived checks therefore pass only for files the agent sends this way. Returning
		// null matches DefaultFtplet's own methods.
		factory.setFtplets(new HashMap<>(Map.of("record", new DefaultFtplet() {
			@Override
			public FtpletResult onAppendEnd(FtpSession session, FtpRequest request)
			{
				// isSecure is true when the session is running under TLS, which the FTPS test
				// expects and the plain test expects not to see.
				ftpReceived.put(request.getArgument(), session.isSecure());
				return null;
			}
		})));
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	@AfterAll
	static void stopAgent()
	{
		// Runs setup in reverse: the server and trust properties go first, then pollers and store.
		// The ftp folder is emptied before DumpWriter.start so the queue restarts empty, and the
		// earlier channels are put back before Transport.start.
		ftpServer.stop();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		PollControl.disableAll();
		DataStore.close();
		for (File f : dir.resolve("ftp").toFile().listFiles())
			f.delete();
		DumpWriter.start(); // the queue is empty again
		Transport.channels.clear();
		Transport.channels.addAll(otherAgents);
		Transport.start();
		// Removes the last service zip and its .inf file, which would otherwise stay in the
		// working directory.
		new File(ServiceZipBuilder.getLastZipName()).delete();
		new File(ServiceZipBuilder.getLastZipName() + ".inf").delete();
		SecurityRegistry.fileName = securityFile;
		ConfigManager.loadDefaults();
	}

	/**
	 * The first pending job whose field 22 equals the type. orElseThrow fails the test when the
	 * job was never queued.
	 */
	private static DumpWriter queued(String type)
	{
		return DumpWriter.pending(false).stream().filter(w -> type.equals(w.getField(22))).findFirst().orElseThrow();
	}

	/**
	 * Polls up to 200 times with 50 ms between checks, about 10 seconds in all. On timeout it
	 * returns quietly, and the assertions that follow report the failure.
	 */
	private static void await(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
	}

	@Test
	void requestedReportLeavesTheQueueByFtp() throws Exception
	{
		// While held, the agent cannot take the three jobs before their fields and files have been
		// checked.
		Transport.begin(); // held while the queue is looked at
		// The private field is set by reflection because the test does not run the monitor loop
		// that reads it.
		java.lang.reflect.Field logReport = HitDFmon.class.getDeclaredField("dailyLogReport");
		logReport.setAccessible(true);
		logReport.set(HitDFmon.instance, ConfigManager.getBoolean("DailyLogReport")); // as the monitor loop reads it
		HitDFmon.instance.userReportRequested = true; // "Request Report" on the transport page
		Method due = HitDFmon.class.getDeclaredMethod("runDailyReportIfDue"); // the monitor loop's call
		due.setAccessible(true);
		due.invoke(HitDFmon.instance);
		// Running the daily report consumes the request flag.
		assertFalse(HitDFmon.instance.userReportRequested);

		DumpWriter bin = queued("HTM Periodic(binary)");
		assertTrue(bin.getField(4).startsWith("htdf_cfg.SITE042_INST7_"), bin.getField(4));
		assertEquals("SITE042", bin.getField(12));
		// Field 6 is the path of the queued file on disk.
		byte[] packet = Files.readAllBytes(Path.of(bin.getField(6)));
		assertEquals(154, packet.length);
		String text = new String(packet, "ISO-8859-1");
		assertTrue(text.startsWith("SITE042") && text.contains("hidden") && text.endsWith("\r\n"), text);
		// Field 10 is the offset of the status byte in the packet. For example, if it read 40,
		// packet[40] would have to equal the first character of field 1.
		assertEquals(bin.getField(1).charAt(0), (char) packet[Integer.parseInt(bin.getField(10))], "status byte");

		DumpWriter xml = queued("HTM Periodic(XML)");
		// Site and instance ids come first, then groups of 14 and 6 digits, then the fixed
		// htdf_cfg.xml ending.
		assertTrue(xml.getField(4).matches("SITE042_INST7_\\d{14}_\\d{6}_htdf_cfg\\.xml"), xml.getField(4));
		String report = Files.readString(Path.of(xml.getField(6)));
		for (String part : List.of("<SiteID>SITE042</SiteID>", "<InstanceId>INST7</InstanceId>", "<HideLocalIP>true</HideLocalIP>",
				"<Type>FTP</Type>", "<Destination>127.0.0.1</Destination>", "<Total>0</Total>", "<PollControl group='DF'>"))
			assertTrue(report.contains(part), part + " in " + report);
		assertTrue(report.endsWith("</HTMReport>\r\n"));
		// The same call also queues a service zip as a third job.
		DumpWriter zip = queued("HTM ServiceZip");

		Transport.end();
		// Only the zip is awaited, but the loop below checks all three jobs. Field 3 names the
		// agent that took each job, and false in ftpReceived means the plain agent sent it without
		// TLS.
		await(() -> !DumpWriter.pending(false).contains(zip));
		for (DumpWriter w : List.of(bin, xml, zip)) {
			assertEquals("FTP 127.0.0.1", w.getField(3));
			assertEquals(false, ftpReceived.get(w.getField(4)), w.getField(4));
		}
		// The uploaded file must match the queued report exactly.
		assertEquals(report, Files.readString(dir.resolve("ftproot").resolve(xml.getField(4))));
		// Each transfer is logged to Transport.inputFile. The history must show a SEND OK entry
		// for the XML report.
		String history = Files.readString(Path.of(Transport.inputFile));
		assertTrue(history.contains("<AgentType>FTP</AgentType><AgentDest>127.0.0.1</AgentDest><Code>SEND OK</Code>"
				+ "<Text>File Transfer Successful</Text><ReportType>HTM Periodic(XML)</ReportType>"), history);
	}

	@Test
	void ftpsAgentSendsOverTls() throws Exception
	{
		// Transport is stopped before the channel list changes.
		Transport.stop();
		SecurityRegistry.addObject(7, "HDS FTP"); // the SSL object of the FTP agent's "Use SSL"
		// ftpSslId names the SSL object only while this agent is built and is reset right away, so
		// agents built later in other tests still see None.
		ConfigManager.getItem("ftpSslId").setValue("HDS FTP");
		Transport ftps = new FtpReportAgent();
		ConfigManager.getItem("ftpSslId").setValue("None");
		// Inserted first so this agent takes the new job ahead of the plain one.
		Transport.channels.insertElementAt(ftps, 0);
		try {
			DumpWriter w = new DumpWriter(null, "SITE042_<unique>_tls.xml", 'P');
			w.write("<report/>");
			w.close();
			Transport.start();
			await(() -> !DumpWriter.pending(false).contains(w));
			assertEquals("FTP 127.0.0.1", w.getField(3));
			// true means the server saw the upload in a TLS session.
			assertEquals(true, ftpReceived.get(w.getField(4)), "sent over TLS");
		} finally {
			// Removed again so later tests see only the plain agent.
			Transport.channels.remove(ftps);
		}
	}

	/**
	 * Maps each entry name to its content. ISO-8859-1 turns each byte into one character, so the
	 * text comparisons do not depend on a charset.
	 */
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
		// One file is placed in the file store and one in the ftp folder, and the log line is
		// flushed so it is on disk before zipping.
		Files.writeString(dir.resolve("store/dev/d1.dat"), "device data");
		Files.writeString(dir.resolve("ftp/waiting.dat"), "queued");
		Logger.log(100, "zip test");
		Logger.flush();
		// The log name is LogNameTemplate plus today's date as yyyyMMdd plus .log.
		String log = dir.resolve("HiTrack" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log").toString();

		new ServiceZipBuilder(new StringBuffer()).buildFromRequestFile();
		assertTrue(ServiceZipBuilder.getLastZipName().matches("htmsSITE042_\\d{14}\\.zip"));
		Map<String, String> zip = entries(ServiceZipBuilder.getLastZipName());
		// Entries are keyed by the full path of the source file, so the lookups use resolved
		// paths.
		assertEquals("device data", zip.get(dir.resolve("store/dev/d1.dat").toString()));
		assertEquals("queued", zip.get(dir.resolve("ftp/waiting.dat").toString()));
		assertTrue(zip.get(log).contains("zip test"));
		assertTrue(zip.containsKey(HitDFmon.configFile) && zip.containsKey(dir.resolve("DFFILE.STORE").toString()));
		assertTrue(zip.get("Directory.txt").contains("Directory: ./"));
		String notes = zip.get("Notes.notes");
		// The devices.export note appears because DFTempStore names a file this test never
		// creates.
		assertTrue(notes.startsWith("Requested By ServiceZip.Request file") && notes.contains("devices.export doesn't exist!")
				&& notes.contains("Device Summary Tables"), notes);

		// Built after the request-file zip, so getLastZipName now names the daily zip.
		new ServiceZipBuilder(new StringBuffer()).buildDailyZip();
		zip = entries(ServiceZipBuilder.getLastZipName());
		assertTrue(zip.containsKey(log) && zip.containsKey("Directory.txt"));
		assertFalse(zip.containsKey(dir.resolve("store/dev/d1.dat").toString()), "the daily zip leaves out the file store");
		assertTrue(zip.get("Notes.notes").startsWith("Requested as part of Daily Report"));
	}

	@Test
	void refusedLogonAndUnreachableHostWaitForRetry() throws Exception
	{
		Transport.stop();
		// Removes the working agent, so only the two failing agents built below can take the job.
		Transport agent = Transport.channels.remove(0);
		// Config items are changed only while each agent is built and are restored at once. That
		// gives one agent with a wrong password and one aimed at a port nothing listens on.
		ConfigManager.getItem("ftpPassword").setValue("wrong");
		Transport.addChannel(new FtpReportAgent()); // one the server refuses
		ConfigManager.getItem("ftpPassword").setValue("p");
		ConfigManager.getItem("ftpPort").setValue(Integer.toString(freePort()));
		Transport.addChannel(new FtpReportAgent()); // one to a port where nothing listens
		ConfigManager.getItem("ftpPort").setValue(Integer.toString(ftpPort));
		try {
			DumpWriter w = new DumpWriter(null, "SITE042_<unique>_refused.xml", 'P');
			// Properties 12 and 22 fill the site and type columns that the activity page is
			// checked for below.
			w.setProperty(12, "SITE042");
			w.setProperty(22, "refused report");
			w.write("<report/>");
			w.close();
			Transport.start();
			// Waits until both agents have failed and Transport reports that it is waiting.
			await(() -> Transport.statusText().startsWith("Waiting"));

			assertTrue(Transport.statusText().startsWith("Waiting to retry at"), Transport.statusText());
			assertTrue(DumpWriter.pending(false).contains(w) && new File(w.getField(6)).exists());
			// The job stays queued with its file on disk and an empty agent field.
			assertEquals("", w.getField(3), "no agent took it");
			StringBuffer page = new StringBuffer();
			new TransportActivityCgi(page).render();
			assertTrue(page.indexOf("<p>Waiting to retry at") > 0, page.toString());
			assertTrue(page.indexOf("<tr><td>FTP</td><td>127.0.0.1:" + ftpPort + "/u</td><td>true</td></tr>") > 0, page.toString());
			// 9 B is the size of the file, since "<report/>" is 9 characters long.
			assertTrue(page.indexOf("<td>SITE042</td><td></td><td></td><td></td><td>refused report</td><td>9 B</td>") > 0, page.toString());
			// The unused port shows up in the history as a failed command connection.
			assertTrue(page.indexOf("<td>127.0.0.1</td><td>CONNECT FAIL</td><td>No FTP Command Connection</td>") > 0, page.toString());

			// With the working agent back, a new start sends the waiting job without waiting for
			// the retry time.
			Transport.addChannel(agent);
			Transport.start(); // "Start Transport Activity": tried again at once, through each agent
			await(() -> !DumpWriter.pending(false).contains(w));
			assertTrue(ftpReceived.containsKey(w.getField(4)));
		} finally {
			// Leaves exactly the original agent, whatever the test did to the list.
			Transport.channels.clear();
			Transport.channels.add(agent);
		}
	}
}
