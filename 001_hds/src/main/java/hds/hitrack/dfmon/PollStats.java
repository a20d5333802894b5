package hds.hitrack.dfmon;

import java.util.Date;

/**
 * Class used to collect information about the speed of a poll.
 * It is used to measure the scan time of a device as well as
 * when a device should be scheduled for polling again.
 */
final class PollStats
{
    /** DefaultPollTime the number of ms initially used for every slot of the PollStats. */
    private static int defaultPollTime = 2000;
    private static boolean configLoaded = false;

    private static final int scanTimeoutMs = 90000;
    private static final int ringSize = 10;
    private static long pollIntervalMs = 150 * 1000;

    private int average;
    private int shortest;
    private int longest;
    private int offset;
    private int position;
    private int[] scanTimes;
    private long totalTime;
    private long nextStartTime;
    private int ringIndex;
    private DeviceKind profile;
    private Device device;


    /**
     * Constructor.
     */
    PollStats()
    {
        // Only the first instance reads DefaultPollTime; later instances reuse that value even if
        // the configuration changes.
        if( !configLoaded )
        {
            configLoaded = true;
            defaultPollTime = ConfigManager.getIntOrDefault(
                "DefaultPollTime", defaultPollTime );
        }
        // Every slot starts at the default so the running total matches the ring: 10 slots of 2000
        // ms give 20000 and an average of 2000.
        totalTime = 0;
        nextStartTime = 0;
        scanTimes = new int[ringSize];
        for( int i = 0; i < scanTimes.length; i++ )
        {
            scanTimes[i] = defaultPollTime;
            totalTime += defaultPollTime;
        }

        longest = shortest = average = defaultPollTime;
        position = 1;
        offset = 0;
    }

    /**
     * @return the average;
     */
    final long getAverage()
    {
        return average;
    }

    /**
     * @return the offset;
     */
    final long getOffset()
    {
        return offset;
    }

    /**
     * @return the position;
     */
    final int getPosition()
    {
        return position;
    }

    /**
     * @return the nextStartTime;
     */
    final long getNextStartTime()
    {
        return nextStartTime;
    }

    /**
     * Sets the expected number of mSeconds for a scan.
     * @param expectedScanTime for average out the scan time.
     */
    final void reset( Device device, int expectedScanTime )
    {
        // Scan times below 3 ms are raised to 3.
        if( expectedScanTime < 3 )
            expectedScanTime = 3;
        average = expectedScanTime;
        for( int i = 0; i < scanTimes.length; i++ )
        {
            scanTimes[i] = expectedScanTime;
        }
        // totalTime must always equal the sum of scanTimes, because recordScan subtracts the slot
        // it overwrites. For example, 500 ms gives 5000.
        totalTime = expectedScanTime * scanTimes.length;

        setDevice( device );
    }

    /**
     * Copies the average value from an original PollStats.
     */
    private void copyAverageFrom( PollStats poll )
    {
        average = poll.average;
    }

    /**
     * Sets the offset in milliseconds.
     * <P>
     * @param offset the number of milliseconds offset for the start of the scan.
     */
    final void setOffset( int offset )
    {
        this.offset = offset;
    }

    /**
     * Sets the device and looks up its device type.
     * @param device the Device being monitored.
     */
    final void setDevice( Device device )
    {
        this.device = device;
        // If no DeviceType matches the status bits, the current position is kept.
        profile = DeviceKind.getByCode( this.device.getStatusBits() );
        if( profile != null )
            position = profile.nextPollCounter();
    }

    /**
     * Sets the PollPosition by counting each occurrence.
     * If an argument is given, the position is set to the designated value.
     * <br>Note: When the DeviceType is null, or the position exceeds the poll multiple, the position is reset to 1.
     * <P>
     * @param newPos of negative values increments the value by 1.
     */
    final void setPosition( int newPos )
    {
        if( newPos < 0 )
            position++;
        else
            position = newPos;

        // The position cycles through 1 to pollMultiple. Without a profile it is always 1.
        if( profile == null || position > profile.getPollMultiple() )
            position = 1;
    }

    /**
     * Records the Time for a scan to complete.
     * <br>Note: <u> This assumes that the scan time is in mSeconds.</u>
     * <P>
     * @param pollTime the result of subtracting start time from end time.
     */
    final void recordScan( long pollTime )
    {
        // A negative elapsed time is replaced by the default value and logged, so the ring never
        // holds a negative sample.
        int pollTime2 = (int) pollTime;
        if( pollTime < 0 )
        {
            pollTime = defaultPollTime;
            pollTime2 = defaultPollTime;
            Logger.log( 90101, "DeviceMetrics: Negative PollTime! - Using " + pollTime + " mSec" );
        }

        // While longest or shortest still equals the default, the next sample replaces it whatever
        // its value.
        if( longest == defaultPollTime || pollTime2 > longest )
            longest = pollTime2;
        if( shortest == defaultPollTime || pollTime2 < shortest )
            shortest = pollTime2;

        // Subtract the outgoing slot before adding the new sample so the total stays the sum of
        // the ring. With all slots at 2000 and a new 3000 sample, the total is 21000 and the
        // average is 2100.
        totalTime -= scanTimes[ringIndex];
        totalTime += pollTime;
        scanTimes[ringIndex++] = pollTime2;
        if( ringIndex >= scanTimes.length )
            ringIndex = 0;

        average = (int) (totalTime / scanTimes.length);
    }

    /** Sets the poll interval in seconds. */
    static void setPollIntervalSeconds( int secs )
    {
        // A long multiply, so large second counts do not overflow int.
        pollIntervalMs = secs * 1000L;
    }

    /**
     * Schedules the next poll to occur at the next multiple of the poll interval plus the offset.
     * @param timeoutOkay when false, a start time less than 50 mS in the past is moved to now;
     * when true, a start time equal to the previous one is moved one interval later.
     */
    final void scheduleNextStart( boolean timeoutOkay )
    {
        long currentTime = (new Date()).getTime();
        long pastStart = nextStartTime;
        // Align to the interval boundary at or below now, then add the offset. With a 150000 ms
        // interval and time 1000100000, the boundary is 1000050000.
        long currDivSched = currentTime / pollIntervalMs;

        nextStartTime = currDivSched * pollIntervalMs + offset;
        long delta;
        // A slot missed by less than 50 ms starts now instead of one whole interval later.
        if( !timeoutOkay && (delta = (nextStartTime - currentTime)) < 0
            && delta > -50 )
        {
            nextStartTime = currentTime;
        }

        // The result is never in the past. With offset 30000 in the example above, 1000080000
        // becomes 1000230000.
        if( nextStartTime < currentTime )
            nextStartTime += pollIntervalMs;

        // A retry after a timeout must not reuse the slot just used.
        if( timeoutOkay & nextStartTime == pastStart )
            nextStartTime += pollIntervalMs;

        Logger.log( 90100, "Next Start Time: "
            + StringUtil.formatDate( new Date( nextStartTime ),
                StringUtil.DATE_TIME_FORMAT )
            + ", offset: " + offset
            + ", Device: x" + ( device == null ? "null" : StringUtil.formatFixed( device.getPosition(), 8 ) )
            + ", Posn: " + position );

        return;
    }

    /**
     * Formats the scan statistics in an html table.
     * @return the statistics for this device.
     */
    final String toHtml()
    {
        final StringBuilder htmlBuff = new StringBuilder();
        int i;

        htmlBuff.append( "<p><table border>");
        htmlBuff.append( "<tr><th>Offset (ms)</th><th>Start</th><th>Position</th><th>Shortest</th>" );
        htmlBuff.append( "<th>Average</th><th>Longest</th></tr>\n <tr><td>" );
        htmlBuff.append( offset );
        htmlBuff.append( "</td><td>");
        htmlBuff.append( StringUtil.formatDate( new Date( nextStartTime ), StringUtil.TIME_FORMAT ) );
        htmlBuff.append( "</td><td>");
        htmlBuff.append( position );
        htmlBuff.append( "</td><td>");
        htmlBuff.append( shortest );
        htmlBuff.append( "</td><td>");
        htmlBuff.append( average );
        htmlBuff.append( "</td><td>");
        htmlBuff.append( longest );
        htmlBuff.append( "</td><tr></table></p>\n" );

        htmlBuff.append( "<p><table border>");
        htmlBuff.append( "<tr><th>Scan Times (mS)</th>" );
        // ringIndex is the next slot to overwrite, so the printout starts with the oldest sample.
        int i2 = ringIndex;
        for( i = 0; i < scanTimes.length; i++ )
        {
            htmlBuff.append( "<td>" );
            htmlBuff.append( scanTimes[i2] );
            htmlBuff.append( "</td>" );

            i2++;
            if( i2 >= scanTimes.length )
                i2 = 0;
        }
        htmlBuff.append( "</table></p>\n" );

        return htmlBuff.toString();
    }

    // The devices and pages use these names for the members above.
    final long getAveragePoll() { return getAverage(); }
    final void addPoll( int pollTime ) { recordScan( pollTime ); }
    final void schedule( Device device, int expectedScanTime ) { reset( device, expectedScanTime ); }
    final void add( Device device, int expectedScanTime ) { reset( device, expectedScanTime ); }
    final void reschedule( Device device ) { setDevice( device ); }
    final void adjust( int newPos ) { setPosition( newPos ); }
    final void schedule( int newPos ) { setPosition( newPos ); }
    final void setInterval( int newPos ) { setPosition( newPos ); }
    final String getHtml() { return toHtml(); }
    final String getBody() { return toHtml(); }
    final String getSummaryText() { return toHtml(); }
    final String render() { return toHtml(); }
}
