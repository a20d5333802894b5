package hds.hitrack.dfmon;

import java.util.Date;

/**
 * Delays periodic reports that follow each other too closely.
 */
final class ReportThrottle
{
    Device device;
    private Date lastReport;
    int count;

    ReportThrottle( Device pm )
    {
        device = pm;
        lastReport = new Date( 0 );
        count = 0;

        return;
    }


    /** Sleep if the previous periodic report was less than 30 seconds ago. */
    final void throttle()
    {
        long ms;
        Date now = new Date();

        // Reports are spaced at least 30 s apart. A report 12 s after the last one sleeps 18 s.
        if( (ms = now.getTime() - lastReport.getTime()) < 30 * 1000l )
        {
            Logger.log( 118, "Periodic Report Delayed for " + device.toString() );
            StringUtil.pause( (int) ( 30 * 1000l - ms ) );
        }

        // The time after any sleep is recorded.
        lastReport = new Date();
        count++;
    }

}
