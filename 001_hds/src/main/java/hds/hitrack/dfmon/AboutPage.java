/*
 * Builds the About page of the monitor agent as HTML, plus a plain-text variant in
 * writeMemoryText, by appending strings through the inherited write method. Version and start time
 * are read from ConfigManager whenever a page object is created. debugEnabled is a static flag
 * that only the request constructor sets, so all instances share the value from the most recent
 * request-built page. render writes the head, the NIC script and the body tag, then a table of
 * agent, user, JVM, OS and heap details, adding build and log rows and a layout form in debug
 * mode.
 */
package hds.hitrack.dfmon;

/**
 * Web page that returns the About page (in case you forget what version
 * you are running).
 */

final class AboutPage extends CgiPage {

	// Extract version/start time from ConfigManager
	private String version = ConfigManager.getStringOrDefault("Version", UNKNOWN_VALUE);

	private String startTime = ConfigManager.getStringOrDefault("StartTime", UNKNOWN_VALUE);

	/**
	 * Placeholder for a missing config value or user ID; as a static field it is set at class
	 * load, before the instance initializers above use it.
	 */
	private static String UNKNOWN_VALUE = "*unknown*";

	/**
	 * Shared by every instance and updated only by the request constructor, so a page built from a
	 * StringBuffer sees the value the last request-built page set, or false if there was none.
	 */
	private static boolean debugEnabled = false;

	AboutPage(CgiRequest request) {
		super(request);
		// Get Featureset
		String featureSet = ConfigManager.getStringOrDefault("FeatureSet", "");
		featureSet = featureSet.toLowerCase();
		// Debug mode is on when the lowercased FeatureSet contains "hdstrc" anywhere, e.g.
		// "Base,HDSTRC"; an empty FeatureSet leaves it off.
		debugEnabled = featureSet.indexOf("hdstrc") >= 0;
	}

	/**
	 * Leaves debugEnabled untouched, so it keeps whatever the last request constructor stored.
	 */
	AboutPage(StringBuffer out) {
		super(out);
	}

	@Override
	protected final String getTitle() {
		return "About";
	}

	@Override
	final void render() {

		request.setStatus(200);
		write("\r\n");
		// The title tag is left open; writeNicsScript writes the closing </TITLE>, the rest of the
		// head and the body tag, so it must come right after getTitle.
		write("\n<html><head>\n" + "<title>Examplecorp Remote Ops Monitor Agent:");
		write(getTitle());

		writeNicsScript();

		write("<h2>About Examplecorp Remote Ops Monitor Agent</h2>" + "\n");

		write("<hr>" + "<table border=\"0\">" + "\n");

		write("<tr><th>Monitor Agent Version</th><td>" + version + "</td></tr>" + "\n");

		if (debugEnabled) {
			String buildId = ConfigManager.getStringOrDefault("BuildId", "Unknown");
			write("<tr><th>Build ID.</th><td>" + buildId + "</td></tr>" + "\n");
			// Shown as errors/warnings, e.g. 2/5, from Logger's counters.
			String logCounts = Logger.errorLogCount + "/" + Logger.warnLogCount;
			write("<tr><th>Log Counts</th><td>" + logCounts + "</td></tr>" + "\n");
		}

		write("<tr><th>Monitor Started</th><td>" + startTime + "</td></tr>" + "\n");

		// Logon user ID; the session's LDAP logon user ID takes precedence
		LogonUserSecurity luSecurity = request.getUser();
		WebSession session = request.getSession();
		// The user is resolved in order: the placeholder, then field 1 of the logon security
		// record, then the session's LDAP_LOGON_USERID. The session value wins when set, because
		// the current value is passed as its default. With neither a user nor a session, the row
		// shows *unknown*.
		String user_id = UNKNOWN_VALUE;
		if (luSecurity != null)
			user_id = luSecurity.getFieldValue(1);
		if (session != null)
			user_id = session.getString("LDAP_LOGON_USERID", user_id);
		write("<tr><th>User ID</th><td>" + user_id + "</td></tr>" + "\n");

		write("<tr><th>Java VM</th><td>" + System.getProperty("java.version") + "</td></tr>" + "\n");

		// Host OS
		String osName = System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
		write("<tr><th>Host OS</th><td>" + osName + "</td></tr>" + "\n");

		// Memory status
		Runtime runner = Runtime.getRuntime();
		StringBuffer memInfo = new StringBuffer();
		// Each figure is bytes divided by 1024 twice with integer division, so it truncates:
		// 3,500,000 free bytes shows as 3Mb.
		memInfo.append(runner.freeMemory() / 1024 / 1024);
		memInfo.append("Mb/");
		memInfo.append(runner.totalMemory() / 1024 / 1024);
		memInfo.append("Mb/");
		memInfo.append(runner.maxMemory() / 1024 / 1024);
		memInfo.append("Mb");
		write("<tr><th>Memory (free/total/max heap)</th><td>" + memInfo.toString() + "</td></tr>" + "\n");

		write("</table><hr></body></html>" + "\n");

		if (debugEnabled) {
			write("<h2>Show Layouts</h2>\n");
			write("<form method=post action=\"/CGI-SHOWLAYOUTS\">\n");
			write("<p>Show ");

			write("<select name=\"Display\">\n");
			write("<option value=\"report\" selected> Report Records</option>\n");
			write("<option value=\"datastore\"> DataStore</option>\n");
			write("</select>\n");

			write("<select name=\"Device\">\n");
			write("<option value=\"none\"> -Select Device-</option>\n");
			write("<option value=\"hcp\"> HCP (Examplecorp Content Platform)</option>\n");
			write("<option value=\"hdds\">Examplecorp Data Discovery Suite / Workspace</option>\n");
			write("<option value=\"hsbs\">Examplecorp Compute Blade Server</option>\n");
			write("<option value=\"hsbe\">Examplecorp Compute Blade I/O Expansion Unit</option>\n");
			write("<option value=\"bd\">  Brocade Switch or Director</option>\n");
			write("<option value=\"cisco\">Cisco Switch or Director</option>\n");
			write("</select>\n");
			write("</p><p>Note that no record formats are available for Examplecorp DF Storage devices or for the Examplecorp Essential NAS device</p>\n");
			write("</p><p><input type=\"submit\" value=\"Show\" </input>\n");
			write("<input type=\"reset\" value=\"Reset\"></input>\n");
			write("</p></form>\n");
			write("<hr>\n");
		}

		write("<p>Copyright Examplecorp, 2001-2019</p>");

	}

	/**
	 * Plain-text form of the about details, with CRLF breaks and padded labels; unlike render it
	 * always includes log counts and leaves out the build ID and user.
	 */
	final void writeMemoryText() {
		Runtime runner = Runtime.getRuntime();
		StringBuffer memInfo = new StringBuffer();
		memInfo.append(runner.freeMemory() / 1024 / 1024);
		memInfo.append("Mb/");
		memInfo.append(runner.totalMemory() / 1024 / 1024);
		memInfo.append("Mb/");
		memInfo.append(runner.maxMemory() / 1024 / 1024);
		memInfo.append("Mb");

		String osName = System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");

		String logCounts = Logger.errorLogCount + "/" + Logger.warnLogCount;

		write("\r\n\r\n" + "   " + getTitle());
		write("\r\n----------------------------------------------------------------");
		write("\r\n" + "Monitor Agent Version:        " + version);
		write("\r\n" + "Log Counts:                   " + logCounts);
		write("\r\n" + "Monitor Started:              " + startTime);
		write("\r\n" + "Java VM:                      " + System.getProperty("java.version"));
		write("\r\n" + "Host OS:                      " + osName);
		write("\r\n" + "Memory (free/total/max heap): " + memInfo.toString());
		write("\r\n----------------------------------------------------------------");
		write("\r\n" + "\r\n");
	}

	// =========================================================== (private)
	// Write the script that sets up the NICs selector
	private void writeNicsScript() {
		// Defines addNics, which fills top.nics in the browser and is run by the body's onLoad
		// handler.
		write("</TITLE>\r\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\r\n");
		write("<SCRIPT language=\"JavaScript\">\r\n");
		write("<!--\r\n");
		write("function addNics()  {\r\n");
		write("var x = 0;\r\n");
		write("top.nics = [];\r\n");

		String nicString = NetworkInterfaceOptions.buildOptions("", 0);
		// take each quoted item; add it to array
		for (int b = 0, i = 1, j = 0; b >= 0; b = j) {
			// Each pass finds an opening quote after b and the next closing quote, emits the text
			// between them, then moves b to the closing quote. For a"x" "y": b=0 gives i=1, j=3
			// and emits x; b=3 gives i=5, j=7 and emits y; b=7 finds no quote, so i=-1 and the
			// loop ends.
			i = nicString.indexOf('\"', b + 1);
			j = nicString.indexOf('\"', i + 1);
			// Also stops when an opening quote has no partner, since j is then -1, below i.
			if (i < 0 || j < i)
				break;
			// got an argument, add it
			write("top.nics [x++] = \"" + nicString.substring(i + 1, j) + "\";\r\n");
		}

		write("}\r\n");
		write("//-->\r\n");
		write("</SCRIPT></HEAD><BODY onLoad=\"addNics();\">\r\n");

	}

	/**
	 * Writes the same form that render emits in debug mode, and returns at once when debug mode is
	 * off.
	 */
	private void writeLayoutForm() {
		if (!debugEnabled)
			return;
		write("<h2>Show Layouts</h2>\n");
		write("<form method=post action=\"/CGI-SHOWLAYOUTS\">\n");
		write("<p>Show ");

		write("<select name=\"Display\">\n");
		write("<option value=\"report\" selected> Report Records</option>\n");
		write("<option value=\"datastore\"> DataStore</option>\n");
		write("</select>\n");

		write("<select name=\"Device\">\n");
		write("<option value=\"none\"> -Select Device-</option>\n");
		write("<option value=\"hcp\"> HCP (Examplecorp Content Platform)</option>\n");
		write("<option value=\"hdds\">Examplecorp Data Discovery Suite / Workspace</option>\n");
		write("<option value=\"hsbs\">Examplecorp Compute Blade Server</option>\n");
		write("<option value=\"hsbe\">Examplecorp Compute Blade I/O Expansion Unit</option>\n");
		write("<option value=\"bd\">  Brocade Switch or Director</option>\n");
		write("<option value=\"cisco\">Cisco Switch or Director</option>\n");
		write("</select>\n");
		write("</p><p>Note that no record formats are available for Examplecorp DF Storage devices or for the Examplecorp Essential NAS device</p>\n");
		write("</p><p><input type=\"submit\" value=\"Show\" </input>\n");
		write("<input type=\"reset\" value=\"Reset\"></input>\n");
		write("</p></form>\n");
		write("<hr>\n");
	}

}
