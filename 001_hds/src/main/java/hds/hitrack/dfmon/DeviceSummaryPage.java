/*
 * Builds the device summary web page, and a plain-text report of the same data, from the full
 * device list. For a web request, render checks the viewing privilege and then calls
 * readParameters. On GET, readParameters restores filters, page and sort from the session; on
 * POST, it reads them from the form and applies any bulk action to the checked devices. writePage
 * then runs loadDevices to sort each device into one of four status lists, and runs assignPages to
 * split those lists into pages. It stores the settings back in the session and writes the HTML
 * form through writeNavigation, writeSummaryBox and writeDeviceTable. The text-report constructor
 * skips request handling; its caller invokes writeTextSummary, which loads every device and prints
 * fixed-width tables. The page-slot arrays filled by assignPages are read later by
 * writeDeviceTable and writeForm, so assignPages must run first.
 */
package hds.hitrack.dfmon;

import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Random;
import java.util.Vector;

/**
 * Counters and page tables are set only in initialize and then only grow, so loadDevices and
 * assignPages expect a fresh instance for each rendering.
 */
final class DeviceSummaryPage
    extends CgiPage
{
    private static final int MAX_RECORDS   = 5000;
    /**
     * Size of the cyclic page table. assignPages stops after page currentPage+6, and the slots
     * keep the twelve most recent pages counted. Example: currentPage 10 counts pages 1 to 16; the
     * cursor wraps, so slots 0-3 hold pages 13-16 and slots 4-11 hold pages 5-12.
     */
    private static final int PAGE_SLOTS    = 12;
    /**
     * One bit per status list, combined in filterMask; FILTER_ALL sets all four bits.
     */
    private static final int FILTER_NOT_QUERIED  = 1;
    private static final int FILTER_DEV_ERROR    = 1 << 1;
    private static final int FILTER_COMM_ERROR   = 1 << 2;
    private static final int FILTER_NO_ERROR     = 1 << 3;
    private static final int FILTER_ALL          = 0x0f;
    /**
     * List indices into deviceLists. 1 to 4 is also the order in which assignPages pages the lists
     * and writeDeviceTable writes them. Because no state is 0, a 0 in pageListIndex marks an
     * unused slot.
     */
    private static final int STATE_DEV_ERROR     = 1;
    private static final int STATE_COMM_ERROR    = 2;
    private static final int STATE_OKAY          = 3;
    private static final int STATE_NOT_MONITORED = 4;
    private static final int STATE_RE_ENABLED    = 5;
    /**
     * Commands for processGroup: BEGIN resets, ADD and REMOVE collect devices, END applies the
     * collected action.
     */
    private static final int GROUP_ADD           = 1;
    private static final int GROUP_REMOVE        = 2;
    private static final int GROUP_BEGIN         = 3;
    private static final int GROUP_END           = 4;
    /**
     * Checkbox names that writeFilterCell writes and that readParameters tests on POST.
     */
    private static final String NOT_QUERIED_PARAM = "notQueried";
    private static final String DEV_ERROR_PARAM   = "devError";
    private static final String COMM_ERROR_PARAM  = "commError";
    private static final String NO_ERROR_PARAM    = "noError";
    // session attribute keys
    private static final String FILTERS_KEY = "SU_currentFilters";
    /**
     * Session keys that writePage stores and readParameters restores on GET.
     */
    private static final String PAGE_KEY = "SU_currentPage";
    private static final String SORT_CODE_KEY = "SU_sortCode";
    private static final String REFRESH_TIME_KEY  = "SU_refreshTime";
    private static final String MAX_PAGE_KEY = "SU_maxPage";
    /**
     * Column order matches the SummaryRow field indices 0-10 used by writeRow and
     * writeTextSummary. Each key also forms the sort image-button names "up"+key and "down"+key.
     * COLUMN_SORTABLE and COLUMN_LABELS are parallel arrays of the same length.
     */
    private static final String[] COLUMN_KEYS = {
        "name","location","group","type", "model", "serial",
        "status", "lastcomm", "siteid","ip1","ip2"
    };
    private static final boolean[] COLUMN_SORTABLE = {
        true, true, true, true, true, true, false, false, true, true, false
    };
    private static final String[] COLUMN_LABELS = {
        "Name", "Location", "Group", "Type",  "Model", "Serial",
        "Status", "Last Communication", "Site ID.", "IP Address 1", "IP Address 2"
    };
    private static String cachedSiteId;
    private static String cachedDefaultIface;
    private static String UNKNOWN_VALUE = "unknown";
    /**
     * Static, shared by all instances; replaced by initialize from the "SiteID" configuration item
     * and written into the page script as top.siteId.
     */
    private static String siteId ="NOT_SET";
    /**
     * Static default interface name, loaded like siteId and written into the page script as
     * top.defaultNic.
     */
    private static String defaultIface = "-any-";
    /**
     * initialize reloads the static settings whenever ConfigManager reports a load later than this
     * time, and then advances it, so the epoch value forces the first instance to load them.
     */
    private static Date   startTime = new Date(0);  // epoch: configuration not yet loaded

    //Instance data -
    private LinkedList[] deviceLists;
    /**
     * Filled between GROUP_BEGIN and GROUP_END; groupAction holds the last ADD or REMOVE seen, or
     * -1 when none arrived.
     */
    private Vector groupingDevices;
    private int groupAction;
    private boolean sortAscending, sortEnabled, dirty, canEditDevices;
    /**
     * Parallel cyclic arrays: each slot records a page number, the list where that page starts and
     * the row index within that list.
     */
    private int[] pageNumbers, pageListIndex, pageStartIndex;
    /**
     * pageCursor is the slot assignPages last wrote. currentListIndex is the list writeDeviceTable
     * is writing, and writeRow reads it to colour cells.
     */
    private int pageCursor, currentPage, lastPage, currentListIndex;
    /**
     * rowCount counts rows on the page being built and pageCount counts pages, both across all
     * lists. deviceSequence numbers rows from 1 in list order.
     */
    private int filterMask, rowCount, pageCount, deviceSequence,
                refreshTime, maxPerPage;
    private int totalDevices, okayCount, commErrorCount, notMonitoredCount,
                deviceErrorCount;
    private Device currentDevice;
    private String submitAction,sortCode;
    private WebSession session;
    private Date    pageCreated;

    /**
     * The device privilege tested here decides whether edit links, checkboxes and bulk commands
     * are offered and accepted.
     */
    DeviceSummaryPage(CgiRequest req) {
        super(req);
        session = request.getSession();
        canEditDevices = session.getDevice().hasPrivilege(1);
        initialize();
    }

    // Text report instance
    DeviceSummaryPage(StringBuffer out) {
        super(out);
        /*
         * The report code instantiates the Summary Page and calls
         * "writeTextSummary" instead of handlePost.
         */
        initialize();
    }

    /**
     * Resets per-render state and, once per configuration load, refreshes the shared static site
     * settings.
     */
    private void initialize() {
        // The start time begins at the epoch, so the first instance always enters this block;
        // later ones enter only after a newer configuration load.
        if (ConfigManager.isBeforeLoad(startTime)) {
            startTime = new Date();
            ConfigManager.getStringOrDefault("Version",UNKNOWN_VALUE);
            ConfigManager.getStringOrDefault("StartTime",UNKNOWN_VALUE);
            siteId = ConfigManager.getStringOrDefault("SiteID", siteId);
            defaultIface = ConfigManager.getStringOrDefault("DefaultIFace",defaultIface);
        }
        // Five lists so that STATE values 1-4 index them directly.
        deviceLists = new LinkedList[5]; //there are 1-4 lists
        for (int i = 0; i < 5; i++)
            deviceLists[i] = new LinkedList();
        pageCreated = new Date();
        pageNumbers = new int[PAGE_SLOTS];
        pageListIndex = new int[PAGE_SLOTS];
        pageStartIndex = new int[PAGE_SLOTS];
        pageCursor = 0;
        sortEnabled = true;
        sortAscending = true;
        sortCode = "sortCode";
        totalDevices = 0;
        okayCount = 0;
        commErrorCount = 0;
        notMonitoredCount = 0;
        deviceErrorCount = 0;
        rowCount = 0;
        // This -1 is the value that counts, so the first page assignPages starts lands in slot 0.
        pageCursor = -1;
        deviceSequence = 1;
        // An empty listing still counts as one page, which keeps writeNavigation from drawing
        // Previous/Next and the currentPage clamp in writePage at 1.
        lastPage = 1;
        pageCount = 0;
    }

    /**
     * Inserts the row before the first element it compares greater than, so each list stays
     * ordered by SummaryRow.compareTo. Rows equal to existing ones go after them, keeping load
     * order. Example: inserting B into [C, A] passes C (B<C), stops at A and gives [C, B, A]. Each
     * insert walks the list, so loading n rows costs O(n²) comparisons; with sorting disabled rows
     * are simply appended.
     */
    private void addToList(int state, SummaryRow row) {
        if (sortEnabled) {
            ListIterator li = deviceLists[state].listIterator();
            int idx;
            SummaryRow nxt;
            while (li.hasNext()) {
                idx = li.nextIndex();
                nxt = (SummaryRow)li.next();
                if (row.compareTo(nxt) > 0) {
                    // Debug logging only when this configuration flag is set.
                    if (ConfigManager.hasFlags(4))
                        Logger.log(5402, "Add " + row.getField(0) + " to list: "
                                         + state + " before " + nxt.getField(0));
                    deviceLists[state].add(idx, row); // puts it before "nxt"
                    return;
                }
            }
        }
        if (ConfigManager.hasFlags(4))
            Logger.log(5403, "Add " + row.getField(0)
                                        + " to End list: " + state);
        deviceLists[state].addLast(row);
    }

    /**
     * Walks every device from Device.lookupDevice through lookupDeviceFor. The low four status
     * bits choose the list: 1 okay, 2 and 5 communication error, 3 not monitored, 4 and 6 device
     * error. Counters count every device, but a row reaches a list only when its filter bit is
     * set, so the summary counts stay complete while tables are filtered.
     */
    private void loadDevices() {
        SummaryRow row;
        currentDevice = Device.lookupDevice();
        while (currentDevice != null) {
            totalDevices++;
            // A row is built for every device and simply dropped when its list is filtered out.
            row = new SummaryRow(currentDevice);
            switch (currentDevice.getStatusBits() & 0xf) {
                case 1:
                    okayCount++;
                    if ((filterMask & FILTER_NO_ERROR) != 0)
                        addToList(STATE_OKAY, row);
                    break;
                case 2:
                case 5:
                    commErrorCount++;
                    if ((filterMask & FILTER_COMM_ERROR) != 0)
                        addToList(STATE_COMM_ERROR, row);
                    break;
                // Placed directly above case 3 so that, after the status is reset and logged,
                // control falls through and the device is counted as not monitored. Example: low
                // bits 0x7 reach here.
                default: //invalid status: switch the device to not monitored
                        Logger.log(5608, "*** INVALID DEVICE STATUS: 0x"
                            + StringUtil.toHex(currentDevice.getStatusBits()
                                       & 0xf, 8));
                        currentDevice.updateStatus(15, 3);
                case 3:
                    notMonitoredCount++;
                    if ((filterMask & FILTER_NOT_QUERIED) != 0)
                        addToList(STATE_NOT_MONITORED, row);
                    break;
                case 4:
                case 6:
                    deviceErrorCount++;
                    if ((filterMask & FILTER_DEV_ERROR) != 0)
                        addToList(STATE_DEV_ERROR, row);
                    break;
            }
            // Advances to the next device; the loop ends when this returns null.
            currentDevice = currentDevice.lookupDeviceFor();
        }
    }

    /**
     * Two-phase bulk grouping. BEGIN starts an empty set and ADD/REMOVE add one device each. END
     * for ADD reuses the first non-empty group field (field 2) among the members, or else draws a
     * random name, and writes that name to every member. END for REMOVE clears each member's group
     * field and collects the distinct old names. It then drops any name still found on some device
     * and passes the remaining names to Device.registerName with code 2. With groupAction -1, END
     * does nothing.
     */
    private void processGroup(int cmd, Device device) {
        switch (cmd) {
            case GROUP_ADD:
            case GROUP_REMOVE:
                groupAction = cmd;
                groupingDevices.add(device);
                break;

            case GROUP_BEGIN: //Initialize
                groupAction = -1;
                groupingDevices = new Vector();
                break;

            case GROUP_END: //Finalize
                int idx;
                Device other, target;
                boolean found;
                String key, value;
                Vector uniques = new Vector();
                switch (groupAction) {
                    case GROUP_ADD: //name the group
                        String label = null;
                        // The raw Vector is cast to a typed view for iteration; only Device
                        // objects are ever added.
                        for (Device member : (Vector<Device>) groupingDevices) {
                            target = member;
                            key = target.getFieldString(2);
                            if (key.length() > 0) {
                                label = key;
                                break;
                            }
                        }
                        // Tries up to 100 five-character names from a 27-character alphabet
                        // (14,348,907 possibilities). It takes the first one for which
                        // Device.registerName(1, value) returns false.
                        if (label == null) {
                            //Generate a unique group name
                            StringBuilder sb = new StringBuilder();
                            String upChars = "23456789BCDGHJKLMNPQRSTVWXZ";
                            Random rand = new Random();
                            int charIdx, randIndex;
                            for (idx = 0; idx < 100; idx++) {
                                // Don't use 0XOI,just to avoid confusion
                                sb.setLength(0);
                                for (charIdx = 0; charIdx < 5; charIdx++) {
                                    randIndex = rand.nextInt(upChars.length());
                                    sb.append(upChars.charAt(randIndex));
                                }
                                value = sb.toString();
                                if (!Device.registerName(1, value)) {
                                    label = value;
                                    break;
                                }
                            }
                        }
                        // If no name was obtained, the members are left unchanged.
                        if (label == null) {
                            Logger.log(5500, "Unable to allocate random group name");
                            return;
                        }
                        // assign grouping to all
                        for (Device member : (Vector<Device>) groupingDevices) {
                            target = member;
                            target.setFieldValue(2, label);
                            DataStore.writeRecord(target);
                        }
                        break;
                    case GROUP_REMOVE: //Ungroup
                        // The old name is read before the field is cleared, so it can still be
                        // checked for other users.
                        for (Device member : (Vector<Device>) groupingDevices) {
                            target = member;
                            key = target.getFieldString(2);
                            target.setFieldValue(2,"");
                            DataStore.writeRecord(target);
                            // remember previous group name for later check
                            idx = 0;
                            found = false;
                            // Linear duplicate check; adds each distinct previous name once.
                            while ((idx < uniques.size()) && !found) {
                                found = key.equals(uniques.elementAt(idx));
                                idx++;
                            }
                            if (!found)
                                uniques.add(key);
                        }
                        // check for any others
                        other = Device.lookupDevice();
                        while (other !=null) {
                            key = other.getFieldString(2);
                            found = false;
                            idx = 0;
                            while (idx < uniques.size() && !found) {
                                // Assignment inside the test: found records the match and the
                                // matching name is removed at once, which also ends the inner
                                // loop.
                                if (found = key.equals(uniques.elementAt(idx))) {
                                     uniques.remove(idx);
                                }
                                idx++;
                            }
                            other = other.lookupDeviceFor();
                        }
                        // Only names no device holds any more reach this call.
                        for (String name : (Vector<String>) uniques) {
                            Device.registerName(2, name);
                        }
                        break;
                }
                break;
        }
    }

    @Override
    protected final String getTitle() {
        return "Device Summary";
    }

    /**
     * Sets defaults, then takes settings from the session on GET or from the form on POST. Only
     * the POST path applies bulk commands, so the auto-refresh and the ?cp= page links never
     * change devices.
     */
    private void readParameters() {
        currentPage = 1;
        filterMask = FILTER_ALL;
        sortAscending = true;
        if (request.getMethod().equals("GET")) {
            // GET restores the settings kept in the session
            filterMask = session.getInt(FILTERS_KEY, null, -1);
            currentPage = session.getInt(PAGE_KEY, null, 1);
            // This local shadows the sortCode field; it is passed to the static SummaryRow sort
            // before loadDevices compares any rows.
            int sortCode = session.getInt(SORT_CODE_KEY, null, 1);
            refreshTime = session.getInt(
                REFRESH_TIME_KEY, "SummaryRefresh", 60);
            maxPerPage = session.getInt(
                MAX_PAGE_KEY, "SummaryMaxEntry", 40);
            SummaryRow.setSortCode(sortCode);
            String cp;
            // A cp query value overrides the stored page; a non-numeric value keeps the stored
            // one.
            if ((cp = param("cp")) != null) {
                //directly navigate to this page
                try {
                    currentPage = Integer.parseInt(cp);
                }
                catch(NumberFormatException nfe) {
                    //keep default
                 }
             }
            return;
        }
        // POST: read the settings from the form
        filterMask = 0;
        if (request.getParameter(NOT_QUERIED_PARAM) != null)
            filterMask |= FILTER_NOT_QUERIED;
        if (request.getParameter(DEV_ERROR_PARAM) != null)
            filterMask |= FILTER_DEV_ERROR;
        if (request.getParameter(COMM_ERROR_PARAM) != null)
            filterMask |= FILTER_COMM_ERROR;
        if (request.getParameter(NO_ERROR_PARAM) != null)
            filterMask |= FILTER_NO_ERROR;
        // One try block covers all fields, so the first parse failure skips every assignment after
        // it. Those fields keep their earlier values, which is 0 for refreshTime and maxPerPage on
        // a new instance.
        try {
            submitAction = param("submit");
            currentPage = Integer.parseInt(param("current"));
            sortCode = param("sortcode");
            sortAscending = "ascending".equalsIgnoreCase(param("sortdirection"));
            refreshTime = Integer.parseInt(param("refreshtime"));
            maxPerPage = Integer.parseInt(param("maxPage"));
            ConfigManager.fetchItem("SummaryRefresh");
            ConfigManager.fetchItem("SummaryMaxEntry");
        }
        catch(ConfigException enf) {
            Logger.log(5609, "FAILED TO FETCH CONFIG ITEMS: " + enf.getMessage());
        }
        catch(NumberFormatException nfe) {
            Logger.log(5507, "Invalid Parameters" + nfe.getMessage());
        }
        // With no submit value the post came from a sort image button. The value loses its first
        // two characters (the length of "up") or four ("down") to leave the column key, and the
        // second argument gives the direction.
        if (submitAction == null) {
            String[] ups, downs;
            if ((ups = request.getParameterValues("up")) != null)
                SummaryRow.setSort(ups[0].substring(2), true);
            else if ((downs = request.getParameterValues("down"))
                    !=null) {
                SummaryRow.setSort(downs[0].substring(4), false);
            }
            else
                Logger.log(5605, "NO SORT ORDER !");
        } else if (submitAction.equalsIgnoreCase("previous")) {
            // Previous never goes below page 1. Next has no upper limit here because writePage
            // clamps to lastPage.
            if (--currentPage <= 0)
                currentPage = 1;
        } else if (submitAction.equalsIgnoreCase("next"))
            currentPage++;
        else if (submitAction.equalsIgnoreCase("refesh"))
            currentPage = currentPage;
        else if (submitAction.startsWith("page")) {
            // A "page7" submit value becomes page 7. This parse sits outside the try block above.
            submitAction = submitAction.substring(4);
            currentPage = Integer.parseInt(submitAction);
        }
        // BEGIN and END always run as a pair, so groupingDevices is a fresh Vector even when no
        // group command is given.
        processGroup(GROUP_BEGIN, (Device)null);
        String groupCmd;
        if (canEditDevices
                &&
            ((groupCmd = param("groupCmd")) != null)
                &&
            !groupCmd.equalsIgnoreCase("none")) {
            // Each value drops its first four characters (the length of "item") and the rest is
            // parsed as the device reference. A bad value is logged and skipped.
            String[] items = request.getParameterValues("item");
            int i = 0;
            while ((items != null) && i < items.length) {
                long ref;
                try {
                    ref = Long.parseLong(items[i].substring(4));
                }
                catch(NumberFormatException nfe) {
                    Logger.log(5610, "INVALID ITEM SELECTOR: "
                                      + items[i]);
                    i++;
                    continue;
                }
                // The device may have gone since the page was drawn; that entry is logged and
                // skipped.
                currentDevice = Device.findDevice(ref);
                if (currentDevice == null) {
                    Logger.log(5211, "Device no longer available: " + ref);
                } else {
                    if (groupCmd.equalsIgnoreCase("delete")) {
                        // Devices whose masked status bits equal this value are refused and
                        // logged; all others are marked dirty.
                        if ((currentDevice.getStatusBits() & 0xfff0) == 12672) {
                            Logger.log(5116, "Delete HNAS Server Not Permitted: "
                                            + currentDevice.toString());
                        } else
                           currentDevice.markDirty();
                    } else if (groupCmd.equalsIgnoreCase("nomonitor")) {
                        // The same status update loadDevices applies to an invalid status, after
                        // which loadDevices counts the device as not monitored.
                        currentDevice.updateStatus(15, 3);
                    } else if (groupCmd.equalsIgnoreCase("monitor")) {
                        // Acts only on devices whose low status bits are 3, the code loadDevices
                        // lists as not monitored.
                        if ((currentDevice.getStatusBits() & 0xf) == 3) {
                            currentDevice.updateStatus(15, 5);
                            currentDevice.setFieldValue(5, "Re-Enabled");
                        }
                    } else if (groupCmd.equalsIgnoreCase("group")) {
                        processGroup(GROUP_ADD, currentDevice);
                    } else if (groupCmd.equalsIgnoreCase("ungroup"))
                        processGroup(GROUP_REMOVE, currentDevice);
                    else if (groupCmd.equalsIgnoreCase("cerdefault"))
                        currentDevice.updateStatus(    805306368,
                                                       0);
                    else if (groupCmd.equalsIgnoreCase("ceryes"))
                        currentDevice.updateStatus(    805306368,
                                                       805306368);
                    else if (groupCmd.equalsIgnoreCase("cerlocal"))
                        currentDevice.updateStatus(    805306368,
                                                       536870912);
                    else if (groupCmd.equalsIgnoreCase("cerno"))
                        currentDevice.updateStatus(    805306368,
                                                       268435456);
                    else if (groupCmd.equalsIgnoreCase("cerdefault"))
                        currentDevice.updateStatus(    805306368,
                                                       0);
                    else if (groupCmd.equalsIgnoreCase("traceyes"))
                        currentDevice.updateStatus(    0,
                                                       16777216);
                    else if (groupCmd.equalsIgnoreCase("traceno"))
                        currentDevice.updateStatus(    16777216,0);
                    else {
                        Logger.log(5512, "Invalid group command: " + groupCmd);
                    }
                    // Runs for every device found, whichever command matched, including an
                    // unrecognised one.
                    currentDevice.onStart();
                }
                i++;
            }
        }
        processGroup(GROUP_END, (Device)null);
    }

    // Write a single row within a page
    private boolean writeRow(SummaryRow row) {
        write("<tr>");
        if (canEditDevices) {
            write("<td><a href=\"CGI-SHOWDEVICE?REF=");
            write(row.getField(-2)
                        + "\">" + row.getField(-1) + "</a>");
            write("<input type=\"checkBox\" name=\"item"
                        + row.getField(-2)
                        + "\"></input></td>");
        } else
            write("<td>" + row.getField(-1) + "</td>");
        for (int i = 0; i < 11; i++) { // Display colored cell
            String value = row.getField(i);
            // Last-communication cell: marked notMonitor in the not-monitored list, otherwise
            // badTime when the value is "*never*".
            if (i == 7) {
                if (currentListIndex == STATE_NOT_MONITORED)
                    write("<td class=notMonitor>");
                else if(value.equalsIgnoreCase("*never*"))
                    write("<td class=badTime>");
                else
                    write("<td>");
            } else if (i == 5) {
                // Marked badTime when the row flags match this bit pattern.
                int flags;
                if (((flags = row.getFlags()) & 0xf000)== 8192
                        && (flags &  0x80000) !=0)
                    write("<td class=badTime>");
                else
                    write("<td>");
            } else if (i == 6) {
                // The status cell takes its colour from the list being written, not from the row.
                switch (currentListIndex) {
                    case STATE_DEV_ERROR:
                        write("<td class=badStatus>");
                        break;
                    case STATE_COMM_ERROR:
                        write("<td class=badTime>");
                        break;
                    case STATE_NOT_MONITORED:
                        write("<td class=notMonitor>");
                        break;
                    default:
                        write("<td class=goodStatus>");
                }
                DeviceKind type = DeviceKind.getByCode(row.getDeviceType());
                String cgi = type.getCgiName();
                // A detail link appears only for device kinds that name a CGI page.
                if (cgi != null) {
                    write("<a href=\"" + type.getCgiName() + "?REF=");
                    write(row.getField(-2));
                    write("\"><img src=\"detail.gif\" border=0></a>&nbsp;");
                }
                // This is the bit the traceyes command sets, shown as "[T]".
                if ((row.getFlags() & 0x1000000) != 0)
                    write("[T]&nbsp;");
            } else if (i == 8 && value.equalsIgnoreCase("not_set")) {
                write("<td class=badStatus>");
            } else if (i == 9 && row.isFlagged(1)) {
                write("<td class=badTime>");
            } else if (i == 10 && row.isFlagged(2)) {
                write("<td class=badTime>");
            } else
                write("<td>");
            // Blank values get a "<br>" so the cell is not empty.
            if (value.trim().length() <= 0)
                write("<br>");
            else
                 write(value);
            write("</td>");
        }
        write("</tr>\n");
        return true;
    }

    /**
     * Opens a sub-table for one list, unless that list is filtered out, in which case it writes
     * only an HTML comment. loadDevices leaves a filtered list empty, so no rows follow. The sort
     * indicator images mark the column named by SummaryRow.getSortName: ascending when the sort
     * code is 0 or more, descending when it is negative.
     */
    private void writeTableHeader(int state) {
        int sortCode = SummaryRow.getSortCode();
        boolean subEnabled = true;
        String sortField = SummaryRow.getSortName();
        String title;
        switch (state) {
        case STATE_DEV_ERROR:
            title = "Device Errors";
            subEnabled = (filterMask & FILTER_DEV_ERROR) != 0;
            break;
        case STATE_COMM_ERROR:
            title = "Communication Errors";
            subEnabled = (filterMask & FILTER_COMM_ERROR) != 0;
            break;
        case STATE_OKAY:
            title = "Devices Okay";
            subEnabled = (filterMask & FILTER_NO_ERROR) != 0;
            break;
        case STATE_NOT_MONITORED:
            title = "Not Monitored";
            subEnabled = (filterMask & FILTER_NOT_QUERIED) != 0;
            break;
        default:
            title = "unknown";
        }
        if (!subEnabled) {
            write("\n<!-- SubTable " + title + " is not enabled.-->\n");
            return;
        }
        // Leaves the table open; writeDeviceTable writes the rows and closes it.
        write("<p><table border cols=" + COLUMN_KEYS.length + " width=\"100%\" >\n");
        write("<caption><strong>" + title + "</strong></caption>\n");
        write("<thead><tr>");
        if (canEditDevices)
            write("<th><A href=\"addFrame.html\" onClick=\"top.addNewDevice();"
                      + "return false\">Item</A></th>");
        else
            write("<th>Item</th>");
        for (int i = 0; i < COLUMN_KEYS.length; i++) {
            write("<th>");
            if (COLUMN_SORTABLE[i]) {
                write(COLUMN_LABELS[i]);
                write("<input type=\"image\" name=\"up" + COLUMN_KEYS[i]);
                if (sortField.equalsIgnoreCase(COLUMN_KEYS[i])
                && sortCode >= 0)
                    write("\" src=\"ascendCurrent.gif\" height=8 width=6>");
                else
                    write("\" src=\"ascendSort.gif\" height=8 width=6>");
                write("<input type=\"image\" name=\"down" + COLUMN_KEYS[i]);
                if (sortField.equalsIgnoreCase(COLUMN_KEYS[i])
                &&sortCode < 0)
                    write("\" src=\"descCurrent.gif\" height=8 width=6>");
                else
                    write("\" src=\"descSort.gif\" height=8 width=6>");
            }
            else // unsortable fields
                write(COLUMN_LABELS[i]);
            write("</th>");
        }
        write("</tr></thead>\n");
    }


    /**
     * Numbers each row and splits the rows into pages of maxPerPage, carrying rowCount and
     * pageCount across lists so a page can span lists. Example with 40 per page: 50 device-error
     * rows give page 1 (rows 1-40) and page 2 starting at index 40. Then 30 communication-error
     * rows fill page 2 to exactly 40, and the first okay row starts page 3. If maxPerPage is 0,
     * every row starts a new page.
     */
    private boolean assignPages(int state) {
        SummaryRow row;
        ListIterator li = deviceLists[state].listIterator();
        while (li.hasNext()) {
            int idx = li.nextIndex();
            row = (SummaryRow)li.next();
            row.setRowNumber(deviceSequence++);
            rowCount++;
            // rowCount == 1 only for the very first row overall, which opens page 1.
            if ((rowCount > maxPerPage) || (rowCount == 1)) {
                //Start New Page
                rowCount = 1;
                pageCount++;
                // Returns false once page currentPage+6 is passed, without recording it; writePage
                // then skips the remaining lists and lastPage stays at currentPage+6.
                if (pageCount > (currentPage + 6)) {
                    // Done: enough pages are known to build the navigation.
                    return false;
                }
                // Wraps at PAGE_SLOTS, overwriting the oldest recorded page.
                pageCursor++;
                if (pageCursor >= PAGE_SLOTS)
                    pageCursor = 0;
                lastPage = pageCount;
                pageNumbers[pageCursor] = pageCount;
                pageListIndex[pageCursor] = state;
                pageStartIndex[pageCursor] = idx;
            }
        }
        return true;
    }

    /*
     * Write the Refresh, Previous and Next buttons.
     */
    private void writeNavigation() {
        write("<p>\n");
        write("<input type=\"submit\" name=\"submit\" value=\"Refresh\"></input>\n");
        if ((currentPage != 1) || (lastPage !=1)) {
            if (currentPage > 1)
                write("<input type=\"submit\" name=\"submit\" value=\"Previous\"></input>\n");
            else
                write("[Previous]");
            if (currentPage < lastPage)
                write("<input type=\"submit\" name=\"submit\" value=\"Next\"></input>\n");
            else
                write("[Next]  ");
        }
        write(" Page Created: "
              + StringUtil.formatDate(pageCreated, StringUtil.DATE_FORMAT));
        write("</p>\n");
    }


    @Override
    void render() {
        if (!session.getDevice().hasPrivilege(16)) {
            request.redirect("InsufficientPrivilege");
            return;
        } else
            request.setStatus(200);
        write("\r\n");
        readParameters(); //May navigate summary pages
        writePage();      //Write the page from readParameters result
    }

    /**
     * Shows all lists from page 1 in load order by disabling sorting before writePage loads the
     * devices.
     */
    private void showDefaultView() { //Show default screen,
        sortEnabled = false;
        sortAscending = true;
        currentPage = 1;
        filterMask = FILTER_ALL;
        writePage();
    }

    /**
     * Loads and pages the devices, clamps the page, saves the settings for the next GET, then
     * writes the HTML head, script and form.
     */
    private void writePage() {
        loadDevices();
        // The && chain stops paging as soon as one list reports the page limit, leaving later
        // lists unnumbered.
        if (assignPages(STATE_DEV_ERROR)
                &&
                assignPages(STATE_COMM_ERROR)
                &&
                assignPages(STATE_OKAY))
            assignPages(STATE_NOT_MONITORED);
        // Example: Next on the last page 3 asks for page 4, which is brought back to 3.
        if (currentPage > lastPage)
            currentPage = lastPage;
        session.put(PAGE_KEY, currentPage);
        session.put(FILTERS_KEY, filterMask);
        session.put(SORT_CODE_KEY,new Integer(SummaryRow.getSortCode()));
        session.put(REFRESH_TIME_KEY,refreshTime);
        session.put(MAX_PAGE_KEY,maxPerPage);
        // write the whole page
        write("\n<html><head>\n");
        write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n");
        // The page reloads CGI-SUMMARY every refreshTime seconds by GET, which restores the
        // settings saved above from the session.
        write("<meta http-equiv=\"Refresh\" content=\"" + refreshTime);
        write("; URL=CGI-SUMMARY\">\n");
        write("<title>Device Summary List");
        write("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n");
        write("<script language=\"JavaScript\"> <!--\n");
        write("function checkFrames() {\n");
        // Outside the frame set the browser is sent to the logon page; inside it, the script fills
        // top-level arrays from the security registry.
        write("if ( top.length == 0 )\n");
        write("  top.location.href = \"CGI-LOGON\"\n"); //Force Log-in
        write("top.siteId=\""+siteId +"\";\r\n");
        write("top.defaultNic=\"" + defaultIface + "\";\r\n");

        write("top.secid = [];\r\n"); // include all Security Specs
        write("var x=0;\r\n");
        SecurityInterface si;
        String id, as[];

        as = SecurityRegistry.listIds(SecurityRegistry.SECURITY_IDS); // Security Specs
        // Only entries the registry still resolves are written, using their first field.
        for (int i0 = 0; i0 < as.length; i0++) {
            id = as[i0];
            if ((si = SecurityRegistry.getSecurity(id)) != null)
                write("top.secid [x++] = \"" + si.getField(0) + "\";\r\n");
        }
        // Accounts are listed in the order RemoteUserSecurity.sortAccounts returns.
        write("top.accid = [];\r\n"); // include all Accounts
        write("x=0;\r\n");

        as = RemoteUserSecurity.sortAccounts(
            SecurityRegistry.listIds(SecurityRegistry.ACCOUNT_IDS)
       );

        for (int i0 = 0; i0 < as.length; i0++) {
            id = as[i0];
            if ((si = SecurityRegistry.getSecurity(id)) != null) {
                write("top.accid [x++] = \"" + si.getField(0) + "\";\r\n");
                // The type is checked before the cast; such an account reporting itself default is
                // also exported as top.accDefault.
                if ((si.getType() == 6)
                        &&
                    (((RemoteUserSecurity)si).isDefault()))
                    write("top.accDefault=\"" + si.getField(0) + "\";\r\n");
            }
        }
        write("top.symid = [];\r\n"); // include all  Symbols
        write("var x=0;\r\n");

        as = SecurityRegistry.listIds(SecurityRegistry.SYMBOL_IDS);
        for (int i0 = 0; i0 < as.length; i0++) {
            id = as[i0];
            if ((si = SecurityRegistry.getSecurity(id)) != null)
                write("top.symid [x++] = \"" + si.getField(0) + "\";\r\n");
        }
        write("top.telid = [];\r\n"); // include all Telnet devices
        write("var x=0;\r\n");

        as = SecurityRegistry.listIds(SecurityRegistry.TELNET_IDS);
        for (int i0 = 0; i0 < as.length; i0++) {
            id = as[i0];
            if ((si = SecurityRegistry.getSecurity(id)) != null)
                write("top.telid [x++] = \"" + si.getField(0) + "\";\r\n");
        }
        write("}\n");
        write("// -->\n");
        write("</script></head><body onLoad=\"checkFrames()\">\n");
        writeForm();
        write("<p><hr></p>\n");
        write("</body></html>");
    }

    /*
     * Write out a Summary Table data in the form
     * of a plain text file.
     */
    final void writeTextSummary() {
        try {
            filterMask = FILTER_ALL; //All entries
            loadDevices();     //Get all devices

            /* Write Header Section */
            output.append("\r\n     +++  Device Summary Tables  +++\r\n\r\n");
            output.append("Page Created: "
                          + StringUtil.formatDate(pageCreated,
                                                  StringUtil.DATE_FORMAT) + "\r\n");
            output.append(StringUtil.format("Device Error: %d | Comms Error: %d | Okay: %d | Not Monitored: %d | Total: %d |\r\n\r\n",
                                             deviceErrorCount, commErrorCount,
                                             okayCount, notMonitoredCount, totalDevices));
            output.append("In following tables, please note:\r\n  Empty tables are not displayed\r\n"
                          + "  Empty columns are not displayed\r\n"
                          + "  Maximum column width is 30 characters.\r\n\r\n");
            /* Iterate over list in order of tables */

            String col;
            for (int tab = 1; tab < deviceLists.length; tab++) {
                if (!deviceLists[tab].isEmpty()) {
                    // accumulateWidths fills the per-column widths. A column left at 0 is omitted
                    // from the header, rule and every row of this table.
                    int[] widths = new int[11]; // compute column widths first
                    ListIterator li = deviceLists[tab].listIterator();
                    while (li.hasNext())
                        ((SummaryRow)li.next()).accumulateWidths(widths);

                    // Table name
                    output.append("   ");
                    switch (tab) {
                    case STATE_DEV_ERROR:
                        output.append("Device Errors");
                        break;
                    case STATE_COMM_ERROR:
                        output.append("Comms Errors");
                        break;
                    case STATE_OKAY:
                        output.append("Okay");
                        break;
                    case STATE_NOT_MONITORED:
                        output.append("Not Monitored");
                        break;
                    }
                    output.append(" Table\r\n");

                    // Column titles
                    StringBuilder head = new StringBuilder();
                    StringBuilder rule = new StringBuilder();
                    for (int i = 0; i < 11; i++)
                        if (widths[i] > 0) {
                            // Each shown column is at least 5 characters and at least as wide as
                            // its label.
                            if (widths[i] < 5)
                                widths[i] = 5;
                            col = COLUMN_LABELS[i];
                            switch (i) {
                            case 8:
                                col = "Site ID";
                                break;
                            case 9:
                                col = "IP-1";
                                break;
                            case 10:
                                col = "IP-2";
                                break;
                            }
                            if (widths[i] < col.length())
                                widths[i] = col.length();
                            // A label narrower than its column gets a leading space and trailing
                            // padding to the full width. Example: width 8 and "Model" give " Model
                            // " followed by '|', while the rule gets 8 dashes and '+'.
                            if (widths[i] > col.length())
                                head.append(' '); // pad
                            head.append(col);
                            int pad = col.length() + 1;
                            while (pad < widths[i]) {
                                head.append(' ');
                                pad++;
                            }
                            head.append('|');
                            pad = 0;
                            while (pad < widths[i]) {
                                rule.append('-');
                                pad ++;
                            }
                            rule.append('+');
                        }
                    head.append("\r\n");
                    rule.append("\r\n");
                    output.append(rule);
                    output.append(head);
                    output.append(rule);

                    // Write the row entries
                    li = deviceLists[tab].listIterator();
                    SummaryRow row;
                    while (li.hasNext()) {
                        row = (SummaryRow)li.next();
                        for (int i = 0; i < 11; i++) {
                            if (widths[i] > 0) {
                                col = row.getField(i);
                                // Values longer than the column are cut to its width, and shorter
                                // ones are padded.
                                if (col.length() > widths[i])
                                    col = col.substring(0, widths[i]);
                                output.append(col);
                                int pad = col.length();
                                while (pad < widths[i]) {
                                    output.append(' ');
                                    pad ++;
                                }
                                output.append('|');
                            }
                        }
                        output.append("\r\n");
                    }
                    output.append(rule);
                    output.append("\r\n");
                }
            }
        } catch (Exception ex) {
            output.append(StringUtil.format("Failed to Build Summary Table: %s\r\n", ex));
        }
        return;
    }

    private static void reserved() {
    }

    /**
     * Finds the slot for currentPage, then writes rows from that slot's list and index until
     * maxPerPage rows are written. When a list runs out with room left, it closes the table and
     * opens the next list's header, so one page can show several sub-tables. valid is true when
     * any slot was used, i.e. at least one row was paged.
     */
    private void writeDeviceTable() {
        SummaryRow row;
        ListIterator li;
        int count;
        boolean found, valid;

        // Locate the current page in the cyclic page list
        found = false;
        valid = false;
        pageCursor = 0;
        while (pageCursor < PAGE_SLOTS) {
            if (pageNumbers[pageCursor] != 0)
                valid = true;
            if (pageNumbers[pageCursor] == currentPage) {
                found = true;
                break;
            }
            pageCursor++;
        }
        if (pageCursor >= PAGE_SLOTS)
            pageCursor = 0;
        // The error text is written only when pages exist but the current one is not among the
        // recorded slots.
        if (!found & valid) {
            write("<h2> * LOGIC ERROR ! * </h2>\n");
            write("Unable to locate current page in cyclic list.\n");
            write("Current Page = "
                  + currentPage + ", lastPage = " + lastPage);
            Logger.log(5606, "UNABLE TO LOCATE PAGE: "
                             + currentPage);
        } else {
            if (valid) {
                currentListIndex = pageListIndex[pageCursor];
                li = deviceLists[currentListIndex].listIterator(
                    pageStartIndex[pageCursor]);
                writeTableHeader(currentListIndex);
                count = 0;
                // rows on a page are counted across all sub-tables
                while (count < maxPerPage) {
                    while (li.hasNext()
                           && (count < maxPerPage)) {
                        count++;
                        row = (SummaryRow)li.next();
                        writeRow(row);
                    }
                    write("</table>\n");
                    // List 4 is the last, so writing stops there even with room left.
                    if (currentListIndex >= STATE_NOT_MONITORED)
                        break;
                    if (count < maxPerPage) {
                        writeTableHeader(++currentListIndex);
                        li = deviceLists[currentListIndex].listIterator();
                    }
                }
            }
            /*
             * The following text is placed at the bottom of
             * the table.
             */
            if (canEditDevices) {
                // The option values are compared case-insensitively by readParameters.
                if (valid) {
                    write("<p>Click Item heading to add a new item.\n"); // Edit Devices
                    write("<br>Click Item number to edit or delete item.\n");
                    write("<br>Or use the boxes in the Item column to <select name=\"groupCmd\">");
                    write("<option value=\"none\">-Select Action-</option> ");
                    write("<option value=\"delete\">Delete</option> ");
                    write("<option value=\"monitor\">Monitor</option> ");
                    write("<option value=\"noMonitor\">Don't Monitor</option> ");
                    write("<option value=\"group\">Group</option> ");
                    write("<option value=\"ungroup\">UnGroup</option> ");
                    write("<option value=\"cerDefault\">Default Comms Error Reporting</option>");
                    write("<option value=\"cerYes\">Report Comms Errors</option>");
                    write("<option value=\"cerLocal\">Report Comms Errors Locally</option>");
                    write("<option value=\"cerNo\">Don't Report Comms Errors</option>");
                    write("</select> selected Devices.</p>\n");
                } else
                    write("<p><a href=\"addFrame.jlml\" onClick=\"top.addNewDevice();return false\">Add a device</a></p>\n");
            }
            if (valid) {
                // Image Key only when valid
                write("<p>Click ");
                write("<img src=\"ascendSort.gif\" height=8 width=8 border=0>"); // Ascending
                write(" (ascending order) or ");
                write("<img src=\"descSort.gif\" height=8 width=6 border=0>");   // Descending
                write(" (descending) in heading to sort that column.");
                write(" (current order is shown with ");
                write("<img src=\"ascendCurrent.gif\" height=8 width=6 border=0> or ");
                write("<img src=\"descCurrent.gif\" height=8 width=6 border=0>).\n");
                write("<br>Click <img src=\"detail.gif\" height=14 width=12 border=0> in status ");
                write("entry for detailed information.</p>\n");
            }
        }
    }

    // Write one count cell with its filter checkbox
    private void writeFilterCell(int filter, int count) {
        write("<td ");
        switch (filter) {
        case FILTER_NOT_QUERIED:
            write("class=notMonitor");
            break;
        case FILTER_DEV_ERROR:
            write("class=badStatus");
            break;
        case FILTER_COMM_ERROR:
            write("class=badTime");
            break;
        case FILTER_NO_ERROR:
            write("class=goodStatus");
            break;
        default:
            break;
        }
        write("><input type=\"checkbox\" name=\"");
        switch (filter) {
        case FILTER_NOT_QUERIED:
            write(NOT_QUERIED_PARAM);
            break;
        case FILTER_DEV_ERROR:
            write(DEV_ERROR_PARAM);
            break;
        case FILTER_COMM_ERROR:
            write(COMM_ERROR_PARAM);
            break;
        case FILTER_NO_ERROR:
            write(NO_ERROR_PARAM);
            break;
        default:
            break;
        }
        write("\"");
        if ((filterMask & filter) != 0)
            write(" checked ");
        write("></input>");
        write(String.valueOf(count));
        write("</td>");
    }

    /*
     * Write the device counts and the page settings table.
     */
    private void writeSummaryBox() {
        write("<p><table><tr><td  class=outTable>");
        write("<table border>\n");
        write("<thead><tr>");
        write("<th>Device Error</th>");
        write("<th>Comms. Error</th>");
        write("<th>Device Okay</th>");
        write("<th>Not Monitored</th>");
        write("<th>Total Devices</th>");
        write("</tr></thead>\n");
        write("<tbody><tr>");
        writeFilterCell(FILTER_DEV_ERROR, deviceErrorCount);
        writeFilterCell(FILTER_COMM_ERROR, commErrorCount);
        writeFilterCell(FILTER_NO_ERROR, okayCount);
        writeFilterCell(FILTER_NOT_QUERIED, notMonitoredCount);
        write("<td>" + totalDevices + "</td>");
        write("</tr></tbody>\n");
        write("</table>\n");
        write("</td><td class=outTable>");
        write("<table border>\n");
        write("<thead><tr>");
        write("<th>Refresh</th>");
        write("<th>Devices / Page</th>");
        write("</tr></thead>\n");
        write("<tbody><tr>");
        write("<td><input type=\"text\" "
                  + "name=\"refreshtime\" "
                  + "value=\"" + refreshTime
                  + "\" maxlength=3 size=3></input> Secs.</td>");
        write("<td><input type=\"text\" "
                  + "name=\"maxpage\" "
                  + "value=\"" + maxPerPage
                  + "\" maxlength=3 size=3></input></td>");
        write("</tr></tbody>\n");
        write("</table></td></tr></table></p>\n");
    }

    /*
     * Write the contents of the input form
     */
    private void writeForm() {
        // The form posts back to this page, where readParameters reads the filters, page, sort and
        // bulk command.
        write("<form method=\"POST\" action=\"/CGI-SUMMARY\">\n");
        writeNavigation();
        writeSummaryBox();
        // Write the Device tables
        writeDeviceTable();
        writeNavigation();
        // Navigate to any page
        if (lastPage > 1) {
            write("<p> Go to Page: ");
            for (int i = 0; i < PAGE_SLOTS; i++) {
                if (pageListIndex[i] == 0)
                    break;
                else if (currentPage == pageNumbers[i])
                    write("[" + currentPage + "]");
                else {
                    // Links use GET with cp, so following one only changes the page, not settings
                    // or devices.
                    write("<a href=\"CGI-SUMMARY?cp="
                              + pageNumbers[i] + "\" ");
                    // Each link is coloured by the list in which its page starts.
                    switch (pageListIndex[i]) {
                    case 1:
                        write("class=badStatus");
                        break;
                    case 2:
                        write("class=badTime");
                        break;
                    case 3:
                        write("class=goodStatus");
                        break;
                    case 4:
                        write("class=notMonitor");
                        break;
                    default:
                        break;
                    }
                    write(">" + pageNumbers[i]
                              + "</a>\n");
                }
            }
            write("</p>\n");
        }
        // These hidden fields carry the page and sort state into the next POST.
        writeHiddenLong("current", currentPage);
        writeHiddenField("sortcode", SummaryRow.getSortName());
        writeHiddenField("sortdirection",
                (SummaryRow.getSortCode() < 0) ? "descending" : "ascending");
        write("</form>");
    }

    private void writeHiddenLong(String name, long value) {
        writeHiddenField(name, String.valueOf(value));
    }

    /**
     * The value is written into the attribute exactly as given.
     */
    private void writeHiddenField(String name, String value) {
        write("<input type=\"hidden\" name=\"");
        write(name);
        write("\" value=\"");
        write(value);
        write("\"></input>\n");
    }

}  // End DeviceSummaryPage
