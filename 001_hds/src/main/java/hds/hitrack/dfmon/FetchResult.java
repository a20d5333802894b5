package hds.hitrack.dfmon;

/** The STATUS word of a DF controller's trace fetch reply, as DfFileFetcher switches on it. */
final class FetchResult {
    static final int ERROR = 0;
    static final int OK = 1;
    static final int CONTINUE = 2;
    static final int END = 3;

    private FetchResult() {
    }
}
