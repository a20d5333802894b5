/*
 * Maps each ReportMode3 code to the case number that HnasServerPage.render switches on, with one
 * slot per mode.
 */
package hds.hitrack.dfmon;

final class ReportModeMap2
{
    // indexed by mode - 1
    static final int[] modeToIndex = new int[ReportMode3.getValues().length];
    static 
    {
        // A slot whose assignment throws keeps Java's default 0, which falls to render's default
        // case.
        try 
        {
            modeToIndex[ReportMode3.MODE_NONE - 1] = 1;
        } catch (NoSuchFieldError ex) {}
        try 
        {
            modeToIndex[ReportMode3.MODE_DIS_METRICS - 1] = 2;
        } catch (NoSuchFieldError ex) {}
        try 
        {
            modeToIndex[ReportMode3.MODE_STANDARD - 1] = 3;
        } catch (NoSuchFieldError ex) {}
    }
}
