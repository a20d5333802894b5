package hds.hitrack.dfmon;

/** Logger under the name that the transport agents use. */
final class EventLog extends Logger {
}
