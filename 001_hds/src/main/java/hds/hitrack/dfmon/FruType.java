package hds.hitrack.dfmon;

/**
 * One-based display modes of the UCP Director page, held in SystemReportWriter.maxRows.
 */
final class FruType
{
    static final int KIND_ONE = 1;
    static final int KIND_TWO = 2;
    static final int KIND_THREE = 3;
    static int[] values() { return new int[] {KIND_ONE, KIND_TWO, KIND_THREE}; }
    private FruType(){}
}
