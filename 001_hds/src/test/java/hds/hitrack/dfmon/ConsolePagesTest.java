/*
 * Starts the agent's old web console and, beside it, the new one, each on its own free loopback
 * port, against a temporary directory, and drives them over raw HTTP sockets. The tests cover
 * logon, page rights, device add/modify/delete, configuration forms saved back to HitDFmon.config,
 * mail through a local GreenMail server, transport channels, backup take-over and the central dump
 * and microcode fetch. All tests share the consoles and the static state of ConfigManager,
 * Transport, AppContext and PollControl. Tests that change that state put it back in finally
 * blocks, so the tests do not depend on their order.
 */
package hds.hitrack.dfmon;

import static hds.hitrack.dfmon.MonitorHarness.find;
import static hds.hitrack.dfmon.MonitorHarness.freePort;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.IntStream;
import javax.xml.parsers.DocumentBuilderFactory;

import com.icegreen.greenmail.util.GreenMail;
import devices.HttpDeviceStandIn;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The old console (HttpService) as startThreads starts it, on a free port of 127.0.0.1 with a
 * temporary config, data store and security file and the shipped Documents, asked over HTTP; the
 * new one (NewUiHttpService, FeatureSet "newui") beside it on another free port.
 */
class ConsolePagesTest {

    @TempDir
    static Path dir;
    private static int port;
    private static int newPort;
    /**
     * Mail settings pointing at mail.test with one recipient; posting this sets the email page's
     * fields without reaching any real server.
     */
    private static final String MAIL_FORM = "pageName=baseCfg&cfg_MailUser_smtpUser=&cfg_MailUser_smtpPass=&cfg_MailUser_Destination=mail.test"
            + "&cfg_MailUser_SSLmode=&cfg_MailUser_authMode=&cfg_MailUser_LocalIface=&cfg_MailUser_UserList=ops@mail.test"
            + "&cfg_MailUser_Source=&cfg_MailSubject=&cfg_MailUser_Hello=";
    private static Path config;
    private static MonitorHarness monitor;

    /**
     * Runs once before every test. It sets up the harness with the old console's port, adds two
     * users, and calls HtmlEscaper.init once while new.config (port newPort, FeatureSet newui) is
     * loaded. The main config is reloaded last, so the form saves in the tests write
     * HitDFmon.config.
     */
    @BeforeAll
    static void startConsole() throws Exception {
        port = freePort();
        monitor = new MonitorHarness(dir, "HTMLservicePort = " + port, "HttpsCertRE = .*CN=localhost.*");
        config = dir.resolve("HitDFmon.config");
        // Both users get the same password and field setting; the tests use viewer for the rights
        // checks and clerk for a password change.
        for (String name : List.of("viewer", "clerk")) {
            LogonUserSecurity user = new LogonUserSecurity(name, "view1");
            user.setFieldLong(8, 1);
            SecurityRegistry.saveObject(user);
        }
        HitDFmon.startTime = new java.util.Date();
        HtmlEscaper.init();
        newPort = freePort();
        Path second = Files.write(dir.resolve("new.config"), List.of("HTMLservicePort = " + newPort, "FeatureSet = newui"));
        ConfigManager.setConfigPathAndLoad(second.toString());
        HtmlEscaper.init();
        ConfigManager.setConfigPathAndLoad(config.toString());
    }

    /**
     * Shorthand for a request to the old console's port.
     */
    private static String http(String path, String cookie, String form) throws IOException {
        return http(port, path, cookie, form);
    }

    /** One request; form (if any) is posted. Answers the whole response, headers included. */
    private static String http(int port, String path, String cookie, String form) throws IOException {
        // The request is written by hand and the whole answer is read until the server closes, so
        // a console that kept the connection open would stall here until the 15 s timeout.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(15000);
            // Content-Length uses form.length(): with ISO-8859-1 each char is one byte, so the
            // char count equals the byte count. A cookie string already starting with
            // "Authorization:" (from basic) is sent as its own header; any other string is sent as
            // a Cookie header.
            String req = (form == null ? "GET " : "POST ") + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                    + (cookie == null ? "" : cookie.startsWith("Authorization:") ? cookie + "\r\n" : "Cookie: " + cookie + "\r\n")
                    + (form == null ? "\r\n" : "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: "
                            + form.length() + "\r\n\r\n" + form);
            s.getOutputStream().write(req.getBytes(ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
        }
    }

    /**
     * Posts the old logon form and returns the session cookie ready to send, e.g.
     * "HiTrack1=abc123". find takes the \w+ token after Set-Cookie.
     */
    private static String logon(String user, String password) throws IOException {
        String answer = http("/CGI-LOGON", null, "authType=local&SecretId=" + user + "&pword=" + password + "&ui=old");
        return "HiTrack1=" + find("Set-Cookie: HiTrack1=(\\w+)", answer);
    }

    /**
     * Logs on as admin to the new console and checks that it redirects to /index.html; that
     * console names its session cookie Maryland.
     */
    private static String newLogon() throws IOException {
        String answer = http(newPort, "/CGI-LOGON", null, "authType=local&SecretId=admin&pword=changeme&ui=new");
        assertTrue(answer.contains("Location: /index.html"), answer);
        return "Maryland=" + find("Set-Cookie: Maryland=(\\w+)", answer);
    }

    /**
     * Reads the current cfg_CheckValue from the base configuration form. A check value is refused
     * once it has been used (see CoreRulesTest), so each form post below fetches a fresh one just
     * before posting.
     */
    private static String checkValue(String cookie) throws IOException {
        return find("name=\"cfg_CheckValue\" value=\"(\\d+)\"", http("/baseCfg.jlml", cookie, null));
    }

    @Test
    void logonSummaryThreadsAndRights() throws Exception {
        // Without a cookie, the summary page answers with the logon form.
        assertTrue(http("/CGI-SUMMARY", null, null).contains("CGI-LOGON"), "no session: the logon form");
        assertTrue(http("/CGI-LOGON", null, "authType=local&SecretId=admin&pword=wrong&ui=old")
                .contains("Location: LogonRejected"));
        String admin = logon("admin", "changeme");
        // A ui=new logon sent to the old console still answers with its menu frame.
        assertTrue(http("/CGI-LOGON", null, "authType=local&SecretId=admin&pword=changeme&ui=new").contains("CGI-MENUHEAD"));
        assertTrue(http("/", admin, null).contains("Device Summary"));
        assertTrue(http("/CGI-MENUHEAD", admin, null).contains("CGI-USERMANAGE"));
        assertTrue(http("/CGI-THREADDISPLAY", admin, null).contains("HT01"));
        String layouts = http("/CGI-SHOWLAYOUTS?Display=datastore&Device=hcp", admin, null);
        assertTrue(layouts.contains("<h2>Hcp Tenant</h2>") && layouts.contains("<h2>Hcp Replication</h2>"), layouts);
        String viewer = logon("viewer", "view1");
        // For viewer, the shutdown request only shows the thread page; the next line proves the
        // agent did not start stopping.
        assertTrue(http("/CGI-SHUTDOWN", viewer, null).contains("Thread Activity"));
        assertFalse(HitDFmon.stopping, "only a user who may change the configuration shuts the agent down");
        assertTrue(http("/CGI-DEBUG", viewer, null).contains("Not Allowed"));
    }

    @Test
    void clientsThatSendNothingAreDropped() throws Exception {
        // Each idle socket has a 60 s read timeout, so a console that never dropped a silent
        // client fails the test instead of hanging it.
        List<Socket> idle = new java.util.ArrayList<>();
        try {
            for (int p : List.of(port, port, port, newPort)) { // as many as the console's service threads, and the new console
                idle.add(new Socket(InetAddress.getLoopbackAddress(), p));
                idle.get(idle.size() - 1).setSoTimeout(60000);
            }
            // read() returning -1 means the server closed the connection without sending anything.
            for (Socket s : idle)
                assertEquals(-1, s.getInputStream().read(), "closed by the console");
        } finally {
            for (Socket s : idle)
                s.close();
        }
        // With the idle clients dropped, a normal request is answered again, so the service
        // threads are free.
        assertTrue(http("/CGI-LOGON", null, null).contains("200 OK"));
    }

    @Test
    void newConsoleLogsOnAndAnswersJson() throws Exception {
        assertTrue(http(newPort, "/cgi-summary", null, null).contains("CGI-LOGON"), "no session: the logon form");
        String cookie = newLogon();
        // The page served at /index.html links to the new console's JSON endpoints.
        assertTrue(http(newPort, "/index.html", cookie, null).contains("/cgi-configbase"));
        assertTrue(http(newPort, "/cgi-summary", cookie, null).contains("{\"DeviceSummary\":"));
        assertTrue(http(newPort, "/cgi-securitynames?PARAMALL=snmp", cookie, null).contains("\"public\""), "the security names are listed");
        // find fails when the field is missing, so this call alone asserts that the new console
        // serves the old .jlml form filled in.
        find("name=\"cfg_CheckValue\" value=\"(\\d+)\"", http(newPort, "/CGI-EMAILCFG", cookie, null)); // the .jlml form, filled
        assertTrue(http(newPort, "/cgi-email", cookie, null).contains("{\"EmailSetup\":"), "the email setup data");
    }

    @Test
    void devicesOfSeveralKindsAreAddedModifiedAndDeleted() throws Exception {
        String admin = logon("admin", "changeme");
        // Common device fields; only TYPEID, NAME, IP1 and SERIAL change between the devices added
        // below.
        String form = "LOCATION=lab&GROUP=g&SITE_ID=S1&SERIAL=9123&IP2=&IP3=&IP4=&REALMNAME=&NIC1=-any-&NIC2=-any-"
                + "&SECURITYID=public&TELNETID=&ENABLED=yes&CER=Default";
        // The add page answers with the new device's reference, which is used below for the
        // display, modify and delete requests.
        String sw = find("reference=(\\d+);", http("/CGI-ADD", admin, "SUBMIT=Add&TYPEID=bd&NAME=sw1&IP1=127.0.0.9&" + form));
        http("/CGI-ADD", admin, "SUBMIT=Add&TYPEID=hus&NAME=array1&IP1=127.0.0.10&" + form.replace("9123", "8500"));
        String summary = http("/CGI-SUMMARY", admin, null);
        assertTrue(summary.contains("CGI-BROCADEDISPLAY?REF=" + sw) && summary.contains("CGI-DF850DISPLAY?REF=")
                && summary.contains("<td>8500</td>"), summary);
        // The device added on the old console also shows in the new console's JSON, under its
        // type's display name.
        String json = http(newPort, "/cgi-summary", newLogon(), null);
        assertTrue(json.contains("\"type\":\"Brocade Switch or Director\""), json);
        // Modify posts the full field set with the same REF and renames sw1 to sw2.
        assertTrue(http("/CGI-DELMOD", admin, "SUBMIT=Modify&REF=" + sw + "&TYPEID=bd&NAME=sw2&IP1=127.0.0.9&" + form)
                .contains("Modified"));
        assertTrue(http("/CGI-BROCADEDISPLAY?REF=" + sw, admin, null).contains("sw2"));
        assertTrue(http("/CGI-DELMOD", admin, "SUBMIT=Delete&REF=" + sw + "&TYPEID=bd&NAME=sw2&IP1=127.0.0.9&" + form)
                .contains("Deleted"));
        assertFalse(http("/CGI-SUMMARY", admin, null).contains("sw2"));
        // A reference that no device has gets an error page rather than a failed request.
        assertTrue(http("/CGI-BROCADEDISPLAY?REF=" + Integer.MAX_VALUE, admin, null).contains("Supplied reference was invalid"));
    }

    @Test
    void configurationFormsSave() throws Exception {
        String admin = logon("admin", "changeme");
        // Files.readString decodes UTF-8 and throws on malformed bytes, so the reads of this file
        // below also require that the saves leave the appended Latin-1 line decodable.
        Files.write(config, "# Lab caf\u00e9\n".getBytes(ISO_8859_1), java.nio.file.StandardOpenOption.APPEND); // an editor's comment
        // A stale check value (1) is refused: the answer is the check page and SiteId OLD is not
        // stored.
        assertTrue(http("/CGI-BASECFG", admin, "pageName=baseCfg&cfg_CheckValue=1&cfg_SiteId=OLD").contains("Configuration Check"));
        http("/CGI-BASECFG", admin, "pageName=baseCfg&cfg_SiteId=SITE42&cfg_CheckValue=" + checkValue(admin));
        http("/CGI-EMAILCFG", admin, MAIL_FORM);
        String base = http("/baseCfg.jlml", admin, null);
        assertTrue(base.contains("value=\"SITE42\"") && base.contains("value=\"mail.test\""), base);

        // The time zone page changes the JVM's default zone, so the default is saved here and
        // always put back.
        TimeZone zone = TimeZone.getDefault();
        try {
            http("/CGI-TIMEZONE", admin, "Cfg_TimeZoneName=Asia/Tokyo");
            // Cfg_tzDefault=yes goes back to the host's zone after Tokyo was chosen.
            http("/CGI-TIMEZONE", admin, "Cfg_tzDefault=yes");
            assertEquals(zone.getID(), TimeZone.getDefault().getID(), "the host's zone again");
            assertTrue(http("/CGI-TIMEZONE", admin, "Cfg_TimeZoneName=UTC").contains("value=\"UTC\""));
        } finally {
            TimeZone.setDefault(zone);
        }
        // The polling form's poll_hus=2 is saved as the line "hus:2", which is checked below.
        http("/CGI-DEVPOLLING", admin, "PROCESS=PROCESS&poll_hus=2");
        http("/CGI-DEBUG", admin, "PROCESS=PROCESS&SMTP=on");
        assertTrue(http("/CGI-DEBUG", admin, null).matches("(?s).*name=\"SMTP\"[^>]*checked.*"));
        // Posting the form without SMTP clears the flag that the post above set.
        http("/CGI-DEBUG", admin, "PROCESS=PROCESS");
        // The primary URL is saved to the file, then cleared at the end of this block so that
        // backup checking stays off for the other tests.
        http("/CGI-BACKUP", admin, "cmd=setUrl&CFG_PRIMARY=http://127.0.0.1:9/");
        String saved = Files.readString(config);
        for (String line : List.of("SiteId = SITE42", "TimeZoneName = UTC", "hus:2", "PrimaryUrl = http://127.0.0.1:9/"))
            assertTrue(saved.contains(line), line + " not in " + saved);
        http("/CGI-BACKUP", admin, "cmd=setUrl&CFG_PRIMARY=");

        // the first post selects the user, the next one changes it
        http("/CGI-USERMANAGE", admin, "typelist=2&detail=clerk");
        http("/CGI-USERMANAGE", admin, "typelist=2&detail=clerk&Password=view2&Password_2=view2");
        logon("clerk", "view2");

        // a security object renamed in its detail form stays selected
        http("/CGI-USERMANAGE", admin, "typelist=1");
        http("/CGI-USERMANAGE", admin, "newUser=ro2");
        assertTrue(http("/CGI-USERMANAGE", admin, "detail=ro2&Security_Name=zzro").contains("Detail for SNMP Community 'zzro'"));
    }

    /** GreenMail's SMTP server on a free port of 127.0.0.1, with one account. */
    static GreenMail smtpServer(String address, String user, String password) throws IOException {
        GreenMail mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.setUser(address, user, password);
        mail.start();
        return mail;
    }

    /** Waits up to 10 s until the server holds count messages. */
    static boolean awaitMail(GreenMail mail, int count) throws InterruptedException {
        // Polls every 100 ms, at most 100 times, and returns false if the count is still not
        // reached.
        for (int i = 0; i < 100 && mail.getReceivedMessages().length < count; i++)
            Thread.sleep(100);
        return mail.getReceivedMessages().length >= count;
    }

    /** The "Email" settings as the mail form (/CGI-EMAILCFG) sets them. */
    static String mailForm(GreenMail mail, String password) {
        // The recipient list is separated by ';', and the destination is host:port of the
        // GreenMail server. The password is a parameter so that a test can also post a wrong one.
        return "pageName=baseCfg&cfg_MailUser_smtpUser=mailer&cfg_MailUser_smtpPass=" + password
                + "&cfg_MailUser_Destination=127.0.0.1:" + mail.getSmtp().getPort() + "&cfg_MailUser_SSLmode=None"
                + "&cfg_MailUser_authMode=User/Password&cfg_MailUser_LocalIface=lo:127.0.0.1"
                + "&cfg_MailUser_UserList=ops@mail.test;desk@mail.test&cfg_MailUser_Source=monitor@mail.test"
                + "&cfg_MailSubject=Array+alert&cfg_MailUser_Hello=agent.test";
    }

    @Test
    void testMailReachesTheMailServerAndARefusedLogonIsShown() throws Exception {
        String admin = logon("admin", "changeme");
        GreenMail mail = smtpServer("monitor@mail.test", "mailer", "mpw");
        try {
            http("/CGI-EMAILCFG", admin, mailForm(mail, "mpw"));
            // ref=2 asks for a test mail. Because the mail names no device, it takes the fixed
            // subject checked below.
            String page = http("/CGI-TESTEMAIL?ref=2", admin, null);
            assertTrue(page.contains("<p>Sent Email ID."), page);
            MimeMessage got = mail.getReceivedMessages()[0];
            assertEquals("monitor@mail.test", got.getFrom()[0].toString());
            assertEquals("ops@mail.test, desk@mail.test", got.getHeader("To", ","));
            // GreenMail stores one copy of a message for each recipient, so the two addresses in
            // mailForm give two received messages.
            assertEquals(2, mail.getReceivedMessages().length, "one copy per recipient");
            assertEquals("Acme Remote Ops Monitor Agent Error", got.getSubject(), "a mail of no device takes the fixed subject");

            // Same settings with a wrong password: the server refuses the logon, and the page
            // shows its 535 reply.
            http("/CGI-EMAILCFG", admin, mailForm(mail, "wrong"));
            page = http("/CGI-TESTEMAIL?ref=2", admin, null);
            assertTrue(page.contains("<p>FAILED TO SEND HTML EMAIL: ") && page.contains("535"), page);
        } finally {
            mail.stop();
        }
    }

    @Test
    void transportChannelAddedOnTheConsoleTakesTheNextReportAndStaysAfterARestart() throws Exception {
        String admin = logon("admin", "changeme");
        // The channel list is static and shared, so it is copied here, emptied for this test and
        // restored in finally.
        List<Transport> before = new java.util.ArrayList<>(Transport.channels);
        Transport.channels.clear();
        try (HttpDeviceStandIn upload = new HttpDeviceStandIn(0, 0, Files.createDirectories(dir.resolve("upload")))) {
            // Creates a new http channel. The post below selects it as channel 1 and sets its
            // host, port, user, password and enabled flag, each post with its own fresh check
            // value.
            http("/CGI-BASECFG", admin, "pageName=configDta&submit=create&chaNewType=http&cfg_CheckValue=" + checkValue(admin));
            http("/CGI-BASECFG", admin, "pageName=configDta&CHA-SELECT=1&cfg_httpshost=127.0.0.1&cfg_httpsport=" + upload.getTlsPort()
                    + "&cfg_httpsliface=lo:127.0.0.1&cfg_ftpuser=site42&cfg_ftppass1=pw7&cfg_ftppass2=pw7&cfg_agentbase=1&cfg_enabled=on"
                    + "&cfg_CheckValue=" + checkValue(admin));
            // The report must be sent by the channel created on the console, so the channels are
            // started before the dump is written.
            Transport.startAll();
            DumpWriter w = new DumpWriter(null, "SITE42_<unique>_report.xml", 'P');
            w.write("<report/>");
            w.close();
            // Waits up to 10 s (200 × 50 ms) for the written dump to leave the pending list, which
            // is when it has been handed to the channel.
            for (int i = 0; i < 200 && DumpWriter.pending(false).contains(w); i++)
                Thread.sleep(50);
            assertEquals("HTTPS 127.0.0.1", w.getField(3));
            assertEquals("<report/>", Files.readString(dir.resolve("upload/received/site42/" + w.getField(4))), "sent by PUT");

            String saved = Files.readString(config);
            for (String line : List.of("httpsHost = 127.0.0.1", "httpsPort = " + upload.getTlsPort(), "ftpUserName = site42",
                    "CallHomeEnabled = yes"))
                assertTrue(saved.contains(line), line + " not in " + saved);
            // Clearing the list and the loaded flag, loading the defaults and then the saved file
            // makes initAll rebuild the channels only from the saved settings.
            Transport.channels.clear(); // a restart: the agents come from the settings
            Transport.loaded = false;
            ConfigManager.loadDefaults();
            ConfigManager.setConfigPathAndLoad(config.toString());
            Transport.initAll();
            assertEquals(1, Transport.count());
            assertEquals("127.0.0.1:" + upload.getTlsPort() + "/site42", Transport.getChannel(1).getIdentity());
            assertTrue(Transport.getChannel(1).isEnabled());
        } finally {
            Transport.channels.clear();
            Transport.channels.addAll(before);
        }
    }

    /**
     * Builds a complete Basic Authorization header; http() sends strings that start with
     * "Authorization:" as a header instead of a cookie.
     */
    private static String basic(String userPassword) {
        return "Authorization: Basic " + java.util.Base64.getEncoder().encodeToString(userPassword.getBytes(ISO_8859_1));
    }

    @Test
    void backupChecksInWithItsPrimaryProxiesTheAppAndTakesOverWithAMail() throws Exception {
        String admin = logon("admin", "changeme");
        GreenMail mail = smtpServer("monitor@mail.test", "mailer", "mpw");
        http("/CGI-EMAILCFG", admin, mailForm(mail, "mpw"));
        // the mobile app's account, as its form sets it
        MonitorHarness.credentials(11, "phone", Map.of("Mobile_App_Username", "app", "Mobile_App_Password", "app7"));
        Path answers = Files.createDirectories(dir.resolve("primary"));
        Files.writeString(answers.resolve("CGI-PRIMARY.GET"), "<Primary Type=\"Basic\" SiteID=\"SITE1\"><StartedAt>1</StartedAt></Primary>");
        Files.writeString(answers.resolve("CGI-iAPP.GET"), "HTTP/1.1 200\nStandIn-Basic: app:app7\n\n<HiTrackMonitor SiteID=\"PRIMARY\"/>");
        PollControl.initInstances(); // as runMonitor starts them before the backup poller
        HttpDeviceStandIn primary = new HttpDeviceStandIn(0, answers);
        try {
            // Setting a primary URL makes this agent a backup. The loop below waits up to 5 s for
            // its first check-in with the primary.
            http("/CGI-BACKUP", admin, "cmd=setUrl&CFG_PRIMARY=http://127.0.0.1:" + primary.getPort() + "/");
            for (int i = 0; i < 100 && primary.getRequests().isEmpty(); i++)
                Thread.sleep(50);
            assertTrue(primary.getRequests().get(0).startsWith("GET /CGI-PRIMARY?type=BASIC&callUrl="), primary.getRequests().toString());
            String page = http("/CGI-BACKUP", admin, null);
            assertTrue(page.contains("Backup Waiting On Primary") && page.contains("http://127.0.0.1:" + primary.getPort() + "/"), page);
            // While the primary is alive, the app's request to this agent is answered with the
            // primary's content; wrong credentials get 401 instead.
            assertTrue(http("/CGI-iAPP", basic("app:app7"), null).contains("<HiTrackMonitor SiteID=\"PRIMARY\"/>"), "proxied to the primary");
            assertTrue(http("/CGI-iAPP", basic("app:wrong"), null).startsWith("HTTP/1.1 401"));

            primary.close(); // the primary stops answering: three retries, then the take-over
            // Waits up to 60 s (600 × 100 ms) for the backup to take over after its retries fail.
            for (int i = 0; i < 600 && AppContext.instance.getState() != AppMode.TAKENOVER; i++)
                Thread.sleep(100);
            assertTrue(http("/CGI-BACKUP", admin, null).contains("Primary Dead"));
            // One take-over mail to two recipients gives two stored messages.
            assertTrue(awaitMail(mail, 2), "the take-over mail");
            assertEquals("monitor@mail.test", mail.getReceivedMessages()[0].getFrom()[0].toString());
            assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("Primary Is Dead"));
            // The location is sent URL-encoded (%26, %3C, %3E) as "R&D <lab>". The XML parse below
            // must read back the same text, so the app answer must escape these characters.
            http("/CGI-ADD", admin, "SUBMIT=Add&TYPEID=hus&NAME=array9&IP1=127.0.0.12&LOCATION=R%26D+%3Clab%3E&GROUP=g&SITE_ID=S1"
                    + "&SERIAL=9124&IP2=&IP3=&IP4=&REALMNAME=&NIC1=-any-&NIC2=-any-&SECURITYID=public&TELNETID=&ENABLED=no&CER=Default");
            String app = http("/CGI-iAPP", basic("app:app7"), null);
            assertTrue(app.contains("<HiTrackMonitor SiteID="), "answered here now");
            NodeList listed = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(app.substring(app.indexOf('<')).getBytes(ISO_8859_1))).getElementsByTagName("Device");
            assertTrue(IntStream.range(0, listed.getLength())
                    .anyMatch(i -> ((Element) listed.item(i)).getAttribute("Location").equals("R&D <lab>")), app);
        } finally {
            primary.close();
            // Clears the primary URL and resets the take-over state and pollers so the other tests
            // see a plain agent.
            http("/CGI-BACKUP", admin, "cmd=setUrl&CFG_PRIMARY=");
            AppContext.instance.reset();
            PollControl.disableAll();
            mail.stop();
        }
    }

    @Test
    void centralServerDumpRequestRunsAndMicrocodeIsDownloaded() throws Exception {
        String admin = logon("admin", "changeme");
        String form = "LOCATION=lab&GROUP=g&SITE_ID=S1&SERIAL=HA8001&IP2=&IP3=&IP4=&REALMNAME=&NIC1=-any-&NIC2=-any-"
                + "&SECURITYID=public&TELNETID=&ENABLED=yes&CER=Default";
        http("/CGI-ADD", admin, "SUBMIT=Add&TYPEID=hpe&NAME=server1&IP1=127.0.0.11&" + form);
        Path center = dir.resolve("center");
        for (String f : List.of("HiTrackPoll.svc.PollSites", "HiTrackFS.svc.RequestMicrocode"))
            Files.copy(Path.of(getClass().getResource("/center/" + f).toURI()), Files.createDirectories(center).resolve(f));
        List<Transport> before = new java.util.ArrayList<>(Transport.channels);
        Transport.channels.clear();
        // The downloader stores files under a relative Firmware folder in the working directory,
        // so finally deletes it.
        Path firmware = Path.of("Firmware");
        try (HttpDeviceStandIn server = new HttpDeviceStandIn(0, 0, center)) {
            monitor.trust(server);
            ConfigManager.getItem("CentralDumpAcquisition").setValue("yes");
            ConfigManager.getItem("CallHomeEnabled").setValue("yes");
            ConfigManager.getItem("httpsPort").setValue("443"); // the center is the HTTPS agent's host, here with its port
            Transport.channels.add(new HttpsTransport("127.0.0.1:" + server.getTlsPort()));
            CentralDumpFetch.stop(); // one that an earlier test started sleeps between its polls
            CentralDumpFetch.instance = null;
            CentralDumpFetch.ensureStarted(); // as startThreads starts it: the first poll after 30 s
            String page = "";
            // Polls the status page every 500 ms, up to 45 s in all, because the fetcher's first
            // poll comes 30 s after it starts.
            for (int i = 0; i < 90 && !page.contains("HA8001"); i++) {
                Thread.sleep(500);
                page = http("/CGI-DUMPFETCHSTATUS", admin, null);
            }
            assertTrue(server.getRequests().contains("POST /HiTrackPoll.svc PollSites"), server.getRequests().toString());
            assertTrue(page.contains("HA8001") && page.contains("4711"), page);

            // a microcode request of the poll service, as processPollResponse reads it, handed to the downloader
            XmlNode request = new XmlParser(("<Requests Category=\"MicrocodeUpdate\" ID=\"M1\" Serial=\"HA8001\" DeviceType=\"HPE\" "
                    + "CategorySub1=\"2.1\" CategorySub2=\"micro21\" CategorySub3=\"\" CategorySub4=\"\" Requestor=\"ops\" "
                    + "Message=\"update\" Case=\"4712\"/>").getBytes()).getRoot();
            MicrocodeUpdateRequest micro = new MicrocodeUpdateRequest(request, "CDF");
            Files.createDirectories(firmware.resolve(micro.getAttribute(2))); // the model folder DkcMonitor's step makes
            assertTrue(new MicrocodeDownloader().downloadMicrocode(micro), micro.getAttribute(12));
            assertTrue(server.getRequests().contains("POST /HiTrackFS.svc RequestMicrocode"));
            assertArrayEquals(Files.readAllBytes(Path.of(getClass().getResource("/center/micro.zip").toURI())),
                    Files.readAllBytes(firmware.resolve(micro.getAttribute(2)).resolve("micro21.zip")));
            // the file service unavailable: the download fails and the console shows the failed request
            Files.writeString(center.resolve("HiTrackFS.svc.RequestMicrocode"), "HTTP/1.1 503 Service Unavailable\n\n");
            assertFalse(new MicrocodeDownloader().downloadMicrocode(micro));
            assertTrue(http("/CGI-DUMPFETCHSTATUS", admin, null).contains("Request Failed"));
        } finally {
            CentralDumpFetch.stop();
            Transport.channels.clear();
            Transport.channels.addAll(before);
            ConfigManager.getItem("CentralDumpAcquisition").setValue("no");
            // Removes every javax.net.ssl.trustStore* system property, so later TLS connections in
            // the JVM use the default trust store again.
            System.getProperties().keySet().removeIf(k -> k.toString().startsWith("javax.net.ssl.trustStore"));
            if (Files.exists(firmware)) try (var files = Files.walk(firmware)) {
                // Reverse order deletes files before the folders that hold them, so each folder is
                // empty when it is deleted.
                files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }
}
