package hds.hitrack.dfmon;

/**
 * The automatic dump state of a DumpFileStore device; the int states count from 1 and
 * DumpStateCases maps each to the case number DumpFileStore switches on.
 */
enum DumpState {
    STATE_1, STATE_2, STATE_3, STATE_4;

    static final int READY = 1;
    static final int AUTO_INITIATED = 2;
    static final int SHORT_RANGE = 3;
    static final int AUTO_FOLLOW_UP = 4;
}
