package hds.hitrack.dfmon;

/** Logger under the name that the Telnet and HCI sessions use. */
final class MessageLog extends Logger {
}
