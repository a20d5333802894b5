/*
 * Renders the status report for one HNAS cluster in two forms: render emits HTML markup through
 * write, while renderDetailPage builds an HtmlBlock tree and returns its string form. render shows
 * device detail, the cluster fields, the cluster's nodes and a recent-event table merged from
 * every node's event file. renderDetailPage shows the same cluster, node and event content without
 * the device tables. The cluster comes from the caller, from the request's ref parameter, or from
 * a cast Device, and render prints an error when none was resolved. Fields carry state between
 * methods: nodes must be assigned before the node and event writers read it, reportRoot must be
 * set before any build method adds a section, and mode records which poll-timer output render
 * chose.
 */
package hds.hitrack.dfmon;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

final class HnasServerPage
    extends CgiPage
{
    private static final int TIMEOUT_MS = 90000;

    /**
     * Cluster being reported; null when a constructor could not resolve one, which render turns
     * into an error message.
     */
    private HnasCluster server;
    /**
     * Store reference of the cluster, passed to writeFooter; the first constructor leaves it at 0.
     */
    private long ref;
    /**
     * Starts at MODE_NONE in every constructor; render replaces it on its first pass, so later
     * passes skip the feature-set lookup unless resetMode runs.
     */
    private int mode;            // ReportMode
    /**
     * Node records from server.getNodes(); assigned by render, renderDetailPage and
     * buildNodesComponent and read by writeNodeTable, writeRecentEvents and buildEventsComponent,
     * so it must be assigned before those run.
     */
    private java.util.List nodes;
    /**
     * Set only by the first constructor; the other two leave it false.
     */
    private boolean includeEvents;
    /**
     * Root of the block tree; renderDetailPage assigns it, and each build method adds its section
     * here, so it must be set before they are called.
     */
    private HtmlBlock reportRoot;

    /**
     * Wraps an already-known cluster and passes a null buffer to CgiPage.
     */
    HnasServerPage(HnasCluster server, boolean includeEvents)
    {
        super((StringBuffer)null);
        mode = ReportMode3.MODE_NONE;

        this.server = server;
        this.includeEvents = includeEvents;
    }

    /**
     * Resolves the cluster from the request's ref parameter; a missing or non-numeric value makes
     * Long.parseLong throw NumberFormatException, and a stored object of another type fails the
     * HnasCluster cast.
     */
    HnasServerPage(CgiRequest request)
    {
        super(request);
        mode = ReportMode3.MODE_NONE;

        ref = Long.parseLong(getParameter("ref"));
        server = (HnasCluster)DataStore.getSpecific2(ref);
    }

    /**
     * Accepts any Device; one that is not an HnasCluster leaves server null, so render reports an
     * invalid reference.
     */
    HnasServerPage(StringBuffer buffer, Device clusterDevice)
    {
        super(buffer);
        mode = ReportMode3.MODE_NONE;

        try
        {
            server = (HnasCluster)clusterDevice;
            ref = server.getRef();
        }
        catch (ClassCastException ex)
        {
            server = null;
        }
    }

    /**
     * Puts the page back to MODE_NONE so the next render reads the featureSet setting again.
     */
    private void resetMode()
    {
        mode = ReportMode3.MODE_NONE;
    }

    /**
     * Writes the merged event history of all nodes as an HTML table, loading each node's events
     * from its file.
     */
    private void writeRecentEvents()
    {
        java.util.List events;

        // Groups events by their timestamp in milliseconds, so events from different nodes at the
        // same instant share one list and none overwrites another; for example, two events stamped
        // 1000 ms give one key whose list holds both.
        HashMap ht = new HashMap(40, 0.75f);

        for (Iterator i = nodes.iterator(); i.hasNext(); )
        {
            HnasSmuNodeRecord nlf = (HnasSmuNodeRecord)i.next();

            for (Iterator j = (events = nlf.loadEventsFromFile()).iterator(); j.hasNext(); )
            {
                ClusterEvent evnt = (ClusterEvent)j.next();
                long tsLong = evnt.timestamp.getTime();
                LinkedList ll;

                // tsLong is boxed to a Long for both get and put, so lookups match by value.
                if ((ll = (LinkedList)ht.get(tsLong)) == null)
                {
                    ll = new LinkedList();
                    ht.put(tsLong, ll);
                }

                ll.add(evnt);
            }
        }

        if (ht.isEmpty())
        {
            write("<h2>No Current Events</h2>\n\r");
            return;
        }


        // Each header lines up with the event field index at the same position; for example, Node
        // comes from field 8 and Text from field 7.
        String[] hdrsFull = { "Code", "Severity", "Timestamp", "Node", "Text" };
        String[] hdrsShort = { "Code", "Severity", "Timestamp", "Text" };
        String[] headers = hdrsFull;

        int[] indexFull = { 1, 2, 3, 8, 7 };

        int[] indexShort = { 1, 2, 3, 7 };

        int[] indices = indexFull;

        // Rows appear in the order ClusterEvent.toSortedList returns for the grouped map.
        java.util.List eventList = ClusterEvent.toSortedList(ht);


        // When the cluster's parent is embedded, the Node header and its field 8 are dropped,
        // leaving four columns.
        boolean sccHack = server.getParent().isEmbedded();

        if (sccHack)
        {
            headers = hdrsShort;
            indices = indexShort;
        }

        final Date now = new Date();
        startTable("Recent Event History", headers);

        for (Iterator i = eventList.iterator(); i.hasNext(); )
        {
            ClusterEvent evnt = (ClusterEvent)i.next();

            // A stale event is flagged only on its first cell, Code, which gets the statusError
            // class; every other cell goes through cell() and is escaped.
            boolean over60 = evnt.isStale(now);

            write("<tr>");

            for (int k = 0; k < indices.length; k++)
            {
                if (k == 0 && over60)
                {
                    write("<td class=statusError>" +
                          escape(evnt.getField(indices[k])) + "</td>\n");
                }
                else
                    write(cell(evnt.getField(indices[k])));
            }

            write("</tr>");
        }

        write("</table></p>\n");
    }

    /**
     * Block-tree form of writeRecentEvents, adding an Events section under reportRoot. It reads
     * nodes without assigning it, so buildNodesComponent or another assigner must run first.
     */
    private void buildEventsComponent()
    {
        HtmlBlock comp = new HtmlBlock("components").setLevel(1);
        HtmlBlock evtroot = createSection("Events", comp);

        reportRoot.add(evtroot);

        java.util.List events;

        HashMap ht = new HashMap(40, 0.75f);

        for (Iterator i = nodes.iterator(); i.hasNext(); )
        {
            HnasSmuNodeRecord nlf = (HnasSmuNodeRecord)i.next();

            for (Iterator j = (events = nlf.loadEventsFromFile()).iterator(); j.hasNext(); )
            {
                ClusterEvent evnt = (ClusterEvent)j.next();
                long tsLong = evnt.timestamp.getTime();
                LinkedList ll;

                if ((ll = (LinkedList)ht.get(tsLong)) == null)
                {
                    ll = new LinkedList();
                    ht.put(tsLong, ll);
                }

                ll.add(evnt);
            }
        }

        // The message goes into a section already attached to reportRoot, so the Events heading
        // still appears.
        if (ht.isEmpty())
        {
            comp.add(createMessage("No Current Events."));
            return;
        }


        String[] hdrsFull = { "Code", "Severity", "Timestamp", "Node", "Text" };
        String[] hdrsShort = { "Code", "Severity", "Timestamp", "Text" };
        String[] headers = hdrsFull;

        int[] indexFull = { 1, 2, 3, 8, 7 };

        int[] indexShort = { 1, 2, 3, 7 };

        int[] indices = indexFull;

        java.util.List eventList = ClusterEvent.toSortedList(ht);


        boolean sccHack = server.getParent().isEmbedded();

        if (sccHack)
        {
            headers = hdrsShort;
            indices = indexShort;
        }

        final Date now = new Date();

        HtmlTable t_evnt = new HtmlTable("Recent Event History");
        t_evnt.setCssClass("grid");
        t_evnt.setHeaders(headers);


        for (Iterator i = eventList.iterator(); i.hasNext(); )
        {
            ClusterEvent evnt = (ClusterEvent)i.next();

            boolean over60 = evnt.isStale(now);

            t_evnt.newRow();

            for (int k = 0; k < indices.length; k++)
            {
                if (k == 0 && over60)
                {
                    // A stale event gets style 3 on its Code cell instead of a plain cell.
                    t_evnt.addStyledCell(evnt.getField(indices[k]), 3);


                }
                else
                    t_evnt.addCell(evnt.getField(indices[k]));

            }
        }

        comp.add(t_evnt.toBlock());
    }

    /**
     * Writes the Device and Timestamps tables, then the device info. The first table takes fields
     * 0, 1, 4, 3 and 5, so Site ID. comes from field 4 and Serial from field 3.
     */
    private void writeDeviceDetail()
    {
        String[] hdrs_system = { "Name", "Location", "Site ID.", "Serial", "Status" };
        String[] hdrs_times = { "Created", "Modified", "Last Reported Failure",
                                "Last Communication" };

        startTable("Device", hdrs_system);

        write("<tr><td>" + escape(server.getFieldString(0)) +
              "</td><td>" + escape(server.getFieldString(1)) +
              "</td><td>" + escape(server.getFieldString(4)) +
              "</td><td>" + escape(server.getFieldString(3)) + "</td>");

        // the low four bits hold the monitoring status
        switch(server.getStatus() & 0xF)
        {
            // Masked values map to CSS classes: 1 goodStatus, 2 and 5 badTime, 3 notMonitored, 4
            // badStatus, and any other value no class; for example, status 0x23 masks to 3 and
            // gets notMonitored.
            case 1:
                write("<td class=goodStatus>");
                break;
            case 2:
            case 5:
                write("<td class=badTime>");
                break;
            case 3:
                write("<td class=notMonitored>");
                break;
            case 4:
                write("<td class=badStatus>");
                break;
            default:
                write("<td>");
                break;
        }

        write(escape(server.getFieldString(5)) + "</tr>");
        write("</table></p>\n\r\n");

        startTable("Timestamps", hdrs_times);

        // Created, Modified and Last Reported Failure come from timestamps 10, 11 and 12,
        // formatted with TIMESTAMP_FORMAT.
        write("<tr><td>" + StringUtil.formatDate(server.getTimestamp(10), StringUtil.TIMESTAMP_FORMAT) +
              "</td><td>" + StringUtil.formatDate(server.getTimestamp(11), StringUtil.TIMESTAMP_FORMAT) +
              "</td><td>" + StringUtil.formatDate(server.getTimestamp(12), StringUtil.TIMESTAMP_FORMAT) + "</td>");

        // Last Communication (timestamp 8) is marked notMonitored on the same masked value 3 that
        // marks the Status cell.
        if ((server.getStatus() & 0x0F) == 3)
            write("<td class=notMonitored>");
        else
            write("<td>");

        write(StringUtil.formatDate(server.getTimestamp(8), StringUtil.TIMESTAMP_FORMAT) + "</td></tr>");
        write("</table></p>\n\r\n");

        writeDeviceInfo(server);
    }

    /**
     * Wraps one escaped value in a table cell, so every value written through it is HTML-escaped.
     */
    private String cell(String val)
    {
        return "<td>" + escape(val) + "</td>";
    }

    @Override
    protected final void render()
    {
        // Covers a reference with no matching cluster and a Device of the wrong type; nothing else
        // is written.
        if (server == null)
        {
            write("<p> <strong>LOGIC ERROR!</strong>\n");
            write("<br>Supplied reference was invalid.</p>\n");
            return;
        }

        // A POST comes from the Fetch Diagnostics form in writeNodeTable; the null check lets
        // pages built without a request skip this.
        if (request != null &&
            request.getMethod().equalsIgnoreCase("post"))
        {

            java.util.List dClusters = server.getNodes();


            for (Iterator it = dClusters.iterator(); it.hasNext(); )
            {
                HnasSmuNodeRecord node = (HnasSmuNodeRecord)it.next();

                // The parameter name joins FetchDiag with the node's property 1, matching the
                // submit button writeNodeTable writes for that node, so a pressed button starts
                // diagnostics on its own node.
                if ("Fetch Diagnostics".equalsIgnoreCase(getParameter("FetchDiag" + node.getPropertyValue(1))))
                    node.startDiagnostics(1);
            }
        }

        // Field -10 of the server supplies the page title.
        final String version = server.getFieldString(-10);

        setTitle(version);

        writeDeviceDetail();

        // modeToIndex turns the mode code into a case number; with mode MODE_NONE (1),
        // modeToIndex[0] is 1 and case 1 runs.
        switch(ReportModeMap2.modeToIndex[mode - 1])
        {
            case 1: // MODE_NONE
                // A featureSet value containing dismetrics selects MODE_DIS_METRICS and writes the
                // poll timer; an absent setting defaults to empty and selects MODE_STANDARD.
                mode = ConfigManager.getStringOrDefault("featureSet", "").indexOf("dismetrics") >= 0 ?
                       ReportMode3.MODE_DIS_METRICS : ReportMode3.MODE_STANDARD;

                if (mode != ReportMode3.MODE_STANDARD)
                    write(server.pollTimer.toHtml());
                break;

            case 2: // MODE_DIS_METRICS
                write(server.pollTimer.toHtml());
                break;

            case 3: // MODE_STANDARD
            default:
                break;
        }

        String[] hdrs_cluster = { "Index", "Size", "Name", "Type", "Status", "Health", "Mode",
                                  "Quorom" };

        // colFields[i] supplies the column under hdrs_cluster[i]; the loop bound of 8 matches both
        // arrays.
        int[] colFields = { 20, 21, 27, 23, 24, 25, 26, 28 };

        startTable("Cluster", hdrs_cluster);

        write("<tr>");
        for (int i = 0; i < 8; i++)
        {
            write(cell(server.getFieldString(colFields[i])));
        }

        write("</tr>");

        write("</table></p>\n");


        // Assigned here because writeNodeTable and writeRecentEvents read the field.
        nodes = server.getNodes();

        // With no nodes, neither the node table nor the events are written.
        if (nodes.isEmpty())
            write("<h2>No nodes in this Cluster</h2>\r\n");
        else
        {
            writeNodeTable();


            writeRecentEvents();
        }

        // With the first constructor, ref is still 0 here.
        writeFooter(ref);
    }

    /**
     * Builds the report as a block tree and returns its string form: Clusters, Nodes and Events
     * sections, each added to reportRoot before it is filled. It needs a non-null server, since
     * the title reads it at once.
     */
    protected final String renderDetailPage()
    {

        HtmlBlock page = createPage("HNAS Server " +
                                 server.getFieldString(3) + " Detail");

        // Must be assigned before any section is added.
        reportRoot = createReportRoot(server);

        page.add(reportRoot);


        String[] hdrs_cluster = { "Index", "Size", "Name", "Type", "Status", "Health", "Mode",
                                  "Quorom" };

        int[] colFields = { 20, 21, 27, 23, 24, 25, 26, 28 };

        HtmlBlock comp = new HtmlBlock("components").setLevel(1);
        HtmlBlock evtroot = createSection("Clusters", comp);

        reportRoot.add(evtroot);

        HtmlTable t_cluster = new HtmlTable("Cluster");
        t_cluster.setHeaders(hdrs_cluster);

        t_cluster.newRow();
        for (int i = 0; i < 8; i++)
        {
            t_cluster.addCell(server.getFieldString(colFields[i]));
        }

        comp.add(t_cluster.toBlock());
        

        String[] hdrs_node = { "Index", "Serial", "Software Version",
                               "Last Periodic Diagnostics", "Last Event Diagnostics" };

        int[] fieldsNode = { 1, 3, 4, 5, 6 };


        comp = new HtmlBlock("components").setLevel(1);
        evtroot = createSection("Nodes", comp);

        reportRoot.add(evtroot);

        nodes = server.getNodes();

        // The message is added, but the empty table is still built and appended after it.
        if (nodes.isEmpty())
            comp.add(createMessage("No nodes in this Cluster."));

        String title = "Cluster Node";

        // Pluralises the title for two or more nodes; for example, 3 nodes give Cluster Nodes.
        if (nodes.size() > 1)
            title += 's';

        HtmlTable t_nodes = new HtmlTable(title);
        t_nodes.setCssClass("grid");
        t_nodes.setHeaders(hdrs_node);

        for (Iterator it = nodes.iterator(); it.hasNext(); )
        {
            HnasSmuNodeRecord node = (HnasSmuNodeRecord)it.next();

            t_nodes.newRow();

            for (int i = 0; i < 5; i++)
            {
                // Field 5, under Last Periodic Diagnostics, is the only column that can become a
                // dump link or an activity note.
                if (fieldsNode[i] == 5)
                {
                    if (node.canRequestDump())
                    {
                        // A node that can dump gets a link to cgi-getdump carrying the cluster ref
                        // and the node's property 1, in place of the field value.
                        t_nodes.addLinkCell("", 0,
                                            new DumpLink("getDump", "cgi-getdump?ref=" 
                                                             + server.getRef()
                                                             + "&node=" 
                                                             + node.getPropertyValue(1)));
                    }
                    else
                    {
                        // Otherwise, a date from setDefaultType(-1) at least 1000 ms past the
                        // epoch shows a running fetch, and a null or earlier date falls back to
                        // the plain field value.
                        Date start = node.setDefaultType(-1);

                        if (start != null && start.getTime() >= 1000l)
                            t_nodes.addCell("Fetch Active Since " + StringUtil.formatDate(start, StringUtil.ACTIVITY_FORMAT));
                        else
                            t_nodes.addCell(node.getPropertyValue(fieldsNode[i]));
                    }
                }
                else
                    t_nodes.addCell(node.getPropertyValue(fieldsNode[i]));
            }
        }

        comp.add(t_nodes.toBlock());


        comp = new HtmlBlock("components").setLevel(1);
        evtroot = createSection("Events", comp);

        reportRoot.add(evtroot);

        java.util.List events;

        HashMap ht = new HashMap(40, 0.75f);

        for (Iterator i = nodes.iterator(); i.hasNext(); )
        {
            HnasSmuNodeRecord nlf = (HnasSmuNodeRecord)i.next();

            for (Iterator j = (events = nlf.loadEventsFromFile()).iterator(); j.hasNext(); )
            {
                ClusterEvent evnt = (ClusterEvent)j.next();
                long tsLong = evnt.timestamp.getTime();
                LinkedList ll;

                if ((ll = (LinkedList)ht.get(tsLong)) == null)
                {
                    ll = new LinkedList();
                    ht.put(tsLong, ll);
                }

                ll.add(evnt);
            }
        }

        // Returning here still yields the Clusters and Nodes sections, which are already attached
        // to reportRoot.
        if (ht.isEmpty())
        {
            comp.add(createMessage("No Current Events."));
            return page.toString();
        }


        String[] hdrsFull = { "Code", "Severity", "Timestamp", "Node", "Text" };
        String[] hdrsShort = { "Code", "Severity", "Timestamp", "Text" };
        String[] headers = hdrsFull;

        int[] indexFull = { 1, 2, 3, 8, 7 };

        int[] indexShort = { 1, 2, 3, 7 };

        int[] indices = indexFull;

        java.util.List eventList = ClusterEvent.toSortedList(ht);


        // Same embedded-parent column reduction as in writeRecentEvents.
        boolean sccHack = server.getParent().isEmbedded();

        if (sccHack)
        {
            headers = hdrsShort;
            indices = indexShort;
        }

        final Date now = new Date();

        HtmlTable t_evnt = new HtmlTable("Recent Event History");
        t_evnt.setCssClass("grid");
        t_evnt.setHeaders(headers);


        for (Iterator i = eventList.iterator(); i.hasNext(); )
        {
            ClusterEvent evnt = (ClusterEvent)i.next();

            boolean over60 = evnt.isStale(now);

            t_evnt.newRow();

            for (int k = 0; k < indices.length; k++)
            {
                if (k == 0 && over60)
                {
                    t_evnt.addStyledCell(evnt.getField(indices[k]), 3);


                } else
                    t_evnt.addCell(evnt.getField(indices[k]));

            }
        }

        comp.add(t_evnt.toBlock());


        return page.toString();
    }

    /**
     * Writes the node table inside a form that posts back to this page with the cluster's ref as a
     * hidden field, which the request constructor parses before render's POST branch reads the
     * pressed button.
     */
    private void writeNodeTable()
    {
        String[] hdrs_node = { "Index", "Serial", "Software Version",
                               "Last Periodic Diagnostics", "Last Event Diagnostics" };

        int[] fieldsNode = { 1, 3, 4, 5, 6 };

        write("<p><form method=post action=\"CGI-HSMUSERVER_DISPLAY\">\n<input type=\"hidden\" name=\"ref\" value=\""
             + server.getRef() + "\">\n");

        if (nodes.size() > 1)
            startTable("Cluster Nodes", hdrs_node);
        else
            startTable("Cluster Node", hdrs_node);

        for (Iterator it = nodes.iterator(); it.hasNext(); )
        {
            HnasSmuNodeRecord node = (HnasSmuNodeRecord)it.next();

            write("<tr>");

            for (int i = 0; i < 5; i++)
            {
                if (fieldsNode[i] == 5)
                {
                    if (node.canRequestDump())
                    {
                        // A dump-capable node shows the field value followed by a submit button
                        // named FetchDiag plus the escaped node property 1, with the value Fetch
                        // Diagnostics, which render's POST branch matches.
                        write("<td>" + escape(node.getPropertyValue(fieldsNode[i])) +
                          "<input type=\"submit\" name=\"FetchDiag" + escape(node.getPropertyValue(1)) +
                          "\" value=\"Fetch Diagnostics\"></td>");
                    }
                    else
                    {
                        // Same activity check as in renderDetailPage: a date at least 1000 ms past
                        // the epoch shows when the fetch started.
                        Date start = node.setDefaultType(-1);

                        if (start != null && start.getTime() >= 1000l)
                            write(cell("Fetch Active Since " + StringUtil.formatDate(start, StringUtil.ACTIVITY_FORMAT)));
                        else
                            write(cell(node.getPropertyValue(fieldsNode[i])));
                    }
                }
                else
                    write(cell(node.getPropertyValue(fieldsNode[i])));
            }

            write("</tr>");
        }

        write("</table></p>\n");
        write("</form></p>\n");
    }

    /**
     * Adds the Nodes section to reportRoot and assigns nodes, which buildEventsComponent then
     * reads.
     */
    private void buildNodesComponent()
    {
        String[] hdrs_node = { "Index", "Serial", "Software Version",
                               "Last Periodic Diagnostics", "Last Event Diagnostics" };

        int[] fieldsNode = { 1, 3, 4, 5, 6 };


        HtmlBlock comp = new HtmlBlock("components").setLevel(1);
        HtmlBlock evtroot = createSection("Nodes", comp);
        reportRoot.add(evtroot);


        nodes = server.getNodes();

        // As in renderDetailPage, the empty table is still appended after the message.
        if (nodes.isEmpty())
            comp.add(createMessage("No nodes in this Cluster."));

        String title = "Cluster Node";

        if (nodes.size() > 1)
            title += 's';

        HtmlTable t_nodes = new HtmlTable(title);
        t_nodes.setCssClass("grid");
        t_nodes.setHeaders(hdrs_node);

        for (Iterator it = nodes.iterator(); it.hasNext(); )
        {
            HnasSmuNodeRecord node = (HnasSmuNodeRecord)it.next();

            t_nodes.newRow();

            for (int i = 0; i < 5; i++)
            {
                if (fieldsNode[i] == 5)
                {
                    // A dump-capable node gets the cgi-getdump link here instead of the form
                    // button used by writeNodeTable.
                    if (node.canRequestDump())
                    {
                        t_nodes.addLinkCell("", 0,
                                            new DumpLink("getDump", "cgi-getdump?ref=" 
                                                             + server.getRef()
                                                             + "&node=" 
                                                             + node.getPropertyValue(1)));
                    }
                    else
                    {
                        Date start = node.setDefaultType(-1);

                        if (start != null && start.getTime() >= 1000l)
                            t_nodes.addCell("Fetch Active Since " + StringUtil.formatDate(start, StringUtil.ACTIVITY_FORMAT));
                        else
                            t_nodes.addCell(node.getPropertyValue(fieldsNode[i]));
                    }
                }
                else
                    t_nodes.addCell(node.getPropertyValue(fieldsNode[i]));
            }
        }

        comp.add(t_nodes.toBlock());

    }

    /**
     * Writes the single-row Cluster table, with colFields[i] feeding the column under
     * hdrs_cluster[i].
     */
    private void writeClusterTable()
    {
        String[] hdrs_cluster = { "Index", "Size", "Name", "Type", "Status", "Health", "Mode",
                                  "Quorom" };

        int[] colFields = { 20, 21, 27, 23, 24, 25, 26, 28 };

        startTable("Cluster", hdrs_cluster);

        write("<tr>");
        for (int i = 0; i < 8; i++)
        {
            write(cell(server.getFieldString(colFields[i])));
        }

        write("</tr>");
        write("</table></p>\n");

    }

    /**
     * Adds a Clusters section holding the one-row Cluster table to reportRoot, which must already
     * be set.
     */
    private void buildClusterComponent()
    {
        String[] hdrs_cluster = { "Index", "Size", "Name", "Type", "Status", "Health", "Mode",
                                  "Quorom" };

        int[] colFields = { 20, 21, 27, 23, 24, 25, 26, 28 };


        HtmlBlock comp = new HtmlBlock("components").setLevel(1);
        HtmlBlock evtroot = createSection("Clusters", comp);

        reportRoot.add(evtroot);


        HtmlTable t_cluster = new HtmlTable("Cluster");
        t_cluster.setHeaders(hdrs_cluster);

        t_cluster.newRow();
        for (int i = 0; i < 8; i++)
        {
            t_cluster.addCell(server.getFieldString(colFields[i]));
        }

        comp.add(t_cluster.toBlock());
    }
}
