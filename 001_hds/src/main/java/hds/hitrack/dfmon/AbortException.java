package hds.hitrack.dfmon;

/** Ends the current job (a poll, a page, the main loop) at once; interrupted tells an interrupt from an error. */
final class AbortException extends RuntimeException {
    final boolean interrupted;

    AbortException(boolean interrupted) {
        super(interrupted ? "Interrupted" : "Aborted");
        this.interrupted = interrupted;
    }
}
