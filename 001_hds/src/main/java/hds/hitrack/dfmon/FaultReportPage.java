/*
 * Builds the fault report page for one device from files under a file-store directory. Either
 * constructor resolves the device, from the REF request parameter or from a passed Device, and
 * leaves it null when parsing or the cast fails. render shows system and manager tables from the
 * newest PRD XML file in the device's PRD subdirectory. writeErrorList then adds one row per
 * error-report subdirectory, read from its FAL XML files, and a footer for the reference id ends
 * the page. The file-store root is read from configuration once and kept in a static field shared
 * by all instances.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

final class FaultReportPage extends CgiPage {
    private static final int baseErrorCode = 34000;
    /**
     * Filled from the FileStore setting, default "FileStore", on the first render that has a
     * device, and reused by every later instance. writeErrorList and writeSystemInfo build paths
     * from it, so they depend on render having set it.
     */
    private static String fileStoreDir = null;
    private long refId;
    private DeviceBase device;
    private XmlParser xmlDoc;

    /**
     * A missing or non-numeric REF makes Long.parseLong throw NumberFormatException. A found
     * device that is not a DeviceBase throws ClassCastException. Either way device ends up null,
     * and render then reports a form error.
     */
    FaultReportPage(CgiRequest request) {
        super(request);
        try {
            this.refId = Long.parseLong(this.param("REF"));
            this.device = (DeviceBase) Device.findDevice(this.refId);
        } catch (NumberFormatException e) {
            this.device = null;
        } catch (ClassCastException e) {
            this.device = null;
        }
    }

    /**
     * A Device that is not a DeviceBase leaves device null and refId at its default of zero.
     */
    FaultReportPage(StringBuffer buffer, Device device) {
        super(buffer);
        try {
            this.device = (DeviceBase) device;
            this.refId = this.device.getId();
        } catch (ClassCastException e) {
            this.device = null;
        }
    }

    private static void doNothing() {
    }

    /**
     * Lists the device's directory under the file store and keeps the entries that decode and
     * carry flag bit 2. Each kept name is an error-report subdirectory and becomes one table row,
     * in sorted name order.
     */
    private void writeErrorList() {
        String dirPath = fileStoreDir + File.separatorChar + this.device.getDetail();
        FileEntry[] entries = FileEntry.listEntries(dirPath);
        // A null listing and a listing with no qualifying entries print the same message but log
        // different codes, 34501 and 34502.
        if (entries == null) {
            write("<p>No Error Reports</p>\n");
            Logger.log(34501, "No Files in Directory: " + dirPath);
            return;
        }
        Vector vector = new Vector();
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].decode() && ((entries[i].getFlags() & 2) != 0)) {
                vector.add(entries[i].getName());
            }
        }
        if (vector.size() <= 0) {
            write("<p>No Error Reports</p>\n");
            Logger.log(34502, "No Error Reports in Directory: " + dirPath);
            return;
        }
        String[] errorDirs = (String[]) vector.toArray(new String[vector.size()]);
        Arrays.sort(errorDirs);
        String[] dateList = new String[errorDirs.length];
        String[] codeList = new String[errorDirs.length];
        String[] messageList = new String[errorDirs.length];
        String[] commentList = new String[errorDirs.length];
        // Each row starts with its directory name as the date and <br> placeholders in the other
        // columns. These are replaced only when a readable FAL XML file with FaultInfo is found.
        for (int index = 0; index < errorDirs.length; index++) {
            dateList[index] = errorDirs[index];
            codeList[index] = "<br>";
            messageList[index] = "<br>";
            commentList[index] = "<br>";
            String subDir = dirPath + File.separatorChar + errorDirs[index];
            FileEntry[] subEntries = FileEntry.listEntries(subDir);
            // An unreadable subdirectory still gets a row, showing "No Data" as its comment.
            if (subEntries == null) {
                commentList[index] = "No Data";
                continue;
            }
            // Every qualifying file in the subdirectory is read in turn. With several, the last
            // one that has FaultInfo supplies all four columns. A later unreadable file or one
            // without FaultInfo then overwrites only the comment.
            for (int entryIdx = 0; entryIdx < subEntries.length; entryIdx++) {
                // A file qualifies only if it decodes, has flag bit 1, and has prefix FAL and
                // suffix XML.
                if (!subEntries[entryIdx].decode() || (subEntries[entryIdx].getFlags() & 1) == 0
                        || !subEntries[entryIdx].getPrefix().equals("FAL") || !subEntries[entryIdx].getSuffix().equals("XML")) {
                    continue;
                }
                String xmlPath = subDir + File.separatorChar + subEntries[entryIdx].getName();
                XmlParser xmlDoc = new XmlParser(xmlPath);
                if (!xmlDoc.isValid()) {
                    commentList[index] = "Could Not Read XML Data";
                    continue;
                }
                XmlNode root = xmlDoc.getRoot();
                // A missing root or a missing EnvironmentInfo both fall into the same "No Fault
                // Info" case as a missing FaultInfo.
                XmlNode environmentInfo = root == null ? null : root.getChild("EnvironmentInfo");
                XmlNode faultInfo = environmentInfo == null ? null : environmentInfo.getChild("FaultInfo");
                if (faultInfo == null) {
                    commentList[index] = "No Fault Info";
                    continue;
                }
                dateList[index] = faultInfo.getText("Time");
                codeList[index] = faultInfo.getText("Code");
                messageList[index] = faultInfo.getText("Message");
                commentList[index] = faultInfo.getText("Comment");
            }
        }
        writeTable("List of Error Entries", new String[]{"Date & Time", "Failure Code", "Message", "Comment"});
        for (int row = 0; row < errorDirs.length; row++) {
            write("<tr> <td>" + escape(dateList[row]));
            write("</td><td>" + escape(codeList[row]));
            write("</td><td>" + escape(messageList[row]));
            write("</td><td>" + escape(commentList[row]));
            write("</td></tr>\n");
        }
        write("</table></p>\n");
    }

    @Override
    final void render() {
        // Without a device, a request-backed page is sent to the formError page name, and a
        // buffer-backed page gets an inline message. No file work or footer follows.
        if (this.device == null) {
            if (this.request != null) {
                this.request.setPageName("formError");
            }
            if (this.output != null) {
                write("<p><b>Form Error:</b> No Device</b></p>\n");
            }
            return;
        }
        // The setting is read only once; after the first read, changes to FileStore are not picked
        // up by later instances.
        if (fileStoreDir == null) {
            fileStoreDir = ConfigManager.getStringOrDefault("FileStore", "FileStore");
        }
        setTitle("Software Component Detail Display");
        // With the default root and a detail value of X, the path is FileStore/X/PRD on a system
        // whose separator is a slash.
        String dirPath = fileStoreDir + File.separatorChar + this.device.getDetail() + File.separatorChar + "PRD";
        FileEntry[] entries = FileEntry.listEntries(dirPath);
        if (entries == null) {
            write("<p>No System Environmental Data</p>\n");
            Logger.log(34503, "Not PRD directory: " + dirPath);
        } else {
            int fileIdx = -1;
            // Starting at the epoch lets any later-dated entry qualify. Because after is strict,
            // the first of several entries with the same newest date is kept.
            Date lastDate = new Date(0L);
            // The loop scans every entry and keeps the newest date seen. So the newest
            // PRD*.XML that decodes and has flag 1 is used.
            for (int idx = 0; idx < entries.length; idx++) {
                if (entries[idx].decode() && (entries[idx].getFlags() & 1) != 0 && entries[idx].getPrefix().equals("PRD")
                        && entries[idx].getSuffix().equals("XML") && entries[idx].getDate().after(lastDate)) {
                    fileIdx = idx;
                    lastDate = entries[idx].getDate();
                }
            }
            if (fileIdx < 0) {
                write("<p>No System Environmental Data</p>\n");
                Logger.log(34504, "Not PRD File in directory: " + dirPath);
            } else {
                String xmlPath = dirPath + File.separatorChar + entries[fileIdx].getName();
                this.xmlDoc = new XmlParser(xmlPath);
                if (!this.xmlDoc.isValid()) {
                    write("<p>No System Environmental Data</p>\n");
                    Logger.log(34505, "File format not valid: " + xmlPath);
                } else {
                    XmlNode root = this.xmlDoc.getRoot();
                    // A root with any other name gets only a notice; the error list and footer are
                    // still written below.
                    if (!root.name.equals("HiCommandRemoteSupportAssistant")) {
                        write("<p>File did not contain a HiCommandRemoteSupportAssistant document.</p>\n");
                    } else {
                        XmlNode fileInfo = root.getChild("FileInfo");
                        XmlNode licenseInfo = root.getChild("LicenseInfo");
                        // The "(unknown)" fallbacks apply only when FileInfo is absent. A FileInfo
                        // without Time or Address yields whatever getText returns.
                        String timestamp = "(unknown)";
                        String address = "(unknown)";
                        if (fileInfo != null) {
                            timestamp = fileInfo.getText("Time");
                            address = fileInfo.getText("Address");
                        }
                        write("<p><table border><caption><strong>System</strong></caption>");
                        write("<tr><th>Field Name</th><th>Value</th></tr>");
                        write("<tr><th>Software:</th> <td>HiCommand Remote Support Assistant (HiRSA)</td></tr>\n");
                        write("<tr><th>Version:</th> <td>" + escape(root.getText("APIVersion")) + "</td></tr>\n");
                        write("<tr><th>Timestamp:</th> <td>" + escape(timestamp) + "</td></tr>\n");
                        write("<tr><th>Address:</th> <td>" + escape(address) + "</td></tr>\n");
                        write("</table></p>\n");
                        XmlNode managerInfo = null;
                        if (licenseInfo != null) {
                            managerInfo = licenseInfo.getChild("ManagerInfo");
                        }
                        if (managerInfo == null) {
                            write("<p>No Manager Info.</p>");
                        } else {
                            write("<p><table border><caption><strong>Manager</strong></caption>");
                            write("<tr><th rowSpan=\"2\">" + escape(managerInfo.getText("ComponentName"))
                                    + "</th> <th>Version</th> <th>OS</th> <th>Address</th></tr>\n");
                            write("<tr><td>" + escape(managerInfo.getText("Version")));
                            write("</td><td>" + escape(managerInfo.getText("OS")));
                            write("</td><td>" + escape(managerInfo.getText("Address")));
                            write("</td></tr>\n");
                            // Only a trailing SubSystemInfo without Size is dropped. For example,
                            // three entries whose last lacks Size give count 2 and a rowspan of 3.
                            XmlNode[] subList = managerInfo.getChildren("SubSystemInfo");
                            int count = subList.length;
                            if (count > 0 && subList[count - 1].getText("Size") == null) {
                                count--;
                            }
                            // header row plus one row per subsystem
                            write("<tr><th rowSpan=\"" + (count + 1) + "\">SubSystem</th> <th>Type</th> <th>Serial</th> <th>Size</th></tr>\n");
                            for (int i = 0; i < count; i++) {
                                XmlNode subInfo = subList[i];
                                write("<tr> <td>" + escape(subInfo.getText("Type")));
                                write("</td><td>" + escape(subInfo.getText("Serial")));
                                write("</td><td>" + escape(subInfo.getText("Size")));
                                write("</td></tr>\n");
                            }
                        }
                        // Closes the manager table, or follows the "No Manager Info" paragraph
                        // when there is no manager table.
                        write("</table></p>\n");
                    }
                }
            }
        }
        // The error list and footer follow whenever a device exists, whatever happened with the
        // PRD data above.
        writeErrorList();
        writeFooter(this.refId);
    }

    /**
     * Writes the same system and manager tables as the inline block in render, but returns at each
     * failure. It requires fileStoreDir to be set already.
     */
    private void writeSystemInfo() {
        String dirPath = fileStoreDir + File.separatorChar + this.device.getDetail() + File.separatorChar + "PRD";
        FileEntry[] entries = FileEntry.listEntries(dirPath);
        if (entries == null) {
            write("<p>No System Environmental Data</p>\n");
            Logger.log(34503, "Not PRD directory: " + dirPath);
            return;
        }
        int fileIdx = -1;
        Date lastDate = new Date(0L);
        // The fileIdx < 0 condition stops the loop at the first qualifying entry in listing order,
        // so lastDate stays at the epoch and this picks the first match, not the newest.
        for (int i = 0; i < entries.length && fileIdx < 0; i++) {
            if (entries[i].decode() && (entries[i].getFlags() & 1) != 0 && entries[i].getPrefix().equals("PRD")
                    && entries[i].getSuffix().equals("XML") && entries[i].getDate().after(lastDate)) {
                fileIdx = i;
            }
        }
        if (fileIdx < 0) {
            write("<p>No System Environmental Data</p>\n");
            Logger.log(34504, "Not PRD File in directory: " + dirPath);
            return;
        }
        String xmlPath = dirPath + File.separatorChar + entries[fileIdx].getName();
        this.xmlDoc = new XmlParser(xmlPath);
        if (!this.xmlDoc.isValid()) {
            write("<p>No System Environmental Data</p>\n");
            Logger.log(34505, "File format not valid: " + xmlPath);
            return;
        }
        XmlNode root = this.xmlDoc.getRoot();
        if (!root.name.equals("HiCommandRemoteSupportAssistant")) {
            write("<p>File did not contain a HiCommandRemoteSupportAssistant document.</p>\n");
            return;
        }
        XmlNode fileInfo = root.getChild("FileInfo");
        XmlNode licenseInfo = root.getChild("LicenseInfo");
        String timestamp = "(unknown)";
        String address = "(unknown)";
        if (fileInfo != null) {
            timestamp = fileInfo.getText("Time");
            address = fileInfo.getText("Address");
        }
        write("<p><table border><caption><strong>System</strong></caption>");
        write("<tr><th>Field Name</th><th>Value</th></tr>");
        write("<tr><th>Software:</th> <td>HiCommand Remote Support Assistant (HiRSA)</td></tr>\n");
        write("<tr><th>Version:</th> <td>" + escape(root.getText("APIVersion")) + "</td></tr>\n");
        write("<tr><th>Timestamp:</th> <td>" + escape(timestamp) + "</td></tr>\n");
        write("<tr><th>Address:</th> <td>" + escape(address) + "</td></tr>\n");
        write("</table></p>\n");
        XmlNode managerInfo = null;
        if (licenseInfo != null) {
            managerInfo = licenseInfo.getChild("ManagerInfo");
        }
        if (managerInfo == null) {
            write("<p>No Manager Info.</p>");
        } else {
            write("<p><table border><caption><strong>Manager</strong></caption>");
            write("<tr><th rowSpan=\"2\">" + escape(managerInfo.getText("ComponentName"))
                    + "</th> <th>Version</th> <th>OS</th> <th>Address</th></tr>\n");
            write("<tr><td>" + escape(managerInfo.getText("Version")));
            write("</td><td>" + escape(managerInfo.getText("OS")));
            write("</td><td>" + escape(managerInfo.getText("Address")));
            write("</td></tr>\n");
            XmlNode[] subList = managerInfo.getChildren("SubSystemInfo");
            int count = subList.length;
            if (count > 0 && subList[count - 1].getText("Size") == null) {
                count--;
            }
            // header row plus one row per subsystem
            write("<tr><th rowSpan=\"" + (count + 1) + "\">SubSystem</th> <th>Type</th> <th>Serial</th> <th>Size</th></tr>\n");
            for (int i = 0; i < count; i++) {
                XmlNode subInfo = subList[i];
                write("<tr> <td>" + escape(subInfo.getText("Type")));
                write("</td><td>" + escape(subInfo.getText("Serial")));
                write("</td><td>" + escape(subInfo.getText("Size")));
                write("</td></tr>\n");
            }
        }
        write("</table></p>\n");
    }
}
