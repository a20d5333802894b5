/*
 * Tracks one backup device as a small state machine whose status comes from the reported dates.
 * Each record method compares a new date with the one stored last. On a change it logs an event
 * and may move the status and set inError. reset() restores OK only while inError is clear.
 * recordBackupPoll always clears inError first, so a poll within tolerance lets the next reset()
 * return the status to OK. setLastPoll supplies the reference time for that poll check.
 */
package hds.hitrack.dfmon;

import java.util.Date;

final class BackupMonitor
{
    /**
     * Logged events use offsets 101 to 103 from this base, and both restore and take-over log
     * offset 103.
     */
    private final static int EVENT_CODE_BASE = 90000;

    private static int STATE_OK             = 1;
    private static int STATE_NOT_LISTENING  = 2;
    private static int STATE_RECOVERED      = 3;
    private static int STATE_MISSING_POLL   = 4;
    private static int STATE_BACKUP_RUNNING = 5;
    private static int STATE_GONE_AWAY      = 6;

    /**
     * Index 0 is null so that state codes 1 to 6 index this array directly.
     */
    private static String[] stateNames =
        {
            null,
             "OK",
             "Not Listening",
             "Recovered",
             "Missing Poll",
             "Backup Running",
             "Gone Away"
        };

    /**
     * Parallel to stateNames: entry n is the severity of state n, with index 0 unused.
     */
    private static int[] stateSeverity =
        {
            0,
            1,
            2,
            1,
            2,
            3,
            4
        };


    Date     startDate;
    Date     lastBackupSent;
    Date     lastPollTime;
    Date     takeOverDate;
    Date     restoredDate;
    String   note;
    String   name;
    int      statusCode;

    /** State machine value  */
    EnumField status;

    /** Set when an error state has been recorded.
     *   While set, reset() leaves the status unchanged.
     */
    boolean inError;

    //------------------------------------------------------------------------
    BackupMonitor( String deviceName )
    {
        // Epoch dates stand for "not yet seen", so the first real date is more than 1800 ms away
        // and is logged and stored.
        startDate      = new Date(0);
        lastBackupSent = new Date(0);
        takeOverDate   = new Date(0);
        restoredDate   = new Date(0);
        // Starts at construction time, so the first poll is measured against when this monitor was
        // created.
        lastPollTime   = new Date();
        note           = "";
        status         = new EnumField( "Status",
                                        stateNames,
                                        stateSeverity);
        name         = deviceName;
        statusCode   = -1;
        inError      = false;
        status.setValue( STATE_OK );
    }

    //------------------------------------------------------------------------
    private static boolean isWithinHalfHour( Date previous, Date current)
    {
        // getTime() is in milliseconds, and the absolute difference is compared with 1800. For
        // example, dates 1000 ms apart give true and 2000 ms apart give false.
        long diff = previous.getTime() - current.getTime();

        if (diff < 0)
            diff = -diff;

        if (diff < 1800)
            return true;

        return false;
    }


    //------------------------------------------------------------------------
    /**
     * Resets the status to OK unless an error state has been recorded.
    */
    final void reset()
    {
        if (!inError)
            status.setValue( STATE_OK );
    }

    //------------------------------------------------------------------------
    final void recordBackupPoll( Date sent )
    {
        inError = false;

        // A zero date skips the missed-poll check but is still stored below.
        if (sent.getTime() != 0)
        {
            long diff = sent.getTime() - lastPollTime.getTime();
            if (diff < 0)
                diff = -diff;

            // For example, lastPollTime at 10000 ms and sent at 12000 ms give a diff of 2000,
            // which exceeds 1500 and so marks the poll as missing.
            if (diff > 1500)
            {
                Logger.log(EVENT_CODE_BASE+102,
                   "Backup has missed polls ? "
                   +" Previous Received at "+ByteUtils.formatDate(lastPollTime, ByteUtils.DATE_FORMAT)
                   +" Backup sent previous at "+ByteUtils.formatDate(sent, ByteUtils.DATE_FORMAT));

                status.setValue(STATE_MISSING_POLL);
                inError = true;
            }
        }

        lastBackupSent = sent;
    }

    //------------------------------------------------------------------------
    final void recordPrimaryRestored( Date restored )
    {
        // restoredDate is replaced only on a change, so repeated reports within 1800 ms of the
        // stored date are ignored.
        if (isWithinHalfHour(restoredDate, restored) == false)
        {
            Logger.log(EVENT_CODE_BASE+103,
                   "This Primary Restored at "+ByteUtils.formatDate(restored, ByteUtils.DATE_FORMAT)
                   +"  Previous: "+ByteUtils.formatDate(restoredDate, ByteUtils.DATE_FORMAT));

            restoredDate = restored;

            status.setValue(STATE_RECOVERED);
            inError = true;
        }
    }

    //------------------------------------------------------------------------
    final void recordStartDate(Date start )
    {
        if (isWithinHalfHour(startDate, start) == false)
        {
            Logger.log(EVENT_CODE_BASE+101,
               "Backup Restarted? Start Date changed from "
               +ByteUtils.formatDate(startDate, ByteUtils.DATE_FORMAT)
               +" to "+ByteUtils.formatDate(start, ByteUtils.DATE_FORMAT));

            // Only logged and stored; the status and inError are left unchanged.
            startDate = start;

        }
    }

    //------------------------------------------------------------------------
    final void recordTakeOver( Date when )
    {
        // Same rule as a restore: a take-over more than 1800 ms from the stored one moves the
        // status to Backup Running.
        if (isWithinHalfHour(takeOverDate, when) == false)
        {
            Logger.log(EVENT_CODE_BASE+103,
                   "Backup Take-Over at "+ByteUtils.formatDate(when, ByteUtils.DATE_FORMAT)
                   +"  Previous: "+ByteUtils.formatDate(takeOverDate, ByteUtils.DATE_FORMAT));

            takeOverDate = when;

            status.setValue(STATE_BACKUP_RUNNING);
            inError = true;
        }
    }

    //-------------------------------------------------------------------------
    final void setLastPoll( Date when )
    {
        // Sets the time that the next recordBackupPoll compares against.
        lastPollTime = when;
    }
}
