/*
 * Sends report files to an FTP server through the ipworks Ftp component, and shows and edits its
 * own settings. The constructors load host, credentials, proxy and SSL choices from Config.
 * applyConfig updates them from a submitted web form, which writeConfigHtml renders. connect must
 * run before sendReport: it builds a fresh Ftp object, applies the cached port range, firewall and
 * SSL start mode, then logs on, trying local addresses in turn. sendReport appends or uploads the
 * file, segmenting large ones, and disconnect logs off. The Ftp callbacks log protocol activity
 * and store transfer progress, which failure messages report; static fields cache config values
 * shared by every instance and are refreshed inside connect.
 */
package hds.hitrack.dfmon;

import ipworks.Firewall;
import ipworks.Ftp;
import ipworks.FtpConnectionStatusEvent;
import ipworks.FtpDirListEvent;
import ipworks.FtpEndTransferEvent;
import ipworks.FtpErrorEvent;
import ipworks.FtpEventListener;
import ipworks.FtpPITrailEvent;
import ipworks.FtpSSLServerAuthenticationEvent;
import ipworks.FtpSSLStatusEvent;
import ipworks.FtpStartTransferEvent;
import ipworks.FtpTransferEvent;
import ipworks.IPWorksException;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;
import java.util.TooManyListenersException;
import java.util.Vector;

/**
 * Hi-Track reporting agent that sends reports to an FTP server.
 **/
final class FtpReportAgent extends Transport implements FtpEventListener {

    private static final int DEFAULT_TIMEOUT_MS = 15_000;
    /**
     * Text put in both password boxes of the form; applyConfig treats a box holding exactly this
     * text, or nothing, as "password unchanged".
     */
    private static final String MASKED_PASSWORD = "*****";

    /**
     * connect re-reads the static settings below when Config.isBeforeLoad reports this time
     * predates the last config load, or when no port range command is cached yet.
     */
    private static Date lastConfigTime = new java.util.Date(0L);
    /**
     * An ipworks config string such as "PortRange=50000-50024", built in connect; it stays null
     * until the first connect.
     */
    private static String portRangeCommand = null;
    /**
     * Lower-cased option lists read in connect: "ftpput" in either one makes sendReport upload
     * instead of append, and "uselocal" in ftpOptionSet makes connect skip the attempt with an
     * OS-chosen local address.
     */
    private static String featureSet = "", ftpOptionSet = "";
    /**
     * Security interface id that means SSL is on: sslId equal to it shows "Use SSL" as checked.
     * connect can replace it from FtpSslName, and the change then applies to all agents.
     */
    private static String sslName = "HDS FTP";
    private static String defaultName = "FTP";

    private String userName;
    private String password;
    private String account;
    private String host;
    private String localInterface;
    /**
     * Local address of the last successful logon, handed to NetworkAddress.selectAddresses; both
     * constructors start it as null.
     */
    private java.net.InetAddress lastLocalAddress;
    private String socksId;
    private String sslId;
    private String socksHost;
    private int socksPort;
    /**
     * Used by connect only when the SSL interface has type 7; other SSL types always get start
     * mode 3.
     */
    private int sslStartMode;
    private int port;  // port 21 default
    private boolean passive;
    /**
     * Recomputed on every connect from the cached option lists; read by sendReport for
     * non-segmented files.
     */
    private boolean uploadMode;

    /**
     * Replaced on each connect that gets past the interface lookups; disconnect and sendReport use
     * it and assume connect has run.
     */
    private Ftp ftp;
    /**
     * Set from the report entry just before a transfer so a failure message can name the report.
     */
    private String reportName;
    /**
     * Written by the transfer callback and reset to 0 before each transfer, so logged counts cover
     * only the current file or segment.
     */
    private long bytesTransferred;
    private int percentDone;

    /**
     * Construct the agent and populates fields from entries in the Hi-Track config file
     **/
    FtpReportAgent() {
        // A ConfigException from any lookup disables the agent; fields read before it keep their
        // values, and later ones stay null or zero.
        try {
            port = Integer.parseInt(Config.getValue("ftpPort"));
            host = Config.getValue("ftpHost");
            userName = Config.getValue("ftpUserName");
            password = Config.getValue("ftpPassword");
            account = Config.getValue("ftpAccount");
            socksId = Config.getValue("FTPSocksId");
            sslId = Config.getValue("ftpSslId");
            // Only "yes", in any letter case, enables the agent; any other value leaves it
            // disabled.
            enabled = Config.getValue("CallHomeEnabled").equalsIgnoreCase("yes");
            passive = Config.getValue("ftpPassive").equalsIgnoreCase("yes");
            // Unlike the host-taking constructor, this one takes the interface straight from
            // DefaultIFace.
            localInterface = Config.getString("DefaultIFace");
            lastLocalAddress = null;
            socksHost = Config.getValue("FTPsoHost");
            socksPort = Integer.parseInt(Config.getValue("FTPsoPort"));
            sslStartMode = Config.getIntOrDefault("FTPsslStartMode", 0);
        } catch (ConfigException ex) {
            enabled = false;
            EventLog.log(601, "UNABLE TO CREATE FTP CLIENT - " + ex);
        }
    }

    /**
     * Construct the agent and populate fields from entries in the Hi-Track config file.
     **/
    FtpReportAgent(String host) {
        // Takes the host from the caller and everything else from Config through typed getters.
        try {
            port = Config.getInt("ftpPort");
            this.host = host;
            userName = Config.getString("ftpUserName");
            password = Config.getString("ftpPassword");
            // A missing account becomes empty, which connect treats as no account to send.
            account = Config.getStringOrDefault("ftpAccount", "");
            socksId = Config.getString("FTPSocksId");
            sslId = Config.getString("FtpSslId");
            enabled = Config.getString("CallHomeEnabled").equalsIgnoreCase("yes");
            passive = Config.getString("ftpPassive").equalsIgnoreCase("yes");
            localInterface = Config.getString("ftpLocalInterface");

            // "NOT_SET" means no interface was chosen for this agent, so the global DefaultIFace
            // is used instead.
            if (localInterface.equals("NOT_SET"))
                localInterface = Config.getString("DefaultIFace");
            lastLocalAddress = null;

            socksHost = Config.getString("FTPsoHost");
            socksPort = Config.getInt("FTPsoPort");
            sslStartMode = Config.getIntOrDefault("FTPsslStartMode", 0);
        } catch (ConfigException ex) {
            // Same recovery as the other constructor: the agent is disabled and the failure is
            // logged.
            enabled = false;
            EventLog.log(15602, "FAILED TO CONFIGURE FTP CLIENT - " + ex);
            return;
        }
    }

    /**
     * Helper method substitutes CRLF pairs into text that contains newline-text as a marker
     **/
    private static String replaceWithCrlf(String text, String matchText) {
        // Replaces every occurrence of the marker. For example, text "user<nl>SITE X" with marker
        // "<nl>" becomes "user\r\nSITE X". A null or empty marker, the default since escapeCRLF
        // defaults to "", leaves the text unchanged.
        if (matchText != null && matchText.length() > 0)
            return text.replace(matchText, "\r\n");
        return text;
    }

    // Applies configuration values in the CGI request to this transport
    @Override
    final ParseResult applyConfig(CgiRequest cgi) {
        // changed becomes true as soon as any field takes a new value and is returned in the
        // ParseResult; an absent parameter (null) leaves its field untouched.
        boolean changed = false;
        String value;

        if ((value = cgi.getParam("cfg_ftphost")) != null)
            if (!host.equals(value)) {
                host = value;
                changed = true;
            }
        if ((value = cgi.getParam("cfg_ftpliface")) != null)
            if (!localInterface.equals(value)) {
                localInterface = value;
                changed = true;
            }

        int savedPort = port;

        // If the text can't be parsed, savedPort keeps the current port, so the field is left as
        // it is and no error is raised; for example "abc" keeps port 21.
        if ((value = cgi.getParam("cfg_ftpport")) != null) {
            try {
                savedPort = Integer.parseInt(value);
            } catch (Exception ex) {
            }
            if (savedPort != port) {
                port = savedPort;
                changed = true;
            }
        }

        if ((value = cgi.getParam("cfg_ftpuser")) != null)
            if (!userName.equals(value)) {
                userName = value;
                changed = true;
            }

        value = cgi.getParam("cfg_ftppass1");
        String value2 = cgi.getParam("cfg_ftppass2");

        // Both password boxes must be present, or the form is rejected with "formError"; fields
        // assigned above keep their new values.
        if (value == null || value2 == null)
            return new ParseResult("formError");

        // Setting the password is a special case, because it must be entered twice.
        if ((value.length() > 0 && !value.equals(MASKED_PASSWORD))
                || (value2.length() > 0 && !value2.equals(MASKED_PASSWORD))) {
            // The password changes only when a box holds text other than the mask. "*****" in both
            // boxes keeps the old password; "abc" and "abd" fail the match, as do "abc" and an
            // empty box.
            if (!(value.equals(value2)))
                return new ParseResult("PasswordsNotMatched");
            password = value;
            changed = true;
        }

        // An absent checkbox counts as off, because "on".equalsIgnoreCase(null) is false.
        boolean passive = "on".equalsIgnoreCase(cgi.getParam("cfg_ftpPassive"));
        if (passive != this.passive) {
            this.passive = passive;
            changed = true;
        }

        // The direct SOCKS host and port are read only while direct SOCKS is already in effect,
        // matching the form, which shows those fields only then.
        if (useSocks()) {
            if ((value = cgi.getParam("cfg_ftpsockshost")) != null)
                if (!socksHost.equals(value)) {
                    socksHost = value;
                    changed = true;
                }
            savedPort = socksPort;
            if ((value = cgi.getParam("cfg_ftpsocksport")) != null) {
                try {
                    savedPort = Integer.parseInt(value);
                } catch (Exception ex) {
                }
                if (savedPort != socksPort) {
                    socksPort = savedPort;
                    changed = true;
                }
            }
        }

        // When the checkbox state differs from the current one, sslId is set to sslName (on) or
        // "None" (off).
        boolean useSsl = "on".equalsIgnoreCase(cgi.getParam("cfg_ftpSslId"));
        if (useSsl != sslName.equals(sslId)) {
            sslId = useSsl ? sslName : "None";
            changed = true;
        }

        // Proxy choices are parsed by ProxySettings; if applyRequest reports a change, its proxy
        // name becomes socksId.
        ProxySettings proxy = new ProxySettings(cgi.getParam("cfg_proxyName"), false);
        if (proxy.applyRequest(cgi)) {
            socksId = proxy.getProxyName();
            changed = true;
        }

        // Settings held by the base Transport are applied too, and a change there also counts as a
        // change.
        if (super.applyConfig(cgi).flag)
            changed = true;

        return new ParseResult(changed);
    }

    /**
     * @return true if a SOCKS host and port are configured directly for this agent
     **/
    private boolean useSocks() {
        // Direct SOCKS needs a non-empty host and a non-negative port. It is then used unless
        // socksId names a registered interface whose type is not 3. For example, host "proxy" and
        // port 1080 with an unregistered socksId gives true; a registered interface of type 5
        // gives false.
        Credentials socks;

        if (socksHost == null || socksHost.length() <= 0)
            return false;

        if (socksPort < 0)
            return false;

        // The SOCKS host is specified
        // Connect through SOCKS, unless this is overridden by a socks security interface
        if ((socks = SecurityRegistry.lookup(socksId)) == null)
            return true;

        if (socks.getType() != 3)
            return false;

        return true;
    }

    /**
     * Open connection to the FTP server.
     *
     * @return True if connection is successfully established.
     **/
    @Override
    final boolean connect() {

        // A blank id is normalised to "None" so the registry lookup below gets a name.
        if (socksId == null || socksId.trim().length() <= 0)
            socksId = "None";

        // The escapeCRLF marker is applied to host, user, password and account before they are
        // handed to the component.
        final String escapeCrlf = Config.getStringOrDefault("escapeCRLF", "");
        Credentials socks = SecurityRegistry.lookup(socksId);
        Credentials ssl = SecurityRegistry.lookup(sslId);

        // Direct SOCKS settings override the registry interface with a temporary SecuritySocks,
        // whose type then selects the firewall below.
        if (useSocks()) // Pre-configured socks
            socks = new SecuritySocks("tempName", socksHost, socksPort);

        // Update port range (and SSL) command.
        if (Config.isBeforeLoad(lastConfigTime) || portRangeCommand == null) {
            // The refresh runs on the first connect or after a config reload. With default values
            // it builds "PortRange=50000-50024", and because the fields are static, one refresh
            // serves every agent.
            lastConfigTime = new Date();
            final int activeStart = Config.getIntOrDefault("ActivePortStart", 50000);
            final int activeEnd = Config.getIntOrDefault("ActivePortEnd", 50024);
            portRangeCommand = new StringBuilder("PortRange=").append(activeStart).append("-").append(activeEnd).toString();

            EventLog.log(15121, "Define " + portRangeCommand);

            sslName = Config.getStringOrDefault("FtpSslName", sslName);
            featureSet = Config.getStringOrDefault("FeatureSet", "").toLowerCase();
            ftpOptionSet = Config.getStringOrDefault("FtpOptionSet", "").toLowerCase();

        }
        // A substring test, so "ftpput" anywhere in either lower-cased list turns on upload mode.
        uploadMode = (featureSet.indexOf("ftpput") >= 0 || ftpOptionSet.indexOf("ftpput") >= 0);

        try {
            String cipherSuites = Config.getStringOrDefault("CipherSuites", "");

            // A missing SOCKS or SSL interface fails the connect with only a log entry; the status
            // is not set on this path.
            if (socks == null) {
                EventLog.log(15603, "SOCKS SECURITY INTERFACE " + socksId + " NOT FOUND");
                return false;
            }

            if (ssl == null) {
                EventLog.log(15604, "SSL SECURITY INTERFACE " + sslId + " NOT FOUND");
                return false;
            }

            ftp = new Ftp();
            ftp.setRuntimeLicense(Config.buildKey(1));

            // SSL cipher suites are configured only when CipherSuites is non-empty.
            if (cipherSuites.length() > 0)
                ftp.config("SSLEnabledCipherSuites=" + cipherSuites);

            // Registration can throw TooManyListenersException, which is handled at the end of
            // this method.
            ftp.addFtpEventListener(this);

            ftp.config(portRangeCommand);
            ftp.setRemoteHost(replaceWithCrlf(host, escapeCrlf));
            // Port 21 is left to the component's own default.
            if (port != 21)
                ftp.setRemotePort(port);
            ftp.setUser(replaceWithCrlf(userName, escapeCrlf));
            ftp.setPassword(replaceWithCrlf(password, escapeCrlf));
            if (account.length() > 0)
                ftp.setAccount(replaceWithCrlf(account, escapeCrlf));

            ftp.setPassive(passive);
            // In active mode, with log flag 2 set, the port range the component reports is logged.
            if (!passive && Config.hasFlags(2))
                EventLog.log(15422, "Using " + ftp.config("PortRange"));

            // Only a type-5 SOCKS interface is turned into its own firewall; every other type uses
            // the registry's default firewall.
            if (socks.getType() == 5)
                ftp.setFirewall(((SecuritySocks) socks).toFirewall());
            else
                ftp.setFirewall(SecurityRegistry.defaultFirewall);

            if (Config.hasFlags(2)) {
                Firewall fw = ftp.getFirewall();
                EventLog.log(15419, "Firewall:: Host: " + fw.getHost() + ", Type: " + fw.getFirewallType()
                        + ", Port: " + fw.getPort() + ", User: " + fw.getUser());
            }

            // A type-7 SSL interface uses the configured start mode and sets ReuseSSLSessionInDI
            // to false; any other type uses start mode 3.
            if (ssl.getType() == 7) {
                ftp.setSSLStartMode(sslStartMode);
                ftp.config("ReuseSSLSessionInDI=false");
            } else
                ftp.setSSLStartMode(3);

            // Candidate local addresses are picked before any attempt, taking the last address
            // that worked into account.
            InetAddress[] addrs = NetworkAddress.selectAddresses(localInterface, lastLocalAddress);

            // The OS chooses the local address first when the interface is "-any-" or ftpOptionSet
            // lacks "uselocal"; with an empty option set, for example, this attempt always runs. A
            // failure is logged and falls through to the explicit addresses.
            if ((localInterface != null && localInterface.equalsIgnoreCase("-any-"))
                    || ftpOptionSet.indexOf("uselocal") < 0) {
                try {
                    ftp.setLocalHost(""); // No specific address - let OS control
                    ftp.logon();        // Establish connection to the FTP server
                    return true;
                } catch (IPWorksException ex) {
                    EventLog.log(15610, "Failed to connect using any local interface " + ex);
                }
            }

            // Addresses are tried in order. From the second one on, logoff clears the failed
            // session first. The first success is remembered in lastLocalAddress so the next
            // selection can use it.
            for (int i = 0; i < addrs.length; ++i) {
                try {
                    if (i > 0)
                        ftp.logoff();

                    ftp.setLocalHost(addrs[i].getHostAddress());
                    ftp.logon();        // Establish connection to the FTP server

                    lastLocalAddress = addrs[i];
                    return true;
                } catch (IPWorksException ex) {
                    if (Config.hasFlags(2))
                        EventLog.log(15410, "Failed to connect using local interface " + addrs[i].getHostAddress());
                }
            }
        } catch (IPWorksException ex) {
            // An IPWorksException from the setup calls outside the per-address tries ends up here
            // and marks the connect as failed.
            EventLog.log(15505, "Failed to find FTP server - " + ex);
            setStatus("CONNECT FAIL", "failed to find FTP server", null);
            return false;
        } catch (TooManyListenersException ex) {
            EventLog.log(15608, "TOO MANY FTP LISTENERS");
            setStatus("CONNECT FAIL", "Too Many FTP Listeners", null);
            return false;
        }

        // Reached when every logon attempt failed or there were no addresses to try.
        setStatus("CONNECT FAIL", "No FTP Command Connection", null);
        return false;
    }

    // base class overrides.
    @Override
    protected final int matchSocksId(final String sid) {
        // Returns 1 when sid equals this agent's socksId, otherwise 0; a null sid gives 0.
        if (sid == null)
            return 0;
        if (sid.equals(socksId))
            return 1;
        return 0;
    }

    /**
     * Close connection to the FTP server.
     **/
    @Override
    final void disconnect() {
        try {
            // Uses the Ftp object created by connect; a logoff failure is logged and not rethrown.
            ftp.logoff();
        } catch (IPWorksException ex) {
            EventLog.log(15506, "Failed to DisConnect: " + ex);
        }
    }

    /**
     * @return A key that uniquely describes the agent (sorts in service configuration page)
     **/
    @Override
    final String getKey() {
        // For example host "h", port 21 and user "u" give "h:21/u", HTML-escaped.
        return HttpService.htmlEscape(host + ":" + port + "/" + userName);
    }

    /**
     * Appends configuration information about the agent, as HTML into a passed string buffer
     **/
    @Override
    final void writeConfigHtml(StringBuffer rpt) {

        String typedPassword;
        String retypedPassword;

        // The stored password read here decides the initial text of the password boxes; the
        // agent's own password is never written into the page. If the read fails, "NOT_SET" is
        // compared instead.
        try {
            retypedPassword = Config.getValue("FTPpassword");
        } catch (ConfigException ex) {
            retypedPassword = "NOT_SET";
        }

        // Show an empty field when the password matches the configured one, otherwise a mask.
        if (retypedPassword.equals(password))
            typedPassword = "";
        else
            typedPassword = MASKED_PASSWORD;

        rpt.append("<p>Detail configuration for FTP Agent selected in list above.</p>");
        rpt.append("<p><table>\n");

        // Host
        rpt.append("<tr> <th>Support Host:</th>");
        // Text values pass through htmlEscape so quotes or angle brackets can't break the
        // attribute; the port is an int and is appended directly.
        rpt.append("<td><input type=\"text\" name=\"cfg_ftphost\" value=\""
                    + HttpService.htmlEscape(host));
        rpt.append("\" size=\"40\"></input></td></tr>\n");

        rpt.append("<th>Local Interface:</th> <td><select name=\"cfg_ftpliface\">");
        // The drop-down options come from NetworkInterfaceOptions, with the current interface
        // passed in.
        rpt.append(NetworkInterfaceOptions.buildOptions(localInterface, 0));
        rpt.append("</select></td></tr>\n");

        // Port
        rpt.append("<tr> <th>Port:</th>");
        rpt.append("<td><input type=\"text\" name=\"cfg_ftpport\" value=\"" + port);
        rpt.append("\" size=\"6\" maxlength=\"6\"></input></td></tr>\n");

        // User
        rpt.append("<tr> <th>UserName:</th>");
        rpt.append("<td><input type=\"text\" name=\"cfg_ftpuser\" value=\""
                    + HttpService.htmlEscape(userName));
        rpt.append("\" size=\"40\"></input></td></tr>\n");

        // Password
        rpt.append("<tr> <th>Host Password:</th>");
        // Both boxes get the same text because applyConfig requires both parameters and compares
        // them.
        rpt.append("<td><input type=\"password\" name=\"cfg_ftppass1\" value=\"" + typedPassword + "\"");
        rpt.append(" size=\"20\"></input>");
        rpt.append("<input type=\"password\" name=\"cfg_ftppass2\" value=\"" + typedPassword + "\"");
        rpt.append(" size=\"20\"></input></td></tr>\n");

        // FtpSslId and Passive options
        rpt.append("<tr> <th>Modes:</th>");
        rpt.append("<td>Passive: <input type=\"checkbox\" name=\"cfg_ftppassive\"");
        if (passive) rpt.append(" checked ");
        rpt.append("></input>");

        rpt.append("Use SSL:");
        // Checked when sslId equals sslName, the same test applyConfig uses to detect a change of
        // state.
        rpt.append("<input type=\"checkbox\" name=\"cfg_ftpSslId\"" +
                "onClick=\"top.setFtpSslPort(this.form)\"");
        if (sslName.equals(sslId)) rpt.append(" checked ");
        rpt.append("></input></td></tr>\n");

        // The direct SOCKS fields appear only while direct SOCKS is in effect; otherwise the
        // ProxySettings selector for a registered proxy is shown.
        if (useSocks()) {
            // SOCKS Host and port
            rpt.append("<tr> <th>SOCKS Host:</th>");
            rpt.append("<td><input type=\"text\" name=\"cfg_ftpsockshost\" value=\""
                    + HttpService.htmlEscape(socksHost));
            rpt.append("\" size=\"40\"></input></td></tr>\n");

            // Port
            rpt.append("<tr> <th>SOCKS Port:</th>");
            rpt.append("<td><input type=\"text\" name=\"cfg_ftpsocksport\" value=\"" + socksPort);
            rpt.append("\" size=\"6\" maxlength=\"6\"></input></td></tr>\n");
        } else
            rpt.append(new ProxySettings(socksId, false).toHtml()); // Section to assign firewall resource

        // The base Transport's section follows the FTP-specific rows.
        super.writeConfigHtml(rpt);

        rpt.append("<p>Passwords must be entered twice, in adjacent boxes, where required.</p>\n");
    }

    /**
     * @return An "ftp" element with a detailed description of the transport settings
     **/
    @Override
    final XmlElement toProperties() {
        // useSocks decides whether proxy details are written as proxyHost and proxyPort attributes
        // or as a child element built by ProxySettings.
        XmlElement ftpElement = new XmlElement("ftp");

        ftpElement.addAttribute("host", host);
        ftpElement.addAttribute("nic", localInterface);
        ftpElement.addAttribute("port", port);
        ftpElement.addAttribute("username", userName);
        ftpElement.addAttribute("password", password);
        ftpElement.addAttribute("passive", passive);
        ftpElement.addAttribute("useSSL", sslName.equals(sslId));
        ftpElement.addAttribute("socksConfig", useSocks());
        if (useSocks()) {
            ftpElement.addAttribute("proxyHost", socksHost);
            ftpElement.addAttribute("proxyPort", socksPort);
        } else
            ftpElement.addChild(new ProxySettings(socksId, true).toConfig());

        return ftpElement;
    }

    /**
     * @return Short description about agent.
     **/
    @Override
    final String getSummary() {
        // For example, an enabled agent with host "h", user "u", port 21, no account, interface
        // "eth0", socksId and sslId "None", and active mode gives "FTP:" plus padding, then "h
        // (u:21) eth0 socksId(None) sslId(None) active".
        StringBuilder sb = new StringBuilder(80);

        sb.append("FTP");
        if (enabled) sb.append(":            ");
        else sb.append(" (disabled): ");
        sb.append(host);
        sb.append(" (" + userName + ":" + port);
        if (account != null && account.length() > 0)
            sb.append(":" + account);
        sb.append(") " + localInterface);
        if (socksId != null && socksId.length() > 0)
            sb.append(" socksId(" + socksId + ")");
        if (sslId != null && sslId.length() > 0)
            sb.append(" sslId(" + sslId + ")");
        if (passive) sb.append(" passive");
        else sb.append(" active");

        return sb.toString();
    }

    @Override
    final String getSslId() {
        return sslId;
    }

    @Override
    final String getHost() {
        return host;
    }

    /**
     * @return Short name of agent type (FTP)
     **/
    @Override
    final String getTypeName() {
        return "FTP";
    }

    /**
     * Sends a report (in binary mode) using the FTP session
     *
     * @param entry The event log entry to send
     * @return true if the report was successfully sent.
     **/
    @Override
    final boolean sendReport(DumpWriter entry) {

        String srcFilename = entry.getField(6);    // produces the actual (temp) filename
        String targetFilename = entry.getField(4); // produces the generated target filename

        // If the file is over the default segment size, segment it, then upload each segment 
        // independently
        try {
            // Files longer than segmentSize go through the segment path. Field 19 is cleared, then
            // each getField(segmentSize) call yields the next remote segment name until it returns
            // null, and field 19 then names that segment's local file. Every segment is sent with
            // append.
            if (entry.fileLength > this.segmentSize) {
                entry.setField(19, ""); // Clear cached file name to be able to get the next segments.
                String tname;
                // Progress counters are reset per segment, so each log line reports only that
                // segment's bytes.
                while ((tname = entry.getField(this.segmentSize)) != null) {
                    try {
                        ftp.setTransferMode(Ftp.tmBinary);
                        bytesTransferred = 0;
                        percentDone = 0;
                        ftp.setLocalFile(entry.getField(19));
                        ftp.setRemoteFile(tname);
                        ftp.append();
                        EventLog.log(15100, "File Segment " + tname + " Sent Successfully " + bytesTransferred + " bytes");
                    } catch (IPWorksException ipex) {
                        EventLog.log(15507, "Failed to Send Segment [" + tname + "]: " + ipex);
                        setStatus("SEND FAIL", "Failed to Upload file ", entry);
                        return false;
                    }
                }
                EventLog.log(15113, "File Transfer of " + targetFilename + " Successful");

                // Update connection status on all successful sessions.
                setStatus("SEND OK", "File Transfer Successful", entry);
                // The local file named by field 19 is deleted only after every segment has been
                // sent.
                final File fileToDelete = new File(entry.getField(19));
                fileToDelete.delete();
                return true;
            }
        } catch (Exception ex) {
            // Any other exception raised while segmenting is reported as a segmenting failure.
            EventLog.log(15600, "Failed to segment file: " + entry.toString() + " - " + ex);
            setStatus("SEND FAIL", "Failed to Segment File", entry);
            return false;
        }

        try {
            // Files within segmentSize go in one transfer, either uploaded or appended depending
            // on uploadMode.
            ftp.setTransferMode(Ftp.tmBinary);
            bytesTransferred = 0;
            percentDone = 0;
            ftp.setLocalFile(srcFilename);
            ftp.setRemoteFile(targetFilename);

            reportName = entry.getField(20);

            if (uploadMode)
                ftp.upload();
            else
                ftp.append();

        } catch (IPWorksException e) {
            // The message shows progress from the transfer callback, for example "Sent 2048 of
            // name (40%)".
            EventLog.log(15507, StringUtil.format("Failed to Upload report [%s] Sent %d of %s (%d%%): %s",
                    srcFilename, bytesTransferred, reportName, percentDone, e.toString()));
            setStatus("SEND FAIL", "Failed to Upload file ", entry);

            return false;
        }
        EventLog.log(15109, "File Transfer of " + srcFilename + " to " + targetFilename + " Successful - " + bytesTransferred + " bytes");

        setStatus("SEND OK", "File Transfer Successful", entry);
        return true;
    }

    /**
     * Helper method that applies an update profile to this transport
     **/
    @Override
    final Transport applyProfile(int profile) {

        // The first switch sets host and password for profiles 11–14, 21–24, 31, 32, 41 and 42,
        // and returns the agent unchanged for any other number. The second sets SSL, user and
        // port. 11–14, 31 and 32 use sslName on port 990; 21–24, 41 and 42 use no SSL on port 21.
        // Profiles above 30 get the "_eu" user names. For example, 32 gives ftp2.example, SSL,
        // "uploader_eu_secure" and port 990.
        switch (profile) {
            case 11:
            case 21:
            case 31:
            case 41:
                host = "ftp1.example";
                password = "PASSWORD_PLACEHOLDER_1";
                break;
            case 12:
            case 22:
            case 32:
            case 42:
                host = "ftp2.example";
                password = "PASSWORD_PLACEHOLDER_1";
                break;
            case 13:
            case 23:
                host = "ftp3.example";
                password = "PASSWORD_PLACEHOLDER_2";
                break;
            case 14:
            case 24:
                host = "ftp4.example";
                password = "PASSWORD_PLACEHOLDER_2";
                break;
            default:
                return this;
        }
        switch (profile) {
            case 11:
            case 12:
            case 13:
            case 14: // ftps accounts, using ssl on port 990
            case 31:
            case 32:
                sslId = sslName;
                userName = profile > 30 ? "uploader_eu_secure" : "uploader_secure";
                port = 990;
                break;

            case 21:
            case 22:
            case 23:
            case 24: // plain ftp accounts, no ssl
            case 41:
            case 42:
                sslId = "None"; // No SSL
                userName = profile > 30 ? "uploader_eu" : "uploader";
                port = 21;
                break;
            default:
                break;
        }

        return this;
    }

    /**
     * Adds configuration values as "name = value" strings into a container
     **/
    @Override
    final void listSettings(Vector report) {
        // Lines are padded so the "=" signs line up. SOCKS host and port are listed only while
        // direct SOCKS is in effect.
        String enable = enabled ? "yes" : "no";
        String p = passive ? "yes" : "no";
        report.addElement("FTPport          = " + port);
        report.addElement("FTPuserName      = " + userName);
        report.addElement("FTPpassword      = " + password);
        report.addElement("FTPpassive       = " + p);
        report.addElement("FTPlocalInterface= " + localInterface);
        if (useSocks()) {
            report.addElement("FTPsoHost        = " + socksHost);
            report.addElement("FTPsoPort        = " + socksPort);
        }
        report.addElement("FTPSocksId       = " + socksId);
        report.addElement("FTPSslId         = " + sslId);
        report.addElement("CallHomeEnabled  = " + enable);
        report.addElement("FTPhost          = " + host);
    }

    /**
     * Handles Ftp "connectionStatus" events from ipWorks, logging them to the Hi-Track log
     **/
    @Override
    public final void connectionStatus(FtpConnectionStatusEvent connectionstatusevent) {
        // Connection events are logged only while log flag 2 is set.
        if (Config.hasFlags(2))
            EventLog.log(15411, "FTP Connection Event: " + connectionstatusevent.connectionEvent
                    + ", " + connectionstatusevent.description + " ["
                    + connectionstatusevent.statusCode + "]");
    }

    /**
     * Handles Ftp "dirList" events from ipWorks; they are ignored.
     **/
    @Override
    public final void dirList(FtpDirListEvent ftpdirlistevent) {
    }

    /**
     * Handles Ftp "endTransfer" events from ipWorks, logging the completion to the Hi-Track log.
     **/
    @Override
    public final void endTransfer(FtpEndTransferEvent ftpendtransferevent) {
        if (Config.hasFlags(2))
            EventLog.log(15412, "FTP Transfer Completed");
    }

    /**
     * Handles Ftp "error" events from ipWorks, logging the error to the Hi-Track log.
     **/
    @Override
    public final void error(FtpErrorEvent errorevent) {
        // Errors are logged whatever the log flags.
        EventLog.log(15513, "FTP Error: (" + errorevent.errorCode + ") - " + errorevent.description);
    }

    /**
     * Handles Ftp "PITrail" events from ipWorks, logging the protocol trail to the Hi-Track log.
     **/
    @Override
    public final void PITrail(FtpPITrailEvent ftppitrailevent) {
        if (!Config.hasFlags(2))
            return;

        int id;

        // Each direction value gets its own log id: 0 gives 15415, 1 gives 15414 and any other
        // value gives 15416.
        switch (ftppitrailevent.direction) {
            case 0:
                id = 15415;
                break;
            case 1:
                id = 15414;
                break;
            default:
                id = 15416;
                break;
        }
        EventLog.log(id, ftppitrailevent.message);
    }

    /**
     * Handles Ftp "SSLServerAuthentication" events from ipWorks, logging the certificate details to the Hi-Track log.
     * Certificate acceptance is left to the library's own validation.
     **/
    @Override
    public final void SSLServerAuthentication(FtpSSLServerAuthenticationEvent ftpsslserverauthenticationevent) {
        // Only logs the certificate details; the event's accept flag is read but never set here.
        if (Config.hasFlags(2))
            EventLog.log(15417, "SSL Authenticate:  Issuer: " + ftpsslserverauthenticationevent.certIssuer
                    + ",  Subject: " + ftpsslserverauthenticationevent.certSubject
                    + ",  Status: " + ftpsslserverauthenticationevent.status
                    + ",  Accept? " + ftpsslserverauthenticationevent.accept);
    }

    /**
     * Handles Ftp "SSLStatus" events from ipWorks, logging the status to the Hi-Track log.
     **/
    @Override
    public final void SSLStatus(FtpSSLStatusEvent ftpsslstatusevent) {
        // Logged only while log flag 2 is set.
        if (Config.hasFlags(2))
            EventLog.log(418, "SSL Status: " + ftpsslstatusevent.message);
    }


    /**
     * Handles Ftp "startTransfer" events from ipWorks, appending a response identifying status to the Hi-Track log.
     **/
    @Override
    public final void startTransfer(FtpStartTransferEvent ftpstarttransferevent) {
        // Logged whatever the log flags, unlike the completion event.
        EventLog.log(15420, "FTP Transfer Started");
    }

    /**
     * Handles Ftp "transfer" events from ipWorks, updating the values containing number of bytes transferred.
     **/
    @Override
    public final void transfer(FtpTransferEvent ftptransferevent) {

        // place transferred data in object field
        bytesTransferred = ftptransferevent.bytesTransferred;
        // Both values are read by sendReport for its success and failure messages, after resetting
        // them to 0 before each transfer.
        percentDone = ftptransferevent.percentDone;
    }
}
