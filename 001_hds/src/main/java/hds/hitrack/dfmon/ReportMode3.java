/*
 * Integer codes for the page's report modes, numbered from 1 so ReportModeMap2 can index them by
 * mode minus one.
 */
package hds.hitrack.dfmon;

/**
 * Reporting modes of HnasServerPage
 */
final class ReportMode3
{
    public static final int MODE_NONE       = 1;
    public static final int MODE_DIS_METRICS = 2;
    public static final int MODE_STANDARD   = 3;

    private static final int[] VALUES = 
    {
        MODE_NONE, MODE_DIS_METRICS, MODE_STANDARD
    };

    public static int[] getValues()
    {
        // Returns a copy, so callers cannot change VALUES.
        return VALUES.clone();
    }
}
