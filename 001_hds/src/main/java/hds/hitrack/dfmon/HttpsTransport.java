/*
 * Uploads dump files to a remote host over HTTPS with the ipworks Http client, and keeps the
 * settings for that upload path. Settings are loaded from ConfigManager by one of two
 * constructors, changed from a web form through applySettings, and written back out as HTML, XML
 * or plain text lines. connect must run before sendFile or disconnect: it builds the client,
 * registers this object as its event listener, and sets the auth scheme, firewall or proxy, local
 * address and an optional pre-authentication request. sendFile then PUTs the whole file or its
 * segments through uploadFile, while the transfer callback records the progress that failure
 * messages report.
 */
package hds.hitrack.dfmon;

import ipworks.Firewall;
import ipworks.Http;
import ipworks.HttpConnectedEvent;
import ipworks.HttpConnectionStatusEvent;
import ipworks.HttpDisconnectedEvent;
import ipworks.HttpEndTransferEvent;
import ipworks.HttpErrorEvent;
import ipworks.HttpEventListener;
import ipworks.HttpHeaderEvent;
import ipworks.HttpLogEvent;
import ipworks.HttpRedirectEvent;
import ipworks.HttpSSLServerAuthenticationEvent;
import ipworks.HttpSSLStatusEvent;
import ipworks.HttpSetCookieEvent;
import ipworks.HttpStartTransferEvent;
import ipworks.HttpStatusEvent;
import ipworks.HttpTransferEvent;
import ipworks.IPWorksException;
import ipworks.Proxy;

import java.io.File;
import java.net.InetAddress;
import java.util.TooManyListenersException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class is its own HttpEventListener: most callbacks only log when flag 2 is set, but
 * SSLServerAuthentication can accept a rejected certificate and transfer records upload progress.
 */
final class HttpsTransport extends Transport implements HttpEventListener {
	private static final int DEFAULT_PORT = 53000;
	/**
	 * Shown in the password boxes in place of a real password; applySettings treats a submitted
	 * mask as "no change".
	 */
	private static final String PASSWORD_MASK = "*****";
	private static final String NOT_SET_VALUE = "NOT_SET";

	/**
	 * These three settings are read from configuration the first time they are needed, then cached
	 * in static fields shared by every instance, so later configuration changes are not read again
	 * here.
	 */
	private static String httpsLocalSetting = null;
	private static String preAuthSetting = null;
	private static String certRegex = null;

	private static int FIELD_HOST = 1;
	private static int FIELD_USER = 2;
	private static int FIELD_PROXY_ID = 3;

	private static int FIELD_PASSWORD = 4;
	private static int FIELD_LAST_TRANSFER = 6;

	private static int FIELD_CONTACT_STATUS = 7;
	private static String PROTOCOL_NAME = "HTTPS";
	/**
	 * The index of the matched name is the integer passed to setAuthScheme; a name that matches
	 * nothing falls back to index 0, "basic".
	 */
	private static final String[] AUTH_SCHEMES = new String[] { "basic",
			"digest", "proprietary", "none", "ntlm" };
	/**
	 * Finds "inacttime:N" in extraSettings, for example "inacttime:120" gives a 120 second
	 * timeout.
	 */
	private Pattern TIMEOUT_PATTERN = Pattern
			.compile("inacttime:(\\d+)");
	private String userName;
	private String password;
	private String host;
	private String localInterface;
	private String proxyId;
	private String authScheme;
	/**
	 * The local address that the last connect recorded; it is passed back to selectAddresses on
	 * the next connect.
	 */
	private InetAddress localAddress;
	private Http client;
	private int port;
	private String proxyHost;
	private int proxyPort;
	private String lastTransfer;
	private String contactStatus;
	/**
	 * Total size as text for log messages: connect sets it to "0", and a whole-file send sets it
	 * from writer field 20.
	 */
	private String bytesText;
	/**
	 * bytesSent and percentDone are reset before each upload and updated by the transfer callback.
	 */
	private long bytesSent;
	private int percentDone;

	/**
	 * Every key is read with getValue, which throws ConfigException when it fails; reading then
	 * stops, fields not yet assigned keep their defaults, and the transport is disabled.
	 */
	HttpsTransport() {
		try {
			port = Integer.parseInt(ConfigManager.getValue("httpsPort"));
			host = ConfigManager.getValue("httpsHost");
			userName = ConfigManager.getValue("ftpUserName");
			password = ConfigManager.getValue("ftpPassword");
			proxyId = ConfigManager.getValue("FTPSocksId");
			authScheme = ConfigManager.getValue("HttpsAuthScheme");
			enabled = ConfigManager.getValue("CallHomeEnabled")
					.equalsIgnoreCase("yes");
			singleFile = ConfigManager.getValue("SingleFile")
					.equalsIgnoreCase("yes");
			localInterface = ConfigManager.getString("DefaultIFace");
			localAddress = null;
			proxyHost = ConfigManager.getValue("FTPsoHost");
			proxyPort = Integer.parseInt(ConfigManager.getValue("FTPsoPort"));
			lastTransfer = "*never*";
			contactStatus = "no contact";
		} catch (ConfigException ce) {
			enabled = false;
			Logger.log(53601, "UNABLE TO CREATE HTTP(s) CLIENT - " + ce);
		}

	}

	/**
	 * Every key has a default here, so a missing setting never stops construction, and the host
	 * comes from the caller instead of configuration.
	 */
	HttpsTransport(String destination) {
		port = ConfigManager.getIntOrDefault("httpsPort", 443);
		host = destination;
		userName = ConfigManager
				.getStringOrDefault("ftpUserName", "NOT_SET");
		password = ConfigManager
				.getStringOrDefault("ftpPassword", "NOT_SET");
		proxyId = ConfigManager.getStringOrDefault("FTPSocksId", "");
		authScheme = ConfigManager.getStringOrDefault("HttpsAuthScheme",
				"basic");
		enabled = ConfigManager.getStringOrDefault("CallHomeEnabled", "no")
				.equalsIgnoreCase("yes");
		singleFile = ConfigManager.getStringOrDefault("SingleFile", "no")
				.equalsIgnoreCase("yes");
		localInterface = ConfigManager
				.getStringOrDefault("ftpLocalInterface", "NOT_SET");
		// With no FTP-specific interface configured, the general default interface is used, or the
		// literal "No Local IF".
		if (localInterface.equals("NOT_SET")) {
			localInterface = ConfigManager.getStringOrDefault("DefaultIFace",
					"No Local IF");
		}
		localAddress = null;
		proxyHost = ConfigManager.getStringOrDefault("FTPsoHost", "");
		proxyPort = ConfigManager.getIntOrDefault("FTPsoPort", -1);
		lastTransfer = "*never*";
		contactStatus = "no contact";
	}

	// Replaces every occurrence of the configured escape sequence with CR/LF.
	private static String replaceEscapedCrlf(String value, String escapeSeq) {
		// A null or empty sequence returns the value unchanged, so the empty default read in
		// connect turns replacement off; with "~~", "a~~b" becomes "a" CR LF "b".
		if (escapeSeq != null && escapeSeq.length() > 0)
			return value.replace(escapeSeq, "\r\n");
		return value;
	}

	@Override
	final ParseResult applySettings(CgiRequest cgi) {
		boolean anyChanged = false;
		String paramValue = cgi.getParam("cfg_httpshost");

		if (paramValue != null && !host.equals(paramValue)) {
			anyChanged = true;
			host = paramValue;
		}
		paramValue = cgi.getParam("cfg_httpsliface");
		if (paramValue != null && !localInterface.equals(paramValue)) {
			localInterface = paramValue;
			anyChanged = true;
		}
		paramValue = cgi.getParam("cfg_httpsport");
		if (paramValue != null) {
			int newPort = port;

			// A port that does not parse leaves the port unchanged instead of failing the form.
			try {
				newPort = Integer.parseInt(paramValue);
			} catch (Exception ex) {
			}
			if (newPort != port) {
				anyChanged = true;
				port = newPort;
			}
		}
		paramValue = cgi.getParam("cfg_ftpuser");
		if (paramValue != null && !userName.equals(paramValue)) {
			userName = paramValue;
			anyChanged = true;
		}

		String pswd1 = cgi.getParam("cfg_ftppass1");
		String pswd2 = cgi.getParam("cfg_ftppass2");

		// Both password boxes must be present, otherwise the form is rejected with "formError";
		// host, interface, port and user changes made above are already stored by then.
		if (pswd1 != null && pswd2 != null) {
			// The password changes only when a box holds text other than empty or the mask: both
			// "*****" keeps it, while "abc" and "abd" returns "PasswordsNotMatched".
			if ((pswd1.length() > 0 && !pswd1.equals(PASSWORD_MASK))
					|| (pswd2.length() > 0 && !pswd2.equals(PASSWORD_MASK))) {
				if (!pswd1.equals(pswd2))
					return new ParseResult("PasswordsNotMatched");
				password = pswd1;
				anyChanged = true;
			}
			ProxySettings conf = new ProxySettings(cgi.getParam("cfg_proxyName"),
					true);

			// applyRequest returns true when the submitted proxy choice differs, and its name
			// becomes the new proxyId.
			if (conf.applyRequest(cgi)) {
				proxyId = conf.getProxyName();
				anyChanged = true;
			}
			// This runs after proxyId may have changed, so the SOCKS host and port fields are read
			// only if the updated settings already use SOCKS.
			if (usesSocksProxy()) {
				paramValue = cgi.getParam("cfg_ftpsockshost");
				if (paramValue != null && !proxyHost.equals(paramValue)) {
					proxyHost = paramValue;
					anyChanged = true;
				}
				paramValue = cgi.getParam("cfg_ftpsocksport");
				if (paramValue != null) {
					int newPort = proxyPort;

					try {
						newPort = Integer.parseInt(paramValue);
					} catch (Exception e) {
					}
					if (newPort != proxyPort) {
						proxyPort = newPort;
						anyChanged = true;
					}

				}
			}

			boolean newSingleFile = false;

			// A checkbox is absent from the form when unchecked, so null means false; any value
			// other than "on" is also false.
			paramValue = cgi.getParam("cfg_singlefile");
			if (paramValue == null) {
				newSingleFile = false;
			} else if (paramValue.equalsIgnoreCase("on")) {
				newSingleFile = true;
			}
			if (newSingleFile != singleFile) {
				singleFile = newSingleFile;
				anyChanged = true;
			}

			// The superclass handles its own fields, and a change reported there counts as a
			// change here.
			ParseResult res = super.applySettings(cgi);

			if (res.flag) {
				anyChanged = true;
			}
			return new ParseResult(anyChanged);
		}
		return new ParseResult("formError");
	}

	/**
	 * True only when a proxy host is set, the proxy port is not negative, and proxyId either names
	 * no registered interface or one of type 3; for example a host with port -1 gives false.
	 */
	private boolean usesSocksProxy() {
		if (proxyHost == null || proxyHost.length() <= 0)
			return false;
		if (proxyPort < 0)
			return false;
		Credentials sd = SecurityRegistry.findInterface(proxyId);

		if (sd == null)
			return true;
		if (sd.getType() != 3)
			return false;
		return true;
	}

	@Override
	final boolean connect() {
		String escapeSeq = ConfigManager.getStringOrDefault("escapeCRLF", "");
		Credentials sd = SecurityRegistry.findInterface(proxyId);

		// Configured SOCKS host and port replace the registered interface with a temporary SOCKS
		// one, which the type switch below then uses.
		if (usesSocksProxy())
			sd = new SecuritySocks("tempName", proxyHost, proxyPort);

		try {
			// With no security interface found, no client is built and connect fails.
			if (sd == null) {
				Logger.log(53603, "SOCKS SECURITY INTERFACE " + proxyId
						+ " NOT FOUND");
				return false;
			}
			client = new Http();
			// Registering the listener can throw TooManyListenersException, which is caught at the
			// end and reported as a connect failure.
			client.addHttpEventListener(this);
			bytesText = "0";
			client.setRuntimeLicense(ConfigManager.buildKey(1));
			int authScheme = 0;

			// The loop bound of 5 is the length of AUTH_SCHEMES.
			for (int ind = 0; ind < 5; ind++) {
				if (AUTH_SCHEMES[ind].equalsIgnoreCase(this.authScheme)) {
					authScheme = ind;
					break;
				}
			}
			if (authScheme != 0) {
				Logger.log(117, "Using Scheme: " + AUTH_SCHEMES[authScheme]);
			}
			client.setAuthScheme(authScheme);

			String cipher = ConfigManager.getStringOrDefault("CipherSuites", "");

			if (cipher.length() > 0) {
				client.config("SSLEnabledCipherSuites=" + cipher);
			}

			StringBuilder urlLine = new StringBuilder(40);

			urlLine.append("https://");
			urlLine.append(replaceEscapedCrlf(host, escapeSeq));
			if (port != 443) {
				urlLine.append(':');
				urlLine.append(port);
			}
			urlLine.append('/');
			client.setURL(urlLine.toString());
			client.setUser(replaceEscapedCrlf(userName, escapeSeq));
			client.setPassword(replaceEscapedCrlf(password, escapeSeq));

			// Only timeouts from 0 to 3599 seconds are applied, so "inacttime:7200" keeps the
			// library's default.
			Matcher tom = TIMEOUT_PATTERN.matcher(extraSettings);

			if (tom.find()) {
				int seconds = -1;

				try {
					seconds = Integer.parseInt(tom.group(1));
				} catch (NumberFormatException nfe) {
				}
				if (seconds >= 0 && seconds < 3600) {
					client.setTimeout(seconds);
					Logger.log(53100, "Set Timeout: " + seconds);
				}
			}

			// Type 5 sets a firewall from the SOCKS interface, type 8 sets an HTTP proxy, and
			// every other type gets the registry's default firewall; flag 0 logs what was set.
			switch (sd.getType()) {
			case 5: {
				client.setFirewall(((SecuritySocks) sd).toFirewall());
				if (ConfigManager.hasFlags(0)) {
					Firewall fw = client.getFirewall();

					Logger.log(
							53405,
							"Firewall:: Host: " + fw.getHost() + ", Type: "
									+ fw.getFirewallType() + ", Port: "
									+ fw.getPort() + ", User: " + fw.getUser()
									+ "");
				}
				break;
			}
			case 8: {
				client.setProxy(((SecurityProxy) sd).toProxy());
				if (ConfigManager.hasFlags(0)) {
					Proxy pr = client.getProxy();

					if (pr == null) {
						Logger.log(53405, "HTTPs Proxy:: NULL");
					} else {
						Logger.log(53405, "HTTPs Proxy:: Host: "
								+ pr.getServer() + ", Port: " + pr.getPort()
								+ ", User: " + pr.getUser() + ", SSL?: "
								+ pr.getSSL() + ", AuthScheme: "
								+ pr.getAuthScheme() + "");
					}
				}
				break;
			}
			default: {
				client.setFirewall(SecurityRegistry.defaultFirewall);
			}
			}
			boolean opened = false;

			if (httpsLocalSetting == null)
				httpsLocalSetting = ConfigManager.getStringOrDefault(
						"HttpsLocal", "false");
			InetAddress[] addresses = NetworkAddress.selectAddresses(
					localInterface, localAddress);

			// Addresses are tried in order until one is accepted; only with HttpsLocal "true" is
			// setLocalHost called, otherwise the first address is recorded at once, and an
			// exception moves on to the next address.
			for (int ind = 0; !opened && ind < addresses.length; ind++) {
				try {
					if ("true".equalsIgnoreCase(httpsLocalSetting))
						client.setLocalHost(addresses[ind].getHostAddress());
					localAddress = addresses[ind];
					opened = true;
				} catch (IPWorksException ipe) {
					if (ConfigManager.hasFlags(2)) {
						Logger.log(53406,
								"Failed to connect using local interface "
										+ addresses[ind].getHostAddress());
					}
				}
			}
			// When no address was accepted, connect returns false without calling reportStatus.
			if (!opened)
				return opened;

			// The setting is lowercased once, so "Yes" and "YES" also enable pre-authentication.
			if (preAuthSetting == null)
				preAuthSetting = ConfigManager.getStringOrDefault(
						"HttpsPreAuth", "No").toLowerCase();

			boolean preAuth = "yes".equals(preAuthSetting);

			// "conditional" pre-authenticates unless the security interface is of type 3
			if (!preAuth
					&& "conditional".equals(preAuthSetting)
					&& (sd.getType() != 3))
				preAuth = true;
			// Sends a HEAD request for <base URL>Preauth.htm with no local file; errors are
			// swallowed and only the status line is logged.
			if (preAuth) {
				String fileName = urlLine.toString() + "Preauth.htm";
				Logger.log(53117, "Pre-Authenticate this transport: "
						+ fileName);
				try {
					client.setLocalFile(null);
					client.head(fileName);
				} catch (IPWorksException ipe) {
				}
				Logger.log(53118, "Pre-Authenticate Status: "
						+ client.getStatusLine());
			}
			return opened;

		} catch (IPWorksException evt) {
			Logger.log(53507, "Failed to find HTTPs server - " + evt);
			reportStatus("CONNECT FAIL", "failed to find HTTPs server", null);
		} catch (TooManyListenersException tle) {
			Logger.log(53608, "TOO MANY HTTPs LISTENERS");
			reportStatus("CONNECT FAIL", "Too Many HTTPs Listeners", null);
		}
		return false;
	}

	@Override
	protected final int proxyMatches(String proxyUID) {
		if (proxyUID == null)
			return 0;
		if (proxyUID.equals(proxyId))
			return 1;
		return 0;
	}

	@Override
	final void disconnect() {
		try {
			client.setConnected(false);
		} catch (IPWorksException evt) {
			Logger.log(53509, "Failed to DisConnect: " + evt);
		}
	}

	@Override
	final String getIdentity() {
		return HttpService.htmlEscape(host + ":" + port + "/" + userName);
	}

	@Override
	final void writeConfigHtml(StringBuffer sb) {
		String pswd;

		try {
			pswd = ConfigManager.getValue("FTPpassword");
		} catch (ConfigException ce) {
			pswd = NOT_SET_VALUE;
		}
		// The boxes are left empty when the stored password equals the configured value, otherwise
		// they show the mask, which applySettings ignores, so untouched boxes keep the password.
		String displayPswd = (pswd.equals(password)) ? "" : PASSWORD_MASK;

		sb
				.append("<p>Detail configuration for HTTP(s) Agent selected in list above.</p>");
		sb.append("<p><table>\n");

		sb.append("<tr> <th>Vendor Host:</th>");
		sb.append("<td><input type=\"text\" name=\"cfg_httpshost\" value=\""
				+ HttpService.htmlEscape(host));
		sb.append("\" size=\"40\"></input></td></tr>\n");

		sb
				.append("<th>Local Interface:</th> <td><select name=\"cfg_httpsliface\">");
		sb.append(NetworkInterfaceOptions.buildOptions(localInterface, 0));
		sb.append("</select></td></tr>\n");

		sb.append("<tr> <th>Port:</th>");
		sb.append("<td><input type=\"text\" name=\"cfg_httpsport\" value=\""
				+ port);
		sb.append("\" size=\"6\" maxlength=\"6\"></input></td></tr>\n");
		sb.append("<tr> <th>UserName:</th>");
		sb
				.append("<td><input type=\"text\" name=\"cfg_ftpuser\" value=\""
						+ HttpService.htmlEscape(userName));
		sb.append("\" size=\"40\"></input></td></tr>\n");
		sb.append("<tr> <th>Password:</th>");
		sb
				.append("<td><input type=\"password\" name=\"cfg_ftppass1\" value=\""
						+ displayPswd + "\"");
		sb.append(" size=\"20\"></input>");

		sb
				.append("<input type=\"password\" name=\"cfg_ftppass2\" value=\""
						+ displayPswd + "\"");
		sb.append(" size=\"20\"></input></td></tr>\n");

		// Editable SOCKS host and port are shown only while SOCKS is in use; otherwise the proxy
		// selector is shown.
		if (usesSocksProxy()) {
			sb.append("<tr> <th>Proxy Host:</th>");
			sb
					.append("<td><input type=\"text\" name=\"cfg_ftpsockshost\" value=\""
							+ HttpService.htmlEscape(proxyHost));
			sb.append("\" size=\"40\"></input></td></tr>\n");
			sb.append("<tr> <th>Proxy Port:</th>");
			sb
					.append("<td><input type=\"text\" name=\"cfg_ftpsocksport\" value=\""
							+ proxyPort);
			sb.append("\" size=\"6\" maxlength=\"6\"></input></td></tr>\n");
		} else
			sb.append((new ProxySettings(proxyId, true)).toHtml());

		sb.append("<tr> <th>Reconnect For Each File ?</th>");
		sb
				.append("<td><input type=\"checkbox\" name=\"cfg_singlefile\"");
		if (singleFile)
			sb.append(" checked ");
		sb.append("></input></td></tr>\n");
		super.writeConfigHtml(sb);
		sb
				.append("<p>Passwords must be entered twice, in adjacent boxes, where required.</p>\n");
	}

	/**
	 * Ids 1 to 4, 6 and 7 match the FIELD_ constants; any other id returns text such as
	 * "Invalid-5" instead of failing.
	 */
	final String getField(int id) {
		switch (id) {
		case 1:
			return host;
		case 2:
			return userName;
		case 3:
			return proxyId;
		case 4:
			return password;

		case 6:
			return lastTransfer;
		case 7:
			return contactStatus;
		}
		return "Invalid-" + id;
	}

	@Override
	final XmlElement toSettings() {
		XmlElement elem = new XmlElement("https");

		elem.set("host", host);
		elem.set("nic", localInterface);
		elem.set("port", port);
		elem.set("username", userName);
		elem.set("password", password);
		elem.set("socksConfig", usesSocksProxy());
		if (usesSocksProxy()) {
			elem.set("proxyHost", proxyHost);
			elem.set("proxyPort", proxyPort);
		} else
			elem.addChild((new ProxySettings(proxyId, true)).toConfig());
		elem.set("singleFile", singleFile);
		return elem;
	}

	@Override
	final String describe() {
		StringBuilder sb = new StringBuilder(80);

		sb.append("HTTPS");
		if (enabled)
			sb.append(":          ");
		else
			sb.append(" (disabled): ");
		sb.append(host);
		sb.append(" (" + userName + ":" + port + ")");
		sb.append(" " + localInterface);
		if (proxyId != null && proxyId.length() > 0) {
			sb.append(" proxyId(" + proxyId + ")");
		}
		return sb.toString();
	}

	@Override
	final String getProxyId() {
		return proxyId;
	}

	@Override
	final String getHost() {
		return host;
	}

	@Override
	final String getProtocol() {
		return PROTOCOL_NAME;
	}

	@Override
	final boolean sendFile(DumpWriter diskWriter) {
		String localFileName = diskWriter.getField(6);
		String dumpFileName = diskWriter.getField(4);

		try {
			if (diskWriter.fileLength > segmentSize) {
				// Field 19 is cleared first; the loop then reads segment ids until getField
				// returns null, uploading the file named in field 19 each time and stopping at the
				// first failure.
				diskWriter.setField(19, "");
				String segID;

				while ((segID = diskWriter.getField(segmentSize)) != null) {
					bytesSent = 0;
					percentDone = 0;
					if (uploadFile(diskWriter.getField(19), userName + "/"
							+ segID)) {
						Logger.log(53119, "File Segment " + segID
								+ " Successful");
					} else {
						Logger.log(53528, "Failed to send Segment " + segID);
						reportStatus("SEND FAIL", "Failed to Segment File",
								diskWriter);
						return false;
					}
				}
				Logger.log(53113, "File Transfer of " + dumpFileName
						+ " Successful " + bytesText + " bytes");
				reportStatus("SEND OK", "File Transfer Successful", diskWriter);
				// After all segments succeed, the file named in field 19 is deleted.
				File tfile = new File(diskWriter.getField(19));

				tfile.delete();
				return true;
			}
		} catch (Exception ex) {
			Logger.log(53637, "Failed to segment file: "
					+ diskWriter.toString() + " - " + ex);
			reportStatus("SEND FAIL", "Failed to Segment File", diskWriter);
			return false;
		}

		// Whole-file path: the total size from writer field 20 is used in the success or failure
		// message.
		bytesText = diskWriter.getField(20);
		bytesSent = 0;
		percentDone = 0;
		boolean res;

		if (res = uploadFile(localFileName, userName + "/" + dumpFileName)) {
			Logger.log(53113, "File Transfer of " + dumpFileName
					+ " Successful " + bytesText + " bytes");
			reportStatus("SEND OK", "File Transfer Successful", diskWriter);
		} else {
			reportStatus("SEND FAIL", "Failed to Upload file ", diskWriter);
		}
		return res;
	}

	private boolean uploadFile(String localFile, String dumpFileName) {
		try {
			client.setAttachedFile(localFile);
			StringBuilder urlLine = new StringBuilder();

			urlLine.append("https://");
			urlLine.append(host);
			if (port != 443)
				urlLine.append(':').append(port);
			urlLine.append('/');
			urlLine.append(dumpFileName);
			urlLine.append('/');
			client.put(urlLine.toString());
			return true;
		} catch (IPWorksException evt) {
			Logger.log(53516, StringUtil.format(
					"Failed to Upload report [%s] Sent %d of %s (%d%%): %s",
					localFile, bytesSent, bytesText, percentDone, evt
							.toString()));
			return false;
		}
	}

	/**
	 * Only ids 3, 6 and 7 can be written; any other id is ignored.
	 */
	final void setField(int idx, String value) {
		switch (idx) {
		case 3:
			proxyId = value;
			break;
		case 6:
			lastTransfer = value;
			break;
		case 7:
			contactStatus = value;
			break;
		}
	}

	@Override
	final Transport applyPreset(int index) {
		switch (index) {
		case 11:
		case 21:
			host = "upload-a.example";
			break;
		case 12:
		case 22: {
			host = "upload-b.example";
			break;
		}
		case 13: {
			host = "upload-c.example";
			break;
		}
		case 14: {
			host = "upload-d.example";
			break;
		}
		default:
			return this;
		}
		singleFile = true;
		if (index == 13 || index == 14) {
			password = "PASSWORD_PLACEHOLDER_2";
		} else {
			password = "PASSWORD_PLACEHOLDER_1";
		}
		switch (index) {
		case 11:
		case 12:
		case 13:
		case 14:
			userName = "upload_user_a";
			break;
		case 21:
		case 22:
			userName = "upload_user_b";
			break;
		}
		return this;
	}

	@Override
	final void listSettings(Vector result) {
		String call = (enabled) ? "yes" : "no";
		
		result.addElement("HTTPsPort        = " + port);
		result.addElement("FTPuserName      = " + userName);
		result.addElement("FTPpassword      = " + password);
		result.addElement("FTPlocalInterface= " + localInterface);
		if (usesSocksProxy()) {
			result.addElement("FTPsoHost        = " + proxyHost);
			result.addElement("FTPsoPort        = " + proxyPort);
		}
		result.addElement("FTPSocksId       = " + proxyId);
		result.addElement("SingleFile       = " + ((singleFile) ? "yes" : "no"));
		result.addElement("CallHomeEnabled  = " + call);
		result.addElement("HTTPsHost        = " + host);
	}
	
	@Override
	public final void connected(HttpConnectedEvent evt) {
		if (ConfigManager.hasFlags(2)) {
			Logger.log(53420, "Connected: " + evt.description + " ("
					+ evt.statusCode + ")");
		}
	}

	@Override
	public final void connectionStatus(HttpConnectionStatusEvent evt) {
		if (ConfigManager.hasFlags(2)) {
			Logger.log(53421, "ConnectStatus: " + evt.description + " ("
					+ evt.statusCode + ")");
		}
	}

	@Override
	public final void disconnected(HttpDisconnectedEvent evt) {
		if (ConfigManager.hasFlags(2)) {
			Logger.log(53422, "Disconnected: " + evt.description + " ("
					+ evt.statusCode + ")");
		}
	}

	@Override
	public final void endTransfer(HttpEndTransferEvent evt) {
		if (ConfigManager.hasFlags(2)) {
			switch (evt.direction) {
			case 0:
				Logger.log(53423, "End Client Transfer");
				break;
			case 1:
				Logger.log(53423, "End Server Transfer");
				break;
			default:
				Logger.log(53424, "End Transfer: " + evt.direction);
				break;
			}
		}
	}

	@Override
	public final void error(HttpErrorEvent evt) {
		Logger.log(53625, "ERROR: " + evt.description + " (" + evt.errorCode
				+ ")");
	}

	@Override
	public final void header(HttpHeaderEvent evt) {
		if (ConfigManager.hasFlags(2)) {
			Logger.log(53426, "Header: " + evt.field + "=" + evt.value);
		}
	}

	@Override
	public final void log(HttpLogEvent evt) {
		if (ConfigManager.hasFlags(2)) {
			Logger.log(53426, StringUtil.format("Log [%d-%s]: %s",
					evt.logLevel, evt.logType, evt.message));
		}
	}

	@Override
	public final void redirect(HttpRedirectEvent evt) {
		// Redirects are always logged with the library's accept decision, which is left unchanged.
		Logger.log(53227, "Redirect " + ((evt.accept) ? "accept" : "REJECT")
				+ " location: " + evt.location);
	}

	@Override
	public final void setCookie(HttpSetCookieEvent evt) {
	}

	@Override
	public final void SSLServerAuthentication(HttpSSLServerAuthenticationEvent evt) {
		if (ConfigManager.hasFlags(2)) {
			Logger.log(53429, "SSL Authentication: "
					+ ((evt.accept) ? "Accepted!" : "REJECTED") + "  Issuer("
					+ evt.certIssuer + ") Subject(" + evt.certSubject
					+ ") Status(" + evt.status + ")");
		}
		if (evt.accept)
			return;

		// A rejected certificate is still accepted when issuer + subject match the configured pattern
		String searchString = evt.certIssuer + evt.certSubject;

		// The pattern is read once; its default "NOT_SET" has no regex symbols, so without the
		// setting only that exact text would match. For example issuer "CN=A" and subject "CN=B"
		// are matched as "CN=ACN=B".
		if (certRegex == null)
			certRegex = ConfigManager.getStringOrDefault("HttpsCertRE",
					NOT_SET_VALUE);
		// String.matches needs the whole string to match, not just a part of it.
		if (searchString.matches(certRegex)) {
			evt.accept = true;
			Logger.log(53130, "Certificate accepted");
		}
	}

	@Override
	public final void SSLStatus(HttpSSLStatusEvent evt) {
		if (ConfigManager.hasFlags(2)) {
			Logger.log(53431, "SSL Status: " + evt.message);
		}
	}

	@Override
	public final void startTransfer(HttpStartTransferEvent evt) {
		if (ConfigManager.hasFlags(2)) {
			switch (evt.direction) {
			case 0:
				Logger.log(53432, "Start Client Transfer");
				break;
			case 1:
				Logger.log(53432, "Start SERVER Transfer");
				break;
			default:
				Logger.log(53433, "Start Transfer: " + evt.direction);
				break;
			}
		}
	}

	@Override
	public final void status(HttpStatusEvent evt) {
		if (ConfigManager.hasFlags(2)) {
			Logger.log(53434, "Status: Description(" + evt.description
					+ ") HTTPversion(" + evt.HTTPVersion + ") status("
					+ evt.statusCode + ")");
		}
	}

	@Override
	public final void transfer(HttpTransferEvent evt) {
		if (ConfigManager.hasFlags(2)) {
			Logger.log(53435, "Transfer " + evt.bytesTransferred + " bytes "
					+ ((evt.direction == 0) ? "from" : "TO") + " client");
			if (evt.direction == 1 && ConfigManager.hasFlags(1024)) {
				Logger.log(53436, new String(evt.text));
			}
		}
		bytesSent = evt.bytesTransferred;
		percentDone = evt.percentDone;
	}
}
