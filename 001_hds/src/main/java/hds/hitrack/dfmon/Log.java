package hds.hitrack.dfmon;

/** Logger under the name that DeviceLogFetcher uses. */
final class Log extends Logger {
    static void write(int code, String text) {
        log(code, text);
    }
}
