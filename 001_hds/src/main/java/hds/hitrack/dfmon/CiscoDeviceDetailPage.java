package hds.hitrack.dfmon;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
<h3>Class Detail</h3>
<p>
A web page to display the reports of a Cisco device
</p>
*/
final class CiscoDeviceDetailPage extends FibreDisplayPage {

//------------------------------------------------------------------------
// Instance Data
//------------------------------------------------------------------------
private Integer[] moduleIndexes;
/**
 * Set when a failing power supply cannot yet be offered "Mark Absent", and drives the note under
 * the producer table. buildSummary clears it first. buildPowerProducers only ever sets it, so a
 * true from an earlier call stays.
 */
private boolean hasFailingSupply;

/**
 * Constructor.
 * @param where the device for which to display data.
 */
CiscoDeviceDetailPage(FibreDevice where, boolean showSys) {
	super(where, showSys);
}

/**
 * Constructor.
 * @param request form data
 */
CiscoDeviceDetailPage(CgiRequest request) {
	super(request, 32);
	title = "Cisco Device Display";
}


/**
 * Writes into the given buffer for dev, with the same title as the request constructor.
 */
CiscoDeviceDetailPage(StringBuffer html, FibreDevice dev) {
		super(html, dev, 32);
		title = "Cisco Device Display";
}
//------------------------------------------------------------------------
// Public Instance Methods
//------------------------------------------------------------------------
/**
 * Write the body of this page.
 */
@Override
protected final void writeBody() {

	// The power table's buttons (/CGI-ASYNCSNMP): setoos marks the module's failing supply absent, setins takes it back.
	String cmd = request == null ? null : getParam("cmd");
	if ("setoos".equals(cmd) || "setins".equals(cmd))
		((Entity) reportTable.getRow(0, Integer.valueOf(getParam("module")))).getFruEntry(false).setAbsent("setoos".equals(cmd));
	// Row indexes of table 0 are fetched first because every section below iterates them.
	moduleIndexes = reportTable.getRowIndexes(0, true);
	writeTable("Modules (Entities)", null, 0, true);

	/*** Start of Power Producers Section ***/
	boolean again = false;

	// Headings and column numbers are parallel arrays: same length and order. The loops below use
	// the fixed counts 11 and 9, so all four must change together.
	String[] leftHeadings = { "Index","Redundancy", "Units", "Power Admin", "Power Oper.", "Reset", "Description", "Total Avail.", "Total Drawn", "Fru Current", "Total System" };
	int[] leftColumns = { 11,	0, 19,	1,	2,	14,	17,	5,	6,	3, 9};
	String[] rightHeadings = { "Index", "Power Admin", "Power Oper.", "Status", "Reset", "Description", "FRU Current", "Total System", "Drawn System" };
	int[] rightColumns = { 11,	1,	2,	13,	14,	17,	3,	9,	10};

	// Each button cell holds its own form, so a button posts only its own row's fields to
	// /CGI-ASYNCSNMP.
	this.write("<p>\n");
	this.write("<p><table border><caption><strong>Power Producers</strong></caption>");
	this.write("<tr>");
	for (int col = 0; col < 11; col++) {
		this.write("<th>" + leftHeadings[col] + "</th>");
	}
	this.write("</tr>\n");
	for (int irow =0; irow< this.moduleIndexes.length; irow++) {
		// fetch the parent entity
		Entity parent = (Entity) this.reportTable.getRow(0, this.moduleIndexes[irow]);
		// Only modules whose text 3 is "Power Supply" are producers.
		if (!"Power Supply".equals(parent.getText(3))) {continue;}

		// fetch the data entry for this row
		FruEntry data = parent.getFruEntry(false);
		if (data != null) {
			// The oper cell is read once per row so the column-1 cell can be decided from it.
			DataCell pwroper = data.getCell(2);
			int modidx = (this.moduleIndexes[irow]);
			this.write("<tr>");
			for (int icol = 0; icol < 11; icol++) {

				// fetch the data cell to display
				DataCell datum = data.getCell(leftColumns[icol]);
				boolean markup = false;
				switch (leftColumns[icol]) {
					case 1:
						if ("Absent".equals(pwroper.text)) {
							// The cell holds raw form markup. markup stops it being escaped, and
							// the hidden fields name the device and the module for the POST to
							// /CGI-ASYNCSNMP.
							datum.text = "<form method=\"POST\" action=\"/CGI-ASYNCSNMP\"><input type=\"submit\" name=\"submit\" value=\"Monitor\"><input type=\"hidden\" name=\"devref\" value=\"" + this.reference + "\"></input><input type=\"hidden\" name=\"cmd\" value=\"setins\"></input><input type=\"hidden\" name=\"module\" value=\"" + modidx + "\"></input></form>";
							markup = true;
						}
						// When the oper cell is in error (status 3), "Mark Absent" is offered only
						// if the low four bits of the device status equal 3. It replaces any
						// "Monitor" button set just above. Otherwise the flag asks for the note
						// below the table.
						if (pwroper.status == 3) {
							if ((this.device.getStatusBits() & 0xf) == 3) {
								datum.text = "<form method=\"POST\" action=\"/CGI-ASYNCSNMP\"><input type=\"submit\" name=\"submit\" value=\"Mark Absent\"><input type=\"hidden\" name=\"devref\" value=\"" + this.reference + "\"></input><input type=\"hidden\" name=\"cmd\" value=\"setoos\"></input><input type=\"hidden\" name=\"module\" value=\"" + modidx + "\"></input></form>";
								markup = true;
							} else {
								again = true;
							}
						}
						break;
					case 3:
					case 5:
					case 6:
						// The cell text is taken as a whole number in hundredths and a point is
						// put two digits from the right, e.g. "1234" becomes "12.34" and "42"
						// becomes "0.42". The converted text is written back into the cell.
						if (datum.text.length()<3) {datum.text = "0."+datum.text;}
						else {
							int decimal= datum.text.length() - 2;
							datum.text = datum.text.substring(0,decimal) + "." + datum.text.substring(decimal);
							}
						break;
				}
				// writeStatusCell and the switch below both read statusCode, so it must be set
				// from this cell before the cell is written. 1 is good, 2 is warn, 3 is error, and
				// anything else is unstyled.
				this.statusCode = datum.status;
				switch (this.statusCode) {
					case 1:
						this.write("<td class=statusGood>");
						break;
					case 2:
						this.write("<td class=statusWarn>");
						break;
					case 3:
						this.write("<td class=statusError>");
						break;
					default:
						this.write("<td>");
						break;
					}
				// A null or blank cell gets <br> so the cell is not empty. Only button markup is
				// written raw, and all other text is escaped.
				if (datum.text == null) {this.write("<br>");}
				else if (datum.text.trim().length() <= 0) { this.write("<br>"); }
				else if (markup) { this.write(datum.text); }
				else { this.write(this.escape(datum.text)); }
				this.write("</td>\n");

			}
			this.write("</tr>\n");
		}
	}

	this.write("</table></p>\n\n");
	this.write("</p>\n");

	// Shown once below the table however many supplies raised the flag.
	if (again) {
		this.write("<p>The Failing Power Supply in the table above may be marked \'Absent\' once this device has been set \'Not Monitored\'.</p>");
	}
	/*** Start of Power Consumers Section ***/

	this.write("<p><table border><caption><strong>Power Consumers</strong></caption>");
	this.write("<tr>");
	for (int col = 0; col < 9; col++) {
		this.write("<th>" + rightHeadings[col] + "</th>");
	}
	this.write("</tr>\n");
	for (int irow =0; irow< this.moduleIndexes.length; irow++) {
		// fetch the parent entity
		Entity parent = (Entity) this.reportTable.getRow(0, this.moduleIndexes[irow]);
		// Consumers are every module that is neither a power supply nor a fan.
		if ("Power Supply".equals(parent.getText(3)) || "Fan".equals(parent.getText(3))) {continue;}

		// fetch the data entry for this row
		FruEntry data = parent.getFruEntry(false);
		if (data != null) {
			this.write("<tr>");
			for (int icol = 0; icol < 9; icol++) {
				// fetch the data cell to display
				DataCell datum = data.getCell(rightColumns[icol]);
				switch (rightColumns[icol]) {
					case 3:
					case 9:
					case 10:
						if (datum.text.length()<3) {datum.text = "0."+datum.text;}
						else {
							int decimal= datum.text.length() - 2;
							datum.text = datum.text.substring(0,decimal) + "." + datum.text.substring(decimal);
							}
						break;
				}

				// writeStatusCell reads statusCode, so it is set from this cell just before.
				this.statusCode = datum.status;
				this.writeStatusCell(datum.text);
			}
			this.write("</tr>\n");
		}
	}
	this.write("</table></p>\n\n");
	/*** Start of Fan Module Section ***/

	this.writeTableHeader("Fan Module", new String[]{"Index","Fan Tray"});
	for (int irow =0; irow<this.moduleIndexes.length; irow++) {
		// fetch the parent entity
		Entity parent = (Entity) this.reportTable.getRow(0, this.moduleIndexes[irow]);

		// fetch the data entry for this row
		FruEntry data = parent.getFruEntry(false);
		// Every module whose fru entry has a nonzero int 4 appears, whatever its type. The status
		// colour comes from looking that int up in Entity.statusLevels.
		if (data != null && data.getValue(4)!=0) {
			this.write("<tr>");
			this.write("<td>" + this.escape(data.getText(11)) + "</td>");
			this.statusCode=StringUtil.lookup(data.getValue(4),Entity.statusLevels);
			this.writeStatusCell(data.getText(4));
			this.write("</tr>\n");
		}
	}
	this.write("</table></p>\n");
	/*** Start of (Environmental) Sensors Section ***/

	this.writeTableHeader("Sensors", new String[]{"Index", "Description", "Value", "Scale", "Status", "Minor", "Major", "Critical", "Other"});
	for (int irow = 0; irow< this.moduleIndexes.length; irow++) {

		// fetch the parent entity
		Entity parent = (Entity)this.reportTable.getRow(0, this.moduleIndexes[irow]);

		Sensor umbrella = parent.getSensor(false);
		if (umbrella == null) { continue; }

		// see if we have any non-empty values to display
		umbrella.getInt(4);
		// Only sensors whose int 3 is above zero get a row.
		if (umbrella.getInt(3) > 0) {

			// write the values according to their grouping by level
			boolean needColor = umbrella.getInt(3) == 1;

			// the sensor status, normal for SFP entities or unknown status values
			try {
				// Maps the raw sensor int 3 through Sensor.statusLevels. An index outside the
				// table lands in the catch and becomes 4, and SFP entities are always shown as 4.
				this.statusCode = Sensor.statusLevels[umbrella.getInt(3)];
				if (parent.getText(7).startsWith("SFP")) {
					this.statusCode = 4;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				this.statusCode = 4;
			}

			// Four slots: minor, major, critical, other.
			StringBuffer values[] = new StringBuffer[4];
			Collection sensors = umbrella.getReadings();

			// if there are no child readings, write the row without values
			if (sensors == null) {
				this.writeSensorRow(parent, umbrella, null);
			}
			// write each of the 'important' levels to their own column
			else {
				Iterator values_iter = sensors.iterator();
				while (values_iter.hasNext()) {

					SensorReading datum = (SensorReading)values_iter.next();

					// get the alarm level for this datum
					int level = 3;
					// Alarm level text picks the column: minor goes to 0, major to 1, critical to
					// 2, and any other text to 3 (the "Other" column). The match ignores case.
					String alevel = datum.getText(0);
					if (alevel.equalsIgnoreCase("minor")) { level = 0; }
					else if (alevel.equalsIgnoreCase("major")) { level = 1; }
					else if (alevel.equalsIgnoreCase("critical")) { level = 2; }

					// if this level is already filled, write the previous values and start a new set
					if (values[level] != null) {
						// A level slot that is already filled ends the current row: the collected
						// values are written and a fresh set begins, so each row holds at most one
						// reading per level. For example, readings minor, major, minor give two
						// rows: minor and major in the first, the second minor alone.
						this.writeSensorRow(parent, umbrella, values);
						values = new StringBuffer[4];
					}

					// create the text for this data value
					values[level] = new StringBuffer();
					// Readings are coloured only for sensors whose int 3 is 1 and whose
					// description does not start with "SFP". A failed reading also sets statusCode
					// to 3, so the Status cell of every row written after it for this sensor shows
					// as an error.
					if (needColor && !parent.getText(7).startsWith("SFP")) {
						if (datum.isFailed()) {
							values[level].append("<td class="); values[level].append("statusError");
							values[level].append('>');
							this.statusCode = 3;
						}
						else if (datum.isNormal()) {
							values[level].append("<td class="); values[level].append("statusGood");
							values[level].append('>');
						}
						else {
							values[level].append("<td>");
						}
					} else {
						values[level].append("<td>");
					}
					// Escaping happens here because writeSensorRow writes these buffers unescaped,
					// since they already carry their own <td> markup.
					values[level].append(StringUtil.escapeHtml(datum.getText(1)
		                          	 + " " + datum.getText(5)));
					values[level].append("</td>");
				}

				// write the sets of values we found
				this.writeSensorRow(parent, umbrella, values);
			}
		}
	}
	this.write("</table></p>\n");

	/*** Start of Port Section ***/
	this.writePortTable();
}//endmethod writeBody

private void writeFanTable()
{
	a_FanHeader();
}//endmethod writeFanTable

private void a_FanHeader()
{
}

/**
 * Returns the title for this page
 */
@Override
protected final String getTitle()
{
	return "Cisco Device Detail";
}//endmethod getTitle

/**
 * Build the JSON sections describing this device.
 */
@Override
protected final void buildBody()
{
	String id;
	XmlElement system_;
	XmlElement xml;
	TableBuilder builder;
	// Cleared before the producer rows are scanned, so the note reflects only this build.
	hasFailingSupply = false;

	moduleIndexes = reportTable.getRowIndexes(0, true);
	summary.add(buildComponents("Modules", "Modules (Entities)", 0));
	// system_ and xml are the same element, so producers (added through xml) and consumers (added
	// through system_) go into the one "Power" section.
	system_ = xml = new XmlElement("components").setMode(1);
	/*** Start of Power Producers Section ***/
	{
		id = "Power";

		String[] leftHeadings = { "Index","Redundancy", "Units", "Power Admin", "Power Oper.", "Reset", "Description", "Total Avail.", "Total Drawn", "Fru Current", "Total System" };
		int[] leftColumns = { 11,	0, 19,	1,	2,	14,	17,	5,	6,	3, 9};

		builder = new TableBuilder("Power Producers");
		builder.setStyle("grid");
		builder.setHeadings(leftHeadings);
		for (int irow =0; irow< moduleIndexes.length; irow++) {
			// fetch the parent entity
			Entity parent = (Entity) reportTable.getRow(0, moduleIndexes[irow]);
			if (!"Power Supply".equals(parent.getText(3))) {continue;}

			// fetch the data entry for this row
			FruEntry data = parent.getFruEntry(false);
			if (data != null) {
				DataCell pwroper = data.getCell(2);
				// modidx is read but not sent. The action link carries only an action code.
				int modidx = (moduleIndexes[irow]).intValue();
				builder.newRow();
				for (int icol = 0; icol < 11; icol++) {

					// fetch the data cell to display
					DataCell datum = data.getCell(leftColumns[icol]);
					DumpLink act = null;
					switch (leftColumns[icol]) {
						case 1:
							if ("Absent".equals(pwroper.text)) {
								act = new DumpLink("ValidCiscoPS", "actionCode").setLabel("Monitor");
							}
							if (pwroper.status == 3) {
								if ((device.getStatusBits() & 0xf) == 3) {
									act = new DumpLink("AbsentCiscoPS", "actionCode").setLabel("Mark Absent");
								} else {
									hasFailingSupply = true;
								}
							}
							break;
						case 3:
						case 5:
						case 6:
							if (datum.text.length()<3) {datum.text = "0."+datum.text;}
							else {
								int decimal= datum.text.length() - 2;
								datum.text = datum.text.substring(0,decimal) + "." + datum.text.substring(decimal);
								}
							break;
					}

					// The action link, if any, carries the Monitor or Mark Absent choice in place
					// of HTML buttons.
					builder.addCell(datum.text, datum.status, act);
				}
			}
		}

		if (hasFailingSupply) {
			builder.addNote("The Failing Power Supply in the table above may be marked \'Absent\' once this device has been set \'Not Monitored\'.");
		}

		xml.add(builder.build());
		///////////////////////////////////////////////////////////////////

		/*** Start of Power Consumers Section ***/
		String[] rightHeadings = { "Index", "Power Admin", "Power Oper.", "Status", "Reset", "Description", "FRU Current", "Total System", "Drawn System" };
		int[] rightColumns = { 11,	1,	2,	13,	14,	17,	3,	9,	10};

		builder = new TableBuilder("Power Consumers");
		builder.setStyle("grid");
		builder.setHeadings(rightHeadings);
		for (int irow =0; irow< moduleIndexes.length; irow++) {
			// fetch the parent entity
			Entity parent = (Entity) reportTable.getRow(0, moduleIndexes[irow]);
			if ("Power Supply".equals(parent.getText(3)) || "Fan".equals(parent.getText(3))) {continue;}

			// fetch the data entry for this row
			FruEntry data = parent.getFruEntry(false);
			if (data != null) {
				builder.newRow();
				for (int icol = 0; icol < 9; icol++) {
					// fetch the data cell to display
					DataCell datum = data.getCell(rightColumns[icol]);
					switch (rightColumns[icol]) {
						case 3:
						case 9:
						case 10:
							if (datum.text.length()<3) {datum.text = "0."+datum.text;}
							else {
								int decimal= datum.text.length() - 2;
								datum.text = datum.text.substring(0,decimal) + "." + datum.text.substring(decimal);
								}
							break;
					}
					builder.addCell(datum);
				}
			}
		}

		// Same element as xml, so consumers join the producers in the Power section.
		system_.add(builder.build());
		// finish off power consumer table
		////////////////////////////////////////////////////////////////////

		summary.add(wrapSection(id, system_));
	}
	/*** Start of Fan Section ***/
	{
		id = "Fans";

		builder = new TableBuilder("Fans");
		builder.setStyle("grid");
		builder.setHeadings(new String[]{"Index","Fan Tray"});
		for (int irow =0; irow<moduleIndexes.length; irow++) {
			// fetch the parent entity
			Entity parent = (Entity) reportTable.getRow(0, moduleIndexes[irow]);

			// fetch the data entry for this row
			FruEntry data = parent.getFruEntry(false);
			if (data != null && data.getValue(4)!=0) {
				builder.newRow();
				builder.addText(data.getText(11));
				builder.addCell(data.getText(4), StringUtil.lookup(data.getValue(4),Entity.statusLevels));
			}
		}

		// A new element, so the Fans table does not join the Power section, which system_ still
		// refers to.
		xml = new XmlElement("components").setMode(1);
		xml.add(builder.build());

		summary.add(wrapSection(id, xml));
	}
	/*** Start of (Environmental) Sensors Section ***/
	summary.add(buildSensorSection(moduleIndexes));
	/*** Start of Port Section ***/
	summary.add(buildPortSection());
	/*** Fetch and check status of Dump page ****/
	{

		XmlElement dumpNode = wrapSection("Dump Fetch", new XmlElement("components").setMode(1));
		summary.add(dumpNode);
		boolean dump_error = false;
		String intro_msg = "";
		String log_msg;

		// A field 20 that is empty, null or "none" means no tech support, which the message gives
		// as no remote user ID.
		String dump = this.device.getFieldString(20);
		// A non-empty status for command -110 means a fetch has already reported. It is shown with
		// the current time instead of the offer to collect.
		String fetch_status = this.reportTable.getCommandStatus(-110);
		if (dump != null && dump.length() > 0 && !"none".equalsIgnoreCase(dump)) {
			// A reported fetch status is flagged as an error so the status text is shown in place
			// of the collect offer.
			if (fetch_status.length() > 0) {
				log_msg = new StringBuffer()
				.append("Tech Support Fetch Status: ")
				.append(fetch_status).append("; Current Time: ")
				.append(StringUtil.formatDate(new Date(), StringUtil.timeFormat)).toString();
				dump_error = true;
				} else {
					log_msg = "Collect a Tech-Support (detail) Diagnostic file from this device. Note that a Tech-Support request may generate a high workload on the target Cisco device.";
					}
		} else {
			dump_error = true;
			log_msg = "Tech Support not available: No Remote User ID defined for this device";
			}
		XmlElement e;
		e = new XmlElement("dump");
		e.set("error", dump_error);
		e.set("errorText", log_msg);
		e.set("introText", intro_msg);
		dumpNode.add(e);

	}
}//endmethod buildSummary

/**
 * @return a section holding the fan table.
 * @param	modules		The row indexes for the modules to display.
 */
private XmlElement buildFanSection(Integer[] modules)
{
	TableBuilder builder;
	Entity parent;
	FruEntry data;
	XmlElement part;

	builder = new TableBuilder("Fans");
	builder.setStyle("grid");
	builder.setHeadings(new String[]{"Index","Fan Tray"});
	// Rows are chosen as in buildSummary's fan block: nonzero fru int 4, any module type.
	for (int irow =0; irow<modules.length; irow++) {
		// fetch the parent entity
		parent = (Entity) reportTable.getRow(0, modules[irow]);

		// fetch the data entry for this row
		data = parent.getFruEntry(false);
		if (data != null && data.getValue(4)!=0) {
			builder.newRow();
			builder.addText(data.getText(11));
			builder.addCell(data.getText(4), StringUtil.lookup(data.getValue(4),Entity.statusLevels));
		}
	}
	part = new XmlElement("components").setMode(1);
	part.add(builder.build());
	return wrapSection("Fans", part);
}//endmethod buildFanSection

/**
* @return a section holding the port table, or a note if there are no port entries.
*/
private XmlElement buildPortSection()
{
	final String name = "Ports";
	int[] columns;
	Port core;
	String[] headings;
	TableBuilder builder;
	Integer[] row_indexes;
	XmlElement part;
	Port data;

	row_indexes = reportTable.getRowIndexes(1, true);
	// With no ports a bare note element is returned, not a wrapped section.
	if (row_indexes.length <= 0) {
		part = new XmlElement();
		part.set("type", "note");
		part.set("text","No Port Entries.");
		return part;
	}

	builder = new TableBuilder(name);
	builder.setStyle("grid");
	// -1 == row index
	columns = new int[]{ -1, 2, 5, 22, 7, 9, 10, 23, 24, 27 };

	// Headings come from the cell labels of the first port row, even if that row is later
	// suppressed. There is at least one row, checked above. Column -1 has the row index, so its
	// heading is replaced.
	core = (Port)reportTable.getRow(1, row_indexes[0]);
	headings = new String[columns.length];
	for (int icol = 0; icol < headings.length; icol++) {
		headings[icol] = core.getCell(columns[icol]).label;
	}
	headings[0] = "Port Number";
	builder.setHeadings(headings);

	for (int irow = 0; irow < row_indexes.length; irow++) {

		// get the row object from the fabric
		data = (Port)reportTable.getRow(1, row_indexes[irow]);
		if (data.getValue(5) == 29) { continue; } // ports with 'FCOT Not Present' are suppressed

		builder.newRow();

		// write each column for this row
		for (int icol = 0; icol < columns.length; icol++) {
			// Column -1 is fetched as text: the port's row index.
			if (columns[icol] < 0) {
				builder.addText(data.getText((columns[icol])));
			} else {
				builder.addCell(data.getCell(columns[icol]));
			}
		}
	}
	builder.addNote("All ports with 'Status Cause=FCOT Not Present' are not displayed.");
	part = new XmlElement("components").setMode(1);
	part.add(builder.build());
	return wrapSection(name, part);
}//endmethod buildPortSection

/**
* @return a table of the power supplies of this device.
* @param	modules		The row indexes for the modules to display.
*/
private XmlElement buildPowerProducers(Integer[] modules)
{
	final String name = "Power Producers";
	String[] headings;
	int[] columns;
	TableBuilder json_builder;
	Entity parent;
	FruEntry data;

	headings = new String[]{  "Index",
	                          "Redundancy",
	                          "Units",
	                          "Power Admin",
	                          "Power Oper.",
	                          "Reset",
	                          "Description",
	                          "Total Avail.",
	                          "Total Drawn",
	                          "Fru Current",
	                          "Total System"
	                      };
	columns = new int[]{ 11, 0, 19, 1, 2, 14, 17, 5, 6, 3, 9 };

	json_builder = new TableBuilder(name);
	json_builder.setStyle("grid");
	json_builder.setHeadings(headings);
	for (int irow = 0; irow < modules.length; irow++) {

		// get the parent entity
		parent = (Entity)reportTable.getRow(0, modules[irow]);
		if (!"Power Supply".equals(parent.getText(3))) { continue; }

		// get the data entry for this row
		data = parent.getFruEntry(false);
		if (data == null) { continue; }

		// record a row for this fru entry
		DataCell pwroper = data.getCell(2);
		int modidx = (modules[irow]).intValue();
		json_builder.newRow();
		for (int icol = 0; icol < columns.length; icol++) {

			// fetch the data cell to display
			DataCell core = data.getCell(columns[icol]);

			DumpLink act = null;
			switch (columns[icol]) {
				case 1:
					if ("Absent".equals(pwroper.text)) {
						act = new DumpLink("ValidCiscoPS", "actionCode").setLabel("Monitor");
					}
					if (pwroper.status == 3) {
						if ((device.getStatusBits() & 0xf) == 3) {
							act = new DumpLink("AbsentCiscoPS", "actionCode").setLabel("Mark Absent");
						} else { hasFailingSupply = true; }
					}
					break;
				case 3:
				case 5:
				case 6:
					if (core.text.length()<3) {core.text = "0."+core.text;}
					else {
						int decimal= core.text.length() - 2;
						core.text = core.text.substring(0,decimal) + "." + core.text.substring(decimal);
					}
					break;
			}
			json_builder.addCell(core.text, core.status, act);
		}
	}

	// hasFailingSupply is never cleared in this method, so a value left from an earlier build also
	// adds the note.
	if (hasFailingSupply) {
		json_builder.addNote("The Failing Power Supply in the table above may be marked \'Absent\' once this device has been set \'Not Monitored\'.");
	}
	return json_builder.build();
}//endmethod buildPowerProducers

/**
* @return a table of the power consumers (neither power supplies nor fans) of this device.
* @param	modules		The row indexes for the modules to display.
*/
private XmlElement buildPowerConsumers(Integer[] modules)
{
	final String name = "Power Consumers";
	String[] headings;
	int[] columns;
	TableBuilder json_builder;
	Entity parent;
	FruEntry data;

	// get the data entries to display
	headings = new String[]{  "Index",
	                          "Power Admin",
	                          "Power Oper.",
	                          "Status",
	                          "Reset",
	                          "Description",
	                          "FRU Current",
	                          "Total System",
	                          "Drawn System"};
	columns = new int[]{ 11, 1, 2, 13, 14, 17, 3, 9, 10 };

	json_builder = new TableBuilder(name);
	json_builder.setStyle("grid");
	json_builder.setHeadings(headings);
	for (int irow = 0; irow < modules.length; irow++) {

		// get the parent entity
		parent = (Entity)reportTable.getRow(0, modules[irow]);
		if ("Power Supply".equals(parent.getText(3)) || "Fan".equals(parent.getText(3))) {continue;}

		// get the data entry for this row
		data = parent.getFruEntry(false);
		if (data == null) { continue; }

		// record a row for this fru entry
		json_builder.newRow();
		for (int icol = 0; icol < columns.length; icol++)
		{
			// fetch the data cell to display
			DataCell core = data.getCell(columns[icol]);
			switch (columns[icol]) {
				case 3:
				case 9:
				case 10:
					if (core.text.length()<3) {core.text = "0."+core.text;}
					else {
						int decimal= core.text.length() - 2;
						core.text = core.text.substring(0,decimal) + "." + core.text.substring(decimal);
					}
					break;
			} //endswitch

			json_builder.addCell(core);
		}//endfor columns
	}

	return json_builder.build();
}//endmethod buildPowerConsumers

/**
 * JSON Dump Fetch status
*/
private void addDumpFetchSection()
{
	XmlElement dumpNode = wrapSection("Dump Fetch", new XmlElement("components").setMode(1));
	summary.add(dumpNode);
	boolean dump_error = false;
	String intro_msg = "";
	String log_msg;
	String dump = this.device.getFieldString(20);
	String fetch_status = this.reportTable.getCommandStatus(-110);
	if (dump != null && dump.length() > 0 && !"none".equalsIgnoreCase(dump)) {
		if (fetch_status.length() > 0) {
			log_msg = new StringBuffer()
			.append("Tech Support Fetch Status: ")
			.append(fetch_status).append("; Current Time: ")
			.append(StringUtil.formatDate(new Date(), StringUtil.timeFormat)).toString();
			dump_error = true;
		}
		else {
			log_msg = "Collect a Tech-Support (detail) Diagnostic file from this device. Note that a Tech-Support request may generate a high workload on the target Cisco device.";
		}
	}
	else {
			dump_error = true;
			log_msg = "Tech Support not available: No Remote User ID defined for this device";
	}
	XmlElement e;
	e = new XmlElement("dump");
	e.set("error", dump_error);
	e.set("errorText", log_msg);
	e.set("introText", intro_msg);
	dumpNode.add(e);
}//endmethod addDumpFetchSection

/**
* @return a section holding the sensor table.
* @param	modules		The row indexes for the modules to display.
*/
private XmlElement buildSensorSection(Integer[] modules) {
	final String name = "Sensors";
	String[] headings;
	TableBuilder json_builder;
	Entity parent;
	Sensor data;

	// get the data entries to display
	headings = new String[]{  "Index",
	                          "Description",
	                          "Value",
	                          "Scale",
	                          "Status",
	                          "Minor",
	                          "Major",
	                          "Critical",
	                          "Other"};

	json_builder = new TableBuilder(name);

	json_builder.setStyle("grid");
	json_builder.setHeadings(headings);

	for (int irow = 0; irow < modules.length; irow++) {
		// Each module is handled in its own try, so one that throws is logged and skipped, and the
		// rest of the table is still built.
		try {
			// get the parent entity
			parent = (Entity)reportTable.getRow(0, modules[irow]);

			// get the sensor for this row
			data = parent.getSensor(false);
			if (data == null) { continue; }

			// record a row for this sensor entry
			data.getInt(4);
		  // Sensors whose int 3 is zero or below are left out.
		  if (data.getInt(3)<=0) {
	  	  continue;
	  	}

			// write the values according to their grouping by level
			boolean needColor = data.getInt(3) == 1;

			// the overall sensor status is not used in this table
			try {
				int statusCode = Sensor.statusLevels[data.getInt(3)];
				if (parent.getText(7).startsWith("SFP")) {
					statusCode = 4;
				}
			} catch (ArrayIndexOutOfBoundsException e) {}

			// statuses runs parallel to values: index 0 minor, 1 major, 2 critical, 3 other.
			String values[] = new String[4];
			int statuses[] = new int[4];
			Collection sensors = data.getReadings();

			// if there are no child readings, write the row without values
			if (sensors == null) {
				addSensorRow(json_builder, parent, data, null, null);
			}

			// write each of the 'important' levels to their own column
			else
			{
				Iterator values_iter = sensors.iterator();
				while (values_iter.hasNext())
				{
					SensorReading datum = (SensorReading)values_iter.next();

					// get the alarm level for this datum
					int level = 3;
					String alevel = datum.getText(0);
					if (alevel.equalsIgnoreCase("minor")) { level = 0; }
					else if (alevel.equalsIgnoreCase("major")) { level = 1; }
					else if (alevel.equalsIgnoreCase("critical")) { level = 2; }

					// if this level is already filled, write the previous values and start a new set
					if (values[level] != null)	{
						addSensorRow(json_builder, parent, data, values, statuses);
						values = new String[4];
						statuses = new int[4];
					}

					// create/fill the value
					if (needColor && !parent.getText(7).startsWith("SFP"))
					{
						if (datum.isFailed()) {
							// Cell status 3 marks failed, 1 normal, and 4 anything else or an
							// uncoloured sensor.
							statuses[level] = 3;
						}
						else if (datum.isNormal()) {
							statuses[level] = 1;
						}
						else {
							statuses[level] = 4;
						}
					} else {
						statuses[level] = 4;
					}

					values[level] = datum.getText(1) + " " + datum.getText(5);
				}

				// write the sets of values we found
				addSensorRow(json_builder, parent, data, values, statuses);
			}
		} catch (Exception ne) {
			Logger.log(400, StringUtil.format("jsonTableSensors Exception emx:%d em:%d - %s", irow, modules[irow], ne.toString()));
		} //endtry

	}//endfor modules

	XmlElement part;
	part = new XmlElement("components").setMode(1);
	part.add(json_builder.build());
	return wrapSection(name, part);
}//endmethod buildSensorSection

/**
 * Add a sensor row to a table.
 *
 * @param	reportBldr		The table to add the row to.
 * @param	parent			The parent entity
 * @param	data			The sensor umbrella
 * @param	values		Text to add to the row.
 * @param	statuses		The status code to apply to the individual value cells.
 */
private static void addSensorRow(TableBuilder reportBldr, Entity parent, Sensor data, String values[],
    int statuses[]) {
  try {
    reportBldr.newRow();
  	reportBldr.addText(parent.getText(2));
  	reportBldr.addText(parent.getText(7));
  	reportBldr.addText(data.getText(-1));
  	reportBldr.addText(data.getText(3));
  	reportBldr.addText(data.getText(4));
  	// write the sets of values we found
		if (values != null && statuses != null) {
			// add each of the value cells
			for (int cidx = 0; cidx < 4; cidx++) {
				// Empty text keeps the four value columns aligned when a level has no reading. A
				// sensor with no readings gets a single empty cell.
				if (values[cidx] == null) { reportBldr.addText(""); }
				else { reportBldr.addCell(values[cidx], statuses[cidx]); }
			}
		}
		else { reportBldr.addText(""); }
	} catch (Exception e) {
		Logger.log(400, "jsonSensorEntry Exception: " + e);
	} //endtry
}//endmethod addSensorRow

/**
 * Write a sensor row to the HTML table.
 *
 * @param	parent			The parent entity
 * @param	data			The sensor umbrella
 * @param	values		The value cells to add to the row.
 */
private void writeSensorRow(Entity parent, Sensor data, StringBuffer values[])
{
	this.write("<tr><td>" + this.escape(parent.getText(2)) + "</td><td>" +
	       escape(parent.getText(7)) + "</td>");
	this.write("<td>" + escape(data.getText(-1)) + "</td><td>" + escape(data.getText(3)) + "</td>");
	// The Status cell takes its colour from statusCode as left by the caller, including any 3 set
	// by a failed reading.
	this.writeStatusCell(data.getText(4));//Status

	// write the sets of values we found
	if (values != null) {

		// add each of the value cells
		for (int cidx = 0; cidx < 4; cidx++)
		{
			// The buffers already hold their <td> and escaped text, so they are written as they
			// are. A missing level gets an empty cell to keep the columns in place.
			if (values[cidx] == null) { this.write("<td><br></td>"); }
			else {this.write(values[cidx].toString()); }
		}
	}
	else { this.write("<td><br></td>"); }
	this.write("</tr>\n");
}//endmethod writeSensorRow

/**
 * Write the port table for the device.
 */
private void writePortTable()
{
	int[] columns;
	Port core;
	String[] headings;
	Integer[] row_indexes;
	Port data;

	row_indexes = reportTable.getRowIndexes(1, true);
	if (row_indexes.length <= 0) {
		write("<p><strong>No Port Entries.</strong></p>\n");
		return;
	}
	// -1 == row index
	columns = new int[]{ -1, 2, 5, 22, 7, 9, 10, 23, 24, 27 };

	// Headings come from the first port row's cell labels. At least one row exists, checked above.
	core = (Port)reportTable.getRow(1, row_indexes[0]);
	headings = new String[columns.length];
	for (int icol = 0; icol < headings.length; icol++) {
		headings[icol] = core.getCell(columns[icol]).label;
	}
	headings[0] = "Port Number";
	writeTableHeader("Ports", headings);
	for (int irow = 0; irow < row_indexes.length; irow++) {

		// get the row object from the fabric
		data = (Port)reportTable.getRow(1, row_indexes[irow]);
		if (data.getValue(5) == 29) { continue; } // ports with 'FCOT Not Present' are suppressed

		write("<tr>");

		// write each column for this row
		for (int icol = 0; icol < columns.length; icol++) {
			if (columns[icol] < 0) {
				statusCode = 4; //NORMAL
				// Column -1 is the row index, written with the normal status.
				writeStatusCell(data.getText((columns[icol])));
			} else {
				DataCell datum = data.getCell(columns[icol]);
				statusCode = datum.status;
				writeStatusCell(datum.text);
			}
		}
		write("</tr>");
	}
	write("</table></p>\n");
	write("<p>All ports with 'Status Cause=FCOT Not Present' are not displayed.</p>\n");
}//endmethod writePortTable

/**
 * Write a form for each failing power supply to mark it as out of service.
 */
private void writeOutOfServiceForms()
{
	Entity parent;
	FruEntry data;

	// Power supply fru entries are collected first, then scanned for failing ones in a second
	// pass.
	Vector<FruEntry> parents = new Vector<FruEntry>();
	for (int irow =0; irow<moduleIndexes.length; irow++) {
		// fetch the parent entity
		parent = (Entity) reportTable.getRow(0, moduleIndexes[irow]);

		// if the field replaceable unit is a power supply, add it
		if ("Power Supply".equals(parent.getText(3))) {
			// fetch the data entry for this row
			data = parent.getFruEntry(false);
			if (data != null) {
				parents.add(data);
			}
		}
	}
	for (int irow =0; irow<parents.size(); irow++)
	{
		FruEntry pwr = parents.get(irow);
		DataCell redundancy = pwr.getCell(2);

		// Forms are offered for supplies whose text 1 is not "Off" and whose cell 2 (headed "Power
		// Oper." in the producer table) is in error.
		if (!pwr.getText(1).equals("Off") && redundancy.status == 3) {
			// The module number posted is the fru entry's int 11, the "Index" column of the
			// producer table.
			int modidx = pwr.getValue(11);
			write("<p><form method=\"POST\" action=\"/CGI-ASYNCSNMP\">\n");
			write("<input type=\"submit\" name=\"submit\" value=\"Set Out-Of-Service\">");
			write("<input type=\"hidden\" name=\"devref\" value=\"" + reference + "\"></input>");
			write("<input type=\"hidden\" name=\"cmd\" value=\"setoos\"></input>");
			write("<input type=\"hidden\" name=\"module\" value=\"" + modidx + "\"></input>");
			write("</input> Mark the failing PS (module " + modidx + ") as OOS (Out-Of-Service).</form></p>\n");
		}
	}
}//endmethod writeOutOfServiceForms

/**
 * Write the power producer and power consumer tables.
 */
private void writePowerTables() {
	boolean again = false;

	String[] leftHeadings = { "Index","Redundancy", "Units", "Power Admin", "Power Oper.", "Reset", "Description", "Total Avail.", "Total Drawn", "Fru Current", "Total System" };
	int[] leftColumns = { 11,	0, 19,	1,	2,	14,	17,	5,	6,	3, 9};
	String[] rightHeadings = { "Index", "Power Admin", "Power Oper.", "Status", "Reset", "Description", "FRU Current", "Total System", "Drawn System" };
	int[] rightColumns = { 11,	1,	2,	13,	14,	17,	3,	9,	10};

	write("<p><form method=\"POST\" action=\"/CGI-ASYNCSNMP\">\n");
	write("<p><table border><caption><strong>Power Producers</strong></caption>");
	write("<tr>");
	for (int col = 0; col < 11; col++) {
		write("<th>" + leftHeadings[col] + "</th>");
	}
	write("</tr>\n");
	for (int irow =0; irow< moduleIndexes.length; irow++) {
		// fetch the parent entity
		Entity parent = (Entity) reportTable.getRow(0, moduleIndexes[irow]);
		if (!"Power Supply".equals(parent.getText(3))) {continue;}

		// fetch the data entry for this row
		FruEntry data = parent.getFruEntry(false);
		if (data != null) {
			DataCell pwroper = data.getCell(2);
			int modidx = (moduleIndexes[irow]);
			write("<tr>");
			for (int icol = 0; icol < 11; icol++) {

				// fetch the data cell to display
				DataCell datum = data.getCell(leftColumns[icol]);
				boolean markup = false;
				switch (leftColumns[icol]) {
					case 1:
						if ("Absent".equals(pwroper.text)) {
							// Same button markup as in writeBody, written raw because markup is
							// set.
							datum.text = "<input type=\"submit\" name=\"submit\" value=\"Monitor\"><input type=\"hidden\" name=\"devref\" value=\"" + reference + "\"></input><input type=\"hidden\" name=\"cmd\" value=\"setins\"></input><input type=\"hidden\" name=\"module\" value=\"" + modidx + "\"></input>";
							markup = true;
						}
						if (pwroper.status == 3) {
							if ((device.getStatusBits() & 0xf) == 3) {
								datum.text = "<input type=\"submit\" name=\"submit\" value=\"Mark Absent\"><input type=\"hidden\" name=\"devref\" value=\"" + reference + "\"></input><input type=\"hidden\" name=\"cmd\" value=\"setoos\"></input><input type=\"hidden\" name=\"module\" value=\"" + modidx + "\"></input>";
								markup = true;
							} else {
								again = true;
							}
						}
						break;
					case 3:
					case 5:
					case 6:
						if (datum.text.length()<3) {datum.text = "0."+datum.text;}
						else {
							int decimal= datum.text.length() - 2;
							datum.text = datum.text.substring(0,decimal) + "." + datum.text.substring(decimal);
							}
						break;
				}
				statusCode = datum.status;
				switch (statusCode) {
					case 1:
						write("<td class=statusGood>");
						break;
					case 2:
						write("<td class=statusWarn>");
						break;
					case 3:
						write("<td class=statusError>");
						break;
					default:
						write("<td>");
						break;
					}
				if (datum.text == null) {write("<br>");}
				else if (datum.text.trim().length() <= 0) { write("<br>"); }
				else if (markup) { write(datum.text); }
				else { write(escape(datum.text)); }
				write("</td>\n");

			}
			write("</tr>\n");
		}
	}

	write("</table></p>\n\n");
	write("</form>\n");

	if (again) {
		write("<p>The Failing Power Supply in the table above may be marked \'Absent\' once this device has been set \'Not Monitored\'.</p>");
	}

	write("<p><table border><caption><strong>Power Consumers</strong></caption>");
	write("<tr>");
	for (int col = 0; col < 9; col++) {
		write("<th>" + rightHeadings[col] + "</th>");
	}
	write("</tr>\n");
	for (int irow =0; irow< moduleIndexes.length; irow++) {
		// fetch the parent entity
		Entity parent = (Entity) reportTable.getRow(0, moduleIndexes[irow]);
		if ("Power Supply".equals(parent.getText(3)) || "Fan".equals(parent.getText(3))) {continue;}

		// fetch the data entry for this row
		FruEntry data = parent.getFruEntry(false);
		if (data != null) {
			write("<tr>");
			for (int icol = 0; icol < 9; icol++) {
				// fetch the data cell to display
				DataCell datum = data.getCell(rightColumns[icol]);
				switch (rightColumns[icol]) {
					case 3:
					case 9:
					case 10:
						if (datum.text.length()<3) {datum.text = "0."+datum.text;}
						else {
							int decimal= datum.text.length() - 2;
							datum.text = datum.text.substring(0,decimal) + "." + datum.text.substring(decimal);
							}
						break;
				}

				statusCode = datum.status;
				writeStatusCell(datum.text);
			}
			write("</tr>\n");
		}
	}
	write("</table></p>\n\n");
}//endmethod writePowerTables

@Override
final void render()
{
	// statusCode is cleared so no colour left from an earlier page carries into the first cell.
	statusCode = 0;
	reportTable = device == null ? null : device.getSystemData();
	startPage(title);
	if (device == null) {
		write("<p> <strong>LOGIC ERROR!</strong>\n");
		write("<br>Supplied reference was invalid.</p>\n");
	}
	else
	{
		// check for any submissions
		if (request != null && request.getMethod().equalsIgnoreCase("post")) {
			// cmd arrives as the value of the submit button written by the tech-support form
			// below.
			String cmd = getParameter("cmd");
			if ("TechSupport".equalsIgnoreCase(cmd)) {
				// The device is prepared for a dump fetch before the tech-support request is sent.
				// The cast needs the report table to be a CiscoSys.
				GenericDumpFetch.prepare(device);
				((CiscoSys)this.reportTable).requestTechSupport();
			}
			else {
				Logger.log(600, "No Command !");
			}
		}
		writeDeviceDetails();

		// displayMode must be at least 1 to index DisplayModeSwitch.cases.
		switch (DisplayModeSwitch.cases[displayMode - 1]) {
			case 1:
				// Case 1 settles the mode from the feature set: metrics are shown only when it
				// contains "dismetrics".
				displayMode = ConfigManager.getStringOrDefault("featureSet", "").indexOf("dismetrics")>=0  ?
				              DisplayMode2.METRICS_SHOWN	: DisplayMode2.METRICS_HIDDEN;

				if (displayMode != DisplayMode2.METRICS_HIDDEN) {
					write(device.pollTimer.toHtml());
				}
				break;
			case 2:
				write(device.pollTimer.toHtml());
				break;
			default :
				break;
		}

		// only display information if it has been fetched
		if (device.getDate(9).getTime() != 0) {
			if (showSystem) { writeSystemTable(); }
			writeBody();
			writeLinks(reference);
		}
		/*** Fetch and check status of Dump page ****/
		if (request != null) {
			String dump = this.device.getFieldString(20);
			if (dump != null && dump.length() > 0 && !"none".equalsIgnoreCase(dump)) {
				String fetch_status = this.reportTable.getCommandStatus(-110);
				if (fetch_status.length() > 0) {
					this.write("<p>Tech Support Fetch Status: " + StringUtil.escapeHtml(fetch_status) + "; Current Time: " + StringUtil.formatDate(new Date(), StringUtil.timeFormat) + "</p>\r\n");
				}
				else {
					this.write("<p><form method=\"post\" action=\"CGI-CISCODISPLAY\">\n");
					this.write("<input type=\"hidden\" name=\"ref\" value=\"" + reference + "\">\n");
					// The button's value is what the POST handler above reads as cmd. Renaming it
					// breaks the match with "TechSupport".
					this.write("<input type=\"submit\" name=\"cmd\" value=\"TechSupport\">\n");
					this.write("</form></p>\n");
					this.write("<p>Collect a Tech-Support (detail) Diagnostic file from this device.<br>Note that a Tech-Support request may generate a high workload on the target Cisco device.</p>\n");
				}
			}
			else {
					this.write("<p>Tech Support not available: No Remote User ID defined for this device.</p>\r\n");
			}

		}
	}
	write("<hr>\n");
	write("</body></html>");
}//endmethod writePage

/**
 * Write the sensor table for the device.
 */
private void writeSensorTable()
{
	writeTableHeader("Sensors", new String[]{"Index", "Description", "Value", "Scale", "Status", "Minor", "Major", "Critical", "Other"});
	for (int irow = 0; irow< moduleIndexes.length; irow++) {

		// fetch the parent entity
		Entity parent = (Entity)reportTable.getRow(0, moduleIndexes[irow]);

		Sensor umbrella = parent.getSensor(false);
		if (umbrella == null) { continue; }

		// see if we have any non-empty values to display
		umbrella.getInt(4);
		if (umbrella.getInt(3) > 0) {

			// write the values according to their grouping by level
			boolean needColor = umbrella.getInt(3) == 1;

			// the sensor status, normal for SFP entities or unknown status values
			try {
				statusCode = Sensor.statusLevels[umbrella.getInt(3)];
				if (parent.getText(7).startsWith("SFP")) {
					statusCode = 4;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				statusCode = 4;
			}

			StringBuffer values[] = new StringBuffer[4];
			Collection sensors = umbrella.getReadings();

			// if there are no child readings, write the row without values
			if (sensors == null) {
				writeSensorRow(parent, umbrella, null);
			}
			// write each of the 'important' levels to their own column
			else {
				Iterator values_iter = sensors.iterator();
				while (values_iter.hasNext()) {

					SensorReading datum = (SensorReading)values_iter.next();

					// get the alarm level for this datum
					int level = 3;
					String alevel = datum.getText(0);
					if (alevel.equalsIgnoreCase("minor")) { level = 0; }
					else if (alevel.equalsIgnoreCase("major")) { level = 1; }
					else if (alevel.equalsIgnoreCase("critical")) { level = 2; }

					// if this level is already filled, write the previous values and start a new set
					if (values[level] != null) {
						writeSensorRow(parent, umbrella, values);
						values = new StringBuffer[4];
					}

					// create the text for this data value
					values[level] = new StringBuffer();
					if (needColor && !parent.getText(7).startsWith("SFP")) {
						if (datum.isFailed()) {
							values[level].append("<td class="); values[level].append("statusError");
							values[level].append('>');
							statusCode = 3;
						}
						else if (datum.isNormal()) {
							values[level].append("<td class="); values[level].append("statusGood");
							values[level].append('>');
						}
						else {
							values[level].append("<td>");
						}
					} else {
						values[level].append("<td>");
					}
					values[level].append(StringUtil.escapeHtml(datum.getText(1)
		                          	 + " " + datum.getText(5)));
					values[level].append("</td>");
				}

				// write the sets of values we found
				writeSensorRow(parent, umbrella, values);
			}
		}
	}
	write("</table></p>\n");
}//endmethod writeSensorTable

/**
 * <p>Reports the status of dump fetch in progress if any </p>
 */
private void writeTechSupportForm()
{
	// Without a request there is nothing to post back to, so nothing is written.
	if (request == null) {
		return;
	}

		String dump = this.device.getFieldString(20);
		if (dump != null && dump.length() > 0 && !"none".equalsIgnoreCase(dump)) {
			String fetch_status = this.reportTable.getCommandStatus(-110);
			if (fetch_status.length() > 0) {
				this.write("<p>Tech Support Fetch Status: " + StringUtil.escapeHtml(fetch_status) + "; Current Time: " + StringUtil.formatDate(new Date(), StringUtil.timeFormat) + "</p>\r\n");
			}
			else {
				this.write("<p><form method=\"post\" action=\"CGI-CISCODISPLAY\">\n");
				this.write("<input type=\"hidden\" name=\"ref\" value=\"" + reference + "\">\n");
				this.write("<input type=\"submit\" name=\"cmd\" value=\"TechSupport\">\n");
				this.write("</form></p>\n");
				this.write("<p>Collect a Tech-Support (detail) Diagnostic file from this device.<br>Note that a Tech-Support request may generate a high workload on the target Cisco device.</p>\n");
			}
		}
		else {
				this.write("<p>Tech Support not available: No Remote User ID defined for this device.</p>\r\n");
		}
}//endmethod writeTechSupportForm

}
