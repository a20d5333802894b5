/*
 * Builds an HTML notification email, either for a device report or for one of several monitor
 * events, and sends it to a configured SMTP server through the ipworks Htmlmailer. send() drives
 * the whole flow. loadConfig reads the settings, a static timestamp list enforces a throttle, and
 * the mailer is configured. One builder, chosen by requestCode, writes the body into a
 * StringBuffer; request 0 with a device gives a device report. Each address of the mail server
 * host is then tried in turn through resolveMailServer and sendMessage until one succeeds. The
 * throttle list, the last working address and the SSL/auth settings are static, so all instances
 * share them. statusMessage holds the latest outcome for getStatusMessage.
 */
package hds.hitrack.dfmon;

import ipworks.HTMLImage;
import ipworks.HTMLImageList;
import ipworks.Htmlmailer;
import ipworks.IPWorksException;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TooManyListenersException;

/**
 * Generic (HTML) Alert mailer for (Monitor) notification events.
 */

final class AlertMailer {
    private static final int baseCode = 35000;


    /**
     * Request codes for the AlertMailer(int) constructor. send() switches on the same literal
     * values 1 to 5, and a code of 0 together with a device selects the device report instead.
     */
    private static int TRANSPORT_HISTORY = 1;

    private static int TEST_MAIL = 2;
    private static int DEVICE_NOT_MONITORED = 3;
    private static int PRIMARY_STATUS = 4;
    private static int GROUP_OVERLOADED = 5;

    /**
     * Times in milliseconds of the mails accepted within the throttle window, shared by all
     * instances. Entries are only appended by send(), so the oldest is always at index 0, which
     * lets send() trim expired entries from the head.
     */
    private static List throttleList = new LinkedList();
 
    /**
     * Address through which the most recent successful send went. It is passed to
     * NetworkAddress.selectAddresses on the next send and is updated only on success.
     */
    private static InetAddress sendInterface = null;

    /**
     * Display names indexed by SSL start mode. The default sslStartMode of 3 maps to "None".
     */
    static String[] sslModeNames = { "Automatic", "Implicit", "Explicit",
                                    "None" };
    /**
     * Display names indexed by auth mechanism. Only indices 0, 1, 2 and 6 carry a name. loadConfig
     * resets any configured value above 3, other than 6, to 0.
     */
    static String[] authMechanismNames =
    { "User/Password", "CRAM-MD5", "NTLM", null, null, null, "Kerberos"};

    private Device device;
    private int requestCode;
    /**
     * Latest outcome text. Each failing step overwrites it, and a successful send does too;
     * callers read it through getStatusMessage after send().
     */
    private String statusMessage;

    /**
     * A new Htmlmailer is created on every send(), so no mailer state carries over between sends.
     */
    Htmlmailer mailer;
    /**
     * Built once per send() and reused unchanged for every mail server address that is tried.
     */
    private StringBuffer htmlBody;
    private String fromAddress;
    /**
     * May carry a ":port" suffix. resolveMailServer cuts the suffix off and stores its number in
     * mailPort.
     */
    private String mailServer;
    /**
     * -1 means no explicit port. sendMessage passes the port to the mailer only when it is greater
     * than 0.
     */
    private int mailPort;
    private String recipients;
    private String mailServerHost;
    /**
     * Directory against which the file names of the HTML images are resolved in sendMessage.
     */
    private String htmlDocRoot;
    /**
     * May contain % placeholders. The device body builders replace this field with the expanded
     * text, and sendMessage uses it as the subject only when a device is set.
     */
    private String subjectTemplate;
    /**
     * Set through setBodyText. It is the lead text of the custom-body footers and the polling
     * group name in the overloaded body.
     */
    private String bodyText;

    /**
     * Millisecond time taken in loadConfig. It serves both as the message id and as the "Generated
     * at" time in every body, so all parts of one mail show the same moment.
     */
    private long messageId;

    private InetAddress currentAddress;

    /**
     * Defaults allow at most 20 mails per 30 minutes. loadConfig may replace both values on every
     * send, and a count of 0 or less turns the throttle off.
     */
    private static int throttleCount = 20;
    private static int throttleMinutes = 30;

    /**
     * Static SMTP security settings. Each loadConfig overwrites them, so the last configuration
     * read applies to every instance.
     */
    private static int sslStartMode = 3;
    private static int authMechanism = 0;
    private static String mailUser = "";
    private static String mailPassword = "";
    /**
     * Value for the SMTP HELLO name. sendMessage skips it when it is empty or equals "<blank>"
     * (case-insensitively).
     */
    private String helloName;


    /**
     * Device constructor. requestCode 0 makes send() build the device report.
     */
    AlertMailer(Device dev) {
        device = dev;
        requestCode = 0;
        statusMessage = "Not Started";
        currentAddress = null;
    }

    /**
     * Event constructor with no device. Request 3 renders a device detail page from the device
     * field, so for that request a device is supplied through setDevice before send().
     */
    AlertMailer(int request) {
        device = null;
        requestCode = request;
        statusMessage = "Not Started";
        currentAddress = null;
    }

    /**
     * Attaches a MailEventListener bound to this mailer instance. If the listener is refused, the
     * status is set and false is returned, and send() then stops before any address is tried.
     */
    private boolean registerEventListener() {
        try {
            mailer.addHtmlmailerEventListener(new MailEventListener(this));
        }
        catch (TooManyListenersException e) {
            Logger.log(35613, "TOO MANY LISTENERS !");
            statusMessage = "Too Many Listeners - Email Failed";
            return false;
        }
        return true;
    }

    final void setBodyText(String text) { bodyText = text; }

    /**
     * messageId is set before anything else so that every builder called later stamps the same
     * time, even when the configuration step fails.
     */
    private boolean loadConfig() {
        messageId = new Date().getTime();
        try {
            EmailSecurity e = (EmailSecurity) SecurityRegistry.get("Email");
            // Text fields of the "Email" security entry, selected by field index and stored into
            // the matching members.
            fromAddress = e.getFieldText(8);

            mailServer = e.getFieldText(3);
            recipients = e.getFieldText(7);
            mailServerHost = e.getFieldText(6);
            htmlDocRoot = ConfigManager.getString("HTMLDocRoot");
            subjectTemplate = e.getFieldText(9);

            // The throttle limits are re-read on every send. A missing key keeps the current
            // static value, which begins at the defaults above.
            throttleCount = ConfigManager.getIntOrDefault(
                                        "MAILUSER_THROTTLECOUNT", throttleCount);
            throttleMinutes = ConfigManager.getIntOrDefault(
                                        "MAILUSER_THROTTLEMINS", throttleMinutes);

            sslStartMode = (int) e.getFieldNumber(4);
            authMechanism = (int) e.getFieldNumber(5);
            // Keeps the mechanism within 0 to 3 or 6. For example, a configured 5 becomes 0 and a
            // configured 6 stays 6.
            if (authMechanism > 3 && authMechanism != 6) {
            	authMechanism = 0;
            }
            mailUser = e.getFieldText(1);
            mailPassword = e.getFieldText(2);
            helloName = e.getFieldText(10);
        }
        catch (ConfigException ce) {
            Logger.log(35601, "(EmailUser) FAILED TO CONFIGURE");
            statusMessage = "Failed to Configure";
            return false;
        }
        // A blank from address or recipient list stops the send, even when the configuration
        // loaded.
        if (fromAddress.trim().length() <= 0 || recipients.trim().length() <= 0) {
            statusMessage = "No Server or Mail Receipients defined";
            return false;
        }
        return true;
    }

    /**
     * The heading depends on the application state: taken over, recovered, or otherwise the
     * state's own text. BackupPage then renders further content into the same buffer after the
     * timestamp line.
     */
    private boolean buildPrimaryStatus(StringBuffer body) {
        switch (AppContext.instance.getState()) {
        case TAKENOVER:
            body.append("<h2>Primary Is Dead</h2>");
            body.append("<p>This email has been generated because the configured");
            body.append(" Primary Monitor is not responding.");
            break;
        case RECOVERED:
            body.append("<h2>Primary Has Recovered</h2>");
            body.append("<p>This email has been generated because the configured");
            body.append(" Primary Monitor is now responding again.");
            body.append("<br>This is now a Backup Monitor.");
            break;
        default:
            body.append("<h2>" + AppContext.instance.getState() + "</h2>");
        }
        body.append("<br>Generated at: \t<strong>");
        body.append(StringUtil.format(new Date(messageId),
                                                    StringUtil.FORMAT_DATE_TIME));
        body.append(";   id: " + messageId);
        body.append("</strong>\n</p>\n");

        BackupPage bay = new BackupPage(body);
        bay.render();
        return true;
    }

    /* ----------------------------------------------------------------------
        Build an HTML email detailing significant information on the current
        Transport Failure.
    ---------------------------------------------------------------------- */

    private static boolean buildTransportFailure(StringBuffer body) {
        // Writes the body as preformatted text. Each line ends in \n, and the whole block sits
        // inside one <pre>.
        body.append("<h2>Transport Failure</h2>\n");
        body.append("<p><pre>\n");
        body.append("This email has been generated because a data transfer (transport) to Acme has failed.\n\n");
        body.append("Please determine and correct the cause of this failure and restart the transport process,\nusing the 'Transport History' menu button.\n\n");
        body.append("The following transports are configured, and will be used in the following order:\n");
        // -----------------------------------------------------------------
        // Browse the defined (usable) transports
        // -----------------------------------------------------------------
        for (int i = 1; i <= Transport.count(); ++i) {
            Transport agent = Transport.get(i);
            if (agent != null) {
                body.append(agent.describe());
            }
            else {
                body.append("Agent [" + i + "] missing");
            }
            body.append("\n");
        }
        body.append("\n");

        // Pending count with code 'I'. Exactly one uses singular wording, more than one uses the
        // plural, and zero adds nothing.
        int nrIncidents = DumpWriter.countPending('I');
        if (nrIncidents > 0) {
            if (nrIncidents == 1) {
                body.append("THERE IS 1 INCIDENT REPORT AWAITING TRANSPORT.\n");
            }
            else {
                body.append("THERE ARE " + nrIncidents + " INCIDENT REPORTS AWAITING TRANSPORT.\n");
            }
            body.append("Acme has not yet been notified of these incidents and the transport failure must be corrected before Acme is aware of these issues.\n\n");
        }

        int nrPeriodics = DumpWriter.countPending('P');
        if (nrPeriodics > 0) {
            body.append("There are " + nrPeriodics + " Periodic Reports awaiting Transport.\n\n");
        }

        // -----------------------------------------------------------------
        // Identify a Report that is awaiting transport.
        // -----------------------------------------------------------------

        String[] nmFields = new String[] { "Time", "Site Id.", "Serial Nr.",
                                "Name", "Location", "Report Type", "Size" };
        // Field ids matching nmFields position by position and passed to rpt.getField. The longest
        // label, "Report Type", is 11 characters, so "Time" is followed by ": " and then 7 spaces
        // to line the values up.
        int[] valFields = new int[] {2, 12, 11, 8, 7, 22, 21 };
        int maxLen = 0;
        for (int i = 0; i < 7; ++i) {
            if (nmFields[i].length() > maxLen) {
                maxLen = nmFields[i].length();
            }
        }
        // The argument tells DumpWriter.pending whether incidents are pending. Only the first
        // entry of the returned list is described.
        List reportsToSend = DumpWriter.pending(nrIncidents > 0);
        DumpWriter rpt = (DumpWriter) reportsToSend.get(0);
        if (rpt != null) {
            body.append("The report currently awaiting transport is for:\n");
            for (int i = 0; i < 7; ++i) {
                body.append(nmFields[i]);
                body.append(": ");
                for (int sp = nmFields[i].length(); sp < maxLen; ++sp)
                    body.append(' ');
                body.append(rpt.getField(valFields[i]));
                body.append('\n');
            }
            body.append('\n');
        }

        body.append("</pre></p>\n");
        return true;
    }

    /**
     * Writes the fixed explanation and the timestamp line, then lets TransportActivityCgi render
     * its content into the same buffer.
     */
    private boolean buildTransportHistory(StringBuffer body) {
        body.append("<h2>Transport History</h2>\n");
        body.append("<p>This email has been generated because a data transfer");
        body.append(" (transport) to Acme has failed.");
        body.append("<br>Please determine and correct the cause of this failure");
        body.append(" and restart the transport process, usng the Administrator");
        body.append(" account and the 'Transport History' menu button.</p>");
        body.append("<p>If there are any entries in the 'Incident Reports' table");
        body.append(" then those device errors have not been sent to Acme. ");
        body.append("<br>Generated at: \t<strong>");
        body.append(StringUtil.format(new Date(messageId),
                                                    StringUtil.FORMAT_DATE_TIME));
        body.append(";   id: " + messageId);
        body.append("</strong>\n</p>\n");

        TransportActivityCgi tac = new TransportActivityCgi(body);
        tac.render();
        return true;
    }
    
    /**
     * send() uses this variant for request 1. It writes the same text and activity page as
     * buildTransportHistory.
     */
    private boolean buildTransportHistoryLocal(StringBuffer body) {
        body.append("<h2>Transport History</h2>\n");
        body.append("<p>This email has been generated because a data transfer");
        body.append(" (transport) to Acme has failed.");
        body.append("<br>Please determine and correct the cause of this failure");
        body.append(" and restart the transport process, usng the Administrator");
        body.append(" account and the 'Transport History' menu button.</p>");
        body.append("<p>If there are any entries in the 'Incident Reports' table");
        body.append(" then those device errors have not been sent to Acme. ");
        body.append("<br>Generated at: \t<strong>");
        body.append(StringUtil.format(new Date(messageId),
                                                    StringUtil.FORMAT_DATE_TIME));
        body.append(";   id: " + messageId);
        body.append("</strong>\n</p>\n");

        TransportActivityCgi tac = new TransportActivityCgi(body);
        tac.render();
        return true;
    }

    /**
     * First expands the subject template. Each % is followed by optional decimal digits, which
     * give a maximum width, and then one letter: n, l, t, i, j, d or m. Any other character after
     * the % gives a literal "%" and is itself dropped. For example, "%8n on %d" with the device
     * name "ArrayStorage01" becomes "ArraySto on " followed by the date. The width only truncates
     * and never pads.
     */
    private boolean buildDeviceTestMessage(StringBuffer body) {

        if (subjectTemplate != null && subjectTemplate.length() > 0) {
            StringBuilder b = new StringBuilder();
            int pos = 0;
            while (pos <  subjectTemplate.length()) {
                char ch = subjectTemplate.charAt(pos++);
                if (ch == '%') {
                    int length = 0;
                    String v = null;
                    while (v == null) {
                        ch = subjectTemplate.charAt(pos++);
                        if (ch >= '0' && ch <= '9') {
                            // Width digits accumulate as a decimal number, so "%12n" gives a width
                            // of 12.
                            length = length * 10 + (ch - '0');
                            continue;
                        }
                        switch (ch) {
                        case 'n':       // device name
                            v = device.getFieldString(0);
                            break;
                        case 'l':       // device location
                            v = device.getFieldString(1);
                            break;
                        case 't':       // report trigger
                            v = device.getFieldString(6);
                            break;
                        case 'i':       // device primary IP address
                            v = device.getFieldValue("IP1");
                            break;
                        case 'j':       // device secondary IP address
                            v = device.getFieldValue("IP2");
                            break;
                        case 'd':       // message date
                            v = StringUtil.format(new Date(messageId),
                                                StringUtil.FORMAT_DATE);
                            break;
                        case 'm':       // message time
                            v = StringUtil.format(new Date(messageId),
                                                StringUtil.FORMAT_TIME);
                            break;
                        default:
                            v = "%";
                            break;
                        }
                    }
                    // A width of 0, meaning no digits were given, leaves the value at full length.
                    if (length > 0 && v.length() > length) {
                        v = v.substring(0, length);
                    }
                    b.append(v);
                    continue;
                }
                b.append(ch);
            }
            subjectTemplate = b.toString();
        }
        // A trigger field equal to "user request", in any letter case, marks the mail as a test.
        boolean isTest = device.getFieldString(6).equalsIgnoreCase("user request");
        if (isTest) {
          body.append("<h2>Device Email Test Message</h2>\n");
        }
        else {
          body.append("<h2>Device Report Generated</h2>\n");
        }
        body.append(StringUtil.format("<p>Mail Message ID: \t<strong>%s</strong>\n",
                      new Object[] { messageId }));
        body.append(StringUtil.format("<br>Generated at: \t<strong>%s</strong></p>\n",
                      new Object[] { StringUtil.format(new Date(messageId),
                                        StringUtil.FORMAT_DATE_TIME) }));

        body.append("<p>This device is reporting the following:</p>\n");

        // Appends the aligned table of device fields described at appendDeviceDetails.
        appendDeviceDetails(body);

        return true;
    }

    /**
     * Writes the header with the trigger and id, expands the subject template in the same way as
     * buildDeviceTestMessage, and then picks a page class from the device status bits. The chosen
     * page renders into the same buffer.
     */
    private boolean buildReportGeneration(StringBuffer body) {
        body.append("<h2>Report Generation</h2>\n");
        body.append("<p>Report Trigger: \t<strong>");
        body.append(StringUtil.escapeHtml(device.getFieldString(6)));
        body.append("</strong>\n");
        body.append("<br>Mail Message ID: \t<strong>");
        body.append(messageId);
        body.append("</strong>\n");
        body.append("<br>Generated at: \t<strong>");
        body.append(StringUtil.format(new Date(messageId),
                                                    StringUtil.FORMAT_DATE_TIME));
        body.append("</strong>\n</p>\n");

        CgiPage reportPage = null;

        if (subjectTemplate != null && subjectTemplate.length() > 0) {
            StringBuilder b = new StringBuilder();
            int pos = 0;
            while (pos <  subjectTemplate.length()) {
                char ch = subjectTemplate.charAt(pos++);
                if (ch == '%') {
                    int length = 0;
                    String v = null;
                    while (v == null) {
                        ch = subjectTemplate.charAt(pos++);
                        if (ch >= '0' && ch <= '9') {
                            length = length * 10 + (ch - '0');
                            continue;
                        }
                        switch (ch) {
                        case 'n':       // device name
                            v = device.getFieldString(0);
                            break;
                        case 'l':       // device location
                            v = device.getFieldString(1);
                            break;
                        case 't':       // report trigger
                            v = device.getFieldString(6);
                            break;
                        case 'i':       // device primary IP address
                            v = device.getFieldValue("IP1");
                            break;
                        case 'j':       // device secondary IP address
                            v = device.getFieldValue("IP2");
                            break;
                        case 'd':       // message date
                            v = StringUtil.format(new Date(messageId),
                                                StringUtil.FORMAT_DATE);
                            break;
                        case 'm':       // message time
                            v = StringUtil.format(new Date(messageId),
                                                StringUtil.FORMAT_TIME);
                            break;
                        default:
                            v = "%";
                            break;
                        }
                    }
                    if (length > 0 && v.length() > length) {
                        v = v.substring(0, length);
                    }
                    b.append(v);
                    continue;
                }
                b.append(ch);
            }
            subjectTemplate = b.toString();
        }

        // The bits 0xf000 select the family and the bits 0xff0 select the sub-type. For example,
        // 0x3070 gives family 0x3000 (12288) and sub-type 0x070 (112), which leads to
        // Cb500DumpPage.
        int typeCode = device.getStatusBits();
        if ((typeCode & 0xf000) == 4096) {
            switch (typeCode & 0xff0) {
                case 192:
                    reportPage = new ArrayDetailPage(body, device);
                    break;
                case 208:
                    reportPage = new DeviceStatusPage(body, device);
                    break;
            }
        }
        else if ((typeCode & 0xf000) == 16384) {
            switch (typeCode & 0xff0) {
            case 16:
                reportPage = new VspGSeriesDevice(body, device);
                break;
            case 32:
                reportPage = new VspE990Device(body, device);
                break;
            }
        }
        else if ((typeCode & 0xf000) == 12288) {
            switch (typeCode & 0xff0) {
            case 16:
                reportPage = new HardwareReportPage(body, device);
                break;
            case 48:
                reportPage = new HdiDetailReport(body, device);
                break;
            case 80:
                reportPage = new HpeDetailPage(body, device);
                break;
            case 96:
                reportPage = new DevicePage(body, device);
                break;
            case 112:
                reportPage = new Cb500DumpPage(body, device);
                break;
            case 128:
                reportPage = new SmuDumpPage(body, device);
                break;
            case 160:
                reportPage = new UcpDirectorPage(body, device);
                break;
            case 176:
                reportPage = new DeviceHtmlPage(body, device);
                break;
            case 192:
                reportPage = new HppDeviceReport(body, device);
                break;
            case 240:
                reportPage = new DeviceReport(body, device);
                break;
            case 256:
                reportPage = new AutomatorDetailPage(body, device);
                break;
            case 272:
                reportPage = new HcpCsDetailReport(body, device);
                break;
            case 368:
                reportPage = new Cr220ChassisPage(body, device);
                break;
            case 384:
                reportPage = new HnasServerPage(body, device);
                break;
            case 624:
                reportPage = new Cb2500DumpPage(body, device);
                break;
            default:
                reportPage = new FaultReportPage(body, device);
            }
        }
        else {
            // Any family other than the three above is treated as a FibreDevice, and the device is
            // cast accordingly. Sub-types 16 and 528 share the same page.
            switch (typeCode & 0xff0) {
                case 16:
                case 528:
                    reportPage = new BrocadeDisplayPage(body,
                                                (FibreDevice) device);
                    break;
                case 32:
                    reportPage = new CiscoDeviceDetailPage(body,
                                                (FibreDevice) device);
                    break;
                case 176:
                    reportPage = new BladeDisplayPage(body,
                                                (FibreDevice) device);
                    break;
                case 272:
                    reportPage = new FcDisplayPage(body,
                                                (FibreDevice) device);
                    break;
                case 432:
                    reportPage = new IoeuDisplayPage(body,
                                                (FibreDevice) device);
                    break;
                case 448:
                    reportPage = new QuantaDisplayPage(body,
                                                (FibreDevice) device);
                    break;
                case 624:
                    reportPage = new SystemReportPage(body,
                                                (FibreDevice) device);
                    break;
                case 1136:
                    reportPage = new AnywhereDisplayReport(body,
                                                (FibreDevice) device);
                    break;
                default:
                    // An unknown sub-type in this branch sets the status with the sub-type in
                    // octal, logs it, and returns false.
                    statusMessage = "Invalid Device Type: "
                                                + StringUtil.toRadix((device.getStatusBits() & 0xff0), 8)
                                                + " for Device "
                                                + device.getFieldString(-2);
                    Logger.log(35503, statusMessage);
                    return false;
            }
        }
        reportPage.render();
        return true;
    }

    /**
     * send() uses this builder for request 0. It writes the same header and expands the subject
     * template in the same way as buildReportGeneration. Every status-bit combination without a
     * page ends in the single null check below, which stops the send.
     */
    private boolean buildDeviceReport(StringBuffer body) {
        body.append("<h2>Report Generation</h2>\n");
        body.append("<p>Report Trigger: \t<strong>");
        body.append(StringUtil.escapeHtml(device.getFieldString(6)));
        body.append("</strong>\n");
        body.append("<br>Mail Message ID: \t<strong>");
        body.append(messageId);
        body.append("</strong>\n");
        body.append("<br>Generated at: \t<strong>");
        body.append(StringUtil.format(new Date(messageId),
                                                    StringUtil.FORMAT_DATE_TIME));
        body.append("</strong>\n</p>\n");

        CgiPage reportPage = null;

        if (subjectTemplate != null && subjectTemplate.length() > 0) {
            StringBuilder b = new StringBuilder();
            int pos = 0;
            while (pos <  subjectTemplate.length()) {
                char ch = subjectTemplate.charAt(pos++);
                if (ch == '%') {
                    int length = 0;
                    String v = null;
                    while (v == null) {
                        // If a % is the last character of the template, the end of the text reads
                        // as '%', so the template ends with a literal "%".
                        ch = pos < subjectTemplate.length() ? subjectTemplate.charAt(pos++) : '%';
                        if (ch >= '0' && ch <= '9') {
                            length = length * 10 + (ch - '0');
                            continue;
                        }
                        switch (ch) {
                        case 'n':       // device name
                            v = device.getFieldString(0);
                            break;
                        case 'l':       // device location
                            v = device.getFieldString(1);
                            break;
                        case 't':       // report trigger
                            v = device.getFieldString(6);
                            break;
                        case 'i':       // device primary IP address
                            v = device.getFieldValue("IP1");
                            break;
                        case 'j':       // device secondary IP address
                            v = device.getFieldValue("IP2");
                            break;
                        case 'd':       // message date
                            v = StringUtil.format(new Date(messageId),
                                                StringUtil.FORMAT_DATE);
                            break;
                        case 'm':       // message time
                            v = StringUtil.format(new Date(messageId),
                                                StringUtil.FORMAT_TIME);
                            break;
                        default:
                            v = "%";
                            break;
                        }
                    }
                    if (length > 0 && v.length() > length) {
                        v = v.substring(0, length);
                    }
                    b.append(v);
                    continue;
                }
                b.append(ch);
            }
            subjectTemplate = b.toString();
        }

        // Example for the first family: 0x10D0 gives family 4096 and sub-type 0xD0 (208), which
        // leads to DeviceStatusPage. A sub-type not listed here leaves reportPage null.
        int typeCode = device.getStatusBits();
        if ((typeCode & 0xf000) == 4096) {
            switch (typeCode & 0xff0) {
                case 192:
                    reportPage = new ArrayDetailPage(body, device);
                    break;
                case 208:
                    reportPage = new DeviceStatusPage(body, device);
                    break;
            }
        }
        else if ((typeCode & 0xf000) == 16384) {
            switch (typeCode & 0xff0) {
            case 16:
                reportPage = new VspGSeriesDevice(body, device);
                break;
            case 32:
                reportPage = new VspE990Device(body, device);
                break;
            }
        }
        else if ((typeCode & 0xf000) == 12288) {
            switch (typeCode & 0xff0) {
            case 16:
                reportPage = new HardwareReportPage(body, device);
                break;
            case 48:
                reportPage = new HdiDetailReport(body, device);
                break;
            case 80:
                reportPage = new HpeDetailPage(body, device);
                break;
            case 96:
                reportPage = new DevicePage(body, device);
                break;
            case 112:
                reportPage = new Cb500DumpPage(body, device);
                break;
            case 128:
                reportPage = new SmuDumpPage(body, device);
                break;
            case 160:
                reportPage = new UcpDirectorPage(body, device);
                break;
            case 176:
                reportPage = new DeviceHtmlPage(body, device);
                break;
            case 192:
                reportPage = new HppDeviceReport(body, device);
                break;
            case 240:
                reportPage = new DeviceReport(body, device);
                break;
            case 256:
                reportPage = new AutomatorDetailPage(body, device);
                break;
            case 272:
                reportPage = new HcpCsDetailReport(body, device);
                break;
            case 368:
                reportPage = new Cr220ChassisPage(body, device);
                break;
            case 384:
                reportPage = new HnasServerPage(body, device);
                break;
            case 624:
                reportPage = new Cb2500DumpPage(body, device);
                break;
            default:
                reportPage = new FaultReportPage(body, device);
            }
        }
        else {
            // Example for the fibre branch: 0x2210 has family 0x2000, which matches none of the
            // three families above, and sub-type 0x210 (528), which leads to BrocadeDisplayPage.
            switch (typeCode & 0xff0) {
                case 16:
                case 528:
                    reportPage = new BrocadeDisplayPage(body,
                                                (FibreDevice) device);
                    break;
                case 32:
                    reportPage = new CiscoDeviceDetailPage(body,
                                                (FibreDevice) device);
                    break;
                case 176:
                    reportPage = new BladeDisplayPage(body,
                                                (FibreDevice) device);
                    break;
                case 272:
                    reportPage = new FcDisplayPage(body,
                                                (FibreDevice) device);
                    break;
                case 432:
                    reportPage = new IoeuDisplayPage(body,
                                                (FibreDevice) device);
                    break;
                case 448:
                    reportPage = new QuantaDisplayPage(body,
                                                (FibreDevice) device);
                    break;
                case 624:
                    reportPage = new SystemReportPage(body,
                                                (FibreDevice) device);
                    break;
                case 1136:
                    reportPage = new AnywhereDisplayReport(body,
                                                (FibreDevice) device);
                    break;
                default:
                    break;
            }
        }
        // No page for the type: the rejected sub-type is logged in octal, so sub-type 80 (0x50)
        // is reported as "120".
        if (reportPage == null) {
            statusMessage = "Invalid Device Type: "
                                        + StringUtil.toRadix((device.getStatusBits() & 0xff0), 8)
                                        + " for Device "
                                        + device.getFieldString(-2);
            Logger.log(35503, statusMessage);
            return false;
        }
        // The page was constructed with body, so rendering appends the report directly to the mail
        // body.
        reportPage.render();
        return true;
    }

    /**
     * Takes bodyText, adds the id and time, and makes the result the footer of a DeviceDetailPage.
     * bodyText must be set first, because new StringBuilder(String) throws on null.
     */
    private boolean buildCustomBody(StringBuffer body) {
        StringBuilder b = new StringBuilder(bodyText);
        b.append("<p>Mail Message ID: \t<strong>");
        b.append(messageId);
        b.append("</strong>\n");
        b.append("<br>Generated at: \t<strong>");
        b.append(StringUtil.format(new Date(messageId),
                                                    StringUtil.FORMAT_DATE_TIME));
        b.append("</strong>\n</p>\n");

        DeviceDetailPage dp = new DeviceDetailPage(body, device);
        dp.setFooter(b.toString());
        dp.render();
        return true;
    }

    /**
     * Field 5 of the device supplies the error text that explains why the device is not monitored.
     */
    private boolean buildDeviceNotMonitored(StringBuffer body) {
        body.append("<h2>Device Not Monitored</h2>\n");
        body.append(StringUtil.format("<p>Mail Message ID: \t<strong>%s</strong>\n",
                      new Object[] { messageId }));
        body.append(StringUtil.format("<br>Generated at: \t<strong>%s</strong></p>\n",
                      new Object[] { StringUtil.format(new Date(messageId),
                                        StringUtil.FORMAT_DATE_TIME) }));
        body.append(StringUtil.format("<p>This device has been marked <strong>Not Monitored</strong> due to the following error: <strong>%s</strong></p>\n",
                    new Object[] { device.getFieldString(5) }));

        appendDeviceDetails(body);
        return true;
    }

    /**
     * send() uses this builder for request 3. It gives the same layout as buildCustomBody:
     * bodyText plus the id and time as the footer of the device detail page.
     */
    private boolean buildCustomBodyAlt(StringBuffer body) {
        StringBuilder b = new StringBuilder(bodyText);
        b.append("<p>Mail Message ID: \t<strong>");
        b.append(messageId);
        b.append("</strong>\n");
        b.append("<br>Generated at: \t<strong>");
        b.append(StringUtil.format(new Date(messageId),
                                                    StringUtil.FORMAT_DATE_TIME));
        b.append("</strong>\n</p>\n");

        DeviceDetailPage dp = new DeviceDetailPage(body, device);
        dp.setFooter(b.toString());
        dp.render();
        return true;
    }

/**
 * bodyText supplies the polling group name. The LoadPage text output is wrapped in <pre> so that
 * its layout survives in the HTML.
 */
private boolean buildOverloadedBody(StringBuffer body) {
        body.append("<h2>Polling Group is Overloaded</h2>");
        body.append("<p>The Polling Group - ");
        body.append(bodyText);
        body.append(" is unable to poll any devices.<br>" +
                    "Please check for overload conditions, and if the overload " +
                    "condition is not cleared then restart the Monitor.</p>");
        body.append("<p>Generated at: \t<strong>");
        body.append(StringUtil.format(new Date(messageId),
                                                    StringUtil.FORMAT_DATE_TIME));
        body.append(";   id: " + messageId);
        body.append("</strong>\n</p>\n");

        body.append("<pre>");
        (new LoadPage(body)).writeTextPage();
        body.append("</pre>\r\n");
        return true;
    }

    /**
     * Fixed body with only the timestamp and id, used for request 2.
     */
    private boolean buildTestMail(StringBuffer body) {
        body.append("<h2>Acme Remote Ops Monitor Agent Test Mail</h2>\n");
        body.append("<p>This email has been generated as a test for Remote Ops Monitor Agent's");
        body.append(" email facility.</p>");
        body.append("<p>Generated at: \t<strong>");
        body.append(StringUtil.format(new Date(messageId),
                                                    StringUtil.FORMAT_DATE_TIME));
        body.append(";   id: " + messageId);
        body.append("</strong>\n</p>\n");
        return true;
    }

    final String getStatusMessage() { return statusMessage; }

    /**
     * The order matters. Configuration comes first because it supplies messageId and the throttle
     * limits. The throttle check comes next, before any mailer work. Then come mailer setup, the
     * body, the event listener and the send loop. Every early return leaves the reason in
     * statusMessage, except a throttled mail, which is only logged.
     */
    final void send() {

        if (!loadConfig()) return;

        //  Check for the Mail throttle
        //
        Long now = new Date().getTime();
        Long cutOff = now - (throttleMinutes * 60L * 1000L);
        // The extra diagnostic log lines throughout send and sendMessage are written only when
        // ConfigManager.hasFlags(32) is true.
        if (ConfigManager.hasFlags(32)) {
            if (throttleList.size() <= 0) {
                Logger.log(35415, "No Entries in Throttle List");
            }
            else {
                Logger.log(35416, "Oldest Throttle Entry at "
                        + StringUtil.format(new Date((Long) throttleList.get(0)),
                                    StringUtil.FORMAT_LOG_TIME)
                        + " of "
                        + throttleList.size() + " entries");
                Logger.log(35417, "Delete Entries Before "
                        + StringUtil.format(new Date(cutOff),
                                    StringUtil.FORMAT_LOG_TIME));
            }
        }
        // Drops expired entries from the head. This works because entries are appended in time
        // order.
        while (throttleList.size() > 0 && (Long)throttleList.get(0) < cutOff) {
            throttleList.remove(0);
        }
        // With a count of 20, a 21st mail within the window is dropped and only logged. A
        // throttled mail adds no timestamp, so throttled mails do not keep the window open.
        if (throttleCount > 0 && throttleList.size() >= throttleCount) {
            Logger.log(35514, "Mail msgId " + messageId + " has been throttled");
            return; // already sent too many mails in the (current) throttle period
        }
        // The time is recorded before the body is built or any address is tried, so a mail that
        // later fails still counts toward the throttle.
        throttleList.add(now);

        //  Build the mail content
        //

        mailer = new Htmlmailer();

        // The runtime license key comes from ConfigManager.buildKey(1).
        mailer.setRuntimeLicense(ConfigManager.buildKey(1));

        // An IPWorksException while applying the SSL or auth settings stops the send before any
        // body is built.
        try {
            mailer.setSSLStartMode(sslStartMode);
            mailer.setAuthMechanism(authMechanism);
            mailer.setUser(mailUser);
            mailer.setPassword(mailPassword);
        }
        catch (IPWorksException e) {
            statusMessage = "Failed to initiate Email: " + e;
            return;
        }

        htmlBody = new StringBuffer();
        // A requestCode of 0 without a device reaches the switch default and is reported as
        // "Invalid request code: 0".
        if (requestCode == 0 && device != null) {
            if (!buildDeviceReport(htmlBody)) return;
        }
        else switch (requestCode) {
            case 1:     // transport history
                buildTransportHistoryLocal(htmlBody);
                break;

            case 2:     // test mail
                buildTestMail(htmlBody);
                break;

            case 3:     // device not monitored
                buildCustomBodyAlt(htmlBody);
                // Sets a fixed subject. sendMessage uses it only when a device is set; without
                // one, the generic error subject is used.
                subjectTemplate = "Device Not Monitored";
                break;

            case 4:     // primary monitor status
                buildPrimaryStatus(htmlBody);
                break;

            case 5:     // polling group overloaded
                buildOverloadedBody(htmlBody);
                break;

            default:
                statusMessage = "Invalid request code: " + requestCode;
                return;
        }

        //  Register the mailer event listener;
        //    return if we can't
        //
        if (!registerEventListener()) return;

        //  Loop over the Mail Server addresses until we get one that
        //    sends the mail.
        //
        boolean sent = false;
        // The loop stops at the first address that sends. If selectAddresses returns no addresses,
        // sent stays false and the final log line records the current status.
        InetAddress[] mailServerAddrs = NetworkAddress.selectAddresses(mailServerHost, sendInterface);
        for (int i = 0; !sent && i < mailServerAddrs.length; ++i) {
            currentAddress = mailServerAddrs[i];
            resolveMailServer();
            // The assignment inside the condition records the result. A success remembers the
            // address, in static state, for the next send().
            if (sent = sendMessage()) {
                sendInterface = currentAddress;
            }
            if (!sent && ConfigManager.hasFlags(32)) {
                Logger.log(35412, "Send Via Interface "
                                + currentAddress.getHostAddress()
                                + " Failed: " + statusMessage);
            }
        }
        // Only the final failure is logged unconditionally, with the status from the last attempt.
        if (!sent) {
            Logger.log(35608, statusMessage);
        }
        return;
    }

    /**
     * Configures the existing mailer and sends one message to the current server. It fills in
     * server and port, date, HTML, image paths, sender, recipients, HELLO name and subject, and
     * returns true on success. Any IPWorksException sets the status and returns false, so the
     * caller moves on to the next address.
     */
    private boolean sendMessage() {
        try {
            mailer.setMailServer(mailServer);
            if (mailPort > 0)
                mailer.setMailPort(mailPort);
            // The message date is the actual time of sending, not messageId.
            mailer.setMessageDate(StringUtil.format(new Date(),
                                                    StringUtil.FORMAT_MAIL_DATE));
            if (ConfigManager.hasFlags(32)) {
                Logger.log(35418, "Mail Timestamp: " + mailer.getMessageDate());
            }

            // Setting the HTML lets the mailer list the images it refers to, which the loop below
            // then rewrites to absolute paths.
            mailer.setMessageHTML(htmlBody.toString());
            HTMLImageList images = mailer.getImages();
            String includeFileName;
            // Include images are relative to the HTML document root.
            String includeDir = new File(htmlDocRoot).getAbsolutePath()
                                        + File.separator;
            // For example, with htmlDocRoot "www" and an image file "img/logo.gif", the path
            // becomes the absolute path of www, a separator, and then img/logo.gif.
            for (int i = 0; i < images.size(); ++i) {
                HTMLImage image = images.item(i);
                includeFileName = includeDir + image.getFile();
                if (ConfigManager.hasFlags(32)) {
                    Logger.log(35406, "Include [" + i + "]: "
                                                + includeFileName);
                }
                image.setFile(includeFileName);
            }

            mailer.setFrom(fromAddress);
            // Recipients separated by ';' are converted to ',' separators, so "a@x;b@y" becomes
            // "a@x,b@y".
            mailer.setSendTo(recipients.replace(';', ','));

            if (helloName != null && helloName.length() > 0 && ! helloName.equalsIgnoreCase("<blank>")) {
              mailer.config("HELLO=" + helloName);
              if (ConfigManager.hasFlags(32)) {
                  Logger.log(35423, "Set Hello: "
                                          + mailer.config(
                                          "HELLO"));
              }
            }

            // Subject choice: the expanded template when both a template and a device exist, a
            // fixed error subject when there is no device, and otherwise a subject naming the
            // device's "name" field.
            if (subjectTemplate != null && subjectTemplate.length() > 0 && device != null) {
                mailer.setSubject(subjectTemplate);
            }
            else if (device == null) {
                mailer.setSubject("Acme Remote Ops Monitor Agent Error");
            }
            else {
                mailer.setSubject("Acme Remote Ops reported error at '"
                                + device.getFieldValue("name") + "'");
            }

            mailer.send();
            // The success status names the message id, the local host the mailer reports and the
            // server used.
            statusMessage = "Sent Email ID." + messageId
                                        + " via " + mailer.getLocalHost() + "/" + mailServer;
            Logger.log(35107, statusMessage);
            return true;
        }
        catch (IPWorksException e) {
            statusMessage = "FAILED TO SEND HTML EMAIL: " + e.getMessage();
        }
        return false;
    }

    /**
     * Runs before each send attempt. A from address without '@' gets the canonical host name of
     * the address being tried appended. After that it contains '@', so later calls leave it alone.
     */
    private void resolveMailServer() {

        String logicalHost = currentAddress.getCanonicalHostName();
        if (fromAddress.indexOf('@') < 0 && logicalHost != null) {
            fromAddress += '@' + logicalHost;
        }

        mailPort = -1;
        String portName = "";
        // The port is taken only when ':' comes after at least one character. For example,
        // "mailhost:2525" gives mailServer "mailhost" and mailPort 2525.
        int sep = mailServer.indexOf(':');
        if (sep > 0) {
            try {
                portName = mailServer.substring(sep + 1);
                mailPort = Integer.parseInt(portName);
                Logger.log(35110, "Set Mail Server Port: " + mailPort);
            }
            catch (NumberFormatException e) {
                statusMessage = "FAILED TO DECODE MAIL SERVER PORT: "
                                            + portName;
                Logger.log(35611, statusMessage);
                mailPort = -1;
            }
            mailServer = mailServer.substring(0, sep);
        }
        return;
    }

    final void setDevice(Device dev) { device = dev; }

    /**
     * Writes a preformatted table of nine labelled device fields. Each value is padded to the
     * longest label, "Device Type" with 11 characters, so "IP-1" is followed by ": " and 7 spaces.
     */
    private void appendDeviceDetails(StringBuffer body) {
        String[] nmFields = new String[] { "Device Type", "Model", "Name", "Location", "Serial", "SiteId", "Status", "Detail", "IP-1" };
        // Field ids matching nmFields position by position and passed to getFieldString. The value
        // -1 is handled separately through getFieldValue("ip1").
        int[] valFields = new int[] { -30, -31, 0, 1, 3, 4, -36, 5, -1 };
        int maxLen = 0;
        body.append("<h3>Device Details</h3>\n");
        body.append("<p><pre>\n");
        for (int i = 0; i < 9; ++i) {
            if (nmFields[i].length() > maxLen) {
                maxLen = nmFields[i].length();
            }
        }
        for (int i = 0; i < 9; ++i) {
            body.append(nmFields[i]);
            body.append(": ");
            for (int sp = nmFields[i].length(); sp < maxLen; ++sp)
                body.append(' ');
            if (valFields[i] == -1) {
                body.append(device.getFieldValue("ip1"));
            }
            else {
                body.append(device.getFieldString(valFields[i]));
            }
            body.append("\n");
        }
        body.append("\n</pre></p>\n");
    }
}
