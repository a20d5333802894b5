/*
 * Renders a detail page for one device into a supplied buffer. The page has a device table with a
 * status cell styled from the status bits, a timestamps table, and an address table for up to two
 * interfaces, followed by the footer text. A null device produces an error paragraph instead of
 * these tables. The title stays "Device Not Monitored", because nothing in the class reassigns it.
 * Call setFooter before render for its text to appear.
 */
package hds.hitrack.dfmon;

final class DeviceDetailPage extends CgiPage {
    private static final int deviceErrorBase = 90000;
    private Device device;
    private long deviceId;
    private String title;
    private String footer;
    private int count;

    /**
     * The early return on a null device changes nothing, since render does its own null check.
     */
    DeviceDetailPage(StringBuffer buffer, Device device) {
        super(buffer);
        this.title = "Device Not Monitored";
        this.footer = "";
        this.device = device;
        if (this.device == null) {
            return;
        }
    }

    private void writeCell(String text) {
        this.write("<td>");
        this.write(this.escape(text) + "</td>\n");
    }

    /**
     * Both tables read fixed field indices from the device: 0, 1 and 4 for the first three
     * columns, 5 for the status text, and date slots 10, 11, 12 and 8 for the timestamps.
     */
    private void writeDeviceRow()
    {
        String[] columnLabels = {"Name", "Location", "Site ID.", "Status"};
        String[] tsLabels = {"Created", "Modified", "Last Reported Failure", "Last Communication"};
        this.writeTable("Device", columnLabels);
        this.write("<tr>" + "<td>" + this.escape(this.device.getFieldString(0)) + "</td>" + "<td>" + this.escape(this.device.getFieldString(1)) + "</td>" + "<td>"
                + this.escape(this.device.getFieldString(4)) + "</td>");
        // The low four status bits select the cell class: 1 good, 2 or 5 bad time, 3 not
        // monitored, 4 bad status, anything else plain. For example, status 0x23 & 15 = 3 gives
        // notMonitored.
        switch (this.device.getStatusBits() & 15) {
            case 1:
                this.write("<td class=goodStatus>");
                break;
            case 2:
            case 5:
                this.write("<td class=badTime>");
                break;
            case 3:
                this.write("<td class=notMonitored>");
                break;
            case 4:
                this.write("<td class=badStatus>");
                break;
            default:
                this.write("<td>");
                break;
        }
        this.write(this.escape(this.device.getFieldString(5)) + "</tr>");
        this.write("</table></p>\n");
        this.writeTable("Timestamps", tsLabels);
        this.write("<tr><td>" + StringUtil.formatDate(this.device.getDate2(10), StringUtil.DATE_STYLE) + "</td><td>" + StringUtil.formatDate(this.device.getDate2(11), StringUtil.DATE_STYLE)
                + "</td><td>" + StringUtil.formatDate(this.device.getDate2(12), StringUtil.DATE_STYLE) + "</td>");
        // Last Communication is marked not monitored by the same low-bits value 3 that styles the
        // status cell.
        if ((this.device.getStatusBits() & 15) == 3) {
            this.write("<td class=notMonitored>");
        } else {
            this.write("<td>");
        }
        this.write(StringUtil.formatDate(this.device.getDate2(8), StringUtil.DATE_STYLE) + "</td></tr>");
        this.write("</table></p>\n");
    }

    private void writeIpTable() {
        // Letters label the rows that are written, not the interface slots.
        char itemChar = 'A';
        this.write("<p><table border><caption><strong>Device IP Addresses</strong></caption>");
        this.write("<tr><td></td><th>IP Address</th>" + "<th>Local Interface</th>" + "<th>Last Communication Attempt</th></tr>");
        // Interfaces are looked up at indices 1 and 2. An absent one is skipped without using up a
        // letter, so if only slot 2 exists, its row is labelled A.
        for (int idx = 1; idx <= 2; ++idx) {
            NetworkAddress tmp;
            if ((tmp = this.device.getInterface(idx)) == null) continue;
            this.write("<tr><td><strong>" + itemChar + "</strong>" + "</td><td>" + this.escape(tmp.getHost()) + "</td><td>" + this.escape(tmp.getAddressText()) + "</td>" + "<td>"
                    + StringUtil.formatDate(tmp.getLastUpdate(), StringUtil.DATE_STYLE) + "</td>");
            this.write("</tr>");
            ++itemChar;
        }
        this.write("</table></p>\n");
    }

    @Override
    protected final String getTitle() {
        return this.title;
    }

    @Override
    final void render() {
        // count is zeroed at the start of every render.
        this.count = 0;
        this.setTitle(this.title);
        if (this.device == null) {
            this.write("<p> <strong>LOGIC ERROR!</strong>\n");
            this.write("<br>Supplied reference was invalid.</p>\n");
        } else {
            this.writeDeviceRow();
            this.writeIpTable();
            this.write(this.footer);
        }
        // The closing rule and HTML tags are written on both branches.
        this.write("<hr>\n");
        this.write("</body></html>");
    }

    final void setFooter(String msg) {
        this.footer = msg;
    }
}
