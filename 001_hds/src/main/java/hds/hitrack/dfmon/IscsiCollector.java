/*
 * Converts the iSCSI section of every monitor point in a performance dump into rows of Iscsi.csv.
 * configure must run first: it picks how many entries each section holds from the model type and
 * writes the header row. readRecords is then called once per monitor point on the shared dump
 * stream. It reads that many 48-byte entries and buffers one record per entry with six unsigned
 * counters. flush sorts the buffered records and writes those with any non-zero counter, and close
 * ends the file.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/********************************************************************
 * Reads the iSCSI entries of each monitor point; each entry
 * represents a row of Iscsi.csv.
 ********************************************************************/
public final class IscsiCollector extends PerfCollector {

	private int recordSize;
	private byte[] buffer;
	/**
	 * Stays 0 for model types that configure does not list, in which case readRecords consumes
	 * nothing from the stream.
	 */
	private int recordCount = 0;
	private int bytesRead;
	private CsvFile csvWriter;
	/**
	 * Holds records from every monitor point until flush; nothing is written to the file before
	 * then.
	 */
	private ArrayList records = new ArrayList();
	private static final int defaultCode = 90000;

	/********************************************************************
	 * @param directory
	 *            the reporting directory
	 ********************************************************************/
	IscsiCollector(String directory) {
		this.fileName = "Iscsi.csv";
		this.directory = directory;
		this.header = new ArrayList();
		header.add("Time");
		header.add("Port");
		header.add("MAC CRC Error Count");
		header.add("IPv4 Error Packet Count");
		header.add("IPv6 Error Packet Count");
		header.add("TCP Retransmit Timer Expired Count");
		header.add("iSCSI Header Digest Error Count");
		header.add("iSCSI Data Digest Error Count");
		this.csvWriter = new CsvFile(directory + File.separator + fileName);
	}

	/********************************************************************
	 * @param modelType
	 *            the model type detected from the dump
	 * @return always returns true
	 ********************************************************************/
	@Override
	final boolean configure(int modelType) {

		// Types 1 to 3 give 128 entries, 4 gives 16 and 5 gives 8; any other value, such as 0 or
		// 6, keeps the previous count.
		switch (modelType) {

			case 1 :
			case 2 :
			case 3 :
				recordCount = 128;
				break;
			case 4 :
				recordCount = 16;
				break;
			case 5 :
				recordCount = 8;
				break;
		}

		Logger.log(90100, "Opening file " + directory + File.separator
				+ fileName);
		// The header is written on each call, so calling configure twice puts two header rows in
		// the file.
		csvWriter.writeRow((String[]) header.toArray(new String[header
				.size()]));
		return true;
	}

	/********************************************************************
	 * @param stamp
	 *            the date-time stamp for this monitor point
	 * @param in
	 *            the input stream to read from
	 * @return true if read was successful; false if IO error
	 ********************************************************************/
	@Override
	final boolean readRecords(Date stamp, FileInputStream in) {
		try {
			Logger.log(999, "Beginning " + fileName);
			for (int i = 0; i < recordCount; i++) {
				IscsiRecord record = new IscsiRecord();
				record.date = stamp;
				// The entry's position within the section becomes the Port column.
				record.index = i;
				recordSize = 48;
				buffer = new byte[recordSize];
				// readNBytes keeps reading until 48 bytes arrive or the stream ends, so a smaller
				// count only means the end of the dump.
				bytesRead = in.readNBytes(buffer, 0, recordSize);
				// A cut-off entry closes the shared dump stream and stops this section; records
				// from earlier entries stay buffered.
				if (bytesRead < recordSize) {
					in.close();
					return false;
				}

				if (ConfigManager.hasFlags(0x00040000)) {
					Logger.log(90101, "Appending to " + fileName);
				}

				if (ConfigManager.hasFlags(0x00040400)) {
					Logger.log(90102, StringUtil.formatBytes(buffer, 0,
							buffer.length, true));
				}

				// Bytes 0 to 3 form a little-endian unsigned 32-bit value. Each byte is masked
				// after shifting to drop sign extension, and the final long mask keeps the top bit
				// positive. So bytes FF FF FF FF give 4294967295, not -1, and 01 02 00 00 give
				// 513.
				long iscsiMacCrc = ((buffer[3] << 24) & 0xff000000 | (buffer[2] << 16)
						& 0x00ff0000
						| (buffer[1] << 8)
						& 0x0000ff00 | (buffer[0]) & 0x000000ff)
						& 0xFFFFFFFFL;
				// The next five counters use the same layout at four-byte steps, ending at byte
				// 23; the rest of the 48-byte entry is read but not decoded.
				long iscsiIPv4ErrorPacketCount = ((buffer[7] << 24) & 0xff000000 | (buffer[6] << 16)
						& 0x00ff0000
						| (buffer[5] << 8)
						& 0x0000ff00 | (buffer[4]) & 0x000000ff)
						& 0xFFFFFFFFL;
				long iscsiIPv6ErrorPacketCount = ((buffer[11] << 24) & 0xff000000 | (buffer[10] << 16)
						& 0x00ff0000
						| (buffer[9] << 8)
						& 0x0000ff00 | (buffer[8]) & 0x000000ff)
						& 0xFFFFFFFFL;
				long iscsiTCPRetransmissionTimerExpiredCount = ((buffer[15] << 24) & 0xff000000 | (buffer[14] << 16)
						& 0x00ff0000
						| (buffer[13] << 8)
						& 0x0000ff00 | (buffer[12]) & 0x000000ff)
						& 0xFFFFFFFFL;
				long iscsiiSCSIHeaderDigestErrorCount = ((buffer[19] << 24) & 0xff000000 | (buffer[18] << 16)
						& 0x00ff0000
						| (buffer[17] << 8)
						& 0x0000ff00 | (buffer[16]) & 0x000000ff)
						& 0xFFFFFFFFL;
				long iscsiiSCSIDataDigestErrorCount = ((buffer[23] << 24) & 0xff000000 | (buffer[22] << 16)
						& 0x00ff0000
						| (buffer[21] << 8)
						& 0x0000ff00 | (buffer[20]) & 0x000000ff)
						& 0xFFFFFFFFL;

				// Stored as decimal strings, which is what flush compares against "0" and writes
				// to the file.
				record.value1 = "" + iscsiMacCrc;
				record.value2 = "" + iscsiIPv4ErrorPacketCount;
				record.value3 = "" + iscsiIPv6ErrorPacketCount;
				record.value4 = ""
						+ iscsiTCPRetransmissionTimerExpiredCount;
				record.value5 = "" + iscsiiSCSIHeaderDigestErrorCount;
				record.value6 = "" + iscsiiSCSIDataDigestErrorCount;
				records.add(record);

			}
			return true;

		} catch (IOException e) {
			Logger.logException(90403, e, "stacktrace:");
		}
		return false;
	}

	/********************************************************************
	 * Writes all records that are not all zero to the CSV file.
	 * 
	 * @return always returns true
	 ********************************************************************/
	@Override
	final boolean flush() {
		// Records are ordered by IscsiRecord's compareTo before writing, so rows come out in that
		// order rather than in reading order.
		Collections.sort(records);
		SimpleDateFormat sdf;
		IscsiRecord record;
		ArrayList currentRow = new ArrayList();
		for (int i = 0; i < records.size(); i++) {
			currentRow.clear();
			record = (IscsiRecord) records.get(i);
			// A record is skipped only when all six counters are "0"; one non-zero counter is
			// enough to write the row.
			if (!(record.value1.equals("0")
					&& record.value2.equals("0")
					&& record.value3.equals("0")
					&& record.value4.equals("0")
					&& record.value5.equals("0") && record.value6
					.equals("0"))) {
				sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				currentRow.add(StringUtil.formatDate(record.date, sdf));
				// Column order here must match the header built in the constructor: time, port
				// index, then the six counters.
				currentRow.add("" + record.index);
				currentRow.add(record.value1);
				currentRow.add(record.value2);
				currentRow.add(record.value3);
				currentRow.add(record.value4);
				currentRow.add(record.value5);
				currentRow.add(record.value6);
				csvWriter.writeRow((String[]) currentRow
						.toArray(new String[currentRow.size()]));
			}
		}
		return true;
	}

	/********************************************************************
	 * Closes the CSV file.
	 ********************************************************************/
	@Override
	final void close() {
		csvWriter.close();
	}
}
