package hds.hitrack.dfmon;

/** A named group of device settings (name = value), built like the console's HtmlBlock. */
final class SettingsGroup extends HtmlBlock {
	SettingsGroup(String name) {
		super(name);
	}
}
