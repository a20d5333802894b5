package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Audit of logons of the mobile app (CGI-iAPP): each one is written to a daily file in the
 * HTMON folder of the file store and counted; the daily report carries the counts since the last
 * report and the last refused address. purge() deletes the files older than KeepLogFiles days.
 */
final class AuditLog {
	static AuditLog instance = new AuditLog();

	private int granted;
	private int denied;
	private String lastDenied = "";

	static void init() {
		File dir = directory();
		if (!dir.isDirectory() && !dir.mkdirs())
			Logger.log(12534, "Unable to create audit folder " + dir);
	}

	private static File directory() {
		return new File(FileStoreDevice.fileStorePath, "HTMON");
	}

	synchronized void record(boolean ok, Object address) {
		Date now = new Date();
		String line = StringUtil.formatDate(now, StringUtil.DATE_FORMAT) + " " + (ok ? "GRANTED " : "DENIED ") + address;
		if (ok)
			granted++;
		else {
			denied++;
			lastDenied = line;
		}
		File file = new File(directory(), "Audit" + StringUtil.formatDate(now, StringUtil.FILE_DATE_FORMAT) + ".txt");
		try (FileWriter out = new FileWriter(file, true)) {
			out.write(line + "\r\n");
		} catch (IOException e) {
			Logger.log(12535, "Unable to write audit " + file + " - " + e);
		}
	}

	/** The counts since the last report as XML; they start again from zero. */
	synchronized String render() {
		String x = "<Audit>\r\n" + StringUtil.xmlElement("AppLogons", Integer.toString(granted))
				+ StringUtil.xmlElement("AppLogonsRefused", Integer.toString(denied))
				+ StringUtil.xmlElement("LastRefused", StringUtil.escape(lastDenied)) + "</Audit>\r\n";
		granted = denied = 0;
		lastDenied = "";
		return x;
	}

	static void purge() {
		File[] files = directory().listFiles();
		if (files == null)
			return;
		long cutoff = System.currentTimeMillis() - ConfigManager.getIntOrDefault("KeepLogFiles", 14) * 86400000L;
		for (File f : files)
			if (f.isFile() && f.lastModified() < cutoff && !f.delete())
				Logger.log(12536, "Unable to delete " + f);
	}
}
