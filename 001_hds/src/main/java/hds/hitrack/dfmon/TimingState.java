package hds.hitrack.dfmon;

/** The state of the timing facility in the Java VM.
 */
enum TimingState {
    /**
     * Summaries print these constants by name through toString.
     */
    NotSupported,
    Disabled,
    Enabled
}
