package hds.hitrack.dfmon;

/** States of an HCP system's automatic dump: none, started by an alert, its follow-up, locked out. */
final class AutoDumpState {
    static final int IDLE = 0;
    static final int PENDING = 1;
    static final int FOLLOW_UP = 2;
    static final int LOCKED = 3;

    private AutoDumpState() {
    }
}
