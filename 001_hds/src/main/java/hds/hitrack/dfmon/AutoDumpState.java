package hds.hitrack.dfmon;

/** States of an HCP system's automatic dump: none, started by an alert, its follow-up, locked out; from 1, as HcpSwitchMap indexes them by value - 1. */
final class AutoDumpState {
    static final int IDLE = 1;
    static final int PENDING = 2;
    static final int FOLLOW_UP = 3;
    static final int LOCKED = 4;

    private AutoDumpState() {
    }
}
