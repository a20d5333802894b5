package hds.hitrack.dfmon;

/** A limit of count fetches or alerts per period (seconds); S2100Record keeps its daily one. */
final class FetchThrottle {
    final int count;
    final long periodSeconds;

    FetchThrottle(int count, long periodSeconds) {
        this.count = count;
        this.periodSeconds = periodSeconds;
    }
}
