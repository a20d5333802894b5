/*
 * Renders one IcmpDevice either as HTML tables or as an XML report section. Each constructor sets
 * device and deviceRef from a different source: an object already in hand, a CGI "ref" parameter
 * looked up in DataStore, or a report buffer plus a Device that may not be an IcmpDevice. render
 * writes the device and timestamp tables, the SIM list and a back link keyed by deviceRef.
 * toXmlReport builds the header element first and then hangs the SIM section under it. A null
 * device makes render print an error paragraph instead of tables.
 */
package hds.hitrack.dfmon;

import java.util.List;

/** page to display a single item
 */
final class DevicePage extends CgiPage {

    /**
     * Ninety seconds in milliseconds: 1000 * 90 = 90000.
     */
    private static final int STALE_MS = 1000 * 90;

    private IcmpDevice device;
    private long deviceRef;
    private boolean embedded;
    private XmlElement detailElement;

    /** create new page from item already found.
     */
    DevicePage (IcmpDevice d,  boolean embed) {
        // The cast selects the StringBuffer overload of the CgiPage constructor over the
        // CgiRequest one, so no report buffer is passed.
        super((StringBuffer)null);
        device = d;
        deviceRef = d.getReference();
        embedded = embed;
    }

    /** constructor for CGI request
     */
    DevicePage (CgiRequest req) {
        super(req);
        // A value that is not a decimal long makes Long.parseLong throw NumberFormatException, so
        // the page is never built.
        deviceRef = Long.parseLong(getParam("ref"));
        // A null lookup result passes the cast and leaves device null, which render reports as an
        // invalid reference; an object of another type throws ClassCastException here.
        device = (IcmpDevice) DataStore.getSpecific2(deviceRef);
    }

    /** constructor for a report - requires a report buffer and device item
     */
    DevicePage (StringBuffer rep, Device dev) {
        super(rep);
        // A Device that is not an IcmpDevice is caught below; device is then null and deviceRef
        // keeps its default 0, so render shows the error text.
        try {
            device = (IcmpDevice) dev;
            deviceRef = device.getReference();
        } catch (ClassCastException e) {
            device = null;
        }
    }

    /** output the tables for the device
     */
    private void writeDeviceTables () {
        String[] mainHeadings = {"Name", "Location", "Model", "Site ID.", "Serial", "Status" };
        String[] timeHeadings = {"Created", "Modified", "Last Reported Failure", "Last Communication"};

        // create device table entry
        //   header
        writeSectionHeader ("Device", mainHeadings);

        //   values
        write("<tr><td>"+fieldText(device.getFieldString(0)) + "</td><td>"
                + fieldText(device.getFieldString(1)) + "</td><td>"
                + fieldText(device.getFieldString(-31)) + "</td><td>"
                + fieldText(device.getFieldString(4)) + "</td><td>"
                + fieldText(device.getFieldString(3)) + "</td>");
        // Only the low four status bits pick the cell class. For example, bits 0x24 mask to 4 and
        // give badStatus, while 0 or any masked value above 5 gets a plain cell.
        switch (device.getStatusBits() & 0xf) {
            case 3:
                write ("<td class=notMonitored>");
                break;
            case 4:
                write ("<td class=badStatus>");
                break;
            case 2:
            case 5:
                write ("<td class=badTime>");
                break;
            case 1:
                write ("<td class=goodStatus>");
                break;
            default:
                write ("<td>");
                break;
        }
        // The status text fills the cell that the switch above opened.
        write (fieldText(device.getFieldString(5))+"</tr>");
        write("</table></p>\n\r\n");

        // create timestamps table
        //   header
        writeSectionHeader("Timestamps", timeHeadings);
        //   values
        write("<tr><td>"+StringUtil.formatDate(device.getDate2(10), StringUtil.DATE_FORMAT)
                + "</td><td>"
                + StringUtil.formatDate(device.getDate2(11), StringUtil.DATE_FORMAT)
                + "</td><td>"
                + StringUtil.formatDate(device.getDate2(12), StringUtil.DATE_FORMAT)
                + "</td>");
        // status 3: not monitored
        if ((device.getStatusBits() & 0xf) == 3) {
            write("<td class=notMonitored>");
        } else {
            write("<td>");
        }
        write(StringUtil.formatDate(device.getDate2(8), StringUtil.DATE_FORMAT)+"</td></tr>");
        write("</table></p>\n\r\n");

        // show the sims
        writeSims(device);
    }

    /** write out the page fragment for this page
     */
    @Override
    protected final void render () {
        // Covers the failure cases of all three constructors: an unknown reference or a
        // non-IcmpDevice leaves device null.
        if (device == null) {
            write("<p> <strong>LOGIC ERROR!</strong>\n");
            write("<br>Supplied reference was invalid.</p>\n");
            return;
        }
        writeTitle(device.getFieldString(-10));

        // writeDeviceTables ends by calling writeSims, so that output comes before the
        // uncompleted-SIM table written next.
        writeDeviceTables ();
        writeSimTable();

        write ("<p>Note that this device does not send reports to Acme Storage via this Remote Ops Monitor Agent. "
                + "This device reports only via its own SVP.</p>");

        // The back link uses deviceRef, which every constructor sets when it has a device.
        writeBackLink(deviceRef);

    }

    /** Create the XML report for this device
     */
    protected final String toXmlReport () {
        // Precondition: device is non-null, since this method has no guard like the one in render.
        XmlElement rep = newSection(device.getFieldString(-31)
                + " " + device.getFieldString(3)+" Detail");

        // detailElement has to be assigned before writeSimXml, which attaches its SIM section to
        // this field.
        detailElement = buildHeader(device);
        rep.add(detailElement);
        writeSimXml();

        return rep.toString();
    }

    /** write the sim table
     */
    private void writeSimTable () {
        String[] heads = {"Text", "Section", "Location", "Date", "Reference Code", "Error Level"};
        // A null or empty error list falls through to the "No Uncompleted SIMs" heading.
        if (device.errors != null && device.errors.size() > 0) {
            writeSectionHeader("Uncompleted SIMs", heads);
            for (ComponentRecord err : (List<ComponentRecord>) device.errors) {
                write ("<tr>");
                // The six columns line up with heads. Each field is turned into text by string
                // concatenation before escaping, so a null field shows as "null".
                for (int i=0; i<6; i++) {
                    write ("<td>"+fieldText(""+err.getField(i))+"</td>");
                }
                write ("</tr>");
            }
            write ("</table></p>\n");
        } else {
            write("<h2>No Uncompleted SIMs</h2>\r\n");
        }
    }

    /** write the sim section of the xml report
     */
    private void writeSimXml () {
        String[] heads = {"Text", "Section", "Location", "Date", "Reference Code", "Error Level"};
        // The components element, at depth 1, is attached under detailElement while still empty;
        // the table or note is added to it afterwards.
        XmlElement d = new XmlElement("components").setDepth(1);
        XmlElement ss = addSection("SIMs", d);
        detailElement.add(ss);
        if (device.errors != null && device.errors.size() > 0) {
            TableBuilder tb = new TableBuilder("Uncompleted SIMs");
            tb.setClass("grid");
            tb.setHeader(heads);
            for (ComponentRecord err : (List<ComponentRecord>) device.errors) {
                tb.addRow();
                for (int i=0; i<6; i++) {
                    // Cells receive the raw field objects; unlike the HTML table, they are not
                    // passed through fieldText.
                    tb.addCell(err.getField(i));
                }
            }
            d.add(tb.build());
            d.add(textBlock(
                    "Note that this device does not send reports to Acme Storage via this Remote Ops Monitor Agent. "
                            + "This device reports only via its own SVP."));
        } else {
            d.add(textBlock("No Uncompleted SIMs."));
        }
    }

    /**
     * All HTML cell text on this page passes through this one helper before it is written.
     */
    private static String fieldText(String text) { return escapeOrBreak(text); }
}
