package hds.hitrack.dfmon;

/** ConfigManager under the name that some parts of the agent use. */
final class Config extends ConfigManager {
}
