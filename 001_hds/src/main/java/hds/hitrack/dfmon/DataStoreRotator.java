package hds.hitrack.dfmon;

import java.io.File;

/**
 * Starts a new data store after the old one was archived for its version: the devices come back
 * from the CSV backup that the monitor rewrites every BackupRewrite seconds (DFTempStore, see
 * HitDFmon.sendStoredReport); without a backup the store starts empty with a fresh header.
 */
final class DataStoreRotator {
	void writeBackup(String backupFile) {
		if (backupFile == null || !new File(backupFile).isFile()) {
			Logger.log(16218, "No device backup " + backupFile + "; new DataStore starts empty");
			DataStore.clearDataStore();
			return;
		}
		Logger.log(16219, "Restoring devices from " + backupFile);
		// importCsv clears the store (fresh header) before it reads the devices
		new DeviceCsvFile().importCsv(backupFile);
	}
}
