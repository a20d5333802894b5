package hds.hitrack.dfmon;

/** Thrown when a worker thread is interrupted while it waits, to end that thread's work. */
final class ThreadInterruptedError extends Error {
    final boolean requested;

    ThreadInterruptedError(boolean requested) {
        super("Thread interrupted");
        this.requested = requested;
    }
}
