/*
 * Answers check-in calls from backup monitors while this monitor acts as primary. It keeps one
 * BackupMonitor entry per caller URL in a static list shared by all requests. render refreshes the
 * cached start time and site ID when the configuration has been reloaded, then lets addCaller
 * register a new caller or update the existing one. It replies with an XML Primary document that
 * holds either the site ID and times or an error text. Time parameters sent by a caller are
 * shifted by the difference between its callTime and the local clock. The static maintain method
 * ages entries by how many of the caller's own status periods have passed since its last poll,
 * marking or removing stale ones.
 */
package hds.hitrack.dfmon;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

final class PrimaryPage extends CgiPage
{
    /**
     * Holds BackupMonitor entries, matched case-insensitively on name, which is the caller URL.
     */
    static List callers = new LinkedList();
    static final List backups = callers;
    /**
     * Both limits count whole status periods since a caller's last poll, not seconds.
     */
    private static final int goneAwayLimit = 10;
    private static final int removeLimit = 30;
    /**
     * Cleared permanently after maintain catches an exception, so every later call returns at
     * once.
     */
    private static boolean  maintenanceEnabled = true;

    /**
     * Per request: set when callTime is parsed, then added to the later non-zero time fields.
     */
    private long            timeOffset = 0;
    private String          errorText = null;

    /**
     * Starts at epoch zero. It is replaced by the current time whenever ConfigManager.isBeforeLoad
     * reports true for it, which is also when startTime and siteId are reread.
     */
    private static Date    initTime = new Date( 0 );
    /**
     * These values are passed as defaults to getStringOrDefault, so they remain if the
     * configuration supplies nothing.
     */
    private static String  startTime = "unknown";
    private static String  siteId = "NOT_SET";


    PrimaryPage( CgiRequest cr )
    {
        super( cr );
    }

    //-------------------------------------------------------------------------
    private boolean addCaller()
    {
        boolean ok = true;
        String  type = getParameter( "type" );

        String  callUrl = getParameter( "callUrl" );
        // This local siteId hides the static one; it is stored as the entry's note, while the
        // reply uses the static site ID.
        String  siteId = getParameter( "siteId" );
        String  period = getParameter( "period" );

        // callTime is parsed first because that sets timeOffset, which the following parseTime
        // calls add to their values.
        Date  callTime   = parseTime( "callTime", true);
        Date  start      = parseTime( "start",    false );
        Date  lastResponse = parseTime( "lastResponse", false );
        Date  takeOver   = parseTime( "takeOver", false );
        Date  restore    = parseTime( "restore",  false );

        // Stays -1 when period is missing or not a number, since parseInt throws
        // NumberFormatException for both. An entry with a status code of zero or less is skipped
        // by maintain.
        int    statusPeriod = -1;

        try
        {
            statusPeriod = Integer.parseInt( period );
        }
        catch ( NumberFormatException nfe1 )
        {
            // no-op
        }

        if ( ConfigManager.hasFlags( 8192 ) )
        {
            Logger.log( 491,
                "Primary.addCaller():" +
                "\r\nType:     " + type +
                "\r\ncallUrl:  " + callUrl +
                "\r\nsiteId:   " + siteId +
                "\r\nperiod:   " + period +
                "\r\ncallTime: " + StringUtil.format( callTime, StringUtil.DATE_FORMAT ) +
                "\r\nstart:    " + StringUtil.format( start, StringUtil.DATE_FORMAT ) +
                "\r\nlast:     " + StringUtil.format( lastResponse, StringUtil.DATE_FORMAT ) +
                "\r\ntakeOver  " + StringUtil.format( takeOver, StringUtil.DATE_FORMAT ) +
                "\r\nrestore   " + StringUtil.format( restore, StringUtil.DATE_FORMAT ));
        }

        BackupMonitor backup = null;

        if ( callers.size() > 0 )
        {
            BackupMonitor bu;

            // Linear search that stops at the first entry whose name equals callUrl, ignoring
            // case.
            for ( ListIterator li = callers.listIterator( 0 ) ;
                  li.hasNext()&&(backup == null);)
            {
                bu = (BackupMonitor)li.next();
                if ( bu.name.equalsIgnoreCase( callUrl ) )
                    backup = bu;
            } // end for
        }

        if ( backup == null )
        {
            // A new caller is accepted only if claimPrimary succeeds, and never when callUrl is
            // this server's own URL.
            if ( AppContext.instance.claimPrimary() )
            {
                if ( ! callUrl.equalsIgnoreCase( HttpService.getServerUrl() ) )
                {
                    // A new entry takes the parsed times directly, while an existing entry is
                    // updated through its record methods below.
                    backup = new BackupMonitor( callUrl );
                    backup.startDate = start;
                    backup.lastBackupSent = lastResponse;
                    backup.lastPollTime = callTime;
                    backup.takeOverDate = takeOver;
                    backup.restoredDate = restore;
                    callers.add( backup );
                }
                else
                {
                    ok = false;
                    errorText = "One Monitor cannot be Backup and Primary.";
                }
            }
            else
            {
                ok = false;
                errorText = "A Backup monitor cannot also be defined as a Primary";
            }
        }
        else
        {
            backup.recordBackupPoll( lastResponse );
            backup.recordStartDate( start );
            backup.recordTakeOver( takeOver );
            backup.recordPrimaryRestored( restore );
            backup.lastPollTime = callTime;
            // An entry flagged inError keeps its state; otherwise a fresh poll sets state 1.
            if ( ! backup.inError )
                backup.status.setState( 1 );
        }

        // Note and status code are refreshed for both new and existing entries.
        if ( backup != null )
        {
            backup.note = siteId;
            backup.statusCode = statusPeriod;
        }
        return ok;
    }


    /**
     * Parses a millisecond value from the named parameter. The text "null" in any case, a missing
     * value or a non-numeric value all give epoch zero. For callTime it returns the local time
     * instead and records local minus remote in timeOffset. For example, local 1,000,500 against
     * remote 1,000,000 gives an offset of 500, so a later start of 900,000 becomes 900,500. Values
     * of zero or less are returned unshifted. If callTime is "null" or unparseable, timeOffset
     * keeps its previous value.
     */
    private Date parseTime( String field, boolean callTime )
    {
        String t = getParameter( field );
        long tv = -1;

        if ( "null".equalsIgnoreCase( t ) )
            return new Date( 0 );

        try
        {
            tv = Long.parseLong( t );
            if ( callTime )
            {
                Date tz = new Date();
                timeOffset = tz.getTime() - tv;
                if ( ConfigManager.hasFlags( 8192 ) )
                {
                    Logger.log( 492, "Set Time Difference: " +
                          timeOffset );
                }
                return tz;
            }
            else
            {
                if ( tv > 0 )
                    tv += timeOffset;
            }
        }
        catch ( NumberFormatException nfe1 )
        {
            tv = 0;
        }

        return new Date( tv );
    }


    //-------------------------------------------------------------------------
    final static void maintain()
    {
        // Compares each entry's time since its last poll with its period. For example, with a
        // 60-second period and a last poll 700 seconds ago, 700 / 60 = 11, which reaches
        // goneAwayLimit and marks state 6. At 1800 seconds the count is 30 and the entry is
        // removed.
        if ( ! maintenanceEnabled ) // Maintenance disabled due exception earlier
            return;

    try {
        if ( callers.size() > 0 )
        {
            BackupMonitor bm;

            long diff, lastCall, period;
            Date tz = new Date();


            for ( ListIterator li = callers.listIterator( 0 ); li.hasNext();)
            {
                bm = (BackupMonitor)li.next();
                if ( bm.statusCode <= 0 )
                    continue;
                diff = tz.getTime() - bm.lastPollTime.getTime();
                period = diff / 1000;

                lastCall = (int)period / bm.statusCode;

                if ( lastCall >= removeLimit )
                {
                    Logger.log( 191, "Removing Backup Entry for " + bm.name );
                    // Removing through the iterator keeps the loop valid while the list shrinks.
                    li.remove();
                }
                else if ( lastCall >= goneAwayLimit )
                {
                    // The state and the log line are set only on the change to 6, not on every
                    // pass.
                    if ( bm.status.getState() != 6 )
                    {
                        Logger.log( 192, "Mark Backup Entry as GoneAway ? " + bm.name );
                        bm.status.setState( 6 );
                    }
                }
            } // end for

            // AppContext is reset only here, once a non-empty list has been emptied by removals.
            if ( callers.size() == 0 )
                AppContext.instance.reset();
        }
    } // end try
    catch ( Exception ex )
    {
        Logger.log( 690,
                "CGI_Primary.maintain() Exception! " + ex ) ;
        maintenanceEnabled = false;
    }
    }

    //-------------------------------------------------------------------------
    // Re-reads the cached start time and site ID if the configuration was
    // loaded after the last read.
    //-------------------------------------------------------------------------
    private static void initOnce()
    {
        if ( ConfigManager.isBeforeLoad( initTime ))
        {
            initTime = new Date();
            startTime = ConfigManager.getStringOrDefault( "StartTime", startTime );
            siteId = ConfigManager.getStringOrDefault( "SiteID", siteId );
        }
    }

    //-------------------------------------------------------------------------
    @Override
    final void render()
    {
        // Same refresh as initOnce, done inline before the caller is handled.
        if ( ConfigManager.isBeforeLoad( initTime ))
        {
            initTime = new Date();
            startTime = ConfigManager.getStringOrDefault( "StartTime", startTime );
            siteId = ConfigManager.getStringOrDefault( "SiteID", siteId );
        }

        boolean ok = addCaller();

        // The status is always 200, and it is sent only after addCaller, so a rejected caller
        // still gets an error document in the body.
        request.sendStatus( 200 );
        write( "\r\n" ); // End of header

        if ( ok )
        {
            write( "<?xml version=\"1.0\" ?> " );
            write( "<Primary Type=\"basic\" SiteID=\"" + siteId + "\">\r\n" );
            write( StringUtil.xmlElement( "StartedAt", startTime ) );
            // CurrentTime is this monitor's local clock, formatted with DATE_FORMAT.
            write( StringUtil.xmlElement( "CurrentTime", formatDate( new Date() ) ) );
        }
        else
        {
            write( "<?xml version=\"1.0\" ?> " );
            write( "<Primary Type=\"error\" SiteID=\"" + siteId + "\">\r\n" );
            write( StringUtil.xmlElement( "ErrorText",
                errorText == null ? "No Error Message Defined." : errorText ));
        }
        write( "</Primary>\r\n" );
    }

    //-------------------------------------------------------------------------
    private void writeError()
    {
        write( "<?xml version=\"1.0\" ?> " );
        write( "<Primary Type=\"error\" SiteID=\"" + siteId + "\">\r\n" );
        write( StringUtil.xmlElement( "ErrorText",
            errorText == null ? "No Error Message Defined." : errorText ));
        write( "</Primary>\r\n" );
    }

    //-------------------------------------------------------------------------
    private void writeBasic()
    {
        write( "<?xml version=\"1.0\" ?> " );
        write( "<Primary Type=\"basic\" SiteID=\"" + siteId + "\">\r\n" );
        write( StringUtil.xmlElement( "StartedAt", startTime ) );
        write( StringUtil.xmlElement( "CurrentTime", formatDate( new Date() ) ) );
        write( "</Primary>\r\n" );
    }

    //-------------------------------------------------------------------------
    private static String formatDate( Date d )
    {
        return StringUtil.format( d, StringUtil.DATE_FORMAT );
    }
}
