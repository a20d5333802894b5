package hds.hitrack.dfmon;

/** Case number of each DumpState (index: state - 1). */
final class DumpStateCases {
    static final int[] caseIndex = {1, 2, 3, 4};

    private DumpStateCases() {
    }
}
