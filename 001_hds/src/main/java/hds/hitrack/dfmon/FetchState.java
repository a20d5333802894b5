package hds.hitrack.dfmon;

/**
 * State of a log fetch from one controller (DeviceLogFetcher). The int states are those of a
 * NasTraceEntry that DfFileFetcher works through; they are TraceState's values.
 */
enum FetchState {
    idle, pending, active, complete, failed;

    static final int UNSET = TraceState.IDLE;
    static final int RUNNING = TraceState.RUNNING;
    static final int DONE = TraceState.COMPLETE;
    static final int FAILED = TraceState.FAILED;
}
