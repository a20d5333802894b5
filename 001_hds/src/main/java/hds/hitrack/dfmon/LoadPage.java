/*
 * Draws the polling-load display for four poll-control groups, either as an HTML page with a bar
 * table (render) or as a fixed-width text table (writeTextPage). Each row takes the poller
 * manager's latest value as current load and its oldest value as peak load. Both are scaled to
 * tenths of the group's maximum thread count, then drawn as ten cells: current cells first, then
 * any further peak cells, then blank cells. Loads above 100% are capped at ten cells and drawn in
 * an overload style. All output goes through the inherited write calls in the order they are made,
 * so the order of steps is the layout.
 */
package hds.hitrack.dfmon;

final class LoadPage extends CgiPage
{
    @Override
    protected final String getTitle() { return "Load"; }

    //-------------------------------------------------------------------------
    LoadPage( CgiRequest cr )
    {
        super( cr );
    }

    //-------------------------------------------------------------------------
    LoadPage( StringBuffer sb )
    {
        super( sb );
    }

    //-------------------------------------------------------------------------
    private void drawBarRow( PollControl pc, String title )
    {
        int current, peak, j;
        String cur, pk;
        cur = "dtcnormal";
        pk  = "dtcbu";

        // A group whose PollControl instance is null still gets a row, spanning the ten bar cells
        // plus the time column.
        if ( pc == null )
        {
            write( "<tr><th>" + title + "</th><td colspan=11>Not Available</td></tr>\r\n" );
            return;
        }

        current = pc.getPollerManager().latestValue();
        peak    = pc.getPollerManager().oldestValue();
        current = current / ( pc.getMaxThreads() / 10 );
        peak    = peak    / ( pc.getMaxThreads() / 10 );

        write( "<tr><th>" + title + "</th> " );

        //  Load more than 100%; Limit to 100% and mark as blocked.
        if ( current > 10 )
        {
            current = 10;
            cur = "dtcblock";
        }

        // When peak overflows and current already fills all ten cells, current is cut to 9. This
        // leaves cell 10 to show the blocked peak style. For example, current 12 and peak 15 draw
        // nine blocked-current cells and one blocked-peak cell.
        if ( peak > 10 )
        {
            if ( current == 10 )
                --current;
            peak = 10;
            pk = "dtcblock";
        }

        // The variable j carries over between the three loops, so together they always emit
        // exactly ten cells after the title cell.
        for ( j = 1 ; j <= current ; j++ )
            write( "<td class=" + cur + "><br></td>" );

        for ( ; j <= peak ; j++ )
            write( "<td class=" + pk + "><br></td>" );

        for ( ; j <= 10 ; j++ )
            write( "<td class=ceenab><br></td>" );

        // The time of the oldest poller value ends the row, in the Max Load column.
        write( "<td>" +
            StringUtil.format( pc.getPollerManager().oldestTime(),
                        StringUtil.TIME_FORMAT ) + "</td></tr>\r\n" );
    }

    //-------------------------------------------------------------------------
    private void drawTextRow( PollControl pc, String title )
    {
        int current, peak, j;
        String cur, pk, blank, overload;
        cur = "====";
        pk  = "****";
        overload = "!!!!";
        blank = "    ";

        if ( pc == null )
        {
            write( "Poll Control '" + title + "' Not Available\r\n" );
            return;
        }

        current = pc.getPollerManager().latestValue();
        peak    = pc.getPollerManager().oldestValue();
        current = current / ( pc.getMaxThreads() / 10 );
        peak    = peak    / ( pc.getMaxThreads() / 10 );

        write( String.format( "%55s|", title ) );

        //  Load more than 100%; Limit to 100% and mark as blocked.
        if ( current > 10 )
        {
            current = 10;
            cur = overload;
        }

        // As in drawBarRow, a full current bar gives up its last cell so an overflowing peak still
        // shows one "!!!!" cell.
        if ( peak > 10 )
        {
            if ( current == 10 )
                --current;
            peak = 10;
            pk = overload;
        }

        for ( j = 1 ; j <= current ; j++ )
            write( cur );

        for ( ; j <= peak ; j++ )
            write( pk );

        for ( ; j <= 10 ; j++ )
            write( blank );

        write( "|" +
            StringUtil.format( pc.getPollerManager().oldestTime(),
                        StringUtil.TIME_FORMAT ) + "\r\n" );
    }

    //-------------------------------------------------------------------------
    @Override
    final void render()
    {
        // The HTTP status and the blank line that ends the headers are written only when there is
        // a request. Without one, the output starts directly at the HTML.
        if ( request != null )
        {
            request.sendStatus( 200 );
            write( "\r\n" ); // End of header
        }

        write( "\n<html><head>\n" );
        write( "<meta http-equiv=\"Content-Type\" content=\"text/html; " +
            "charset=iso-8859-1\">\n" );

        if ( request != null )
        {
            // Only request-driven pages carry a meta refresh, which reloads CGI-LOAD every 60
            // seconds.
            write( "<meta http-equiv=\"Refresh\" content=60; " +
               "URL=CGI-LOAD>\n" +
               "<title>" );
        }

        if ( output != null )
            writeHead();

        if ( request != null )
        {
            write( getTitle() );
            write( "</title>\n" +
                "<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n" +
                "</head><body>\n");
        }

        write( "<h2>Polling Load</h2>\n" );

        write( "<hr><table border=\"0\">\n" );

        write( "<thead><th>Poll Type</th>" );
        // Ten header cells, 10% to 100%, so each column lines up with one of the ten bar cells per
        // row.
        for ( int j = 10 ; j <= 100 ; j += 10 )
            write( " <td width=7%>" + j + "%</td>" );
        write( "<td>Max Load</td></tr></thead>\r\n" );

        // Groups are drawn in a fixed order. A null instance produces a "Not Available" row
        // instead of a bar.
        drawBarRow( PollControl.dcInstance,
            "HUS/AMS Storage" );
        drawBarRow( PollControl.sctlInstance,
            "Brocade, Cisco, Quanta, CB 2000, HCP/HCP-AW" );
        drawBarRow( PollControl.wctlInstance,
            "HNAS, DF7000, CB 2500/500, CR, HCP-S, HPP, HDI, Software" );
        drawBarRow( PollControl.hctlInstance,
            "VSP G/F130, G/F350, G/F370, G/F700, G/F900, E990" );

        write( "</table>\n" );

        write( "<p>The table shows both CURRENT load (in green) and the PEAK" );
        write( " load (in blue) for each polling group.\n" );
        write( "<br>Red indicates OVERLOAD - there are not enough resources available for " );
        write( "polling.  If the whole bar-graph is red, then the overload is current.  If " );
        write( "only the right-most part is red, then the overload occurred at the time " );
        write( "indicated by Max Load." );
        write( "<br>Each line on the bar-graph shows how many threads are used for polling that " );
        write( "poll-group, relative to the maximum number of threads allowed." );

        write( "<br>The (date) and time at the end of each bar-graph shows the time " );
        write( "of peak load, within the observed time-period (usually 24 hours).</p>\n" );
        write( "<p>If overload conditions exist, then check the log files.</p>" );

        write( "<p>The primary mechanism for controlling polling load is the " );
        write( "Scan Interval.  Increase the Scan Interval to decrease polling load.</p>\n" );

        write( "</table><hr></body></html>\n" );
    }

    /**
     * Plain-text version of the same four rows. It writes no HTTP status or header and relies on
     * the caller to place it.
     */
    final void writeTextPage()
    {
        write( "\r\n\r\n   Polling Load\r\n" );

        // The rule's three sections are 55, 40 and 13 characters wide, matching the title width,
        // ten 4-character cells and the time column.
        String rule = "-------------------------------------------------------" +
            "+----------------------------------------+-------------\r\n";

        write( rule );
        write( "    Poll Type                                          " +
            "| 10% 20% 30% 40% 50% 60% 70% 80% 90% 100"  +
            "| Max Load\r\n" );
        write( rule );

        drawTextRow( PollControl.dcInstance,
            "HUS/AMS Storage" );
        drawTextRow( PollControl.sctlInstance,
            "Brocade, Cisco, Quanta, CB2000, HCP/HCP-AW" );
        drawTextRow( PollControl.wctlInstance,
            "HNAS, DF7000, CB2500/500, CR, HCP-S, HPP, HDI, Software" );
        drawTextRow( PollControl.hctlInstance,
            "VSP G/F130, G/F350, G/F370, G/F700, G/F900, E990" );

        write( rule );
        // The key's symbols match the strings drawTextRow uses for current, peak and overload
        // cells.
        write( "\r\nKey: =: Current  *: Peak !: Overload\r\n" );
    }

    //-------------------------------------------------------------------------
    private void writeCheckbox( String name, String label )
    {
        write( "<input type=\"checkbox\" name=\"" + name + "\"></input>" +
                label + "\n" );
    }
}
