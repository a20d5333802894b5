package hds.hitrack.dfmon;

/** The daily clean-up of the file store that housekeeping runs (old dumps, reports and audit files). */
final class DailyCleanup {
	private DailyCleanup() {
	}

	static void run() {
		Logger.log(12127, "Daily Clean Up");
		DeviceBase.cleanFileStore();
	}
}
