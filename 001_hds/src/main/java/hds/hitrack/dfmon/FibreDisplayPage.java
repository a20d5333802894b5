package hds.hitrack.dfmon;

/**
 * Base page for one fibre device. Subclasses supply writeBody() for the streamed output of
 * render() and buildBody() for the block output of render().
 */
abstract class FibreDisplayPage extends CgiPage
{
    private static final int EVENT_CODE_BASE = 90000;

    protected FibreDevice device;
    protected PollingDevice reportTable;

    /** 
     * Status code of the cell currently being written; selects the
     * CSS class used by writeStatusCell().
    */
    protected int statusCode;

    protected long reference;
    protected String title;
    protected int displayMode;
    protected boolean showSystem;

    private boolean ownsDevice;

    protected HtmlBlock summary;

    //-----------------------------------------------------------
    FibreDisplayPage(FibreDevice fd, boolean ownThis )
    {
        // The cast picks the StringBuffer overload. A bare null would match both the CgiRequest
        // and StringBuffer constructors and not compile.
        super((StringBuffer) null);

        device = fd;
        if (this.device != null)
            reference = this.device.getReference();

        ownsDevice = ownThis;
        displayMode = DisplayMode2.UNSET;
        // This constructor loads reportTable up front. Both render() methods fetch it again
        // themselves.
        if (this.device != null)
            reportTable = device.getSystemData();
        showSystem = true;
    }

    //------------------------------------------------------------------
    FibreDisplayPage(CgiRequest req, int requiredType)
    {
        super(req);
        // Long.parseLong throws NumberFormatException when "ref" is absent or not numeric.
        reference = Long.parseLong(getParam("ref") != null ? getParam("ref") : getParam("devref")); // /CGI-ASYNCSNMP posts devref
        device = (FibreDevice) DataStore.getSpecific2(reference);

        // A requiredType of 0 skips the check. Otherwise it must equal the status bits masked with
        // 0xff0, so it has to be given in those bit positions. On a mismatch, device is cleared
        // and render() prints the invalid-reference message instead of the page.
        if (requiredType != 0)
        {
            // -- Check that device is of the expected type 
            if ((device.getStatusBits() & 0xff0) != requiredType)
            {
                device = null;
                Logger.log(EVENT_CODE_BASE+601,
                    "(CGI_FibreDisplay) REFERENCE INVALID: "+reference);
            }
        }

        this.displayMode = DisplayMode2.UNSET;
        this.showSystem = true;
    }

    //------------------------------------------------------------------
    FibreDisplayPage(StringBuffer userid, FibreDevice fd, int requiredType)
    {
        super(userid);

        this.device = fd;
        // With no device, displayMode and showSystem keep their defaults. render() then writes
        // only the error message.
        if (this.device == null)
            return;

        if (requiredType != 0)
        {
            // -- Check that device is of the expected type 
            if ((device.getStatusBits() & 0xff0) != requiredType)
            {
                // Logs the reference of the rejected device, since device is already null here.
                device = null;
                Logger.log(EVENT_CODE_BASE+601,
                    "(CGI_FibreDisplay) REFERENCE INVALID: "+fd.getReference());
            }
        }

        this.displayMode = DisplayMode2.UNSET;
        this.showSystem = true;
    }

    //------------------------------------------------------------------
    FibreDisplayPage( CgiRequest req )
    {
        // device, reference and displayMode are left at their defaults here. They must be set
        // before render() reaches a non-null device, because displayMode is used as a 1-based
        // index.
        super(req);
        this.showSystem = true;
    }


    //------------------------------------------------------------------
    protected final void writeStatusCell(String text)
    {
        // -- 1 = good, 2 = warning, 3 = error
        switch (statusCode)
        {
            case 1:
                write("<td class=statusGood>");
                break;
            case 2:
                write("<td class=statusWarn>");
                break;
            case 3:
                write("<td class=statusError>");
                break;
            // Any other code, including the 0 that render() starts with, gives an unstyled
            // cell. The text is escaped here, so callers pass raw text.
            default:
                write("<td>");
        }
        write(escape(text)+"</td>\n");
    }

    /**
     * Invoked for each cell before it is written by writeTable()
     *
     * This is called with each cell prior to the cell being output. The
     * method may write text to the stream or modify the cell
     * content or state prior to output.
     *
     * @param  cell  Cell that is about to be output. may be modified.
     * @param  type  Row group of the table being written.
     * @param id     Field identifer of field to be displayed in this
     *               cell.  
     */
    protected void onCell(DataCell cell, int type, int id)
    {
    }

    /**
     *  Write the body of the page.
     *  Called after the device details and, if enabled, the system table.
     */
    protected abstract void writeBody();

    //------------------------------------------------------
    final protected void writeDeviceDetails()
    {
        final String[] tabCols =
        {
            "Name", "Location", "Site ID.", "IP Address",
            "Local Interface", "Security ID.", "Status"
        };

        final String[] dateCols =
        {
            "Created", "Modified", "Last Reported Failure",
            "Last Communication"
        };

        NetworkAddress localAddress = device.getInterface( 1 );
        writeHeading( "Device", tabCols );

        // Field strings 0, 1, 4 and 19 fill Name, Location, Site ID. and Security ID. The cells
        // must stay in the order of tabCols.
        write("<tr><td>" + escape(device.getFieldString(0)) + "</td>"
            + "<td>" + escape(device.getFieldString(1)) + "</td>"
            + "<td>" + escape(device.getFieldString(4)) + "</td>"
            + "<td>" + escape(localAddress.getHost()) + "</td>"
            + "<td>" + escape(localAddress.getInterfaceName()) + "</td>"
            + "<td>" + escape(device.getFieldString(19)) + "</td>");

        // The low four status bits hold the device state, and the type check uses 0xff0. For
        // example, bits 0x123 give type 0x120 and state 3, which is notMonitored. States 2 and 5
        // share the badTime class.
        switch (device.getStatusBits() & 0x0f)
        {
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
        write(escape(device.getFieldString(5))
            + "</td></tr>");

        // Closes the table started by writeHeading(). Each heading needs its own close.
        write("</table></p>\n");

        writeHeading( "Timestamps", dateCols);
        // Dates 10, 11 and 12 are Created, Modified and Last Reported Failure. Date 8 is Last
        // Communication, written after the state check below.
        write("<tr><td>"
            + ByteUtils.formatDate(device.getDate2(10), ByteUtils.DATE_FORMAT)
            + "</td><td>"
            + ByteUtils.formatDate(device.getDate2(11), ByteUtils.DATE_FORMAT)
            + "</td><td>"
            + ByteUtils.formatDate(device.getDate2(12), ByteUtils.DATE_FORMAT)
            + "</td>");

        // State 3 also marks the Last Communication cell, matching the notMonitored status cell
        // above.
        if ((device.getStatusBits() & 0x0f) == 3)
            write("<td class=notMonitored>");
        else
            write("<td>");

        write(ByteUtils.formatDate(device.getDate2(8),
            ByteUtils.DATE_FORMAT)
            + "</td></tr>");

        write("</table></p>\n");
        writeDeviceSummary(device);
    }

    // ===============================================================

    @Override
    protected String getTitle()
    {
        // No constructor sets title. It stays null until a subclass assigns it.
        return title;
    }

    // ---------------------------------------------------------------
    protected final HtmlBlock buildFields( final String caption
                                    ,      final int[]  fieldIds
                                         )
    {
        HtmlTable table;
        DataCell cell;

        table = new HtmlTable( caption );
        String[] names = new String[fieldIds.length];

        // A single row: each entry of fieldIds becomes one column, in the order given.
        table.newRow();

        for (int id = 0; id < fieldIds.length; id++)
        {
            cell = reportTable.getCell(fieldIds[id]);
            // A field id with no cell shows "NULL" as both header and value, so the columns stay
            // aligned with fieldIds.
            if (cell == null)
            {
                table.addCell("NULL");
                names[id] = "NULL";
                continue;
            }

            table.addCell(cell);
            names[id] = cell.name;
        }

        // Names are gathered while the cells are added, so the header is added once, after the
        // loop.
        table.addHeader(names);
        return table.build();
    }

    protected abstract void buildBody();

    // ---------------------------------------------------------------
    protected final HtmlBlock buildComponents( final String sectionName
                                        ,      final String tableName
                                        ,      final int    groupId
                                             )
    {
        HtmlBlock section;
        // The section wraps content at depth 1. The group table is its only child.
        HtmlBlock content = new HtmlBlock("components").setDepth(1);

        section = buildSection( sectionName, content );

        content.add( buildTable( tableName, groupId ) );
        return section;
    }


    /**
     *  Builds a table for the specified row group.
    */
    protected final HtmlBlock buildTable( final String tableName,
                                   final int groupId)
    {
        Integer[] rowIds = reportTable.getRowIds( groupId, true );
        // An empty group gives a "No ... entries" placeholder instead of an empty table.
        if (rowIds.length <= 0)
        {
            return noEntries( "No "+tableName+" entries");
        }

        // Columns come from the first row's field ids. Every later row must have a cell for each
        // of them, because the cell is used without a null check.
        DataObject objData = reportTable.getRow( groupId, rowIds[0] );
        int[] fieldIds = objData.getFieldIds();
        DataCell cell;
        HtmlTable table;


        // -- Store field names in an array.
        final String[] fieldNames = new String[ fieldIds.length ];

        table = new HtmlTable( tableName );
        table.setCssClass( "grid" );
        
        
        for (int iCol = 0; iCol < fieldIds.length; iCol++)
            fieldNames[iCol] = objData.getCell(fieldIds[iCol]).name;

        table.addHeader( fieldNames );
        
        DataObject row;
        for (int iRow = 0; iRow < rowIds.length; iRow++)
        {
            row = reportTable.getRow( groupId, rowIds[iRow] );

            // A missing row ends the table there, and the rows after it are not shown.
            if (row == null)
                break;

            // -- For each table entry, output data according to field ids.
            table.newRow();
            for (int id = 0; id < fieldIds.length; id++)
            {
                cell = row.getCell(fieldIds[id]);
                table.addCell( cell.value, cell.statusCode );
            } // ..for each field id


        } // ..for each table entry
        return table.build();
    }

    // ---------------------------------------------------------------
    protected final HtmlBlock buildSystemGrid( final String tableName,
                                        final int groupId,
                                        final int[] fieldIds)
    {
        // -- Rows are always taken from group 0
        Integer[] rowIds = reportTable.getRowIds( 0, true );
        if (rowIds.length <= 0)
        {
            return noEntries( "No "+tableName+" entries" );
        }

        DataObject objData = reportTable.getRow( 0, rowIds[0] );
        DataCell cell;
        HtmlTable table;
        HtmlBlock content;
        HtmlBlock section;

        content = new HtmlBlock("components").setDepth(1);

        section = buildSection( "System", content );


        // -- Store field names in an array.
        final String[] fieldNames = new String[6];

        table = new HtmlTable( tableName );
        table.setCssClass( "grid" );

        // Exactly the first six entries of fieldIds are used. The array must hold at least six,
        // and any more are ignored.
        for (int iCol = 0; iCol < 6; iCol++)
            fieldNames[iCol] = objData.getCell(fieldIds[iCol]).name;

        table.addHeader( fieldNames );
        
        DataObject row;
        for (int iRow = 0; iRow < rowIds.length; iRow++)
        {
            row = reportTable.getRow( 0, rowIds[iRow] );

            if (row == null)
                break;

            // -- For each table entry, output data according to field ids.
            table.newRow();
            for (int id = 0; id < 6; id++)
            {
                cell = row.getCell(fieldIds[id]);
                table.addCell( cell.value, cell.statusCode );
            } // ..for each field id

        } // ..for each table entry

        content.add( table.build() );

        return section;
    }

    // ---------------------------------------------
    protected HtmlBlock buildSystemFields()
    {
        int iField;
        HtmlBlock content;
        HtmlBlock section;
        HtmlTable table;
        DataCell cell;

        table = new HtmlTable("System");
        table.addHeader( new String[] { "Field Name",
                                        "Value" } );

        // Field indices run from 0 up to size(-5). Indices with no cell are skipped, so gaps add
        // no rows.
        for (iField = 0; iField < reportTable.size(-5); iField++)
        {
            cell = reportTable.getCell(iField);

            if (cell == null)
                continue;

            table.newRow();
            table.addCell(cell.name, -3);

            // The "Up Time" row shows the property string for that index instead of the cell
            // value.
            if (cell.name.equals("Up Time"))
            {
                table.addCell(reportTable.getProperty(iField));
            }
            else
            {
                table.addCell(cell);
            }
        } // ..for each field

        content = new HtmlBlock("components").setDepth(1);
        section = buildSection( "System", content );

        content.add( table.build() );
        return section;
    }


    // ---------------------------------------------------------------
    void render()
    {
        // Reset so the first cell of this page does not inherit a code left from an earlier write.
        statusCode = 0;
        if (device != null)
            reportTable = device.getSystemData();

        writeTitle(title);
        if (device == null)
        {
            // -- report an error
            write("<p> <strong>LOGIC ERROR!</strong>\n");
            write("<br>Supplied reference was invalid.</p>\n");
        }
        else
        {
            writeDeviceDetails();

            // modeCodes is indexed by displayMode-1, so displayMode must be at least 1 here. Codes
            // other than 1 and 2 write no summary.
            switch(ModeActions.modeCodes[displayMode-1])
            {
                case 1:
                    // Code 1 resolves the mode from the "featureSet" setting. Containing
                    // "dismetrics" gives METRICS, otherwise STANDARD. The resolved mode is kept,
                    // so later calls index modeCodes with it.
                    if (ConfigManager.getStringOrDefault("featureSet","").indexOf("dismetrics") >= 0)
                        displayMode = DisplayMode2.METRICS;
                    else
                        displayMode = DisplayMode2.STANDARD;

                    if (displayMode != DisplayMode2.STANDARD)
                        write(device.pollTimer.getSummaryText());
                    break;

                case 2:
                    write(device.pollTimer.getSummaryText());
                    break;
            }

            // The system table, body and footer are written only when date 9 is non-zero.
            // Otherwise the page ends after the device details.
            if (device.getDate2(9).getTime() != 0L)
            {
                if (showSystem)
                    writeSystemTable();
                writeBody();
                writeFooter(reference);
            }
        }
        write("<hr>\n");
        write("</body></html>");
     }

    // ---------------------------------------------------------------
    /**
     * Render the full document and return it as a string. Returns an
     * error object instead when called for a CGI request.
     */
    final String render( String documentTitle )
    {
        // -- If this is a CGI render, we bail now
        if (this.request != null)
            return "{ \"error\": \"Bad Call\" }";

        HtmlBlock doc;
        doc = buildPage( documentTitle );

        if (device == null)
        {
            doc.add( noEntries( "Supplied reference was invalid." ) );
            return doc.toString();
        }
        reportTable = device.getSystemData();

        // Kept in a field so buildBody() in subclasses can add to the same summary block. The
        // system fields go into the summary, not the document.
        this.summary = buildSummary( device );
        doc.add( summary );
        // Same rule as render(): without a non-zero date 9, only the summary is built.
        if (device.getDate2(9).getTime() != 0L)
        {
            if (showSystem)
                summary.add( buildSystemFields() );

            buildBody();
        }

        return doc.toString();
    }


    // -------------------------------------------------------------
    protected final void writeTable(String caption,
                   int[] fields, int groupId, boolean outputEmpties)
    {
        Integer[] rowIds = reportTable.getRowIds( groupId, true );

        if (rowIds.length <= 0)
        {
            // An empty group writes a message and no table, not even the heading.
            write("<p><strong>No "+caption+" Entries.</strong></p>\n");
            return;
        }

        // Headers come from the first row. When fields is null, all of that row's field ids are
        // used.
        DataObject objData = reportTable.getRow( groupId, rowIds[0] );

        // -- Supply a field list if one is not given.
        if (fields == null)
            fields = objData.getFieldIds();

        // -- Store field names in an array.
        String[] fieldNames = new String[fields.length];

        DataCell cell;
        DataObject row;


        for (int iCol = 0; iCol < fields.length; iCol++)
        {
            fieldNames[iCol] = objData.getCell(fields[iCol]).name;
        }

        writeHeading(caption, fieldNames);

        for (int iRow = 0; iRow < rowIds.length; iRow++)
        {
            row = reportTable.getRow( groupId, rowIds[iRow] );

            if (row == null)
                break;

            // -- Write the row if empties are wanted or any cell has content
            boolean writeRow = outputEmpties;

            for (int id = 0; id < fields.length; id++)
            {
                if (writeRow) break;

                cell = row.getCell(fields[id]);
                if ((cell.value.trim()).length() > 0)
                    writeRow = true;
            } // ..for each field id


            if (writeRow)
            {
                write("<tr>");


                // -- output the data to columns, in order determined
                //    by fids
                for (int id = 0; id < fields.length; id++)
                {
                    cell = row.getCell(fields[id]);
                    // onCell() runs before the status code is read, so an override may change the
                    // cell's value or status and the change is what gets written.
                    onCell(cell, groupId, fields[id]);
                    statusCode = cell.statusCode;
                    writeStatusCell(cell.value);
                } // ..for each field id

                write("</tr>");
            }
        } // ..for each
        write("</table></p>\n");
    }

    // ---------------------------------------------
    protected void writeSystemTable()
    {
        int iField;

        // -- Header
        write("<p><table border><caption><strong>System"
            + "</strong></caption>");

        write("<tr><th>Field Name</th>"
            + "<th>Value</th></tr>");

        for (iField = 0; iField < reportTable.size(-5); iField++)
        {
            DataCell cell = reportTable.getCell(iField);

            if (cell == null)
                continue;

            write("<tr><th>" + cell.name + "</th>");
            // Set before writeStatusCell(), which reads it to pick the cell class.
            statusCode = cell.statusCode;

            if (cell.name.equals("Up Time"))
            {
                writeStatusCell(reportTable.getProperty(iField));
            }
            else
            {
                writeStatusCell(cell.value);
            }
            write("</tr>");
        }
        write("</table></p>\n");
    }
}
