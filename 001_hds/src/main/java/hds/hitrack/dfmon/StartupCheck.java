package hds.hitrack.dfmon;

import java.io.File;

/** Checks at start what the agent needs to report and serve, logs what is missing, and makes the file store. */
final class StartupCheck {
	private StartupCheck() {
	}

	static void run() {
		if ("NOT_SET".equals(ConfigManager.getStringOrDefault("SiteId", "NOT_SET")))
			Logger.log(12537, "No SiteId configured: no reports will be sent");
		if (Transport.getCount() <= 0)
			Logger.log(12538, "No transport configured: no reports will be sent");
		File docRoot = new File(ConfigManager.getStringOrDefault("HTMLdocRoot", "Documents"));
		if (!docRoot.isDirectory())
			Logger.log(12539, "Console document folder " + docRoot.getAbsolutePath() + " not found");
		File store = new File(ConfigManager.getStringOrDefault("FileStore", "FileStore"));
		if (!store.isDirectory() && !store.mkdirs())
			Logger.log(12540, "Unable to create FileStore " + store.getAbsolutePath());
		Logger.log(12128, "Startup Check Complete");
	}
}
