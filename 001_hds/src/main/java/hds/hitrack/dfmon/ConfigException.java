package hds.hitrack.dfmon;

/** A configuration item, file or document is missing or invalid. */
final class ConfigException extends Exception {
    ConfigException(String message) {
        super(message);
    }
}
