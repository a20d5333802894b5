/*
 * Base for the agent's web pages. Each page writes its HTML through write(), which sends text to a
 * live CgiRequest, to a StringBuffer, or to both when both are set. The two constructors set up
 * the request case and the buffer case. On top of write() sit access checks, escaping helpers,
 * table and header writers, stylesheet embedding, a test-email form, a recent-reports table, and
 * builders for XmlElement and HtmlBlock sidebar trees. Many final methods are other names that
 * forward to these. Subclasses produce their page in render().
 */
package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

abstract class CgiPage
{
	private static int DEFAULT_CODE = 90;
	
	private static String BAD_STATUS_CELL = "<td class=badStatus>";
	private static String EMPTY_CELL = "<td></td>";
	
	private static String CAPTION_CLOSE = "</strong></caption>";
	private static String CAPTION_OPEN = "<caption><strong>";
	private static String CELL_ROW_END = "</td></tr>";
	private static String CELL_SEPARATOR =  "</td><td>";
	private static String RIGHT_CELL_SEPARATOR = "</td><td align=\"right\">";
	private static String CELL_END = "</td>";
	private static String CELL_START = "<td>";
	
	private static String NEWLINE = "\r\n";
	private static String BODY_END = "</body></html>\n";
	private static String CELL_SPLIT = "</td><td>";
	private static String HEAD_START = "\n<html><head>\n" + "<title>Hitachi Remote Ops Monitor Agent:";
	private static String HEAD_END =
		"</title>\n"
		+ "<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n"
		+ "</head><body>\n";
		
	private static String HEADER_CELL_END = "</th>";
	private static String HEADER_CELL_START = "<th>";
	private static String BREAK_TAG = "<br>";
	private static String NORMAL_LABEL = "Normal";
	private static String ROW_END = "</tr>";
	private static String ROW_START = "<tr>";
	private static String TABLE_END = "</table></p>\n";
	private static String TABLE_START = "<p><table border>";
	
	private static String DTC_NU_STYLE = "dtcnu";
	private static String DTC_IU_STYLE = "dtciu";
	private static String DTC_ND_STYLE = "dtcnd";
	private static String DTC_NORMAL_STYLE = "dtcnormal";
	private static String DTC_BLOCK_STYLE = "dtcblock";
	private static String DTC_STANDBY_STYLE = "dtcstandby";
	
	private static String STATUS_GOOD_CLASS = "statusGood";
	private static String STATUS_WARN_CLASS = "statusWarn";
	private static String STATUS_ERROR_CLASS = "statusError";
	
	/**
	 * Built on first use from the HTMLdocRoot setting (default ftpDir) plus dfStyle.css, then
	 * shared by every page for the life of the class.
	 */
	private static String styleSheetPath = null;
	
	private static String BAD_CALL_JSON = "{ \"error\": \"Bad Call\" }";
	
	/**
	 * Null for a buffer-only page. The access checks, the test-email form and the status line all
	 * check it, but getParam needs it non-null.
	 */
	protected CgiRequest session;

	/** The live request under the name most pages use; null for a buffer-only page. */
	protected CgiRequest request, response;
	
	protected XmlElement sidebarComponents;
	
	/**
	 * Null for a request page. When set, printHeader puts the page head in front of anything
	 * already in the buffer.
	 */
	protected StringBuffer output;
	
	/**
	 * False after the request constructor and by default after the buffer constructor.
	 * getRequiredParam sets it false when a parameter is missing.
	 */
	protected boolean ok;
	
	CgiPage(CgiRequest cgiParams)
	{
		// All three fields name the same request object.
		session = request = response = cgiParams;
		output = null;
		ok = false;
	}
	
	CgiPage(StringBuffer destination)
	{
		// request and response stay null here, as their field defaults.
		output = destination;
		session =null;
	}
	
	/**
	 * Denies with side effects. The caller only needs to return when the answer is false, because
	 * the NotAllowed form has already been served and the web session closed.
	 */
	final protected boolean isAllowed(int requiredRight)
	{
		return checkAllowed(requiredRight, true);
	}
	
	final protected boolean checkAllowed(int requiredRight, boolean action)
	{
		// With no request there is no user to check, so the answer is false and nothing is
		// written.
		if (session == null)
			return false;
		
		LogonUserSecurity user = session.getUser();
		if (user.hasRight(requiredRight))
			return true;
		
		// action false makes the check silent. Only action true serves NotAllowed and closes the
		// WebSession.
		if (action)
		{
			session.serveForm("NotAllowed");
			WebSession wSe = session.getSession();
			wSe.close();
		}
		return false;
	}
	
	/**
	 * Null, blank, or the literal "<br>" in any case all give "<br>", so a table cell never
	 * renders empty. Example: "  " gives "<br>", "<BR>" gives "<br>", and any other text goes
	 * through ByteUtils.escape.
	 */
	static String escapeOrBreak(String candidate)
	{
		String result = BREAK_TAG;
		if (candidate == null)
			return result;
		
		if (candidate.trim().length() <= 0)
			return result;
		
		if (candidate.equalsIgnoreCase(result))
			return result;
		
		result = ByteUtils.escape(candidate);
		
		return result;
	}
	
	/**
	 * Joins two values with one space, dropping a missing first value. Traces: (null, "x") gives
	 * escape("x"); ("x", null) gives escape("x"); (" ", "y") gives escape("y"); ("x", " ") gives
	 * escape("x") + " " + escape(" "). Only when both values are null or blank, or both equal
	 * "<br>" in any case, is "<br>" returned.
	 */
	static String joinEscaped(String candidate1, String candidate2)
	{
		String result = BREAK_TAG;
		
		if (candidate1 == null && candidate2 == null)
			return result;
		
		if (candidate1 == null && candidate2.trim().length() <= 0)
			return result;
		
		if (candidate1 == null)
			return ByteUtils.escape(candidate2);
		
		if (candidate1.trim().length() <= 0 && candidate2 == null)
			return result;
		
		if (candidate2 == null)
			return ByteUtils.escape(candidate1);
		
		if (candidate1.trim().length() <= 0 && candidate2.trim().length() <= 0)
			return result;
		
		if (candidate1.trim().length() <= 0)
			return ByteUtils.escape(candidate2);
		
		if (candidate1.equalsIgnoreCase(result) && candidate2.equalsIgnoreCase(result))
			return result;
		
		result = ByteUtils.escape(candidate1);
		result += " ";
		result += ByteUtils.escape(candidate2);
		
		return result;
	}
	
	final protected void printRecentReports(Device dev)
	{
		if (dev == null)
			return;
		
		// headers and fields are parallel arrays: column i shows h.getField(fields[i]). indexSize
		// must match their length.
		final int indexSize = 4;
		String[] headers = { "Created", "Trigger", "Transport Type", "Transported" }; 
		int[] fields = { 2, 0, 3, 16 };
		
		// A null device writes nothing; an empty or null list writes a one-line notice instead of
		// a table.
		List<DumpWriter> reports = DumpWriter.findReports(dev);
		if (reports == null || reports.size() <= 0)
		{
			write("<p>No Reports created recently by this device.</p>\n");
			return;
		}
		
		write(TABLE_START + CAPTION_OPEN + "Recent Reports" + CAPTION_CLOSE);
		write(ROW_START);
		for (int i=0; i < indexSize; i++)
			write(HEADER_CELL_START + headers[i] + HEADER_CELL_END);
		write(ROW_END);
		
		boolean written = false;
		// Walks the list from its end to its start. Reports of kind 'P' are printed until the
		// first one whose field 13 is "saved" or "deleted" in any case; that one is printed too,
		// and later 'P' reports are skipped. Example: P(pending), P(saved), P(saved) prints the
		// first two. Reports of other kinds are always printed.
		ListIterator<DumpWriter> li = reports.listIterator(reports.size());
		while (li.hasPrevious())
		{
			DumpWriter h = li.previous();
			if (h.getKind() == 'P')
			{
				if (!written)
				{
					String p = h.getField(13).toLowerCase();
					if ("saved".equals(p) || "deleted".equals(p))
						written = true;
				}
				else
					continue;
			}
			
			write(ROW_START);
			for (int i=0; i < indexSize; i++)
				write(CELL_START + h.getField(fields[i]) + CELL_END);
			write(ROW_END);
		}
		write(TABLE_END);
	}
	
	final protected void printTestEmailForm(long ref)
	{
		if (session == null)
			return;
		
		// Reads two fields of the Email security entry into smtpHost and fromAddress. If either is
		// empty, the form is left out and nothing is written.
		EmailSecurity es = (EmailSecurity) SecurityRegistry.get("Email");
		String smtpHost = es.getFieldText(3);
		String fromAddress = es.getFieldText(7);
		if (smtpHost.length() <= 0 || fromAddress.length() <= 0)
			return;
		
		write("<p>" + "<form method=\"post\" action=\"CGI-TESTEMAIL\">\n");
		// The hidden ref goes back to CGI-TESTEMAIL along with the posted form.
		write("<input type=\"hidden\" name=\"ref\" value=\"" + ref + "\">\n");
		write("<input type=\"submit\" name=\"cmd\" value=\"Test Email\">\n");
		write("</form></p>\n");
		write("<p>You may test the email interface by clicking the above button.");
		write("<br>This will send the current device details as an email to the users");
		write(" specified in the configuration.</p>\n");
	}
	
	final protected void printStyleSheet()
	{
		// The head opened by HEAD_START is still inside its title, so this closes the title first
		// and then the head, which takes the place of HEAD_END for buffer pages.
		write("</title>\n");
		write("<style>\n");
		BufferedReader read = null;
		try
		{
			if (CgiPage.styleSheetPath == null)
			{
				CgiPage.styleSheetPath =
					ConfigManager.getStringOrDefault("HTMLdocRoot", "ftpDir") + File.separatorChar + "dfStyle.css";
			}
			read = new BufferedReader(new FileReader(CgiPage.styleSheetPath));
			// readLine drops line ends, so the CSS is written as one long run of text.
			for (String nextLine; (nextLine = read.readLine()) != null; write(nextLine));
		}
		catch (IOException ioe)
		{
			// On a read failure the style and head tags are still closed below, so the rest of the
			// page keeps its structure.
			Logger.log(691, "Cgi: FAILED TO EMBED STYLE SHEET ! - " + ioe.getMessage());
		}
		try
		{
			if (read != null)
				read.close();
		}
		catch (IOException e)
		{
		}
		write("</style>\n");
		write("</head><body>\n");
	}
	
	protected String getPageTitle()
	{
		// The title is resolved through getTitle, getPageName and getCgiName in turn; a subclass
		// may override at any level, and if none does the result is "Not Defined".
		return getTitle();
	}

	/** The title most pages give themselves; getPageTitle answers it unless a page overrides that. */
	protected String getTitle()
	{
		return getPageName();
	}

	protected String getPageName()
	{
		return getCgiName();
	}

	protected String getCgiName()
	{
		return "Not Defined";
	}
	
	final protected String getRequiredParam(String keyName)
	{
		// A missing parameter is logged as 692 and returns "" with ok cleared, so the caller can
		// go on and check ok afterwards.
		String poot = getParam(keyName);
		if (poot != null)
			return poot;
		
		Logger.log(692, "Cgi: Parameter '" + keyName + "' was null");
		this.ok = false;
		return "";
	}
	
	final protected void printHeader(String title)
	{
		StringBuffer swap = null;
		if (session != null)
		{
			// For a request, the status line is followed by a CRLF before any HTML.
			session.sendStatus(200);
			write(NEWLINE);
		}
		// For a buffer, earlier content is moved aside, the head is written into the empty buffer,
		// and the old content is appended back. The buffer then holds the head, then the old
		// content, then the HR and the h2 title.
		if (output != null)
		{
			swap = new StringBuffer();
			swap.append(output);
			output.setLength(0);
		}
		write(HEAD_START);
		write(title);
		// A request page links the stylesheet; a buffer page embeds it through printStyleSheet, so
		// a saved page needs no outside file.
		if (session != null)
			write(HEAD_END);
		if (output != null)
			printStyleSheet();
		if (swap != null)
			output.append(swap);
		write("<HR>\n");
		write("<h2>");
		write(title);
		write("</h2>\n");	
	}
	
	/** The sidebar and the label wording under the names some pages override. */
	protected HtmlBlock wrapSidebar(String title, HtmlBlock content) { return createSection(title, content); }
	/**
	 * An overridable hook for field labels; by default it calls humanizeNames.
	 */
	protected String[] formatLabels(String[] fieldNames) { return humanizeNames(fieldNames); }

	protected XmlElement buildSidebar(String title, XmlElement component)
	{
		// Returns an unnamed wrapper around the titled sidebar element, not the sidebar itself.
		XmlElement combiner = new XmlElement();
		XmlElement sidebar = new XmlElement("sidebar");
		combiner.add(sidebar);
		sidebar.setAttribute("title", title);
		sidebar.add(component);
		return combiner;
	}
	
	final protected HtmlBlock buildDeviceComponents(Device dev)
	{
		HtmlBlock components = new HtmlBlock("components").withLevel(1);
		// Also stores the Overview section's inner element in sidebarComponents, so later code can
		// add further parts to it. dev must not be null.
		this.sidebarComponents = new XmlElement("components").withLevel(1);
		components.add(this.buildSidebar("Overview", this.sidebarComponents));
		
		sidebarComponents.add(dev.buildDeviceReport());
		
		HtmlTable timestamps = new HtmlTable("Timestamps");
		timestamps.setColumns(new String[] { "T:Created", "T:Modified", "T:Last Reported Failure", "T:Last Communication" });
		timestamps.newRow();
		// The four dates fill the columns in label order: Created, Modified, Last Reported
		// Failure, then Last Communication.
		timestamps.addTime(dev.getDate(10).getTime(), 20);
		timestamps.addTime(dev.getDate(11).getTime(), 20);
		timestamps.addTime(dev.getDate(12).getTime(), 20);
		timestamps.addTime(dev.getDate(8).getTime(), 20);
		sidebarComponents.add(timestamps.toElement());
		
		sidebarComponents.add(dev.buildRecentReports());
		
		return components;
	}
	
	protected static HtmlBlock buildDeviceDetail(String title)
	{
		// Returns a titled deviceDetail block with no children; callers add the content.
		HtmlBlock sidebar = new HtmlBlock("deviceDetail");
		sidebar.setAttribute("title", title);
		return sidebar;
	}
	
	protected static XmlElement buildNote(String value)
	{
		return new XmlElement().add(new XmlElement("note").setAttribute("text", value));
	}
	
	final protected void write(String line)
	{
		// Writes to every target that is set; with neither set, the text is dropped.
		if (session != null)
			session.write(line);
		if (output != null)
			output.append(line);
	}

	final protected String getParam(String keyName)
	{
		// getParameterValue forwards to getParameter unless the request class overrides it.
		return session.getParameterValue(keyName);
	}	
	
	/***
	 * Render the page to the request or the output buffer.
	 */
	abstract void render();

	// The pages call the helpers above under these names as well.
	final boolean checkAccess(int requiredRight) { return isAllowed(requiredRight); }
	/**
	 * Each alias only forwards, so any change in behaviour belongs in the target method.
	 * checkAccess and checkFlags both serve NotAllowed on denial.
	 */
	final boolean checkFlags(int requiredRight) { return isAllowed(requiredRight); }
	final void print(String line) { write(line); }
	final void writeHtml(String line) { write(line); }
	final void writeRaw(String line) { write(line); }
	final void appendHtml(String line) { write(line); }

	/** Text made safe for HTML. */
	static String escape(String text) { return text == null ? "" : StringUtil.escape(text); }

	/**
	 * Not final, unlike the other aliases, so a page may override how it reads a parameter.
	 */
	String getParameter(String keyName) { return getParam(keyName); }
	/** The logon form's values, under the name the logon page reads them. */
	final String getCookie(String keyName) { return getParam(keyName); }
	final String param(String keyName) { return getParam(keyName); }

	/** A note block that stands in for an empty table or section. */
	final XmlElement createMessage(String text) { return buildNote(text); }
	final XmlElement messageBlock(String text) { return buildNote(text); }
	final XmlElement note(String text) { return buildNote(text); }
	final XmlElement textBlock(String text) { return buildNote(text); }
	final XmlElement messageComponent(String text) { return buildNote(text); }
	final HtmlBlock noEntries(String text) { return buildMessage(text); }
	final HtmlBlock plainText(String text) { return buildMessage(text); }
	final HtmlBlock buildMessageNode(String text) { return buildMessage(text); }
	/** A table cell's text: escaped, or a break so that an empty cell still shows. */
	static String formatCell(String text) { return escapeOrBreak(text); }
	static String formatValue(String text) { return escapeOrBreak(text); }
	final HtmlBlock buildMessage(String text)
	{
		// Gives an HtmlBlock holding the note. buildNote gives the same note inside an unnamed
		// XmlElement.
		HtmlBlock block = new HtmlBlock();
		block.add(new XmlElement("note").setAttribute("text", text));
		return block;
	}

	/** A titled sidebar section holding content. */
	final HtmlBlock createSection(String title, XmlElement content)
	{
		// Has the same shape as buildSidebar, but it builds HtmlBlock nodes and subclasses cannot
		// override it.
		HtmlBlock outer = new HtmlBlock();
		HtmlBlock sidebar = new HtmlBlock("sidebar");
		outer.add(sidebar);
		sidebar.setAttribute("title", title);
		sidebar.add(content);
		return outer;
	}
	final HtmlBlock buildSection(String title, XmlElement content) { return createSection(title, content); }
	final HtmlBlock sectionBlock(String title, XmlElement content) { return createSection(title, content); }
	final HtmlBlock beginSection(String title, XmlElement content) { return createSection(title, content); }
	final HtmlBlock wrapSection(String title, XmlElement content) { return createSection(title, content); }
	final HtmlBlock wrapBlock(String title, XmlElement content) { return createSection(title, content); }
	final HtmlBlock addSection(String title, XmlElement content) { return createSection(title, content); }
	final HtmlBlock addComponent(String title, XmlElement content) { return createSection(title, content); }

	final void writeTitle(String title) { printHeader(title); }
	final void startTable(String caption, String[] labels) { printTableWithCaption(caption, labels); }
	final void writeTableHeader(String caption, String[] labels) { printTableWithCaption(caption, labels); }
	/**
	 * Escapes the text through escapeOrBreak, so an empty value shows as a break.
	 */
	final void writeTableCell(String text) { write(CELL_START + escapeOrBreak(text) + CELL_END); }
	final void writeTableStart(String caption, String[] labels) { printTableWithCaption(caption, labels); }
	final void writeSectionHeader(String caption, String[] labels) { printTableWithCaption(caption, labels); }
	final void writeHeaderRow(String caption, String[] labels) { printTableWithCaption(caption, labels); }
	final void writeHeaderRow(String[] labels) { printTableHeader(labels); }
	final void setTitle(String title) { printHeader(title); }
	/**
	 * An overload that forwards the action flag. With action false a denial is silent.
	 */
	final boolean isAllowed(int requiredRight, boolean action) { return checkAllowed(requiredRight, action); }

	final void writeReference(long reference) { writeFooter(reference); }
	final void writeRefId(long reference) { writeFooter(reference); }

	// The device pages call the page parts above under these names as well: the page head, a
	// captioned table head, the reports after the device table, the test-mail form at the end,
	// and the JSON page (deviceDetail), its device overview and a titled group.
	final void writeHead() { printStyleSheet(); }
	final void writeSession() { printStyleSheet(); }
	final void writeHeader(String title) { printHeader(title); }
	final void writeHeading(String title) { printHeader(title); }
	final void writeHead(String title) { printHeader(title); }
	final void startPage(String title) { printHeader(title); }
	final void beginPage(String title) { printHeader(title); }
	final void writeHeading(String caption, String[] labels) { printTableWithCaption(caption, labels); }
	final void writeTable(String caption, String[] labels) { printTableWithCaption(caption, labels); }
	final void writeSection(String caption, String[] labels) { printTableWithCaption(caption, labels); }
	final void writeHeader(String caption, String[] labels) { printTableWithCaption(caption, labels); }
	final void addTableHeader(String caption, String[] labels) { printTableWithCaption(caption, labels); }
	/**
	 * Every one of these device aliases prints the recent-reports table, whatever its name.
	 */
	final void writeDeviceInfo(Device dev) { printRecentReports(dev); }
	final void writeDeviceStatus(Device dev) { printRecentReports(dev); }
	final void writeDeviceData(Device dev) { printRecentReports(dev); }
	final void writeDeviceDetails(Device dev) { printRecentReports(dev); }
	final void writeDeviceFields(Device dev) { printRecentReports(dev); }
	final void writeDeviceSummary(Device dev) { printRecentReports(dev); }
	final void writeDeviceNav(Device dev) { printRecentReports(dev); }
	final void writeSims(Device dev) { printRecentReports(dev); }
	final void writeSupplement(Device dev) { printRecentReports(dev); }
	final void writeDevice(Device dev) { printRecentReports(dev); }
	final void writeStatus(Device dev) { printRecentReports(dev); }
	final void writeSummary(Device dev) { printRecentReports(dev); }
	final void writeFirmwareTable(Device dev) { printRecentReports(dev); }
	/**
	 * Every one of these aliases writes the test-email form, which needs a request and a complete
	 * email configuration.
	 */
	final void writeRef(long ref) { printTestEmailForm(ref); }
	final void writeSession(long ref) { printTestEmailForm(ref); }
	final void writeLinks(long ref) { printTestEmailForm(ref); }
	final void writeBackLink(long ref) { printTestEmailForm(ref); }
	final void writeReferenceLink(long ref) { printTestEmailForm(ref); }
	final void writeDeviceFooter(long ref) { printTestEmailForm(ref); }
	final void handleAction(long ref) { printTestEmailForm(ref); }
	static HtmlBlock createPage(String title) { return buildDeviceDetail(title); }
	static HtmlBlock buildPage(String title) { return buildDeviceDetail(title); }
	static HtmlBlock newPage(String title) { return buildDeviceDetail(title); }
	static HtmlBlock titledBlock(String title) { return buildDeviceDetail(title); }
	static HtmlBlock createComponent(String title) { return buildDeviceDetail(title); }
	static HtmlBlock newSection(String title) { return buildDeviceDetail(title); }
	static HtmlBlock createPanel(String title) { return buildDeviceDetail(title); }
	static HtmlBlock createReport(String title) { return buildDeviceDetail(title); }
	static HtmlBlock createDocument(String title) { return buildDeviceDetail(title); }
	static HtmlBlock buildHeader(String title) { return buildDeviceDetail(title); }
	static HtmlBlock createSection(String title) { return buildDeviceDetail(title); }
	static HtmlBlock addSection(String title) { return buildDeviceDetail(title); }
	static HtmlBlock wrapBlock(String title) { return buildDeviceDetail(title); }
	final HtmlBlock createDeviceNode(Device dev) { return buildDeviceComponents(dev); }
	final HtmlBlock buildDeviceBlock(Device dev) { return buildDeviceComponents(dev); }
	final HtmlBlock createDeviceComponent(Device dev) { return buildDeviceComponents(dev); }
	final HtmlBlock createReport(Device dev) { return buildDeviceComponents(dev); }
	final HtmlBlock createPage(Device dev) { return buildDeviceComponents(dev); }
	final HtmlBlock buildRoot(Device dev) { return buildDeviceComponents(dev); }
	final HtmlBlock buildContentRoot(Device dev) { return buildDeviceComponents(dev); }
	final HtmlBlock createSummary(Device dev) { return buildDeviceComponents(dev); }
	final HtmlBlock buildSummary(Device dev) { return buildDeviceComponents(dev); }
	final HtmlBlock buildHeader(Device dev) { return buildDeviceComponents(dev); }
	final HtmlBlock createReportRoot(Device dev) { return buildDeviceComponents(dev); }
	final HtmlBlock createDeviceSection(Device dev) { return buildDeviceComponents(dev); }
	final HtmlBlock buildDeviceStatus(Device dev) { return buildDeviceComponents(dev); }
	final HtmlBlock createComponentTree(Device dev) { return buildDeviceComponents(dev); }
	final HtmlBlock buildDetailSection(Device dev) { return buildDeviceComponents(dev); }
	final HtmlBlock buildComponentList(Device dev) { return buildDeviceComponents(dev); }
	final HtmlBlock buildGroup(String title, XmlElement content) { return createSection(title, content); }

	/** Ends the page with a link that shows the device again. */
	final void writeFooter(long reference)
	{
		// Links back to CGI-SHOWDEVICE for the same reference and then closes body and html, so
		// this must be the last thing written.
		write("<p><a href=\"CGI-SHOWDEVICE?REF=" + reference + "\">Refresh</a></p>\n");
		write(BODY_END);
	}
	
	protected final void printTableHeader(String[] labels)
	{
		write(ROW_START);
		for (int i = 0; i < labels.length; i++)
			write(HEADER_CELL_START + labels[i] + HEADER_CELL_END);
		write(ROW_END + "\n");
	}
	
	protected final void printTableWithCaption(String caption, String[] labels)
	{
		// Opens the table but does not close it, so the caller writes the rows and closes the
		// table.
		write(TABLE_START);
		if (caption != null)
			write(CAPTION_OPEN + caption + CAPTION_CLOSE);
		this.printTableHeader(labels);
	}
	
	/**
	 * Capitalises the first character and puts a space before each later capital from A to Z.
	 * Examples: "lastReportedFailure" gives "Last Reported Failure", "URL" gives "U R L", and ""
	 * gives "".
	 */
	protected String[] humanizeNames(String[] fieldNames)
	{
		String[] result = new String[fieldNames.length];
		for (int i = 0; i < fieldNames.length; i++)
		{
			StringBuilder joinBuff = new StringBuilder();
			for (int j = 0; j < fieldNames[i].length(); j++)
			{
				char ch = fieldNames[i].charAt(j);
				if (j == 0)
					joinBuff.append(Character.toUpperCase(ch));
				else
				{
					if (ch >= 'A' && ch <= 'Z')
						joinBuff.append(' ');
					joinBuff.append(ch);
				}
			}
			result[i] = joinBuff.toString();
		}
		return result;
	}
}
